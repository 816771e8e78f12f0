package com.garbevan.artduel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;

public class GalleryTest extends AppTest {

    // the picture of the gallery cell showing this word, once the loader has drawn it
    ImageButton thumbnail(ActivityGallery gallery, String word) {
        View cell = (View) findText(gallery.getWindow().getDecorView(), word).getParent();
        ImageButton image = cell.findViewById(R.id.gallery_cell_image);
        waitUntil("the thumbnail of " + word, () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.normal_empty_gallery);
        return image;
    }

    @Test
    public void ownGalleryShowsSavedPicturesFromTheDeviceCopyAndOpensThem() {
        ActivityMenu menu = drawAndSend(register("PAINTER1", "secret1"), true);
        String word = server.pictures().get(0).word;
        clickText(menu, "Настройки");
        ActivitySettings settings = next(ActivitySettings.class);
        clickText(settings, "Галерея");
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        assertEquals("Моя галерея", text(gallery, R.id.choise_title));
        assertEquals("1 из 30", text(gallery, R.id.high_score_title));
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
        assertEquals(View.VISIBLE, picture.findViewById(R.id.layoutUserControls).getVisibility());

        clickText(picture, "Назад");
        thumbnail(next(ActivityGallery.class), word);
        clickText(gallery, "Назад");
        next(ActivitySettings.class);
    }

    ActivityGallery openOwnGallery(ActivityMenu menu) {
        clickText(menu, "Настройки");
        clickText(next(ActivitySettings.class), "Галерея");
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        return gallery;
    }

    @Test
    public void historyReplaysASentPictureAndSavesItIntoTheGallery() {
        ActivityGallery gallery = openOwnGallery(drawAndSend(register("PAINTER1", "secret1"), false));
        String word = server.pictures().get(0).word;
        assertNotNull(findText(gallery.getWindow().getDecorView(), "у вас нет сохраненных рисунков"));
        assertEquals("0 из 30", text(gallery, R.id.high_score_title));

        clickText(gallery, "История рисунков");
        ActivityHistory history = next(ActivityHistory.class);
        waitForLoader();
        clickText(history, word);
        ActivityHistoryMore more = next(ActivityHistoryMore.class);
        assertEquals("Слово: " + word, text(more, R.id.word_title));
        View brush = more.findViewById(R.id.iconImageView);
        focus(more);
        assertTrue("the brush flew along the stroke", brush.getX() > 0);
        assertEquals("and is hidden at its end", View.INVISIBLE, brush.getVisibility());
        View skip = more.findViewById(R.id.dontKnow_button);
        assertEquals("the replay goes on", View.VISIBLE, skip.getVisibility());
        clickText(more, "Пропустить");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("the replay finished at once", View.INVISIBLE, skip.getVisibility());

        clickText(more, "Сохранить в галерею");
        history = next(ActivityHistory.class);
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
        clickText(next(ActivityHistoryMore.class), "Сохранить в галерею");
        assertEquals("В вашей галерее заняты все свободные места, сохранение невозможно.", lastMessage());
        assertFalse(server.pictures().get(1).gallery);
    }
}
