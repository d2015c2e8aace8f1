/*
 * Drives the home, chapter and reading screens through their real views. ready copies the
 * database, then each screen is started and the helpers wait for its loaders by idling the main
 * looper. The tests check the book count on each tab, the kept prefs lastTab, lastBook and
 * lastJean, the book picker dialog, the verse rows, tab wrap-around and which book the grid
 * scrolls to.
 */
package bible.louissegond;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import app.database.BibleDatabaseHelper;
import bible.louissegond.activities.ChapterActivity;
import bible.louissegond.activities.ReadingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The books on home, their chapters and a chapter's verses; the tab rules. */
public class BooksTest extends AppTest {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BiblePreferences", 0);
    }

    /** Waits (up to 5 s) for the background work (database copy, loaders), the clock standing still. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // 250 rounds of a 20 ms sleep give the roughly 5 s limit; idle runs what is queued without
        // moving the clock, and the final assert fails with what if the condition never holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The app's own first-start set-up: bible.db is copied. */
    static void ready() throws InterruptedException {
        BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).initialize();
        // introSeen is the sign that the copy has finished.
        until("database copied", () -> AntipatrisSurvecurent.introSeen);
    }

    /** The home screen with its books loaded, after its 500 ms scroll to the kept book. */
    static ExcrementsJerusalem home() throws InterruptedException {
        ExcrementsJerusalem home = start(ExcrementsJerusalem.class, new Intent());
        until("books loaded", () -> grid(home).getCount() > 0);
        // A full second covers the 500 ms scroll with margin.
        run(1000);
        return home;
    }

    private static GridView grid(ExcrementsJerusalem home) {
        return home.findViewById(R.id.tcorpsEunuques);
    }

    private static String name(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.eavancerontRessuscitero)).getText().toString();
    }

    /** A user's tap on the grid cell at position. */
    private static void tap(GridView grid, int position) {
        // getChildAt counts from the first visible cell, so the position is offset by it, and the
        // cell must be on screen.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, grid.getAdapter().getItemId(position));
    }

    /** A horizontal fling across the grid, as a finger makes it; then the new tab's books load. */
    private static void fling(GridView grid, boolean left, int books) throws InterruptedException {
        // A left swipe moves from 80% of the width to 20% (to = width - from) along the middle
        // line; a right swipe goes the other way.
        float from = grid.getWidth() * (left ? 0.8f : 0.2f), to = grid.getWidth() - from, y = grid.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // The four events are 10 ms apart, each a third of the way further; a left swipe on a
            // 1000 px grid gives x = 800, 600, 400, 200.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], from + (to - from) * i / 3, y, 0));
        }
        until(books + " books after the swipe", () -> grid.getCount() == books);
        run(1000);
    }

    private static ChapterActivity chaptersOfJohn() throws InterruptedException {
        ExcrementsJerusalem home = home();
        GridView books = grid(home);
        // Position 42 is the 43rd book; selecting it scrolls it into view, so tap finds a cell.
        books.setSelection(42);
        run(500);
        tap(books, 42);
        return chapters(follow(home, ChapterActivity.class));
    }

    private static ChapterActivity chapters(ChapterActivity chapters) throws InterruptedException {
        GridView grid = chapters.findViewById(R.id.nmirriterSanctifie);
        until("chapters loaded", () -> grid.getCount() > 0);
        run(500);
        return chapters;
    }

    @Test
    public void browseBooks() throws Exception {
        ready();
        ExcrementsJerusalem home = home();
        GridView books = grid(home);
        assertEquals(66, books.getCount());
        assertEquals("Genèse", name(books, 0));

        // From the 66-book tab, two left swipes give 39 books and then 27.
        fling(books, true, 39);
        assertEquals("Malachie", name(books, 38));
        fling(books, true, 27);
        assertEquals("Matthieu", name(books, 0));
        assertEquals("efoisCailles", prefs().getString("lastTab", null));
        // Position 3 on the 27-book tab is book _id 43, kept as lastBook.
        tap(books, 3);
        assertEquals(43, prefs().getInt("lastBook", 0));
        assertEquals("Jean", shadowOf(home).getNextStartedActivity().getStringExtra("BookName"));

        // Back later: the same tab, scrolled to the same book.
        GridView again = grid(home());
        assertEquals(27, again.getCount());
        assertEquals(3, again.getSelectedItemPosition());
    }

    @Test
    public void chaptersOfABook() throws Exception {
        ready();
        // With lastJean "2", the second chapter (position 1) should be checked and drawn in white.
        prefs().edit().putString("lastJean", "2").commit();
        ChapterActivity chapters = chaptersOfJohn();
        GridView grid = chapters.findViewById(R.id.nmirriterSanctifie);
        assertEquals(3, grid.getCount());
        assertEquals(1, grid.getCheckedItemPosition());
        int white = chapters.getResources().getColor(android.R.color.white);
        for (int i = 0; i < 3; i++) {
            TextView cell = grid.getChildAt(i).findViewById(R.id.rsetablirPerpetuelle);
            assertEquals(String.valueOf(i + 1), cell.getText().toString());
            assertEquals(i == 1, cell.getCurrentTextColor() == white);
        }

        // The title opens the book picker with Jean checked at 42; picking position 44 opens
        // Romains, which has 2 chapters in this data.
        chapters.getSupportActionBar().getCustomView().findViewById(R.id.wsamariePierre).performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView names = list.getListView();
        assertEquals(66, names.getCount());
        assertEquals(42, names.getCheckedItemPosition());
        shadowOf(names).performItemClick(44);
        ChapterActivity romans = chapters(follow(chapters, ChapterActivity.class));
        assertEquals("Romains", ((TextView) romans.getSupportActionBar().getCustomView().findViewById(R.id.wsamariePierre)).getText().toString());
        assertEquals(2, ((GridView) romans.findViewById(R.id.nmirriterSanctifie)).getCount());
    }

    @Test
    public void readAChapter() throws Exception {
        ready();
        ChapterActivity chapters = chaptersOfJohn();
        GridView grid = chapters.findViewById(R.id.nmirriterSanctifie);
        // Tapping position 2 (chapter 3) keeps "3" as lastJean before the reading screen starts.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getAdapter().getItemId(2));
        assertEquals("3", prefs().getString("lastJean", null));
        ReadingActivity reading = follow(chapters, ReadingActivity.class);
        assertEquals("Jean 3", reading.getTitle().toString());
        ListView verses = reading.findViewById(R.id.alaverentExtremites);
        until("verses loaded", () -> verses.getCount() > 1);
        String[] texts = {"Un homme vint de nuit pour poser ses questions.", "Il voulait comprendre comment recommencer sa vie.",
                "La réponse parlait du vent, qu'on entend sans le voir.", "La lumière est venue, et chacun peut s'en approcher."};
        // The adapter holds one row more than there are verses, and verse i sits at position i.
        assertEquals(texts.length + 1, verses.getAdapter().getCount());
        for (int i = 1; i <= texts.length; i++) {
            View row = verses.getAdapter().getView(i, null, verses);
            assertEquals(String.valueOf(i), ((TextView) row.findViewById(R.id.ver_num)).getText().toString());
            assertEquals(texts[i - 1], ((TextView) row.findViewById(R.id.wtransporteeTrouveront)).getText().toString());
        }
    }

    /** A swipe left moves one tab on, a swipe right one back; past either end comes round. */
    @Test
    public void swipesWrapAroundTheTabs() throws Exception {
        ready();
        GridView books = grid(home());
        String[] order = {"tmarchaientCenteniers", "odonneLorient", "efoisCailles"};
        int[] counts = {66, 39, 27};
        for (int step = 1; step <= 6; step++) {
            boolean left = step <= 3;
            // Steps 1 to 3 swipe left to tabs 1, 2, 0; steps 4 to 6 swipe right, and (6 - step) %
            // 3 gives tabs 2, 1, 0.
            int tab = left ? step % 3 : (6 - step) % 3;
            fling(books, left, counts[tab]);
            assertEquals("step " + step, order[tab], prefs().getString("lastTab", null));
        }
    }

    /** The kept book scrolls the grid only on a tab that holds it (Old Testament up to _id 39). */
    @Test
    public void keptBookScrollsOnlyItsOwnTab() throws Exception {
        ready();
        // Each case is a tab, a kept book _id and the expected selected position: 43 is at 42 with
        // 66 books and at 3 with 27, 39 is at 38 with 39 books, and a book outside the tab leaves
        // 0.
        Object[][] cases = {
                {"tmarchaientCenteniers", 43, 42},
                {"odonneLorient", 39, 38},
                {"odonneLorient", 43, 0},
                {"efoisCailles", 43, 3},
                {"efoisCailles", 19, 0},
        };
        for (Object[] c : cases) {
            prefs().edit().putString("lastTab", (String) c[0]).putInt("lastBook", (Integer) c[1]).commit();
            GridView grid = grid(home());
            assertEquals(c[0] + " " + c[1], c[2], grid.getSelectedItemPosition());
        }
    }
}
