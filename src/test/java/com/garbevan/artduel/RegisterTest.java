package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegisterTest extends AppTest {

    /** Google Play on the device, its install-referrer service answering with this referrer. */
    void playStoreReferrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.setLongVersionCode(80837300);
        // Installs the store package and declares its service with an intent filter for the bind
        // action, so a bind with that action resolves to this component.
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding returns this stub, and its override answers every request with a bundle holding
        // the given referrer under "install_referrer".
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    /**
     * Starts the app and, on the login screen, waits for the server list and the loader before
     * tapping registration.
     */
    ActivityRegister registerScreen() {
        launch();
        ActivityLogin login = next(ActivityLogin.class);
        waitUntil("the server list", () -> AppUtils.isServerListLoaded);
        waitForLoader();
        clickText(login, "Регистрация");
        return next(ActivityRegister.class);
    }

    /**
     * The terms box is set directly, so both checked and unchecked cases can be sent.
     */
    void fill(ActivityRegister screen, String login, String password, boolean terms) {
        type(screen, R.id.edit_register_username, login);
        type(screen, R.id.edit_register_password, password);
        ((CheckBox) screen.findViewById(R.id.checkbox_register_terms)).setChecked(terms);
    }

    /**
     * dialog_logins may not exist until the reply arrives, so it is checked for null before its
     * visibility is read.
     */
    void waitForLogins(ActivityRegister screen) {
        waitUntil("the free logins", () -> screen.findViewById(R.id.dialog_logins) != null
                && screen.findViewById(R.id.dialog_logins).getVisibility() == View.VISIBLE);
    }

    @Test
    public void registrationSignsInAndSendsTheNumericInstallReferrerSourceOnce() {
        account("FRIEND", "SECRET1");
        // Decoded, the referrer is utm_source_id=7&utm_source=1&utm_medium=cpc. The 7 under
        // utm_source_id must not be taken, so refererId becomes "1".
        playStoreReferrer("utm_source_id%3D7%26utm_source%3D1%26utm_medium%3Dcpc");   // only utm_source itself counts
        ActivityRegister screen = registerScreen();
        // Login and password are trimmed and upper-cased: " newbie " and "secret1 " become NEWBIE
        // and SECRET1, stored as md5("NEWBIESECRET1").
        fill(screen, " newbie ", "secret1 ", true);
        clickText(screen, "Зарегистрироваться");
        next(ActivityLogin.class);
        ActivityMenu menu = next(ActivityMenu.class);
        assertEquals(AppUtils.md5("NEWBIESECRET1"), server.user("NEWBIE").md5);
        assertEquals(server.user("NEWBIE").id, (int) AppUtils.getUserId(menu));
        assertEquals("1", server.user("NEWBIE").refererId);
        // The numeric source is credited: NEWBIE gets refererId "1" and FRIEND's coins reach 170.
        assertEquals(170, server.user("FRIEND").coins);
        // a second account on the same device: the source went once already
        screen = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        fill(screen, "second", "secret1", true);
        clickText(screen, "Зарегистрироваться");
        next(ActivityLogin.class);
        next(ActivityMenu.class);
        assertEquals("", server.user("SECOND").refererId);
        assertEquals(170, server.user("FRIEND").coins);
    }

    @Test
    public void registrationChecksShowTheirMessagesAndANonNumericSourceIsNotSent() {
        // A non-numeric source is not sent, so the final registration stores an empty refererId.
        playStoreReferrer("utm_source%3Dgoogle");
        ActivityRegister screen = registerScreen();
        // Each row is login, password, terms, expected message. Trimming counts: " ab " is 2
        // letters, below 3, and " 12345 " is 5 characters, not longer than 5. Twenty-six
        // characters break either upper limit.
        Object[][] cases = {
                {" ab ", "secret1", true, "Логин не должен быть короче 3 символов"},
                {"A".repeat(26), "secret1", true, "Логин должен быть короче 25 символов"},
                {"artist", "secret1", false, "Вам необходимо поставить галочку соглашения с правилами игры"},
                {"artist", " 12345 ", true, "Пароль должен быть длиннее 5 символов"},
                {"artist", "1".repeat(26), true, "Пароль должен быть короче 25 символов"}};
        for (Object[] c : cases) {
            fill(screen, (String) c[0], (String) c[1], (Boolean) c[2]);
            clickText(screen, "Зарегистрироваться");
            expectMessage((String) c[3]);
        }
        fill(screen, "artist", "secret1", true);
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app report no connection and create no account. The
        // saved network info is then put back so the same tap succeeds.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickText(screen, "Зарегистрироваться");
        expectMessage("Нет интернет соединения");
        assertNull(server.user("ARTIST"));
        shadowOf(cm).setActiveNetworkInfo(network);
        clickText(screen, "Зарегистрироваться");
        next(ActivityLogin.class);
        next(ActivityMenu.class);
        assertEquals("", server.user("ARTIST").refererId);
    }

    @Test
    public void takenLoginOffersFreeVariantsAndThePickedOneIsRegistered() {
        account("TAKEN", "SECRET1");
        account("TAKEN1", "SECRET1");
        ActivityRegister screen = registerScreen();
        fill(screen, "taken", "secret1", true);
        clickText(screen, "Зарегистрироваться");
        waitForLogins(screen);
        // TAKEN and TAKEN1 exist, so the free variants run TAKEN2, TAKEN3 and TAKEN4.
        assertEquals("TAKEN2", text(screen, R.id.txt_register_login1));
        assertEquals("TAKEN4", text(screen, R.id.txt_register_login3));
        // Choosing with no variant tapped is refused; tapping TAKEN3 first registers that login
        // with the typed password.
        clickText(screen, "Выбрать");
        expectMessage("Вы не выбрали варинат для логина. Нажмите на него, чтобы выбрать.");
        clickText(screen, "TAKEN3");
        clickText(screen, "Выбрать");
        next(ActivityLogin.class);
        ActivityMenu menu = next(ActivityMenu.class);
        assertEquals(AppUtils.md5("TAKEN3SECRET1"), server.user("TAKEN3").md5);
        assertEquals("TAKEN3", AppUtils.getUser(menu));
    }

    @Test
    public void rulesButtonShowsTheGameRulesUntilClosed() {
        ActivityRegister screen = registerScreen();
        clickText(screen, "Правила");
        // The rules dialog is found by its OK button.
        Dialog rules = dialog(R.id.btnOk);
        assertTrue(findText(rules.getWindow().getDecorView(), "Игра создана в развлекательных целях. В ней запрещается создание контента, "
                + "носящего сексуальный характер, запрещена пропаганда курения, наркотиков или алкоголя, "
                + "нецензурное поведение в любом его проявлении. Запрещается любыми способами оскорблять "
                + "других игроков. В случае выявления подобных нарушений такие игроки будут блокироваться, "
                + "а контент удаляться. Вы можете пожаловаться на неподобающий контент, отправляя жалобы "
                + "по специальной кнопке около рисунка, а также через форму обратной связи.") != null);
        rules.findViewById(R.id.btnOk).performClick();
        assertFalse(rules.isShowing());
    }

    @Test
    public void haveAnAccountOpensTheEmptyLoginScreen() {
        ActivityRegister screen = registerScreen();
        // The login screen opens with an empty user field, the register screen finishes, and no
        // further screen is started.
        clickText(screen, "Уже есть аккаунт");
        ActivityLogin login = next(ActivityLogin.class);
        assertTrue(screen.isFinishing());
        assertEquals("", text(login, R.id.editTextUser));
        assertNull(peekStarted());
    }

    @Test
    public void backClosesTheLoginsDialogThenShowsExitDialog() {
        account("TAKEN", "SECRET1");
        ActivityRegister screen = registerScreen();
        fill(screen, "taken", "secret1", true);
        clickText(screen, "Зарегистрироваться");
        waitForLogins(screen);
        // First back hides the logins dialog, second shows the exit panel, and "Нет" hides it
        // again.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.dialog_logins).getVisibility());
        screen.getOnBackPressedDispatcher().onBackPressed();
        View exit = screen.findViewById(R.id.linearLayoutExit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        clickText(screen, "Нет");
        assertEquals(View.GONE, exit.getVisibility());
        // Back toggles the exit panel, so two presses leave it hidden; one more shows it and "Да"
        // finishes the screen.
        screen.getOnBackPressedDispatcher().onBackPressed();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, exit.getVisibility());
        screen.getOnBackPressedDispatcher().onBackPressed();
        clickText(screen, "Да");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void installReferrerBroadcastSourceGoesWithTheRegistration() {
        account("FRIEND", "SECRET1");
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the referrer explicitly to the app's own package.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3D1%26utm_campaign%3Dfriends"));
        // Waits until the app has saved utm_source 1 from the broadcast, so the registration that
        // follows sends it, and FRIEND is credited to 170.
        waitUntil("the source saved", () -> "1".equals(AppUtils.getUtmSource(app)));
        register("NEWBIE", "secret1");
        assertEquals("1", server.user("NEWBIE").refererId);
        assertEquals(170, server.user("FRIEND").coins);
    }
}
