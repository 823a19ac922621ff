// Stand-in for the rewarded-video ad SDK's entry point (the ad SDK is not served here):
// start succeeds when init was given a non-empty app id and key, and fails otherwise.
package com.belrenor.sdk.api;

import android.content.Context;

public class SDMSDK {
    private static final SDMSDK INSTANCE = new SDMSDK();

    private SDMInitConfig config;
    private boolean started;

    public interface InitCallBack {
        void success();
        void fail(String reason);
    }

    public static SDMSDK getInstance() { return INSTANCE; }

    public void init(Context context, SDMInitConfig config) { this.config = config; }

    public void start(InitCallBack callBack) {
        if (config == null || isEmpty(config.appId) || isEmpty(config.appKey)) {
            started = false;
            callBack.fail("appId or appKey is empty");
        } else {
            started = true;
            callBack.success();
        }
    }

    /** 广告位加载前查看 SDK 是否已启动。 */
    public boolean isStarted() { return started; }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
