package bible.louissegond.demeureenfants;

import android.content.Context;

import bible.louissegond.AntipatrisSurvecurent;

import u3.b_2;

/**
 * Load callback. a handles a failed load, and b stores the loaded ad.
 */
class InterstitialLoadCallback extends b_2 {
    final AdManager adManager;
    final Context context;
    final String adUnitId;

    InterstitialLoadCallback(AdManager manager, Context context, String adUnitId) {
        adManager = manager;
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public void a(l3.k_2 adError) {
        adManager.interstitialAd = null;
        AntipatrisSurvecurent.interstitialLoaded = false;

        // The attempt counter is shared with show failures and is not reset here. The first two
        // failures retry, and the third stops.
        if (++AntipatrisSurvecurent.interstitialLoadAttempts < 3) {
            adManager.loadInterstitial(context, adUnitId);
        }
        adManager.analytics.logEvent(context, "Admob", "Interstitial", "Failed: " + adError.toString());
    }

    @Override
    public void b(u3.a_2 interstitialAd) {
        AntipatrisSurvecurent.interstitialLoaded = true;
        adManager.interstitialAd = interstitialAd;
        // Registers the callback that reloads after the ad is closed.
        interstitialAd.b(new FullScreenCallback(this));
    }
}
