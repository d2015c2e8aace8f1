package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import bible.louissegond.R;

/**
 * Lets the user pick the text size n (0..steps), kept as the int pref "fontSize" of
 * BiblePreferences. The screens scale their text by "1." + n.
 */
public enum FontSizeDialog {
    INSTANCE;

    private AlertDialog dialog;

    // book, chapter, chapterCount, verse and bookName are the caller's reading position; the
    // settings screen passes placeholders and the dialog does not need them.
    public void show(Context ctx, int book, int chapter, int chapterCount, int verse, String bookName, int steps) {
        // One dialog at a time: any earlier one is closed before a new one is built.
        dismiss();
        final SharedPreferences prefs = ctx.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // steps + 1 labels; steps 4 gives 1.0, 1.1, 1.2, 1.3, 1.4.
        String[] labels = new String[steps + 1];
        for (int n = 0; n <= steps; n++) {
            labels[n] = "1." + n;
        }
        int current = prefs.getInt("fontSize", 0);
        dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.pref_text_size_title)
                .setSingleChoiceItems(labels, current >= 0 && current <= steps ? current : -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Stores the index n, not its label; apply() writes in the background.
                        prefs.edit().putInt("fontSize", which).apply();
                        d.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }
}
