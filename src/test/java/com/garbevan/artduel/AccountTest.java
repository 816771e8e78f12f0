/*
 * Drives the account screen against the in-process server and checks each effect twice: on the
 * server's stored user record, and in what the app keeps locally or shows. Most tests register a
 * fresh login through openAccount. That helper goes from the menu's avatar button into the screen
 * and lets two seconds of clock pass so the time-guarded buttons respond. The helpers below locate
 * brush cells and read the marks drawn over them, so brush state can be checked without the
 * server.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import standin.StandInServer;
import vkapi.VkApi;

/** The account screen: name and password, brushes, name colour, coins by video, avatars, leaving, logging out. */
public class AccountTest extends AppTest {

    private ActivityAccount openAccount(String login) {
        ActivityMenu menu = register(login, "secret1");
        click(menu, R.id.imageButtonMyAvatar);
        ActivityAccount account = next(ActivityAccount.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the social buttons ignore taps within 2 s of the start
        return account;
    }

    // the brush panel's item for brush 1..16: 4 rows of 4, separated by spacers
    private View brushItem(ActivityAccount account, int brush) {
        // Example: brush 6 gives row index (6-1)/4 = 1, which is llRow2, and child (6-1)%4*2 = 2;
        // the doubling steps over the spacer between cells.
        LinearLayout row = account.findViewById(new int[]{R.id.llRow1, R.id.llRow2, R.id.llRow3, R.id.llRow4}[(brush - 1) / 4]);
        return row.getChildAt((brush - 1) % 4 * 2);
    }

    private void pickBrush(ActivityAccount account, int brush) {
        brushItem(account, brush).findViewById(R.id.btnBrushPreview).performClick();
    }

    // the mark over a brush: the chosen one, the price of one not owned, nothing on one owned
    private int mark(ActivityAccount account, int brush) {
        ImageButton mark = brushItem(account, brush).findViewById(R.id.btnWatermark);
        // The mark is identified by the resource its drawable was created from; a missing drawable
        // yields 0, the owned-but-not-chosen case.
        return mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    private String dialogText(int id) {
        // The same id both finds the dialog and names the text view read inside it.
        return ((TextView) dialog(id).findViewById(id)).getText().toString();
    }

    @Test
    public void changedNameAndPasswordSignInNextTime() {
        ActivityAccount account = openAccount("ACCOUNT1");
        type(account, R.id.etName, "Маляр");
        type(account, R.id.etPsw, "newpass1");
        clickText(account, "Сохранить");
        next(ActivityMenu.class);
        expectToast("Данные аккаунта сохранены");
        StandInServer.User user = server.user("ACCOUNT1");
        // The server record holds the name upper-cased and the md5 of the login followed by the
        // upper-cased new password.
        assertEquals("МАЛЯР", user.name);
        assertEquals(AppUtils.md5("ACCOUNT1NEWPASS1"), user.md5);
        restart(); // signs in with the stored new password
        // restart only returns once the menu opens, which needs the stored new password to be
        // accepted.
        assertEquals("МАЛЯР", AppUtils.getUserName(account));
    }

    @Test
    public void saveChecksItsFieldsAndTheOldPassword() {
        ActivityAccount account = openAccount("ACCOUNT2");
        // Each row is login, password, name and the message the save must show; every row fails a
        // check, so the name on the server is still the login afterwards.
        String[][] cases = {
                {"", "secret1", "Имя", "Введите логин"},
                {"L12345678901234567890123456", "secret1", "Имя", "Логин должен быть короче 25 символов"},
                {"ACCOUNT2", "", "Я", "Имя должно быть не короче 3 символов"},
                {"ACCOUNT2", "", "N12345678901234567890123456", "Имя должно быть короче 25 символов"},
                {"ACCOUNT2", "abc", "Имя", "Пароль должен быть длиннее 5 символов"},
                {"ACCOUNT2", "P12345678901234567890123456", "Имя", "Пароль должен быть короче 25 символов"},
        };
        for (String[] c : cases) {
            type(account, R.id.etLogin, c[0]);
            type(account, R.id.etPsw, c[1]);
            type(account, R.id.etName, c[2]);
            clickText(account, "Сохранить");
            // expectMessage only matches dialogs newer than the last matched one, so every row
            // must raise its own dialog.
            expectMessage(c[3]);
        }
        assertEquals("ACCOUNT2", server.user("ACCOUNT2").name);
        // the password changed elsewhere: the server refuses the stored one
        server.user("ACCOUNT2").md5 = AppUtils.md5("ACCOUNT2OTHER1");
        type(account, R.id.etLogin, "ACCOUNT2");
        type(account, R.id.etPsw, "");
        clickText(account, "Сохранить");
        waitForLoader();
        expectMessage("Ошибка авторизации, войдите в аккаунт заново");
        assertEquals("ACCOUNT2", server.user("ACCOUNT2").name);
    }

    @Test
    public void buysAndChoosesBrushes() {
        ActivityAccount account = openAccount("ACCOUNT3");
        clickText(account, "Кисть");
        pickBrush(account, 2);
        clickText(account, "Выбрать");
        waitForLoader();
        expectToast("Вы успешно купили/сменили кисть");
        // Coins drop to 20; the other tests show a new account holds 100, so brush 2 cost 80.
        assertEquals(20, server.user("ACCOUNT3").coins);
        assertEquals(2, server.user("ACCOUNT3").currentBrush);
        assertEquals(2, AppUtils.getCurrentBrush(account));
        assertEquals(View.GONE, account.findViewById(R.id.llBrushDialog).getVisibility());
    }

    @Test
    public void ownedBrushIsFreeOthersAreChecked() {
        register("ACCOUNT11", "secret1");
        // Set directly on the server record; the restart makes the app load the user again with
        // brush 7 owned.
        server.user("ACCOUNT11").brushes = "7";
        click(restart(), R.id.imageButtonMyAvatar);
        ActivityAccount account = next(ActivityAccount.class);
        clickText(account, "Кисть");
        assertEquals(0, mark(account, 7));
        assertEquals(R.drawable.static_brush2, mark(account, 8));
        clickText(account, "Выбрать");
        expectMessage("Вы не выбрали новой кисти для покупки");
        pickBrush(account, 16);
        expectMessage("Данную кисть можно получить, став лидером в финале события дня.");
        pickBrush(account, 7);
        // Picking an owned brush puts the chosen mark on it, and choosing it is free: coins stay
        // at 100.
        assertEquals(R.drawable.brush3_50, mark(account, 7));
        clickText(account, "Выбрать");
        waitForLoader();
        assertEquals(7, server.user("ACCOUNT11").currentBrush);
        assertEquals(100, server.user("ACCOUNT11").coins);
    }

    @Test
    public void buysNameColour() {
        ActivityAccount account = openAccount("ACCOUNT4");
        clickText(account, "Цвет имени");
        account.findViewById(R.id.vColor9).performClick();
        clickText(account, "Купить");
        waitForLoader();
        expectToast("Вы успешно купили цвет имени");
        // The colour is stored as a signed ARGB int; at 99 coins the purchase leaves 1 of the
        // starting 100.
        assertEquals(-2047986, server.user("ACCOUNT4").loginColor);
        assertEquals(1, server.user("ACCOUNT4").coins);
        // the name shows in its colour, the colour marked
        clickText(account, "Цвет имени");
        assertEquals(-2047986, ((TextView) account.findViewById(R.id.tvNameTestDialog)).getCurrentTextColor());
        // When the dialog reopens, the bought colour's swatch carries the selected shape.
        assertEquals(R.drawable.color_selected_shp, shadowOf(account.findViewById(R.id.ivColor9).getBackground()).getCreatedFromResId());
        // under 99 coins
        account.findViewById(R.id.vColor4).performClick();
        clickText(account, "Купить");
        assertEquals("У вас недостаточно монет для покупки цвета имени", dialogText(R.id.tv_for_advice789));
        assertEquals(-2047986, server.user("ACCOUNT4").loginColor);
    }

    @Test
    public void videoGivesFiveCoinsWhenShort() {
        ActivityAccount account = openAccount("ACCOUNT5");
        clickText(account, "Кисть");
        pickBrush(account, 7);
        clickText(account, "Выбрать");
        assertEquals("У вас недостаточно монет для покупки кисти", dialogText(R.id.tv_for_advice789));
        // Accepting starts a video; pauseAndResume mimics leaving for the full-screen ad and
        // coming back, after which 100 + 5 = 105 shows first on the server, then locally.
        clickInDialog(R.id.BuyCoinsYes10);
        pauseAndResume(account);
        waitUntil("5 coins", () -> server.user("ACCOUNT5").coins == 105);
        expectToast("За просмотр видео вы заработали 5 монет");
        waitUntil("local coins", () -> AppUtils.getCoins(account) == 105);
    }

    @Test
    public void vkAvatarShowsInMenu() {
        ActivityAccount account = openAccount("ACCOUNT6");
        clickText(account, "Аватар");
        click(account, R.id.btnConnectVk);
        // The server record must take the id that VkApi exposes as accountId.
        waitUntil("the VK page saved", () -> server.user("ACCOUNT6").vkId == VkApi.accountId);
        expectToast("Аватар успешно обновлен");
        assertTrue(server.user("ACCOUNT6").avatar.endsWith("/avatar/vk1000001.png"));
        assertEquals("Иван Петров", server.user("ACCOUNT6").vkName);
        clickText(account, "Назад");
        ActivityMenu menu = next(ActivityMenu.class);
        ImageButton avatar = menu.findViewById(R.id.imageButtonMyAvatar);
        // The menu loads the avatar in the background, so the test polls until the button holds a
        // bitmap 100 pixels wide.
        waitUntil("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 100);
    }

    @Test
    public void facebookAvatar() {
        ActivityAccount account = openAccount("ACCOUNT7");
        clickText(account, "Аватар");
        // backing out of the Facebook login leaves the button for another try
        com.facebook.login.LoginManager.resultCode = android.app.Activity.RESULT_CANCELED;
        click(account, R.id.btnFacebook);
        assertTrue(account.findViewById(R.id.btnFacebook).isEnabled());
        com.facebook.login.LoginManager.resultCode = android.app.Activity.RESULT_OK;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps within 2 s of the last one are ignored
        click(account, R.id.btnFacebook);
        waitUntil("the Facebook picture saved", () -> server.user("ACCOUNT7").avatar.endsWith("/avatar/fb100000000000001.png"));
        expectToast("Аватар успешно обновлен");
        // A Facebook avatar leaves vkId at 0.
        assertEquals(0, server.user("ACCOUNT7").vkId);
    }

    @Test
    public void unlinksSocialNetworks() {
        ActivityAccount account = openAccount("ACCOUNT8");
        clickText(account, "Аватар");
        click(account, R.id.btnConnectVk);
        waitUntil("the VK page saved", () -> server.user("ACCOUNT8").vkId != 0);
        clickText(account, "Аватар");
        clickText(account, "Отключить ВК");
        waitForLoader();
        expectToast("Вы успешно отвязали соцсети");
        // Unlinking clears the VK id and the avatar on both the server and the device.
        assertEquals(0, server.user("ACCOUNT8").vkId);
        assertEquals("", server.user("ACCOUNT8").avatar);
        assertEquals(0, AppUtils.getVkId(account));
        assertEquals("", AppUtils.getUserAvatar(account));
    }

    @Test
    public void logsOut() {
        ActivityAccount account = openAccount("ACCOUNT9");
        clickText(account, "Выйти из аккаунта");
        clickInDialog(R.id.btnConfirm);
        next(ActivityLogin.class);
        // the next start does not sign in by itself
        launch();
        ActivityLogin login = next(ActivityLogin.class);
        waitForLoader();
        assertEquals("", text(login, R.id.editTextUser));
        // peekStarted passes over permission requests, so null means no screen was started after
        // the login screen.
        assertNull(peekStarted());
        assertEquals("", AppUtils.getPassword(login));
    }

    @Test
    public void leavesToWhereItCameFrom() {
        ActivityAccount account = openAccount("ACCOUNT10");
        clickText(account, "Назад");
        ActivityMenu menu = next(ActivityMenu.class);
        clickText(menu, "Настройки");
        ActivitySettings settings = next(ActivitySettings.class);
        clickText(settings, "Аккаунт");
        account = next(ActivityAccount.class);
        clickText(account, "Кисть");
        // The first back press only closes the open brush panel; the second finishes the screen,
        // which returns to the settings screen it came from.
        account.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, account.findViewById(R.id.llBrushDialog).getVisibility());
        assertFalse(account.isFinishing());
        account.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(account.isFinishing());
        next(ActivitySettings.class);
    }
}
