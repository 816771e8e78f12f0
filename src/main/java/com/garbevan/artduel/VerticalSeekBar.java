/*
 * Reuses the horizontal SeekBar by swapping width and height in measuring and sizing, rotating the
 * canvas when drawing, and replacing touch handling with its own mapping from y to progress. The
 * listener is kept in a field because the touch code calls its start and stop tracking hooks
 * itself.
 */
package com.garbevan.artduel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn bottom-to-top: the minimum is at the bottom.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as if horizontal with the specs swapped, then swaps the result so the view
        // stands upright.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 turn, shifting by -height brings the drawing back into view with the start
        // of the bar at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the event is not consumed.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void setProgressFromY(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With height 200, no padding and max 100, y 50 gives 1 - 0.25 = 0.75 and progress 75.
        // Touches past either end clamp to 0 or max.
        float fraction = 1f - (y - getPaddingTop()) / height;
        setProgress(Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax()));
        // Re-running the swapped size hook with the current size makes the base bar lay out its
        // track and thumb again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
