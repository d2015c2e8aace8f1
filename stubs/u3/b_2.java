// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: a(error) on a failed load, b(ad) on a loaded one.
package u3;

import l3.k_2;

public abstract class b_2 {
    public void a(k_2 adError) {
    }

    public void b(a_2 interstitialAd) {
    }
}
