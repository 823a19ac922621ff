// Stand-in for the rewarded-video ad SDK's ad (the ad SDK is not served here): it loads once the
// SDK has started and the placement id is not empty, and a shown ad rewards at once. Its eCPM is
// 0 unless a test sets a price.
package com.belrenor.sdk.api.format;

import android.app.Activity;
import android.content.Context;

import com.belrenor.sdk.api.SDMAdConst;
import com.belrenor.sdk.api.SDMSDK;

import java.math.BigDecimal;

public class SDMRewardedVideoAd {
    private static BigDecimal price = BigDecimal.ZERO;

    private final String placementId;
    private SDMRewardVideoListener listener;
    private SDMAd loaded;

    public SDMRewardedVideoAd(Context context, String placementId) { this.placementId = placementId; }

    /** 仅供测试：设定之后加载的广告的 eCPM。 */
    public static void setPrice(BigDecimal ecpm) { price = ecpm; }

    public void setListener(SDMRewardVideoListener listener) { this.listener = listener; }

    public void load() {
        if (!SDMSDK.getInstance().isStarted()) {
            listener.onAdLoadFail(new AdError("SDK not started"));
        } else if (placementId == null || placementId.isEmpty()) {
            listener.onAdLoadFail(new AdError("placementId is empty"));
        } else {
            loaded = new SDMAd(price);
            listener.onAdLoaded();
        }
    }

    public void show(Activity activity) {
        if (loaded == null) {
            listener.onAdPlayFailed(new AdError("ad not loaded"));
        } else {
            listener.onAdReward();
        }
    }

    public SDMAd getSDMAd() { return loaded; }

    public static class AdError {
        private final String message;

        AdError(String message) { this.message = message; }

        public String getMessage() { return message; }
    }

    public static class SDMAd {
        private final EcpmInfo ecpmInfo;

        SDMAd(BigDecimal ecpm) { ecpmInfo = new EcpmInfo(ecpm); }

        public EcpmInfo getEcpmInfo() { return ecpmInfo; }
    }

    public static class EcpmInfo {
        private final BigDecimal ecpm;

        EcpmInfo(BigDecimal ecpm) { this.ecpm = ecpm; }

        public BigDecimal getEcpm(SDMAdConst.CURRENCY currency) { return ecpm; }
    }
}
