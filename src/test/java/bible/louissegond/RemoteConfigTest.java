/*
 * Checks how DerobentAllerent.applyRemoteConfig turns a fetched JSON configuration into
 * BiblePreferences entries. The setup starts the splash once, and each test then hands
 * applyRemoteConfig its own string and reads the preferences back.
 */
package bible.louissegond;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import bible.louissegond.sauvesmaitre.DerobentAllerent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DerobentAllerent.applyRemoteConfig: how the fetched configuration becomes BiblePreferences. */
public class RemoteConfigTest extends AppTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BiblePreferences", 0);
    private DerobentAllerent splash;

    @Before
    public void offlineSplash() {
        Context app = RuntimeEnvironment.getApplication();
        prefs.edit().putBoolean("esaisissezlesSchaphan", true).apply();   // installed before: no copy
        // With no active network the splash starts offline, which leaves the tests to pass the
        // configuration themselves.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        splash = start(DerobentAllerent.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void missingKeyStopsTheLaterOnes() {
        // Keys are read in order. Run 1 leaves isPurchased true, and natives 3 and inters 2 are
        // stored. The absent exits key then ends the reading, so find and state are not stored
        // although they are present.
        splash.applyRemoteConfig("{\"run\": 1, \"natives\": 3, \"inters\": 2, \"find\": 1, \"state\": 1}");
        assertTrue(prefs.getBoolean("isPurchased", false));
        assertEquals(3, prefs.getInt("natives", -1));
        assertEquals(2, prefs.getInt("inters", -1));
        assertFalse(prefs.contains("exits"));
        assertFalse(prefs.contains("find"));
        assertFalse(prefs.contains("state"));
    }

    @Test
    public void runClearsThePurchaseOnlyWhenZero() {
        prefs.edit().putBoolean("isPurchased", true).apply();
        // An empty object, text that is not JSON, and run given as the string "2" all leave the
        // purchase flag as it was.
        splash.applyRemoteConfig("{}");
        splash.applyRemoteConfig("not json");
        splash.applyRemoteConfig("{\"run\": \"2\"}");
        assertTrue(prefs.getBoolean("isPurchased", false));
        // Run as the string "0" clears the flag, so run is accepted as a string as well as a
        // number.
        splash.applyRemoteConfig("{\"run\": \"0\"}");
        assertFalse(prefs.getBoolean("isPurchased", true));
    }
}
