package app.database;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft() or onSwipeRight() on a horizontal fling. Every other touch goes on to the
 * view, so a grid keeps its item clicks.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;
    private final float minDistance, minVelocity;

    public SwipeTouchListener(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The thresholds are in dp, scaled to pixels: at density 2, a swipe must cover 120 px at
        // 200 px/s or more.
        minDistance = 60 * density;
        minVelocity = 100 * density;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector did not see the down, and then no
                // direction can be measured.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Only a mostly horizontal, long and fast enough fling counts. Anything else is
                // left to scrolling and clicks.
                if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) return false;
                // Negative dx means the finger moved towards the left edge.
                if (dx < 0) onSwipeLeft(); else onSwipeRight();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the view handle the touch itself, so taps and scrolls still work.
        if (!detector.onTouchEvent(event)) return false;
        // A swipe is not a tap: the view gets a cancel instead of the release, so no item is
        // clicked or stays pressed.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        v.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    /**
     * Subclasses override these. By default a swipe is still consumed and does nothing.
     */
    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
