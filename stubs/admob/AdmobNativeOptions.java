// Stand-in for Google Mobile Ads' VideoOptions and its Builder as the app's admob wrapper names them.
package admob;

public class AdmobNativeOptions {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public AdmobNativeOptions build() {
            return new AdmobNativeOptions();
        }
    }
}
