// Stand-in for Google Mobile Ads' AdError (never produced: the stand-in ads do not fail).
package l3;

public class a_2 {
}
