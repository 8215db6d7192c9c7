/*
 * Checks that AdExpiration measures an ad's age against a maximum given in seconds, on a clock
 * read in nanoseconds that can be passed in as a supplier. The AtomicLong clock lets each test
 * step time by exact nanoseconds. The last test uses the default clock, which Robolectric's
 * ShadowSystemClock advances.
 */
package com.getcapacitor.community.admob.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AdExpirationTest {

    /**
     * Only differences from the reading taken at construction matter, so any start value works.
     */
    private final AtomicLong now = new AtomicLong(5_000_000_000L);

    @Test
    public void expiresOnceTheMaximumAgeHasPassed() {
        AdExpiration expiration = new AdExpiration(60, now::get);
        // After 59,999,999,999 ns the ad is one nanosecond short of 60 s and still fresh. The next
        // nanosecond reaches exactly 60 s, which already counts as expired.
        now.addAndGet(59_999_999_999L);
        assertFalse(expiration.isExpired());
        now.addAndGet(1);
        assertTrue(expiration.isExpired());
    }

    @Test
    public void aClockThatGoesBackwardsOrAMaximumAgeOfZeroOrLessCountsAsExpired() {
        AdExpiration expiration = new AdExpiration(60, now::get);
        // A reading one nanosecond before creation gives a negative age, which is treated as
        // expired, not fresh.
        now.addAndGet(-1);
        assertTrue(expiration.isExpired());
        assertTrue(new AdExpiration(0, now::get).isExpired());
        assertTrue(new AdExpiration(-1, now::get).isExpired());
    }

    @Test
    public void runsOnElapsedRealtimeByDefault() {
        // Without a clock argument, the Robolectric-controlled system clock drives the expiry, so
        // whole seconds are stepped here.
        AdExpiration expiration = new AdExpiration(60);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertFalse(expiration.isExpired());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(expiration.isExpired());
    }
}
