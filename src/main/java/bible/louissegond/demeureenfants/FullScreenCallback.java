/*
 * Reacts to what happens while a loaded interstitial is on screen. It reaches the ad manager, the
 * context and the ad unit through the load callback that created it.
 */
package bible.louissegond.demeureenfants;

import bible.louissegond.AntipatrisSurvecurent;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Full-screen callback: a closed ad gives way to a new load, a failed show retries within the
 * shared limit of 3, and a shown ad needs nothing.
 */
class FullScreenCallback extends FullScreenContentCallback {
    final InterstitialLoadCallback loadCallback;

    FullScreenCallback(InterstitialLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        AdManager adManager = loadCallback.adManager;
        // Dropping the spent ad stops showInterstitialAd from showing it again until a new load
        // succeeds.
        adManager.interstitialAd = null;
        adManager.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Closed");
        adManager.loadInterstitial(loadCallback.context, loadCallback.adUnitId);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        AdManager adManager = loadCallback.adManager;
        adManager.interstitialAd = null;
        AntipatrisSurvecurent.interstitialLoaded = false;
        // The attempt counter is shared with load failures, and neither callback resets it. Counts
        // 1 and 2 trigger a reload, and the third failure stops retrying.
        if (++AntipatrisSurvecurent.interstitialLoadAttempts < 3) {
            adManager.loadInterstitial(loadCallback.context, loadCallback.adUnitId);
        }
        adManager.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Failed: " + adError.toString());
    }

    @Override
    public void onAdShowedFullScreenContent() {
    }

}
