package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.time.LocalDate;

import standin.StandInServer;
import vkapi.VkApi;

/** Other players: search, statistics card, note, gallery and games; VK friends; achievements; the rating. */
public class PlayersTest extends AppTest {

    // the search screen with two more players, PAINTERA and PAINTERB
    private ActivitySearch openSearch() {
        ActivityMenu menu = register("SEEKER", "secret1");
        account("PAINTERA", "secret2");
        account("PAINTERB", "secret2");
        // Player search is reached through the create-game button and then its search entry.
        click(menu, R.id.buttonCreate);
        clickText(menu, "Поиск игрока");
        return next(ActivitySearch.class);
    }

    /**
     * Types the query, starts the search and waits for the loader, then hands back llSearch.
     * Callers therefore read rows only after the reply has been drawn.
     */
    private LinearLayout search(ActivitySearch screen, String name) {
        type(screen, R.id.txtSearch, name);
        clickText(screen, "Найти");
        waitForLoader();
        return screen.findViewById(R.id.llSearch);
    }

    /**
     * Joins the text of view id from every child, each followed by ';', and skips children that
     * lack that view. Two rows named PAINTERA and PAINTERB give "PAINTERA;PAINTERB;", and no row
     * gives "".
     */
    private String texts(ViewGroup group, int id) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView tv = group.getChildAt(i).findViewById(id);
            if (tv != null) s.append(tv.getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void searchFindsPlayersByName() {
        ActivitySearch screen = openSearch();
        // The colour is set on the server before searching, so the row reads it from the reply.
        // Child 2 of llSearch is PAINTERB's row.
        server.user("PAINTERB").loginColor = -2047986;
        LinearLayout found = search(screen, "painter");
        assertEquals("PAINTERA;PAINTERB;", texts(found, R.id.tvPlayerName));
        assertEquals("1;1;", texts(found, R.id.tvUserCharsCount));
        assertEquals(-2047986, ((TextView) found.getChildAt(2).findViewById(R.id.tvPlayerName)).getCurrentTextColor());
    }

    @Test
    public void searchChecksItsText() {
        ActivitySearch screen = openSearch();
        // A two-letter query is stopped with a message. A query matching nobody yields a single
        // text row at child 0.
        type(screen, R.id.txtSearch, "pa");
        clickText(screen, "Найти");
        expectMessage("Введите минимум 3 символа для поиска");
        LinearLayout found = search(screen, "nobody");
        assertEquals("поиск не дал результатов", ((TextView) found.getChildAt(0)).getText().toString());
    }

    /**
     * Taps the album icon of the first row, so name should match one player only.
     */
    private void openCard(ActivitySearch screen, String name) {
        LinearLayout found = search(screen, name);
        found.getChildAt(0).findViewById(R.id.ivAlbumPlayer).performClick();
        waitForLoader();
    }

    @Test
    public void cardShowsStatisticsAndAchievements() {
        ActivitySearch screen = openSearch();
        // The fields are set before the card opens, because the card shows what the server returns
        // then. One entry in rewardsTaken gives exactly one achievement button, whose tap explains
        // it.
        StandInServer.User painter = server.user("PAINTERA");
        painter.drawed = 12;
        painter.answered = 3;
        painter.likes = 7;
        painter.rating = 40;
        painter.rewardsTaken.add(1);
        openCard(screen, "paintera");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutStatisticDialog).getVisibility());
        assertEquals("PAINTERA", text(screen, R.id.textViewUserName));
        assertEquals("2", text(screen, R.id.textViewLevel));
        assertEquals("7", text(screen, R.id.textViewLikeCount));
        assertEquals("12", text(screen, R.id.textViewDrawInfo));
        assertEquals("3", text(screen, R.id.textViewAnswerCount));
        assertEquals("40", text(screen, R.id.textViewRatingCount));
        LinearLayout achievements = screen.findViewById(R.id.linearLayoutAchiv);
        assertEquals(1, achievements.getChildCount());
        achievements.getChildAt(0).findViewById(R.id.imageButtonAchiv).performClick();
        expectMessage("Художник. Нарисовать 10 рисунков");
    }

    @Test
    public void noteIsKeptForThePlayer() {
        ActivitySearch screen = openSearch();
        openCard(screen, "paintera");
        type(screen, R.id.editTextNote, "рисует котов");
        clickText(screen, "Закрыть");
        // Closing the card saves the note into SEEKER's notes, keyed by PAINTERA's id.
        waitUntil("the note saved", () -> "рисует котов".equals(server.user("SEEKER").notes.get(server.user("PAINTERA").id)));
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutStatisticDialog).getVisibility());
        openCard(screen, "paintera");
        assertEquals("рисует котов", text(screen, R.id.editTextNote));
        clickText(screen, "Закрыть");
        // the next player's card does not carry the note over
        openCard(screen, "painterb");
        assertEquals("", text(screen, R.id.editTextNote));
        clickText(screen, "Закрыть");
        waitForLoader();
        // Closing PAINTERB's card with an empty note adds no entry, so only PAINTERA's note is
        // kept.
        assertEquals(1, server.user("SEEKER").notes.size());
    }

    @Test
    public void cardOpensThePlayersGallery() {
        ActivitySearch screen = openSearch();
        openCard(screen, "paintera");
        click(screen, R.id.buttonGallery);
        ActivityGallery gallery = next(ActivityGallery.class);
        // The gallery intent carries the player's id and the search word exactly as typed, lower
        // case included.
        assertEquals(server.user("PAINTERA").id, gallery.getIntent().getIntExtra("userId", 0));
        assertEquals("paintera", gallery.getIntent().getStringExtra("searchWord"));
    }

    @Test
    public void tapOnPlayerStartsGame() {
        ActivitySearch screen = openSearch();
        // Tapping a name creates a game with SEEKER as first and PAINTERA as second, and stores
        // PAINTERA as the opponent.
        search(screen, "paintera").getChildAt(0).findViewById(R.id.tvPlayerName).performClick();
        next(ActivityWord.class);
        StandInServer.Game game = server.games().get(0);
        assertEquals(server.user("SEEKER").id, game.first);
        assertEquals(server.user("PAINTERA").id, game.second);
        assertEquals("PAINTERA", AppUtils.getOpponentName(screen));
    }

    @Test
    public void blackListedPlayerIsOfferedToBeTakenOff() {
        ActivitySearch screen = openSearch();
        int painter = server.user("PAINTERA").id;
        // With PAINTERA black-listed, the start-game icon asks to take the player off the list
        // instead of starting a game.
        server.user("SEEKER").blackList.add(painter);
        LinearLayout found = search(screen, "paintera");
        found.getChildAt(0).findViewById(R.id.ivStartAnswerNewGame).performClick();
        assertEquals("Данный игрок находится в вашем черном списке. Желаете удалить его оттуда?",
                ((TextView) dialog(R.id.atvText).findViewById(R.id.atvText)).getText().toString());
        clickInDialog(R.id.btnConfirm);
        waitForLoader();
        expectMessage("Игрок удален из черного списка");
        assertTrue(server.user("SEEKER").blackList.isEmpty());
        // Once the list is empty, the same icon opens the word screen directly.
        found.getChildAt(0).findViewById(R.id.ivStartAnswerNewGame).performClick();
        next(ActivityWord.class);
    }

    @Test
    public void backClosesCardThenLeaves() {
        ActivitySearch screen = openSearch();
        openCard(screen, "paintera");
        // The first back only closes the card; leaving takes the back button on the screen.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutStatisticDialog).getVisibility());
        clickText(screen, "Назад");
        next(ActivityMenu.class);
    }

    @Test
    public void vkFriendsWhoPlayStartGames() {
        ActivityMenu menu = register("FRIENDLY", "secret1");
        account("VKMATE", "secret2");
        // Linking VKMATE's vkId and listing it in VkApi.appFriends makes it a VK friend who plays.
        server.user("VKMATE").vkId = 2000002;
        VkApi.appFriends.add(2000002);
        click(menu, R.id.buttonCreate);
        clickText(menu, "Друзья");
        ActivityFriends friends = next(ActivityFriends.class);
        // Before VK is connected, the friends screen shows only the connect prompt.
        assertEquals("Подключите ВКонтакте, чтобы играть с друзьями", text(friends, R.id.tvFriendsEmpty));
        clickText(friends, "Подключить ВКонтакте");
        waitForLoader();
        LinearLayout list = friends.findViewById(R.id.llFriends);
        waitUntil("the friends", () -> list.getChildCount() == 1);
        // Connecting stores VkApi.accountId as the player's vkId, then lists the friend, whose tap
        // starts a game against VKMATE.
        assertEquals(VkApi.accountId, server.user("FRIENDLY").vkId);
        assertEquals("VKMATE;", texts(list, R.id.tvPlayerName));
        list.getChildAt(0).findViewById(R.id.tvPlayerName).performClick();
        next(ActivityWord.class);
        assertEquals(server.user("VKMATE").id, server.games().get(0).second);
    }

    @Test
    public void noFriendPlaysYetSoInviteThem() {
        ActivityMenu menu = register("LONELY", "secret1");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Друзья");
        ActivityFriends friends = next(ActivityFriends.class);
        clickText(friends, "Подключить ВКонтакте");
        // Both waits are needed: the vkId is stored first, and the empty-list text is drawn later.
        waitUntil("the friends asked", () -> server.user("LONELY").vkId == VkApi.accountId);
        waitUntil("the empty list of friends", () -> "Никто из ваших друзей пока не играет. Пригласите их!".equals(text(friends, R.id.tvFriendsEmpty)));
        assertEquals(View.GONE, friends.findViewById(R.id.btnConnectVk).getVisibility());
        clickText(friends, "Пригласить друзей");
        // The invite is started as a chooser; the wrapped share intent's text ends with the
        // sharegame referrer parameter.
        Intent share = peekStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("&referrer=utm_source%3Dsharegame"));
        clickText(friends, "Назад");
        next(ActivityMenu.class);
    }

    @Test
    public void achievementRewardIsTakenOnce() {
        ActivityMenu menu = register("ACHIEVER", "secret1");
        // Set before the screen opens: 10 drawings complete the first achievement (10 / 10), while
        // the others stay at 0 / 10 with their reward buttons hidden.
        server.user("ACHIEVER").drawed = 10;
        click(menu, R.id.buttonAchivments);
        ActivityAchivments screen = next(ActivityAchivments.class);
        waitForLoader();
        LinearLayout list = screen.findViewById(R.id.llAchivList);
        assertEquals("Художник;Знаток;Любимец публики;", texts(list, R.id.txtAchivName));
        assertEquals("Нарисовать 10 рисунков;Угадать 10 рисунков;Получить 10 лайков;", texts(list, R.id.txtAchivDescription));
        assertEquals("Прогресс: 10 / 10;Прогресс: 0 / 10;Прогресс: 0 / 10;", texts(list, R.id.txtAchivProgress));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btnTakeReward).getVisibility());
        ImageButton picture = list.getChildAt(0).findViewById(R.id.imgAchiv);
        // The test waits until the achievement picture has loaded as a bitmap before taking the
        // reward.
        waitUntil("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        list.getChildAt(0).findViewById(R.id.btnTakeReward).performClick();
        waitForLoader();
        // The coins are checked on the server and on screen. Afterwards the first row reads as
        // taken, and its button is hidden so the reward can't be taken twice.
        assertEquals(120, server.user("ACHIEVER").coins);
        assertEquals("Монеты: 120", text(screen, R.id.tvAchivCoins));
        assertEquals("Награда получена;Награда: 20 монет;Награда: 20 монет;", texts(list, R.id.txtAchivReward));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btnTakeReward).getVisibility());
    }

    @Test
    public void ratingListsAllTimeAndWeek() {
        ActivityMenu menu = register("RATED1", "secret1");
        account("RATED2", "secret2");
        server.user("RATED1").rating = 20;
        server.user("RATED1").weekRating = 15;
        // Week number counted from the epoch day, e.g. day 20000 / 7 = 2857 by integer division.
        // It marks weekRating as belonging to the current week.
        server.user("RATED1").week = (int) (LocalDate.now().toEpochDay() / 7);
        server.user("RATED2").rating = 50;
        clickText(menu, "Настройки");
        ActivitySettings settings = next(ActivitySettings.class);
        clickText(settings, "Рейтинг");
        ActivityRating rating = next(ActivityRating.class);
        waitForLoader();
        LinearLayout list = rating.findViewById(R.id.llRating);
        // All time, RATED2's 50 outranks RATED1's 20, so RATED1 is second. In the week list
        // RATED1's 15 puts it first, and RATED2 is placed second.
        assertEquals("Ваше место: 2, рейтинг: 20", text(rating, R.id.tvMyPlace));
        assertEquals("RATED2;RATED1;", texts(list, R.id.tvRatingName));
        assertEquals("50;20;", texts(list, R.id.tvRatingValue));
        clickText(rating, "За неделю");
        assertEquals("Ваше место: 1, рейтинг за неделю: 15", text(rating, R.id.tvMyPlace));
        assertEquals("1;2;", texts(list, R.id.tvRatingPlace));
        assertEquals("RATED1;RATED2;", texts(list, R.id.tvRatingName));
        clickText(rating, "Назад");
        next(ActivitySettings.class);
    }
}
