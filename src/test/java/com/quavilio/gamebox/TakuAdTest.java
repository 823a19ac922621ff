/*
 * Exercises TakuAd's init, readiness and rewarded-ad flow against the stub SDK, collecting each
 * reported outcome in a small Result holder.
 */
package com.quavilio.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.belrenor.sdk.api.format.SDMRewardedVideoAd;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

/** TakuAd 的状态在静态字段里：按名字顺序先测未就绪，再测就绪后的广告。 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TakuAdTest {
    /**
     * ok is a Boolean so that null can show done was never called, as distinct from a failure.
     */
    static class Outcome implements TakuAd.Result {
        Boolean ok; double ecpm; String msg;
        public void done(boolean ok, double ecpm, String msg) { this.ok = ok; this.ecpm = ecpm; this.msg = msg; }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void initWithEmptyKeyFailsThenWithKeyStarts() {
        // With an empty key the stub's start fails, and status becomes the failure prefix plus the
        // SDK's reason.
        TakuAd.init(ctx, "app", "", ctx.getPackageName());
        assertFalse(TakuAd.ready());
        assertEquals("初始化失败：appId or appKey is empty", TakuAd.status());
        Outcome early = new Outcome();
        // Before init succeeds, showReward answers at once, with no looper idle, prefixing the
        // current status.
        TakuAd.showReward(Robolectric.buildActivity(Activity.class).setup().get(), "p1", early);
        assertEquals(false, early.ok);
        assertEquals("广告未就绪：初始化失败：appId or appKey is empty", early.msg);

        // Calling init again with a key recovers from the earlier failure.
        TakuAd.init(ctx, "app", "key", ctx.getPackageName());
        assertTrue(TakuAd.ready());
        assertEquals("ok", TakuAd.status());
    }

    @Test public void showRewardLoadsShowsAndRewards() {
        TakuAd.init(ctx, "app", "key", ctx.getPackageName());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The price must be set before the ad loads, because the loaded ad captures it; the
        // finally block restores 0 for later tests.
        SDMRewardedVideoAd.setPrice(new BigDecimal("12.5"));
        try {
            Outcome reward = new Outcome();
            TakuAd.showReward(activity, "p1", reward);
            // Idling runs any work TakuAd posted to the main looper before the outcome is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(true, reward.ok);
            assertEquals(12.5, reward.ecpm, 0);
            assertEquals("reward", reward.msg);
        } finally {
            SDMRewardedVideoAd.setPrice(BigDecimal.ZERO);
        }
        Outcome noPlacement = new Outcome();
        // An empty placement fails in the stub's load, and the SDK message is passed through
        // without the not-ready prefix.
        TakuAd.showReward(activity, "", noPlacement);
        assertEquals(false, noPlacement.ok);
        assertEquals("placementId is empty", noPlacement.msg);
    }
}
