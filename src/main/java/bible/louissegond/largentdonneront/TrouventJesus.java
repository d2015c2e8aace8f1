/*
 * Broadcast receiver that, for any intent with a non-null action, reschedules all alarms and then
 * schedules alarm 1, the daily verse alarm handled by PoteauxLeternel, from the stored verse time
 * and frequency.
 */
package bible.louissegond.largentdonneront;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.demeureenfants.AppUtils;

public class TrouventJesus extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String action = intent.getAction();

        if (action != null) {

            AppUtils appUtils = AppUtils.INSTANCE;
            appUtils.rescheduleAlarms(AntipatrisSurvecurent.getAppContext());
            // Missing preferences fall back to the two default time parts joined by a colon and a
            // frequency of day.
            appUtils.scheduleAlarm(1, prefs.getString("verTime", appUtils.getDefaultTime()[0] + ":" + appUtils.getDefaultTime()[1]),  context, prefs.getString("verFreq", "day"), "largentdonneront.PoteauxLeternel", 1, "verTime");
        }
    }
}
