// Stand-in for Google Mobile Ads' NativeAdOptions and its Builder as the app's adconfig wrapper names them.
package adconfig;

import admob.AdmobNativeOptions;

public class AdmobNativeAdConfig {
    public static class Builder {
        public Builder setOptions(AdmobNativeOptions options) {
            return this;
        }

        public AdmobNativeAdConfig build() {
            return new AdmobNativeAdConfig();
        }
    }
}
