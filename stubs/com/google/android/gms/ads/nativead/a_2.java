// Stand-in for Google Mobile Ads' NativeAd (an empty ad) and its OnNativeAdLoadedListener (c_2).
package com.google.android.gms.ads.nativead;

public class a_2 {
    public interface c_2 {
        void a(a_2 nativeAd);
    }

    public void a() {
    }
}
