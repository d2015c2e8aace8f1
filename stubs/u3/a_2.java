// Stand-in for Google Mobile Ads' InterstitialAd: a load succeeds at once with an empty ad; showing calls shown then dismissed.
package u3;

import android.app.Activity;
import android.content.Context;

import l3.e_2;
import l3.j_2;

public class a_2 {
    private j_2 callback;

    public static void a(Context context, String adUnitId, e_2 request, b_2 loadCallback) {
        loadCallback.b(new a_2());
    }

    public void b(j_2 callback) {
        this.callback = callback;
    }

    public void d(Activity activity) {
        if (callback != null) {
            callback.e();
            callback.b();
        }
    }
}
