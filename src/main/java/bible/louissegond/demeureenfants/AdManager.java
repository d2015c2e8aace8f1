/*
 * Loads interstitial ads through the ads SDK and shows one when ready. The load callback fills
 * interstitialAd, and an ad is shown only when both that field and the shared interstitialLoaded
 * flag are set.
 */
package bible.louissegond.demeureenfants;

import android.content.Context;

import bible.louissegond.AntipatrisSurvecurent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public enum AdManager {
    INSTANCE;

    final Analytics analytics = Analytics.INSTANCE;
    public InterstitialAd interstitialAd;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    private boolean adShown;

    /**
     * Premium users get no ad, and their ad preference is reset instead. The result is the adShown
     * field, not whether this call showed an ad: this method sets it but never clears it.
     */
    public synchronized boolean showInterstitialAd(Context context, AppCompatActivity callback) {
        if (appUtils.isPremium(context)) {
            appUtils.setAdPreference(context, "");
        } else {
            if (interstitialAd != null && AntipatrisSurvecurent.interstitialLoaded) {
                adShown = true;
                interstitialAd.show(callback);
            }
        }
        return adShown;
    }

    public void loadInterstitial(Context context, String adUnitId) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AntipatrisSurvecurent.lastLocation != null) {
            builder.setLocation(AntipatrisSurvecurent.lastLocation);
        }
        AdRequest request = builder.build();
        // The callback keeps this manager, the context and the unit id, so a failed or closed ad
        // can reload the same unit.
        InterstitialAd.load(context, adUnitId, request, new InterstitialLoadCallback(this, context, adUnitId));
    }
}
