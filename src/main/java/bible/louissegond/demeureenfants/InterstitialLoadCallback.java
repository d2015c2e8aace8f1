/*
 * Receives the result of one interstitial load. A loaded ad is stored in the manager; on failure
 * the state is cleared and the load is retried. The fields let later callbacks reload the same ad
 * unit.
 */
package bible.louissegond.demeureenfants;

import android.content.Context;

import bible.louissegond.AntipatrisSurvecurent;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Load callback: a failed load retries, a loaded ad is stored.
 */
class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    final AdManager adManager;
    final Context context;
    final String adUnitId;

    InterstitialLoadCallback(AdManager manager, Context context, String adUnitId) {
        adManager = manager;
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        adManager.interstitialAd = null;
        AntipatrisSurvecurent.interstitialLoaded = false;

        // Pre-increment of the shared counter: starting from 0, the first two failures reload and
        // the third stops retrying.
        if (++AntipatrisSurvecurent.interstitialLoadAttempts < 3) {
            adManager.loadInterstitial(context, adUnitId);
        }
        adManager.analytics.logEvent(context, "Admob", "Interstitial", "Failed: " + adError.toString());
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // Sets both the flag and the ad, which showInterstitialAd needs together. It then attaches
        // the full-screen callback that reloads after the ad is closed.
        AntipatrisSurvecurent.interstitialLoaded = true;
        adManager.interstitialAd = interstitialAd;
        interstitialAd.setFullScreenContentCallback(new FullScreenCallback(this));
    }
}
