/*
 * Drives RewardedAdShowCallback by hand through the ad SDK's show callbacks and records three
 * things: how the PluginCall is settled, which events it sends, and how often its completion runs.
 * The anonymous PluginCall records resolve and reject as strings instead of answering a bridge.
 * The callback gets lambdas for sending events and for completion. The tests pin three rules. The
 * call is settled once, by the reward, by a dismissal without a reward, or by a failure. Events
 * are still sent after settling until completion. Nothing at all happens after completion.
 */
package com.getcapacitor.community.admob.helpers;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.community.admob.models.LoadPluginEventNames;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RewardedAdShowCallbackTest {

    private final List<String> settled = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int completions;

    /**
     * resolve and reject are overridden to record, so settling the call never reaches the null
     * bridge.
     */
    private final PluginCall call = new PluginCall(null, "AdMob", "1", "showRewardVideoAd", new JSObject()) {
        @Override
        public void resolve(JSObject data) {
            settled.add("resolve " + data);
        }

        @Override
        public void reject(String msg, String code) {
            settled.add("reject " + code + " " + msg);
        }
    };

    /**
     * The show, dismiss and failure event names are fixed, while the click name varies per test
     * and null drops clicks. Each sent event is recorded as its name followed by its JSON payload.
     */
    private RewardedAdShowCallback callback(String clickedEvent) {
        return new RewardedAdShowCallback(
            call,
            new LoadPluginEventNames("showed", "dismissed", "failedToShow", clickedEvent),
            "rewarded",
            (event, data) -> events.add(event + " " + data),
            () -> completions++
        );
    }

    /**
     * RewardItem is an interface in the SDK, so an anonymous class supplies the type and amount.
     */
    private static RewardItem reward(String type, int amount) {
        return new RewardItem() {
            public String getType() { return type; }
            public int getAmount() { return amount; }
        };
    }

    @Test
    public void rewardResolvesAndALaterDismissalOnlyNotifies() {
        RewardedAdShowCallback callback = callback(null);
        callback.onAdShowedFullScreenContent();
        // The reward resolves the call at once with its type and amount. The dismissal that
        // follows is only sent as an event, and completion runs once.
        callback.onUserEarnedReward(reward("coins", 5));
        callback.onAdDismissedFullScreenContent();
        assertEquals(List.of("resolve {\"type\":\"coins\",\"amount\":5}"), settled);
        assertEquals(List.of("showed {}", "rewarded {\"type\":\"coins\",\"amount\":5}", "dismissed {}"), events);
        assertEquals(1, completions);
    }

    @Test
    public void dismissalWithoutRewardRejectsAsCancelled() {
        // When no reward has been earned, a dismissal rejects the call but still sends the
        // dismissed event first in the list.
        callback(null).onAdDismissedFullScreenContent();
        assertEquals(List.of("reject REWARDED_AD_CANCELLED Rewarded ad dismissed before earning a reward."), settled);
        assertEquals(List.of("dismissed {}"), events);
    }

    @Test
    public void showFailureRejectsWithTheAdErrorAndSendsAPluginError() {
        // The reject code is the AdError code as text, here 3. The event payload is an
        // AdMobPluginError built from the same error.
        callback(null).onAdFailedToShowFullScreenContent(new AdError(3, "No fill."));
        assertEquals(List.of("reject 3 No fill."), settled);
        assertEquals(List.of("failedToShow {\"code\":3,\"message\":\"No fill.\"}"), events);
    }

    @Test
    public void failRejectsWithTheFixedTextWhenTheExceptionHasNoMessage() {
        // An exception with a null message falls back to the fixed text, and fail reports code -1
        // in the failedToShow payload.
        callback(null).fail(new IllegalStateException());
        assertEquals(List.of("reject REWARDED_AD_SHOW_FAILED Unable to show rewarded ad."), settled);
        assertEquals(List.of("failedToShow {\"code\":-1,\"message\":\"Unable to show rewarded ad.\"}"), events);
    }

    @Test
    public void clicksAreForwardedOnlyWhenTheirEventIsNamed() {
        // The first callback has a null click name and sends nothing, so only the second one's
        // event is recorded.
        callback(null).onAdClicked();
        callback("clicked").onAdClicked();
        assertEquals(List.of("clicked {}"), events);
    }

    @Test
    public void completesOnceAndIgnoresCallbacksAfterIt() {
        RewardedAdShowCallback callback = callback("clicked");
        // fail settles the call and completes. Every later callback, even showed and clicked, is
        // then ignored, so each list keeps only the failure.
        callback.fail(new IllegalStateException("Activity gone."));
        callback.onAdDismissedFullScreenContent();
        callback.onAdFailedToShowFullScreenContent(new AdError(3, "No fill."));
        callback.onUserEarnedReward(reward("coins", 5));
        callback.onAdShowedFullScreenContent();
        callback.onAdClicked();
        assertEquals(List.of("reject REWARDED_AD_SHOW_FAILED Activity gone."), settled);
        assertEquals(List.of("failedToShow {\"code\":-1,\"message\":\"Activity gone.\"}"), events);
        assertEquals(1, completions);
    }
}
