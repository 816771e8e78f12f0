/*
 * Checks the settings screen: the statistics card, the message to the developers, the game toggles
 * and whether they persist, the consent review, the help and outside pages, and Back. It also
 * checks the sound effect player behind the screens. Most tests start from openSettings, which
 * registers one account and opens the screen from the menu. The helpers turn observations into
 * plain values: assertOpened takes the next intent started on the shadow application, icon reads
 * the drawable resource an image button was built from, and sounds loads the effects and returns
 * the shadow of the static pool. The statistics and the message tests change the account on the
 * server before the screen reads it, so the order of those steps matters.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.appodeal.ads.Appodeal;
import com.appodeal.consent.ConsentStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;

import standin.StandInServer;

public class SettingsTest extends AppTest {

    ActivitySettings openSettings() {
        // Every test that uses this gets a fresh account with the same name and password.
        ActivityMenu menu = register("PAINTER", "secret1");
        clickText(menu, "Настройки");
        return next(ActivitySettings.class);
    }

    ActivitySettings reopen(ActivitySettings settings) {
        // Going Back to the menu and opening the settings again builds a new screen from the
        // stored values.
        clickText(settings, "Назад");
        clickText(next(ActivityMenu.class), "Настройки");
        return next(ActivitySettings.class);
    }

    /** The screen started a VIEW intent for this address. */
    void assertOpened(String address) {
        // Taking the next started activity removes it from the queue; if nothing was started it is
        // null, and the next line fails.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(address, page.getDataString());
    }

    int icon(ActivitySettings settings, int id) {
        // The shadow records the resource id the drawable was created from, so icons are compared
        // by id rather than by pixels.
        return shadowOf(((ImageButton) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    ShadowSoundPool sounds(Context context) {
        // Sounds are loaded before the static pool is read, so the shadow always wraps whatever
        // pool the field holds after loading.
        SoundEffectPlayer.loadSounds(context);
        return shadowOf(SoundEffectPlayer.soundPool);
    }

    @Test
    public void statisticsCardShowsOwnNumbersAchievementsAndCopiesTheName() {
        ActivitySettings settings = openSettings();
        StandInServer.User me = server.user("PAINTER");
        // These numbers are set on the server before the card opens, so the card has to fetch them
        // rather than use cached values.
        me.drawed = 12;
        me.answered = 3;
        me.likes = 4;
        me.rating = 9;
        clickText(settings, "Статистика");
        // The card is built on demand and loads its numbers, so the test waits until the container
        // exists and is visible.
        waitUntil("the card", () -> settings.findViewById(R.id.statitstic_container) != null
                && settings.findViewById(R.id.statitstic_container).getVisibility() == View.VISIBLE);
        assertEquals("PAINTER", text(settings, R.id.account_inf_name_label));
        // The expected string lists, in order, the level, likes, drawings, answers and rating,
        // separated by single spaces.
        assertEquals("2 4 12 3 9", text(settings, R.id.artists_stats_container_level_value) + " " + text(settings, R.id.counterCount)
                + " " + text(settings, R.id.picturesDraw_count) + " " + text(settings, R.id.pictureAnwsered_count)
                + " " + text(settings, R.id.ratingStat_count));
        // The card of your own account hides the password input.
        assertEquals(View.GONE, settings.findViewById(R.id.account_inf_password_input).getVisibility());
        assertNotNull(findText(settings.findViewById(R.id.info_container_horizontal), "нет достижений"));
        // Tapping the name copies it to the clipboard as the first item of the primary clip.
        click(settings, R.id.account_inf_name_label);
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PAINTER", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // a taken achievement shows instead; tapping it tells what it was for
        clickText(settings, "Закрыть");
        // Achievement 1 is marked as taken on the server, and the card reopened after closing
        // shows it in place of the empty text.
        me.rewardsTaken.add(1);
        clickText(settings, "Статистика");
        waitUntil("the achievement", () -> settings.findViewById(R.id.imageButtonAchiv) != null);
        click(settings, R.id.imageButtonAchiv);
        expectMessage("Художник. Нарисовать 10 рисунков");
    }

    @Test
    public void writeToDevelopersRefusesAnEmptyTextAndTheServerStoresTheMessage() {
        ActivitySettings settings = openSettings();
        clickText(settings, "Написать нам");
        // The empty text is refused with a message before anything is sent.
        clickText(settings, "Отправить");
        expectMessage("Вы не ввели текст вашего обращения");
        type(settings, R.id.statitstic_container_write_us_input, "Добавьте слово АРБУЗ");
        type(settings, R.id.statitstic_container_write_us_from_mail, "me@example.org");
        // the server refuses it (the password was changed elsewhere): it says so and the text stays
        String md5 = server.user("PAINTER").md5;
        // Replacing the stored hash makes the saved credentials no longer match, so the server
        // refuses the request.
        server.user("PAINTER").md5 = AppUtils.md5("PAINTERELSEWHERE");
        clickText(settings, "Отправить");
        expectMessage("Ошибка авторизации, войдите в аккаунт заново");
        // After the refusal the form stays open with its text, so the same send can be repeated
        // once the hash is restored.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.statitstic_container_write_us).getVisibility());
        server.user("PAINTER").md5 = md5;
        clickText(settings, "Отправить");
        expectToast("Спасибо, ваше обращение будет рассмотрено администраторами игры");
        // The server logs the message with the user's id, the reply address and the text, in that
        // order.
        assertTrue(server.log().contains("messageus " + server.user("PAINTER").id + " me@example.org Добавьте слово АРБУЗ"));
        // A successful send closes the form.
        assertEquals(View.GONE, settings.findViewById(R.id.statitstic_container_write_us).getVisibility());
    }

    @Test
    public void fiveTogglesPersistAndTakeEffect() {
        ActivitySettings settings = openSettings();
        // The record is cleared so that only the click from opening the panel is seen.
        sounds(settings).clearPlayed();
        clickText(settings, "Настройки игры");
        assertTrue(sounds(settings).wasResourcePlayed(R.raw.button_click));
        int[] toggles = {R.id.settings_button_sound, R.id.push_button_sound, R.id.settings_button_randomize,
                R.id.settings_button_brush, R.id.chat_message_button};
        // Each toggle starts on for a new account, and one tap turns it off.
        for (int id : toggles) {
            click(settings, id);
        }
        assertFalse(AppUtils.isSounded(settings) || AppUtils.isSoundPush(settings) || AppUtils.isRandomiseGame(settings)
                || AppUtils.isShowBrush(settings) || AppUtils.isChatMessaging(settings));
        sounds(settings).clearPlayed();
        clickText(settings, "Закрыть");
        // With sound now off, closing the panel plays no click.
        assertFalse(sounds(settings).wasResourcePlayed(R.raw.button_click));
        // the next start signs in without random games; the settings show the stored values
        clickText(restart(), "Настройки");
        // The stored off value for random games is sent at the sign-in after the restart.
        assertFalse(server.user("PAINTER").randomGames);
        ActivitySettings again = next(ActivitySettings.class);
        clickText(again, "Настройки игры");
        // The off icons are listed in the same order as the toggles, and the loop pairs them by
        // index.
        int[] off = {R.drawable.button_animated_soundoff, R.drawable.button_push_sound_off, R.drawable.button_randomgame_off,
                R.drawable.button_settings_brush_off, R.drawable.button_chat_message_off};
        for (int i = 0; i < toggles.length; i++) {
            assertEquals(off[i], icon(again, toggles[i]));
        }
    }

    @Test
    public void consentReviewGoesThroughTheConsentFormAndIsHiddenWithoutAConsentStatus() {
        ActivitySettings settings = openSettings();
        // The status is set to Required before the panel opens, so the consent review button is
        // shown.
        AppUtils.setGdprStatus(settings, ConsentStatus.Required.getStatusName());
        clickText(settings, "Настройки игры");
        click(settings, R.id.help_portrait_contact_button);
        // Going through the form leaves the status at Obtained and starts the rewarded video ads.
        waitForLoader();
        assertEquals(ConsentStatus.Obtained, AppUtils.getGdprStatus(settings));
        assertTrue(Appodeal.isInitialized(Appodeal.REWARDED_VIDEO));
        // With NotRequired stored, the reopened panel hides the whole contacts frame.
        AppUtils.setGdprStatus(settings, ConsentStatus.NotRequired.getStatusName());
        ActivitySettings again = reopen(settings);
        clickText(again, "Настройки игры");
        assertEquals(View.GONE, again.findViewById(R.id.settings_dialog_container_frame_contacts).getVisibility());
    }

    @Test
    public void helpOpensTheQuestionsPage() {
        ActivitySettings settings = openSettings();
        clickText(settings, "Помощь");
        click(settings, R.id.help_button_questions);
        // The help's questions button opens its page through a VIEW intent.
        assertOpened("http://developer.example/Content/artduel_questions.html");
        // Closing the help hides its container without leaving the screen.
        click(settings, R.id.help_button_close);
        assertEquals(View.GONE, settings.findViewById(R.id.help_dialog_container).getVisibility());
    }

    @Test
    public void tutorialOpensTheWordScreenInPracticeMode() {
        ActivitySettings settings = openSettings();
        clickText(settings, "Помощь");
        click(settings, R.id.help_button_tutorial);
        ActivityWord word = next(ActivityWord.class);
        // The tutorial flag is static and is read by the later screens of the practice.
        assertTrue(AppUtils.isTutorialMode);
        assertEquals("солнце", text(word, R.id.word_activity_text_select));
        // In practice the coin panel is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, word.findViewById(R.id.word_activity_coins_panel).getVisibility());
    }

    @Test
    public void policyOpensItsPage() {
        clickText(openSettings(), "Политика конфиденциальности");
        assertOpened("http://developer.example/Content/policyduel.html");
    }

    @Test
    public void rateOpensTheStorePage() {
        click(openSettings(), R.id.rate_button);
        assertOpened("market://details?id=com.garbevan.artduel");
    }

    @Test
    public void vkCommunitiesOpenTheirPagesOnceWithinTwoSeconds() {
        ActivitySettings settings = openSettings();
        // The first three seconds pass, so taps are no longer ignored as too close to the screen's
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        clickText(settings, "Наша группа");
        // The second tap comes within two seconds of the first, so only one page is opened and the
        // queue is then empty.
        clickText(settings, "Наша группа");
        assertOpened("https://vk.com/public000000001");
        assertNull(peekStarted());
        // A different button opens after the wait for the first has passed.
        clickText(settings, "Группа рисунков");
        assertOpened("https://vk.com/public000000002");
    }

    @Test
    public void galleryButtonOpensOwnGallery() {
        ActivitySettings settings = openSettings();
        clickText(settings, "Галерея");
        Intent gallery = next(ActivityGallery.class).getIntent();
        // Every default is the opposite of the expected value, so an extra that is missing fails
        // its check.
        assertEquals(server.user("PAINTER").id, gallery.getIntExtra("userId", 0));
        assertEquals("PAINTER", gallery.getStringExtra("name"));
        assertTrue(gallery.getBooleanExtra("isFromSettings", false));
        assertFalse(gallery.getBooleanExtra("isFromRollStatistic", true) || gallery.getBooleanExtra("isFromSearch", true)
                || gallery.getBooleanExtra("isFromHistory", true));
    }

    @Test
    public void backClosesAnOpenDialogThenReturnsToTheMenu() {
        ActivitySettings settings = openSettings();
        clickText(settings, "Помощь");
        // The first Back only closes the open help dialog and starts nothing.
        settings.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, settings.findViewById(R.id.help_dialog_container).getVisibility());
        assertNull(peekStarted());
        // With no dialog open, Back returns to the menu and finishes the settings screen.
        settings.getOnBackPressedDispatcher().onBackPressed();
        next(ActivityMenu.class);
        assertTrue(settings.isFinishing());
    }

    // ---- background parts

    @Test
    public void soundEffectsPlayByNameAndAnUnknownNamePlaysTheClick() {
        // The application context is used directly, with no screen opened.
        Application app = RuntimeEnvironment.getApplication();
        sounds(app).clearPlayed();
        SoundEffectPlayer.playSound(app, "coin");
        assertTrue(sounds(app).wasResourcePlayed(R.raw.coin));
        assertFalse(sounds(app).wasResourcePlayed(R.raw.button_click));
        // An unknown name falls back to the button click sound.
        SoundEffectPlayer.playSound(app, "fanfare");
        assertTrue(sounds(app).wasResourcePlayed(R.raw.button_click));
    }
}
