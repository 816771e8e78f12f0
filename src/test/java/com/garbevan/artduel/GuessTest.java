/*
 * Robolectric tests that drive the guessing screen end to end against the server object of the
 * base class. A first account registers and sends a three-stroke drawing through the drawing
 * screen; its account is then forgotten, and a second account opens that game as a random guess or
 * as an offline game. The helpers read the screen's view tree directly: answer cells come from the
 * first child of word_root, letter buttons from its third and fourth children, and replay states
 * from where the flying brush sits against the canvas width. Time is moved on explicitly with
 * passTime and waitUntil, so every check that follows an animation first advances the clock.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** The guessing screen: the replay, the letters, the hints, giving up; the offline game. */
public class GuessTest extends AppTest {

    @Before
    public void quietMenu() {   // else the menu asks for notifications and offers its video in between
        // Granted on the application shadow before any screen starts, so the menu's permission
        // check finds notifications already allowed.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // A static flag on AppUtils, so it stays set across every activity this test opens.
        AppUtils.rewardDialogShown = true;
    }

    /**
     * Native graphics give real view widths and real Paint text measurement, which the letter-fit
     * check further down depends on.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // letters measured as drawn
    public void answeringReplaysPlacesLettersHintsEarnsCoinsAndGivesUp() {
        // The drawer's game is the first and only one on the server; its word is read before the
        // account switch so the test can spell it, its reverse and its first letter.
        drawThreeStrokes("DRAWER");
        String word = server.games().get(0).word;
        forgetAccount();
        ActivityMenu menu = register("GUESSER", "secret2");
        // Three coins are chosen so the 2-coin hint leaves 1, the second hint is then
        // unaffordable, and the 5-coin video brings the balance to 6.
        server.user("GUESSER").coins = 3;
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        ActivityTextDraw guess = next(ActivityTextDraw.class);
        focus(guess);
        // the opponent's drawing is replayed stroke by stroke: the brush is on the left one, then on the right
        // one, and gone with the last one; then the "don't know" button turns from red to blue
        assertEquals(R.drawable.roundbutton_red, background(guess, R.id.btn_ready));
        // replay() advances time itself while it samples the brush, so the replay is consumed here
        // and only its distinct successive places are compared.
        assertEquals(List.of("L", "R", "-"), replay(guess));
        waitUntil("the end of the replay", () -> {
            passTime(10);
            return background(guess, R.id.btn_ready) == R.drawable.roundbutton_blue;
        });
        // each letter shows whole on its button; it goes into the first free cell and back on a tap on the cell
        for (Button b : letterButtons(guess)) assertTrue(b.getText() + " cut", b.getWidth() - b.getTotalPaddingLeft() - b.getTotalPaddingRight() >= b.getPaint().measureText(b.getText().toString()));
        List<TextView> cells = cells(guess);
        spell(guess, word.substring(0, 1));
        assertEquals(word.substring(0, 1), cells.get(0).getText().toString());
        cells.get(0).performClick();
        // 400 ms lets the letter travel back to its button before the cell is read.
        passTime(400);
        assertEquals("", cells.get(0).getText().toString());
        // All 14 letter buttons are visible again once the only placed letter went back.
        assertEquals(14, visibleLetters(guess));
        // a full wrong word is not taken
        spell(guess, new StringBuilder(word).reverse().toString());
        passTime(1000);
        assertEquals(word.substring(0, 1), cells.get(cells.size() - 1).getText().toString());
        // The third pending entry of the game on the server is still "answer", so the refused word
        // was not sent as a guess.
        assertEquals("answer", server.games().get(0).pending.get(2));
        // the letters not in the word are removed for 2 coins
        click(guess, R.id.btn_hint);
        assertEquals("Вы действительно хотите удалить лишние буквы за 2 монеты?", dialogText(R.id.atvText));
        clickInDialog(R.id.btnConfirm);
        // After the paid hint the visible letter buttons equal the word length, and the cells are
        // emptied as well.
        assertEquals(word.length(), visibleLetters(guess));
        assertEquals("", cells.get(0).getText().toString());
        // The charge reaches the server asynchronously, hence the wait: 3 − 2 = 1.
        waitUntil("the paid hint", () -> server.user("GUESSER").coins == 1);
        // short of coins for the hint, a video gives 5
        click(guess, R.id.btn_hint);
        assertEquals("У вас недостаточно монет для использования подсказки", dialogText(R.id.tv_for_advice789));
        clickInDialog(R.id.BuyCoinsYes10);
        // The reward toast and coins are checked only after the screen has been paused and
        // resumed, as around a played video.
        pauseAndResume(guess);
        expectToast("Вы получили \"5\" монет");
        // 1 coin left after the hint plus 5 for the video gives 6.
        assertEquals(6, server.user("GUESSER").coins);
        // giving up ends the round as not guessed; the result offers the shop
        clickText(guess, "Не знаю");
        assertEquals("Вы действительно хотите сдаться?", dialogText(R.id.atvText));
        clickInDialog(R.id.btnConfirm);
        waitForScreen("the result");
        ActivityResult result = next(ActivityResult.class);
        assertEquals("Вы не угадали слово \"" + word + "\"", text(result, R.id.result_my));
        // After giving up, the third pending entry becomes "words" and the game is not marked
        // complete.
        assertEquals("words", server.games().get(0).pending.get(2));
        assertEquals(false, server.games().get(0).complete);
        click(result, R.id.buy_coins_button);
        next(ActivityBuy.class);
    }

    @Test
    public void offlineGameSkipsTheReplayKeepsProgressSkipsForCoinsAndGoesOn() {
        // The drawer's game is the only stored drawing, so it is the picture the offline mode
        // serves; the result screen later names its word and author.
        drawThreeStrokes("DRAWER");
        String word = server.games().get(0).word;
        forgetAccount();
        ActivityMenu menu = register("SOLO", "secret2");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Офлайн игра");
        ActivityTextDraw offline = next(ActivityTextDraw.class);
        focus(offline);
        // "don't know" during the replay ends it at once: the whole drawing, the brush gone
        assertEquals(R.drawable.roundbutton_red, background(offline, R.id.btn_ready));
        // The first tap only cuts the replay short: the brush hides at once and the button turns
        // blue 50 ms later.
        clickText(offline, "Не знаю");
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.fly_img).getVisibility());
        passTime(50);
        assertEquals(R.drawable.roundbutton_blue, background(offline, R.id.btn_ready));
        // leaving for the menu keeps the letters of this drawing for the next time
        String letters = letters(offline);
        spell(offline, word.substring(0, 1));
        clickText(offline, "Меню");
        menu = next(ActivityMenu.class);
        click(menu, R.id.buttonCreate);
        clickText(menu, "Офлайн игра");
        offline = next(ActivityTextDraw.class);
        focus(offline);
        assertEquals(letters, letters(offline));
        // skipped for 10 coins: the offline result
        clickText(offline, "Не знаю");
        clickText(offline, "Не знаю");
        assertEquals("Вы действительно хотите пропустить ход за 10 монет?", dialogText(R.id.atvText));
        clickInDialog(R.id.btnConfirm);
        ActivityResultOffline result = next(ActivityResultOffline.class);
        // A new account starts with 100 coins; skipping costs 10, leaving 90.
        assertEquals(90, server.user("SOLO").coins);
        assertEquals("Слово пропущено", text(result, R.id.tvOfflineResult));
        assertEquals("Слово: " + word, text(result, R.id.tvOfflineWord));
        assertEquals("Автор рисунка: DRAWER", text(result, R.id.tvOfflineAuthor));
        assertEquals("Монеты: 90", text(result, R.id.tvOfflineCoins));
        // the next drawing, guessed this time; then the menu
        clickText(result, "Следующий рисунок");
        offline = next(ActivityTextDraw.class);
        focus(offline);
        // The same stored drawing is served again, and spelling its whole word ends the round
        // without any button, hence the wait for the result screen.
        spell(offline, word);
        waitForScreen("the offline result");
        result = next(ActivityResultOffline.class);
        assertEquals("Вы угадали!", text(result, R.id.tvOfflineResult));
        clickText(result, "В меню");
        next(ActivityMenu.class);
    }

    // ---- helpers

    // the drawer registers and sends a drawing of three strokes: lines down on the left, on the right, in the middle
    private void drawThreeStrokes(String drawer) {
        ActivityMenu menu = register(drawer, "secret1");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        // The word screen's word_activity_home button leads on to the drawing screen, which the
        // next line expects.
        click(next(ActivityWord.class), R.id.word_activity_home);
        ActivityDraw draw = next(ActivityDraw.class);
        CanvasView canvas = draw.findViewById(R.id.ClearCanvas);
        // Strokes at 0.2, 0.8 and 0.5 of the canvas width; replay() sees the brush within 0.1 of a
        // width of 0.2 or 0.8, so the middle stroke yields no L or R.
        for (float x : new float[] {0.2f, 0.8f, 0.5f}) {
            long t = SystemClock.uptimeMillis();
            // Seven events per stroke: down at i=0, moves at 1..5, up at 6, with y going from 0.2
            // to 0.8 of the height in steps of 0.1 and event times t..t+6 ms.
            for (int i = 0; i <= 6; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, canvas.getWidth() * x, canvas.getHeight() * (0.2f + 0.1f * i), 0));
            }
        }
        passTime(3000);
        clickText(draw, "Отправить");
        // The send is confirmed in its dialog before the menu comes back.
        clickInDialog(R.id.OkButtonExit2);
        next(ActivityMenu.class);
    }

    // where the flying brush is while the replay runs, each place once: on the left stroke (L), on the right one
    // (R), gone (-)
    private List<String> replay(ActivityTextDraw screen) {
        View brush = screen.findViewById(R.id.fly_img);
        float w = screen.findViewById(R.id.drawing_canvas).getWidth();
        List<String> states = new ArrayList<>();
        // At most 300 polls of 10 ms, about 3 s of screen time, and it stops as soon as the brush
        // is gone.
        for (int i = 0; i < 300 && !states.contains("-"); i++) {
            float x = brush.getX();
            // Example with w = 1000: x = 230 gives |230 − 200| = 30 < 100, so "L"; x = 500 is over
            // 100 from both 200 and 800, so "" and nothing is recorded.
            String state = brush.getVisibility() != View.VISIBLE ? "-" : Math.abs(x - 0.2f * w) < 0.1f * w ? "L"
                    : Math.abs(x - 0.8f * w) < 0.1f * w ? "R" : "";
            // Repeats of the last recorded place are dropped, so L, L, R, R records L, R; an empty
            // state is skipped, so L, "", L still records one L.
            if (!state.isEmpty() && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) states.add(state);
            passTime(10);
        }
        return states;
    }

    private static int background(ActivityTextDraw screen, int id) {
        // The shadow reports which drawable resource the background was created from, so it
        // compares directly with R.drawable constants.
        return Shadows.shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    // the answer cells, in order (the first row of the word area)
    private static List<TextView> cells(ActivityTextDraw screen) {
        List<TextView> cells = new ArrayList<>();
        // The first child of word_root holds the rows of answer cells; within each row every
        // TextView child is a cell, in row order then child order.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.word_root)).getChildAt(0);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof TextView) cells.add((TextView) row.getChildAt(i));
            }
        }
        return cells;
    }

    // the letters of the 14 letter buttons, in order, and how many are still shown
    private static String letters(ActivityTextDraw screen) {
        StringBuilder s = new StringBuilder();
        for (Button b : letterButtons(screen)) s.append(b.getText());
        return s.toString();
    }

    private static int visibleLetters(ActivityTextDraw screen) {
        int n = 0;
        // Counts VISIBLE buttons; INVISIBLE and GONE both count as removed.
        for (Button b : letterButtons(screen)) if (b.getVisibility() == View.VISIBLE) n++;
        return n;
    }

    private static List<Button> letterButtons(ActivityTextDraw screen) {
        List<Button> buttons = new ArrayList<>();
        ViewGroup root = screen.findViewById(R.id.word_root);
        // Rows 2 and 3 of word_root hold the letter buttons; every child there must be a Button
        // for the cast, and only buttons with one-character text are kept.
        for (int r = 2; r <= 3; r++) {
            ViewGroup row = (ViewGroup) root.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                Button b = (Button) row.getChildAt(i);
                if (b.getText().length() == 1) buttons.add(b);
            }
        }
        return buttons;
    }

    private String dialogText(int id) {
        // The dialog that holds the view is found first, then the view's text; String.valueOf
        // turns a null text into "null".
        return String.valueOf(((TextView) dialog(id).findViewById(id)).getText());
    }
}
