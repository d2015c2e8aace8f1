package bible.louissegond;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import bible.louissegond.demeureenfants.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher opens the splash, which sets up the database, fetches the remote
 * configuration and registers for push, then opens the home screen. `mvn test -Dtest=StartTest`
 * prints the screen shown with the books it lists, and draws it into target/start.png. It also
 * checks what the first start leaves: the copied database, the remote configuration kept as
 * BiblePreferences, the push token kept, and the home screen opened from the splash.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void start() throws Exception {
        Activity splash = launch();
        SharedPreferences prefs = splash.getSharedPreferences("BiblePreferences", 0);
        // A short pause (the notification shade) before the launch leaves it to come.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(splash);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(splash);
        // Four seconds for the splash to copy the database, fetch the configuration and register
        // for push.
        run(4000);
        assertTrue(splash.getDatabasePath("bible.db").length() > 0);
        // The stub server's file is the configuration fetched; every key but "run" must be kept as
        // an int of the same name.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                Paths.get("../stubs/server/bible.louissegond.json")), "UTF-8"));
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("run")) assertEquals(key, config.getInt(key), prefs.getInt(key, -1));
        }
        // The stub configuration leaves the app without premium.
        assertFalse(AppUtils.INSTANCE.isPremium(splash));
        // The push token Firebase keeps is copied into BiblePreferences as registration_id.
        assertEquals(RuntimeEnvironment.getApplication().getSharedPreferences("firebase_messaging", 0)
                .getString("token", null), prefs.getString("registration_id", null));
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(ExcrementsJerusalem.class.getName(), next.getComponent().getClassName());
        // The home screen is told through "Ref" that it came from the splash.
        assertEquals("Splash", next.getStringExtra("Ref"));
        assertTrue(splash.isFinishing());
        Activity home = follow(splash, ExcrementsJerusalem.class);
        run(1000);
        GridView books = home.findViewById(R.id.tcorpsEunuques);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < books.getCount(); i++) {
            View cell = books.getAdapter().getView(i, null, books);
            names.append(i == 0 ? "" : ", ").append(((TextView) cell.findViewById(R.id.eavancerontRessuscitero)).getText());
        }
        System.out.println("Screen: " + home.getClass().getSimpleName() + " ("
                + ((TextView) home.findViewById(R.id.wsamariePierre)).getText() + ")\nBooks: " + names);
        View window = home.getWindow().getDecorView();
        // The decor view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // Relative path: the image lands in the working directory of the test run.
        try (FileOutputStream out = new FileOutputStream("start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
