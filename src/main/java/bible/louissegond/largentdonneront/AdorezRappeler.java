/*
 * Broadcast receiver that, for any intent carrying a non-null action, asks the shared AppUtils to
 * reschedule the app's alarms using the application context rather than the context it was handed.
 */
package bible.louissegond.largentdonneront;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.demeureenfants.AppUtils;

public class AdorezRappeler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action != null) {

            AppUtils appUtils = AppUtils.INSTANCE;
            appUtils.rescheduleAlarms(AntipatrisSurvecurent.getAppContext());
        }
    }
}
