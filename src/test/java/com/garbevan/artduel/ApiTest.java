package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garbevan.artduel.dbClasses.LoginInfo;
import com.garbevan.artduel.dbClasses.LoginResult;
import com.garbevan.artduel.dbClasses.RegisterInfo;
import com.garbevan.artduel.dbClasses.RegisterLoginsSimpleResult;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Issue 2: the API against the stand-in server, the server list, the install referrer, the push token. */
public class ApiTest extends AppTest {

    @Test
    public void registerAndLogInThroughTheService() throws Exception {
        AppUtils.serverUrl = "http://127.0.0.1:" + Integer.getInteger("artduel.server.port", 18905) + "/";
        AppUtils.isServerChecked = false;
        DrawDuelService api = new ApiProvider().getApi();
        RegisterInfo register = new RegisterInfo();
        register.login = "APIUSER";
        register.password = "SECRET1";
        register.md5 = AppUtils.md5("APIUSERSECRET1");
        register.version = 110;
        register.referer_id = "";

        assertTrue(api.RegisterUser(register).execute().body().status);
        assertEquals(AppUtils.md5("APIUSERSECRET1"), server.user("APIUSER").md5);

        RegisterLoginsSimpleResult taken = api.RegisterUser(register).execute().body();
        assertFalse(taken.status);
        assertFalse(taken.message.isEmpty());
        assertEquals(Arrays.asList("APIUSER1", "APIUSER2", "APIUSER3"), taken.availableLogins);

        LoginInfo login = new LoginInfo();
        login.login = "APIUSER";
        login.md5 = AppUtils.md5("APIUSERSECRET1");
        LoginResult profile = api.LoginUser(login).execute().body();
        assertTrue(profile.status);
        assertEquals("", profile.message);
        assertEquals(server.user("APIUSER").id, profile.user_id);
        assertEquals("APIUSER", profile.user_name);
        assertTrue(profile.galleryLimit > 0);

        login.md5 = AppUtils.md5("APIUSERWRONG1");
        LoginResult refused = api.LoginUser(login).execute().body();
        assertFalse(refused.status);
        assertFalse(refused.message.isEmpty());
    }

    // The fallback address (the pom points it at this test's port) gets no listener; the server answers only
    // on the address the DynamoDB table's artduel_server2 entry names, so a sign-in reaching it went there.
    @Test
    public void serverListEntryIsTheBaseUrlTheCallsReach() throws Exception {
        int entryPort = Integer.getInteger("artduel.server.port", 18905) + 1;
        server.stop();
        server = standin.StandInServer.start(entryPort);
        File tables = File.createTempFile("tables", ".json");
        Files.write(tables.toPath(), ("{\"artduel_server2\": [{\"id\": {\"N\": \"0\"}, \"name\": {\"S\": \"http://127.0.0.1:"
                + entryPort + "/\"}}]}").getBytes(StandardCharsets.UTF_8));
        String shipped = System.setProperty("artduel.aws.tables", tables.getPath());
        AppUtils.isAdsInitialized = false;
        AppUtils.isServerChecked = false;
        AppUtils.backupServers = null;
        try {
            launch();
            ActivityLogin login = next(ActivityLogin.class);
            waitUntil("the server list", () -> AppUtils.isAdsInitialized);
            waitForLoader();
            assertEquals("http://127.0.0.1:" + entryPort + "/", AppUtils.serverUrl);

            type(login, R.id.editTextUser, "NOBODY");
            type(login, R.id.editTextPassword, "SECRET1");
            clickText(login, "Войти");
            waitUntil("the server's answer", () -> lastMessage() != null);
            assertEquals("Неверный логин или пароль", lastMessage());
        } finally {
            System.setProperty("artduel.aws.tables", shipped);
            AppUtils.isAdsInitialized = false;
            AppUtils.serverUrl = null;
        }
    }

    @Test
    public void installReferrerStoresUtmSourceAndEmptyOneKeepsIt() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dabc%26utm_medium%3Dx"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", AppUtils.getUtmSource(app));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", AppUtils.getUtmSource(app));
    }

    @Test
    public void tokenRefreshStoresFirebaseToken() {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        String service = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        assertEquals(MyFirebaseInstanceIDService.class.getName(), service);

        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                app.getSharedPreferences("ArtDuel", Context.MODE_PRIVATE).getString("firebaseToken", null));
    }
}
