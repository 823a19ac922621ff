/*
 * Checks both outcomes of MainActivity.onCreate. A device with 15 apps gets the ad SDK started and
 * WalletActivity launched. The default one-app device gets the fresh reason toasted and nothing
 * started. Both paths finish the activity.
 */
package com.quavilio.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void passingDeviceStartsAdsAndWallet() {
        DeviceRiskTest.installApps(RuntimeEnvironment.getApplication(), 15);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WalletActivity.class.getName(), next.getComponent().getClassName());
        // TakuAd keeps its state in static fields, so status reads what init left behind.
        assertEquals("ok", TakuAd.status());
        assertTrue(main.isFinishing());
    }

    @Test public void blockedDeviceToastsReasonAndStartsNothing() {
        // No apps are added, so Robolectric's single installed app triggers the fresh rule.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("检测到设备环境异常（疑似刚恢复出厂，已装应用 1 个）", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }
}
