/*
 * Decides whether the current device should be blocked, and returns the first check that matches
 * as a Result. check runs the emulator test first, which looks at build fields and then at
 * qemu-related files. It then runs the cloud-phone keyword test, then the optional fresh-device
 * test (provisioning flag, then installed-app count), then the optional SIM test. The checks keep
 * no state between calls. firstSeen works on its own and stores one timestamp in the "shell"
 * preferences. Read errors inside a check are caught, so they count as "not detected".
 */
package com.quavilio.gamebox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * 设备风险判定 —— 模拟器识别 + 云手机识别 + 全新出厂设备 + 可选是否插卡。
 */
public class DeviceRisk {

    /**
     * Outcome of check. A device that passes gets blocked=false with an empty code and reason, not
     * null.
     */
    public static class Result {
        public boolean blocked;   // 是否拦截该设备
        public String code;       // fresh / emulator / cloud / nosim
        public String reason;     // 提示文案
        public Result(boolean b, String c, String r) { blocked = b; code = c; reason = r; }
    }

    public static class Options {
        public boolean simRequired = false;   // 必须插卡
        public boolean freshCheck = true;    // 出厂设备检测
        /**
         * For example, with 15 a device that reports 12 apps is flagged and one that reports 15 is
         * not.
         */
        public int freshApps = 15;   // 装机应用数低于此值=出厂设备（0=关闭）
    }

    /** 综合判定，命中任一项即 blocked。 */
    public static Result check(Context ctx, Options o) {
        // A null Options falls back to the defaults: no SIM required, fresh check on, threshold
        // 15.
        if (o == null) o = new Options();
        // The order of checks sets the code that is returned. A device that matches both the
        // emulator and the cloud keywords is reported as "emulator".
        String er = emulatorReason();
        if (er != null) return new Result(true, "emulator", er);
        String cr = cloudPhoneReason();
        if (cr != null) return new Result(true, "cloud", cr);
        if (o.freshCheck) {
            String fr = freshDeviceReason(ctx, o.freshApps);
            if (fr != null) return new Result(true, "fresh", fr);
        }
        // 插卡策略（默认关闭）：0 表示未检测到 SIM
        if (o.simRequired && simState(ctx) == 0) {
            return new Result(true, "nosim", "未检测到 SIM 卡，请插卡后再试");
        }
        return new Result(false, "", "");
    }

    /** SIM 状态：1=有卡，0=无卡，-1=读取异常。getSimState 之外再用运营商字段与分卡槽状态交叉确认。 */
    private static int simState(Context ctx) {
        TelephonyManager tm;
        int s;
        try {
            tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service counts as no SIM (0), not as a read error.
            if (tm == null) return 0;
            s = tm.getSimState();
        } catch (Throwable e) {
            return -1;
        }
        // Any state other than absent or unknown counts as a card being present, such as a locked
        // or not-ready card.
        if (s != TelephonyManager.SIM_STATE_ABSENT
                && s != TelephonyManager.SIM_STATE_UNKNOWN) return 1;
        // 用运营商字段二次确认
        try {
            String op = tm.getSimOperator();
            // An operator string of four or more characters counts as a card. A shorter or null
            // one falls through to the per-slot probe.
            if (op != null && op.length() >= 4) return 1;
        } catch (Throwable ignored) {}
        // 按卡槽反射 getSimState(slot)（无此重载时忽略）
        for (int slot = 0; slot < 2; slot++) {
            try {
                java.lang.reflect.Method m = tm.getClass().getMethod("getSimState", int.class);
                Object r = m.invoke(tm, slot);
                // A result that is not an Integer becomes -1, which the v >= 0 test rejects.
                int v = r instanceof Integer ? (Integer) r : -1;
                if (v != TelephonyManager.SIM_STATE_ABSENT
                        && v != TelephonyManager.SIM_STATE_UNKNOWN && v >= 0) {
                    return 1;
                }
            } catch (Throwable ignored) {}
        }
        // Reached only when the state, the operator field and both slot probes all show no card.
        return 0;
    }

