// Stand-in for Play Core's AppUpdateManagerFactory: a(ctx) (create) gives the stand-in manager.
package x5;

import android.content.Context;

public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
