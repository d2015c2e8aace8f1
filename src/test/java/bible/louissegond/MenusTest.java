/*
 * Checks the night-mode toggle and the options menus of four screens: home, the chapters of book
 * 43, and the TableGouverneurs and SoumisesDavid lists. The click helper presses an item and
 * reduces the intent it started to a short string, so each screen's whole menu is compared as one
 * list. BlankHome makes one string resource read as empty, to test that the remove-ads item needs
 * both its product id and its key. Its static blank field is shared with the tests and reset after
 * each one.
 */
package bible.louissegond;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Menu;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

import bible.louissegond.activities.ChapterActivity;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;

import static bible.louissegond.BooksTest.prefs;
import static bible.louissegond.BooksTest.ready;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Night mode and the menus of home, chapters and the lists. */
public class MenusTest extends AppTest {

    /** The home screen, with one string resource read as empty when blank names it. */
    public static class BlankHome extends ExcrementsJerusalem {
        /**
         * Static, so the test can change it after the activity has started; 0 means no resource is
         * blanked.
         */
        static int blank;
        private Resources blanked;

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            if (blank == 0) return res;
            // Built once, on the first call that has blank set, over the same assets, metrics and
            // configuration. Only getString(int) is replaced, and it compares against the current
            // blank on every call, so changing blank later still takes effect.
            if (blanked == null) blanked = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == blank ? "" : super.getString(id);
                }
            };
            return blanked;
        }
    }

    @After
    public void dayAgain() {
        // blank outlives the test instance, so it is reset to keep later tests on real resources.
        BlankHome.blank = 0;
    }

    private static Activity[] screens() throws InterruptedException {
        // The order matters: menus() expects the full seven-item menu at indexes 0 and 1 (home and
        // chapters) and the four-item menu on the two lists. run(1000) runs once, after all four
        // screens have started.
        Activity[] screens = {BooksTest.home(),
                start(ChapterActivity.class, new Intent().putExtra("Book", 43).putExtra("BookName", "Jean")),
                start(TableGouverneurs.class, new Intent()), start(SoumisesDavid.class, new Intent())};
        run(1000);
        return screens;
    }

    /** What the menu item sent, in short: the screen it opens, or the action with its data. */
    private static String click(Activity screen, int item) {
        // Consumes the next started activity, so any earlier start must already be taken or it
        // would be read instead.
        shadowOf(screen).clickMenuItem(item);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        if (sent == null) return "nothing";
        // A chooser is unwrapped to the intent it offers.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (sent.getComponent() != null) return sent.getComponent().getShortClassName();
        String[] mail = sent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The action keeps only its last dotted part, so android.intent.action.SEND becomes
        // "SEND". Data wins when present. Otherwise the type follows, plus the first mail address
        // or the text's last space-separated word, leading space included, for example "SEND
        // text/plain" followed by the link that ends the share text.
        return sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1) + " "
                + (sent.getData() != null ? sent.getData() : sent.getType()
                + (mail != null ? " " + mail[0] : text != null ? text.substring(text.lastIndexOf(' ')) : ""));
    }

    private static int nightUi(Activity screen) {
        // The mask keeps only the night bits of uiMode, compared against UI_MODE_NIGHT_YES or
        // UI_MODE_NIGHT_NO.
        return screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }


    @Test
    public void nightMode() throws Exception {
        ready();
        ExcrementsJerusalem home = BooksTest.home();
        // The first press turns night on: modType becomes 2, and screens started afterwards get
        // the night configuration.
        shadowOf(home).clickMenuItem(R.id.menu_night);
        run(500);
        assertEquals(2, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        ChapterActivity chapters = start(ChapterActivity.class, new Intent().putExtra("Book", 43).putExtra("BookName", "Jean"));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightUi(chapters));
        Menu menu = new RoboMenu(chapters);
        // The menu is built by hand to read the night item's title as shown while night is on.
        chapters.onCreateOptionsMenu(menu);
        assertEquals(chapters.getString(R.string.wcharranEnviron), menu.findItem(R.id.menu_night).getTitle());
        // The second press, from chapters, turns night off: modType becomes 1, and a new home
        // starts in day mode.
        shadowOf(chapters).clickMenuItem(R.id.menu_night);
        run(500);
        assertEquals(1, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightUi(BooksTest.home()));
    }

    @Test
    public void menus() throws Exception {
        ready();
        // Both flags are set to 1 so the store and video items show and can be clicked.
        prefs().edit().putInt("store", 1).putInt("video", 1).commit();
        String rate = "VIEW market://details?id=bible.louissegond", more = "VIEW https://play.google.com/store/apps",
                mail = "SEND message/rfc822 contact@example.com",
                share = "SEND text/plain https://play.google.com/store/apps/details?id=bible.louissegond",
                store = "VIEW https://play.google.com/store/apps", video = "VIEW https://www.youtube.com/",
                ads = ".activities.SubscriptionActivity";
        int[] all = {R.id.menu_rateus, R.id.menu_more, R.id.menu_feedback, R.id.menu_share, R.id.menu_store, R.id.menu_video, R.id.menu_ads};
        int[] lists = {R.id.menu_feedback, R.id.menu_store, R.id.menu_video, R.id.menu_ads};
        Activity[] screens = screens();
        for (int s = 0; s < screens.length; s++) {
            // The expected strings line up with items index by index.
            int[] items = s < 2 ? all : lists;
            String[] sent = new String[items.length];
            for (int i = 0; i < items.length; i++) sent[i] = click(screens[s], items[i]);
            String[] expected = s < 2 ? new String[]{rate, more, mail, share, store, video, ads} : new String[]{mail, store, video, ads};
            assertEquals(screens[s].getLocalClassName(), Arrays.asList(expected), Arrays.asList(sent));
        }
    }

    /** The store item shows only with "store" 1, the video item only with "video" 1, on every screen. */
    @Test
    public void storeAndVideoItemsShowOnlyWhenEnabled() throws Exception {
        ready();
        for (Activity screen : screens()) {
            // Each flag pair is tried on a fresh RoboMenu built by onCreateOptionsMenu, so
            // visibility follows the preferences read when the menu is built.
            for (int[] flags : new int[][]{{0, 0}, {1, 0}, {0, 1}}) {
                prefs().edit().putInt("store", flags[0]).putInt("video", flags[1]).commit();
                Menu menu = new RoboMenu(screen);
                screen.onCreateOptionsMenu(menu);
                String at = screen.getLocalClassName() + " " + flags[0] + flags[1];
                assertEquals(at, flags[0] == 1, menu.findItem(R.id.menu_store).isVisible());
                assertEquals(at, flags[1] == 1, menu.findItem(R.id.menu_video).isVisible());
            }
        }
    }

    /** Remove ads opens nothing when the product id or the billing key is empty. */
    @Test
    public void removeAdsNeedsProductIdAndKey() throws Exception {
        ready();
        BlankHome home = start(BlankHome.class, new Intent());
        run(1000);
        // Each id is blanked in turn while the same started home is reused, and in both cases
        // clicking remove ads starts nothing.
        for (int blank : new int[]{R.string.xdevasteAccuserai, R.string.pdominerNations}) {
            BlankHome.blank = blank;
            assertEquals("nothing", click(home, R.id.menu_ads));
        }
    }
}
