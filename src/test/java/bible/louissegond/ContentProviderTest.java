/*
 * Checks what the app's content provider returns, through the ContentResolver, once the sample
 * database has been copied. It covers books, chapters, verses, favourites, highlights and notes,
 * the split of books between the two testament paths, and an unknown path. The query helper turns
 * each cursor into the list of one column's strings, so each answer is compared as a plain list.
 */
package bible.louissegond;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.database.BibleDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The provider on content://bible.louissegond over the copied sample database. */
public class ContentProviderTest extends AppTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void copyDatabase() throws Exception {
        // initialize() starts the copy, then the loop polls with run(100) up to 100 times until
        // AntipatrisSurvecurent.introSeen is true. Unlike DailyVerseTest.database(), nothing
        // asserts that the flag was reached.
        BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).initialize();
        for (int i = 0; i < 100 && !AntipatrisSurvecurent.introSeen; i++) run(100);
    }

    /** The values of column, row by row, of what the provider answers for path. */
    private List<String> query(String path, String column, String selection, String sortOrder) {
        List<String> values = new ArrayList<>();
        // Selection and sortOrder go to the provider unchanged. The tests put book and chapter
        // numbers in them: "chaps" takes the book in sortOrder, and "vers" takes the book in
        // selection and the chapter in sortOrder.
        try (Cursor c = resolver.query(Uri.parse("content://bible.louissegond/" + path), null, selection, null, sortOrder)) {
            // moveToPosition(-1) puts the cursor before the first row, so moveToNext() visits
            // every row, the first included; getColumnIndexOrThrow fails the test if the column is
            // absent.
            for (c.moveToPosition(-1); c.moveToNext(); ) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    @Test
    public void contentProvider() {
        List<String> books = query("books", "nombre", null, null);
        assertEquals(66, books.size());
        assertEquals("Genèse", books.get(0));
        assertEquals("Apocalypse", books.get(65));
        // With book 43 passed in sortOrder, the provider answers chapters 1, 2 and 3 of the sample
        // data.
        assertEquals("[1, 2, 3]", query("chaps", "capitulo", null, "43").toString());
        assertEquals("[1, 2, 3, 4]", query("vers", "numero", "43", "2").toString());
        assertEquals("[43, 43, 43, 43]", query("vers", "libro", "43", "2").toString());
        assertEquals("[1, 23, 44, 48]", query("favs", "_id", null, null).toString());
        assertEquals("[3, 18, 30, 33, 40, 51]", query("high", "_id", null, null).toString());
        List<String> notes = query("nots", "notas", null, null);
        assertEquals(3, notes.size());
        assertEquals("Note d'exemple : relire ce passage le matin.", notes.get(0));
        assertEquals("[1, 19, 43]", query("nots", "libro", null, null).toString());
        assertEquals("[2, 3, 1]", query("nots", "numero", null, null).toString());
    }

    @Test
    public void testamentsSplitAtNfruitsVeille() {
        // The split comes from the nfruitsVeille string resource. With a split of 39, books_old
        // holds ids 1 to 39 and books_new holds ids 40 to 66, starting with Matthieu.
        int split = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.nfruitsVeille));
        List<String> old = query("books_old", "_id", null, null);
        List<String> testament = query("books_new", "_id", null, null);
        assertEquals(split, old.size());
        assertEquals("1", old.get(0));
        assertEquals(String.valueOf(split), old.get(split - 1));
        assertEquals(66 - split, testament.size());
        assertEquals(String.valueOf(split + 1), testament.get(0));
        assertEquals("Matthieu", query("books_new", "nombre", null, null).get(0));
    }

    @Test
    public void unknownPathGivesNoCursor() {
        // An unmatched path gives a null cursor, not an empty one.
        assertNull(resolver.query(Uri.parse("content://bible.louissegond/other"), null, null, null, null));
    }
}
