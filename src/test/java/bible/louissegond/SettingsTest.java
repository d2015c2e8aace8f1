/*
 * Exercises the settings screen PrierMarchez through Robolectric. The main test reaches the screen
 * from ParlaitExces, then taps each preference in turn. For each one it checks what is stored in
 * BiblePreferences or the default preferences, which alarm, service or activity starts, and which
 * permission is asked for. The other tests cover screen-view analytics in debug and non-debug
 * builds, the speech engine after leaving and returning, a refused permission, and the font scale
 * taken from the stored size.
 */
package bible.louissegond;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import bible.louissegond.activities.SubscriptionActivity;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.ParlaitExces;
import bible.louissegond.demeureenfants.ParolesScories;
import bible.louissegond.demeureenfants.PrierMarchez;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and what each of its preferences keeps or starts. */
public class SettingsTest extends AppTest {

    /**
     * BiblePreferences holds fontSize and modType. The assertions read verTime and the permission
     * switch from the default shared preferences instead.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("BiblePreferences", 0);


    /**
     * Shared with ToolbarTest. It returns the fragment in R.id.container, which the caller checks
     * for null.
     */
    static PreferenceFragmentCompat fragment(PrierMarchez screen) {
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a preference, then picks item `which` of the list dialog it opens. */
    private static void pick(PreferenceFragmentCompat settings, String key, int which) throws InterruptedException {
        settings.findPreference(key).performClick();
        run(100);
        // The list dialog may be a platform or an AppCompat AlertDialog, so the cast follows its
        // actual class.
        ListView list = ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                : ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // which is a zero-based position in the dialog's list.
        shadowOf(list).performItemClick(which);
        run(100);
    }

    @Test
    public void settings() throws Exception {
        // Started with an empty intent, ParlaitExces finishes at once, and its next started
        // activity is the settings screen.
        ParlaitExces notification = start(ParlaitExces.class, new Intent());
        assertTrue(notification.isFinishing());
        PrierMarchez screen = follow(notification, PrierMarchez.class);
        PreferenceFragmentCompat settings = fragment(screen);
        assertNotNull(settings);

        // Item 5 is stored as fontSize 5, so here the list position and the kept value match.
        pick(settings, "pref_text_size", 5);
        assertEquals(5, prefs.getInt("fontSize", 0));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Item 1 of the daily verse list gives a repeating alarm every seven days.
        pick(settings, "pref_daily_verses", 1);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
        settings.findPreference("btnDateFilter").performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("21:15", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", null));
        // Setting the time to 21:15 keeps it as the string "21:15" and leaves a single weekly
        // alarm, so rescheduling replaces the alarm instead of adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        // The toolbar switch starts ParolesScories when turned on and stops it on the second
        // click.
        settings.findPreference("pref_toolbar").performClick();
        assertEquals(ParolesScories.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        settings.findPreference("pref_toolbar").performClick();
        assertEquals(ParolesScories.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        settings.findPreference("pref_perm_location").performClick();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));

        // Sets up a fake engine with French available and one voice. Firing onInit with SUCCESS
        // fills the two lists.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frd-local", Locale.FRANCE, 400, 200, false, new HashSet<>()));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference languages = settings.findPreference("pref_audio_lang");
        ListPreference voices = settings.findPreference("pref_audio_voices");
        // The language list includes fr_BE although only France was registered with the engine.
        assertTrue(Arrays.asList(languages.getEntryValues()).contains("fr_BE"));
        // Each voice entry shows its locale and a prettified name. Its value joins the Voice
        // fields with semicolons in constructor order: name, locale, quality 400, latency 200,
        // network false, empty features.
        assertEquals("[fr_FR (Frd Local)]", Arrays.toString(voices.getEntries()));
        assertEquals("[fr-fr-x-frd-local;fr_FR;400;200;false;[]]", Arrays.toString(voices.getEntryValues()));

        settings.findPreference("pref_subscribe").performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Night mode is read with default 1 and becomes 2 after one click.
        settings.findPreference("pref_night_mode").performClick();
        assertEquals(2, prefs.getInt("modType", 1));
    }

    /** A debug build sends no analytics, and no screen view either. */
    @Test
    public void screenViewsOnlyWhereAnalyticsAreAllowed() throws Exception {
        // Analytics is set up once before the loop. The first pass runs as a release build, the
        // second as debuggable.
        Analytics.INSTANCE.initFirebase(app);
        for (boolean debug : new boolean[]{false, true}) {
            // The flag is set on the shared ApplicationInfo, so it is cleared again after the loop
            // for the other tests.
            if (debug) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            ShadowLog.clear();
            start(PrierMarchez.class, new Intent());
            boolean sent = false;
            // A screen view counts as sent when any FirebaseAnalytics log message starts with
            // screen_view.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) sent |= item.msg.startsWith("screen_view");
            assertEquals("debug " + debug, !debug, sent);
        }
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /** Back on the screen after leaving it, the speech lists come from an engine that runs. */
    @Test
    public void speechEngineAfterLeaving() throws Exception {
        // Leaves and returns through the full lifecycle. The last engine created must still be
        // running afterwards.
        Robolectric.buildActivity(PrierMarchez.class).setup().pause().stop().restart().start().resume();
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    /** A permission switch turned on asks; refused, it is off again and says so. */
    @Test
    public void permissionSwitchRefused() throws Exception {
        PrierMarchez screen = start(PrierMarchez.class, new Intent());
        PreferenceFragmentCompat settings = fragment(screen);
        TwoStatePreference location = settings.findPreference("pref_perm_location");
        // The click turns the switch on before any answer. It asks for the permission under a
        // request code, which is reused below to send the refusal.
        location.performClick();
        assertTrue(location.isChecked());
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Once refused, the switch is off again, false is stored, and the dkehathitesDassignation
        // text appears as a toast.
        assertFalse(location.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_perm_location", true));
        assertEquals(app.getString(R.string.dkehathitesDassignation), ShadowToast.getTextOfLatestToast());
    }

    /** The kept size n scales the text by "1." + n: 0 gives 1.0, 12 gives 1.12. */
    @Test
    public void fontScale() throws Exception {
        assertEquals(1.0f, start(PrierMarchez.class, new Intent()).getResources().getConfiguration().fontScale, 0f);
        // Stored after the first start, so the next activities read 12. SubscriptionActivity gets
        // the same 1.12 scale as the settings screen.
        prefs.edit().putInt("fontSize", 12).apply();
        assertEquals(1.12f, start(PrierMarchez.class, new Intent()).getResources().getConfiguration().fontScale, 0f);
        assertEquals(1.12f, start(SubscriptionActivity.class, new Intent()).getResources().getConfiguration().fontScale, 0f);
    }
}
