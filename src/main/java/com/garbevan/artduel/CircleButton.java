/*
 * Editor button that paints one filled circle centred in the view, in the colour held by the
 * public field color. The radius follows the stroke width passed to setSize and is clamped to fit
 * the view. When disabled, the same circle is drawn faded.
 */
package com.garbevan.artduel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stroke button of the editor: a dot in the current colour whose diameter is the stroke width.
 */
public class CircleButton extends View {

    public int color = Color.BLACK;

    private int size = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context) {
        super(context);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // size is taken in dp (times density) and drawn half a unit smaller. For example, size 2
        // at density 2 gives (1.5 × 2) / 2 = 1.5 px. The radius is at least 1 px and never more
        // than half the shorter side.
        float radius = Math.min(maxRadius, Math.max(1f, (size - 0.5f) * density / 2f));
        paint.setColor(color);
        // Set after setColor, which also replaces the alpha, so a disabled button is drawn at 80
        // of 255.
        paint.setAlpha(isEnabled() ? 255 : 80);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
