/*
 * Tests the gallery screens against the fake server: a player's own gallery, saving from the
 * history of sent pictures, the gallery limit, and another player's gallery opened from search or
 * from the menu's game list. Pictures come from drawAndSend, and each test checks both the text on
 * screen and the server's per-picture gallery and published flags. Screens are followed with
 * next() in the order the app opens them, and waitForLoader/waitUntil let asynchronous answers
 * arrive before any check.
 */
package com.garbevan.artduel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Before;
import org.junit.Test;

public class GalleryTest extends AppTest {

    /**
     * Runs before each test, since every test passes through the menu.
     */
    @Before
    public void quietDevice() {
        AppUtils.rewardDialogShown = true;   // the menu's video offer and its notification
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);   // request would cover the screens
    }

    @Test
    public void ownGalleryShowsSavedPicturesFromTheDeviceCopyAndOpensThem() {
        // With true, the sent picture lands in the gallery straight away, so the counter reads one
        // of 30 places.
        ActivityGallery gallery = openOwnGallery(drawAndSend(register("PAINTER1", "secret1"), true));
        String word = server.pictures().get(0).word;
        assertEquals("Моя галерея", text(gallery, R.id.choise_title));
        assertEquals("1 из 30", text(gallery, R.id.high_score_title));
        // Thumbnail returns the picture's entry found by its word; here it is only looked up, not
        // clicked.
        thumbnail(gallery, word);

        // again: the server leaves the drawing out, the device has it
        clickText(gallery, "Назад");
        clickText(next(ActivitySettings.class), "Галерея");
        gallery = next(ActivityGallery.class);
        waitForLoader();
        thumbnail(gallery, word).performClick();
        ActivityPicture picture = next(ActivityPicture.class);
        assertEquals("Мой рисунок", text(picture, R.id.topText));
        assertEquals("Слово: " + word, text(picture, R.id.atvPictureWord));
        // The player's own picture shows its control row.
        assertEquals(View.VISIBLE, picture.findViewById(R.id.layoutUserControls).getVisibility());

        clickText(picture, "Назад");
        gallery = next(ActivityGallery.class);
        thumbnail(gallery, word);
        clickText(gallery, "Назад");

        // an answer without a list of pictures: an empty gallery, which a picture deleted from the roll passes over
        server.replies.put("/getgallery/", "{\"status\":true}");
        clickText(next(ActivitySettings.class), "Галерея");
        ActivityGallery empty = next(ActivityGallery.class);
        waitUntil("the empty gallery", () -> findText(empty.getWindow().getDecorView(), "у вас нет сохраненных рисунков") != null);
        // Marking the picture published makes it appear in the roll, from which it is deleted
        // below.
        server.pictures().get(0).published = true;
        ActivityMenu menu = restart();
        passTime(2000);   // the menu ignores taps in the first 2 s of the clock
        click(menu, R.id.buttonRoll);
        ActivityRoll roll = next(ActivityRoll.class);
        waitForLoader();
        click(roll, R.id.imgPicture);
        clickText(next(ActivityPicture.class), "Удалить");
        clickInDialog(R.id.btnConfirm);
        next(ActivityRoll.class);
        // Deleting it from the roll clears the picture's gallery flag on the server.
        assertFalse(server.pictures().get(0).gallery);
    }

    @Test
    public void historyReplaysASentPictureAndSavesItIntoTheGallery() {
        ActivityMenu menu = drawAndSend(register("PAINTER1", "secret1"), false);
        clickText(menu, "Настройки");
        ActivitySettings settings = next(ActivitySettings.class);
        clickText(settings, "Настройки игры");
        click(settings, R.id.settings_button_brush);   // the replay without the flying brush (PictureTest has it)
        clickText(settings, "Галерея");
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        String word = server.pictures().get(0).word;
        // Sent with false, the picture is not in the gallery, so it starts empty at 0 of 30.
        assertNotNull(findText(gallery.getWindow().getDecorView(), "у вас нет сохраненных рисунков"));
        assertEquals("0 из 30", text(gallery, R.id.high_score_title));

        clickText(gallery, "История рисунков");
        ActivityHistory history = next(ActivityHistory.class);
        waitForLoader();
        clickText(history, word);
        ActivityHistoryMore more = next(ActivityHistoryMore.class);
        assertEquals("Слово: " + word, text(more, R.id.word_title));
        focus(more);
        View skip = more.findViewById(R.id.dontKnow_button);
        // 100 ms of main-looper time lets the replay start; the skip button stays visible while it
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("the replay goes on", View.VISIBLE, skip.getVisibility());
        clickText(more, "Пропустить");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("the replay finished at once", View.INVISIBLE, skip.getVisibility());

        clickText(more, "Сохранить в галерею");
        history = next(ActivityHistory.class);
        // Saving sets the server's gallery flag and takes the picture out of the history, which is
        // now empty.
        assertTrue(server.pictures().get(0).gallery);
        assertNotNull(findText(history.getWindow().getDecorView(), "У вас еще нет истории рисунков"));
        clickText(history, "Назад");
        gallery = next(ActivityGallery.class);
        assertEquals("1 из 30", text(gallery, R.id.high_score_title));
        thumbnail(gallery, word);

        // a full gallery takes no more
        server.user("PAINTER1").galleryLimit = 1;
        gallery = openOwnGallery(drawAndSend(restart(), false));
        clickText(gallery, "История рисунков");
        history = next(ActivityHistory.class);
        waitForLoader();
        clickText(history, server.pictures().get(1).word);
        more = next(ActivityHistoryMore.class);
        clickText(more, "Сохранить в галерею");
        expectMessage("В вашей галерее заняты все свободные места, сохранение невозможно.");
        // The refused picture keeps its gallery flag false and stays in the history list.
        assertFalse(server.pictures().get(1).gallery);
        clickText(more, "Назад");
        assertNotNull(findText(next(ActivityHistory.class).getWindow().getDecorView(), server.pictures().get(1).word));
    }

    // the gallery of a found player, opened from the statistics card its avatar opens
    ActivityGallery galleryOf(ActivitySearch search, String name) {
        ((View) findText(search.getWindow().getDecorView(), name).getParent()).findViewById(R.id.ivAlbumPlayer).performClick();
        // The avatar press opens the statistics card asynchronously, so the wait covers both the
        // gallery button existing and the card being visible.
        waitUntil("the statistics card", () -> search.findViewById(R.id.buttonGallery) != null
                && search.findViewById(R.id.linearLayoutStatisticDialog).getVisibility() == View.VISIBLE);
        click(search, R.id.buttonGallery);
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        return gallery;
    }

    @Test
    public void anotherPlayersGalleryShowsHisPublishedPicturesOnly() {
        // Both pictures go to the gallery; index 1 is the one sent second, and only it gets
        // published.
        ActivityMenu menu = drawAndSend(drawAndSend(register("PAINTER2", "secret2"), true), true);
        String published = server.pictures().get(1).word, hidden = server.pictures().get(0).word;
        ActivityGallery own = openOwnGallery(menu);
        thumbnail(own, published).performClick();
        ActivityPicture picture = next(ActivityPicture.class);
        click(picture, R.id.btnPublicate);
        clickInDialog(R.id.btnConfirm);
        expectToast("Рисунок опубликован для общего доступа");
        assertTrue(server.pictures().get(1).published);
        // A second account whose gallery the search below shows as having no published pictures.
        account("PAINTER3", "secret3");

        forgetAccount();
        menu = register("VIEWER", "secret4");
        click(menu, R.id.buttonCreate);
        clickText(menu, "Поиск игрока");
        ActivitySearch search = next(ActivitySearch.class);
        // "PAINTER" matches both painters, so the same result list serves both galleries.
        type(search, R.id.txtSearch, "PAINTER");
        clickText(search, "Найти");
        waitUntil("the players found", () -> findText(search.getWindow().getDecorView(), "PAINTER3") != null);
        ActivityGallery gallery = galleryOf(search, "PAINTER3");
        assertNotNull(findText(gallery.getWindow().getDecorView(), "у игрока нет опубликованных рисунков"));
        clickText(gallery, "Назад");

        ActivitySearch again = next(ActivitySearch.class);
        waitUntil("the search again", () -> findText(again.getWindow().getDecorView(), "PAINTER2") != null);
        gallery = galleryOf(again, "PAINTER2");
        assertEquals("Галерея игрока\nPAINTER2", text(gallery, R.id.choise_title));
        assertEquals("Здесь отображаются только опубликованные рисунки", text(gallery, R.id.high_score_title));
        thumbnail(gallery, published);
        // The unpublished picture's word must not appear anywhere in the other player's gallery.
        assertNull(findText(gallery.getWindow().getDecorView(), hidden));
        // The gallery header is hidden when the gallery belongs to another player.
        assertEquals(View.GONE, gallery.findViewById(R.id.llGalleryHeader).getVisibility());
        clickText(gallery, "Назад");

        // from the card of an opponent in the menu's game list, and back to the menu
        ActivitySearch search2 = next(ActivitySearch.class);
        waitUntil("the search again", () -> findText(search2.getWindow().getDecorView(), "PAINTER2") != null);
        clickText(search2, "PAINTER2");
        clickText(next(ActivityWord.class), "Меню");
        ActivityMenu menu2 = next(ActivityMenu.class);
        waitUntil("the game list", () -> findText(menu2.getWindow().getDecorView(), "PAINTER2") != null);
        View row = findText(menu2.getWindow().getDecorView(), "PAINTER2");
        while (row.findViewById(R.id.imageButtonUserImage) == null) row = (View) row.getParent();
        // The loop climbs from the name's text view until it reaches the game row that holds the
        // avatar button.
        row.findViewById(R.id.imageButtonUserImage).performClick();
        // Here the card's gallery button is awaited by its own visibility, since the menu builds
        // the card after the press.
        waitUntil("the statistics card", () -> menu2.findViewById(R.id.buttonGallery) != null
                && menu2.findViewById(R.id.buttonGallery).getVisibility() == View.VISIBLE);
        click(menu2, R.id.buttonGallery);
        gallery = next(ActivityGallery.class);
        waitForLoader();
        thumbnail(gallery, published);
        clickText(gallery, "Назад");
        // Opened from the menu, the gallery's back button returns to the menu.
        next(ActivityMenu.class);
    }
}
