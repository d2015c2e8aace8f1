/*
 * Checks the verse actions in the reading of Genèse 1 and in the favourites, notes and highlights
 * lists, using helpers from VerseListTest. Each step performs an action on a verse by its
 * position. It then reads back the database column, the clipboard, the shared text, the started
 * intent or the rows the list now shows. The lists are opened from the home menu, and their rows
 * are counted from 1.
 */
package bible.louissegond;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.database.BibleDatabaseHelper;
import bible.louissegond.activities.ReadingActivity;
import bible.louissegond.sauvesmaitre.FlechesGauche;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The verse actions, and the favourites, notes and highlights lists. */
public class VerseActionsTest extends VerseListTest {

    /**
     * The store link, appended on its own line after the verse in copied and shared texts.
     */
    private static final String LINK = "https://play.google.com/store/apps/details?id=bible.louissegond";

    /** Long-press verses of Genèse 1 in the reading: each action of the menu and of the colour sheet. */
    @Test
    public void verseActions() throws Exception {
        BibleDatabaseHelper db = database();
        // A package named com.whatsapp is installed so the WhatsApp action has an app to target.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        ReadingActivity reading = genesis1().get();
        // Genèse 1:1 is a favourite with a comment, 1:2 has a note, 1:3 is marked (6), 1:4 is plain.
        choose(reading, 1, R.id.fav);
        // fav on the favourite 1:1 sets bis to 0. The jenfanteraAgreables button of the colour
        // sheet then sets it back to 1.
        assertEquals(0, column(db, 10, 1, 1, "bis"));
        choose(reading, 1, R.id.mark);
        sheet(reading, R.id.jenfanteraAgreables);
        assertEquals(1, column(db, 10, 1, 1, "bis"));
        choose(reading, 1, R.id.copycom);
        assertEquals("Commentaire d'exemple : le récit s'ouvre sur un matin.", clipboard());
        // 7777 is the id of the action that copies a verse's note.
        choose(reading, 2, 7777);
        assertEquals("Note d'exemple : relire ce passage le matin.", clipboard());
        // mark on the already marked 1:3 clears it to 0 without a colour sheet. On the plain 1:4
        // it opens the sheet, and blue stores 2.
        choose(reading, 3, R.id.mark);
        assertEquals(0, column(db, 10, 1, 3, "mark"));
        choose(reading, 4, R.id.mark);
        sheet(reading, R.id.blue);
        assertEquals(2, column(db, 10, 1, 4, "mark"));

        // Copy and share give the quoted text, the reference, a newline and the link.
        String verse = "\"Le soir venu, chacun rentre et se repose.\" Genèse 1:4";
        choose(reading, 4, R.id.copy);
        assertEquals(verse + "\n" + LINK, clipboard());
        choose(reading, 4, R.id.share);
        assertEquals(verse + "\n" + LINK, shared(reading));
        choose(reading, 4, R.id.face);
        // The face action adds a referrer parameter right after the link.
        assertTrue(shared(reading).startsWith(verse + "\n" + LINK + "&referrer="));
        choose(reading, 4, R.id.whats);
        Intent whats = shadowOf(reading).getNextStartedActivity();
        assertEquals("com.whatsapp", whats.getPackage());
        // The WhatsApp text is laid out differently: the reference in asterisks first, then the
        // quoted verse, then the link.
        assertEquals("*Genèse 1:4*\n\"Le soir venu, chacun rentre et se repose.\"\n" + LINK, whats.getStringExtra(Intent.EXTRA_TEXT));
        choose(reading, 4, R.id.share_as_img);
        Intent image = shadowOf(reading).getNextStartedActivity();
        assertEquals(LieuxTsibeon.class.getName(), image.getComponent().getClassName());
        // The image screen gets the text without quotes, plus verse, chapter and book numbers 4, 1
        // and 1.
        assertEquals("Le soir venu, chacun rentre et se repose.", image.getStringExtra("v_text"));
        assertEquals(Arrays.asList(4, 1, 1), Arrays.asList(image.getIntExtra("v_number", 0),
                image.getIntExtra("c_number", 0), image.getIntExtra("b_id", 0)));
        choose(reading, 4, R.id.note);
        noteEditor("Un soir paisible", AlertDialog.BUTTON_POSITIVE);
        // A saved note is kept as its text, a pipe, and more after it.
        assertTrue(db.getNote(10, 1, 4).startsWith("Un soir paisible|"));
        // The list reloads: the row shows the note and offers to copy it, until the note is deleted.
        loaded(reading);
        choose(reading, 4, 7777);
        assertEquals("Un soir paisible", clipboard());
        choose(reading, 4, R.id.note);
        noteEditor(null, AlertDialog.BUTTON_NEUTRAL);
        loaded(reading);
        // After the neutral button deletes the note, the long-press menu has no 7777 item.
        assertNull(item(longPress(reading, 4), 7777));
    }

