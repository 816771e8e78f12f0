/*
 * Plays the game's screens through a full round between two accounts and through the tutorial
 * practice, checking what the screens show and what the shared test server records. Each test
 * signs in with the inherited helpers, taps views by id or by text, and moves on with next() to
 * the screen it expects. It then reads server.games(), pictures(), user() and log() to confirm the
 * effect of each step. When a test switches players on the one device, it calls forgetAccount()
 * before the next register or signIn. Before every test, the setup grants the notification
 * permission and marks the reward dialog as shown, so the menu does not break into the flows.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

import standin.StandInServer;

/** A round of the game between two registered players: words, drawing, guessing, result, the next round. */
public class RoundTest extends AppTest {

    @Before
    public void quietMenu() {   // else the menu asks for notifications and offers its video in between
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The flag is a static field, so it stays set for every screen the test opens after this
        // point.
        AppUtils.rewardDialogShown = true;
    }

    @Test
    public void roundGoesRoundBetweenTwoPlayers() throws java.io.IOException {
        // the drawer picks the first of the three words; the server records it, the drawing screen shows it
        ActivityMenu menu = register("ARTIST", "secret1");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        ActivityWord words = next(ActivityWord.class);
        String word = text(words, R.id.word_activity_text_select);
        // The server keeps the offered words in order, so the first of them has to be the one in
        // the first selection slot.
        assertEquals(server.games().get(0).words.get(0).word, word);
        click(words, R.id.word_activity_home);
        ActivityDraw draw = next(ActivityDraw.class);
        // The chosen word is checked against the game only after confirming, so this also shows
        // that the choice reached the server and not just the screen.
        assertEquals(word, server.games().get(0).word);
        // The word is shown in straight double quotes, so a word W appears as "W".
        assertEquals("\"" + word + "\"", text(draw, R.id.tv_game_word));
        // a stroke by touch, sent with the save box ticked: it waits for the opponent and is in the gallery
        drawStroke(draw.findViewById(R.id.ClearCanvas));
        // Three seconds of test time pass between the stroke and the send, the same as in every
        // drawing flow below.
        passTime(3000);
        clickText(draw, "Отправить");
        ((CheckBox) dialog(R.id.cb_advice_dlg).findViewById(R.id.cb_advice_dlg)).setChecked(true);
        // The save box was ticked before OK, which is why the picture is expected in the gallery a
        // few lines below.
        clickInDialog(R.id.OkButtonExit2);
        next(ActivityMenu.class);
        StandInServer.Game game = server.games().get(0);
        // The pending map has exactly one entry, key 0 with "answer", so the game now waits on the
        // answer; any other entry would fail the equality.
        assertEquals(Map.of(0, "answer"), game.pending);
        // The picture stored on the game and the first stored picture must be equal, which ties
        // the gallery entry to this round's drawing.
        assertEquals(game.picture, server.pictures().get(0).picture);
        assertTrue(server.pictures().get(0).gallery);
        // the stroke ends where the finger lifted (at 4/5 of the width, 1/3 of the height of the 200x200 drawing)
        assertTrue(AppUtils.decompressFromBase64(game.picture).endsWith(" L160,66.67 \n"));

        // the guesser joins with a random game, guesses the word from the replay and sees the result
        forgetAccount();
        // With the drawer's account forgotten, the same device registers the second account. It
        // then asks for a random opponent and lands straight on the guessing screen of the waiting
        // game.
        menu = register("GUESSER", "secret2");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        ActivityTextDraw guess = next(ActivityTextDraw.class);
        // The guessing screen gets focus before the letters are typed into it.
        focus(guess);
        spell(guess, word);
        waitForScreen("the result");
        ActivityResult result = next(ActivityResult.class);
        // The reward equals the word's length: a six-letter word shows +6 and takes both accounts
        // from 100 to 106 coins.
        int coins = word.length();
        assertEquals("Если вам понравился рисунок,\nпоставьте лайк:", text(result, R.id.result));
        assertEquals("+" + coins, text(result, R.id.add_coins));
        assertEquals("ARTIST", text(result, R.id.result_opponent_name));
        // This is the same game object fetched after the send, so the server updates its complete
        // flag in place.
        assertTrue(game.complete);
        assertEquals(100 + coins, server.user("GUESSER").coins);
        assertEquals(100 + coins, server.user("ARTIST").coins);

        // a like needs a rating of 30; a complaint about the opponent reaches the server
        click(result, R.id.like_button);
        // A newly registered account has a rating below 30, so the like is refused and the button
        // is hidden.
        expectToast("лайк отклонен, нужен рейтинг 30 и больше");
        assertEquals(View.INVISIBLE, result.findViewById(R.id.like_button).getVisibility());
        click(result, R.id.alert_button);
        clickText(result, "Пишет слово вместо рисунка");
        expectToast("Жалоба успешно отправлена");
        // The complaint is the first logged entry, and of its three flags only writer is true,
        // matching the reason chosen.
        assertEquals("alertuser 2 1 game 1 writer true nik false censure false", server.log().get(0));
        // a video triples the round's coins
        click(result, R.id.add_coins_button);
        // The activity is paused and resumed to stand for watching the video; the tripled sum is
        // credited only after the resume, e.g. a six-letter word shows +18 and the guesser ends at
        // 118.
        pauseAndResume(result);
        waitUntil("the tripled coins", () -> ("+" + coins * 3).equals(text(result, R.id.add_coins)));
        assertEquals(100 + coins * 3, server.user("GUESSER").coins);

        // the next move of the guesser is to choose the next round's word
        clickText(result, "Продолжить");
        // Continuing makes the guesser the drawer of the next round, so the word screen again
        // shows the first of the newly offered words.
        words = next(ActivityWord.class);
        assertEquals(server.games().get(0).words.get(0).word, text(words, R.id.word_activity_text_select));
        // The guesser's next move is recorded under key 2 of the same pending map.
        assertEquals("words", game.pending.get(2));

        // the drawer opens the game and watches the letters of the answer fly in; then the menu
        forgetAccount();
        // The drawer's account already exists, so it signs in rather than registering.
        ActivityMenu drawerMenu = signIn("ARTIST", "secret1");
        // The game list fills in asynchronously, so the test waits until the opponent's name is on
        // screen before tapping it.
        waitUntil("the game list", () -> findText(drawerMenu.getWindow().getDecorView(), "GUESSER") != null);
        clickText(drawerMenu, "GUESSER");
        // For the drawer, the guessing screen replays the opponent's answer and then moves on to
        // the result on its own.
        focus(next(ActivityTextDraw.class));
        waitForScreen("the watched result");
        ActivityResult watched = next(ActivityResult.class);
        // The watched result names the word the opponent guessed, in quotes.
        assertEquals("Соперник угадал слово \"" + word + "\"", text(watched, R.id.result_opponent));
        clickText(watched, "Меню");
        next(ActivityMenu.class);
    }

