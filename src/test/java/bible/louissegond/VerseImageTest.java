package bible.louissegond;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.database.BibleDatabaseHelper;
import bible.louissegond.demeureenfants.ParolesScories;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;

import static bible.louissegond.DailyVerseTest.database;
import static bible.louissegond.DailyVerseTest.opened;
import static bible.louissegond.DailyVerseTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The verse image screen: the verse over a background, a new background and verse, the image shares. */
public class VerseImageTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();


    private static String text(LieuxTsibeon screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The extras the verse image screen reads from its caller. */
    private static String extras(Intent intent) {
        // The caller must pass extras: with none, getExtras gives null and this throws. A missing
        // int reads as 0 and a missing string as "null", so a dropped extra still changes the
        // string.
        Bundle b = intent.getExtras();
        return b.getInt("ChapQuant") + "|" + b.getString("v_text") + "|" + b.getString("b_name") + "|"
                + b.getInt("v_number") + "|" + b.getInt("c_number") + "|" + b.getInt("b_id") + "|"
                + b.getInt("imgBg") + "|" + b.getString("from");
    }

    /** An app on the device that takes shared images. */
    private void install(String name) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(name, name + ".Share");
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        images.addDataType("image/jpeg");
        // Without DEFAULT the filter would not match an implicit intent passed to startActivity,
        // which always carries that category.
        images.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity gets the filter below, so the package manager resolves image sends to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, images);
    }

    /** The intent the share button sends, from the chooser it starts. */
    private static Intent share(LieuxTsibeon screen, int button) {
        screen.findViewById(button).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next call sees the next
        // start, or null.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void verseImage() throws Exception {
        database();
        install("com.example.gallery");
        // With a Facebook app installed, the screen shows a Facebook native ad beside the verse
        install("com.facebook.katana");

        // An empty intent: the screen picks a random verse and background itself.
        LieuxTsibeon screen = start(LieuxTsibeon.class, new Intent());
        run(300);
        View root = screen.findViewById(R.id.ileverontEnfants);
        Drawable background = root.getBackground();
        String verse = text(screen, R.id.wmystereMechants), reference = text(screen, R.id.xcourageLeternel);
        assertNotNull(background);
        // Length above 2 rules out a bare pair of quotes, which is 2 characters.
        assertTrue(verse, verse.length() > 2 && verse.startsWith("\""));
        // Book, space, chapter:verse, as in "Jean 3:16".
        assertTrue(reference, reference.matches(".+ \\d+:\\d+"));

        screen.findViewById(R.id.umonterPourquoi).performClick();
        run(100);
        // An identity check: a new Drawable object, not proof of a different picture.
        assertNotSame(background, root.getBackground());
        assertNotEquals(reference, text(screen, R.id.xcourageLeternel));

        Intent send = share(screen, R.id.zretournerontMalheur);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("bible.louissegond.fileprovider", stream.getAuthority());
        // The provider is expected to serve files from cache/share under the Uri's last segment.
        File image = new File(app.getCacheDir(), "share/" + stream.getLastPathSegment());
        // decodeFile gives null for a missing or undecodable file, so this proves a readable JPEG
        // was written.
        assertNotNull("the image written", BitmapFactory.decodeFile(image.getPath()));
    }

    /** A verse given by its caller stays when the background changes. */
    @Test
    public void givenVerseKeptOnNewBackground() throws Exception {
        database();
        LieuxTsibeon screen = start(LieuxTsibeon.class, new Intent().putExtra("v_text", "Car Dieu a tant aimé le monde")
                .putExtra("b_name", "Jean").putExtra("v_number", 16).putExtra("c_number", 3).putExtra("b_id", 43)
                .putExtra("ChapQuant", 21).putExtra("imgBg", 2).putExtra("from", "verse"));
        run(300);
        screen.findViewById(R.id.umonterPourquoi).performClick();
        assertEquals("\"Car Dieu a tant aimé le monde\"", text(screen, R.id.wmystereMechants));
        // Built from b_name, c_number and v_number: Jean, 3, 16.
        assertEquals("Jean 3:16", text(screen, R.id.xcourageLeternel));
    }

    /** Opened from a call: its random verse, and the next one, open their chapter with their own
     *  book's chapter count. */
    @Test
    public void callVerseOpensItsChapter() throws Exception {
        database();
        LieuxTsibeon screen = start(LieuxTsibeon.class, new Intent().putExtra("from", "call"));
        run(300);
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(app);
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.wmystereMechants).performClick();
            Intent chapter = shadowOf(screen).getNextStartedActivity();
            // Default -1, so a missing ChapQuant fails even where a book's chapter count is 0.
            assertEquals(db.getChapterCount(chapter.getIntExtra("Book", 0)), chapter.getIntExtra("ChapQuant", -1));
            // The second round checks the verse the new-verse button brings.
            screen.findViewById(R.id.umonterPourquoi).performClick();
            run(100);
        }
    }

    /** No app takes an image: the text alone goes. WhatsApp installed: its button sends the image to it. */
    @Test
    public void shareTargets() throws Exception {
        database();
        LieuxTsibeon screen = start(LieuxTsibeon.class, new Intent());
        run(300);
        Intent send = share(screen, R.id.zretournerontMalheur);
        // No image app is installed in this test, so the screen falls back to text.
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(screen, R.id.xcourageLeternel)));

        // Installed after the screen started, so the screen must look for WhatsApp when the button
        // is pressed.
        install("com.whatsapp");
        send = share(screen, R.id.voccasionSeigneur);
        assertEquals("com.whatsapp", send.getPackage());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }


    /**
     * The toolbar's Daily opens the verse that PoteauxLeternel kept, with the notification's own
     * extras, whatever order getDailyVerseData gives the kept fields in; the home screen's
     * ExtraData "Daily" does the same.
     */
    @Test
    public void dailyVerseFieldOrder() throws Exception {
        database();
        Intent tap = shadowOf(DailyVerseTest.fireDailyAlarm().contentIntent).getSavedIntent();
        if (tap.getIntExtra("c_number", 0) == tap.getIntExtra("v_number", 0)) {
            // Genèse 1:1 would hide a swap of chapter and verse; the next alarm brings another verse
            tap = shadowOf(DailyVerseTest.fireDailyAlarm().contentIntent).getSavedIntent();
        }
        // The notification's own extras are the reference both openings must match.
        String expected = extras(tap);

        Robolectric.buildService(ParolesScories.class).create();
        app.sendBroadcast(new Intent("Daily"));
        run(100);
        assertEquals(expected, extras(started(LieuxTsibeon.class)));

        // Mode 0 is MODE_PRIVATE; apply writes to disk later, but the next read sees the value at
        // once.
        app.getSharedPreferences("BiblePreferences", 0).edit().putString("ExtraData", "Daily").apply();
        start(ExcrementsJerusalem.class, new Intent());
        assertEquals(expected, extras(started(LieuxTsibeon.class)));
    }

    /** No daily verse kept yet: Daily opens the verse image without extras, on a random verse. */
    @Test
    public void dailyWithNothingKept() throws Exception {
        database();
        Robolectric.buildService(ParolesScories.class).create();
        app.sendBroadcast(new Intent("Daily"));
        run(100);
        LieuxTsibeon screen = opened(LieuxTsibeon.class);
        // Nothing kept: no extras at all, not empty ones.
        assertNull(screen.getIntent().getExtras());
        run(300);
        assertTrue(text(screen, R.id.xcourageLeternel).matches(".+ \\d+:\\d+"));
    }
}