    /** Menu Favourites: the verses with bis = 1; one taken off leaves the list. */
    @Test
    public void favourites() throws Exception {
        database();
        TableGouverneurs favourites = open(TableGouverneurs.class, fromHomeMenu(R.id.menu_fav)).get();
        // Row 1 is Genèse 1:1, so row 2 is Psaumes 1:2, the one the fav action then removes.
        assertEquals(Arrays.asList("Genèse 1:1", "Psaumes 1:2", "Jean 3:4", "Romains 1:4"), references(favourites));
        assertEquals("Au matin, la lumière se lève sur la plaine encore froide.",
                text(row(favourites, 1), R.id.wtransporteeTrouveront));
        choose(favourites, 2, R.id.fav);
        assertEquals(Arrays.asList("Genèse 1:1", "Jean 3:4", "Romains 1:4"), references(favourites));
    }

    /** Menu Notes: the noted verses with note and date; saving and deleting a note, and the list says so. */
    @Test
    public void notes() throws Exception {
        database();
        ActivityController<SoumisesDavid> controller = open(SoumisesDavid.class, fromHomeMenu(R.id.menu_notes));
        SoumisesDavid notes = controller.get();
        assertEquals(Arrays.asList("Genèse 1:2", "Psaumes 1:3", "Jean 3:1"), references(notes));
        assertEquals("\"Note d'exemple : relire ce passage le matin.\"", text(row(notes, 1), R.id.dsanctifiesMangera));
        assertTrue(text(row(notes, 1), R.id.note_date).contains("2024"));

        choose(notes, 1, R.id.note);
        noteEditor("Relu ce soir", AlertDialog.BUTTON_POSITIVE);
        // Saving starts an activity whose intent is handed back to the same notes screen. That
        // screen reloads and reports the save in a snackbar.
        controller.newIntent(shadowOf(notes).getNextStartedActivity());
        loaded(notes);
        run(300);
        assertEquals("Note enregistrée", snackbar(notes));
        assertEquals("\"Relu ce soir\"", text(row(notes, 1), R.id.dsanctifiesMangera));

        choose(notes, 1, R.id.note);
        // The neutral button deletes the note, and Genèse 1:2 leaves the list.
        noteEditor(null, AlertDialog.BUTTON_NEUTRAL);
        controller.newIntent(shadowOf(notes).getNextStartedActivity());
        loaded(notes);
        run(300);
        assertEquals("Note supprimée", snackbar(notes));
        assertEquals(Arrays.asList("Psaumes 1:3", "Jean 3:1"), references(notes));
    }

    /** Menu Marked: the marked verses, each row in its mark's colour; one unmarked leaves the list. */
    @Test
    public void highlights() throws Exception {
        database();
        FlechesGauche marked = open(FlechesGauche.class, fromHomeMenu(R.id.menu_high)).get();
        assertEquals(Arrays.asList("Genèse 1:3", "Exode 2:1", "Psaumes 2:4", "Jean 1:3", "Jean 2:4", "Romains 2:3"),
                references(marked));
        int[] colours = {R.color.mark_yellow, R.color.mark_orange, R.color.mark_blue, R.color.mark_green,
                R.color.mark_brown, R.color.mark_pink};
        // Row i + 1 has the background of the i-th colour: yellow, orange, blue, green, brown,
        // pink.
        for (int i = 0; i < colours.length; i++) {
            assertEquals(ContextCompat.getColor(marked, colours[i]),
                    ((ColorDrawable) row(marked, i + 1).getBackground()).getColor());
        }
        // mark on a marked row clears it at once, so Genèse 1:3 leaves the list.
        choose(marked, 1, R.id.mark);
        assertEquals(Arrays.asList("Exode 2:1", "Psaumes 2:4", "Jean 1:3", "Jean 2:4", "Romains 2:3"), references(marked));
    }
}
