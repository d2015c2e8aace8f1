package bible.louissegond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.database.BibleDatabaseHelper;
import bible.louissegond.activities.ReadingActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the verse-list tests share: the set-up database, the lists, a long-press on a row and its menu. */
abstract class VerseListTest extends AppTest {

    /** The app's own database set-up, as the splash starts it; waits until the copy is done. */
    static BibleDatabaseHelper database() throws InterruptedException {
        BibleDatabaseHelper helper = BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.initialize();
        // At most 500 rounds, then returns without failing; an unfinished copy shows up in later
        // asserts.
        for (int i = 0; i < 500 && !AntipatrisSurvecurent.introSeen; i++) run(100);
        return helper;
    }

    /** Starts a verse list screen and waits for its list. */
    static <T extends FragmentActivity> ActivityController<T> open(Class<T> type, Intent intent) throws InterruptedException {
        // setClass lets callers pass an intent that does not name the screen; setup runs create
        // through resume.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        loaded(screen.get());
        return screen;
    }

    /** The reading of Genèse 1. */
    static ActivityController<ReadingActivity> genesis1() throws InterruptedException {
        // Book is the book's order, 1 for Genèse; the database's book_number for it is 10 (see
        // column).
        return open(ReadingActivity.class,
                new Intent().putExtra("Book", 1).putExtra("Chap", 1).putExtra("BookName", "Genèse"));
    }

    /** Opens the home screen and picks an item of its options menu: the intent it starts. */
    static Intent fromHomeMenu(int item) {
        Activity home = start(ExcrementsJerusalem.class, new Intent());
        shadowOf(home).clickMenuItem(item);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** Waits, without moving the clock, until the screen's list loader has delivered; then lays it out. */
    static void loaded(Activity a) throws InterruptedException {
        LoaderManager loaders = LoaderManager.getInstance((FragmentActivity) a);
        // Up to 1000 × 10 ms = 10 s of real time. Loaders work on their own threads, so the test
        // sleeps for real; idling the main looper delivers their results without moving the clock.
        for (int i = 0; i < 1000 && loaders.hasRunningLoaders(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        run(100);
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.alaverentExtremites);
    }

    /** The row for list position (0 is the header), bound as the screen binds it. */
    static View row(Activity a, int position) {
        ListView list = list(a);
        // With no view to reuse, this builds a fresh row, not the list's laid-out child.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** "Book chapter:verse" of each row the screen lists. */
    static List<String> references(Activity a) {
        List<String> refs = new ArrayList<>();
        for (int i = 1; i < list(a).getCount(); i++) {
            View row = row(a, i);
            // No separator is added, so the colon between chapter and verse must come from the
            // row's own text.
            refs.add(text(row, R.id.ver_book) + " " + text(row, R.id.ver_chap) + text(row, R.id.ver_num));
        }
        return refs;
    }

    /** Long-presses the row at list position: the context menu dialog it opens. */
    static AlertDialog longPress(Activity a, int position) throws InterruptedException {
        ListView list = list(a);
        // Only laid-out children can be long-pressed, so scroll the row into view first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            run(100);
        }
        // Child index counts from the first visible row: first visible 5, position 7 gives child
        // 2.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The shown item of the menu with this id, or null when the menu hides it. */
    static MenuItem item(AlertDialog menu, int id) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Hidden items are left out of the adapter, so their absence means the menu hides
            // them.
            if (((MenuItem) items.getItem(i)).getItemId() == id) return (MenuItem) items.getItem(i);
        }
        return null;
    }

    /** Long-presses the row and picks the menu item, then lets the list reload. */
    static void choose(Activity a, int position, int id) throws InterruptedException {
        AlertDialog menu = longPress(a, position);
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                shadowOf(menu).clickOnItem(i);
                // The pick changes the data; the list reloads before the caller reads it.
                loaded(a);
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** Presses a button of the open colour sheet, then lets the list reload. */
    static void sheet(Activity a, int button) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        loaded(a);
    }

    /** The open note editor's text; types text (when not null) and presses the button (when not 0). */
    static String noteEditor(String text, int button) {
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's own view is the text field.
        EditText field = (EditText) shadowOf(editor).getView();
        // Read before typing, so the caller gets the text the editor opened with.
        String shown = field.getText().toString();
        if (text != null) field.setText(text);
        if (button != 0) editor.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    static String clipboard() {
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // Throws when nothing was ever copied, as getPrimaryClip then gives null.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The text the chooser started by a shares. */
    static String shared(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The message the screen's snackbar shows, or null. */
    static String snackbar(Activity a) {
        // Searches the whole window, since the snackbar is not inside the screen's content view.
        return find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    private static String find(View v, int id) {
        // Depth-first, first match wins; the matching view must be a TextView.
        if (v.getId() == id) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = find(((ViewGroup) v).getChildAt(i), id);
                if (s != null) return s;
            }
        }
        return null;
    }

    /** A column of versiculos for the verse (book_number, chapter, verse). */
    static int column(BibleDatabaseHelper db, int bookNumber, int chapter, int verse, String column) {
        Cursor c = db.getVerse(bookNumber, chapter, verse);
        try {
            // No move is made, so getVerse must give a cursor already on the verse's row.
            return c.getInt(c.getColumnIndex(column));
        } finally {
            // Closed even when the read throws.
            c.close();
        }
    }
}
