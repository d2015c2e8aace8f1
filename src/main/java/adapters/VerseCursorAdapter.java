/*
 * Binds verse rows from a cursor. SimpleCursorAdapter inflates the given layout and copies the
 * from columns into the to views. newView also looks up each row's child views once and stores
 * them in a VerseViewHolder set as the row's tag, so later work on a recycled row can read them
 * through getTag instead of searching the layout again.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import bible.louissegond.R;

/**
 * Verse rows (layouts devaste_purification and ancienne_detruire, rooted in a LinearLayout), each
 * tagged with its VerseViewHolder.
 */
public class VerseCursorAdapter extends SimpleCursorAdapter {

    /**
     * One holder per inflated row, filled only in newView.
     */
    public static class VerseViewHolder {
        public TextView verseText, verseNumber, chapterNumber, bookName, commentText, noteText;
        public ImageView menuButton, shareButton;
    }

    // mode is the caller's list type (0 favourites, 2 notes); the rows need nothing from it.
    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int mode) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = super.newView(context, cursor, parent);
        VerseViewHolder holder = new VerseViewHolder();
        holder.verseText = row.findViewById(R.id.wtransporteeTrouveront);
        holder.verseNumber = row.findViewById(R.id.ver_num);
        holder.chapterNumber = row.findViewById(R.id.ver_chap);
        holder.bookName = row.findViewById(R.id.ver_book);
        holder.commentText = row.findViewById(R.id.ver_comment);
        holder.noteText = row.findViewById(R.id.dsanctifiesMangera);
        holder.menuButton = row.findViewById(R.id.ver_more);
        holder.shareButton = row.findViewById(R.id.ver_share);
        // findViewById returns null for an id the inflated layout lacks, so a holder field can be
        // null and must be checked before use.
        row.setTag(holder);
        return row;
    }
}
