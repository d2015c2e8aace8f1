package bible.louissegond.demeureenfants;

import android.content.Context;

import bible.louissegond.AntipatrisSurvecurent;

import androidx.appcompat.app.AppCompatActivity;

public enum AdManager {
    INSTANCE;

    final Analytics analytics = Analytics.INSTANCE;
    public u3.a_2 interstitialAd;
    private final AppUtils settings = AppUtils.INSTANCE;
    private boolean adShown;

    /**
     * Ad-free users get their ad preference cleared and see no ad. adShown is only ever set to
     * true, so once an ad has shown, every later call returns true.
     */
    public synchronized boolean showInterstitialAd(Context context, AppCompatActivity callback) {
        if (settings.isPremium(context)) {
            settings.setAdPreference(context, "");
        } else {
            if (interstitialAd != null && AntipatrisSurvecurent.interstitialLoaded) {
                adShown = true;
                interstitialAd.d(callback);
            }
        }
        return adShown;
    }

    public void loadInterstitial(Context context, String adUnitId) {
        l3.e_2.a_2 builder = new l3.e_2.a_2();
        // Location is added to the request only when it is known.
        if (AntipatrisSurvecurent.lastLocation != null) {
            builder.d(AntipatrisSurvecurent.lastLocation);
        }
        l3.e_2 request = builder.c();
        u3.a_2.a(context, adUnitId, request, new InterstitialLoadCallback(this, context, adUnitId));
    }
}
