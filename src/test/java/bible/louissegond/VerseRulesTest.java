package bible.louissegond;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

import app.database.BibleDatabaseHelper;
import bible.louissegond.activities.ReadingActivity;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the verse actions and lists rest on. */
public class VerseRulesTest extends VerseListTest {

    /** toggleMark marks a plain verse and clears a mark, whatever its colour. toggleBis sets and clears. */
    @Test
    public void toggleMarkAndBis() throws Exception {
        BibleDatabaseHelper db = database();
        // The direct calls below need the database open; the screens open it themselves.
        db.openDatabase();
        // Genèse 1:4 (_id 4) is plain, Genèse 1:3 (_id 3) is marked 6.
        assertTrue(db.toggleMark("4", 1));
        assertEquals(1, column(db, 10, 1, 4, "mark"));
        assertFalse(db.toggleMark("4", 1));
        assertEquals(0, column(db, 10, 1, 4, "mark"));
        // Code 4 differs from the kept 6, yet the mark is cleared, not recoloured.
        assertFalse(db.toggleMark("3", 4));
        assertEquals(0, column(db, 10, 1, 3, "mark"));
        assertTrue(db.toggleBis("4"));
        assertEquals(1, column(db, 10, 1, 4, "bis"));
        assertFalse(db.toggleBis("4"));
        assertEquals(0, column(db, 10, 1, 4, "bis"));
    }

    /** One note a verse: the editor shows the saved text ("|" included), saving again overwrites it,
     *  delete (offered only for a saved note) removes it, and leaving the screen saves what is open. */
    @Test
    public void noteSaveOverwriteDelete() throws Exception {
        BibleDatabaseHelper db = database();
        db.openDatabase();
        ActivityController<ReadingActivity> controller = genesis1();
        ReadingActivity reading = controller.get();
        choose(reading, 4, R.id.note);
        // The neutral button is delete: hidden while the verse has no saved note.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // The "|" inside the text checks that reading the note back keeps it whole, as the stored
        // value adds its own "|" after the text.
        noteEditor("Soir | calme", AlertDialog.BUTTON_POSITIVE);
        choose(reading, 4, R.id.note);
        assertEquals("Soir | calme", noteEditor("Nuit", AlertDialog.BUTTON_POSITIVE));
        assertTrue(db.getNote(10, 1, 4).startsWith("Nuit|"));
        try (Cursor notes = db.getNotesCursor()) {
            // Three notes are already kept (_id 1..3) plus this one; overwriting did not add a
            // row.
            assertEquals(4, notes.getCount());
        }
        choose(reading, 4, R.id.note);
        noteEditor(null, AlertDialog.BUTTON_NEUTRAL);
        assertNull(db.getNote(10, 1, 4));
        choose(reading, 4, R.id.note);
        // Typed but not saved: only the screen's end below saves it.
        noteEditor("Gardé", 0);
        controller.pause().stop().destroy();
        assertTrue(db.getNote(10, 1, 4).startsWith("Gardé|"));
    }

    /** Each sheet colour keeps its code 1..10 and the row shows that code's colour, none the unmarked
     *  rows' colour (the menu tells a marked row by it). */
    @Test
    public void markColourCodesRoundTrip() throws Exception {
        BibleDatabaseHelper db = database();
        ReadingActivity reading = genesis1().get();
        int[] buttons = {R.id.gray, R.id.blue, R.id.pink, R.id.skyblue, R.id.marineblue, R.id.yellow,
                R.id.orange, R.id.violet, R.id.green, R.id.brown};
        int[] colours = {R.color.mark_gray, R.color.mark_blue, R.color.mark_pink, R.color.mark_skyblue,
                R.color.mark_marineblue, R.color.mark_yellow, R.color.mark_orange, R.color.mark_violet,
                R.color.mark_green, R.color.mark_brown};
        Set<Integer> seen = new HashSet<>();
        // Seeded with the unmarked rows' colour, so no mark colour may equal it.
        seen.add(ContextCompat.getColor(reading, R.color.linterieureMaintenant));
        for (int code = 1; code <= 10; code++) {
            choose(reading, 4, R.id.mark);
            sheet(reading, buttons[code - 1]);
            assertEquals(code, column(db, 10, 1, 4, "mark"));
            int colour = ContextCompat.getColor(reading, colours[code - 1]);
            // row binds afresh, so this is the colour the adapter gives code, not a stale view.
            assertEquals(colour, ((ColorDrawable) row(reading, 4).getBackground()).getColor());
            assertTrue(seen.add(colour));
            // Choosing mark again clears the mark, so each round starts from a plain verse.
            choose(reading, 4, R.id.mark);
            assertEquals(0, column(db, 10, 1, 4, "mark"));
        }
    }