    /** 模拟器：build 特征 + qemu 文件。 */
    private static String emulatorReason() {
        // Each Build field is null-guarded and lowercased, so every substring test below ignores
        // case.
        String fp = safe(Build.FINGERPRINT).toLowerCase();
        String model = safe(Build.MODEL).toLowerCase();
        String product = safe(Build.PRODUCT).toLowerCase();
        String hardware = safe(Build.HARDWARE).toLowerCase();
        String brand = safe(Build.BRAND).toLowerCase();
        String device = safe(Build.DEVICE).toLowerCase();
        String manuf = safe(Build.MANUFACTURER).toLowerCase();
        // One match is enough. Brand and device must both start with "generic" to count, while a
        // fingerprint starting with "generic" counts on its own.
        boolean hit =
                fp.startsWith("generic") || fp.contains("vbox") || fp.contains("test-keys")
                || model.contains("google_sdk") || model.contains("emulator")
                || model.contains("droid4x") || model.contains("nox") || model.contains("mumu")
                || model.contains("ldplayer") || model.contains("bluestacks") || model.contains("memu")
                || product.contains("sdk") || product.contains("vbox86p") || product.contains("emulator")
                || product.contains("simulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || manuf.contains("genymotion");
        if (hit) return "检测到模拟器运行环境";
        // The files are only checked when no build field matched. An exception on one path is
        // ignored and the next path is tried.
        String[] files = {"/dev/qemu_pipe", "/dev/socket/qemud", "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace", "/system/bin/qemu-props"};
        for (String f : files) {
            try { if (new File(f).exists()) return "检测到模拟器运行环境"; }
            catch (Throwable ignored) {}
        }
        return null;
    }

    /** 云手机：model/brand/device/product/hardware 关键字。 */
    private static String cloudPhoneReason() {
        // The "|" separators keep a keyword from being formed across the end of one field and the
        // start of the next.
        String blob = (safe(Build.MODEL) + "|" + safe(Build.BRAND) + "|"
                + safe(Build.DEVICE) + "|" + safe(Build.PRODUCT) + "|"
                + safe(Build.HARDWARE)).toLowerCase();
        String[] kw = {"cloud", "redroid", "cuttlefish", "vmos", "x8sandbox",
                "virtual", "vmware", "kvm", "docker", "container"};
        // Matching is a plain substring test, so a field with "virtual" anywhere in it is flagged.
        for (String k : kw) if (blob.contains(k)) return "检测到云手机/虚拟机环境";
        // vbox guest 驱动文件
        try { if (new File("/system/lib/libvboxguest.so").exists()
                || new File("/system/lib64/libvboxguest.so").exists()) return "检测到云手机/虚拟机环境"; }
        catch (Throwable ignored) {}
        return null;
    }

    /** 出厂设备：DEVICE_PROVISIONED 未完成 或 装机应用数低于阈值。 */
    private static String freshDeviceReason(Context ctx, int minApps) {
        // 全新手机或刚恢复出厂时“未完成开机设置”
        try {
            // The default of 1 means a missing setting counts as provisioned.
            if (Settings.Global.getInt(ctx.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, 1) == 0) {
                return "设备尚未完成初始化（疑似刚恢复出厂），请 7 天后再试";
            }
        } catch (Throwable e) {
            // An exception while reading the setting ends the whole check with null, so the
            // app-count test is skipped too.
            return null;
        }
        // 装机应用数兜底：阈值≤0 或读取失败（-1）时不判定
        int count = installedAppCount(ctx);
        // For example, count 8 with minApps 15 returns the message with "8" in it, while a count
        // of -1 never flags.
        if (count > 0 && minApps > 0 && count < minApps) {
            return "检测到设备环境异常（疑似刚恢复出厂，已装应用 " + count + " 个）";
        }
        return null;
    }

    /** 首次见到本设备的时间戳（持久化）。 */
    public static long firstSeen(Context ctx) {
        // A stored value of 0 means "not yet recorded". The first call writes the current time,
        // and later calls return that same value. apply() writes in the background.
        SharedPreferences sp = ctx.getSharedPreferences("shell", Context.MODE_PRIVATE);
        long t = sp.getLong("first_seen", 0);
        if (t == 0) { t = System.currentTimeMillis(); sp.edit().putLong("first_seen", t).apply(); }
        return t;
    }

    /** 已装应用数量（异常则返回 -1）。 */
    public static int installedAppCount(Context ctx) {
        try {
            return ctx.getPackageManager()
                    .getInstalledApplications(0).size();
        } catch (Throwable e) { return -1; }
    }

    /**
     * Turns null Build fields into "", so toLowerCase and contains cannot throw.
     */
    private static String safe(String s) { return s == null ? "" : s; }
}
