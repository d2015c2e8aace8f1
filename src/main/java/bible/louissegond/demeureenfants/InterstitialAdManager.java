package bible.louissegond.demeureenfants;

import android.content.Context;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Single shared holder for the interstitial; each loadAd call replaces the instance in the field.
 */
public enum InterstitialAdManager {
    INSTANCE;
    private final Analytics tracker = Analytics.INSTANCE;
    public InterstitialAd interstitialAd;

    private final AppUtils appUtils = AppUtils.INSTANCE;

    // Shows the interstitial if it is loaded; returns true right away when ads are disabled
    public boolean showAd(Context context) {
        // Show ad
        if (!appUtils.isPremium(context)) {
            // An ad that is not yet loaded is never shown; false tells the caller nothing
            // appeared.
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                return interstitialAd.show();
            }
        }
        else {
            appUtils.showMessage(context, "");
            return true;
        }
        return false;
    }

    public void loadAd(final Context context) {

        // The listener below reads this field, so after a later loadAd its reload acts on
        // whichever instance is current. The ad it replaces is destroyed.
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = new InterstitialAd(context, context.getResources().getString(R.string.odispositionOrdonne));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                tracker.logEvent(context, "Facebook Ads", "Interstitial", "Closed");
                // Reloads right after dismissal so the next showAd finds a loaded ad; premium
                // users skip the reload.
                if (!appUtils.isPremium(context))
                    interstitialAd.loadAd();
            }

            // The shared counter is incremented before the check, so the error that brings it to
            // three is only logged.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Retry loading while fewer than three errors have occurred
                if (++AntipatrisSurvecurent.facebookErrorCount < 3)
                    loadAd(context);

                tracker.logEvent(context, "Facebook Ads", "Interstitial", "Error: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                tracker.logEvent(context, "Facebook Ads", "Interstitial", "Click");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        // Callbacks fire only because the listener is attached through this load config.
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
    }
}
