package bible.louissegond.demeureenfants;

import bible.louissegond.AntipatrisSurvecurent;

import l3.j_2;

/**
 * Full-screen callback. b runs after close, c after a failed show, and e does nothing.
 */
class FullScreenCallback extends j_2 {
    final InterstitialLoadCallback loadCallback;

    FullScreenCallback(InterstitialLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void b() {
        AdManager adManager = loadCallback.adManager;
        adManager.interstitialAd = null;
        adManager.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Closed");
        // Each close drops the used ad and loads a new one, without counting an attempt.
        adManager.loadInterstitial(loadCallback.context, loadCallback.adUnitId);
    }

    @Override
    public void c(l3.a_2 adError) {
        AdManager adManager = loadCallback.adManager;
        adManager.interstitialAd = null;
        AntipatrisSurvecurent.interstitialLoaded = false;
        // Same shared counter and limit of 3 as a failed load.
        if (++AntipatrisSurvecurent.interstitialLoadAttempts < 3) {
            adManager.loadInterstitial(loadCallback.context, loadCallback.adUnitId);
        }
        adManager.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Failed: " + adError.toString());
    }

    @Override
    public void e() {
    }

}
