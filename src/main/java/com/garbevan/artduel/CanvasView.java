/*
 * Keeps a drawing as two lists of equal length, point paths and their stroke styles, where index 0
 * is always a blank white entry. The paths are painted into an offscreen bitmap of the view's
 * size. A touch builds the path in `current`, which onDraw shows over the bitmap; when the finger
 * lifts, the path is appended, painted into the bitmap, and the redo lists are cleared. Undo moves
 * the last pair to the redo lists and repaints the whole bitmap, and redo paints that pair back.
 * Replay runs replayStep on the main-thread handler, showing more of one path every 40 ms before
 * painting it in. Zoom and pan only change the translate and scale used in onDraw, and touch
 * points are mapped back through them.
 */
package com.garbevan.artduel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import upload.CanvasEventListener;

/**
 * The drawing surface: drawing by touch with the tools, undo/redo, zoom and pan,
 * and the replay of a saved drawing path by path.
 * The picture lives in a bitmap of the view's size; zoom only changes how it is shown.
 */
public class CanvasView extends View {

    public enum CanvasMode { DRAW, ERASER, PICKER, AEROGRAF, FLOMA, FLOODFILL }

    public enum DrawerType { PEN, LINE }

    private static final long REPLAY_TICK = 40;   // ms between replay frames
    private static final long REPLAY_MAX = 1200;  // longest time one path takes (as the flying brush)

    public boolean enabled;          // drawing by touch is on (the editor)
    public boolean active = true;    // the picture is shown and takes touches; off after release()
    public boolean zoomToolActive;   // touches zoom and pan instead of drawing
    public float zoomLevel = -1;     // the kept zoom scale, -1 = none
    public boolean drawingLocked;    // a replay shows the rest at once, then onDrawingFinished
    public boolean viewOnly;         // replay canvas: touches go to the views below
    public boolean frozen;           // the picture no longer changes (no touch, no replay)

    /**
     * The empty anonymous class uses the interface's own default methods, so events can be sent
     * before setEventListener without a null check.
     */
    private CanvasEventListener listener = new CanvasEventListener() {};
    /**
     * Starts with the blank entry, so canUndo is false on a new canvas.
     */
    private DrawingDocument document = blankDocument();
    /**
     * Kept in step with redoStrokes: the same index holds a path and its style.
     */
    private final List<PathSegments> redoSegments = new ArrayList<>();
    private final List<PathStroke> redoStrokes = new ArrayList<>();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    private CanvasMode mode = CanvasMode.DRAW;
    private DrawerType drawer = DrawerType.PEN;
    private int color = Color.BLACK;
    private float strokeWidth = 3f;

    /**
     * Null when no stroke is in progress; the MOVE and UP handling in onTouchEvent checks it.
     */
    private PathSegments current;    // the stroke under the finger
    private PathStroke currentStroke;
    /**
     * True for a LINE stroke, which keeps exactly two points; later moves change the second one.
     */
    private boolean ruler;

    private boolean zoomed;
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    /**
     * NaN means there is no previous pan point, so the first move after a pinch sets an anchor
     * instead of jumping.
     */
    private float lastX = Float.NaN;
    private float lastY;
    /**
     * Taken when the second finger goes down; later moves scale pinchScale by the ratio of the
     * current spread to this one.
     */
    private float pinchDistance;
    private float pinchScale;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean replaying;
    private boolean replayAnimate;
    /**
     * replayIndex is the path being replayed; replayCount is how many of its points are shown;
     * replayTime is ms into that path, with -1 meaning it has not started.
     */
    private int replayIndex;
    private int replayCount;
    private long replayTime;
    private long replayDuration;

