// Stand-in for the rewarded-video ad SDK's listener (the ad SDK is not served here).
package com.belrenor.sdk.api.format;

public interface SDMRewardVideoListener {
    void onAdLoaded();
    void onAdReward();
    void onAdLoadFail(SDMRewardedVideoAd.AdError error);
    void onAdPlayFailed(SDMRewardedVideoAd.AdError error);
}
