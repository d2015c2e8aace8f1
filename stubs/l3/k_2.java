// Stand-in for Google Mobile Ads' LoadAdError (never produced: the stand-in ads do not fail).
package l3;

public class k_2 {
}
