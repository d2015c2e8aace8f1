/*
 * Checks that the splash, with the caller feature turned on from a kept configuration and no
 * network, sends the user to PermissionActivity without the overlay flag. That screen counts the
 * visit and asks for overlay permission for the app's package. It then queues the home screen with
 * Ref "Splash" and finishes.
 */
package bible.louissegond;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import bible.louissegond.sauvesmaitre.DerobentAllerent;
import bible.louissegond.sauvesmaitre.PermissionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash sends a user who lacks a permission the app needs to PermissionActivity. */
public class PermissionScreenTest extends AppTest {

    @Test
    public void permissionScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a configuration kept from an earlier start turned the caller feature on; offline now
        app.getSharedPreferences("BiblePreferences", 0).edit().putInt("state", 1).apply();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = start(DerobentAllerent.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // run(4000) waits out the splash before its started activity is read.
        run(4000);
        // peek leaves the intent queued for follow() below.
        Intent toPermission = shadowOf(splash).peekNextStartedActivity();
        // The default of true makes this pass only if the extra is present and false.
        assertFalse(toPermission.getBooleanExtra("Perm_Overlay", true));
        Activity permission = follow(splash, PermissionActivity.class);
        // timesPerm goes from 0 to 1 on this first visit.
        assertEquals(1, app.getSharedPreferences("BiblePreferences", 0).getInt("timesPerm", 0));

        Intent ask = shadowOf(permission).getNextStartedActivity();   // the last one started
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:bible.louissegond", ask.getDataString());
        // After the settings request is taken, the next intent is the home screen.
        Intent home = shadowOf(permission).getNextStartedActivity();
        assertEquals(ExcrementsJerusalem.class.getName(), home.getComponent().getClassName());
        assertEquals("Splash", home.getStringExtra("Ref"));
        assertTrue(permission.isFinishing());
    }
}
