/*
 * Loads one verse by its _id, then its book number, book name and stored note, and shows a dialog
 * whose text field starts with the note's text. Save writes the trimmed text, and Delete removes
 * the note by its note id; both then let the calling screen refresh. The book number, chapter,
 * verse, context and editor are kept in fields between openNoteEditor and the button handlers, and
 * clear drops them when that same dialog is dismissed.
 */
package notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;

import app.database.BibleDatabaseHelper;
import bible.louissegond.R;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;

/**
 * The note editor: a dialog to write, save or delete the note of one verse.
 */
public enum NoteManager {
    INSTANCE;

    private static final String TAG = "NoteManager";

    private AlertDialog dialog;
    private EditText editText;
    private Context context;
    private String savedText;
    private int bookNumber, chapter, verse, from;

    // verseId is versiculos._id; from is the calling screen (2 = the notes screen).
    public void openNoteEditor(Context ctx, int verseId, int from) {
        // The fields describe one verse at a time, so any earlier editor is closed first.
        dismiss();
        BibleDatabaseHelper helper = BibleDatabaseHelper.getInstance(ctx.getApplicationContext());
        String title, note;
        helper.openDatabase();
        try {
            Cursor c = helper.getVerseById(verseId);
            // A missing cursor or verse returns without showing a dialog; the finally blocks still
            // close the cursor and release the database.
            if (c == null) return;
            try {
                if (!c.moveToFirst()) return;
                int bookId = c.getInt(c.getColumnIndex("libro"));
                chapter = c.getInt(c.getColumnIndex("capitulo"));
                verse = c.getInt(c.getColumnIndex("numero"));
                // The note calls are keyed by this book number, not by the libros _id.
                bookNumber = helper.getBookNumber(bookId);
                title = helper.getBookName(bookId) + " " + chapter + ":" + verse;
            } finally {
                c.close();
            }
            note = helper.getNote(bookNumber, chapter, verse);
        } finally {
            helper.release(TAG);
        }
        context = ctx;
        this.from = from;
        // The note comes as "text|date|id": the text is what lies before the last two parts.
        savedText = "";
        if (note != null) {
            // For "a|b|x|7" the last '|' is at 5 and the one before it at 3, so the text is "a|b";
            // with a single '|' or none, end is -1 and the whole note is kept.
            int end = note.lastIndexOf('|', note.lastIndexOf('|') - 1);
            savedText = end >= 0 ? note.substring(0, end) : note;
        }

        editText = new EditText(ctx);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setMinLines(3);
        editText.setText(savedText);
        // The cursor goes after the text, so typing continues the note.
        editText.setSelection(savedText.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(R.string.note_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        save();
                        // Save reports result 1 to the caller, delete result 2.
                        showNotes(1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Delete is offered only when a note was found.
        if (note != null) {
            builder.setNeutralButton(R.string.note_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    delete();
                    showNotes(2);
                }
            });
        }
        dialog = builder.create();
        // Any dismissal (a button, back, a touch outside) runs clear with this dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                clear(d);
            }
        });
        dialog.show();
    }

    // Saves the text still open in the editor, if it changed, and closes the editor.
    public void saveChanges() {
        // The check compares untrimmed text while save trims, so adding only trailing spaces still
        // writes.
        if (dialog != null && dialog.isShowing() && !editText.getText().toString().equals(savedText)) {
            save();
        }
        dismiss();
    }

    private void save() {
        String text = editText.getText().toString().trim();
        BibleDatabaseHelper helper = BibleDatabaseHelper.getInstance(context.getApplicationContext());
        helper.openDatabase();
        try {
            helper.saveNote(bookNumber, chapter, verse, text);
        } finally {
            helper.release(TAG);
        }
    }

    private void delete() {
        BibleDatabaseHelper helper = BibleDatabaseHelper.getInstance(context.getApplicationContext());
        helper.openDatabase();
        try {
            int id = helper.getNoteId(bookNumber, chapter, verse);
            // An id of 0 is taken as no note, and nothing is deleted.
            if (id != 0) helper.deleteNote(id);
        } finally {
            helper.release(TAG);
        }
    }

    // Brings the notes screen (singleTop) back to the front with "From" 1 (saved) or 2 (deleted);
    // another verse list (from 1) reloads through its loader 112, as after its other buttons.
    private void showNotes(int result) {
        // The screen itself is passed as the loader's callbacks.
        if (from == 1 && context instanceof TableGouverneurs) {
            TableGouverneurs list = (TableGouverneurs) context;
            LoaderManager.getInstance(list).restartLoader(112, null, list);
        }
        // Only the notes screen (from 2) is brought forward; nothing starts once the context has
        // been cleared.
        if (from != 2 || context == null) return;
        Intent intent = new Intent(context, SoumisesDavid.class);
        // With CLEAR_TOP and SINGLE_TOP, a notes screen already in the stack gets the extra rather
        // than a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("From", result);
        context.startActivity(intent);
    }

    private void dismiss() {
        if (dialog != null) {
            // The dialog is held in d because the dismiss listener clears the field too; clear(d)
            // acts only if that has not happened yet.
            DialogInterface d = dialog;
            if (dialog.isShowing()) dialog.dismiss();
            clear(d);
        }
    }

    // Forgets the editor, and with it the caller's context, once its dialog is gone.
    private void clear(DialogInterface d) {
        // A late dismiss callback from an older dialog must not wipe a newer editor, so only the
        // dialog still held is cleared.
        if (d != dialog) return;
        dialog = null;
        editText = null;
        context = null;
    }
}
