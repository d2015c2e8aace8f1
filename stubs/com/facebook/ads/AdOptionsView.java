// Stand-in for Facebook Audience Network's AdOptionsView (the AdChoices icon): a square of the
// icon's colour, as large as setIconSizeDp makes it.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {
    private int sizePx;

    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout layout) {
        super(context);
    }

    public void setIconColor(int color) {
        setBackgroundColor(color);
    }

    public void setSingleIcon(boolean single) {
    }

    public void setIconSizeDp(int sizeDp) {
        sizePx = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(sizePx, sizePx);
    }
}
