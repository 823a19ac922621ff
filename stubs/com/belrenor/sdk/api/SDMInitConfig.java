// Stand-in for the rewarded-video ad SDK's init config (the ad SDK is not served here):
// only what TakuAd calls.
package com.belrenor.sdk.api;

public class SDMInitConfig {
    final String appId;
    final String appKey;
    final String bundleName;

    private SDMInitConfig(Builder b) { appId = b.appId; appKey = b.appKey; bundleName = b.bundleName; }

    public static class Builder {
        private final String appId;
        private final String appKey;
        private String bundleName;

        public Builder(String appId, String appKey) { this.appId = appId; this.appKey = appKey; }

        public Builder setBundleName(String bundleName) { this.bundleName = bundleName; return this; }

        public SDMInitConfig build() { return new SDMInitConfig(this); }
    }
}
