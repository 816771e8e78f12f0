/*
 * Measures twice: first as an ordinary LinearLayout, then again with both sides forced EXACTLY to
 * the smaller measured side, so the children are laid out inside the square.
 */
package com.garbevan.artduel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout kept square: its side is the smaller of the width and the height it is given.
 */
public class SquareLayoutHorisontal extends LinearLayout {

    public SquareLayoutHorisontal(Context context) {
        super(context);
    }

    public SquareLayoutHorisontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Given 300 by 500, the side is 300 and the layout ends up 300 by 300.
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }
}
