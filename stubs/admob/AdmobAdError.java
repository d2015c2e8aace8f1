// Stand-in for Google Mobile Ads' LoadAdError as the app's admob wrapper names it (never produced: the stand-in ads do not fail).
package admob;

public class AdmobAdError {
}