    public CanvasView(Context context) {
        super(context);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static DrawingDocument blankDocument() {
        DrawingDocument doc = new DrawingDocument();
        doc.segments.add(new PathSegments());
        // An empty white path of width 1 that gives the document a first entry which undo never
        // removes.
        doc.strokes.add(new PathStroke(CanvasMode.DRAW, Color.WHITE, 1f));
        return doc;
    }

    public void setEventListener(CanvasEventListener listener) {
        this.listener = listener;
    }

    public void setMode(CanvasMode mode) {
        this.mode = mode;
    }

    public CanvasMode getMode() {
        return mode;
    }

    public void setDrawer(DrawerType drawer) {
        this.drawer = drawer;
    }

    public DrawerType getDrawer() {
        return drawer;
    }

    public void setPaintStrokeColor(int color) {
        this.color = color;
    }

    public int getPaintStrokeColor() {
        return color;
    }

    public void setPaintStrokeWidth(float px) {
        strokeWidth = px;
    }

    // ---- document ----

    public DrawingDocument getPaintingHistory() {
        return document;
    }

    // The drawing with its coordinates divided by sx, sy (the screens pass size/200: a 200x200 drawing)
    public DrawingDocument exportDocument(float sx, float sy) {
        // With a 600x600 view the screens pass sx = sy = 3, so every coordinate is multiplied by
        // 1/3 into the 0–200 range.
        return document.scaled(1 / sx, 1 / sy);
    }

    // Shows a drawing at once, to go on drawing on it (its coordinates are this view's pixels)
    public void loadDocument(DrawingDocument doc) {
        setDocument(doc, false);
    }

    // Replays a drawing path by path: onPathAdded as each starts, onDrawingFinished at the end
    public void loadDocument(DrawingDocument doc, boolean animate) {
        // With replay true, redraw(0) leaves the sheet white, so the replay builds the picture
        // from nothing.
        setDocument(doc, true);
        replayAnimate = animate;
        replayTime = -1;
        handler.post(this::replayStep);
    }

    private void setDocument(DrawingDocument doc, boolean replay) {
        // Drops any pending replay step, so an old replay cannot keep advancing replayIndex over
        // the new document.
        handler.removeCallbacksAndMessages(null);
        replaying = replay;
        replayIndex = 0;
        document = doc;
        redoSegments.clear();
        redoStrokes.clear();
        redraw(replay ? 0 : doc.segments.size());
    }

    private void replayStep() {
        if (frozen)
            return;
        int n = document.segments.size();
        // Locked or not animated: all remaining paths are painted in this one call, and the code
        // then falls through to the finish.
        if (drawingLocked || !replayAnimate) {
            for (; replayIndex < n; replayIndex++)
                bake(document.segments.get(replayIndex), document.strokes.get(replayIndex));
        } else if (replayIndex < n) {
            PathSegments segment = document.segments.get(replayIndex);
            if (replayTime < 0) {
                replayTime = 0;
                // The path length in px is used as its time in ms, capped at 1200. A 500 px path
                // is shown at 0, 40 … 480 ms, then painted in when 520 reaches the duration. The
                // blank entry has length 0, so it is painted in at once.
                replayDuration = Math.min(REPLAY_MAX, (long) length(segment));
                if (!segment.points.isEmpty())   // the blank sheet has no path to follow
                    listener.onPathAdded(new EventObject(this), replayIndex);
            } else {
                replayTime += REPLAY_TICK;
            }
            if (replayTime < replayDuration) {
                // Shows points in proportion to elapsed time: with 100 points, 200 ms of 500 shows
                // 40. The long replayTime keeps the product from overflowing.
                replayCount = (int) (segment.points.size() * replayTime / replayDuration);
                invalidate();
                handler.postDelayed(this::replayStep, REPLAY_TICK);
                return;
            }
            bake(segment, document.strokes.get(replayIndex));
            replayIndex++;
            replayTime = -1;
            replayCount = 0;
            // The next path starts on a new message, not in this call, so the view draws between
            // paths.
            handler.post(this::replayStep);
            return;
        }
        // Reached only when every path has been painted in; the final invalidate clears the
        // partial overlay.
        replaying = false;
        invalidate();
        listener.onDrawingFinished(new EventObject(this));
    }

    private static float length(PathSegments segment) {
        float length = 0;
        for (int i = 1; i < segment.points.size(); i++) {
            PathSegments.PathPoint a = segment.points.get(i - 1);
            PathSegments.PathPoint b = segment.points.get(i);
            // Only LINE_TO pieces add length; a jump to a MOVE_TO adds nothing. A fill path
            // therefore measures the sum of its strip widths.
            if (b.getType() == PathSegments.PathPoint.PointKind.LINE_TO)
                length += (float) Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
        }
        return length;
    }

    public void undo() {
        if (!canUndo())
            return;
        // canUndo makes last at least 1, so the blank entry at index 0 stays.
        int last = document.segments.size() - 1;
        redoSegments.add(document.segments.remove(last));
        redoStrokes.add(document.strokes.remove(last));
        // A painted bitmap cannot take a path back out, so the sheet is repainted from the
        // remaining paths.
        redraw(document.segments.size());
    }

    public void redo() {
        if (!canRedo())
            return;
        PathSegments segment = redoSegments.remove(redoSegments.size() - 1);
        PathStroke stroke = redoStrokes.remove(redoStrokes.size() - 1);
        document.segments.add(segment);
        document.strokes.add(stroke);
        // The restored pair is always the newest, so painting it on top gives the same result as a
        // full redraw.
        bake(segment, stroke);
        invalidate();
    }

    public boolean canUndo() {
        // Greater than 1 because entry 0 is the blank sheet.
        return document.segments.size() > 1;
    }

    public boolean canRedo() {
        return !redoSegments.isEmpty();
    }

    public void clearCanvas() {
        setDocument(blankDocument(), false);
    }

    // Blank and unzoomed (a cloned template before a thumbnail is drawn on it)
    public void reset() {
        // Drops a stroke in progress so it is not drawn over the blank template.
        current = null;
        setZoom(false, 1f);
        clearCanvas();
    }

    public Bitmap getBitmap() {
        // Bitmap.copy gives the caller its own immutable bitmap, which the recycle in release()
        // does not touch.
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        // With active false, onDraw and onTouchEvent return early; with bitmapCanvas null, bake
        // paints nothing.
        active = false;
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
        bitmapCanvas = null;
    }

    // A blank canvas of the same size (the template of the thumbnails; 200x200 if it has no size)
    @Override
    public Object clone() throws CloneNotSupportedException {
        CanvasView copy = new CanvasView(getContext());
        // Giving the copy a frame runs onSizeChanged through layout, which creates its bitmap
        // without attaching it to a window.
        copy.layout(0, 0, getWidth() > 0 ? getWidth() : 200, getHeight() > 0 ? getHeight() : 200);
        return copy;
    }

    // ---- zoom ----

    public boolean isZoomed() {
        // Touches pan and zoom only when the picture is zoomed and the tool is on; zoom alone
        // still draws.
        return zoomed && zoomToolActive;
    }

    public void setZoom(boolean zoom, float level) {
        zoomed = zoom;
        scale = level;
        zoomLevel = zoom ? level : -1;
        if (!zoom) {
            offsetX = 0;
            offsetY = 0;
        }
        clampOffsets();
        invalidate();
    }

    private void clampOffsets() {
        // Keeps the scaled bitmap covering the view: at scale 2 and width 500, offsetX stays
        // between -500 and 0.
        offsetX = Math.min(0, Math.max(getWidth() * (1 - scale), offsetX));
        offsetY = Math.min(0, Math.max(getHeight() * (1 - scale), offsetY));
    }

    // One finger pans, two fingers zoom around their middle
    private void zoomTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = spread(e);
                pinchScale = scale;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the remaining finger's next move sets a fresh anchor
                // instead of jumping.
                lastX = Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() > 1) {
                    if (pinchDistance > 0) {
                        float fx = (e.getX(0) + e.getX(1)) / 2;
                        float fy = (e.getY(0) + e.getY(1)) / 2;
                        // The scale stays between 1 and 5, and the bitmap point under the fingers'
                        // middle stays put. With fx = 100, offset 0 and scale going from 1 to 2,
                        // the offset becomes 100 − 100·2 = −100, so bitmap x 100 is still at
                        // screen x 100.
                        float newScale = Math.max(1f, Math.min(5f, pinchScale * spread(e) / pinchDistance));
                        offsetX = fx - (fx - offsetX) * newScale / scale;
                        offsetY = fy - (fy - offsetY) * newScale / scale;
                        scale = newScale;
                    }
                    lastX = Float.NaN;
                } else {
                    if (!Float.isNaN(lastX)) {
                        offsetX += e.getX() - lastX;
                        offsetY += e.getY() - lastY;
                    }
                    lastX = e.getX();
                    lastY = e.getY();
                }
                break;
        }
        clampOffsets();
        // Keeps the stored zoom level equal to the pinch result.
        zoomLevel = scale;
        invalidate();
    }

    private static float spread(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    // ---- touch drawing ----

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false lets the touch reach the views below this one.
        if (viewOnly || !enabled || !active || frozen)
            return false;
        if (zoomed && zoomToolActive) {
            zoomTouch(e);
            return true;
        }
        // Screen to bitmap pixels: with offsetX −100 and scale 2, a touch at x 300 lands on bitmap
        // x 200.
        float x = (e.getX() - offsetX) / scale;
        float y = (e.getY() - offsetY) / scale;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A fill acts when the finger goes down; the picker waits for the finger to lift.
                if (mode == CanvasMode.FLOODFILL)
                    floodFill(x, y);
                else if (mode != CanvasMode.PICKER)
                    startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null)
                    moveStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (current != null)
                    endStroke(x, y);
                else if (mode == CanvasMode.PICKER)
                    pickColor(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                invalidate();
                break;
        }
        return true;
    }

    private void startStroke(float x, float y) {
        ruler = drawer == DrawerType.LINE;
        current = new PathSegments();
        current.points.add(new PathSegments.MovePoint(x, y));
        if (ruler)
            current.points.add(new PathSegments.LinePoint(x, y));
        // the width is the one seen on the screen, so a zoomed stroke is finer
        currentStroke = new PathStroke(mode, mode == CanvasMode.ERASER ? Color.WHITE : color, strokeWidth / scale);
        invalidate();
    }

    private void moveStroke(float x, float y) {
        if (ruler) {
            // Index 1 is the LINE stroke's end point, added in startStroke.
            PathSegments.PathPoint end = current.points.get(1);
            end.setX(x);
            end.setY(y);
        } else {
            current.points.add(new PathSegments.LinePoint(x, y));
        }
        invalidate();
    }

    private void endStroke(float x, float y) {
        moveStroke(x, y); // the lifting point ends the stroke; a tap leaves a dot
        PathSegments segment = current;
        current = null;
        addSegment(segment, currentStroke);
    }

    private void addSegment(PathSegments segment, PathStroke stroke) {
        document.segments.add(segment);
        document.strokes.add(stroke);
        redoSegments.clear();
        redoStrokes.clear();
        bake(segment, stroke);
        invalidate();
        listener.onDrawingChanged(new EventObject(this));
    }

    private void pickColor(float x, float y) {
        // inside keeps the point within the bitmap, even when the finger lifts outside it.
        color = bitmap.getPixel(inside(x, bitmap.getWidth()), inside(y, bitmap.getHeight()));
        listener.onColorPicked(new EventObject(this), color);
    }

    private static int inside(float v, int size) {
        // (int) cuts the fraction toward zero, and the clamp maps -3 to 0 and width + 5 to width −
        // 1.
        return Math.max(0, Math.min(size - 1, (int) v));
    }

    // Fills the area of like colour around (x, y); the fill is kept as horizontal strips
    private void floodFill(float fx, float fy) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Row-major index of the touched pixel; the same layout is used for pixels and done.
        int seed = inside(fy, h) * w + inside(fx, w);
        int target = pixels[seed];
        // The exact match is checked only here; spreading uses the looser similar().
        if (target == color)
            return;
        listener.onBusyStart(new EventObject(this));
        // Marks pixels already covered, so each pixel is in at most one strip and the loop ends.
        boolean[] done = new boolean[w * h];
        PathSegments segment = new PathSegments();
        ArrayDeque<Integer> seeds = new ArrayDeque<>();
        seeds.push(seed);
        while (!seeds.isEmpty()) {
            int s = seeds.pop();
            if (done[s])
                continue;
            int y = s / w;
            int row = y * w;
            int x0 = s % w;
            int x1 = x0;
            // The run grows left and right from the seed while neighbours are similar to the
            // seed's colour and not yet covered.
            while (x0 > 0 && !done[row + x0 - 1] && similar(pixels[row + x0 - 1], target))
                x0--;
            while (x1 < w - 1 && !done[row + x1 + 1] && similar(pixels[row + x1 + 1], target))
                x1++;
            for (int x = x0; x <= x1; x++)
                done[row + x] = true;
            // Each run is recorded as a one-row strip from x0 to x1, so the fill can be repainted
            // and replayed without the pixels.
            segment.points.add(new PathSegments.MovePoint(x0, y));
            segment.points.add(new PathSegments.LinePoint(x1, y));
            for (int ny = y - 1; ny <= y + 1; ny += 2) {
                if (ny < 0 || ny >= h)
                    continue;
                for (int x = x0; x <= x1; x++) {
                    int n = ny * w + x;
                    boolean open = !done[n] && similar(pixels[n], target);
                    // Only the first open pixel of each run in the next row is pushed (at x0, or
                    // after a closed pixel), so a run gets one seed instead of one per pixel.
                    if (open && (x == x0 || done[n - 1] || !similar(pixels[n - 1], target)))
                        seeds.push(n);
                }
            }
        }
        // Width 1 is not used, because paintFor returns a plain fill paint for FLOODFILL.
        addSegment(segment, new PathStroke(CanvasMode.FLOODFILL, color, 1f));
        listener.onBusyEnd(new EventObject(this));
    }

    // Close colours count as one, so a fill also takes the soft edges of strokes
    private static boolean similar(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) <= 48;
    }

    // ---- painting ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;
        if (bitmap != null)
            bitmap.recycle();
        // A new bitmap on each size change, refilled from the document; during a replay it gets
        // only the paths already finished.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        redraw(replaying ? replayIndex : document.segments.size());
    }

    // The white sheet with the first n segments on it
    private void redraw(int n) {
        if (bitmap == null)
            return;
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < n; i++)
            bake(document.segments.get(i), document.strokes.get(i));
        // postInvalidate, so redraw can also run from code that is not on the UI thread.
        postInvalidate();
    }

    private void bake(PathSegments segment, PathStroke stroke) {
        // bitmapCanvas is null before the first size and after release; nothing is painted, and
        // the next redraw rebuilds the bitmap.
        if (bitmapCanvas != null)
            drawSegment(bitmapCanvas, segment, stroke, segment.points.size());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!active || bitmap == null)
            return;
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The live stroke and the replay's partial path are drawn over the bitmap under the same
        // zoom, but are not painted into it.
        if (current != null)
            drawSegment(canvas, current, currentStroke, current.points.size());
        if (replaying && replayIndex < document.segments.size())
            drawSegment(canvas, document.segments.get(replayIndex), document.strokes.get(replayIndex), replayCount);
        canvas.restore();
    }

    // Draws the first count points of a segment
    private static void drawSegment(Canvas canvas, PathSegments segment, PathStroke stroke, int count) {
        // A count of 0, as at the start of a replayed path or for the blank entry, draws nothing.
        int n = Math.min(count, segment.points.size());
        if (n == 0)
            return;
        Paint paint = paintFor(stroke);
        PathSegments.PathPoint start = segment.points.get(0);
        if (stroke.getMode() == CanvasMode.FLOODFILL) {
            for (int i = 0; i < n; i++) {
                PathSegments.PathPoint p = segment.points.get(i);
                if (p.getType() == PathSegments.PathPoint.PointKind.MOVE_TO)
                    start = p;
                else
                    canvas.drawRect(Math.min(start.getX(), p.getX()), start.getY(),
                            Math.max(start.getX(), p.getX()) + 1, start.getY() + 1, paint);
            }
            return;
        }
        DrawPath path = new DrawPath();
        for (int i = 0; i < n; i++) {
            PathSegments.PathPoint p = segment.points.get(i);
            if (p.getType() == PathSegments.PathPoint.PointKind.MOVE_TO)
                path.moveTo(p.getX(), p.getY());
            else
                path.lineTo(p.getX(), p.getY());
        }
        // A single point gets a zero-length line, which the round cap shows as a dot.
        if (n == 1)
            path.lineTo(start.getX(), start.getY());
        canvas.drawPath(path, paint);
    }

    private static Paint paintFor(PathStroke stroke) {
        Paint paint = new Paint();
        paint.setColor(stroke.getColor());
        if (stroke.getMode() == CanvasMode.FLOODFILL)
            return paint;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke.getSize());
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (stroke.getMode() == CanvasMode.FLOMA) {
            // setAlpha comes after setColor and replaces the colour's own alpha: 128 for FLOMA
            // with square ends, 160 for AEROGRAF.
            paint.setAlpha(128);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        } else if (stroke.getMode() == CanvasMode.AEROGRAF) {
            paint.setAlpha(160);
            // The blur radius is half the stroke width, but never less than 1 px.
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1f, stroke.getSize() / 2), BlurMaskFilter.Blur.NORMAL));
        }
        return paint;
    }
}
