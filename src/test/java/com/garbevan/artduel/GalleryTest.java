package com.garbevan.artduel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GalleryTest extends AppTest {

    @Test
    public void probe() {
        ActivityMenu menu = register("PAINTER1", "secret1");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        ActivityWord word = next(ActivityWord.class);
        click(word, R.id.word_activity_home);
        System.out.println("msg: " + lastMessage());
        ActivityDraw draw = next(ActivityDraw.class);
        CanvasView canvas = draw.findViewById(R.id.ClearCanvas);
        System.out.println("canvas " + canvas.getWidth() + "x" + canvas.getHeight());
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        clickText(draw, "Отправить");
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) d.findViewById(R.id.cb_advice_dlg)).setChecked(true);
        d.findViewById(R.id.OkButtonExit2).performClick();
        next(ActivityMenu.class);
        System.out.println("pics: " + server.pictures().size() + " gallery=" + server.pictures().get(0).gallery);
    }
}
