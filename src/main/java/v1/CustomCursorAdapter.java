/*
 * Tags each row made by SimpleCursorAdapter with a ViewHolder that holds the view found at the
 * first id of to. A recycled row that already carries a holder keeps it.
 */
package v1;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose rows are tagged with a ViewHolder holding the view bound to the
 * first column.
 */
public class CustomCursorAdapter extends SimpleCursorAdapter {

    public static class ViewHolder {
        public TextView textView;
    }

    private final int textViewId;

    public CustomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        // to must hold at least one id.
        textViewId = to[0];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // A recycled row that is already tagged is left as it is, so the lookup runs once per row
        // view.
        if (!(row.getTag() instanceof ViewHolder)) {
            ViewHolder holder = new ViewHolder();
            holder.textView = row.findViewById(textViewId);
            row.setTag(holder);
        }
        return row;
    }
}
