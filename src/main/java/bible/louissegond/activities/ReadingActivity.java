package bible.louissegond.activities;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import bible.louissegond.demeureenfants.SalairePortera;
import bible.louissegond.sauvesmaitre.TableGouverneurs;

/**
 * The verses of one chapter, in the favourites screen's list. Extras: "Book" (libros _id),
 * "Chap" (chapter), "BookName".
 */
public class ReadingActivity extends TableGouverneurs {

    /**
     * Taken from the intent before the loader is built, because onCreateLoader needs them.
     */
    private int book, chapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which shows the title and starts the loader.
        book = getIntent().getIntExtra("Book", 0);
        // A missing "Book" or "Chap" extra reads as 0.
        chapter = getIntent().getIntExtra("Chap", 0);
        setTitle(getIntent().getStringExtra("BookName") + " " + chapter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The provider's "vers" takes the book id in selection and the chapter in sortOrder.
        return new CursorLoader(this, SalairePortera.getInstance().versesUri, null,
                String.valueOf(book), null, String.valueOf(chapter));
    }
}
