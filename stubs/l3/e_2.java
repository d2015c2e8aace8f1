// Stand-in for Google Mobile Ads' AdRequest and its Builder (a_2): d(location) is accepted, c() builds.
package l3;

import android.location.Location;

public class e_2 {
    public static class a_2 {
        public a_2 d(Location location) {
            return this;
        }

        public e_2 c() {
            return new e_2();
        }
    }
}
