// Stand-in for Google Mobile Ads' AdError (never produced: the stand-in ads do not fail).
package com.google.android.gms.ads;

public class AdError {
}
