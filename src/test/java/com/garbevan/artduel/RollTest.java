/*
 * Tests the roll of public pictures and its neighbours: the new, weekly-best and best lists, the
 * artist's statistics card with note and gallery, picture search by word, the daily event with its
 * lists and own picture, and the final vote. Each test builds its data through AppTest, mostly a
 * published or event picture from one account viewed by another. It then walks the screens, using
 * shows to look for texts in the window and waits wherever a reply or load comes later.
 */
package com.garbevan.artduel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class RollTest extends AppTest {

    @Before
    public void quietDevice() {
        AppUtils.rewardDialogShown = true;   // the menu's video offer and its notification
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);   // request would cover the screens
    }

    /**
     * True when any view in the screen's window shows exactly this text.
     */
    boolean shows(android.app.Activity screen, String text) {
        return findText(screen.getWindow().getDecorView(), text) != null;
    }

    /**
     * Taps the roll button and waits for its first list to load.
     */
    ActivityRoll openRoll(ActivityMenu menu) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the menu ignores taps in the first 2 s of the clock
        click(menu, R.id.buttonRoll);
        ActivityRoll roll = next(ActivityRoll.class);
        waitForLoader();
        return roll;
    }

    // the statistics card of the artist showing this name
    void openArtist(android.app.Activity screen, String name) {
        // The card is filled from a reply, so the test waits until the panel exists and is
        // visible.
        clickText(screen, name);
        waitUntil("the statistics card", () -> screen.findViewById(R.id.linearLayoutStatisticDialog) != null
                && screen.findViewById(R.id.linearLayoutStatisticDialog).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rollListsOpenPicturesAndTheArtistsCardWithNoteAndGallery() {
        String word = publishedPictureBy("PAINTER2", "secret2");
        ActivityRoll roll = openRoll(register("VIEWER", "secret3"));
        // The single published picture appears, with its word and artist, in each of the three
        // lists.
        for (String list : new String[]{"Новые", "Лучшие за неделю", "Лучшие"}) {
            clickText(roll, list);
            assertTrue(list, shows(roll, "Слово: " + word) && shows(roll, "PAINTER2"));
        }
        clickText(roll, "Слово: " + word);
        ActivityPicture picture = next(ActivityPicture.class);
        assertEquals("Рисунок игрока\nPAINTER2", text(picture, R.id.topText));
        clickText(picture, "Назад");

        roll = next(ActivityRoll.class);
        assertFalse("the list shown before", roll.findViewById(R.id.btnList2).isEnabled());
        // The note typed on the artist's card is stored on the server under VIEWER, keyed by
        // PAINTER2's id, and shows again when the card reopens.
        openArtist(roll, "PAINTER2");
        assertEquals("PAINTER2", text(roll, R.id.textViewUserName));
        type(roll, R.id.editTextNote, "рисует дома");
        clickText(roll, "Закрыть");
        int painter = server.user("PAINTER2").id;
        waitUntil("the note saved", () -> "рисует дома".equals(server.user("VIEWER").notes.get(painter)));
        openArtist(roll, "PAINTER2");
        assertEquals("рисует дома", text(roll, R.id.editTextNote));
        // The artist's gallery holds the picture, and its back returns to the roll.
        click(roll, R.id.buttonGallery);
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        thumbnail(gallery, word);
        clickText(gallery, "Назад");
        next(ActivityRoll.class);
    }

    @Test
    public void pictureSearchFindsTheRollByWordAndOpensPicturesAndArtists() {
        String word = publishedPictureBy("PAINTER2", "secret2");
        ActivityRoll roll = openRoll(register("VIEWER", "secret3"));
        clickText(roll, "Поиск");
        ActivityRollSearch search = next(ActivityRollSearch.class);
        // A two-letter phrase is refused before any request.
        type(search, R.id.etSearchPhrase, "ко");
        clickText(search, "Найти");
        expectMessage("Введите минимум 3 символа для поиска");
        server.replies.put("/searchroll/", "");   // a success with no body
        type(search, R.id.etSearchPhrase, word.toLowerCase());
        clickText(search, "Найти");
        expectMessage("Ошибка соединения, попробуйте позднее");
        server.replies.clear();
        type(search, R.id.etSearchPhrase, word.toLowerCase());
        clickText(search, "Найти");
        waitForLoader();
        assertTrue(shows(search, "Слово: " + word) && shows(search, "PAINTER2"));

        clickText(search, "Слово: " + word);
        ActivityPicture picture = next(ActivityPicture.class);
        assertEquals("Рисунок игрока\nPAINTER2", text(picture, R.id.topText));
        clickText(picture, "Назад");
        ActivityRollSearch back = next(ActivityRollSearch.class);
        // Coming back from the picture, the search screen shows the found pictures again once they
        // reload.
        waitUntil("the found pictures again", () -> shows(back, "Слово: " + word));

        openArtist(back, "PAINTER2");
        type(back, R.id.editTextNote, "рисует дома");
        clickText(back, "Закрыть");
        int painter = server.user("PAINTER2").id;
        waitUntil("the note saved", () -> "рисует дома".equals(server.user("VIEWER").notes.get(painter)));
        openArtist(back, "PAINTER2");
        click(back, R.id.buttonGallery);
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        thumbnail(gallery, word);
        clickText(gallery, "Назад");
        ActivityRollSearch again = next(ActivityRollSearch.class);
        waitUntil("the found pictures again", () -> shows(again, "Слово: " + word));
        clickText(again, "Назад");
        next(ActivityRoll.class);
    }

    @Test
    public void eventWindowTakesPartShowsTheListsAndMyPicture() {
        // PAINTER2 sends an event picture and forgets the account. VIEWER then registers with
        // rating 30 and restarts, so the like later succeeds.
        takePartInEvent(openEvent(register("PAINTER2", "secret2")));
        forgetAccount();
        register("VIEWER", "secret3");
        server.user("VIEWER").rating = 30;
        ActivityRoll roll = openEvent(restart());
        String word = server.pictures().get(0).word;
        assertEquals("Слово дня: " + word, text(roll, R.id.tvEventWord));
        assertTrue(text(roll, R.id.tvEventComment).length() > 0);
        clickText(roll, "Мой рисунок");
        expectMessage("Вы еще не отправили рисунок в событие дня");

        // the picture of a player in the list of new ones: reported, liked
        clickText(roll, "Слово: " + word);
        ActivityPicture picture = next(ActivityPicture.class);
        assertEquals("Рисунок участника\nсобытия", text(picture, R.id.topText));
        click(picture, R.id.btnAlert);
        clickInDialog(R.id.btnConfirm);
        waitUntil("the complaint", () -> server.log().contains("alerteventpicture " + server.user("VIEWER").id + " 1"));
        click(picture, R.id.btnLike);
        expectToast("Добавлен лайк рисунку");
        waitUntil("the like", () -> server.pictures().get(0).likes == 1);
        clickText(picture, "Назад");
        roll = next(ActivityRoll.class);
        // The like shows in the roll's like count after returning.
        assertEquals("1", text(roll, R.id.txtLikes));
        clickText(roll, "Лучшие сегодня");
        assertTrue(shows(roll, "Слово: " + word));
        clickText(roll, "Победители");
        clickText(roll, "Слово: " + word);
        picture = next(ActivityPicture.class);
        // From the winners list the same picture is labelled as a winner's and names its author.
        assertEquals("Рисунок победителя\nсобытия", text(picture, R.id.topText));
        assertEquals("Автор рисунка: PAINTER2", text(picture, R.id.atvPictureAuthor));
        clickText(picture, "Назад");

        // VIEWER sends an event picture too, making two. "Участвовать" and "Мой рисунок" then both
        // open it as the player's own.
        roll = takePartInEvent(next(ActivityRoll.class));
        assertEquals(2, server.pictures().size());
        clickText(roll, "Участвовать");
        picture = next(ActivityPicture.class);
        assertEquals("Мой рисунок", text(picture, R.id.topText));
        clickText(picture, "Назад");
        clickText(next(ActivityRoll.class), "Мой рисунок");
        assertEquals("Мой рисунок", text(next(ActivityPicture.class), R.id.topText));
    }

    @Test
    public void finalShowsItsLeadersWhileTheVotingIsOpenAndWhenItIsOver() {
        register("PAINTER1", "secret1");
        // Rating 30 is set before the restart so that the like in the final succeeds.
        server.user("PAINTER1").rating = 30;
        ActivityRoll roll = takePartInEvent(openEvent(restart()));
        String word = server.pictures().get(0).word;
        clickText(roll, "Финал");
        ActivityFinalEvent finalEvent = next(ActivityFinalEvent.class);
        waitForLoader();
        assertTrue(text(finalEvent, R.id.tvFinalTitle).startsWith("Финал события: " + word + "\n"));
        assertEquals("Голосование идет: ставьте лайки лучшим рисункам", text(finalEvent, R.id.tvFinalState));
        // The only event picture holds rank 1 while voting is open, and a like from its picture
        // screen shows in the final list.
        assertEquals("1", text(finalEvent, R.id.txtRollRank));
        click(finalEvent, R.id.imgPicture);
        ActivityPicture picture = next(ActivityPicture.class);
        assertEquals("Рисунок финалиста\nсобытия", text(picture, R.id.topText));
        click(picture, R.id.btnLike);
        waitUntil("the like", () -> server.pictures().get(0).likes == 1);
        clickText(picture, "Назад");
        finalEvent = next(ActivityFinalEvent.class);
        assertEquals("1", text(finalEvent, R.id.txtLikes));

        // Flipping finalEventFinished makes the next load of the final report voting as over.
        server.finalEventFinished = true;
        clickText(finalEvent, "Назад");
        clickText(next(ActivityRoll.class), "Финал");
        finalEvent = next(ActivityFinalEvent.class);
        waitForLoader();
        assertEquals("Голосование завершено", text(finalEvent, R.id.tvFinalState));
        click(finalEvent, R.id.imgPicture);
        picture = next(ActivityPicture.class);
        assertEquals("Автор рисунка: PAINTER1", text(picture, R.id.atvPictureAuthor));
        // Once voting is over, the finalist's picture shows its author, and the dislike controls
        // are hidden.
        assertEquals(View.GONE, picture.findViewById(R.id.layoutDislikeControls).getVisibility());
    }
}
