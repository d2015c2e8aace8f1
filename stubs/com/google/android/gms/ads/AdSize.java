// Stand-in for Google Mobile Ads' AdSize: a banner size in dp (the stand-in banner does not use it).
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int widthDp, int heightDp) {
    }
}
