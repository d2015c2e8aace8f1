package bible.louissegond;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

import app.database.BibleDatabaseHelper;
import bible.louissegond.demeureenfants.AdManager;
import bible.louissegond.demeureenfants.InterstitialAdManager;
import bible.louissegond.sauvesmaitre.DerobentAllerent;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a device would: the main looper advances in small steps while
 * the background work (database copy, loaders, network) goes on. After each test the database
 * file and the app's process-wide state go, as when the app is installed anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Lets the main looper and the background threads run for about ms milliseconds. */
    protected static void run(long ms) throws InterruptedException {
        // Each step sleeps 10 ms of real time for the background threads, then advances the looper
        // 100 ms. run(1000) is 10 steps, about 100 ms of real time.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts, as the system would, the activity that from started last. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass replaces any component in the intent so it always targets type.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Starts the splash as the launcher does, and waits until the served configuration is kept. */
    protected static Activity launch() throws Exception {
        server.ReplacementServer.start();
        Activity splash = start(DerobentAllerent.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        SharedPreferences prefs = splash.getSharedPreferences("BiblePreferences", 0);
        // Up to 100 waits of 50 ms, about 5 s; if "natives" never comes the splash is returned
        // anyway.
        for (int i = 0; i < 100 && !prefs.contains("natives"); i++) {
            Thread.sleep(50);   // the configuration comes over the network, in real time
            shadowOf(splash.getMainLooper()).idle();
        }
        return splash;
    }

    /** A fresh install: the copied database, the database helper and the app's static state go. */
    @After
    public void uninstall() throws Exception {
        // The helper's singleton is private and static, so reflection is needed to close and reset
        // it.
        Field instance = field(BibleDatabaseHelper.class, "instance");
        BibleDatabaseHelper helper = (BibleDatabaseHelper) instance.get(null);
        if (helper != null) helper.close();
        // Nulled so the next test's getInstance builds a helper on the new files.
        instance.set(null, null);
        File dir = RuntimeEnvironment.getApplication().getDatabasePath("bible.db").getParentFile();
        File[] files = dir.listFiles();
        // Everything in the database folder goes, not only bible.db, so the next copy starts
        // empty.
        if (files != null) for (File f : files) f.delete();
        AntipatrisSurvecurent.introSeen = false;
        AntipatrisSurvecurent.adsInitialized = false;
        AntipatrisSurvecurent.trackingInitialized = false;
        AntipatrisSurvecurent.interstitialLoaded = false;
        AntipatrisSurvecurent.backgroundState = 0;
        // The ad singletons outlive the test and would carry a loaded ad into the next one.
        AdManager.INSTANCE.interstitialAd = null;
        InterstitialAdManager.INSTANCE.interstitialAd = null;
        // Library state of the process: night mode and the screens it applies to, the
        // FileProvider's folders (another cache folder in each test), the push token.
        forget(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ((Collection<?>) field(AppCompatDelegate.class, "sActivityDelegates").get(null)).clear();
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        forget(FirebaseMessaging.class, "token", null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void forget(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }
}
