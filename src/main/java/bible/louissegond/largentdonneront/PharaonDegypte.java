/*
 * Broadcast receiver that, only when AppUtils reports telephony as active for the given context,
 * reads the call state string from the intent's TelephonyManager.EXTRA_STATE extra.
 */
package bible.louissegond.largentdonneront;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import bible.louissegond.demeureenfants.AppUtils;

public class PharaonDegypte extends BroadcastReceiver {

    /**
     * Holds the enum singleton, so every receiver instance shares one AppUtils.
     */
    private final AppUtils appUtils = AppUtils.INSTANCE;

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (appUtils.isTelephonyActive(context)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        }
    }

}
