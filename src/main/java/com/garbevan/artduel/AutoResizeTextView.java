/*
 * Keeps the text at the largest pixel size that fits the padded box and the line limit, trying
 * sizes from a stored maximum down by 1 px at a time. Every setter that changes the text, size,
 * typeface or style records a new maximum where it needs to and then runs the fit again. The fit
 * does nothing while the inner size is zero or less, so onSizeChanged runs it once layout gives
 * the view a size.
 */
package com.garbevan.artduel;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text (from maxTextSize down to minTextSize, in px) until it fits
 * the view's width and height, and takes no more than maxLineCount lines (0 = any).
 */
public class AutoResizeTextView extends TextView {

    public float minTextSize = 8;
    public int maxLineCount = 0;

    private float maxTextSize;
    private boolean autoResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the XML attributes or the theme becomes the starting maximum.
        maxTextSize = getTextSize();
    }

    public void setTextAutoSize(CharSequence text) {
        setText(text);
        resizeText();
    }

    // size in dp, scaled by the screen density
    public void setBaseTextSize(float size, float density) {
        setMaxTextSize(size * density);
    }

    public void setMaxTextSize(float px) {
        maxTextSize = px;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        resizeText();
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
        resizeText();
    }

    // size in sp
    public void setTextSizeWithFont(float size, Typeface typeface) {
        setTypeface(typeface);
        setTextSize(size);
        // setTextSize(float) takes sp and stores pixels, so reading it back gives the maximum in
        // px.
        maxTextSize = getTextSize();
        resizeText();
    }

    public void setTitleStyle(boolean title) {
        setTypeface(getTypeface(), title ? Typeface.BOLD : Typeface.NORMAL);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    private void resizeText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the width and height are 0, so nothing is measured; with autoResize off
        // the last size stays.
        if (!autoResize || width <= 0 || height <= 0) {
            return;
        }
        // A copy of the paint, so the trial sizes never touch the view's own paint before the
        // final setTextSize.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            if (layout.getHeight() <= height && (maxLineCount <= 0 || layout.getLineCount() <= maxLineCount)) {
                break;
            }
            size -= 1;
        }
        // With max 30 and min 8, the sizes 30, 29, … 9 are tried; if none fits, the loop stops at
        // 8 and 8 is used. A maximum of 30.5 ends at 7.5, which Math.max raises to 8.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
    }
}
