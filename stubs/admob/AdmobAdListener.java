// Stand-in for Google Mobile Ads' AdListener as the app's admob wrapper names it; every callback does nothing unless overridden.
package admob;

public abstract class AdmobAdListener {
    public void onAdFailedToLoad(AdmobAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