    @Test
    public void practiceGoesRoundAndEndsInTheSettings() {
        // The practice begins from the settings help, not from the menu's game creation.
        ActivityWord words = startTutorial(register("PUPIL", "secret1"));
        // the simulated search for an opponent
        clickInDialog(R.id.word_dialog_button_proceed);
        android.app.Dialog help = dialog(R.id.word_dialog_opponent_text2);
        assertEquals("Подбор второго игрока", text(help, R.id.word_dialog_opponent_text2));
        // The cancel button appears only once the search reports an opponent, so the text is
        // checked after waiting for it.
        waitUntil("the opponent", () -> help.findViewById(R.id.word_dialog_button_cancel).getVisibility() == View.VISIBLE);
        assertEquals("Соперник подобран", text(help, R.id.word_dialog_opponent_text2));
        clickInDialog(R.id.word_dialog_button_cancel);
        // Closing the dialog shows the simulated opponent on the word screen.
        assertEquals(View.VISIBLE, words.findViewById(R.id.word_activity_text_opponent2).getVisibility());
        // the practice word is drawn and handed to the guessing screen, where the "opponent" answers it
        click(words, R.id.word_activity_home);
        ActivityDraw draw = next(ActivityDraw.class);
        // The practice always offers the same fixed word.
        assertEquals("\"солнце\"", text(draw, R.id.tv_game_word));
        drawStroke(draw.findViewById(R.id.ClearCanvas));
        passTime(3000);
        clickText(draw, "Отправить");
        // In practice the send is confirmed with btnConfirm instead of the advice dialog used in a
        // real round.
        clickInDialog(R.id.btnConfirm);
        ActivityTextDraw watch = next(ActivityTextDraw.class);
        focus(watch);
        // The first waiting dialog is for the opponent's answer to this drawing.
        continueFromWaiting("Соперник ответил по вашему рисунку");
        waitForScreen("the practice result");
        ActivityResult result = next(ActivityResult.class);
        // The practice result offers a replay of the opponent's answer.
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_watch).getVisibility());
        // then the player guesses the tutorial drawing and finishes the practice
        clickText(result, "Продолжить");
        ActivityTextDraw guess = next(ActivityTextDraw.class);
        focus(guess);
        // The second waiting dialog hands the player the tutorial drawing to guess.
        continueFromWaiting("Соперник нарисовал вам слово, пора угадывать");
        // The tutorial drawing always has the same fixed answer.
        spell(guess, "ПЕРО");
        waitForScreen("the practice result");
        result = next(ActivityResult.class);
        assertEquals("Обучение завершено", text(result, R.id.result));
        clickText(result, "Продолжить");
        next(ActivitySettings.class);
        // The whole practice runs without creating any game on the server.
        assertTrue(server.games().isEmpty());
    }

    @Test
    public void practiceStopsOnEachOfItsScreens() {
        // Back asks "stop the practice?", and yes leads to the settings
        ActivityWord words = startTutorial(register("PUPIL", "secret1"));
        // Each stop lands on an already opened settings screen, so the next practice starts from
        // there with null.
        stopPractice(words);
        words = startTutorial(null);
        click(words, R.id.word_activity_home);
        // The second stop is from the drawing screen, reached by accepting the practice word.
        stopPractice(next(ActivityDraw.class));
        ActivityTextDraw watch = practiceDrawingSent();
        // This stops from the watching screen right after the drawing is sent.
        stopPractice(watch);
        watch = practiceDrawingSent();
        focus(watch);
        continueFromWaiting("Соперник ответил по вашему рисунку");
        waitForScreen("the practice result");
        // The last stop is from the practice result screen.
        stopPractice(next(ActivityResult.class));
    }

    @Test
    public void wordScreenShowsMeaningsSwapsWordsAndLeaves() {
        ActivityMenu menu = register("WORDY", "secret1");
        // Three coins are exactly enough for one paid swap (3 − 2 = 1), and the 1 left makes the
        // second paid swap fail.
        server.user("WORDY").coins = 3;
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        // to the menu, and back to the game waiting for its word
        clickText(next(ActivityWord.class), "Меню");
        // Leaving to the menu keeps the game, which is listed as searching for an opponent until
        // its word is chosen.
        ActivityMenu again = next(ActivityMenu.class);
        waitUntil("the game list", () -> findText(again.getWindow().getDecorView(), "Подбор соперника") != null);
        clickText(again, "Подбор соперника");
        ActivityWord words = next(ActivityWord.class);
        // a word's meaning
        clickText(words, "?");
        // The meaning shown is the description the server holds for its third offered word.
        expectMessage(server.games().get(0).words.get(2).descript);
        // three other words for 2 coins; with fewer than 2 coins, its message
        String shown = shownWords(words);
        // The first slot is compared as a whole; if the new words happened to match the old ones,
        // the wait would time out.
        clickText(words, "Другие слова за 2 монеты");
        waitUntil("the new words", () -> !shown.equals(shownWords(words)));
        // Both the server balance and the coin counter on the screen must show the 1 coin left.
        assertEquals(1, server.user("WORDY").coins);
        assertEquals("1", text(words, R.id.word_activity_text_client_coins));
        clickText(words, "Другие слова за 2 монеты");
        // With 1 coin the swap is refused by a message, and the words stay unchanged.
        expectMessage("У вас недостаточно монет для смены слов.");
        // three other words for a rewarded video
        String paid = shownWords(words);
        // The swap for a video completes only after the pause and resume that stand for watching
        // it.
        clickText(words, "Другие слова за видео");
        pauseAndResume(words);
        waitUntil("the words for the video", () -> !paid.equals(shownWords(words)));
        // A video swap costs nothing, so the balance stays at 1.
        assertEquals(1, server.user("WORDY").coins);
        // the shop
        clickText(words, "Купить");
        // Tapping "Купить" leads to the shop screen.
        next(ActivityBuy.class);
    }

    @Test
    public void experiencedGuesserLikesTheDrawingAndDeletesTheGameWithItsAuthor() {
        // The artist sends a drawing without ticking the gallery box.
        drawAndSend(register("ARTIST", "secret1"), false);
        String word = server.games().get(0).word;
        forgetAccount();
        register("EXPERT", "secret2");
        // The rating is changed on the server after registration, so the app is restarted to sign
        // in again and pick it up.
        server.user("EXPERT").rating = 600;
        ActivityMenu menu = restart();
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        // A random game for the expert joins the artist's waiting game.
        ActivityTextDraw guess = next(ActivityTextDraw.class);
        focus(guess);
        spell(guess, word);
        waitForScreen("the result");
        ActivityResult result = next(ActivityResult.class);
        // with a rating of 30 or more the like reaches the author
        click(result, R.id.like_button);
        // With a rating of 600, at or above 30, the like is accepted.
        expectToast("лайк добавлен автору");
        // The like reaches the server later, so the test waits for the author's count to become 1.
        waitUntil("the like", () -> server.user("ARTIST").likes == 1);
        // above a rating of 500 the game can be deleted with its author going to the black list
        click(result, R.id.delete_game_result);
        // The delete dialog shows the black-list option for this rating.
        android.app.Dialog dialog = dialog(R.id.linearLayoutIsBlacked);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearLayoutIsBlacked).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.checkboxIsBlack)).setChecked(true);
        clickInDialog(R.id.yes_delete_button);
        next(ActivityMenu.class);
        // Deleting removes the only game from the server.
        assertTrue(server.games().isEmpty());
        // The artist registered first, and its id, 1, is the one expected in the expert's black
        // list.
        assertEquals(java.util.Set.of(1), server.user("EXPERT").blackList);
    }

    private String shownWords(ActivityWord words) {
        // The three slots are joined into one string, so a change in any of them counts as new
        // words.
        return text(words, R.id.word_activity_text_select) + text(words, R.id.word_activity_text_select2)
                + text(words, R.id.word_activity_text_select3);
    }

    // from the menu (or, given null, from the settings screen just opened): settings, help, tutorial
    private ActivityWord startTutorial(ActivityMenu menu) {
        // With null the settings screen is already open, as it is after a stop.
        if (menu != null) clickText(menu, "Настройки");
        ActivitySettings settings = next(ActivitySettings.class);
        clickText(settings, "Помощь");
        click(settings, R.id.help_button_tutorial);
        return next(ActivityWord.class);
    }

    private ActivityTextDraw practiceDrawingSent() {
        // It always starts from an open settings screen, the state a previous stop leaves behind.
        ActivityWord words = startTutorial(null);
        click(words, R.id.word_activity_home);
        ActivityDraw draw = next(ActivityDraw.class);
        drawStroke(draw.findViewById(R.id.ClearCanvas));
        passTime(3000);
        clickText(draw, "Отправить");
        // Confirming the send goes to the watching screen, which is returned with no focus and no
        // waiting handled.
        clickInDialog(R.id.btnConfirm);
        return next(ActivityTextDraw.class);
    }

    // the "waiting for the opponent" dialog of the practice shows its continue button after a while
    private void continueFromWaiting(String message) {
        // The dialog is found by its continue button. That button becomes visible only after the
        // simulated wait, so clicking it earlier is not possible.
        android.app.Dialog waiting = dialog(R.id.btn_show_result);
        waitUntil("the opponent's move", () -> waiting.findViewById(R.id.btn_show_result).getVisibility() == View.VISIBLE);
        // The message tells which step of the practice the dialog belongs to, and the caller
        // passes the text it expects.
        assertEquals(message, text(waiting, R.id.label_result_message));
        clickInDialog(R.id.btn_show_result);
    }

    private void stopPractice(androidx.activity.ComponentActivity screen) {
        // Back goes through the dispatcher, so the screen's registered back callbacks handle it.
        screen.getOnBackPressedDispatcher().onBackPressed();
        // Back asks for confirmation each time instead of leaving straight away.
        assertEquals("Вы действительно хотите прекратить обучение?", text(dialog(R.id.atvText), R.id.atvText));
        clickInDialog(R.id.btnConfirm);
    }

    private static String text(android.app.Dialog dialog, int id) {
        // String.valueOf turns a null text into "null", not an exception; a view that is not a
        // TextView fails the cast.
        return String.valueOf(((android.widget.TextView) dialog.findViewById(id)).getText());
    }
}
