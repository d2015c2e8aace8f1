package bible.louissegond.sauvesmaitre;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import bible.louissegond.demeureenfants.SalairePortera;

/**
 * The marked verses: the favourites screen loading the verses that carry a colour mark. Its title
 * is its manifest label.
 */
public class FlechesGauche extends TableGouverneurs {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // No projection, selection or sort is given, so the list shows every row highUri returns,
        // in that order.
        return new CursorLoader(this, SalairePortera.getInstance().highUri, null, null, null, null);
    }
}
