/*
 * Bridges a rewarded ad's full-screen callbacks to one pending plugin call and to event listeners.
 * An earned reward resolves the call with the reward type and amount, while dismissal, a show
 * failure or fail() reject it if it is still pending. The first of those three terminal events
 * sets a completed flag and runs onCompleted, and every later callback is then ignored.
 * pendingCall is cleared before it is resolved or rejected, so the call is settled at most once.
 */
package com.getcapacitor.community.admob.helpers;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.community.admob.models.AdMobPluginError;
import com.getcapacitor.community.admob.models.LoadPluginEventNames;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.common.util.BiConsumer;

public final class RewardedAdShowCallback extends FullScreenContentCallback implements OnUserEarnedRewardListener {

    private final LoadPluginEventNames events;
    private final String rewardedEvent;
    private final BiConsumer<String, JSObject> notifyListeners;
    private final Runnable onCompleted;
    /**
     * Set to null once the call is resolved or rejected, so a reward followed by dismissal settles
     * the call only once.
     */
    private PluginCall pendingCall;
    /**
     * Becomes true on the first dismissal, show failure or fail(); after that every callback
     * returns early.
     */
    private boolean completed;

    public RewardedAdShowCallback(
        PluginCall pendingCall,
        LoadPluginEventNames events,
        String rewardedEvent,
        BiConsumer<String, JSObject> notifyListeners,
        Runnable onCompleted
    ) {
        this.pendingCall = pendingCall;
        this.events = events;
        this.rewardedEvent = rewardedEvent;
        this.notifyListeners = notifyListeners;
        this.onCompleted = onCompleted;
    }

    @Override
    public void onUserEarnedReward(RewardItem item) {
        // A reward that arrives after completion, or a second reward, is dropped.
        if (completed || pendingCall == null) {
            return;
        }
        // The field is cleared before resolving, so a later dismissal finds no call and skips the
        // rejection but still emits the dismissed event.
        PluginCall call = pendingCall;
        pendingCall = null;
        JSObject data = new JSObject().put("type", item.getType()).put("amount", item.getAmount());
        notifyListeners.accept(rewardedEvent, data);
        call.resolve(data);
    }

    @Override
    public void onAdClicked() {
        // The click event name is optional; when it is null, no listener event is sent.
        if (completed || events.getAdClicked() == null) {
            return;
        }
        notifyListeners.accept(events.getAdClicked(), new JSObject());
    }

    @Override
    public void onAdShowedFullScreenContent() {
        if (completed) {
            return;
        }
        notifyListeners.accept(events.getShowed(), new JSObject());
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // complete() returns false when another terminal event already ran, so the dismissal is
        // reported at most once.
        if (!complete()) {
            return;
        }
        // This rejects only if no reward resolved the call earlier, because reject() does nothing
        // when pendingCall is null.
        reject("Rewarded ad dismissed before earning a reward.", "REWARDED_AD_CANCELLED");
        notifyListeners.accept(events.getDismissed(), new JSObject());
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        if (!complete()) {
            return;
        }
        reject(adError.getMessage(), Integer.toString(adError.getCode()));
        notifyListeners.accept(events.getFailedToShow(), new AdMobPluginError(adError));
    }

    /**
     * Lets the owner end the flow when showing throws outside the SDK callbacks; the error event
     * then carries code -1.
     */
    public void fail(Exception exception) {
        if (!complete()) {
            return;
        }
        // Uses a fixed message when the exception has no localized message.
        String message = exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : "Unable to show rewarded ad.";
        reject(message, "REWARDED_AD_SHOW_FAILED");
        notifyListeners.accept(events.getFailedToShow(), new AdMobPluginError(-1, message));
    }

    /**
     * Marks the flow finished and runs onCompleted on the first call only; it returns whether the
     * caller is the first terminal event.
     */
    private boolean complete() {
        if (completed) {
            return false;
        }
        completed = true;
        onCompleted.run();
        return true;
    }

    private void reject(String message, String code) {
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call != null) {
            call.reject(message, code);
        }
    }
}
