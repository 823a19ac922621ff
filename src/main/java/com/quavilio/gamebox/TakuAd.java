/*
 * Drives the ad SDK entirely through reflection, so this class needs none of the SDK's types at
 * compile time. init builds the SDK config through its Builder, calls init, then calls start with
 * a dynamic proxy as the init callback. The callback, or any exception, sets the shared volatile
 * fields inited, initFailed and lastError, which ready and status read. showReward answers at once
 * until inited is true. Otherwise it loads a rewarded video, reads its eCPM and shows it on the
 * main thread, and reports through the caller's Result.
 */
package com.quavilio.gamebox;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** 广告 SDK 反射封装。 */
public class TakuAd {
    /**
     * Set only by the SDK's success callback. showReward checks it before loading.
     */
    private static volatile boolean inited = false;
    /**
     * Set by a fail callback or by any throwable during init. A later success does not clear it,
     * which is why status checks inited first.
     */
    private static volatile boolean initFailed = false;
    private static volatile String lastError = "";
    /**
     * Main-looper handler. It moves the load callback's eCPM read and show call onto the UI
     * thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** init(appcontext, appId, appKey, bundleName)。 */
    public static void init(Context ctx, String appId, String appKey, String bundleName) {
        // The whole sequence is one try block. A missing class or method at any step stops init,
        // stores the exception's simple class name and marks failure.
        try {
            Class<?> cfgCls = Class.forName("com.belrenor.sdk.api.SDMInitConfig");
            Class<?> sdkCls = Class.forName("com.belrenor.sdk.api.SDMSDK");

            Class<?> builderCls = Class.forName("com.belrenor.sdk.api.SDMInitConfig$Builder");
            Constructor<?> bCtor = builderCls.getConstructor(String.class, String.class);
            // The builder's two-String constructor receives appId and then appKey.
            Object builder = bCtor.newInstance(appId, appKey);
            builderCls.getMethod("setBundleName", String.class).invoke(builder, bundleName);
            Object config = builderCls.getMethod("build").invoke(builder);

            Object sdk = sdkCls.getMethod("getInstance").invoke(null);
            // init with the config is called before start, which is the call that receives the
            // callback.
            sdkCls.getMethod("init", Context.class, cfgCls).invoke(sdk, ctx, config);

            Class<?> cbCls = Class.forName("com.belrenor.sdk.api.SDMSDK$InitCallBack");
            // The proxy implements the SDK's init callback interface. Any method other than
            // success and fail is ignored and returns null.
            Object cb = Proxy.newProxyInstance(cbCls.getClassLoader(), new Class<?>[]{cbCls},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if ("success".equals(name)) {
                                // Success clears any earlier error text but leaves initFailed as
                                // it is.
                                inited = true; lastError = "";
                            } else if ("fail".equals(name)) {
                                // The first callback argument is appended as text. With no
                                // arguments the suffix is empty. The text is written before the
                                // flag, so status() never sees the flag without it.
                                lastError = "初始化失败：" + (args != null && args.length > 0 ? args[0] : "");
                                initFailed = true;
                            }
                            return null;
                        }
                    });
            // The flags change only when the SDK calls the proxy, so status shows the in-progress
            // text until then.
            sdkCls.getMethod("start", cbCls).invoke(sdk, cb);
        } catch (Throwable e) {
            lastError = "初始化异常：" + e.getClass().getSimpleName();
            initFailed = true;
            Log.e("SHELL", "TakuAd init failed", e);
        }
    }

    public static boolean ready() { return inited; }

    /**
     * Returns "ok" once initialized, the stored error after a failure, and an in-progress message
     * otherwise. Because inited is checked first, a late success wins over an earlier failure.
     */
    public static String status() {
        if (inited) return "ok";
        if (initFailed) return lastError;
        return "初始化中";
    }

    /**
     * Caller's callback: whether a reward was earned, the eCPM (0 on every failure path), and a
     * message.
     */
    public interface Result { void done(boolean ok, double ecpm, String msg); }

    public static void showReward(final Activity activity, String adId, final Result callback) {
        // Before init succeeds, the caller is answered at once with the current status text
        // appended.
        if (!inited) { callback.done(false, 0, "广告未就绪：" + status()); return; }
        try {
            Class<?> adCls = Class.forName("com.belrenor.sdk.api.format.SDMRewardedVideoAd");
            Class<?> listenerCls = Class.forName("com.belrenor.sdk.api.format.SDMRewardVideoListener");
            // A new ad object is built on every call, bound to the given activity and ad unit id.
            Object ad = adCls.getConstructor(Context.class, String.class).newInstance(activity, adId);
            // A one-element array lets the handler and the posted Runnable write the eCPM that a
            // later onAdReward reads.
            final double[] ecpm = {0};

            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if ("onAdLoaded".equals(name)) {
                        UI.post(new Runnable() { public void run() {
                            try {
                                // eCPM chain: inner ad object, then its eCPM info, then getEcpm
                                // with the currency constant. Any missing step or parse error
                                // leaves the value at 0 and does not stop the show.
                                Object sdmAd = adCls.getMethod("getSDMAd").invoke(ad);
                                if (sdmAd != null) {
                                    Object ei = sdmAd.getClass().getMethod("getEcpmInfo").invoke(sdmAd);
                                    if (ei != null) {
                                        Class<?> cc = Class.forName("com.belrenor.sdk.api.SDMAdConst$CURRENCY");
                                        Object rmb = cc.getField("RMB").get(null);
                                        Object bd = ei.getClass().getMethod("getEcpm", cc).invoke(ei, rmb);
                                        // The value is converted through its string form, so a
                                        // decimal printed as "12.5" becomes 12.5.
                                        ecpm[0] = Double.parseDouble(String.valueOf(bd));
                                    }
                                }
                            } catch (Throwable ignored) {}
                            try {
                                // A failed show reports false with a display-failure message. A
                                // successful show reports nothing until the SDK's reward or
                                // failure callback.
                                adCls.getMethod("show", Activity.class).invoke(ad, activity);
                            } catch (Throwable e) { callback.done(false, 0, "展示失败"); }
                        }});
                    } else if ("onAdReward".equals(name)) {
                        // Reports success with whatever eCPM was read at load time, or 0 if that
                        // read failed.
                        callback.done(true, ecpm[0], "reward");
                    } else if ("onAdLoadFail".equals(name) || "onAdPlayFailed".equals(name)) {
                    // Load and play failures share this path. The message comes from a getMessage
                    // method on the first argument when one exists; otherwise the default
                    // load-failure text stays.
                    String msg = "加载失败";
                    if (args != null && args.length > 0 && args[0] != null) {
                        try { msg = String.valueOf(args[0].getClass().getMethod("getMessage").invoke(args[0])); } catch (Throwable ignored) {}
                    }
                    callback.done(false, 0, msg);
                    }
                    return null;
                }
            };
            Object listener = Proxy.newProxyInstance(listenerCls.getClassLoader(), new Class<?>[]{listenerCls}, handler);
            adCls.getMethod("setListener", listenerCls).invoke(ad, listener);
            // load runs after setListener, so the proxy receives the load result.
            adCls.getMethod("load").invoke(ad);
        } catch (Throwable e) {
            // Any reflection or construction failure while setting up the ad reports the
            // exception's simple class name.
            callback.done(false, 0, "调用异常：" + e.getClass().getSimpleName());
        }
    }
}
