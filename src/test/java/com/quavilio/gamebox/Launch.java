/*
 * A manual run rather than an assertion test: it drives the real launch path in Robolectric and
 * prints where it ends. That is either the block reason, or the wallet page, its config and the ad
 * status.
 */
package com.quavilio.gamebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 在 Robolectric 里启动应用：mvn -B test -Dtest=Launch [-Dlaunch.apps=已装应用数，默认 15]。
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @SuppressWarnings("unchecked")
    @Test public void launch() throws Exception {
        // The app count comes from the launch.apps system property, default 15, which clears the
        // fresh rule. A value of 14 or fewer ends in the blocked branch under default options.
        DeviceRiskTest.installApps(RuntimeEnvironment.getApplication(), Integer.getInteger("launch.apps", 15));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // No started activity means MainActivity was blocked and only toasted its reason.
        if (next == null) {
            System.out.println("blocked: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Activity started = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // Idling the main looper runs posted work before the WebView state is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = WalletActivityTest.webView(started);
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Shell.getConfig(): "
                + ((WalletActivity.WalletBridge) shadowOf(web).getJavascriptInterface("Shell")).getConfig());
        System.out.println("TakuAd.status(): " + TakuAd.status());
    }
}
