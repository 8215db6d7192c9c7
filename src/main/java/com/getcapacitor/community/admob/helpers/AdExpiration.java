package com.getcapacitor.community.admob.helpers;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Tracks whether a loaded ad has become older than its maximum age, measured on the
 * supplied clock (elapsed realtime by default). A clock that goes backwards also counts as expired.
 */
public final class AdExpiration {

    private final LongSupplier clock;
    private final long loadedAt;
    private final long maxAge;

    public AdExpiration(long maxAgeSeconds) {
        this(maxAgeSeconds, () -> SystemClock.elapsedRealtimeNanos());
    }

    /**
     * The clock must tick in nanoseconds, since maxAge is converted to them.
     */
    public AdExpiration(long maxAgeSeconds, LongSupplier clock) {
        this.clock = clock;
        loadedAt = clock.getAsLong();
        // Nanoseconds, to match the clock: 3600 seconds becomes 3,600,000,000,000. Very large
        // values saturate at Long.MAX_VALUE.
        maxAge = TimeUnit.SECONDS.toNanos(maxAgeSeconds);
    }

    public boolean isExpired() {
        long age = clock.getAsLong() - loadedAt;
        // A maxAge of zero or less makes every check report expired.
        return age < 0 || age >= maxAge;
    }
}
