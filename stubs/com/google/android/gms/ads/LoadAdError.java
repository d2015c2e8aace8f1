// Stand-in for Google Mobile Ads' LoadAdError (never produced: the stand-in ads do not fail).
package com.google.android.gms.ads;

public class LoadAdError {
}
