/*
 * Runs the login screen: on first launch it loads the server list from a DynamoDB table on a
 * background thread, pings the main and backup servers, and after two seconds picks the fastest
 * backup before allowing login. The chain is fetchServerList → loadServerList → markServersReady →
 * pingAllServers → selectFastestServer → dispatchServersLoaded → tryAutoLogin. Server state
 * (serverUrl, backupServers, selectedServer) lives in static AppUtils fields shared with the rest
 * of the app, and pingTimes is shared by the ping callbacks and the timer. EnterClick sends the
 * hashed credentials, stores the returned profile and opens the menu.
 */
package com.garbevan.artduel;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.LoginInfo;
import com.garbevan.artduel.dbClasses.LoginResult;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityLogin extends BaseActivity {

    /**
     * Created in onCreate so a login works at once when the list is already loaded, then replaced
     * in pingAllServers and dispatchServersLoaded.
     */
    ApiProvider api;
    /**
     * Filled from the "user"/"password" intent extras; when both are non-empty, tryAutoLogin
     * submits them without the form checks.
     */
    String login ="";
    String password ="";

    /**
     * Makes the back button toggle the exit dialog: first press shows it, the next one hides it.
     */
    Boolean exitDialogShown = false;
    /**
     * Guards against a second inflate, since a ViewStub is removed from the hierarchy once
     * inflated.
     */
    Boolean stubInflated = false;
    String giftMessage ="";
    /**
     * Maps a server index to its ping latency in ms: -1 is the main server, 0..n-1 are positions
     * in AppUtils.backupServers. Several network callbacks write to it at once.
     */
    ConcurrentHashMap<Integer, Long> pingTimes = new ConcurrentHashMap<Integer, Long>();

    /**
     * Stores, only on the first run, how many ms past local midnight the app was installed. At
     * 06:30:00 the offset is 23,400,000 plus the current millisecond, because MILLISECOND is not
     * reset.
     */
    private void initDailyTimer() {
        if (AppUtils.getInstallTime(this) == 0) {
            Calendar ca = Calendar.getInstance();
            long now = ca.getTimeInMillis();
            ca.set(Calendar.HOUR_OF_DAY, 0);
            ca.set(Calendar.MINUTE, 0);
            ca.set(Calendar.SECOND, 0);
            long offset = (now - ca.getTimeInMillis());
            AppUtils.setInstallTime(this, offset);
        }
    }

    /**
     * Every load path, success or fallback, ends here, so pinging always follows the list load.
     */
    private void markServersReady() {
        AppUtils.isServerListLoaded = true;
        pingAllServers();
    }

    private void showExitDialog(View view) {

        // Inflates the stub on the first call only; later calls reuse the inflated layout.
        if (!stubInflated) {
            stubInflated = true;
            ((ViewStub) findViewById(R.id.exitDialogStub)).inflate();
        }

        LinearLayout dialogContainer = findViewById(R.id.linearLayoutExit);
        if (dialogContainer == null)
            return;
        AppUtils.fadeIn(dialogContainer);
        exitDialogShown = true;

    }

    /**
     * Runs on a worker thread. It reads the first item's "name" attribute, a '$'-separated list
     * whose first element is the main URL and whose other elements are host:port:username:password
     * entries. Any failure falls back to the default URL plus a copy of the primary servers.
     */
    private void loadServerList(AmazonDynamoDBClient dynamoDBClient) {


        try {

            ScanResult result = dynamoDBClient.scan(new ScanRequest("artduel_server2"));

            if (result.getCount() == 0) {
                AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
                AppUtils.backupServers = new ArrayList<ServerConfig>();
                AppUtils.backupServers.addAll(AppUtils.primaryServers);
                markServersReady();
                return;
            }

            try {
                String name = result.getItems().get(0).get("name").getS();

                // For "A$h:80:u:p$x", serverUrl becomes "A", "h:80:u:p" becomes a backup entry,
                // and "x" is dropped because it has only one field.
                String[] arr = name.split("\\$");

                // With no '$' only the URL changes, and backupServers keeps whatever value it had
                // before.
                if (arr.length == 1) {
                    AppUtils.serverUrl = name;
                }
                else {
                    AppUtils.serverUrl = arr[0];
                    AppUtils.backupServers = new ArrayList<ServerConfig>();
                    for (int i = 1; i < arr.length; i++) {
                        String[] serverFields = arr[i].split(":");

                        if (serverFields.length == 4) {
                            // A non-numeric port makes the constructor throw, which the catch
                            // below turns into the default fallback.
                            ServerConfig sc = new ServerEntry(this, serverFields);
                            AppUtils.backupServers.add(sc);
                        }

                    }
                }



            }
            catch (Exception e) {
                AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
                AppUtils.backupServers = new ArrayList<ServerConfig>();
                AppUtils.backupServers.addAll(AppUtils.primaryServers);
                markServersReady();
                return;
            }


            // An empty backup list is stored as null so pingAllServers skips the backup loop.
            if (AppUtils.backupServers != null && AppUtils.backupServers.size() == 0) {
                AppUtils.backupServers = null;
            }

            markServersReady();

        } catch (Exception e) {

            AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
            AppUtils.backupServers = new ArrayList<ServerConfig>();
            AppUtils.backupServers.addAll(AppUtils.primaryServers);
            markServersReady();
            return;

        }

    }

    private void onServersLoaded() {
        tryAutoLogin();
    }

    private void openMenu(String message) {
        // Resets the stored push time to 0 before leaving for the menu.
        AppUtils.setPushTime(this, 0);
        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing menu instance and drops any activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (message != null)
            intent.putExtra("message", message);
        if (giftMessage != "")
            intent.putExtra("message_gift", giftMessage);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in,
                R.anim.slide_out);
    }

    private void openRegister() {
        finish();
        Intent intent = new Intent(this, ActivityRegister.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in,
                R.anim.slide_out);
    }

    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityLogin.this, "button_click");
                if (exitDialogShown) {
                    exitDialogShown = false;
                    DialogExitNoClick(null);
                    return;
                }
                showExitDialog(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Runs on the Timer thread two seconds after the pings start. A response from the main server
     * (key -1) wins outright and clears any selection; otherwise the lowest backup latency is
     * chosen. With no responses at all, selectedServer is left unchanged.
     */
    private void selectFastestServer() {
        if (pingTimes == null || pingTimes.size() == 0) {

            dispatchServersLoaded();
            return;
        }

        if (pingTimes.containsKey(-1)) {
            AppUtils.isServerChecked = false;
            AppUtils.selectedServer = null;
            dispatchServersLoaded();
            return;
        }

        try {
             // Starting value for the minimum; a latency at or above it is never selected, and the
             // check below detects that no key beat it.
             long min = 100500;
             int index = -1;
            // Example: {0=120, 1=80} gives min 80 and index 1, so backupServers.get(1) is copied
            // into selectedServer.
            for (Integer i : pingTimes.keySet()) {
                if (pingTimes.get(i) < min) {
                min = pingTimes.get(i);
                index = i;
                }
            }

            if (min != 100500 && min > 0 && index != -1) {
                AppUtils.isServerChecked = true;
                ServerConfig sc = AppUtils.backupServers.get(index);
                // The fields are copied into a new ServerConfig rather than holding the
                // ServerEntry, which keeps a reference to this activity.
                AppUtils.selectedServer = new ServerConfig() {{ host = sc.host; port = sc.port; username = sc.username; password = sc.password;}};

            }

        } catch (NullPointerException exception) {

        }

        dispatchServersLoaded();
    }

    /**
     * Only fires when both extras were present; otherwise the user fills in the form.
     */
    private void tryAutoLogin() {
        if (!login.equals("") && !password.equals("")) {
            EnterClick(null);
        }
    }

    /**
     * Takes the network round trip from OkHttp's sent and received timestamps. Negative values are
     * returned as 0, and callers treat 0 as no measurement.
     */
    private long computeLatency(Response response) {
        try {
            long responseSent = response.raw().sentRequestAtMillis();
            long responseReceived = response.raw().receivedResponseAtMillis();
            long value = (responseReceived - responseSent);
            if (value < 0) {
                return 0;
            }
            return value;
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private void fetchServerList() {
        CognitoCredentialsProvider credentialsProvider;
        Regions awsRegion;

        try {

            awsRegion = Regions.EU_CENTRAL_1;


            String pool = "eu-central-1:00000000-0000-0000-0000-000000000000";

            credentialsProvider = new CognitoCredentialsProvider(pool, awsRegion);

        } catch (Exception e) {
            AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
            AppUtils.backupServers = new ArrayList<ServerConfig>();
            AppUtils.backupServers.addAll(AppUtils.primaryServers);
            markServersReady();
            return;
        }

        // Uses 10-second connect and socket timeouts and at most one retry, so a dead network
        // fails quickly to the fallback.
        ClientConfiguration clientConfig = new ClientConfiguration()
                .withConnectionTimeout(10000)
                .withSocketTimeout(10000)
                .withRetryPolicy(PredefinedRetryPolicies.getDynamoDBDefaultRetryPolicyWithCustomMaxRetries(1));
        clientConfig.setConnectionTimeout(10000);

        AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(credentialsProvider);
        dynamoDBClient.setConfiguration(clientConfig);
        dynamoDBClient.setRegion(Region.getRegion(awsRegion));

        // The loading dialog stays up until dispatchServersLoaded, after the ping window.
        AppUtils.showLoadingDialog(this);
        Runnable r = () -> loadServerList(dynamoDBClient);
        new Thread(r).start();
    }

    private void dispatchServersLoaded() {
        api = new ApiProvider();
        AppUtils.dismissLoadingDialog(this);
        // Called from the timer thread, so the login step is posted to the UI thread.
        runOnUiThread(() -> onServersLoaded());
    }

    public void DialogExitNoClick(View v) {

        if (v != null) AppUtils.trackEventIfEnabled(this, "button_click");

        LinearLayout dialogContainer = findViewById(R.id.linearLayoutExit);
        if (dialogContainer == null)
            return;
        AppUtils.fadeOut(dialogContainer);

        exitDialogShown = false;

    }

    public void DialogExitYesClick(View v) {
        if (v != null) AppUtils.trackEventIfEnabled(this, "button_click");
        // Removes the task from recents, and the zero transition ends it without animation.
        finishAndRemoveTask();
        this.overridePendingTransition(0, 0);
    }

    /**
     * With a View it reads and checks the form; with null (auto-login) it uses the stored login
     * and password without checks or tracking.
     */
    public void EnterClick(View v) {


        if (v != null) AppUtils.trackEventIfEnabled(this, "button_click");


        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        String activity_user = "";
        String activity_password = "";

        if (v != null) {

            EditText editTextUser = findViewById(R.id.editTextUser);
            EditText editTextPassword = findViewById(R.id.editTextPassword);

            if (editTextUser == null || editTextPassword == null)
                return;

            // Both fields are trimmed and upper-cased, so credentials that differ only in case or
            // in surrounding spaces hash the same.
            activity_user = editTextUser.getText().toString().trim().toUpperCase();
            activity_password = editTextPassword.getText().toString().trim().toUpperCase();

            if (activity_user.equals("")) {
                AppUtils.showMessageDialog(this, "Введите логин для входа");
                return;
            }

            if (activity_user.length() > 100) {
                AppUtils.showMessageDialog(this, "Логин должен быть короче 100 символов");
                return;
            }

            // Password must have 6 to 100 characters and login 1 to 100.
            if (activity_password.length() < 6) {
                AppUtils.showMessageDialog(this, "Пароль должен быть длиннее 5 символов");
                return;
            }

            if (activity_password.length() > 100) {
                AppUtils.showMessageDialog(this, "Пароль должен быть короче 100 символов");
                return;
            }
        }
        else {
            activity_user = login;
            activity_password = password;
        }

        AppUtils.showLoadingDialog(this);

        LoginInfo loginInfo = new LoginInfo();
        // The hash covers login and password joined: login "BOB" with password "SECRET1" sends
        // md5("BOBSECRET1"), and the plain password is never sent.
        String toEncrypt = activity_user + activity_password;

        loginInfo.login = activity_user;
        loginInfo.md5 =  AppUtils.md5(toEncrypt);
        loginInfo.getRandomGames = AppUtils.isRandomiseGame(this);
        loginInfo.version = 110;
        loginInfo.vk_id = AppUtils.getVkId(this);
        loginInfo.vk_name = AppUtils.getVkName(this);
        loginInfo.device_id = AppUtils.getDeviceId(this);

        // Final copies let the callback save exactly the submitted credentials.
        String activityUser = activity_user;
        String activityPassword = activity_password;

        api.getApi().LoginUser(loginInfo).enqueue(new Callback<LoginResult>() {

            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {

                AppUtils.dismissLoadingDialog(ActivityLogin.this);

                // Non-2xx responses show the generic connection error, and nothing is stored.
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityLogin.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                LoginResult result = response.body();

                if (result.status) {

                    AppUtils.setUserId(ActivityLogin.this, result.user_id);
                    AppUtils.saveColors(ActivityLogin.this, result.colors, false);
                    AppUtils.saveBrushes(ActivityLogin.this, result.user_brushes);
                    AppUtils.setCurrentBrush(ActivityLogin.this, result.current_brush);
                    AppUtils.setUser(ActivityLogin.this, activityUser);
                    AppUtils.setPassword(ActivityLogin.this, activityPassword);
                    AppUtils.setCoins(ActivityLogin.this, result.user_coins);
                    AppUtils.setUserAvatar(ActivityLogin.this, result.user_avatar);
                    AppUtils.setUserName(ActivityLogin.this, result.user_name);
                    AppUtils.setUserMail(ActivityLogin.this, result.user_mail);
                    AppUtils.setAdvertFree(ActivityLogin.this, result.advert_free);
                    AppUtils.setLoginColor(ActivityLogin.this, result.login_color);
                    AppUtils.setUserLevel(ActivityLogin.this, result.user_level);
                    AppUtils.setGalleryLimit(ActivityLogin.this, result.galleryLimit);
                    AppUtils.setGalleryCount(ActivityLogin.this, result.galleryCount);
                    AppUtils.setUserRating(ActivityLogin.this, result.rating);
                    AppUtils.updateEventAlertDate(ActivityLogin.this);

                    if (result.achiv_available) AppUtils.setAchivAvailable(ActivityLogin.this, true);

                    AppUtils.isPaused = Boolean.FALSE;

                    // A coin gift builds a message, but a non-empty server messageForUser replaces
                    // it.
                    if (result.give_gift > 0) {
                        giftMessage = "Разработчики дарят вам в качестве бонуса " + result.give_gift + " монет!";
                    }

                    if (result.messageForUser != null && result.messageForUser.length() > 0)
                        giftMessage = result.messageForUser;

                    String messageString = "";

                    // The server sends warning codes mes1 to mes3, each mapped to a fixed warning
                    // text; any other code leaves no warning.
                    switch (result.message) {
                        case "mes1":
                            messageString = "Внимание! На вас поступают жалобы от пользователей, что вы не рисуете, а пишете ответ.";
                            break;
                        case "mes2":
                            messageString = "Внимание! На вас поступают жалобы от пользователей, что вы нецензурны в рисунках.";
                            break;
                        case "mes3":
                            messageString = "Внимание! На вас поступают жалобы, что вы пишете ответ словами и используете нецензурные выражения.";
                            break;
                    }
                    if (messageString.equals("")) messageString = null;

                    // A warning is passed on only when none has been shown yet
                    if (AppUtils.isBlockMessageShown(ActivityLogin.this))
                        messageString = null;
                    if (messageString != null)
                        AppUtils.setBlockMessageShown(ActivityLogin.this);

                    openMenu(messageString);

                } else {
                    // On failure the server's message field is shown to the user as the error
                    // text.
                    AppUtils.showMessageDialog(ActivityLogin.this, result.message);
                }

            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {

                // Network failures and timeouts end here after the loading dialog is dismissed.
                AppUtils.dismissLoadingDialog(ActivityLogin.this);
                AppUtils.showMessageDialog(ActivityLogin.this, "Ошибка соединения, попробуйте позднее");
            }
        });

    }

    public void LoginRegisterClick(View v) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        openRegister();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        api = new ApiProvider();
        setContentView(R.layout.activity_login);

        Bundle extras = getIntent().getExtras();

        // Ad state is reset every time the login screen opens.
        AppUtils.markAdShown();
        AppUtils.resetRewardedAd(this.getApplicationContext());

        AppUtils.isMenuShown = false;

        if (extras != null) {
            login = extras.getString("user");
            password = extras.getString("password");
        }

        registerBackCallback();

        initDailyTimer();



        // Clears all of the app's pending notifications on entering login.
        NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancelAll();

        EditText editTextUser = findViewById(R.id.editTextUser);
        EditText editTextPassword = findViewById(R.id.editTextPassword);
        // Pre-fills the form with credentials passed in the intent.
        if (editTextUser != null) editTextUser.setText(login);
        if (editTextPassword != null) editTextPassword.setText(password);


        // The static flag survives this activity, so a return to login skips reloading and
        // pinging.
        if (AppUtils.isServerListLoaded) {
            tryAutoLogin();
        } else {
            fetchServerList();
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            App context = (App) getApplication();
            View banner = findViewById(R.id.adView);
            context.releaseView(banner);
            // Any error while releasing views is swallowed so destruction still completes.
            AppUtils.recycleActivityViews(this);
        } catch (Exception e) {}
    }

    @Override
    public void onResume() { // вызывается при возвращении в активити
        super.onResume();
    }

    @Override
    public void onStart() { // вызывается при появлении активити
        super.onStart();
    }

    @Override
    public void onStop() { // вызывается при потере активити
        super.onStop();
    }

    public void pingAllServers() {

        final int MAIN_PING_IDX = -1;

        // Replaced here so the ping APIs are created against the freshly loaded serverUrl.
        api = new ApiProvider(); // основной

        Call<String> mainCall = api.createPingApi(false, -1).ping();
        // A new map per round, so latencies from an earlier round never mix with this one.
        pingTimes = new ConcurrentHashMap<>();

        mainCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                long latency = computeLatency(response);

                // Zero latencies are not stored, so every value in the map is positive.
                if (latency > 0) {
                    pingTimes.put(MAIN_PING_IDX, latency);
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });


        // Each backup is pinged under its list index, which selectFastestServer later uses with
        // backupServers.get.
        if (AppUtils.backupServers != null && AppUtils.backupServers.size() > 0) {
            for (int i = 0; i < AppUtils.backupServers.size(); i++) {
                final int idx = i;
                Call<String> call = api.createPingApi(true, idx).ping();
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        long latency = computeLatency(response);

                        if (latency > 0) {
                            pingTimes.put(idx, latency);
                        }

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                    }
                });

            }
        }

        // Responses arriving after two seconds still write to the map but no longer affect the
        // choice.
        Timer timer = new Timer(); // на 2 секунды ждем остальных
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the timer's thread after this single task.
                timer.cancel();
                selectFastestServer();
            }
        }, 2000);


    }

}
