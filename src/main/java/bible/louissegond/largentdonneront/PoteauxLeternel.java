/*
 * Turns an alarm broadcast into either the daily verse notification or a reschedule, chosen by the
 * intent's action. For action "1" it draws one random verse from the Bible database, saves it as a
 * pipe-joined preference string, and builds a custom notification whose tap opens LieuxTsibeon
 * with the verse as extras. Layouts and the expanded view depend on the Android version, and from
 * Android O a high-importance channel is created first. Every non-empty action first re-arms the
 * alarms when AppUtils reports none set.
 */
package bible.louissegond.largentdonneront;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;
import bible.louissegond.demeureenfants.ParlaitExces;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;

import java.util.ArrayList;

import app.database.BibleDatabaseHelper;

public class PoteauxLeternel extends BroadcastReceiver {

    /**
     * Expanded layout, assigned only in the Lollipop-and-later branch; before Lollipop it keeps
     * its prior value, null on a fresh receiver, and neither version test below attaches it.
     */
    private RemoteViews bigView;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();

        // A null or empty action does nothing at all, not even the alarm check below.
        if (action != null && !action.equals("")) {

            AppUtils appUtils = AppUtils.INSTANCE;

            // Re-arms the alarms whenever AppUtils reports none set, before either action is
            // handled.
            if (!appUtils.isAlarmSet(context))
                appUtils.rescheduleAlarms(AntipatrisSurvecurent.getAppContext());

            if (action.equals("1"))
            {
                // Get the data from the database
                BibleDatabaseHelper myDbHelper = BibleDatabaseHelper.getInstance(context);
                myDbHelper.openDatabase();
                // The row list is read by position: 0 verse number, 1 book id, 2 chapter number, 3
                // book name, 4 verse text.
                ArrayList<String> notificationContent = myDbHelper.getRandomBlessing();
                String sToday = context.getResources().getString(R.string.mquaranteMechants);

                // An empty result skips the notification but still reaches the release call at the
                // end.
                if (notificationContent.size() > 0)
                {
                    int vNumber = 0, cNumber = 0, bId = 0, bNumber = 0;
                    String vText, bName;

                    vText = notificationContent.get(4);
                    bName = notificationContent.get(3);
                    // These fields are parsed from strings; a non-numeric value throws
                    // NumberFormatException out of onReceive before the database is released.
                    vNumber = Integer.parseInt(notificationContent.get(0));
                    cNumber = Integer.parseInt(notificationContent.get(2));
                    bId = Integer.parseInt(notificationContent.get(1));
                    int maxChapters = myDbHelper.getChapterCount(bId);
                    bNumber = myDbHelper.getBookNumber(bId);

                    // For book name Jean, chapter 3, verse 16 this gives Jean 3:16 followed by the
                    // verse text in double quotes.
                    String notSubMsg = bName + " " + cNumber + ":" + vNumber + " \"" + vText + "\"";
                    int imageBkDrawable = appUtils.getRandomBackground(context);

                    // Save the last daily verse
                    SharedPreferences prefs = appUtils.getPreferences(context, getClass().getSimpleName());
                    SharedPreferences.Editor editor = prefs.edit();
                    // Eight fields joined by pipes in fixed order: book id, book number, chapter,
                    // verse, background, chapter count, book name, verse text; any reader must
                    // split in this order.
                    String dailyVerse = bId + "|" + bNumber + "|" + cNumber + "|" + vNumber + "|" + imageBkDrawable + "|" + maxChapters + "|" + bName + "|" + vText;
                    editor.putString("dailyVerse", dailyVerse);
                    editor.apply();

                    // The millisecond clock cast to int keeps only its low 32 bits; it serves as
                    // the request code for both pending intents.
                    int alarmId = (int) System.currentTimeMillis();

                    Uri notSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Intent mIntent = new Intent(context, LieuxTsibeon.class);
                    Intent reviewInt = new Intent(context, ParlaitExces.class);

                    mIntent.putExtra("ChapQuant", maxChapters);
                    mIntent.putExtra("v_text", vText);
                    mIntent.putExtra("b_name", bName);
                    mIntent.putExtra("v_number", vNumber);
                    mIntent.putExtra("c_number", cNumber);
                    mIntent.putExtra("b_id", bId);
                    mIntent.putExtra("imgBg", imageBkDrawable);

                    mIntent.putExtra("from", "daily");

                    // A fresh timestamp action makes this intent unequal under Intent.filterEquals
                    // to earlier ones, so the one-shot PendingIntent is not matched to a previous
                    // notification's.
                    mIntent.setAction(Long.toString(System.currentTimeMillis()));

                    reviewInt.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    reviewInt.putExtra("Daily", 1);

                    PendingIntent contentIntent= PendingIntent.getActivity(context, alarmId, mIntent, PendingIntent.FLAG_ONE_SHOT);
                    PendingIntent pRevIntent = PendingIntent.getActivity(context, alarmId, reviewInt, PendingIntent.FLAG_ONE_SHOT);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    int smallLogo;
                    RemoteViews layout;
                    String channelId = "";

                    // Before Lollipop the launcher icon and an alternate collapsed layout are
                    // used, and no expanded view is built.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        smallLogo = R.drawable.ic_launcher;
                        layout = new RemoteViews(context.getPackageName(), R.layout.nestil_limpie);
                    }
                    else {
                        smallLogo = R.drawable.detourner_poursuis;
                        layout = new RemoteViews(context.getPackageName(), R.layout.nouveaux_tromperie);

                        bigView = new RemoteViews(context.getPackageName(), R.layout.affermir_cherchent);
                        bigView.setTextViewText(R.id.yapportentDetrempes, "\"" + vText + "\"");
                        bigView.setTextViewText(R.id.xcourageLeternel, bName + " " + cNumber + ":" + vNumber);
                        Bitmap bk = appUtils.loadBackground(context, imageBkDrawable);
                        bk = appUtils.roundBitmap(bk);
                        bigView.setImageViewBitmap(R.id.ileverontEnfants , bk);
                    }

                    layout.setTextViewText(R.id.yapportentDetrempes, "\"" + vText + "\" (+)");
                    layout.setTextViewText(R.id.xcourageLeternel, bName + " " + cNumber + ":" + vNumber);
                    Bitmap bk = appUtils.loadBackground(context, imageBkDrawable);
                    bk = appUtils.roundBitmap(bk);
                    layout.setImageViewBitmap(R.id.ileverontEnfants , bk);

                    Notification.Builder builder = new Notification.Builder(context)
                            .setSmallIcon(smallLogo)
                            .setContentTitle(context.getResources().getString(R.string.wquastuSalomon))
                            .setContentText(notSubMsg)
                            .setAutoCancel(true)
                            .setContent(layout)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setSound(notSound);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setCustomBigContentView(bigView);
                    }
                    builder.setContentIntent(contentIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // The channel id is the same string resource NotificationHelper uses, with
                        // the package name as its visible name; creating a channel whose id
                        // already exists does not add a second one.
                        channelId = sToday;
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getPackageName(), NotificationManager.IMPORTANCE_HIGH);

                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        builder.setChannelId(channelId);
                    }

                    // A fixed id means each new daily notification replaces the previous one
                    // instead of stacking.
                    int notificationId = 3010;

                    Notification dailyNotification = builder.build();

                    // Only API 22 and 23 pass this test: the builder's custom big view setter
                    // exists from Nougat, and API 21 itself is excluded by the strict comparison,
                    // so it gets no expanded view.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                        dailyNotification.bigContentView = bigView;

                    if (notificationManager != null) {
                        notificationManager.notify(notificationId, dailyNotification);
                    }
                }

                // Runs whether or not a verse was found, tagged with the class name of the context
                // passed in.
                myDbHelper.release(context.getClass().getSimpleName());
            }
            else if (action.equals("2"))
            {
                appUtils.rescheduleAlarms(AntipatrisSurvecurent.getAppContext());
            }
        }
    }
}
