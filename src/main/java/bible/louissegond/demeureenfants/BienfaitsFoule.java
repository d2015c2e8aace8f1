/*
 * A text view that paints a translucent black box behind each laid-out line of its text, then
 * draws the text itself over the boxes.
 */
package bible.louissegond.demeureenfants;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class BienfaitsFoule extends AppCompatTextView {

    public BienfaitsFoule(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void draw(Canvas canvas) {

        Layout layout = getLayout();

        // Before the first layout pass there is no layout, so only the text is drawn.
        if (layout != null) {
            final int lineCount = layout.getLineCount();
            final Rect bounds = new Rect();
            final Paint mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            // Alpha 200 of 255 keeps the box mostly opaque. Each box reaches 10 px past its line's
            // left and right ends.
            mPaint.setAlpha(200);
            // Dark translucent box behind each line; the extra line spacing is left out except on the last line
            int index = 0;
            while (index < lineCount) {
                bounds.top = getLayout().getLineTop(index);
                bounds.left = (int) (getLayout().getLineLeft(index) - 10);
                bounds.right = (int) getLayout().getLineRight(index) + 10;
                bounds.bottom = (int) (getLayout().getLineBottom(index)
                        - (++index == lineCount ? 0 : getLayout().getSpacingAdd()));

                canvas.drawRect(bounds, mPaint);
            }

        }

        // Called last so the text lands on top of the boxes.
        super.draw(canvas);

    }


}
