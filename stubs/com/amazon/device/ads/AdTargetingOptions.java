// Stand-in for the Amazon ads SDK's targeting options (the ad service is not rebuilt here).
package com.amazon.device.ads;

public class AdTargetingOptions {
}
