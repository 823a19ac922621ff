// Stand-in for the rewarded-video ad SDK's constants (the ad SDK is not served here).
package com.belrenor.sdk.api;

public class SDMAdConst {
    public enum CURRENCY { RMB }
}
