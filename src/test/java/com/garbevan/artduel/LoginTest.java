/*
 * Tests the login screen and what a sign-in brings to the menu, against the base class's server
 * and the static state in AppUtils. loginScreen launches the app, waits for the server list flag
 * and then for the loader, and the server-list tests read the resulting AppUtils fields. The
 * backup test points the "artduel.aws.tables" system property at a temporary table whose main URL
 * is a closed port, so the main ping fails and the backup at port + 1 is chosen. Complaint and
 * gift tests set counters on the server user, sign in, and restart to see what is shown a second
 * time.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

public class LoginTest extends AppTest {

    /**
     * Expected warnings: MES1 when writerAlerts is set, MES2 when censureAlerts is set, MES3 when
     * both are.
     */
    static final String MES1 = "Внимание! На вас поступают жалобы от пользователей, что вы не рисуете, а пишете ответ.";
    static final String MES2 = "Внимание! На вас поступают жалобы от пользователей, что вы нецензурны в рисунках.";
    static final String MES3 = "Внимание! На вас поступают жалобы, что вы пишете ответ словами и используете нецензурные выражения.";

    /**
     * The server port comes from a system property, default 18905; the backup is expected one port
     * higher.
     */
    final int port = Integer.getInteger("artduel.server.port", 18905);

    /** The first calls in a fresh test JVM load (and instrument) the HTTP classes, which can outlast the 2 s ping race. */
    static void warmUp() throws Exception {
        new ApiProvider().createPingApi(false, -1).ping().execute();
    }

    ActivityLogin loginScreen() {
        launch();
        ActivityLogin login = next(ActivityLogin.class);
        // The list flag is static and set by the app itself, so polling it is how the test knows
        // loading ended before waiting for the loader.
        waitUntil("the server list", () -> AppUtils.isServerListLoaded);
        waitForLoader();
        return login;
    }

    @Test
    public void serverListNamesMainUrlAndBackupAndTheAnsweringMainServerIsUsed() throws Exception {
        warmUp();
        loginScreen();
        // The default list yields the main URL with a trailing slash and one backup at port + 1
        // whose host, port, username and password must all match.
        assertEquals("http://127.0.0.1:" + port + "/", AppUtils.serverUrl);
        assertEquals(1, AppUtils.backupServers.size());
        ServerConfig backup = AppUtils.backupServers.get(0);
        assertEquals("127.0.0.1:" + (port + 1) + ":artduel:artduel", backup.host + ":" + backup.port + ":" + backup.username + ":" + backup.password);
        // With the main server answering, no server check is recorded and no backup is selected.
        assertFalse(AppUtils.isServerChecked);
        assertNull(AppUtils.selectedServer);
    }

    @Test
    public void backupRouteIsTakenWhenTheMainServerDoesNotAnswer() throws Exception {
        int deadPort;
        // Port 0 takes a free port; closing the socket right away leaves a port nothing listens
        // on.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        File tables = File.createTempFile("tables", ".json");
        tables.deleteOnExit();
        // The entry's string is the main URL, a "$", then the backup as
        // host:port:username:password, the same four fields checked in the first test.
        Files.writeString(tables.toPath(), "{\"artduel_server2\": [{\"name\": {\"S\": \"http://127.0.0.1:" + deadPort
                + "/$127.0.0.1:" + (port + 1) + ":artduel:artduel\"}}]}");
        warmUp();
        // Kept to be put back in the finally block so later tests read the default table.
        String before = System.getProperty("artduel.aws.tables");
        System.setProperty("artduel.aws.tables", tables.getPath());
        try {
            account("ROUTED", "SECRET1");
            ActivityLogin login = loginScreen();
            assertTrue(AppUtils.isServerChecked);
            // The failed main ping sends the app to the backup, whose port is port + 1.
            assertEquals(port + 1, AppUtils.selectedServer.port);
            // Typed in lower case, the login and password still match the account made as
            // ROUTED/SECRET1.
            type(login, R.id.editTextUser, "routed");
            type(login, R.id.editTextPassword, "secret1");
            clickText(login, "Войти");
            next(ActivityMenu.class);
            assertEquals(server.user("ROUTED").id, (int) AppUtils.getUserId(login));
        } finally {
            System.setProperty("artduel.aws.tables", before);
        }
    }

    @Test
    public void signInOpensMenuWithCoinsLevelAndNameFromServer() {
        account("DRAWER", "SECRET1");
        server.user("DRAWER").coins = 345;
        server.user("DRAWER").drawed = 12;
        server.user("DRAWER").name = "Рисовальщик";
        // Padded with spaces: the login and password are still accepted, so both are trimmed
        // before use.
        ActivityMenu menu = signIn("  drawer ", " secret1 ");
        assertEquals("345", text(menu, R.id.textViewCoinsValue));
        // 12 drawings show as level 2; a fresh account shows level 1.
        assertEquals("2", text(menu, R.id.textViewMyLevel));
        assertEquals("Рисовальщик", AppUtils.getUserName(menu));
        assertEquals(server.user("DRAWER").id, (int) AppUtils.getUserId(menu));
    }

    @Test
    public void signInChecksShowTheirMessages() {
        account("DRAWER", "SECRET1");
        ActivityLogin login = loginScreen();
        // Each row holds a login, a password and the expected message; " 12345 " is 7 characters
        // typed but 5 after trimming, so it is too short.
        String[][] cases = {
                {"   ", "secret1", "Введите логин для входа"},
                {"A".repeat(101), "secret1", "Логин должен быть короче 100 символов"},
                {"drawer", " 12345 ", "Пароль должен быть длиннее 5 символов"},
                {"drawer", "1".repeat(101), "Пароль должен быть короче 100 символов"},
                {"drawer", "wrong12", "Неверный логин или пароль"}};
        for (String[] c : cases) {
            type(login, R.id.editTextUser, c[0]);
            type(login, R.id.editTextPassword, c[1]);
            clickText(login, "Войти");
            expectMessage(c[2]);
        }
        // With no active network the sign-in stops with its message and no screen starts, though
        // the password is valid again.
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        type(login, R.id.editTextPassword, "secret1");
        clickText(login, "Войти");
        expectMessage("Нет интернет соединения");
        assertNull(peekStarted());
    }

    @Test
    public void complaintWarningIsShownOnceAndTheNextStartSignsInByItself() {
        account("DRAWER", "SECRET1");
        server.user("DRAWER").writerAlerts = 1;
        signIn("drawer", "secret1");
        assertTrue(messages().contains(MES1));
        // The restart signs in without the form; the warning still appears exactly once in all the
        // messages shown.
        restart();
        assertEquals(1, Collections.frequency(messages(), MES1));
    }

    @Test
    public void eachComplaintKindHasItsWarning() {
        account("DRAWER", "SECRET1");
        server.user("DRAWER").censureAlerts = 1;
        ActivityMenu menu = signIn("drawer", "secret1");
        assertTrue(messages().contains(MES2));
        // Removing "blockMessageShown" lets a warning show again; with both counters now set, the
        // combined MES3 is expected.
        menu.getSharedPreferences("ArtDuel", Context.MODE_PRIVATE).edit().remove("blockMessageShown").commit();
        server.user("DRAWER").writerAlerts = 1;
        restart();
        assertTrue(messages().contains(MES3));
    }

    @Test
    public void giftAndMessageForUserReachTheMenu() {
        account("DRAWER", "SECRET1");
        server.user("DRAWER").gift = 30;
        ActivityMenu menu = signIn("drawer", "secret1");
        assertTrue(messages().contains("Разработчики дарят вам в качестве бонуса 30 монет!"));
        // 100 starting coins plus the 30-coin gift.
        assertEquals("130", text(menu, R.id.textViewCoinsValue));
        server.user("DRAWER").gift = 5;
        server.user("DRAWER").messageForUser = "С праздником!";
        restart();
        assertTrue(messages().contains("С праздником!"));
        // The second gift of 5 is not announced after the restart, while the message for the user
        // is.
        assertFalse(messages().contains("Разработчики дарят вам в качестве бонуса 5 монет!"));
    }

    @Test
    public void registrationButtonOpensRegisterScreen() {
        ActivityLogin login = loginScreen();
        clickText(login, "Регистрация");
        next(ActivityRegister.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void backShowsExitDialogNoHidesItYesClosesTheApp() {
        ActivityLogin login = loginScreen();
        // Back toggles the exit panel: it opens, "Нет" hides it, back twice opens then hides it,
        // and a final back plus "Да" finishes the screen.
        login.getOnBackPressedDispatcher().onBackPressed();
        View dialog = login.findViewById(R.id.linearLayoutExit);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        clickText(login, "Нет");
        assertEquals(View.GONE, dialog.getVisibility());
        login.getOnBackPressedDispatcher().onBackPressed();
        login.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, dialog.getVisibility());
        login.getOnBackPressedDispatcher().onBackPressed();
        clickText(login, "Да");
        assertTrue(login.isFinishing());
    }
}
