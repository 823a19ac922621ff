/*
 * Robolectric tests that pin the verdict codes and exact messages of DeviceRisk.check, and which
 * condition wins when several hold: emulator, then cloud, then fresh, then nosim. Each test starts
 * from Robolectric's default device, where only this app is installed, and then changes the build,
 * packages, settings or telephony state.
 */
package com.quavilio.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceRiskTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** 让设备共列出 total 个已装应用（Robolectric 默认只有本应用）。 */
    static void installApps(Context ctx, int total) {
        // Only the shortfall is added, counted the way DeviceRisk counts: with the default single
        // app and a total of 15, packages app1 to app14 are installed.
        int have = DeviceRisk.installedAppCount(ctx);
        for (int i = have; i < total; i++) {
            PackageInfo p = new PackageInfo();
            p.packageName = "com.example.app" + i;
            shadowOf(ctx.getPackageManager()).installPackage(p);
        }
    }

    private static void assertResult(DeviceRisk.Result r, boolean blocked, String code, String reason) {
        assertEquals(blocked, r.blocked);
        assertEquals(code, r.code);
        assertEquals(reason, r.reason);
    }

    private DeviceRisk.Options simRequired() {
        DeviceRisk.Options o = new DeviceRisk.Options();
        o.simRequired = true;
        return o;
    }

    @Test public void cleanDevicePasses() {
        installApps(ctx, 15);
        assertResult(DeviceRisk.check(ctx, null), false, "", "");
    }

    @Test public void emulatorComesBeforeCloudAndCloudBeforeFresh() {
        // Fingerprint and model are set together. After the fingerprint is replaced, the device
        // still blocks as cloud, so the model alone marks cloud and the emulator verdict outranks
        // it.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15/AP3A/1:user/release-keys");
        ShadowBuild.setModel("redroid15");
        assertResult(DeviceRisk.check(ctx, null), true, "emulator", "检测到模拟器运行环境");
        ShadowBuild.setFingerprint("brand/product/device:15/AP3A/1:user/release-keys");
        assertResult(DeviceRisk.check(ctx, null), true, "cloud", "检测到云手机/虚拟机环境");
        ShadowBuild.setModel("Pixel 9");
        // No extra apps are installed in this test, so with a plain model the one-app device falls
        // through to the fresh verdict.
        assertEquals("fresh", DeviceRisk.check(ctx, null).code);
    }

    @Test public void freshDeviceByProvisioningOrAppCount() {
        installApps(ctx, 14);
        // Fourteen apps is one short under default options. Setting freshApps to 0 below turns the
        // count rule off.
        assertResult(DeviceRisk.check(ctx, null), true, "fresh", "检测到设备环境异常（疑似刚恢复出厂，已装应用 14 个）");
        DeviceRisk.Options countOff = new DeviceRisk.Options();
        countOff.freshApps = 0;
        assertResult(DeviceRisk.check(ctx, countOff), false, "", "");
        // An unprovisioned device is still blocked, with its own message, even without the count
        // rule.
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
        assertResult(DeviceRisk.check(ctx, countOff), true, "fresh", "设备尚未完成初始化（疑似刚恢复出厂），请 7 天后再试");
    }

    @Test public void simRequiredBlocksDeviceWithoutSimAfterFresh() {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM state is marked absent for the default query and for slots 0 and 1, with no
        // operator, so any SIM reading the check uses reports none.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setSimOperator("");
        // Fresh outranks nosim while only one app is installed.
        assertEquals("fresh", DeviceRisk.check(ctx, simRequired()).code);
        installApps(ctx, 15);
        assertResult(DeviceRisk.check(ctx, simRequired()), true, "nosim", "未检测到 SIM 卡，请插卡后再试");
        assertFalse(DeviceRisk.check(ctx, null).blocked);
        // A non-empty operator alone passes, with every slot still marked absent.
        shadowOf(tm).setSimOperator("46000");
        assertFalse(DeviceRisk.check(ctx, simRequired()).blocked);
    }

    @Test public void firstSeenIsKept() throws Exception {
        long first = DeviceRisk.firstSeen(ctx);
        // The sleep makes a recomputed timestamp differ, so equality shows the first value is
        // stored and returned.
        Thread.sleep(5);
        assertEquals(first, DeviceRisk.firstSeen(ctx));
    }
}
