/*
 * Launch screen that records the device's first-seen time and runs the risk check with default
 * options. If the device is blocked, it toasts the reason and closes; otherwise it starts the ad
 * SDK, hands over to WalletActivity and then closes.
 */
package com.quavilio.gamebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 启动页：设备风险判定，通过后启动广告 SDK 并打开钱包。
 */
public class MainActivity extends Activity {

    /** 广告 SDK 的应用 id 与 key：占位值，上线前换成广告平台分配的值。 */
    private static final String AD_APP_ID = "gamebox_ad_app";
    private static final String AD_APP_KEY = "gamebox_ad_key";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        DeviceRisk.firstSeen(this);
        DeviceRisk.Result r = DeviceRisk.check(this, null);
        if (r.blocked) { // 拦截：提示原因后退出
            Toast.makeText(this, r.reason, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        TakuAd.init(getApplicationContext(), AD_APP_ID, AD_APP_KEY, getPackageName());
        startActivity(new Intent(this, WalletActivity.class));
        // Finishing here keeps this check screen off the back stack behind the wallet.
        finish();
    }
}