    /** The menu offers only what the verse has: copy-comment with a comment, copy-note with a note,
     *  WhatsApp when installed; the favourite, mark and note items say what they will do. */
    @Test
    public void menuFollowsTheVerse() throws Exception {
        database();
        ReadingActivity reading = genesis1().get();
        // Positions 1, 2 and 3 are Genèse 1:1, 1:2 and 1:3.
        AlertDialog menu = longPress(reading, 1);
        assertNotNull(item(menu, R.id.copycom));
        assertNull(item(menu, 7777));
        assertNull(item(menu, R.id.whats));
        assertEquals("Retirer des favoris", item(menu, R.id.fav).getTitle().toString());
        assertEquals("Surligner", item(menu, R.id.mark).getTitle().toString());
        menu.dismiss();
        menu = longPress(reading, 2);
        assertNull(item(menu, R.id.copycom));
        assertNotNull(item(menu, 7777));
        assertEquals("Modifier la note", item(menu, R.id.note).getTitle().toString());
        assertEquals("Ajouter aux favoris", item(menu, R.id.fav).getTitle().toString());
        menu.dismiss();
        menu = longPress(reading, 3);
        assertEquals("Retirer le surlignage", item(menu, R.id.mark).getTitle().toString());
        assertEquals("Ajouter une note", item(menu, R.id.note).getTitle().toString());
    }

    /** A row the list takes back into use while scrolling keeps no other verse's note: only a verse
     *  with a note offers to copy it. */
    @Test
    public void scrolledRowsOfferOnlyTheirOwnNote() throws Exception {
        BibleDatabaseHelper db = database();
        db.openDatabase();
        // The database numbers Jean 430, while the intent below says Book 43.
        db.saveNote(430, 1, 1, "Au commencement");
        ReadingActivity reading = open(ReadingActivity.class,
                new Intent().putExtra("Book", 43).putExtra("Chap", 1).putExtra("BookName", "Jean")).get();
        ListView list = list(reading);
        // 2000 px moves the first rows off screen, so the rows shown are reused views.
        list.scrollListBy(2000);
        run(100);
        assertTrue(list.getFirstVisiblePosition() > 1);
        for (int position = list.getFirstVisiblePosition(); position <= list.getLastVisiblePosition(); position++) {
            AlertDialog menu = longPress(reading, position);
            assertNull("verse " + position, item(menu, 7777));
            menu.dismiss();
        }
    }

    /** With no favourites and no notes left, each list says so. */
    @Test
    public void emptyListsSaySo() throws Exception {
        BibleDatabaseHelper db = database();
        db.openDatabase();
        // These four _ids are the kept favourites; toggleBis on a set one clears it.
        for (String id : new String[] {"1", "23", "44", "48"}) db.toggleBis(id);
        for (int id = 1; id <= 3; id++) db.deleteNote(id);
        assertEquals("Aucun favori pour le moment", snackbar(open(TableGouverneurs.class, new Intent()).get()));
        assertEquals("Aucune note pour le moment", snackbar(open(SoumisesDavid.class, new Intent()).get()));
    }
}
