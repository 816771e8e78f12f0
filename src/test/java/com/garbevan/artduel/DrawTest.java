/*
 * Walks the drawing screen end to end under Robolectric, from a newly registered player's random
 * game to tools, colours, editing, sending, saving, leaving and sharing. Each test reaches
 * ActivityDraw through the menu, sends it synthetic touches, and then checks the canvas's
 * DrawingDocument, the dialogs, messages and toasts, and the fake server's records. The drag,
 * pinch/touch and turnWheel helpers place every touch as a fraction of the target view's size, so
 * the expected numbers scale with whatever size the view gets. The strokes and segments lists
 * already hold one entry before anything is drawn, which is why modes and the index checks start
 * at 1.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The drawing screen: tools, colours, editing, sending, saving, leaving, sharing. */
public class DrawTest extends AppTest {

    /**
     * Runs before every test, because each one passes through the menu on its way to the drawing
     * screen.
     */
    @Before
    public void quietMenu() {   // else the menu asks for notifications and offers its video in between
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        AppUtils.rewardDialogShown = true;
    }

    @Test
    public void toolsDrawTheirStrokes() {
        ActivityDraw draw = drawScreen("TOOLS");
        CanvasView canvas = draw.findViewById(R.id.ClearCanvas);
        // a colour of the row (the third standard one, red) is the pencil's colour
        colourCell(draw, 3).performClick();
        // With three points this sends DOWN, MOVE and UP, and it becomes strokes.get(1), which is
        // later checked for red (0xFFFF0000) and size 1.5.
        drag(canvas, 0.2f, 0.2f, 0.4f, 0.3f, 0.6f, 0.2f);
        // the width from the slider of the stroke panel
        click(draw, R.id.cv_circle);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.d5).getVisibility());
        // The finger goes down at the middle of the slider and is lifted at two thirds. The label
        // then reads "10" and the panel closes, and the next stroke (index 2) is later checked as
        // size 9.5.
        drag(draw.findViewById(R.id.seekBar), 0.5f, 0.5f, 0.5f, 2f / 3);
        assertEquals("10", text(draw, R.id.seekBarValue));
        assertEquals(View.INVISIBLE, draw.findViewById(R.id.d5).getVisibility());
        drag(canvas, 0.2f, 0.4f, 0.4f, 0.5f, 0.6f, 0.4f);
        // with the ruler a stroke is the straight line from where it starts to where it ends
        click(draw, R.id.InstrumentBtn3);
        // The points are DOWN (0.2,0.6), MOVE (0.5,0.9), MOVE (0.8,0.6) and UP (0.8,0.6). Segment
        // 3 keeps only two points, the second at x = 0.8 × width, so the bend through (0.5,0.9) is
        // dropped.
        drag(canvas, 0.2f, 0.6f, 0.5f, 0.9f, 0.8f, 0.6f, 0.8f, 0.6f);
        // The second press turns the ruler off again, so the tool strokes below are not
        // straightened.
        click(draw, R.id.InstrumentBtn3);
        // marker, airbrush and eraser from the tool panel draw strokes of their kind; the fill fills
        for (int tool : new int[] {R.id.markerButton, R.id.aerografButton, R.id.eraserButton}) {
            click(draw, R.id.InstrumentBtn2);
            assertEquals(View.VISIBLE, draw.findViewById(R.id.d2).getVisibility());
            click(draw, tool);
            assertEquals(View.INVISIBLE, draw.findViewById(R.id.d2).getVisibility());
            drag(canvas, 0.1f, 0.8f, 0.3f, 0.9f);
        }
        click(draw, R.id.InstrumentBtn2);
        click(draw, R.id.fillButton);
        // A single point still produces DOWN and UP at the same spot, because drag sends at least
        // two events. Segment 7 ends up with more than 10 points, so the fill records more than
        // the tap itself.
        drag(canvas, 0.95f, 0.05f);

        DrawingDocument doc = canvas.getPaintingHistory();
        // Index 1 onward: pencil, wider pencil, ruler line (all DRAW), then marker, airbrush,
        // eraser and fill in the order they were used.
        assertEquals(List.of(CanvasView.CanvasMode.DRAW, CanvasView.CanvasMode.DRAW, CanvasView.CanvasMode.DRAW,
                CanvasView.CanvasMode.FLOMA, CanvasView.CanvasMode.AEROGRAF,
                CanvasView.CanvasMode.ERASER, CanvasView.CanvasMode.FLOODFILL), modes(doc));
        // The stroke's colour and size are checked through strokes, while the point lists are
        // checked through segments at the same index.
        assertEquals(0xFFFF0000, doc.strokes.get(1).getColor());
        assertEquals(1.5f, doc.strokes.get(1).getSize(), 0.01f);
        assertEquals(9.5f, doc.strokes.get(2).getSize(), 0.01f);
        assertEquals(3, doc.segments.get(2).points.size());
        assertEquals(2, doc.segments.get(3).points.size());
        assertEquals(canvas.getWidth() * 0.8f, doc.segments.get(3).points.get(1).getX(), 0.01f);
        // The marker keeps the red picked from the row, while the eraser's stroke (index 6) is
        // stored as opaque white.
        assertEquals(0xFFFF0000, doc.strokes.get(4).getColor());
        assertEquals(0xFFFFFFFF, doc.strokes.get(6).getColor());
        assertTrue(doc.segments.get(7).points.size() > 10);
    }

    @Test
    public void undoRedoClearZoomPanAndToolHelp() {
        ActivityDraw draw = drawScreen("EDITOR");
        CanvasView canvas = draw.findViewById(R.id.ClearCanvas);
        DrawingDocument doc = canvas.getPaintingHistory();
        // Each drag repeats its last point, so a MOVE reaches the end before the UP. After both
        // drags there are 3 segments: the first entry plus two strokes.
        drag(canvas, 0.2f, 0.2f, 0.5f, 0.5f, 0.5f, 0.5f);
        drag(canvas, 0.2f, 0.8f, 0.5f, 0.5f, 0.5f, 0.5f);
        // undo takes the last stroke back, redo brings it again
        click(draw, R.id.UndoBtn);
        assertEquals(2, doc.segments.size());
        assertTrue(draw.findViewById(R.id.RedoBtn).isEnabled());
        click(draw, R.id.RedoBtn);
        assertEquals(3, doc.segments.size());
        assertFalse(draw.findViewById(R.id.RedoBtn).isEnabled());
        // clear, once confirmed
        clickText(draw, "Очистить");
        assertEquals("Вы действительно хотите очистить рисунок?", dialogText(R.id.atvText));
        clickInDialog(R.id.btnConfirm);
        // Clearing drops back to the single entry an empty canvas has, and leaves nothing to undo.
        assertEquals(1, canvas.getPaintingHistory().segments.size());
        assertFalse(draw.findViewById(R.id.UndoBtn).isEnabled());
        // the magnifier: two fingers zoom, one pans, and nothing is drawn
        click(draw, R.id.d1);
        expectMessage(m -> m.startsWith("Вы можете увеличивать рисунок"));
        assertTrue(canvas.isZoomed());
        // The fingers start at 0.4w and 0.6w, 0.2w apart, and spread to 0.2w and 0.8w, 0.6w apart,
        // a threefold spread. The test expects a zoomLevel of 3.03 for it.
        pinch(canvas, 0.4f, 0.6f, 0.2f, 0.8f);
        // A one-finger move of 0.2w to the left only pans: the segment count stays at 1.
        drag(canvas, 0.5f, 0.5f, 0.3f, 0.5f, 0.3f, 0.5f);
        assertEquals(1, canvas.getPaintingHistory().segments.size());
        assertEquals(3.03f, canvas.zoomLevel, 0.01f);
        // the tool button gives the pencil back; it draws on the enlarged, moved picture
        click(draw, R.id.InstrumentBtn2);
        drag(canvas, 0.5f, 0.5f, 0.8f, 0.5f, 0.8f, 0.5f);
        PathSegments stroke = canvas.getPaintingHistory().segments.get(1);
        // The finger goes down at 0.5w on the zoomed, panned screen and lands at 1.7w / 3.03 in
        // picture coordinates. Its 0.3w move becomes 0.3w / 3.03, so on-screen distances are
        // divided by zoomLevel. The tolerance is half a pixel.
        assertEquals(canvas.getWidth() * 1.7f / 3.03f, stroke.points.get(0).getX(), 0.5f);
        assertEquals(canvas.getWidth() * 0.3f / 3.03f, stroke.points.get(1).getX() - stroke.points.get(0).getX(), 0.5f);
        // The tool button left the magnifier, so the first press turns it on again and the second
        // turns it off. Unzoomed, zoomLevel reads -1.
        click(draw, R.id.d1);
        click(draw, R.id.d1);
        assertFalse(canvas.isZoomed());
        assertEquals(-1f, canvas.zoomLevel, 0f);
        // the help on the tools
        click(draw, R.id.ib_hint);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.ll_instruments_dialog).getVisibility());
        assertEquals("Карандаш: рисует линию выбранным цветом", text(draw, R.id.tv_instrument1));
        clickText(draw, "Понятно");
        assertEquals(View.GONE, draw.findViewById(R.id.ll_instruments_dialog).getVisibility());
    }

    @Test
    public void coloursAreBoughtEarnedEditedAndTakenFromThePalette() {
        ActivityDraw draw = drawScreen("PAINTER");
        LinearLayout row = draw.findViewById(R.id.ll_color_buttons);
        // below a rating of 2500 there is no free palette, only the buy cell and 8 standard colours
        assertEquals(9, row.getChildCount());
        // a colour from the wheel bought for 49 coins; not turned, no colour
        colourCell(draw, 0).performClick();
        assertEquals(View.VISIBLE, draw.findViewById(R.id.colorDialog2).getVisibility());
        clickText(draw, "Да");
        expectMessage("Вы не выбрали цвет, покрутите ползунок по окружности");
        int first = turnWheel(draw, 1.0);
        clickText(draw, "Да");
        expectToast("Вы успешно купили цвет");
        // The first purchase takes the row from 9 to 11 cells and the second to 12. The last cell,
        // index 11, is the one that opens the colour editor further down.
        waitUntil("the colour", () -> row.getChildCount() == 11);
        colourCell(draw, 0).performClick();
        int second = turnWheel(draw, 2.0);
        clickText(draw, "Да");
        waitUntil("the second colour", () -> row.getChildCount() == 12);
        // Two purchases at 49 leave 2 coins, so this player starts with 100. The server stores the
        // bought colours as a comma-separated list in the order they were bought.
        assertEquals(2, server.user("PAINTER").coins);
        assertEquals(first + "," + second, server.user("PAINTER").colors);
        // too few coins: a video gives 5 coins; with no video ready, the message
        colourCell(draw, 0).performClick();
        turnWheel(draw, 3.0);
        clickText(draw, "Да");
        // 2 coins are below the price of 49, so the shortage dialog appears instead of a purchase.
        assertEquals("У вас недостаточно монет для покупки цвета", dialogText(R.id.tv_for_advice789));
        clickInDialog(R.id.BuyCoinsYes10);
        pauseAndResume(draw);
        expectToast("За просмотр видео вы заработали 5 монет");
        // The video's 5 coins bring the player from 2 to 7, still short of 49.
        waitUntil("the coins for the video", () -> server.user("PAINTER").coins == 7);
        // With the ad state reset, no video is ready, so the next try reaches only the shortage
        // message.
        com.appodeal.ads.Appodeal.resetForTests();
        AppUtils.rewardedAd = null;
        clickText(draw, "Да");
        expectMessage("У вас недостаточно монет для покупки цвета");
        clickText(draw, "Закрыть");
        // the bought colours edited: the first moved to the right, saved on the server
        colourCell(draw, 11).performClick();
        expectMessage(m -> m.startsWith("Вы можете редактировать купленные цвета"));
        passTime(100);
        // The editor row's first child holds the cells; child 1 of the first cell is the one a
        // press selects before it is moved with "→".
        ViewGroup firstEdited = (ViewGroup) ((ViewGroup) ((ViewGroup) draw.findViewById(R.id.ll_color_buttons2)).getChildAt(0)).getChildAt(0);
        firstEdited.getChildAt(1).performClick();
        clickText(draw, "→");
        clickText(draw, "Готово");
        clickInDialog(R.id.EditColors_OkButtonExit2);
        expectToast("Вы успешно отредактировали цвета");
        // After the first colour moves right, the server list is reversed.
        assertEquals(second + "," + first, server.user("PAINTER").colors);
        // in training the free palette gives any colour, no coins asked
        clickText(draw, "Назад");
        clickInDialog(R.id.btnConfirm);
        ActivityMenu menu = next(ActivityMenu.class);
        click(menu, R.id.buttonCreate);
        clickText(menu, "Тренировка");
        ActivityDraw training = next(ActivityDraw.class);
        passTime(100);
        // In training, cell 0 opens the free palette (inf2) instead of the buy dialog.
        colourCell(training, 0).performClick();
        assertEquals(View.VISIBLE, training.findViewById(R.id.inf2).getVisibility());
        int free = turnWheel(training, 2.5);
        clickText(training, "Да");
        drag(training.findViewById(R.id.ClearCanvas), 0.2f, 0.2f, 0.5f, 0.5f, 0.5f, 0.5f);
        assertEquals(free, ((CanvasView) training.findViewById(R.id.ClearCanvas)).getPaintingHistory().strokes.get(1).getColor());
        // The coins stay at 7: the free colour costs nothing.
        assertEquals(7, server.user("PAINTER").coins);
    }

    @Test
    public void emptyCanvasIsRefusedAndADrawingIsSavedKeptOnLeavingAndShared() throws java.io.IOException {
        ActivityDraw draw = drawScreen("KEEPER");
        CanvasView canvas = draw.findViewById(R.id.ClearCanvas);
        // an empty canvas is not sent
        clickText(draw, "Отправить");
        // This confirms the send; the refusal message follows.
        clickInDialog(R.id.OkButtonExit2);
        expectMessage("Вы не можете отправлять пустой холст, нарисуйте загаданное слово или выйдите назад без отправки рисунка");
        // The game's pending entry at index 1 stays "draw", so the empty canvas did not end the
        // turn.
        assertEquals("draw", server.games().get(0).pending.get(1));
        // saved on the device
        drag(canvas, 0.2f, 0.2f, 0.5f, 0.5f, 0.5f, 0.5f);
        clickText(draw, "В галерею");
        expectToast("Рисунок успешно сохранен на устройстве");
        // leaving for the menu keeps the drawing on the device; the game opens with it again
        drag(canvas, 0.2f, 0.8f, 0.5f, 0.5f, 0.5f, 0.5f);
        // The serialized form is taken before leaving so the reopened canvas can be compared with
        // it exactly.
        String drawn = canvas.getPaintingHistory().serialize();
        clickText(draw, "Назад");
        assertEquals("Вы действительно хотите выйти в меню? Рисунок сохранится на устройстве.", dialogText(R.id.atvText));
        clickInDialog(R.id.btnConfirm);
        ActivityMenu menu = next(ActivityMenu.class);
        waitUntil("the game list", () -> findText(menu.getWindow().getDecorView(), "Подбор соперника") != null);
        clickText(menu, "Подбор соперника");
        ActivityDraw again = next(ActivityDraw.class);
        CanvasView kept = again.findViewById(R.id.ClearCanvas);
        // The kept drawing holds 3 segments: the first entry plus the two strokes drawn before
        // leaving.
        waitUntil("the kept drawing", () -> kept.getPaintingHistory().segments.size() == 3);
        assertEquals(drawn, kept.getPaintingHistory().serialize());
        // sharing: the chooser with the picture as a PNG through the app's file provider
        passTime(3000);
        clickText(again, "Поделиться");
        // The share button starts a chooser rather than a share activity directly, so the
        // ACTION_SEND intent is read from inside it.
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        android.net.Uri png = share.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("content://com.garbevan.artduel.com.garbevan.artduel.fileprovider/images/image.png", png.toString());
        byte[] file = java.nio.file.Files.readAllBytes(new java.io.File(again.getCacheDir(), "images/image.png").toPath());
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare as text with the
        // PNG signature's start, 0x89 followed by "PNG".
        assertEquals("\u0089PNG", new String(file, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT).startsWith("Смотри как я нарисовал слово"));
    }

    @Test
    public void eventDrawingIsSentAndRefusedOnceItsWordIsNoLongerTheEvents() {
        clickText(openEvent(register("EVENTER", "secret1")), "Участвовать");
        ActivityDraw draw = next(ActivityDraw.class);
        passTime(3000);
        drag(draw.findViewById(R.id.ClearCanvas), 0.2f, 0.2f, 0.5f, 0.5f, 0.5f, 0.5f);
        // a new day came with another word: refused
        server.days = 1;
        clickText(draw, "Отправить");
        clickInDialog(R.id.OkButtonExit4);
        expectMessage("Проверьте, пожалуйста, правильность написания слова");
        assertTrue(server.pictures().isEmpty());
        // sent on the day of its word, it is in the event and the event window opens
        server.days = 0;
        passTime(3000);
        clickText(draw, "Отправить");
        clickInDialog(R.id.OkButtonExit4);
        next(ActivityRoll.class);
        // Sent with the server back on day 0, the picture's eventDay is today's date in ISO form.
        assertEquals(java.time.LocalDate.now().toString(), server.pictures().get(0).eventDay);
    }

    // ---- helpers

    /** From the app's start: a new player's random game, the first word picked: the drawing screen. */
    private ActivityDraw drawScreen(String login) {
        // Every test goes through this path: a new account, "Случайный соперник", then the first
        // offered word. The returned screen has had 3 s of simulated time pass.
        ActivityMenu menu = register(login, "secret1");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        click(next(ActivityWord.class), R.id.word_activity_home);
        ActivityDraw draw = next(ActivityDraw.class);
        passTime(3000);
        return draw;
    }

    /** A finger put on the view at the first point (fractions of its size), moved through the others, lifted. */
    private void drag(View view, float... xy) {
        // One down time is shared by every event, and the event times step 10 ms apart.
        long t = SystemClock.uptimeMillis();
        // Integer division ignores a trailing odd value, so only whole (x, y) pairs count.
        int n = xy.length / 2;
        // Running max(n, 2) times gives one pair a DOWN and an UP at the same spot. For three
        // pairs the events are DOWN p0, MOVE p1, UP p2, so the last pair is always the lift point.
        for (int i = 0; i < Math.max(n, 2); i++) {
            // k clamps the index to the last pair, which is reused only in the single-pair case.
            int k = Math.min(i, n - 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == Math.max(n, 2) - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + 10L * i, action, view.getWidth() * xy[2 * k], view.getHeight() * xy[2 * k + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        passTime(50);
    }

    /** The button of the i-th cell of the colour row, as a finger meets it (the top one of the cell). */
    private View colourCell(ActivityDraw draw, int i) {
        ViewGroup cell = (ViewGroup) ((LinearLayout) draw.findViewById(R.id.ll_color_buttons)).getChildAt(i);
        // The last child is drawn on top of the cell, so it is the one a finger's touch reaches.
        return cell.getChildAt(cell.getChildCount() - 1);
    }

    /** A finger on the colour wheel turns it to the angle (radians); returns the colour the preview then shows. */
    private int turnWheel(ActivityDraw draw, double angle) {
        View picker = draw.findViewById(R.id.picker);
        // c serves as both x and y of the centre, so the wheel's centre sits at (c, c) inside the
        // square of the picker's smaller side.
        float c = Math.min(picker.getWidth(), picker.getHeight()) / 2f;
        // The touch radius stays 18 dp inside the edge, so the finger lands on the ring rather
        // than outside it.
        float r = c - 18 * picker.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // DOWN starts at angle 0, the rightmost point; MOVE and UP go to the given angle. Screen y
        // grows downward, so positive radians turn clockwise. For example, 1.0 lands at (c +
        // 0.54r, c + 0.84r).
        float[][] points = {{c + r, c}, {c + r * (float) Math.cos(angle), c + r * (float) Math.sin(angle)}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Min(i, 1) makes the MOVE and the UP share the second point.
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i], points[Math.min(i, 1)][0], points[Math.min(i, 1)][1], 0);
            picker.dispatchTouchEvent(e);
            e.recycle();
        }
        // The colour is read from the preview after the wheel has handled the lift, so it is the
        // one a confirmation would buy.
        return ((android.graphics.drawable.ColorDrawable) draw.findViewById(R.id.imageView).getBackground()).getColor();
    }

    /** Two fingers on the view, at x1 and x2 (fractions of its width) on the middle line, spread to x3 and x4. */
    private void pinch(View view, float x1, float x2, float x3, float x4) {
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth();
        touch(view, t, MotionEvent.ACTION_DOWN, w * x1);
        // The pointer index 1 shifted into the action marks the second finger as the one going
        // down; the same is done for its lift.
        touch(view, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * x1, w * x2);
        // Both fingers move in a single MOVE event, from x1/x2 straight to x3/x4.
        touch(view, t, MotionEvent.ACTION_MOVE, w * x3, w * x4);
        touch(view, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * x3, w * x4);
        touch(view, t, MotionEvent.ACTION_UP, w * x3);
    }

    private void touch(View view, long t, int action, float... xs) {
        // Pointer ids run 0..n-1, matching the pointer index pinch encodes into the action.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // All pointers share the view's vertical middle, so only x changes during a pinch.
            coords[i].y = view.getHeight() / 2f;
        }
        // The trailing arguments set metaState and buttonState to 0, x/y precision to 1, and
        // device id, edge flags, source and flags to 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private String dialogText(int id) {
        // Dialog(id) locates the dialog holding the view; String.valueOf turns the view's
        // CharSequence into a String for assertEquals.
        return String.valueOf(((android.widget.TextView) dialog(id).findViewById(id)).getText());
    }

    private static List<CanvasView.CanvasMode> modes(DrawingDocument doc) {
        List<CanvasView.CanvasMode> modes = new ArrayList<>();
        // Starting at 1 skips the entry the document has before any stroke.
        for (int i = 1; i < doc.strokes.size(); i++) modes.add(doc.strokes.get(i).getMode());
        return modes;
    }
}
