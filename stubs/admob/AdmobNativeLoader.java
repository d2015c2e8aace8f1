// Stand-in for Google Mobile Ads' AdLoader and its Builder as the app's admob wrapper names them: a load hands an empty native ad to the listener at once.
package admob;

import android.content.Context;

import adconfig.AdmobNativeAdConfig;
import com.google.android.gms.ads.nativead.a_2;

public class AdmobNativeLoader {
    private final a_2.c_2 loadedListener;

    private AdmobNativeLoader(a_2.c_2 loadedListener) {
        this.loadedListener = loadedListener;
    }

    public void loadAd(AdmobRequest request) {
        if (loadedListener != null) {
            loadedListener.a(new a_2());
        }
    }

    public static class Builder {
        private a_2.c_2 loadedListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder setNativeAdLoadedListener(a_2.c_2 listener) {
            loadedListener = listener;
            return this;
        }

        public Builder setNativeAdConfig(AdmobNativeAdConfig config) {
            return this;
        }

        public Builder setAdListener(AdmobAdListener listener) {
            return this;
        }

        public AdmobNativeLoader build() {
            return new AdmobNativeLoader(loadedListener);
        }
    }
}
