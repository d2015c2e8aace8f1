// Stand-in for Google Mobile Ads' AdRequest and its Builder as the app's admob wrapper names them.
package admob;

import android.location.Location;

public class AdmobRequest {
    public static class AdmobRequestBuilder {
        public AdmobRequestBuilder setLocation(Location location) {
            return this;
        }

        public AdmobRequest build() {
            return new AdmobRequest();
        }
    }
}
