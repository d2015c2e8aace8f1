// Stand-in for Google Mobile Ads' AdView (banner) as the app's admob wrapper names it: b(request) loads an empty ad, reported to the listener from the main looper.
package admob;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdmobBannerView extends FrameLayout {
    private AdmobAdListener listener;

    public AdmobBannerView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdmobAdListener listener) {
        this.listener = listener;
    }

    // The app sets the listener after b(...), so the loaded callback is posted, not called here.
    public void b(AdmobRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void a() {
    }

    public void c() {
    }

    public void d() {
    }
}
