/*
 * Tests the main menu: its game list and pushes, continuing, deleting and reminding, player cards,
 * random, offline and practice games, invites, navigation, rewarded video, rating,
 * cross-promotion, consent, notification permission, update notes and back handling. Player acts
 * as other accounts by calling the server's API directly, so games, likes and rewards exist on the
 * server before the menu refreshes. Screens the menu opens are not brought up: started() takes the
 * next started intent from the application shadow and checks its class, and menu(Intent) builds a
 * fresh menu the way another screen would start it. Many checks set static AppUtils fields before
 * a menu is built because the menu reads them when it starts.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevan.artduel.dbClasses.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

public class MenuTest extends AppTest {

    /** Another player, driven through the server's own API as its app would drive it. */
    class Player {
        /**
         * Each Player has its own API client, separate from the one the app under test uses.
         */
        final DrawDuelService api = new ApiProvider().getApi();
        final String login, md5;
        final int id;

        Player(String login, String password) throws Exception {
            this.login = login;
            // The hash is taken over login and password joined, e.g. "BOB" + "pw" hashes "BOBpw",
            // and is sent wherever a password would go.
            md5 = AppUtils.md5(login + password);
            LoginInfo l = new LoginInfo();
            l.login = login;
            l.md5 = md5;
            LoginResult r = api.LoginUser(l).execute().body();
            // A failed login means the account is new: it is registered and the login repeated, so
            // reusing a name in one test reuses the account.
            if (!r.status) {
                RegisterInfo reg = new RegisterInfo();
                reg.login = login;
                reg.md5 = md5;
                api.RegisterUser(reg).execute();
                r = api.LoginUser(l).execute().body();
            }
            id = r.user_id;
        }

        Player(String login) throws Exception {
            this(login, "pw");
        }

        <T> T auth(T info) throws Exception {
            // Sets the public login, md5 and user_id fields by reflection; every request class
            // passed in must declare all three, and the same object is returned so it can be
            // filled further.
            info.getClass().getField("login").set(info, login);
            info.getClass().getField("md5").set(info, md5);
            info.getClass().getField("user_id").set(info, id);
            return info;
        }

        /** A game with the friend (or a random one with friendId 0); if drawn, this player picks the first word and draws it. */
        int newGame(int friendId, boolean drawn) throws Exception {
            VkNewGameInfo v = auth(new VkNewGameInfo());
            v.friend_id = friendId;
            // friendId 0 asks for a random game; any other id starts a game with that friend
            // through the VkNewGameInfo built above.
            NextActivities n = friendId == 0 ? api.NewGameApi(auth(new NewGameInfo())).execute().body()
                    : api.StartGameById(v).execute().body();
            if (drawn) {
                // The word is picked first, then a drawing of the first offered word is saved; the
                // picture string "drawing of <word>" is what later shows up as the pending
                // drawing.
                pick(n.game_id);
                SaveGameInfo s = auth(new SaveGameInfo());
                s.gameId = n.game_id;
                s.word = n.words.get(0).word;
                s.imagePicture = "drawing of " + s.word;
                s.textMessage = "угадай";
                assertTrue(api.AnswerQuestion(s).execute().body().status);
            }
            return n.game_id;
        }

        void pick(int gameId) throws Exception {
            NextActivitiesInfo i = auth(new NextActivitiesInfo());
            i.game_id = gameId;
            // The first of the offered words is chosen, and the server must report the choice as
            // accepted.
            WordClass word = api.GetNextActivities(i).execute().body().words.get(0);
            WordInfo w = auth(new WordInfo());
            w.game_id = gameId;
            w.word_id = word.id;
            w.word = word.word;
            assertTrue(api.UpdateWordInfo(w).execute().body().status);
        }
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private LinearLayout rows(ActivityMenu menu) {
        return menu.findViewById(R.id.linearLayoutGames);
    }

    private View row(ActivityMenu menu, String name) {
        for (int i = 0; i < rows(menu).getChildCount(); i++) {
            // Rows are matched by the user-name text; with no match the test fails naming the
            // player.
            if (name.equals(text(rows(menu).getChildAt(i), R.id.textviewUserName))) return rows(menu).getChildAt(i);
        }
        throw new AssertionError("no row of " + name);
    }

    private String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Refreshes the list with its button and waits for the rows. */
    private LinearLayout refresh(ActivityMenu menu, int count) {
        clickText(menu, "Обновить");
        waitForLoader();
        // The row count must equal count exactly, so extra rows keep the wait going.
        waitUntil(count + " rows", () -> rows(menu).getChildCount() == count);
        return rows(menu);
    }

    /** Waits for the next started screen and returns its intent without bringing it up. */
    private Intent started(Class<?> screen) {
        waitUntil(screen.getSimpleName() + " to start", () -> peekStarted() != null);
        // Taking the next started activity consumes it, so a later started() waits for a new
        // intent.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The menu as another screen of the app starts it, with the intent's extras. */
    private ActivityMenu menu(Intent intent) {
        // setup runs create, start and resume; idling the main looper then runs whatever the menu
        // posted.
        ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private Intent back(String extra) {
        // The extra is set to true, e.g. "show_message" for the path that offers the video or
        // rating.
        return new Intent(app(), ActivityMenu.class).putExtra(extra, true);
    }

    /** The shown dialog holding this view, or null: for dialogs that must not show. */
    private Dialog dialogWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, hence the isShowing check.
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    private Intent startedIntent() {
        waitUntil("a started intent", () -> peekStarted() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    private void pressBack(ActivityMenu menu) {
        menu.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (online) {
            // A connected Wi-Fi network, so the app's connectivity check passes again.
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** A push with this text, as Firebase hands it to the app's messaging service. */
    private void push(String text) {
        android.os.Bundle data = new android.os.Bundle();
        data.putString("text", text);
        // The messaging service is built through Robolectric and handed a message whose data
        // bundle holds the text under "text".
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
    }

    // ---- the list

    @Test
    public void listShowsMyMovesThenTheOpponentsWithTheHeader() throws Exception {
        ActivityMenu menu = register("ANNA", "secret1");
        waitForLoader();
        assertEquals(0, rows(menu).getChildCount());
        int anna = server.user("ANNA").id;
        Player bob = new Player("BOB");
        BuyLoginColorInfo color = bob.auth(new BuyLoginColorInfo());
        // Opaque blue in ARGB; BOB's name must be drawn in that exact color.
        color.color = 0xFF0000FF;
        bob.api.BuyLoginColor(color).execute();
        // BOB draws, so it is ANNA's move and comes first; CARL does not, so ANNA waits and that
        // row comes second.
        bob.newGame(anna, true);
        new Player("CARL").newGame(anna, false);
        LinearLayout list = refresh(menu, 2);
        View mine = list.getChildAt(0), theirs = list.getChildAt(1);
        assertEquals("BOB", text(mine, R.id.textviewUserName));
        assertEquals(0xFF0000FF, ((TextView) mine.findViewById(R.id.textviewUserName)).getCurrentTextColor());
        assertEquals("1", text(mine, R.id.textviewUserLevel));
        // Last login shows as dd.MM.yyyy HH:mm, while a waiting row starts with "Ожидание: ".
        assertTrue(text(mine, R.id.textviewUserLastLogin).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals("CARL", text(theirs, R.id.textviewUserName));
        assertTrue(text(theirs, R.id.textviewUserLastLogin).startsWith("Ожидание: "));
        assertNotNull(((android.widget.ImageButton) theirs.findViewById(R.id.imageButtonUserImage)).getDrawable());
        // A fresh account shows 100 coins and level 1.
        assertEquals("100", text(menu, R.id.textViewCoinsValue));
        assertEquals("1", text(menu, R.id.textViewMyLevel));

        // a push shows its text, reloads the list and posts a notification whose tap opens the app's start
        new Player("DORA").newGame(anna, false);
        // DORA's game exists before the push, so the reload triggered by the push finds three
        // rows.
        push("Новая игра от DORA");
        waitForLoader();
        waitUntil("3 rows", () -> rows(menu).getChildCount() == 3);
        expectToast("Новая игра от DORA");
        // The push started MyAlarmService; that intent is run through the service by hand with
        // start id 1, which posts the notification.
        Robolectric.buildService(MyAlarmService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Notification shown = shadowOf(app().getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Новая игра от DORA", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // a second notification stacked beside it: each tap opens the app
        Robolectric.buildService(MyAlarmService.class, new Intent(app(), MyAlarmService.class).putExtra("text", "Ход EMMA")).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        shown.contentIntent.send();
        started(Init.class);
        shadowOf(app().getSystemService(android.app.NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Ход EMMA".equals(n.extras.getString(android.app.Notification.EXTRA_TEXT))).findFirst().get().contentIntent.send();
        started(Init.class);

        // back from the background (no pushes while away) it reloads the list
        new Player("EMMA").newGame(anna, false);
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // A full trip to the background and back, driven by hand through Instrumentation; no push
        // arrives, yet EMMA's new game appears as a fourth row after resume.
        instrumentation.callActivityOnPause(menu);
        instrumentation.callActivityOnStop(menu);
        instrumentation.callActivityOnRestart(menu);
        instrumentation.callActivityOnStart(menu);
        instrumentation.callActivityOnResume(menu);
        waitForLoader();
        waitUntil("4 rows", () -> rows(menu).getChildCount() == 4);
        // The reloaded rows are laid out with a positive height.
        assertTrue(rows(menu).getChildAt(0).getLayoutParams().height > 0);
    }

    @Test
    public void listNeedsTheNetworkAndShowsUnlimitedCoins() throws Exception {
        register("ELSA", "secret1");
        setOnline(false);
        // Built while offline, the menu shows the network message and leaves the list empty.
        ActivityMenu offline = menu(new Intent(app(), ActivityMenu.class));
        expectMessage("Нет интернет соединения");
        assertEquals(0, rows(offline).getChildCount());
        setOnline(true);

        server.user("ELSA").coins = 9999;   // bought the unlimited pack
        server.user("ELSA").advertFree = true;
        // The restarted menu reads the new balance; 9999 coins show as "∞".
        ActivityMenu menu = restart();
        waitForLoader();
        assertEquals("∞", text(menu, R.id.textViewCoinsValue));

        // no video offer then; a reward that still comes in only pings the server
        AppUtils.rewardDialogShown = false;
        // Counter 2 with the flag cleared is the state that offers the video in the rewarded-video
        // test; here no offer appears.
        AppUtils.rewardOfferCounter = 2;
        ActivityMenu after = menu(back("show_message"));
        assertNull(dialogWith(R.id.buttonLimitAdYes));
        // A reward arriving anyway sends a sendsimpleinfo call with the user id to the server, and
        // the balance stays at 9999.
        after.grantAdCoins();
        waitUntil("the ping", () -> server.log().contains("sendsimpleinfo " + server.user("ELSA").id));
        assertEquals(9999, server.user("ELSA").coins);
        assertEquals("∞", text(after, R.id.textViewCoinsValue));
        click(after, R.id.buttonAchivments);
        assertEquals("Монеты: ∞", text(next(ActivityAchivments.class), R.id.tvAchivCoins));
    }

    // ---- continue a game

    @Test
    public void rowOpensTheScreenTheServerNames() throws Exception {
        ActivityMenu menu = register("FAYE", "secret1");
        waitForLoader();
        int faye = server.user("FAYE").id;
        Player bob = new Player("BOB"), carl = new Player("CARL");
        // Both opponents draw, so both rows are FAYE's moves.
        int gone = bob.newGame(faye, true);
        int game = carl.newGame(faye, true);
        refresh(menu, 2);

        // the opponent deleted the game meanwhile
        DeleteGameInfo delete = bob.auth(new DeleteGameInfo());
        delete.game_id = gone;
        // BOB deletes his game on the server; the menu still lists it until the tap reports it
        // missing.
        bob.api.DeleteGame(delete).execute();
        row(menu, "BOB").findViewById(R.id.textviewUserName).performClick();
        waitForLoader();
        expectMessage("Игра не найдена");

        // guess the opponent's drawing
        row(menu, "CARL").findViewById(R.id.textviewUserName).performClick();
        Intent guess = started(ActivityTextDraw.class);
        // After the deletion CARL's game is the only one left, so it sits at index 0.
        StandInServer.Game g = server.games().get(0);
        assertEquals(game, guess.getIntExtra("game_id", 0));
        assertEquals(g.word, guess.getStringExtra("word"));
        assertTrue(guess.getBooleanExtra("is_answering", false));
        assertEquals("угадай", guess.getStringExtra("text_message"));
        // The saved picture string travels through AppUtils rather than the intent.
        assertEquals("drawing of " + g.word, AppUtils.pendingDrawing);
        assertEquals("CARL", AppUtils.getOpponentName(menu));
        assertEquals(carl.id, AppUtils.getOpponentId(menu));
        assertEquals(game, AppUtils.getGameId(menu));
        assertTrue(menu.isFinishing());

        // guessed it: the next round starts with the three words
        Player me = new Player(AppUtils.getUser(menu), AppUtils.getPassword(menu));
        CompleteInfo done = me.auth(new CompleteInfo());
        done.game_id = game;
        // complete = 1 marks the drawing as guessed, which starts round 2.
        done.complete = 1;
        SimpleResult completed = me.api.CompleteGame(done).execute().body();
        assertTrue(completed.message, completed.status);
        // Cleared first, so the value checked below must come from the menu's tap.
        AppUtils.currentWord1 = "";
        menu = restart();
        waitForLoader();
        // Tapping the row's last-login text opens the word choice for round 2, and AppUtils
        // receives the three words of the server game in order.
        rows(menu).getChildAt(0).findViewById(R.id.textviewUserLastLogin).performClick();
        Intent words = started(ActivityWord.class);
        assertEquals(2, words.getIntExtra("game_round", 0));
        assertEquals(g.words.get(0).word, AppUtils.currentWord1);
        assertEquals(g.words.get(2).id, AppUtils.currentWordId3);
        assertEquals(g.words.get(1).descript, AppUtils.currentDesc2);

        // a word picked: the replay button opens the drawing screen
        me.pick(game);
        menu = restart();
        waitForLoader();
        rows(menu).getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();
        Intent draw = started(ActivityDraw.class);
        assertEquals(server.games().get(0).word, draw.getStringExtra("game_word"));
        assertEquals(game, draw.getIntExtra("game_id", 0));
        // The default passed is true, so the intent must carry false explicitly.
        assertFalse(draw.getBooleanExtra("isTraining", true));
        // there a push that names the opponent shows as a toast
        Robolectric.buildActivity(ActivityDraw.class, draw).setup();
        push("CARL ждёт ваш рисунок");
        shadowOf(Looper.getMainLooper()).idle();
        expectToast("CARL ждёт ваш рисунок");
    }

    // ---- delete, remind

    @Test
    public void deleteAWaitingGameAndBlackListAboveRating500() throws Exception {
        ActivityMenu menu = register("GINA", "secret1");
        waitForLoader();
        int gina = server.user("GINA").id;
        Player bob = new Player("BOB");
        bob.newGame(gina, false);
        new Player("CARL").newGame(gina, false);
        refresh(menu, 2);

        row(menu, "CARL").findViewById(R.id.imageButtonDelete).performClick();
        // The dialog is found through its confirm button.
        Dialog dialog = dialog(R.id.yes_delete_button);
        assertEquals("Вы действительно хотите удалить эту игру?", text(dialog.findViewById(R.id.delete_label), R.id.delete_label));
        // At the default rating the black-list option is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.linearLayoutIsBlacked).getVisibility());
        // Cancelling deletes nothing: both games remain on the server.
        clickInDialog(R.id.cancel_button);
        assertEquals(2, server.games().size());
        row(menu, "CARL").findViewById(R.id.imageButtonDelete).performClick();
        clickInDialog(R.id.yes_delete_button);
        waitForLoader();
        waitUntil("one row", () -> rows(menu).getChildCount() == 1);
        assertEquals(1, server.games().size());
        assertTrue(server.user("GINA").blackList.isEmpty());

        // A rating of 501, just over 500, shows the black-list option; ticked, the delete also
        // puts BOB on GINA's list.
        AppUtils.setUserRating(menu, 501);
        row(menu, "BOB").findViewById(R.id.imageButtonDelete).performClick();
        dialog = dialog(R.id.yes_delete_button);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearLayoutIsBlacked).getVisibility());
        assertEquals("Добавить соперника в черный список", text(dialog.findViewById(R.id.linearLayoutIsBlacked), R.id.textviewBlackList));
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkboxIsBlack)).setChecked(true);
        clickInDialog(R.id.yes_delete_button);
        waitForLoader();
        waitUntil("no rows", () -> rows(menu).getChildCount() == 0);
        assertTrue(server.games().isEmpty());
        assertTrue(server.user("GINA").blackList.contains(bob.id));
    }

    @Test
    public void bellRemindsTheOpponentAfterTheTurnLimit() throws Exception {
        ActivityMenu menu = register("HANA", "secret1");
        waitForLoader();
        new Player("BOB").newGame(server.user("HANA").id, false);
        View row = refresh(menu, 1).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.square).getVisibility());

        // a day without the opponent's move (the server holds no clock to turn, so its game is aged)
        server.games().get(0).lastDate -= 25 * 3600 * 1000L;
        row = refresh(menu, 1).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.square).getVisibility());
        // The bell hint message is expected once the bell shows.
        expectMessage(m -> m.startsWith("Нажав на колокольчик"));
        row.findViewById(R.id.buttonNotify).performClick();
        expectToast("Призыв вернуться в игру отправлен игроку");
        // The bell hides at once; the count on the server is updated asynchronously, hence the
        // wait.
        assertEquals(View.GONE, row.findViewById(R.id.square).getVisibility());
        waitUntil("the reminder", () -> server.games().get(0).notifyCount == 1);

        // after one reminder the limit is 1 * 24 + 8 hours
        row = refresh(menu, 1).getChildAt(0);
        // The game is 25 hours old and the limit is now 32, so the bell stays hidden; 8 more hours
        // make 33 and it shows.
        assertEquals(View.GONE, row.findViewById(R.id.square).getVisibility());
        server.games().get(0).lastDate -= 8 * 3600 * 1000L;
        row = refresh(menu, 1).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.square).getVisibility());
    }

    // ---- statistics

    @Test
    public void statisticCardsWithNoteAndAchievements() throws Exception {
        ActivityMenu menu = register("IRIS", "secret1");
        waitForLoader();
        int iris = server.user("IRIS").id;
        Player bob = new Player("BOB"), carl = new Player("CARL");
        bob.newGame(iris, true);
        carl.newGame(iris, false);
        // CARL gives BOB 10 likes, and BOB then takes reward 3, which shows on his card as the
        // 10-likes achievement.
        LikeInfo likes = carl.auth(new LikeInfo());
        likes.opponent_id = bob.id;
        likes.rate_count = 10;
        carl.api.LikeDislike(likes).execute();
        TakeAchivInfo reward = bob.auth(new TakeAchivInfo());
        reward.achiv_id = 3;
        assertTrue(bob.api.TakeAchivReward(reward).execute().body().status);
        refresh(menu, 2);

        // Opened from the statistics button, the card is the player's own: no note field, no
        // gallery button, last activity "сейчас".
        click(menu, R.id.buttonStatistic);
        waitForLoader();
        View card = menu.findViewById(R.id.linearLayoutStatisticDialog);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("IRIS", text(card, R.id.textViewUserName));
        assertEquals("Последняя активность: сейчас", text(card, R.id.textviewLastDate));
        assertEquals(View.GONE, card.findViewById(R.id.editTextNote).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.buttonGallery).getVisibility());
        waitUntil("no achievements", () -> findText(card, "нет достижений") != null);
        clickText(menu, "Закрыть");
        assertEquals(View.GONE, card.getVisibility());

        // the opponent's card from the row avatar; the note is saved on close
        row(menu, "BOB").findViewById(R.id.imageButtonUserImage).performClick();
        waitForLoader();
        assertEquals("BOB", text(card, R.id.textViewUserName));
        assertEquals("1", text(card, R.id.textViewDrawInfo));
        assertEquals("10", text(card, R.id.textViewLikeCount));
        // An opponent's card shows last activity with a leading space.
        assertTrue(text(card, R.id.textviewLastDate).startsWith(" Последняя активность: "));
        assertEquals(View.VISIBLE, card.findViewById(R.id.editTextNote).getVisibility());
        LinearLayout achievements = card.findViewById(R.id.linearLayoutAchiv);
        waitUntil("the achievement", () -> achievements.getChildCount() == 1);
        achievements.getChildAt(0).findViewById(R.id.imageButtonAchiv).performClick();
        expectMessage("Любимец публики. Получить 10 лайков");
        // The note typed on BOB's card is saved to IRIS's notes on the server under BOB's id when
        // the card closes.
        type(menu, R.id.editTextNote, "рисует котов");
        clickText(menu, "Закрыть");
        waitUntil("the note", () -> "рисует котов".equals(server.user("IRIS").notes.get(bob.id)));

        row(menu, "BOB").findViewById(R.id.imageButtonUserImage).performClick();
        waitForLoader();
        assertEquals("рисует котов", text(card, R.id.editTextNote));
        // Tapping the name copies it to the clipboard.
        menu.findViewById(R.id.textViewUserName).performClick();
        assertEquals("BOB", String.valueOf(((android.content.ClipboardManager) app().getSystemService(
                android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText()));
        clickText(menu, "Закрыть");

        // the next player's card does not carry the note over
        row(menu, "CARL").findViewById(R.id.imageButtonUserImage).performClick();
        waitForLoader();
        assertEquals("CARL", text(card, R.id.textViewUserName));
        // The note field is cleared for CARL; closing with it empty saves nothing under CARL's id.
        assertEquals("", text(card, R.id.editTextNote));
        clickText(menu, "Закрыть");
        row(menu, "CARL").findViewById(R.id.imageButtonUserImage).performClick();
        waitForLoader();
        assertFalse(server.user("IRIS").notes.containsKey(carl.id));

        // The gallery button, hidden on the own card, opens CARL's gallery with his id and name.
        card.findViewById(R.id.buttonGallery).performClick();
        Intent gallery = started(ActivityGallery.class);
        assertEquals(carl.id, gallery.getIntExtra("userId", 0));
        assertEquals("CARL", gallery.getStringExtra("name"));
    }

    // ---- random game, offline, practice

    @Test
    public void randomGameJoinsAnOpenGameOrCreatesOne() throws Exception {
        ActivityMenu menu = register("JANE", "secret1");
        waitForLoader();
        Player bob = new Player("BOB");
        // an open game already drawn: straight to guessing it
        bob.newGame(0, true);
        clickText(menu, "Случайный соперник");
        Intent guess = started(ActivityTextDraw.class);
        assertTrue(guess.getBooleanExtra("is_answering", false));
        assertEquals("BOB", AppUtils.getOpponentName(menu));
        assertEquals(server.games().get(0).picture, AppUtils.pendingDrawing);

        // one not drawn yet: joined, then waiting for its creator
        int open = bob.newGame(0, false);
        ActivityMenu again = restart();
        waitForLoader();
        click(again, R.id.buttonCreate);
        clickText(again, "Случайный соперник");
        waitForLoader();
        expectMessage("Случайная игра создана, ждем хода соперника");
        assertEquals(server.user("JANE").id, server.games().get(1).second);
        // The joined game becomes the current game and a second, waiting row.
        assertEquals(open, AppUtils.getGameId(again));
        waitUntil("the joined game", () -> rows(again).getChildCount() == 2);
        assertTrue(text(rows(again).getChildAt(1), R.id.textviewUserLastLogin).startsWith("Ожидание: "));

        // none open: a new one, starting with the three words
        AppUtils.currentWord1 = "";
        click(again, R.id.buttonCreate);
        clickText(again, "Случайный соперник");
        Intent words = started(ActivityWord.class);
        StandInServer.Game created = server.games().get(2);
        // With no open game left, a new one is created with no second player, and its words go to
        // AppUtils.
        assertEquals(0, created.second);
        assertEquals(created.id, words.getIntExtra("game_id", 0));
        assertEquals(created.words.get(1).word, AppUtils.currentWord2);
    }

    @Test
    public void offlineGameGuessesAStoredPicture() throws Exception {
        ActivityMenu menu = register("KATE", "secret1");
        waitForLoader();
        clickText(menu, "Офлайн игра");
        waitForLoader();
        // No stored pictures yet, so the offline game only reports that.
        expectMessage("Пока нет рисунков для игры, попробуйте позднее");

        // BOB's drawing for KATE is what the server stores as the first offline picture.
        new Player("BOB").newGame(server.user("KATE").id, true);
        clickText(menu, "Офлайн игра");
        Intent offline = started(ActivityTextDraw.class);
        StandInServer.Pic pic = server.pictures().get(0);
        // The offline intent carries the flag, the word and the author; the picture itself travels
        // through AppUtils.
        assertTrue(offline.getBooleanExtra("is_offline", false));
        assertEquals(pic.word, offline.getStringExtra("word"));
        assertEquals("BOB", offline.getStringExtra("author"));
        assertEquals(pic.picture, AppUtils.pendingDrawing);
    }

    @Test
    public void practiceOpensTheDrawingScreen() {
        ActivityMenu menu = register("LENA", "secret1");
        clickText(menu, "Тренировка");
        assertTrue(started(ActivityDraw.class).getBooleanExtra("isTraining", false));
    }

    // ---- invite and share

    private void installSender(String pkg) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        // Registers a package that handles text/plain ACTION_SEND; each call adds one more, so
        // later calls see all earlier ones.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void inviteFriendsAndShareWithOtherApps() {
        ActivityMenu menu = register("MILA", "secret1");
        waitForLoader();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // taps within 2 s of the start are ignored
        clickText(menu, "Пригласить");
        Intent chooser = startedIntent();
        assertEquals("Написать друзьям", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The invite text names the player and ends with the store link carrying the sharegame
        // referrer.
        assertTrue(text, text.contains("Мое имя в игре: MILA. ") && text.endsWith("id=com.garbevan.artduel&referrer=utm_source%3Dsharegame"));

        // no app takes a text: nothing to choose from
        clickText(menu, "Позвать друзей");
        // With no package handling a text share, the tap starts nothing.
        assertNull(peekStarted());
        // none of the listed apps: the general text to any of them
        installSender("com.example.notes");
        clickText(menu, "Позвать друзей");
        Intent any = (Intent) startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        // An unlisted package gets a general text with no target package and the gameshare source.
        assertNull(any.getPackage());
        assertTrue(any.getStringExtra(Intent.EXTRA_TEXT).endsWith("utm_source%3Dgameshare"));
        // a listed app gets its own text
        installSender("com.whatsapp");
        clickText(menu, "Позвать друзей");
        chooser = startedIntent();
        assertEquals("Играть с друзьями", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent whatsapp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).startsWith("Привет! Я сейчас играю в игру"));
    }

    // ---- navigation

    @Test
    public void eachNavigationHandlerOpensItsScreen() {
        ActivityMenu menu = register("NINA", "secret1");
        waitForLoader();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // taps within 2 s of the start are ignored
        clickText(menu, "Настройки");
        started(ActivitySettings.class);
        // Each button is tried on a freshly built menu, since the previous one has already started
        // its screen.
        click(menu(new Intent(app(), ActivityMenu.class)), R.id.imageButtonMyAvatar);
        assertTrue(started(ActivityAccount.class).getBooleanExtra("isFromMenu", false));
        click(menu(new Intent(app(), ActivityMenu.class)), R.id.textViewCoinsValue);
        started(ActivityBuy.class);
        click(menu(new Intent(app(), ActivityMenu.class)), R.id.buttonAchivments);
        started(ActivityAchivments.class);
        click(menu(new Intent(app(), ActivityMenu.class)), R.id.buttonRoll);
        Intent roll = started(ActivityRoll.class);
        assertTrue(roll.getBooleanExtra("isFromMenu", false));
        // The default is true, so the roll screen from this button must set false explicitly; the
        // base button sets true.
        assertFalse(roll.getBooleanExtra("isEventWindow", true));
        click(menu(new Intent(app(), ActivityMenu.class)), R.id.buttonBase);
        assertTrue(started(ActivityRoll.class).getBooleanExtra("isEventWindow", false));
        ActivityMenu friends = menu(new Intent(app(), ActivityMenu.class));
        click(friends, R.id.buttonCreate);
        clickText(friends, "Друзья");
        started(ActivityFriends.class);
        ActivityMenu search = menu(new Intent(app(), ActivityMenu.class));
        click(search, R.id.buttonCreate);
        clickText(search, "Поиск игрока");
        started(ActivitySearch.class);
    }

    // ---- rewarded video

    @Test
    public void rewardedVideoGivesFiveCoins() {
        register("OLGA", "secret1");
        waitForLoader();
        AppUtils.rewardDialogShown = false;
        // Counter 0 shows no offer; at 2 the next start offers the video.
        AppUtils.rewardOfferCounter = 0;
        menu(back("show_message"));
        assertNull(dialogWith(R.id.buttonLimitAdYes));        // offered only every third time
        AppUtils.rewardOfferCounter = 2;
        ActivityMenu menu = menu(back("show_message"));
        dialog(R.id.buttonLimitAdYes);
        clickInDialog(R.id.buttonLimitAdYes);
        pauseAndResume(menu);
        // 100 starting coins plus 5 for the video gives 105, also shown in the header.
        waitUntil("the coins", () -> server.user("OLGA").coins == 105);
        expectToast("За просмотр видео вы заработали 5 монет");
        waitUntil("the header", () -> "105".equals(text(menu, R.id.textViewCoinsValue)));
    }

    // ---- rate, cross-promotion

    @Test
    public void rateDialogComesBackLaterNotAfterNeverAndOpensTheStore() {
        register("PIA", "secret1");
        waitForLoader();
        AppUtils.isRated = false;
        AppUtils.rewardDialogShown = true;   // the video offer was used already
        // At rating 60 the rate dialog shows; "later" hides it for the same rating, and at 160,
        // 100 points on, it shows again.
        AppUtils.setUserRating(app(), 60);
        menu(back("show_message"));
        clickInDialog(R.id.buttonLater);
        assertNull(dialogWith(R.id.buttonRateYes));
        menu(back("show_message"));
        assertNull(dialogWith(R.id.buttonRateYes));     // not before 100 more rating points
        AppUtils.setUserRating(app(), 160);
        menu(back("show_message"));
        clickInDialog(R.id.buttonNever);
        // After "never" it does not come back even at rating 1000.
        AppUtils.setUserRating(app(), 1000);
        menu(back("show_message"));
        assertNull(dialogWith(R.id.buttonRateYes));

        // The rate choice is kept in the default shared preferences, so clearing them shows the
        // dialog again.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();   // a fresh install
        menu(back("show_message"));
        clickInDialog(R.id.buttonRateYes);
        Intent store = startedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garbevan.artduel", store.getDataString());
        // agreed to rate: the settings no longer offer it
        clickText(menu(new Intent(app(), ActivityMenu.class)), "Настройки");
        assertEquals(View.GONE, next(ActivitySettings.class).findViewById(R.id.rate_button).getVisibility());
    }

    @Test
    public void crossPromotionFromThePromoTable() {
        ActivityMenu menu = register("RUTH", "secret1");
        // The promo title appears once the promo table is loaded.
        waitUntil("the promo section", () -> menu.findViewById(R.id.promoTitle).getVisibility() == View.VISIBLE);
        assertEquals("Раскраска", text(menu, R.id.promoTitle));
        click(menu, R.id.promoButton);
        Dialog promo = dialog(R.id.buttonLink);
        assertEquals("Раскраска", text(promo.findViewById(R.id.textviewImageDescription), R.id.textviewImageDescription));
        clickInDialog(R.id.buttonLink);
        Intent link = startedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opens a view intent ending in "/promo/2".
        assertTrue(link.getDataString().endsWith("/promo/2"));
        clickInDialog(R.id.buttonPromoClose);
        assertNull(dialogWith(R.id.buttonLink));

        // each next start blinks a button for one of the apps: left alone it blinks ten times and goes
        ActivityMenu next = menu(new Intent(app(), ActivityMenu.class));
        assertEquals(1, AppUtils.lastOpponentId);
        // The next start shows no blinking button; the start after that does.
        assertEquals(View.GONE, next.findViewById(R.id.buttonReward).getVisibility());
        assertFalse(next.rewardButtonVisible);
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);   // no frames drawn here: it keeps blinking
        try {
            View blinking = menu(new Intent(app(), ActivityMenu.class)).findViewById(R.id.buttonReward);
            assertEquals(View.VISIBLE, blinking.getVisibility());
            // Tapping the blinking button hides it and opens the promo dialog for another app.
            blinking.performClick();
            assertEquals(View.GONE, blinking.getVisibility());
            assertEquals("Кроссворды", text(dialog(R.id.buttonLink).findViewById(R.id.textviewImageDescription), R.id.textviewImageDescription));
        } finally {
            org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
        }
    }

    // ---- consent, notifications, update, exit

    @Test
    public void adConsentAtTheStartAndTheConsentOverlay() {
        ActivityMenu menu = register("SARA", "secret1");
        waitForLoader();
        // Consent counts as obtained after registration and the banner ads are initialised.
        assertEquals(com.appodeal.consent.ConsentStatus.Obtained, AppUtils.getGdprStatus(menu));
        assertTrue(com.appodeal.ads.Appodeal.isInitialized(com.appodeal.ads.Appodeal.BANNER));

        android.content.SharedPreferences prefs = app().getSharedPreferences("ArtDuel", 0);
        View overlay = menu.findViewById(R.id.llayoutLimitAdDialog);
        overlay.setVisibility(View.VISIBLE);   // nothing in the menu opens it; its buttons are bound
        findText(overlay, "Не согласен").performClick();
        // Refusing stores consentAccepted false and consentAsked true, and hides the overlay.
        assertFalse(prefs.getBoolean("consentAccepted", true));
        assertTrue(prefs.getBoolean("consentAsked", false));
        assertEquals(View.GONE, overlay.getVisibility());
        overlay.setVisibility(View.VISIBLE);
        findText(overlay, "Согласен").performClick();
        assertTrue(prefs.getBoolean("consentAccepted", false));
        assertEquals(View.GONE, overlay.getVisibility());
        // Cleared so that "Позже" can be seen to store consentAsked without any consentAccepted
        // key.
        prefs.edit().clear().commit();
        overlay.setVisibility(View.VISIBLE);
        findText(overlay, "Позже").performClick();
        assertTrue(prefs.getBoolean("consentAsked", false));
        assertFalse(prefs.contains("consentAccepted"));
        overlay.setVisibility(View.VISIBLE);
        findText(overlay, "Закрыть").performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void notificationPermissionIsAskedWithTheMenusOwnPrompt() {
        String permission = android.Manifest.permission.POST_NOTIFICATIONS;
        AppUtils.consumeMenuInfoFlag(app());       // the new-game and invite hints of the first starts were seen
        AppUtils.consumeNewVer14InfoFlag(app());
        ActivityMenu menu = register("TINA", "secret1");
        // The first start asks Android for the notification permission directly.
        assertEquals(permission, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);

        // once refused, the menu's own prompt comes first: "no" just closes it, "yes" asks Android
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        ActivityMenu declined = menu(new Intent(app(), ActivityMenu.class));
        assertEquals(View.VISIBLE, declined.findViewById(R.id.linearLayoutPush).getVisibility());
        clickText(declined, "Нет");
        assertEquals(View.GONE, declined.findViewById(R.id.linearLayoutPush).getVisibility());
        assertNull(shadowOf(declined).getLastRequestedPermission());
        ActivityMenu backed = menu(new Intent(app(), ActivityMenu.class));
        // Back while the prompt shows closes it without opening the exit panel, whose layout is
        // not even present.
        pressBack(backed);
        assertEquals(View.GONE, backed.findViewById(R.id.linearLayoutPush).getVisibility());
        assertNull(backed.findViewById(R.id.linearLayoutExit));
        ActivityMenu accepted = menu(new Intent(app(), ActivityMenu.class));
        clickText(accepted, "Да");
        assertEquals(View.GONE, accepted.findViewById(R.id.linearLayoutPush).getVisibility());
        assertEquals(permission, shadowOf(accepted).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(permission);
        ActivityMenu granted = menu(new Intent(app(), ActivityMenu.class));
        // With the permission granted, nothing is requested and the prompt layout is absent.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertNull(granted.findViewById(R.id.linearLayoutPush));
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
    }

    @Test
    public void inAppUpdateCheckOrWhatsNewAtTheStart() {
        register("UNA", "secret1");
        // no Play Store here: the real library fails the check (ERROR_PLAY_STORE_NOT_FOUND) and the menu goes on
        waitUntil("the update check to end", () -> !AppUtils.isSplashShown);
        assertNull(ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.textviewUpdateNotes) != null).findAny().orElse(null));

        // the first start after the update to 5.6 shows what is new instead
        app().getSharedPreferences("ArtDuel", 0).edit().putBoolean("firstInversion101", true).commit();
        ActivityMenu menu = restart();
        assertTrue(AppUtils.isSplashShown);
        assertTrue(text(dialog(R.id.textviewUpdateNotes).findViewById(R.id.textviewUpdateNotes), R.id.textviewUpdateNotes)
                .startsWith("Новое в версии 5.6"));
        clickInDialog(R.id.buttonUpdateNotesOk);
        assertNull(dialogWith(R.id.textviewUpdateNotes));
    }

    @Test
    public void backClosesTheOverlaysThenAsksToExit() {
        ActivityMenu menu = register("VERA", "secret1");
        waitForLoader();
        View newGame = menu.findViewById(R.id.linearLayoutNewGameDialog);
        assertEquals(View.VISIBLE, newGame.getVisibility());   // shown at the first start
        // Back closes the open overlays one at a time: the new-game panel, then the statistics
        // card, and only then the exit panel.
        pressBack(menu);
        assertEquals(View.GONE, newGame.getVisibility());
        click(menu, R.id.buttonStatistic);
        waitForLoader();
        pressBack(menu);
        assertEquals(View.GONE, menu.findViewById(R.id.linearLayoutStatisticDialog).getVisibility());

        pressBack(menu);
        View exit = menu.findViewById(R.id.linearLayoutExit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        clickText(menu, "Нет");
        assertEquals(View.GONE, exit.getVisibility());
        // As on the login screen, back toggles the exit panel until "Да" finishes the menu.
        pressBack(menu);
        pressBack(menu);
        assertEquals(View.GONE, exit.getVisibility());
        pressBack(menu);
        clickText(menu, "Да");
        assertTrue(menu.isFinishing());
    }
}
