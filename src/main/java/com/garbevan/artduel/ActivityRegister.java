/*
 * Handles new-account registration and, on first launch, picks which game server the app will talk
 * to. On create it stores a numeric install-referrer utm_source and loads the server list from a
 * DynamoDB table on a background thread, unless it is already loaded. Any failure falls back to
 * the default URL and primary servers. It then pings the primary and backup servers, waits two
 * seconds and keeps the fastest backup in AppUtils before building the ApiProvider that
 * RegisterClick uses. Registration checks the fields and sends the request; on success it stores
 * the credentials and opens ActivityLogin, and on a login clash it shows up to three suggested
 * logins.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.garbevan.artduel.dbClasses.RegisterInfo;
import com.garbevan.artduel.dbClasses.RegisterLoginsSimpleResult;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appodeal.ads.Appodeal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.PingApi;

public class ActivityRegister extends BaseActivity {
    /**
     * Tracks whether the exit overlay is faded in; the back-press callback reads it to decide
     * whether Back hides the overlay or shows it.
     */
    Boolean exitDialogVisible = false;
    /**
     * A ViewStub can be inflated only once, so this flag makes the first showExitDialog call
     * inflate the stub and later calls reuse the inflated layout.
     */
    Boolean exitDialogInflated = false;

    Boolean loginsDialogVisible = false;
    Boolean loginsDialogInflated = false;

    /**
     * Login picked in the suggestions dialog; the empty string means nothing is picked, and
     * RegisterClick(null) submits this value instead of the typed login.
     */
    String selectedLogin = "";

    /**
     * Ping round-trip times in milliseconds, keyed -1 for the primary server and by list index for
     * each backup server; ping callbacks write it and the Timer thread reads it, hence the
     * concurrent map.
     */
    ConcurrentHashMap<Integer,Long> responseTimes = new ConcurrentHashMap<>();

    /**
     * Replaced by pingServers and again by initApiProvider, so requests made after server
     * selection go through a provider built once AppUtils.selectedServer is set.
     */
    ApiProvider apiProvider;

    /**
     * Connects to the Play install-referrer service asynchronously; only the OK response reads the
     * referrer, and the other codes are just logged and leave the stored utm source untouched.
     */
    private void readInstallReferrer() {
        final InstallReferrerClient referrerClient;
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            // A missing or empty referrer stores nothing, but the connection is
                            // still ended below.
                            if (referrerUrl != null && !referrerUrl.equals("")) {
                                String referrer;
                                try{
                                    referrer = URLDecoder.decode(referrerUrl, "UTF-8");
                                }
                                catch (UnsupportedEncodingException e){
                                    // If decoding fails the method returns without storing a
                                    // source or ending the connection.
                                    return;
                                }

                                Log.v("referrer","Referral Received - " + referrer);
                                String[] params = referrer.split("&");
                                String utm_source = findReferrerParam("utm_source",params);

                                Log.v("referrer",utm_source);
                                // Only a value that parses as an int is stored, so
                                // "utm_source=123&utm_medium=x" stores "123", while
                                // "utm_source=abc" stores the empty string.
                                AppUtils.setUtmSource(isNumeric(utm_source)?utm_source:"",ActivityRegister.this);
                            }
                            // Ends the connection once the referrer has been read, on both the
                            // success path and the RemoteException path.
                            referrerClient.endConnection();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            referrerClient.endConnection();
                        }
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.w("TAG", "InstallReferrer not supported");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.w("TAG", "Unable to connect to the service");
                        break;
                    default:
                        Log.w("TAG", "responseCode not found.");
                }
            }
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Returns the value of the first entry that starts with name followed by "=" or by the encoded
     * form "%3D", or "" if no entry matches or the value part is empty.
     */
    private String findReferrerParam(String name, String[] array){
        String result = "";

        for(String str:array){
            if(str.startsWith(name + "=") || str.startsWith(name + "%3D")){
                if (str.contains("=")) {
                    // "=" is tried before "%3D", so "utm_source=42" gives "42", while
                    // "utm_source%3D42" has no "=" and falls through to the split below, also
                    // giving "42"; "utm_source=" splits into one part and gives "".
                    result = str.split("=").length > 1 ? str.split("=")[1] : "";
                    break;
                }
                if (str.contains("%3D")) {
                    result = str.split("%3D").length > 1 ? str.split("%3D")[1] : "";
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Numeric here means it parses as a Java int: "-7" passes, while "", "3.5" and "99999999999"
     * (beyond int range) fail.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here so that RegisterClick has a provider even when the server list was already
        // loaded and no ping round runs.
        apiProvider = new ApiProvider();

        setContentView(R.layout.activity_register);
        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);

        // Resets a shared AppUtils flag that is read outside this activity.
        AppUtils.isMenuShown = false;

        registerBackPressHandler();
        readInstallReferrer();

        AppUtils.showMessageDialog(this,
                "Придумайте новый логин и пароль. С помощью этих данных вы сможете " +
                        "войти на любом устройстве и продолжить игру, не потеряв прогресса.");

        // The server list is loaded at most once per process; the flag is set in finishServerSetup
        // whether loading succeeded or fell back.
        if(!AppUtils.isServerListLoaded)
            fetchServerConfig();
    }


    /**
     * Builds a DynamoDB client from Cognito credentials and hands the scan to a background thread;
     * if the credentials provider cannot be built, it applies the defaults and goes straight to
     * the ping phase.
     */
    private void fetchServerConfig(){
        Regions cognito_regions = Regions.EU_CENTRAL_1;
        CognitoCredentialsProvider credentialsProvider;
        try {
            credentialsProvider = new CognitoCredentialsProvider(
                    "eu-central-1:00000000-0000-0000-0000-000000000000", // ID пула
                    cognito_regions // Регион
            );
        }
        catch (Exception ex){
            AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
            AppUtils.backupServers = new ArrayList<>();
            AppUtils.backupServers.addAll(AppUtils.primaryServers);

            finishServerSetup();
            return;
        }

        // Both the connect and socket timeouts are 10000 ms, with at most one retry, so a dead
        // network fails after roughly two attempts rather than hanging the loading dialog.
        int timeout = 10000;
        ClientConfiguration config = new ClientConfiguration().withConnectionTimeout(timeout)
                .withSocketTimeout(timeout)
                .withRetryPolicy(PredefinedRetryPolicies
                        .getDynamoDBDefaultRetryPolicyWithCustomMaxRetries(1));
        config.setConnectionTimeout(timeout);

        AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
        ddbClient.setConfiguration(config);

        ddbClient.setRegion(com.amazonaws.regions.Region.getRegion(cognito_regions));

        // The loading dialog stays up through the scan and the two-second ping window, and only
        // initApiProvider dismisses it.
        AppUtils.showLoadingDialog(this);
        // The scan is a blocking network call, so it runs on a new thread and not on the main
        // thread.
        Runnable task = () -> loadServersFromDb(ddbClient);
        new Thread(task).start();
    }

    /**
     * Reads the server table and fills AppUtils.serverUrl and AppUtils.backupServers; an empty
     * table, a bad record or any scan error falls back to the default URL plus a copy of
     * primaryServers, and every path ends in finishServerSetup.
     */
    private void loadServersFromDb(AmazonDynamoDBClient ddbClient){
        try {
            ScanResult result = null;

            ScanRequest scanRequest = new ScanRequest()
                    .withTableName("artduel_server2");

            result = ddbClient.scan(scanRequest);

            if (result.getCount() == 0) {
                AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
                AppUtils.backupServers = new ArrayList<>();
                AppUtils.backupServers.addAll(AppUtils.primaryServers);

                finishServerSetup();
                return;
            }

            try{
                // Only the "name" attribute of the first scanned item is used; a missing attribute
                // throws and is handled by the fallback catch below.
                String name = result.getItems().get(0).get("name").getS();

                // The record is "$"-separated: the first part is the main URL and each later part
                // is host:port:username:password. For example, "U$h1:22:a:b$bad" gives serverUrl
                // "U" and one backup, h1 on port 22.
                String[] subServers = name.split("\\$");

                // With no "$" only the URL is set, and backupServers keeps whatever value it
                // already had.
                if (subServers.length == 1) {
                    AppUtils.serverUrl = name;
                }

                else {
                    AppUtils.serverUrl = subServers[0];

                    AppUtils.backupServers = new ArrayList<>();

                    for (int i = 1; i < subServers.length; i++) {
                        String[] serverParams = subServers[i].split(":");
                        // Entries without exactly four colon parts are silently skipped, so a
                        // malformed entry never aborts the whole list.
                        if (serverParams.length != 4)
                            continue;
                        AppUtils.backupServers.add(new ServerConfig() {{
                            host = serverParams[0];
                            // A non-numeric port throws NumberFormatException here, which drops
                            // the whole record into the fallback catch and not just this entry.
                            port = Integer.parseInt(serverParams[1]);
                            username = serverParams[2];
                            password = serverParams[3];
                        }});
                    }
                }
            }
            catch (Exception ex){
                AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
                AppUtils.backupServers = new ArrayList<>();
                AppUtils.backupServers.addAll(AppUtils.primaryServers);

                finishServerSetup();
                return;
            }

            // A list where every backup entry was skipped becomes null, and pingServers treats
            // null as "ping only the primary server".
            if(AppUtils.backupServers!=null && AppUtils.backupServers.size() == 0)
                AppUtils.backupServers = null;

            finishServerSetup();
        }
        catch (Exception ex){
            AppUtils.serverUrl = AppUtils.DEFAULT_SERVER_URL;
            AppUtils.backupServers = new ArrayList<>();
            AppUtils.backupServers.addAll(AppUtils.primaryServers);

            finishServerSetup();
        }
    }

    /**
     * Marks the list as loaded before pinging, so onCreate does not fetch again even if the
     * defaults were used.
     */
    private void finishServerSetup(){
        AppUtils.isServerListLoaded = true;

        pingServers();
    }

    /**
     * Rebuilds the provider after server selection and closes the loading dialog opened in
     * fetchServerConfig; it is called from the Timer thread via chooseFastestServer.
     */
    private void initApiProvider(){
        apiProvider = new ApiProvider();
        AppUtils.dismissLoadingDialog(this);
    }

    /**
     * Empty extras open the login screen with blank fields.
     */
    public void GoToLogin(View view){
        AppUtils.trackEventIfEnabled(this,"button_click");
        goToLoginWith("","");
    }

    /**
     * Serves both the button (view non-null) and a resubmit from the suggestions dialog (view
     * null); only in the null case is the dialog's selectedLogin used instead of the typed login.
     */
    public void RegisterClick(View view){
        if (view != null){
            // A fresh button press clears any earlier suggestion pick, so a stale selection is
            // never submitted by mistake.
            selectedLogin = "";
            AppUtils.trackEventIfEnabled(this,"button_click");
        }

        if(!AppUtils.checkNetworkOrShowError(this))
            return;

        EditText loginEditText = findViewById(R.id.edit_register_username);
        EditText passwordEditText = findViewById(R.id.edit_register_password);
        CheckBox termsCheckBox = findViewById(R.id.checkbox_register_terms);

        if(loginEditText == null || passwordEditText == null || termsCheckBox == null)
            return;

        // Both fields are trimmed and upper-cased before they are checked and sent, so "  bob "
        // becomes "BOB" and is rejected as shorter than 3 characters.
        String login = loginEditText.getText().toString().trim().toUpperCase();

        if (view == null){
            login = selectedLogin;
        }

        String password = passwordEditText.getText().toString().trim().toUpperCase();

        // The checks run in order login length, terms checkbox, then password length, and the
        // first failure shows its message and stops. The accepted login length is 3 to 25 and the
        // password length is 6 to 25.
        if(login.length()<3){
            AppUtils.showMessageDialog(this,
                    "Логин не должен быть короче 3 символов");
            return;
        }

        if(login.length()>25){
            AppUtils.showMessageDialog(this,
                    "Логин должен быть короче 25 символов");
            return;
        }

        if(!termsCheckBox.isChecked()){
            AppUtils.showMessageDialog(this,
                    "Вам необходимо поставить галочку соглашения с правилами игры");
            return;
        }

        if(password.length()<6){
            AppUtils.showMessageDialog(this,
                    "Пароль должен быть длиннее 5 символов");
            return;
        }

        if(password.length()>25){
            AppUtils.showMessageDialog(this,
                    "Пароль должен быть короче 25 символов");
            return;
        }

        // The button is disabled during the request, and every failure path turns it back on,
        // which prevents duplicate submissions.
        if (view != null)
            view.setEnabled(false);

        AppUtils.showLoadingDialog(this);
        // Once a registration has succeeded, setRefererUsed makes later requests send an empty
        // referer_id, so the install source is attached to at most one account.
        String ref_id =  AppUtils.isRefererUsed(ActivityRegister.this)?"":AppUtils.getUtmSource(ActivityRegister.this);

        RegisterInfo request = new RegisterInfo();
        request.login = login;
        request.password = password;
        // The md5 is taken over the upper-cased login followed by the upper-cased password,
        // exactly as they are sent.
        request.md5 = AppUtils.md5(login+password);
        request.version = 110;
        request.referer_id = ref_id;

        // An effectively final copy so the callback sees the login that was submitted, including a
        // suggested one.
        String loginName = login;

        Call<RegisterLoginsSimpleResult> call = apiProvider.getApi().RegisterUser(request);

        call.enqueue(new Callback<RegisterLoginsSimpleResult>() {
            @Override
            public void onFailure(Call<RegisterLoginsSimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRegister.this);
                AppUtils.showMessageDialog(ActivityRegister.this, "Ошибка соединения, " +
                        "попробуйте позднее");

                if (view != null)
                    view.setEnabled(true);
            }

            @Override
            public void onResponse(Call<RegisterLoginsSimpleResult> call, Response<RegisterLoginsSimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivityRegister.this);

                // Non-2xx HTTP responses are treated like connection failures.
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityRegister.this, "Ошибка соединения, " +
                            "попробуйте позднее");
                    if (view != null)
                        view.setEnabled(true);
                    return;
                }


                RegisterLoginsSimpleResult responseResult = response.body();

                // On success the new credentials are saved, the social-profile fields and brushes
                // are reset, and the login screen opens with these credentials pre-filled.
                if (responseResult.status) {
                    AppUtils.setUser(ActivityRegister.this, loginName);
                    AppUtils.setPassword(ActivityRegister.this, password);
                    AppUtils.setVkId(ActivityRegister.this,0);
                    AppUtils.setVkName(ActivityRegister.this, "");
                    AppUtils.setUserAvatar(ActivityRegister.this,"");

                    AppUtils.setRefererUsed(ActivityRegister.this);
                    AppUtils.setCurrentBrush(ActivityRegister.this,0);
                    AppUtils.clearBrushes(ActivityRegister.this);

                    goToLoginWith(loginName,password);
                    return;
                }


                // On refusal the button is re-enabled; the server either offers alternative logins
                // or supplies a message that is shown as is.
                if (view != null)
                    view.setEnabled(true);

                // The dialog is only opened with a non-empty list, which showLoginsDialog relies
                // on when it reads element 0.
                if (responseResult.availableLogins != null && responseResult.availableLogins.size() > 0){
                    runOnUiThread(() -> openLoginsDialog(responseResult));

                } else{

                    AppUtils.showMessageDialog(ActivityRegister.this,responseResult.message);
                }
            }

            private void openLoginsDialog(RegisterLoginsSimpleResult responseResult) {
                showLoginsDialog(responseResult.availableLogins);
            }
        });
    }

    /**
     * Without a pick it prompts the user; otherwise it closes the dialog and registers again
     * through the view-null path of RegisterClick, which uses selectedLogin.
     */
    public void RegisterLoginsClick(View view){
        if (selectedLogin.equals("")) {
            AppUtils.trackEventIfEnabled(this,"button_click");
            AppUtils.showMessageDialog(this, "Вы не выбрали варинат для логина. Нажмите на него, чтобы выбрать.");
        } else {
            CloseLoginsDialog(null);
            RegisterClick(null);
        }
    }

    public void DialogExitYesClick(View view){
        if (view != null)
            AppUtils.trackEventIfEnabled(this,"button_click");

        // Closes the whole task with no exit animation.
        finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }

    public void DialogExitNoClick(View view){
        if (view != null)
            AppUtils.trackEventIfEnabled(this,"button_click");

        // The layout exists only after showExitDialog inflated the stub, so the null check covers
        // an exit dialog that was never opened.
        LinearLayout dialog_exit = findViewById(R.id.linearLayoutExit);
        if(dialog_exit == null)
            return;

        AppUtils.fadeOut(dialog_exit);
        exitDialogVisible = false;
    }

    public void CloseLoginsDialog(View view){
        if (view != null)
            AppUtils.trackEventIfEnabled(this,"button_click");

        LinearLayout dialog_logins = findViewById(R.id.dialog_logins);
        if(dialog_logins == null)
            return;

        AppUtils.fadeOut(dialog_logins);
        loginsDialogVisible = false;
    }

    /**
     * Inflates the exit overlay on first use, then fades it in and sets exitDialogVisible.
     */
    private void showExitDialog(View view){
        if(!exitDialogInflated){
            exitDialogInflated = true;
            ViewStub stub = findViewById(R.id.exitDialogStub);
            stub.inflate();
        }

        LinearLayout dialog_exit = findViewById(R.id.linearLayoutExit);
        if(dialog_exit == null)
            return;

        AppUtils.fadeIn(dialog_exit);
        exitDialogVisible = true;
    }

    /**
     * Fills up to three suggestion slots from loginsList. Missing suggestions hide their slot,
     * divider and container, so a list of two hides only the third row. Each shown slot starts
     * un-highlighted and highlights itself on tap.
     */
    private void showLoginsDialog(ArrayList<String> loginsList){
        if(!loginsDialogInflated){
            loginsDialogInflated = true;
            ViewStub stub = findViewById(R.id.logins_dialog_stub);

            // The inflated flag is already set at this point, so a missing stub is never looked up
            // again.
            if(stub == null)
                return;

            stub.inflate();
        }

        LinearLayout dialog_logins = findViewById(R.id.dialog_logins);
        if(dialog_logins == null)
            return;

        AutoResizeTextView txt_first = dialog_logins.findViewById(R.id.txt_register_login1);
        if(txt_first != null){
            txt_first.setBackgroundColor(ContextCompat.getColor(this,R.color.colorGrayDark));
            // Reading element 0 requires a non-empty list; RegisterClick only calls this when size
            // > 0.
            txt_first.setTextAutoSize(loginsList.get(0));

            txt_first.setOnClickListener(v -> pickFirstLogin(loginsList, v));
        }

        AutoResizeTextView txt_second = dialog_logins.findViewById(R.id.txt_register_login2);
        View delimeter2 = dialog_logins.findViewById(R.id.divider_login2);
        View txt_delimeter2_container = dialog_logins.findViewById(R.id.cont_login2);

        if(txt_second != null) {
            // The second and third rows are made visible again explicitly, because an earlier,
            // shorter list may have hidden them in this reused layout.
            if (loginsList.size() < 2) {
                txt_second.setVisibility(View.GONE);

                if(delimeter2!=null)
                    delimeter2.setVisibility(View.GONE);
                if(txt_delimeter2_container!=null)
                    txt_delimeter2_container.setVisibility(View.GONE);
            }
            else {
                if(delimeter2!=null)
                    delimeter2.setVisibility(View.VISIBLE);
                if(txt_delimeter2_container!=null)
                    txt_delimeter2_container.setVisibility(View.VISIBLE);

                txt_second.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrayDark));
                txt_second.setVisibility(View.VISIBLE);
                txt_second.setTextAutoSize(loginsList.get(1));

                txt_second.setOnClickListener(v -> pickSecondLogin(loginsList, v));
            }
        }

        AutoResizeTextView txt_third = dialog_logins.findViewById(R.id.txt_register_login3);

        View delimeter3 = dialog_logins.findViewById(R.id.divider_login3);
        View txt_delimeter3_container = dialog_logins.findViewById(R.id.cont_login3);

        if(txt_third != null) {
            if (loginsList.size() < 3) {
                txt_third.setVisibility(View.GONE);
                if(delimeter3!=null)
                    delimeter3.setVisibility(View.GONE);
                if(txt_delimeter3_container!=null)
                    txt_delimeter3_container.setVisibility(View.GONE);
            }
            else {
                if(delimeter3!=null)
                    delimeter3.setVisibility(View.VISIBLE);
                if(txt_delimeter3_container!=null)
                    txt_delimeter3_container.setVisibility(View.VISIBLE);

                txt_third.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrayDark));
                txt_third.setVisibility(View.VISIBLE);
                txt_third.setTextAutoSize(loginsList.get(2));

                txt_third.setOnClickListener(v -> pickThirdLogin(loginsList, v));
            }
        }

        AppUtils.fadeIn(dialog_logins);
        loginsDialogVisible = true;
    }

    private void pickFirstLogin(ArrayList<String> loginsList, View v) {
        highlightLogin(loginsList,0);
    }

    private void pickSecondLogin(ArrayList<String> loginsList, View v) {
        highlightLogin(loginsList,1);
    }

    private void pickThirdLogin(ArrayList<String> loginsList, View v) {
        highlightLogin(loginsList,2);
    }

    /**
     * Records the tapped suggestion as selectedLogin and gives only that slot the colorAttack
     * background, with the others gray. It does nothing unless all three slots exist.
     */
    private void highlightLogin(ArrayList<String> loginsList, int pos) {
        AppUtils.trackEventIfEnabled(this,"button_click");
        LinearLayout dialog_logins = findViewById(R.id.dialog_logins);
        if(dialog_logins == null)
            return;

        AutoResizeTextView txt_first = dialog_logins.findViewById(R.id.txt_register_login1);
        AutoResizeTextView txt_second = dialog_logins.findViewById(R.id.txt_register_login2);
        AutoResizeTextView txt_third = dialog_logins.findViewById(R.id.txt_register_login3);

        if (txt_first == null || txt_second == null || txt_third == null)
            return;

        selectedLogin = loginsList.get(pos);

        if (pos == 0) {
            txt_first.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAttack));
        } else {
            txt_first.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrayDark));
        }

        if (pos == 1) {
            txt_second.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAttack));
        } else {
            txt_second.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrayDark));
        }

        if (pos == 2){
            txt_third.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAttack));
        } else {
            txt_third.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrayDark));
        }
    }

    /**
     * Shows the game rules in a dialog that is not cancelable, so only the OK button closes it.
     */
    public void SpecificationsClick(View view){
        AppUtils.trackEventIfEnabled(this,"button_click");
        final Dialog dialogSpecs = new Dialog(this, R.style.Theme_Dialog);
        dialogSpecs.setContentView(R.layout.message_dialog);
        dialogSpecs.setCancelable(false);
        AppUtils.applyImmersiveMode(dialogSpecs);

        AutoResizeTextView spec_txt = dialogSpecs.findViewById(R.id.atvMessage);
        if(spec_txt!=null){
            spec_txt.setTextAutoSize("Игра создана в развлекательных целях. В ней запрещается создание контента, " +
                    "носящего сексуальный характер, запрещена пропаганда курения, наркотиков или алкоголя, " +
                    "нецензурное поведение в любом его проявлении. Запрещается любыми способами оскорблять " +
                    "других игроков. В случае выявления подобных нарушений такие игроки будут блокироваться, " +
                    "а контент удаляться. Вы можете пожаловаться на неподобающий контент, отправляя жалобы " +
                    "по специальной кнопке около рисунка, а также через форму обратной связи.");
        }

        ImageButton btnClose = dialogSpecs.findViewById(R.id.btnOk);
        if(btnClose!=null)
            btnClose.setOnClickListener(v -> dismissDialog(dialogSpecs,v));

        dialogSpecs.show();
        // Called after show(), once the dialog window exists, to apply the AppUtils window-flag
        // handling.
        AppUtils.clearDialogFlags(dialogSpecs);
    }

    private void dismissDialog(Dialog dialogSpecs, View v) {
        AppUtils.trackEventIfEnabled(this,"button_click");
        dialogSpecs.dismiss();
    }

    /**
     * Finishes this activity before starting ActivityLogin, so Back from the login screen does not
     * return to registration; the extras "user" and "password" carry the credentials.
     */
    private void goToLoginWith(String login, String pass){
        finish();
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra("user",login);
        intent.putExtra("password",pass);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_appear, R.anim.activity_disappear);
    }

    /**
     * The back-press priority is: close the suggestions dialog if it is open, else hide the exit
     * dialog if it is shown, else show the exit dialog.
     */
    private void registerBackPressHandler(){
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityRegister.this,"button_click");
                if(loginsDialogVisible){
                    loginsDialogVisible = false;
                    CloseLoginsDialog(null);
                }
                else if(exitDialogVisible){
                    exitDialogVisible = false;
                    DialogExitNoClick(null);
                }
                else
                    showExitDialog(null);
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup errors are swallowed, since the activity is already being destroyed.
        try {
            App application = (App) getApplication();
            View rootView = findViewById(R.id.base_layout);
            application.releaseView(rootView);

            AppUtils.recycleActivityViews(this);
        }
        catch (Exception ex){}
    }


    @Override
    public void onResume() {
        super.onResume();
   }
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Measures the round trip from the underlying HTTP response's request-sent and
     * response-received timestamps; a negative difference returns 0, and callers discard a 0.
     */
    private long getResponseDuration(Response response) {
        try {
            long sendTime = response.raw().sentRequestAtMillis();
            long receiveTime = response.raw().receivedResponseAtMillis();

            long duration = receiveTime - sendTime;

            if (duration < 0)
                return 0;

            return duration;
        } catch (NumberFormatException e){
            return 0;
        }
    }

    /**
     * Starts async pings to the primary server and to every backup server, then after a fixed 2000
     * ms chooses a server from whatever replies arrived; later replies are ignored.
     */
    public void pingServers(){
        // A new provider is built for this round, and the timings are reset so results from an
        // earlier round cannot leak in.
        final PingApi list = (apiProvider = new ApiProvider()).createPingApi(false,-1);

        responseTimes = new ConcurrentHashMap<>();
        list.ping().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Key -1 marks the primary server, which keeps its timing apart from the backup
                // indexes 0..n-1.
                int format = -1;

                //Здесь получаем время подключения в мс и сохраняем в responseTimes
                long duration = getResponseDuration(response);
                // A zero duration is not stored, so that server counts as if it had not answered.
                if (duration > 0)
                    responseTimes.put(format, duration);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        });

        if (AppUtils.backupServers != null && AppUtils.backupServers.size() > 0) {
            for (int i = 0; i < AppUtils.backupServers.size(); i++) {
                // A per-iteration copy of the loop index, captured by the callback as the map key
                // for this backup.
                int format = i;
                apiProvider.createPingApi(true, i).ping().enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        //Обработка ответа сервера

                        long duration = getResponseDuration(response);
                        if (duration > 0)
                            responseTimes.put(format, duration);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                    }
                });
            }
        }

        // The timer cancels itself when it fires, so chooseFastestServer runs once on the Timer's
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                chooseFastestServer();
            }
        }, 2000);
    }

    /**
     * If no server answered, the current selection is left as is and the provider is rebuilt. If
     * the primary answered, no backup is selected. Otherwise the backup with the lowest time is
     * stored in AppUtils.selectedServer.
     */
    private void chooseFastestServer(){
        if(responseTimes == null || responseTimes.size() == 0){
            initApiProvider();
            return;
        }

        // Any reply from the primary wins regardless of speed: selectedServer is cleared and
        // isServerChecked is set to false.
        if(responseTimes.containsKey(-1)){
            AppUtils.isServerChecked = false;
            AppUtils.selectedServer = null;
        }
        else {
            try {
                int index = -1;
                // Starting bound for the minimum search; a server is chosen only if its time is
                // below this value.
                long value = 100500;
                for (int key : responseTimes.keySet()) {
                    if (responseTimes.get(key) < value) {
                        value = responseTimes.get(key);
                        index = key;
                    }
                }
                // For example, times {0: 340, 2: 120} give index 2, so the third backup's host,
                // port, username and password are copied into selectedServer.
                if (value!=100500 && value > 0 && index != -1) {
                    AppUtils.isServerChecked = true;
                    int secondaryIndex = index;
                    AppUtils.selectedServer = new ServerConfig() {{
                        host = AppUtils.backupServers.get(secondaryIndex).host;
                        port = AppUtils.backupServers.get(secondaryIndex).port;
                        username = AppUtils.backupServers.get(secondaryIndex).username;
                        password = AppUtils.backupServers.get(secondaryIndex).password;
                    }};
                }
            }
            catch (NullPointerException e){
            }
        }

        // Every branch ends here, so the loading dialog is dismissed and the provider is rebuilt
        // whatever the ping outcome.
        initApiProvider();
    }
}
