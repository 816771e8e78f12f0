package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class RoundTest extends AppTest {

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void stroke(CanvasView canvas) {
        long t = SystemClock.uptimeMillis();
        int w = canvas.getWidth(), h = canvas.getHeight();
        System.out.println("CANVAS " + w + "x" + h);
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4f, h / 4f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w / 2f, h / 2f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 3 / 4f, h / 2f, 0));
    }

    void dialogClick(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void roundGoesRound() {
        ActivityMenu menu = register("ARTIST", "pw1");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        ActivityWord wordScreen = next(ActivityWord.class);
        String word = ((TextView) wordScreen.findViewById(R.id.word_activity_text_select)).getText().toString();
        click(wordScreen, R.id.word_activity_home);
        ActivityDraw draw = next(ActivityDraw.class);
        assertEquals(word, server.games().get(0).word);
        stroke(draw.findViewById(R.id.ClearCanvas));
        idle(3000);
        clickText(draw, "Отправить");
        dialogClick(R.id.OkButtonExit2);
        next(ActivityMenu.class);
        System.out.println("PIC " + server.games().get(0).picture.length());

        AppUtils.setUser(RuntimeEnvironment.getApplication(), "");
        menu = register("GUESSER", "pw2");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        ActivityTextDraw guess = next(ActivityTextDraw.class);
        for (int i = 0; i < 100; i++) idle(100);
        LinearLayout root = guess.findViewById(R.id.word_root);
        System.out.println("ROOT children " + root.getChildCount() + " word " + word);
    }
}
