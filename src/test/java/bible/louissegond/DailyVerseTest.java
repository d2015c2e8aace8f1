/*
 * Drives the daily-verse feature end to end under Robolectric. It covers setting the alarm through
 * AppUtils.scheduleAlarm, firing it, reading the notification it posts, and opening the verse
 * screen from that notification. It also covers setting the alarm again after a boot, time change
 * or timezone change, or after the receiver's own broadcast. The static helpers (database,
 * fireDailyAlarm, opened, started) are shared with other tests. assertAlarm inspects the single
 * alarm in the shadow AlarmManager, and forgetAlarms empties it the way a reboot would.
 */
package bible.louissegond;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

import app.database.BibleDatabaseHelper;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daily verse: its alarm, the notification its broadcast posts, and setting it again after a boot. */
public class DailyVerseTest extends AppTest {

    /**
     * The shadow reads the same AlarmManager that the app's code schedules on, so alarms the app
     * sets appear in getScheduledAlarms().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** The app's own set-up of the database: the copy runs on an AsyncTask. */
    static void database() throws InterruptedException {
        BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).initialize();
        // Polls with run(100) up to 1000 times while the copy runs, then fails loudly if
        // AntipatrisSurvecurent.introSeen never became true.
        for (int i = 0; i < 1000 && !AntipatrisSurvecurent.introSeen; i++) run(100);
        assertTrue("database ready", AntipatrisSurvecurent.introSeen);
    }

    /** Posts the daily verse as the alarm does; returns the notification. */
    static Notification fireDailyAlarm() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        schedule("8:00", "day");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the alarm just scheduled, as the system would at its trigger time. run(300) then
        // gives the broadcast's work its turn before notification 3010 is read. getNotification
        // returns null when nothing was posted under that id, which blessingsNamingNoVerse relies
        // on.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(300);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3010);
    }

    /** Starts, as the system would, the activity a service, receiver or notification started last. */
    static <T extends Activity> T opened(Class<T> type) {
        // setup() takes the activity through create, start and resume with the intent that
        // started() found and checked.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** The intent of the activity of that type the app started last. */
    static Intent started(Class<? extends Activity> type) {
        // getNextStartedActivity() takes the intent off the queue, so each call sees a different,
        // later-consumed start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void schedule(String time, String freq) {
        // The alarm carries action "1" and targets PoteauxLeternel under the bible.louissegond
        // package, as assertAlarm checks. The chosen time is kept under the "verTime" key.
        AppUtils.INSTANCE.scheduleAlarm(1, time, RuntimeEnvironment.getApplication(), freq, "largentdonneront.PoteauxLeternel", 1, "verTime");
    }

    /** The one alarm set: at hour:minute within the next day, repeating every period. */
    private void assertAlarm(int hour, int minute, long period) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // now is read after scheduling, so the trigger must fall in (now, now + one day]. For
        // example, 8:00 set at 9:15 must fire at 8:00 tomorrow.
        long now = System.currentTimeMillis();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The hour and minute are joined without zero padding: 8:00 is compared as "8:0", which is
        // why callers pass minute 0 and times such as "21:5".
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        assertEquals(period, alarm.interval);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("1", broadcast.getAction());
        assertEquals("bible.louissegond.largentdonneront.PoteauxLeternel", broadcast.getComponent().getClassName());
    }

    /** A reboot forgets the alarms. */
    private void forgetAlarms() {
        // Cancelling through the real AlarmManager empties the shadow's list, standing in for the
        // alarms lost on a reboot.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dailyVerse() throws Exception {
        database();
        Notification notification = fireDailyAlarm();
        assertNotNull("daily verse posted", notification);

        String kept = app.getSharedPreferences("BiblePreferences", 0).getString("dailyVerse", "");
        // The limit of 8 keeps any '|' inside the verse text in f[7]. The reference is built from
        // f[6], f[2] and f[3]; for example, "Jean", "3" and "16" give "Jean 3:16".
        String[] f = kept.split("\\|", 8);
        assertEquals(8, f.length);
        String text = f[7], reference = f[6] + " " + f[2] + ":" + f[3];
        assertEquals(reference + " \"" + text + "\"", shadowOf(notification).getContentText().toString());

        // send() fires the notification's PendingIntent, and opened() then builds the LieuxTsibeon
        // screen that it started.
        notification.contentIntent.send();
        LieuxTsibeon screen = opened(LieuxTsibeon.class);
        run(300);
        assertEquals("\"" + text + "\"", ((TextView) screen.findViewById(R.id.wmystereMechants)).getText().toString());
        assertEquals(reference, ((TextView) screen.findViewById(R.id.xcourageLeternel)).getText().toString());

        forgetAlarms();
        // Action "2" sent to the receiver makes it set the alarm again from the kept "8:00", daily
        // setting.
        app.sendBroadcast(new Intent("2").setClass(app, bible.louissegond.largentdonneront.PoteauxLeternel.class));
        run(100);
        assertAlarm(8, 0, AlarmManager.INTERVAL_DAY);
    }

    /** A bless row naming no verse is passed over, even sent less than the others; with no row
     *  naming a verse, the alarm posts nothing. */
    @Test
    public void blessingsNamingNoVerse() throws Exception {
        database();
        // Opens the copied bible.db directly, so the bless table can be changed under the app.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A row whose verse is 999 and whose sent count is -1 is sent less than any other row, yet
        // a notification is still posted for another verse.
        file.execSQL("INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, 999, -1)");
        assertNotNull(fireDailyAlarm());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Now every bless row names verse 999, so no row names a verse.
        file.execSQL("UPDATE bless SET verse = 999");
        file.close();
        assertNull(fireDailyAlarm());
    }

    @Test
    public void rescheduling() throws Exception {
        // No database() call is needed: setting the alarm again reads only the kept time and
        // period.
        schedule("7:30", "week");
        forgetAlarms();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(100);
        assertAlarm(7, 30, 7 * AlarmManager.INTERVAL_DAY);

        forgetAlarms();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        run(100);
        assertAlarm(7, 30, 7 * AlarmManager.INTERVAL_DAY);
    }

    /** Day and week periods, a time already past today, and "never", which cancels and stays kept. */
    @Test
    public void scheduleAlarmPeriods() throws Exception {
        // Five minutes ago is already past today, so assertAlarm's one-day window proves that the
        // trigger moved to tomorrow.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -5);
        int hour = past.get(Calendar.HOUR_OF_DAY), minute = past.get(Calendar.MINUTE);
        schedule(hour + ":" + minute, "day");
        assertAlarm(hour, minute, AlarmManager.INTERVAL_DAY);

        schedule("21:5", "week");
        assertAlarm(21, 5, 7 * AlarmManager.INTERVAL_DAY);
        assertTrue(AppUtils.INSTANCE.isAlarmSet(app));

        // "never" removes the alarm, and isAlarmSet turns false. The boot below sets nothing, so
        // "never" is kept rather than replaced by the 8:00 default.
        schedule("21:5", "never");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(AppUtils.INSTANCE.isAlarmSet(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(100);
        assertTrue("never stays never after a boot", alarms.getScheduledAlarms().isEmpty());
    }

    /** Nothing kept: a time change sets nothing, a boot sets the default 8:00 every day. */
    @Test
    public void reschedulingWithNothingKept() throws Exception {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        assertNull(defaults.getString("verTime", null));
        // With no verTime kept, a timezone change sets nothing, whereas a boot sets 8:00 daily and
        // also writes "8:00" to verTime.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        run(100);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(100);
        assertAlarm(8, 0, AlarmManager.INTERVAL_DAY);
        assertEquals("8:00", defaults.getString("verTime", null));
    }
}
