/*
 * Builds a single-choice dialog from the book rows the database helper returns for the range 0 to
 * 100, checks the current book, and on a pick starts the chapter screen for that book. The one
 * enum instance holds at most one dialog: each open first closes the previous one, and the click
 * handler closes it before starting the next screen.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.database.BibleDatabaseHelper;
import bible.louissegond.activities.ChapterActivity;

/**
 * The book picker opened from the chapter screen's title: picking a book opens its chapters.
 */
public enum BookHelper {
    INSTANCE;

    private AlertDialog dialog;

    // bookId is the libros _id of the book shown now (checked in the list).
    public void open(final Context ctx, Integer bookId) {
        // Without this, a second open would overwrite the field and leave the older dialog
        // showing, out of reach of close.
        close();
        // Both lists are filled in the same cursor order, so the clicked index which points to the
        // same book in each.
        final List<Integer> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        BibleDatabaseHelper helper = BibleDatabaseHelper.getInstance(ctx.getApplicationContext());
        // The database is released in finally, so a failing query still releases it; the cursor is
        // read fully and closed before that.
        helper.openDatabase();
        try {
            Cursor c = helper.getBooksInRange(0, 100);
            if (c != null) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                    names.add(c.getString(c.getColumnIndex("nombre")));
                }
                c.close();
            }
        } finally {
            helper.release("BookHelper");
        }
        // The checked row is bookId's index in ids, or -1 (none) when bookId is null or not
        // loaded; bookId 43 stored at index 42 checks the 43rd name.
        dialog = new AlertDialog.Builder(ctx)
                .setSingleChoiceItems(names.toArray(new String[0]), bookId == null ? -1 : ids.indexOf(bookId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Intent intent = new Intent(ctx, ChapterActivity.class);
                        // A context that is not an activity has no task to start into, so the
                        // new-task flag is needed.
                        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("Book", (int) ids.get(which));
                        intent.putExtra("BookName", names.get(which));
                        close();
                        ctx.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    public void close() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }
}
