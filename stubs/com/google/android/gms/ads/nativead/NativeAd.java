// Stand-in for Google Mobile Ads' NativeAd (an empty ad) and its OnNativeAdLoadedListener.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public void destroy() {
    }
}
