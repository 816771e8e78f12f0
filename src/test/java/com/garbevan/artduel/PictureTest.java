package com.garbevan.artduel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import vkapi.VkApi;

public class PictureTest extends AppTest {

    @Before
    public void quietDevice() {
        AppUtils.rewardDialogShown = true;   // the menu's video offer and its notification
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);   // request would cover the screens
    }

    /**
     * Runs everything posted to the main looper within the next ms milliseconds of its clock. With
     * 5000 the whole replay of a one-picture drawing has finished; with 100 it has only started.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ActivityPicture openOwnPicture(ActivityMenu menu) {
        ActivityGallery gallery = openOwnGallery(menu);
        thumbnail(gallery, server.pictures().get(0).word).performClick();
        return next(ActivityPicture.class);
    }

    @Test
    public void pictureReplaysStrokeByStrokeWithTheFlyingBrushOrIsSkipped() {
        ActivityPicture picture = openOwnPicture(drawAndSend(register("PAINTER1", "secret1"), true));
        View brush = picture.findViewById(R.id.imageCat), skip = picture.findViewById(R.id.buttonDontKnow);
        // The screen gets focus and 5 s pass, so by the checks the brush has left x = 0 and been
        // hidden, and the skip button is gone because nothing is left to replay.
        focus(picture);
        idle(5000);
        assertTrue("the brush flew along the stroke", brush.getX() > 0);
        assertEquals("and is hidden at its end", View.INVISIBLE, brush.getVisibility());
        assertEquals("the replay is over", View.INVISIBLE, skip.getVisibility());
        clickText(picture, "Назад");

        // without the brush; skipped
        clickText(next(ActivityGallery.class), "Назад");
        // Back through the gallery to settings, where the brush option is toggled off before the
        // gallery is opened again.
        ActivitySettings settings = next(ActivitySettings.class);
        clickText(settings, "Настройки игры");
        click(settings, R.id.settings_button_brush);
        clickText(settings, "Галерея");
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        thumbnail(gallery, server.pictures().get(0).word).performClick();
        picture = next(ActivityPicture.class);
        brush = picture.findViewById(R.id.imageCat);
        skip = picture.findViewById(R.id.buttonDontKnow);
        focus(picture);
        // After only 100 ms a stroke-by-stroke replay is still running and shows the skip button,
        // while the brush stays at x = 0 and hidden.
        idle(100);
        assertEquals("stroke by stroke: the replay goes on", View.VISIBLE, skip.getVisibility());
        assertEquals(0f, brush.getX(), 0f);
        assertEquals(View.INVISIBLE, brush.getVisibility());
        clickText(picture, "Пропустить");
        idle(100);
        assertEquals("the replay finished at once", View.INVISIBLE, skip.getVisibility());
    }

    @Test
    public void ownPictureIsPublishedSharedToVkOnceAndDeleted() {
        ActivityPicture picture = openOwnPicture(drawAndSend(register("PAINTER1", "secret1"), true));
        focus(picture);
        idle(5000);
        // While the picture is unpublished, both share targets are refused with a message pointing
        // at the publish button, and nothing is uploaded yet.
        click(picture, R.id.btnShare);
        expectMessage("Вы не можете разместить пост в группу, так как рисунок не опубликован. Чтобы опубликовать его, нажмите на первую кнопку внизу.");
        clickText(picture, "На мою стену");
        expectMessage("Вы не можете разместить пост к себе на стену, так как рисунок не опубликован. Чтобы опубликовать его, нажмите на первую кнопку внизу.");

        click(picture, R.id.btnPublicate);
        clickInDialog(R.id.btnConfirm);
        expectToast("Рисунок опубликован для общего доступа");
        assertTrue(server.pictures().get(0).published);

        idle(7000);
        // Each share confirmed in its dialog adds one entry to server.uploads. The first group
        // share gives one upload, and its wall entry carries a fixed negative owner_id.
        click(picture, R.id.btnShare);
        clickInDialog(R.id.btnConfirm);
        expectToast("Изображение успешно загружено в группу");
        assertEquals(1, server.uploads().size());
        assertEquals(-181572122, VkApi.wall.get(0).optInt("owner_id"));
        idle(7000);
        // A second group share of the same picture is refused, so uploads stays at 1.
        click(picture, R.id.btnShare);
        clickInDialog(R.id.btnConfirm);
        expectToast("Вы уже опубликовали этот рисунок в группу");

        idle(7000);
        // The own-wall share is counted apart from the group one, so it still succeeds, brings
        // uploads to 2 and is posted under VkApi.accountId.
        clickText(picture, "На мою стену");
        clickInDialog(R.id.btnConfirm);
        expectToast("Изображение успешно загружено на вашу стену");
        assertEquals(2, server.uploads().size());
        assertEquals(VkApi.accountId, VkApi.wall.get(1).optInt("owner_id"));

        // The same publish button tapped again withdraws the picture from public access.
        click(picture, R.id.btnPublicate);
        clickInDialog(R.id.btnConfirm);
        expectToast("Рисунок снят с публичного доступа");
        assertFalse(server.pictures().get(0).published);

        clickText(picture, "Удалить");
        clickInDialog(R.id.btnConfirm);
        ActivityGallery gallery = next(ActivityGallery.class);
        assertNotNull(findText(gallery.getWindow().getDecorView(), "у вас нет сохраненных рисунков"));
        assertFalse(server.pictures().get(0).gallery);
    }

    // the first picture of the roll, from the menu
    ActivityPicture openFromRoll(ActivityMenu menu) {
        idle(2000);   // the menu ignores taps in the first 2 s of the clock
        click(menu, R.id.buttonRoll);
        ActivityRoll roll = next(ActivityRoll.class);
        waitForLoader();
        click(roll, R.id.imgPicture);
        return next(ActivityPicture.class);
    }

    @Test
    public void anotherPlayersPictureIsLikedFromRating30AndReportedOnce() {
        // The picture belongs to another account, so the viewer sees no owner controls and starts
        // below the rating needed to like.
        publishedPictureBy("PAINTER2", "secret2");
        ActivityPicture picture = openFromRoll(register("VIEWER", "secret3"));
        assertEquals(View.GONE, picture.findViewById(R.id.layoutUserControls).getVisibility());
        click(picture, R.id.btnLike);
        expectToast("лайк отклонен, нужен рейтинг 30 и больше");

        click(picture, R.id.btnAlert);
        clickInDialog(R.id.btnConfirm);
        expectToast("Ваша жалоба на рисунок принята");
        click(picture, R.id.btnAlert);
        clickInDialog(R.id.btnConfirm);
        expectToast("Вы уже отправляли жалобу на этот рисунок");
        assertEquals(1, server.log().stream().filter(e -> e.startsWith("alertpicture")).count());
        assertEquals(0, server.pictures().get(0).likes);

        // The rating is raised on the server side, then the app is restarted and the roll opened
        // again from the new menu.
        server.user("VIEWER").rating = 30;
        picture = openFromRoll(restart());
        click(picture, R.id.btnLike);
        expectToast("Добавлен лайк рисунку");
        assertEquals("1", text(picture, R.id.atvLikeCount));
        assertEquals("Ваша оценка:", text(picture, R.id.atvUserRating));
        // The count on screen updates at once, but the server's like arrives later, so the test
        // waits for it.
        waitUntil("the like", () -> server.pictures().get(0).likes == 1);
        click(picture, R.id.btnLike);   // once only
        assertEquals("1", text(picture, R.id.atvLikeCount));
    }

    @Test
    public void ownEventPictureIsRaisedOnceIn2HoursAndWithdrawn() {
        ActivityRoll roll = takePartInEvent(openEvent(register("PAINTER1", "secret1")));
        clickText(roll, "Мой рисунок");
        ActivityPicture picture = next(ActivityPicture.class);
        // The send time is kept so that a successful raise shows as a later date.
        long sent = server.pictures().get(0).date;
        clickText(picture, "Поднять");
        clickInDialog(R.id.btnConfirm);
        waitForLoader();
        expectToast("Рисунок успешно поднят в списке новых");
        assertTrue(server.pictures().get(0).date > sent);
        // The clock has not moved, so a second raise falls inside the 2-hour wait and is refused.
        clickText(picture, "Поднять");
        expectMessage("Еще не прошло 2 часа для повторного поднятия рисунка, попробуйте позднее");

        clickText(picture, "Удалить из события");
        clickInDialog(R.id.btnConfirm);
        roll = next(ActivityRoll.class);
        waitForLoader();
        expectToast("Рисунок успешно удален из события");
        // Withdrawing clears eventDay to an empty string, drops the word from the roll and makes
        // "Мой рисунок" report that no picture was sent.
        assertEquals("", server.pictures().get(0).eventDay);
        assertNull(findText(roll.getWindow().getDecorView(), "Слово: " + server.pictures().get(0).word));
        clickText(roll, "Мой рисунок");
        expectMessage("Вы еще не отправили рисунок в событие дня");
    }
}
