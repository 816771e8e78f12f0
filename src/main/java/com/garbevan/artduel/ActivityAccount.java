/*
 * Runs the account settings screen: it checks and sends profile edits, sells brushes and name
 * colours for coins, links a VK or Facebook avatar, grants coins for rewarded videos, and leaves
 * for the login, settings or menu screen. Each server call is an enqueued Retrofit request that
 * authenticates with the stored login, the user id and the md5 of the login followed by the stored
 * password. Its callback dismisses the loading dialog, writes the returned coins or choice into
 * AppUtils storage and closes the panel it came from. The brush, colour and avatar panels are
 * ViewStubs inflated on first use and then only faded in and out; Boolean fields track inflation
 * and visibility so the back handler can close the open panel first. Rewarded-ad callbacks only
 * set rewardGranted, and onResume or onActivityResult later consume that flag and request the
 * coins.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garbevan.artduel.dbClasses.BuyBrushInfo;
import com.garbevan.artduel.dbClasses.BuyBrushResult;
import com.garbevan.artduel.dbClasses.BuyCoinsInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsResult;
import com.garbevan.artduel.dbClasses.BuyLoginColorInfo;
import com.garbevan.artduel.dbClasses.BuyLoginColorResult;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.UpdateAccountInfo;
import com.garbevan.artduel.dbClasses.VkSaveInfo;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import vkapi.VkApi;
import vkapi.VkRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vkauth.AuthCallback;
import vkauth.AuthResult;
import vkauth.VkScope;

import vkerror.AuthError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vkrequest.ApiRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.ImageLoader;

/**
 * Public methods that take a View are also called from inside this class with null, and a null
 * view means an internal call that skips click tracking.
 */
public class ActivityAccount extends BaseActivity {
    /**
     * The image loader whose cache is cleared in onDestroy; no other method in this class uses it.
     */
    ImageLoader sessionHelper;
    /**
     * Every server call goes through getApi() and enqueue, so results arrive later on callbacks
     * rather than inline.
     */
    ApiProvider apiProvider;
    /**
     * Set from the isFromMenu extra in onCreate; it decides whether leaving goes to the menu or to
     * the settings screen.
     */
    boolean fromMenu;
    /**
     * The brush id picked in the brush dialog, from 1 to 16. It is reset to the stored current
     * brush on each opening and indexes brushPrices, brushIcons and brushIconsActive.
     */
    int selectedBrush;
    // цены кистей (индекс = id кисти)
    private int[] brushPrices = {0, 80, 80, 80, 80, 80, 80, 150, 150, 150, 80, 80, 150, 80, 150, 150,0};
    /**
     * Holds the marker for each unowned brush and, like brushPrices, has 17 entries so ids 1 to 16
     * index it directly. refreshBrushIcons starts at 1, so entry 0 is never shown.
     */
    private int[] brushIcons = {
            R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush,
            R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush, R.drawable.static_brush2,
            R.drawable.static_brush2, R.drawable.static_brush2, R.drawable.static_brush, R.drawable.static_brush,
            R.drawable.static_brush2, R.drawable.static_brush, R.drawable.static_brush2, R.drawable.static_brush2,
            R.drawable.static_brush_rainbow};

    /**
     * Holds the icon for the dialog's buy image for each brush id; it is used only while the
     * selected brush is not owned.
     */
    private int[] brushIconsActive = {
            R.drawable.static_brush_active, R.drawable.static_brush_active2, R.drawable.static_brush_active2,
            R.drawable.static_brush_active2, R.drawable.static_brush_active2, R.drawable.static_brush_active2,
            R.drawable.static_brush_active2, R.drawable.static_brush_active3, R.drawable.static_brush_active3,
            R.drawable.static_brush_active3, R.drawable.static_brush_active2, R.drawable.static_brush_active2,
            R.drawable.static_brush_active3, R.drawable.static_brush_active2, R.drawable.static_brush_active3,
            R.drawable.static_brush_active3, R.drawable.static_brush_active4};

    // кисти в диалоге выбора кистей: id кисти (также индекс массива) -> кнопка-кисть
    ArrayList<ImageButton> brushButtons = new ArrayList<ImageButton>();
    /**
     * The VK scopes passed to VkApi.login in ConnectVkSocial.
     */
    private static VkScope[] vkPermissions = {VkScope.WALL, VkScope.PHOTOS, VkScope.FRIENDS};

    /**
     * The Facebook read permissions sent with each login in ConnectFbClick.
     */
    private List<String> facebookPermissions = Arrays.asList("public_profile");
    /**
     * The Boolean wrapper fields are unboxed inside if conditions, so the constructor must assign
     * each one before any handler reads it.
     */
    Boolean brushDialogOpen;
    Boolean brushDialogInflated;
    /**
     * The elapsedRealtime of the last accepted Facebook tap, used by the 2-second debounce in
     * ConnectFbClick.
     */
    private long lastFbClickTime;

    /**
     * colorViewIds, colorCheckIds and colorValues are parallel arrays of 16 entries: entry i is a
     * swatch view, its check-mark view and the colour that swatch sells.
     */
    int[] colorViewIds;
    int[] colorCheckIds;
    int[] colorValues;
    Boolean colorDialogInflated;
    Boolean colorDialogOpen;
    int selectedColor;
    /**
     * True only after a swatch is tapped during the current opening of the colour dialog;
     * DialogLoginColorYesClick buys nothing while it is false.
     */
    Boolean colorChanged;
    private long lastVkDisconnectTime;
    /**
     * Receives Facebook login results, which onActivityResult forwards to it.
     */
    CallbackManager callbackManager;
    /**
     * The back handler reads accountDialogOpen, colorDialogOpen and brushDialogOpen to close an
     * open panel instead of leaving the screen.
     */
    Boolean accountDialogOpen;
    Boolean avatarDialogInflated;
    private long lastVkConnectTime;
    /**
     * Either rewarded-ad callback sets this flag when a reward is earned. onResume or
     * onActivityResult consumes it exactly once, clearing it before asking for coins.
     */
    Boolean rewardGranted;
    /**
     * Assigns every field again after the field initializers have run. selectedColor holds the
     * default login colour until a swatch is tapped.
     */
    public ActivityAccount() {
        rewardGranted = false;
        fromMenu = false;
        selectedBrush = 0;
        brushButtons = new ArrayList<ImageButton>();
        facebookPermissions = Arrays.asList("public_profile");
        brushDialogOpen = false; brushDialogInflated = false;
        lastFbClickTime = 0;
        colorViewIds = new int[]{R.id.vColor1, R.id.vColor2, R.id.vColor3, R.id.vColor4, R.id.vColor5, R.id.vColor6, R.id.vColor7, R.id.vColor8, R.id.vColor9, R.id.vColor10, R.id.vColor11, R.id.vColor12, R.id.vColor13, R.id.vColor14, R.id.vColor15, R.id.vColor16};
        colorCheckIds = new int[]{R.id.ivColor1, R.id.ivColor2, R.id.ivColor3, R.id.ivColor4, R.id.ivColor5, R.id.ivColor6, R.id.ivColor7, R.id.ivColor8, R.id.ivColor9, R.id.ivColor10, R.id.ivColor11, R.id.ivColor12, R.id.ivColor13, R.id.ivColor14, R.id.ivColor15, R.id.ivColor16};
        colorValues = new int[]{-1, -1458276, -3524331, -6483688, -3743905, -13444586, -14655722, -15847160, -2047986, -15545417, -14198660, -9100665, -1725240, -3602068, -9275793, -12305103};
        colorDialogInflated = false; colorDialogOpen = false; selectedColor = AppUtils.defaultLoginColor; colorChanged = false;
        lastVkDisconnectTime = 0;
        accountDialogOpen = false; avatarDialogInflated = false;
        lastVkConnectTime = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        apiProvider = new ApiProvider();
        setContentView(R.layout.activity_account);

        sessionHelper = new ImageLoader(this);
        // Without extras, fromMenu keeps its false default, so leaving goes to the settings
        // screen.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            fromMenu = extras.getBoolean("isFromMenu");
        }

        // The callback is registered before any panel exists, and it reads the open flags at the
        // moment Back is pressed.
        registerBackHandler();

        // The owned brush ids live in a shared static list that is parsed from stored brushes only
        // when it is still null. The brush dialog and buyBrush query it with contains.
        if(AppUtils.brushIds==null) {
            AppUtils.brushIds = new ArrayList<Integer>();
            AppUtils.parseBrushIds(AppUtils.getBrushes(this));
        }

        Appodeal.hide(this, 4);
        Appodeal.hide(this, 8);
        // Appodeal reports a reward only by setting rewardGranted here; the coin request happens
        // later, when the activity resumes.
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoClicked() { }
            @Override
            public void onRewardedVideoFailedToLoad()
            { }
            @Override
            public void onRewardedVideoShowFailed()
            { }
            @Override
            public void onRewardedVideoFinished(double amount,
                                                String name) {
                rewardGranted = true;
            }
            @Override
            public void onRewardedVideoClosed(boolean
                                                      finished) { }
            @Override
            public void onRewardedVideoExpired() { }
            @Override
            public void onRewardedVideoLoaded(boolean
                                                      precache) { }
            @Override
            public void onRewardedVideoShown() { }
        });

        // The manager has to be registered with LoginManager before any login starts, because
        // onActivityResult hands it the result.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook button stays disabled from ConnectFbClick until applyAvatar or an
                // error path enables it again.
                requestFacebookProfile(loginResult);
            }

            @Override
            public void onCancel() {
                // Cancelling only re-enables the button that ConnectFbClick disabled; nothing is
                // stored.
                ImageButton btnFacebook = findViewById(R.id.btnFacebook);
                if (btnFacebook != null) {
                    btnFacebook.setEnabled(true);
                    btnFacebook.setClickable(true);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                ImageButton btnFacebook = findViewById(R.id.btnFacebook);
                if (btnFacebook != null) {
                    btnFacebook.setEnabled(true);
                    btnFacebook.setClickable(true);
                }
                Toast.makeText(ActivityAccount.this, "Произошла ошибка при логине Facebook, попробуйте позднее", Toast.LENGTH_SHORT).show();
            }
        });

        AppUtils.isMenuShown = false;
        // The fields show the stored login and display name. The password field stays empty, so
        // SaveUserInfo keeps the stored password unless a new one is typed.
        EditText etLogin = findViewById(R.id.etLogin); if(etLogin!=null) { etLogin.setText(AppUtils.getUser(this)); }
        EditText etName = findViewById(R.id.etName); if(etName!=null) { etName.setText(AppUtils.getUserName(this)); }
        AutoResizeTextView tvAccTitle = findViewById(R.id.tvAccTitle);
        if(tvAccTitle!=null) { tvAccTitle.setTitleStyle(true); tvAccTitle.setTextAutoSize("Настройки профиля"); }
        // This help message appears every time onCreate runs.
        AppUtils.showMessageDialog(this, "Здесь вы можете сменить имя, отображаемое в игре, изменить цвет имени, выбрать кисть для анимаций, настроить аватарку или сменить пароль");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup starts after super.onDestroy. An exception in any step is caught, and the steps
        // after it are skipped.
        try {
            AppUtils.resetRewardedAd(getApplicationContext());

            ((App)getApplication()).releaseView(findViewById(R.id.rootView));
            AppUtils.recycleActivityViews(this);
            if(sessionHelper!=null)
            {
                sessionHelper.clearCache();
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reward flagged while an ad covered the screen is granted first, whatever the request
        // code is.
        if(rewardGranted==true) { rewardGranted = false; grantVideoReward(); }

        // When VkApi recognises the result it handles it and the method returns at once. Only
        // results that VK does not claim reach super and the Facebook callback manager.
        if (VkApi.onActivityResult(requestCode, resultCode, data, new AuthCallback() {
            @Override
            public void onLogin(@NonNull AuthResult data) {
                // The VK id is stored before users.get runs, so it stays saved even if fetching
                // the profile fails.
                AppUtils.setVkId(ActivityAccount.this, data.getUserId());
                final int vkId = data.getUserId();
                // Requests the user's first and last name and the 100-pixel photo. On any failure
                // the connect button is re-enabled and no avatar is saved.
                VkApi.execute(new ApiRequest<>("users.get", AppUtils.appVersion)
                        .addInt("user_ids", vkId)
                        .addString("fields", "id,first_name,last_name, photo_100")
                        .addString("v", AppUtils.appVersion), new VkRequestListener() {
                    @Override
                    public void success(Object result) {
                        try {
                            JSONObject response  = (JSONObject) result;
                            JSONArray players = response.getJSONArray("response");
                            // Uses only the first element of the response array, which is the
                            // single user named in user_ids.
                            JSONObject jsonobject = (JSONObject) players.get(0);

                            // The display name is the first and last name joined by one space; for
                            // example, first name A and last name B give "A B".
                            String name = jsonobject.getString("first_name") + " " + jsonobject.getString("last_name");
                            String photo = jsonobject.getString("photo_100");

                            applyAvatar(name, photo, vkId, true);
                        }
                        catch (JSONException ex)
                        {
                            // A missing field in the response ends up here, and the only effect is
                            // that the connect button works again.
                            ImageButton btnConnectVk = findViewById(R.id.btnConnectVk);
                            if (btnConnectVk != null) {
                                btnConnectVk.setEnabled(true);
                                btnConnectVk.setClickable(true);
                            }
                        }
                    }

                    @Override
                    public void fail(@NonNull vkerror.VkApiError ex)
                    {
                        ImageButton btnConnectVk = findViewById(R.id.btnConnectVk);
                        if (btnConnectVk != null) {
                            btnConnectVk.setEnabled(true);
                            btnConnectVk.setClickable(true);
                        }
                    }
                });
            }

            @Override
            public void onLoginFailed(@NonNull AuthError data) {
                ImageButton btnConnectVk = findViewById(R.id.btnConnectVk);
                if (btnConnectVk != null) {
                    btnConnectVk.setEnabled(true);
                    btnConnectVk.setClickable(true);
                }
            }
        }))

            return;


        // super receives the result before the Facebook callback manager does.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the avatar locally, re-enables both social buttons, saves the link on the server and
     * closes the avatar panel. When asVk is true it calls saveVkUser with the id and name;
     * otherwise it calls saveVkPhoto with only the photo.
     */
    private void applyAvatar(String name, String photo, int vkId, boolean asVk) {
        // The VK name is stored only for VK logins, so a Facebook avatar leaves any saved VK name
        // unchanged.
        if(asVk) AppUtils.setVkName(this, name);
        AppUtils.setUserAvatar(this, photo);

        ImageButton btnVkSocial = findViewById(R.id.btnConnectVk);
        if (btnVkSocial != null) {
            btnVkSocial.setEnabled(true);
            btnVkSocial.setClickable(true);
        }

        ImageButton btnFacebook = findViewById(R.id.btnFacebook);
        if (btnFacebook != null) {
            btnFacebook.setEnabled(true);
            btnFacebook.setClickable(true);
        }

        // The server save runs asynchronously, so the success toast below appears before the
        // server answers. A refusal from the server only shows a message and leaves the locally
        // stored avatar in place.
        if(asVk) saveVkUser(vkId, name, photo); else saveVkPhoto(photo);
        DialogAccountSettingsClose(null);
        Toast.makeText(ActivityAccount.this, "Аватар успешно обновлен", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Grants a reward earned while an ad covered this screen. Whichever of onActivityResult
        // and onResume runs first clears the flag, so the reward is granted only once.
        if(rewardGranted) { rewardGranted = false; resetRewardState(); }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each Back press closes at most one panel, checked in the order account, colour, brush. Only
     * when all three are closed does Back leave the screen, the same way as the back arrow.
     */
    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityAccount.this, "button_click");
                if(accountDialogOpen) { accountDialogOpen = false; DialogAccountSettingsClose(null); }
                else if(colorDialogOpen) { colorDialogOpen = false; CloseLoginColorDialog(null); }
                else if(brushDialogOpen) { brushDialogOpen = false; CloseBrushDialog(null); }
                else {
                    if(fromMenu) { LoadMenuActivity(null); }
                    else { LoadSettingsActivity(null);}
                    }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Called with null after a successful save, so no click is tracked for that internal call.
     */
    public void BackArrowClick(View view)
    {
        if(view!=null) { AppUtils.trackEventIfEnabled(this, "button_click"); }
        if(fromMenu) { LoadMenuActivity(null); }
        else { LoadSettingsActivity(null);}
    }

    /**
     * Checks the form, then sends the new name and a hash built with the new password. The stored
     * password and name change only after the server reports success.
     */
    public void SaveUserInfo(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        EditText etLogin = findViewById(R.id.etLogin);
        EditText etPsw = findViewById(R.id.etPsw);
        EditText etName = findViewById(R.id.etName);
        // If any of the three fields is missing from the layout, the method does nothing.
        if(etLogin == null || etPsw == null || etName == null) return;

        // All inputs are trimmed and upper-cased before they are checked and hashed, so a typed
        // password is hashed and stored in upper case.
        final String login = etLogin.getText().toString().trim().toUpperCase();
        String password = etPsw.getText().toString().trim().toUpperCase();
        final String name = etName.getText().toString().trim().toUpperCase();

        // The checks run in this order: a non-empty login of at most 25 characters, a name of 3 to
        // 25 characters, and a password of 6 to 25 characters. The first rule that fails shows its
        // message and stops the save.
        if(login.equals(""))
        {
            AppUtils.showMessageDialog(this,"Введите логин");
            return;
        }

        if(login.length()>25)
        {
            AppUtils.showMessageDialog(this,"Логин должен быть короче 25 символов");
            return;
        }

        if(name.length()<3)
        {
            AppUtils.showMessageDialog(this,"Имя должно быть не короче 3 символов");
            return;
        }

        if(name.length()>25)
        {
            AppUtils.showMessageDialog(this,"Имя должно быть короче 25 символов");
            return;
        }

        // An empty password field means keep the current password. The stored password is put in
        // its place and still goes through the length checks below.
        if(password.length()==0)
        {
            password = AppUtils.getPassword(this);
        }


        // For example, abcde becomes ABCDE, which is 5 characters and is rejected, while abcdef
        // becomes 6 characters and passes.
        if(password.length()<6)
        {
            AppUtils.showMessageDialog(this,"Пароль должен быть длиннее 5 символов");
            return;
        }

        if(password.length()>25)
        {
            AppUtils.showMessageDialog(this,"Пароль должен быть короче 25 символов");
            return;
        }

        AppUtils.showLoadingDialog(this);

        UpdateAccountInfo uai = new UpdateAccountInfo();
        // Authentication uses the stored login and the old stored password, so md5 is the hash of
        // the stored login followed by the stored password.
        String password_old = AppUtils.getPassword(this);
        uai.login = AppUtils.getUser(this);
        uai.md5 = AppUtils.md5(uai.login + password_old);
        uai.user_id = AppUtils.getUserId(this);

        // The login typed in the form is only checked and never sent: the request carries the
        // stored login, and new_md5 hashes that stored login with the new password.
        uai.new_mail = "";
        uai.new_name = name;
        uai.new_md5 = AppUtils.md5(uai.login + password);

        // Copied into a final local so the callback can store the password once the server accepts
        // it.
        final String finalPassword = password;
        apiProvider.getApi().UpdateAccount(uai).enqueue(new Callback<SimpleResult>() {

            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivityAccount.this);
                // A non-2xx reply shows a connection error and leaves both the form and the stored
                // values unchanged.
                if(!response.isSuccessful())
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                SimpleResult resultJSON = response.body();

                // The server's message is shown in both cases: as a toast on success and as a
                // dialog on refusal.
                if(resultJSON.status)
                {
                    AppUtils.setPassword(ActivityAccount.this, finalPassword);
                    AppUtils.setUserName(ActivityAccount.this, name);
                    Toast.makeText(ActivityAccount.this, resultJSON.message, Toast.LENGTH_SHORT).show();

                    // Leaves by the same path as the back arrow; passing null means no extra click
                    // is tracked.
                    BackArrowClick(null);
                }
                else
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, resultJSON.message);
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityAccount.this);
                AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }


    /**
     * Inflates the brush panel on first use, rebuilds all 16 brush items on every opening and
     * starts with the stored current brush selected.
     */
    public void ShowBrushDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The ViewStub can be found only until it is inflated, so the flag stops later openings
        // from looking it up again.
        if (!brushDialogInflated) { brushDialogInflated = true; ViewStub vs = findViewById(R.id.vsBrushDialog); vs.inflate(); }
        LinearLayout llDialog = findViewById(R.id.llBrushDialog);
        if (llDialog == null) return;

        // Each opening drops any unconfirmed choice left from the previous opening.
        selectedBrush = AppUtils.getCurrentBrush(this);

        // кисти 1-16 в 4 строках по 4
        LinearLayout llRow1 = findViewById(R.id.llRow1);
        LinearLayout llRow2 = findViewById(R.id.llRow2);
        LinearLayout llRow3 = findViewById(R.id.llRow3);
        LinearLayout llRow4 = findViewById(R.id.llRow4);

        // Rebuilt on every opening because the row views below are recreated. Each createBrushItem
        // call appends one check button, so brush id n ends up at index n.
        brushButtons = new ArrayList<ImageButton>();
        brushButtons.add(null); // индекс 0 не используется (кисти считаются с 1)

        // Each row holds four brushes with three spacers between them. With weights 1 and 0.1 the
        // row totals 4.3, so each brush gets 1/4.3 of the width (about 23 percent) and each spacer
        // about 2 percent.
        if(llRow1!=null) { llRow1.removeAllViews(); llRow1.addView(createBrushItem(1)); llRow1.addView(createSpacer()); llRow1.addView(createBrushItem(2)); llRow1.addView(createSpacer()); llRow1.addView(createBrushItem(3)); llRow1.addView(createSpacer()); llRow1.addView(createBrushItem(4)); }
        if(llRow2!=null) { llRow2.removeAllViews(); llRow2.addView(createBrushItem(5)); llRow2.addView(createSpacer()); llRow2.addView(createBrushItem(6)); llRow2.addView(createSpacer()); llRow2.addView(createBrushItem(7)); llRow2.addView(createSpacer()); llRow2.addView(createBrushItem(8)); }
        if(llRow3!=null) { llRow3.removeAllViews(); llRow3.addView(createBrushItem(9)); llRow3.addView(createSpacer()); llRow3.addView(createBrushItem(10)); llRow3.addView(createSpacer()); llRow3.addView(createBrushItem(11)); llRow3.addView(createSpacer()); llRow3.addView(createBrushItem(12)); }
        if(llRow4!=null) { llRow4.removeAllViews(); llRow4.addView(createBrushItem(13)); llRow4.addView(createSpacer()); llRow4.addView(createBrushItem(14)); llRow4.addView(createSpacer()); llRow4.addView(createBrushItem(15)); llRow4.addView(createSpacer()); llRow4.addView(createBrushItem(16)); }

        // Must run after the rows are built, because it walks the brushButtons list filled by
        // createBrushItem.
        refreshBrushIcons();

        AppUtils.fadeIn(llDialog);
        brushDialogOpen = true;
    }

    // отступ между кистями
    private FrameLayout createSpacer() {
        // The width is 0 and the weight 0.1, so only the weight sets the width; the height is -1,
        // which is MATCH_PARENT.
        FrameLayout spacer = new FrameLayout(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 0.1f));
        return spacer;
    }

    // элемент списка кистей: кнопка с изображением кисти и кнопка-отметка поверх неё
    private FrameLayout createBrushItem(int brushId) {
        // The item is inflated with no parent, so its LinearLayout params are set here; width 0
        // with weight 1 splits the row evenly among the brushes.
        FrameLayout fl = (FrameLayout)getLayoutInflater().inflate(R.layout.item_brush, null);
        fl.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1f));

        ImageButton preview = fl.findViewById(R.id.btnBrushPreview);
        if(preview!=null) {
            // The preview image comes from AppUtils.iconResIds indexed by brush id, so that array
            // needs entries up to 16.
            preview.setImageResource(AppUtils.iconResIds[brushId]);
            preview.setTag(R.id.tagBrush, brushId);
            preview.setOnClickListener(v -> selectBrushPreview(brushId, v));
        }

        // brushButtons depends on every item having this button, which keeps brush id n at index n
        // for refreshBrushIcons.
        ImageButton wm = fl.findViewById(R.id.btnWatermark);
        if(wm!=null) {
            wm.setTag(R.id.tagBrush, brushId);
            wm.setOnClickListener(v -> selectBrushItem(brushId, v));
            brushButtons.add(wm);
        }
        return fl;
    }

    // выбор кисти нажатием на изображение; кисть 16 доступна только если уже получена
    private void selectBrushPreview(int brushId, View v) {
        // Brush 16 can be selected only if it is already in the owned list; the check is skipped
        // when that list is null. Any other id is accepted, owned or not, and buying happens only
        // when the user confirms.
        AppUtils.trackEventIfEnabled(this, "button_click");

        if(brushId==16) { if(AppUtils.brushIds!=null && !AppUtils.brushIds.contains(16)) { AppUtils.showMessageDialog(this, "Данную кисть можно получить, став лидером в финале события дня."); return; } }

        selectedBrush = brushId;
        refreshBrushIcons();
    }

    // выбор кисти нажатием на отметку; кисть 16 доступна только если уже получена
    private void selectBrushItem(int brushId, View v) {
        // Applies the same rule as selectBrushPreview, but is reached from the check button laid
        // over the brush image.
        AppUtils.trackEventIfEnabled(this, "button_click");

        if(brushId==16) { if(AppUtils.brushIds!=null && !AppUtils.brushIds.contains(16)) { AppUtils.showMessageDialog(this, "Данную кисть можно получить, став лидером в финале события дня."); return; } }

        selectedBrush = brushId;
        refreshBrushIcons();
    }

    // обновление отметок: выбранная кисть, не купленные кисти с ценой, купленные без отметки;
    // затем иконка кнопки покупки для выбранной кисти
    private void refreshBrushIcons() {
        // The loop starts at 1 because index 0 holds the null placeholder.
        for(int i=1; i<brushButtons.size(); i++)
        {
            // Selection takes priority over ownership: the selected brush shows the highlight even
            // when it is owned.
            if (i == selectedBrush)
            {
                brushButtons.get(i).setImageResource(R.drawable.brush3_50);
            }
            else if (!AppUtils.brushIds.contains(i))
            {
                // An unowned brush shows its marker from brushIcons; for example, brush 7 shows
                // static_brush2 and brush 2 shows static_brush.
                brushButtons.get(i).setImageResource(brushIcons[i]);
            }
            else
            {
                // Resource id 0 clears the image, so owned brushes that are not selected show no
                // mark.
                brushButtons.get(i).setImageResource(0);
            }
        }

        // If the selected brush is owned, the buy image shows the plain active icon. Otherwise it
        // shows the entry from brushIconsActive for that id; for example, an unowned brush 16 gets
        // static_brush_active4.
        ImageView ivDialogBuy = findViewById(R.id.ivDialogBuy);
        if(ivDialogBuy!=null) { if (AppUtils.brushIds.contains(selectedBrush)) { ivDialogBuy.setImageResource(R.drawable.static_brush_active); } else { ivDialogBuy.setImageResource(brushIconsActive[selectedBrush]); } }
    }

    /**
     * Checks the coins and the brush-16 rule locally, then sends the price and brush id. The
     * reply's coin total, owned brushes and current brush are stored exactly as the server sent
     * them.
     */
    private void buyBrush(final int price, final int brushId)
    {
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        int coins = AppUtils.getCoins(this);
        Boolean limitless = false;
        // An owned brush skips the coin check, so switching back to it works at any balance. For
        // example, with 50 coins an owned brush 7 goes to the server, while an unowned brush 7
        // priced 150 stops here.
        if(AppUtils.brushIds!=null && AppUtils.brushIds.contains(brushId)) { limitless = true; }
        if(!limitless && coins < price)
        {
            // The low-coins dialog, which offers a video, appears only when an ad is ready;
            // otherwise the user gets a plain message.
            if(AppUtils.isAdReady())
            {
                showLowCoinsDialog("У вас недостаточно монет для покупки кисти");
            }
            else
            {
                AppUtils.showMessageDialog(this,"У вас недостаточно монет для покупки кисти");
            }
            return;
        }

        // This check comes after the coin check, so an unowned brush 16, priced 0, always reaches
        // this message whatever the balance.
        if(brushId==16) { if(AppUtils.brushIds!=null && !AppUtils.brushIds.contains(16)) { AppUtils.showMessageDialog(this, "Данную кисть можно получить, став победителем события дня."); return; } }

        BuyBrushInfo bbi = new BuyBrushInfo();
        String password_old = AppUtils.getPassword(this);
        bbi.login = AppUtils.getUser(this);
        bbi.md5 = AppUtils.md5(bbi.login + password_old);
        bbi.user_id = AppUtils.getUserId(this);

        // The price from brushPrices is sent even for an owned brush. The stored balance then
        // becomes whatever coin total the reply carries.
        bbi.price = price;
        bbi.brush = brushId;

        AppUtils.showLoadingDialog(this);

        apiProvider.getApi().BuyBrush(bbi).enqueue(new Callback<BuyBrushResult>() {

            public void onResponse(Call<BuyBrushResult> call, Response<BuyBrushResult> response) {
                AppUtils.dismissLoadingDialog(ActivityAccount.this);
                // Every outcome, whether an error, a refusal or a success, closes the brush panel.
                if(!response.isSuccessful())
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                    CloseBrushDialog(null);
                    return;
                }

                BuyBrushResult resultJSON = response.body();

                if(resultJSON.status)
                {
                    AppUtils.setCoins(ActivityAccount.this, resultJSON.coins);
                    AppUtils.saveBrushes(ActivityAccount.this, resultJSON.brushes);
                    AppUtils.setCurrentBrush(ActivityAccount.this, resultJSON.currentBrush);
                    Toast.makeText(ActivityAccount.this, "Вы успешно купили/сменили кисть", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, resultJSON.message);
                }
                CloseBrushDialog(null);
            }

            @Override
            public void onFailure(Call<BuyBrushResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityAccount.this);
                AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                CloseBrushDialog(null);
            }
        });

    }

    /**
     * Confirms the dialog. Choosing the current brush again is refused; otherwise the selected
     * brush's price goes to buyBrush, so selecting brush 12 sends 150.
     */
    public void DialogBrushYesClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        int currentBrush = AppUtils.getCurrentBrush(this);
        if(currentBrush==selectedBrush) { AppUtils.showMessageDialog(this, "Вы не выбрали новой кисти для покупки"); return; }
        int price = brushPrices[selectedBrush];

        buyBrush(price, selectedBrush);
    }

    /**
     * Shows the user's name in the stored colour, the coin balance and 16 swatches. Each swatch is
     * tagged with its colour and index, and it is marked if it equals the stored colour.
     */
    public void ShowLoginColorDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Reset on every opening, so confirming without tapping a swatch buys nothing.
        colorChanged = false;

        if(!colorDialogInflated) { colorDialogInflated = true; ViewStub vs = findViewById(R.id.vsLoginColorDialog); vs.inflate(); }
        LinearLayout llDialog = findViewById(R.id.llLoginColorDialog);
        if(llDialog == null) return;

        AutoResizeTextView tv = llDialog.findViewById(R.id.tvNameTestDialog);
        if(tv!=null) { tv.setTextAutoSize(AppUtils.getUserName(this)); tv.setTextColor(AppUtils.getLoginColor(this)); }

        AutoResizeTextView tvCoins = llDialog.findViewById(R.id.tvCoinsDialog);
        // The unlimited wording appears only when the balance is exactly 9999 and isAdvertFree is
        // true; any other balance is shown as a number.
        if(tvCoins!=null) { int coins = AppUtils.getCoins(this); Boolean limitless = AppUtils.isAdvertFree(this); tvCoins.setTextAutoSize("У вас " + ((coins == 9999&&limitless)?"безлимит":String.valueOf(AppUtils.getCoins(this))) + " монет"); }

        for(int i=0; i<colorViewIds.length; i++)
        {
            ImageView btn = llDialog.findViewById(colorViewIds[i]);
            if(btn==null) continue;

            // The tags let one shared listener find the colour and the check view that belong to
            // the tapped swatch.
            btn.setTag(R.id.tagColor, colorValues[i]);
            btn.setTag(R.id.tagIndex, i);
            btn.setBackgroundColor(colorValues[i]);
            // Only adds a mark for the stored colour; all marks are reset only when a swatch is
            // tapped, in markSelectedColor.
            if(colorValues[i]==AppUtils.getLoginColor(this)) { ImageView check = llDialog.findViewById(colorCheckIds[i]); if(check!=null) { AppUtils.setBackground(ActivityAccount.this, check, R.drawable.color_selected_shp); } }
            // The listener captures tv and llDialog so it can preview the colour on the name and
            // find the check view.
            btn.setOnClickListener(v -> selectColor(tv, llDialog, v));
        }

        AppUtils.fadeIn(llDialog);
        colorDialogOpen = true;
    }

    /**
     * Previews the tapped colour on the name and records it in selectedColor; nothing is stored or
     * charged until the user confirms.
     */
    private void selectColor(AutoResizeTextView tv, LinearLayout llDialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The casts unbox the Integer tags set in ShowLoginColorDialog, so the view passed in must
        // carry both tags.
        int color = (int)v.getTag(R.id.tagColor);
        int index = (int)v.getTag(R.id.tagIndex);

        if(tv!=null) tv.setTextColor(color);
        selectedColor = color;
        colorChanged = true;

        ImageView check = llDialog.findViewById(colorCheckIds[index]);
        if(check!=null) { markSelectedColor(check); }
    }

    // сбросить отметки у всех цветов и отметить выбранный
    private void markSelectedColor(View check) {
        // Resets every check view in the colour panel to the stock shape and then marks the given
        // one, so exactly one swatch looks selected afterwards.
        final LinearLayout llColorDialog = findViewById(R.id.llLoginColorDialog);
        if(llColorDialog==null) return;

        for(int i=0; i<colorCheckIds.length; i++)
        {
            ImageView ivEmpty = llColorDialog.findViewById(colorCheckIds[i]);
            if(ivEmpty!=null) { AppUtils.setBackground(ActivityAccount.this, ivEmpty, R.drawable.color_stock_shp); }
        }

        AppUtils.setBackground(ActivityAccount.this, check, R.drawable.color_selected_shp);
    }

    /**
     * Hides the panel but keeps selectedColor. The next opening resets colorChanged, so an old
     * choice is never bought by accident.
     */
    public void CloseLoginColorDialog(View view)
    {
        if(view!=null) { AppUtils.trackEventIfEnabled(this, "button_click"); }
        final LinearLayout llDialog = findViewById(R.id.llLoginColorDialog);
        if(llDialog == null) return;

        AppUtils.fadeOut(llDialog);
        colorDialogOpen = false;
    }

    /**
     * Requires at least 99 coins on the device; for example, with 98 coins the purchase stops here
     * with the low-coins dialog or a message.
     */
    private void buyLoginColor(final int color) {
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        if(AppUtils.getCoins(this) < 99)
        {
            if(AppUtils.isAdReady())
            {
                showLowCoinsDialog("У вас недостаточно монет для покупки цвета имени");
            }
            else
            {
                AppUtils.showMessageDialog(this,"У вас недостаточно монет для покупки цвета имени");
            }

            return;
        }

        BuyLoginColorInfo blci = new BuyLoginColorInfo();
        String password_old = AppUtils.getPassword(this);
        blci.login = AppUtils.getUser(this);
        blci.md5 = AppUtils.md5(blci.login + password_old);
        blci.user_id = AppUtils.getUserId(this);

        blci.color = color;

        AppUtils.showLoadingDialog(this);

        apiProvider.getApi().BuyLoginColor(blci).enqueue(new Callback<BuyLoginColorResult>() {

            public void onResponse(Call<BuyLoginColorResult> call, Response<BuyLoginColorResult> response) {
                AppUtils.dismissLoadingDialog(ActivityAccount.this);
                if(!response.isSuccessful())
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                    CloseLoginColorDialog(null);
                    return;
                }

                BuyLoginColorResult resultJSON = response.body();

                // On success the stored colour becomes the colour the server returns. The panel
                // closes in every case.
                if(resultJSON.status)
                {
                    AppUtils.setCoins(ActivityAccount.this, resultJSON.coins);
                    AppUtils.setLoginColor(ActivityAccount.this, resultJSON.color);
                    Toast.makeText(ActivityAccount.this, "Вы успешно купили цвет имени", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, resultJSON.message);
                }

                CloseLoginColorDialog(null);
            }

            @Override
            public void onFailure(Call<BuyLoginColorResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityAccount.this);
                AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                CloseLoginColorDialog(null);
            }
        });

    }

    /**
     * Buys only when a swatch was tapped and its colour differs from the stored one; tapping the
     * current colour again just closes the panel.
     */
    public void DialogLoginColorYesClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        if(colorChanged && (selectedColor!=AppUtils.getLoginColor(this))) { buyLoginColor(selectedColor); }
        else { CloseLoginColorDialog(null); }
    }

    /**
     * Fades the brush panel out. The built rows and selectedBrush remain until the next opening
     * replaces them.
     */
    public void CloseBrushDialog(View view) {
        if (view!=null) { AppUtils.trackEventIfEnabled(this, "button_click"); }
        LinearLayout llBrushDialog = findViewById(R.id.llBrushDialog);
        if (llBrushDialog == null) return;

        AppUtils.fadeOut(llBrushDialog);
        brushDialogOpen = false;
    }

    /**
     * Builds a new full-screen dialog on each call, with the given title and two buttons: close,
     * or watch a video for coins.
     */
    public void showLowCoinsDialog(String title) {
        final Dialog lowCoinsDialog = new Dialog(this, R.style.AppTheme);
        lowCoinsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lowCoinsDialog.setContentView(R.layout.dlg_coins_zero);
        // applyImmersiveMode runs before show and clearDialogFlags runs after it; ExitFromAccount
        // uses the same pairing.
        AppUtils.applyImmersiveMode(lowCoinsDialog);

        ImageButton ibCancel = lowCoinsDialog.findViewById(R.id.BuyCoinsNo);
        ibCancel.setOnClickListener(v -> dismissLowCoinsDialog(lowCoinsDialog, v));
        AutoResizeTextView tvTitle = lowCoinsDialog.findViewById(R.id.tv_for_advice789);
        if(tvTitle!=null) tvTitle.setTextAutoSize(title);

        AutoResizeTextView tvSubtitle = lowCoinsDialog.findViewById(R.id.tv_for_advice14);
        if(tvSubtitle!=null) tvSubtitle.setTextAutoSize("Вы можете заработать 5 монет за просмотр короткого рекламного ролика");

        ImageButton ibVideo = lowCoinsDialog.findViewById(R.id.BuyCoinsYes10);
        ibVideo.setOnClickListener(v -> onLowCoinsWatchAd(lowCoinsDialog, v));

        lowCoinsDialog.show();
        AppUtils.clearDialogFlags(lowCoinsDialog);
    }

    private void dismissLowCoinsDialog(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
    }

    /**
     * Uses Appodeal when it is initialized, and otherwise the shared rewarded ad held in AppUtils.
     * The dialog is dismissed even when neither has an ad to show.
     */
    private void onLowCoinsWatchAd(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        if(AppUtils.isAppodealInitialized())
        {
            showAppodealVideo();
        }
        else
        {
            showRewardedAd();
        }

        dialog.dismiss();
    }

    /**
     * Shows nothing when no rewarded video is loaded, and the tap has no other effect.
     */
    private void showAppodealVideo() {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(this, Appodeal.REWARDED_VIDEO);
        }
    }

    /**
     * Attaches a new listener to the shared ad before showing it. When the ad is dismissed or
     * fails to show, the shared ad is reset through the application context.
     */
    private void showRewardedAd() {
        if (AppUtils.rewardedAd != null) {
            AppUtils.rewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() { }

                @Override
                public void onAdDismissed() {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onAdClicked() { }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onAdImpression(@Nullable ImpressionData impressionData)
                { }

                @Override
                public void onRewarded(@NonNull Reward reward) {
                    // Only sets the flag; the coins are requested when the activity resumes.
                    rewardGranted = true;
                }
            });
            AppUtils.rewardedAd.show(this);
        }
    }

    /**
     * Clears the flag and grants the reward; onResume has already cleared the flag, so in practice
     * this only calls grantVideoReward.
     */
    private void resetRewardState() {
        rewardGranted = false;
        grantVideoReward();
    }

    /**
     * The toast promising 5 coins appears before any request is sent. Unlimited accounts go to
     * claimFreeVideoReward, and all others ask the server to add 5 coins.
     */
    public void grantVideoReward() {
        Toast.makeText(ActivityAccount.this, "За просмотр видео вы заработали 5 монет", Toast.LENGTH_SHORT).show();

        if (AppUtils.hasUnlimitedCoins(this)) {
            claimFreeVideoReward();
        } else {
            addCoins(5);
        }
    }

    /**
     * Sends a plain authenticated request for unlimited accounts and ignores the reply, so the
     * displayed balance does not change.
     */
    private void claimFreeVideoReward() {
        if (!ensureOnline()) return;
        // Repeats the unlimited check made by the caller, so this request is sent only for
        // unlimited accounts.
        if (!AppUtils.hasUnlimitedCoins(this)) return;

        SimpleInfo si = new SimpleInfo();
        String password_old = AppUtils.getPassword(this);
        si.login = AppUtils.getUser(this);
        si.md5 = AppUtils.md5(si.login + password_old);
        si.user_id = AppUtils.getUserId(this);

        apiProvider.getApi().SendSimpleInfo(si).enqueue(new Callback<SimpleResult>() {

            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) { }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) { }
        });
    }

    /**
     * Stops with a toast when offline. The repeated unlimited check means an unlimited account
     * never sends AddCoins.
     */
    private void addCoins(final int coins) {
        if (!ensureOnline()) return;
        if (AppUtils.hasUnlimitedCoins(this)) return;

        BuyCoinsInfo bci = new BuyCoinsInfo();
        String password_old = AppUtils.getPassword(this);
        bci.login = AppUtils.getUser(this);
        bci.md5 = AppUtils.md5(bci.login + password_old);
        bci.user_id = AppUtils.getUserId(this);

        bci.coins = coins;

        apiProvider.getApi().AddCoins(bci).enqueue(new Callback<BuyCoinsResult>() {

            public void onResponse(Call<BuyCoinsResult> call, Response<BuyCoinsResult> response) {
                if(!response.isSuccessful())
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                BuyCoinsResult resultJSON = response.body();

                // The stored balance becomes the server's total, not the old balance plus the
                // coins argument.
                if(resultJSON.status)
                {
                    AppUtils.setCoins(ActivityAccount.this, resultJSON.coins);
					AppUtils.trackEventIfEnabled(ActivityAccount.this, "coin");
                    // If the colour panel has been inflated, its balance label is refreshed, and
                    // coinWord picks the right noun form.
                    final LinearLayout llColorDialog = findViewById(R.id.llLoginColorDialog);
                    if (llColorDialog != null) {
                        AutoResizeTextView tvCoins = llColorDialog.findViewById(R.id.tvCoinsDialog);
                        if(tvCoins!=null) { int coins = AppUtils.getCoins(ActivityAccount.this); Boolean limitless = AppUtils.isAdvertFree(ActivityAccount.this); String sCoins = (coins == 9999&&limitless)?"безлимит":String.valueOf(AppUtils.getCoins(ActivityAccount.this)); tvCoins.setTextAutoSize("У вас " + sCoins + " " + coinWord(coins)); }
                    }
                }
                else
                {
                    AppUtils.showMessageDialog(ActivityAccount.this, resultJSON.message);
                }
            }

            @Override
            public void onFailure(Call<BuyCoinsResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Picks the Russian plural form for a count. When the last two digits are 11 to 14 it uses the
     * general form; otherwise a last digit of 1 gives the singular and 2 to 4 give the few form.
     * For example, 21 gives монета, 112 gives монет and 23 gives монеты.
     */
    private String coinWord(int coins) {
        int mod100 = coins % 100;
        if (mod100 >= 11 && mod100 <= 14) return "монет";
        int mod10 = coins % 10;
        if (mod10 == 1) return "монета";
        if (mod10 == 2 || mod10 == 3 || mod10 == 4) return "монеты";
        return "монет";
    }

    /**
     * The toast variant of the network check, used by the reward paths; it returns false when
     * offline.
     */
    private Boolean ensureOnline()
    {
        if(!isNetworkAvailable())
        {
            Toast.makeText(getApplicationContext(),"Нет интернет соединения, попробуйсте позднее", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * A network that is still connecting counts as available, and having no active network gives
     * false.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Inflates the avatar stub on first use and fades in llAccountDialog.
     * DialogAccountSettingsClose hides this same panel, and the back handler closes it first.
     */
    public void ShowAvatarDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if(!avatarDialogInflated) { avatarDialogInflated = true; ViewStub vs = findViewById(R.id.vsAvatarDialog); vs.inflate(); }
        LinearLayout llDialog = findViewById(R.id.llAccountDialog);
        if(llDialog == null) return;

        AppUtils.fadeIn(llDialog);
        accountDialogOpen = true;
    }

    public void DialogAccountSettingsClose(View view) {
        if(view != null) AppUtils.trackEventIfEnabled(this, "button_click");
        final LinearLayout llSettingsDialog = findViewById(R.id.llAccountDialog);
        if(llSettingsDialog == null) return;

        AppUtils.fadeOut(llSettingsDialog);
        accountDialogOpen = false;
    }

    // vk
    public void ConnectVkSocial(View view) {
        // Taps within 2000 ms of the last accepted tap are ignored; elapsedRealtime keeps counting
        // through sleep and is not affected by wall-clock changes.
        if (SystemClock.elapsedRealtime() - lastVkConnectTime < 2000) return;
        lastVkConnectTime = SystemClock.elapsedRealtime();
        AppUtils.trackEventIfEnabled(this, "button_click");
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        // The button stays disabled until the VK result path or applyAvatar enables it again.
        if(view != null) { view.setEnabled(false); view.setClickable(false); }
        // The login result comes back through onActivityResult.
        VkApi.login(ActivityAccount.this, Arrays.asList(vkPermissions));
    }

    /**
     * The debounce time is recorded before the network check, so an offline tap also blocks
     * further taps for 2 seconds.
     */
    public void DisconnectVkClick(View view) {
        if (SystemClock.elapsedRealtime() - lastVkDisconnectTime >= 2000) {
            lastVkDisconnectTime = SystemClock.elapsedRealtime();
            // Logs out of Facebook on the device before the server call, even if that call later
            // fails.
            LoginManager.getInstance().logOut();
            AppUtils.trackEventIfEnabled(this, "button_click");
            if (!AppUtils.checkNetworkOrShowError(this)) return;

            AppUtils.showLoadingDialog(this);
            SimpleInfo dvki = new SimpleInfo();
            String password_old = AppUtils.getPassword(this);
            dvki.login = AppUtils.getUser(this);
            dvki.md5 = AppUtils.md5(dvki.login + password_old);
            dvki.user_id = AppUtils.getUserId(this);

            apiProvider.getApi().DisconnectVK(dvki).enqueue(new Callback<SimpleResult>() {

                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    AppUtils.dismissLoadingDialog(ActivityAccount.this);
                    if (!response.isSuccessful()) {
                        AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                        return;
                    }

                    SimpleResult resultJSON = response.body();

                    // On success, clears the stored avatar, VK id and VK name, then closes the
                    // avatar panel.
                    if (resultJSON.status) {
                        AppUtils.setUserAvatar(ActivityAccount.this, "");
                        AppUtils.setVkId(ActivityAccount.this, 0);
                        AppUtils.setVkName(ActivityAccount.this, "");
                        Toast.makeText(ActivityAccount.this, "Вы успешно отвязали соцсети", Toast.LENGTH_SHORT).show();
                        DialogAccountSettingsClose(null);
                    } else {
                        AppUtils.showMessageDialog(ActivityAccount.this, resultJSON.message);
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppUtils.dismissLoadingDialog(ActivityAccount.this);
                    AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                }
            });
        }
    }

    /**
     * Sends the VK id, name and photo. An error only shows a dialog, and the local values already
     * written by applyAvatar remain.
     */
    private void saveVkUser(final int id, String name, String photo)
    {
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        VkSaveInfo vsi = new VkSaveInfo();
        String password_old = AppUtils.getPassword(this);
        vsi.login = AppUtils.getUser(this);
        vsi.md5 = AppUtils.md5(vsi.login + password_old);
        vsi.user_id = AppUtils.getUserId(this);

        vsi.vk_id = id;
        // Names longer than 200 characters are cut to their first 199 before sending.
        vsi.vk_name = name.length()>200 ? name.substring(0, 199) : name;
        vsi.photo = photo;

        apiProvider.getApi().SaveVkId(vsi).enqueue(new Callback<SimpleResult>() {

            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                } else if (!Boolean.TRUE.equals(response.body().status)) {
                    AppUtils.showMessageDialog(ActivityAccount.this, response.body().message);
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }
    /**
     * Sends only the photo, through SaveAvatar, for avatars that do not come from VK; the VK id
     * and name fields stay unset.
     */
    private void saveVkPhoto(String photo)
    {
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        VkSaveInfo vsi = new VkSaveInfo();
        String password_old = AppUtils.getPassword(this);
        vsi.login = AppUtils.getUser(this);
        vsi.md5 = AppUtils.md5(vsi.login + password_old);
        vsi.user_id = AppUtils.getUserId(this);

        vsi.photo = photo;

        apiProvider.getApi().SaveAvatar(vsi).enqueue(new Callback<SimpleResult>() {

            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
                } else if (!Boolean.TRUE.equals(response.body().status)) {
                    AppUtils.showMessageDialog(ActivityAccount.this, response.body().message);
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityAccount.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Reads picture.data.url from the Graph response. A missing field, a null object or a failed
     * cast ends in the catch, which re-enables the button and shows an error.
     */
    private void onFacebookProfile(JSONObject object, GraphResponse response) {
        try {
            // Left empty because applyAvatar stores names only for VK logins.
            String name = "";
            JSONObject picObject = (JSONObject) object.get("picture");
            JSONObject dataObject = (JSONObject) picObject.get("data");
            String photo = (String) dataObject.get("url");

            applyAvatar(name, photo, 0, false);
        }
        catch (Exception e)
        {
            ImageButton btnFacebook = findViewById(R.id.btnFacebook);
            if (btnFacebook != null) {
                btnFacebook.setEnabled(true);
                btnFacebook.setClickable(true);
            }
            Toast.makeText(ActivityAccount.this, "Произошла ошибка при логине Facebook, попробуйте позднее", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the Graph API for the user id and a normal-sized picture; the answer arrives
     * asynchronously in onFacebookProfile.
     */
    private void requestFacebookProfile(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> onFacebookProfile(object, response)
        );
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,picture.type(normal)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Uses the same 2-second debounce as VK, then disables the button until a callback enables it
     * again.
     */
    public void ConnectFbClick(View view) {
        if (SystemClock.elapsedRealtime() - lastFbClickTime < 2000) return;
        lastFbClickTime = SystemClock.elapsedRealtime();

        AppUtils.trackEventIfEnabled(this, "button_click");
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        ImageButton btnFacebook = findViewById(R.id.btnFacebook);
        if (btnFacebook != null) {
            btnFacebook.setEnabled(false);
            btnFacebook.setClickable(false);
        }
        // Logging out first makes each connect start a new login without an existing session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, facebookPermissions);
    }

    /**
     * Asks for confirmation in a yes/no dialog; only the confirm button leads to openLoginScreen.
     */
    public void ExitFromAccount(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(dialog);

        // The layout must contain atvText, btnConfirm and btnCancel, because none of these lookups
        // is null-checked.
        AutoResizeTextView tvText = dialog.findViewById(R.id.atvText);
        tvText.setTextAutoSize("Вы действительно хотите выйти из текущего аккаунта? Запомните ваши логин и пароль.");

        ImageButton btnYes = dialog.findViewById(R.id.btnConfirm);
        btnYes.setOnClickListener(v -> onExitConfirmed(dialog, v));

        ImageButton btnNo = dialog.findViewById(R.id.btnCancel);
        btnNo.setOnClickListener(v -> onExitCancelled(dialog, v));

        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void onExitConfirmed(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
        openLoginScreen();
    }

    private void onExitCancelled(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    /**
     * Blanks the stored login and password, then finishes this screen and opens the login screen
     * with the slide animation.
     */
    public void openLoginScreen() {
        AppUtils.setUser(this, "");
        AppUtils.setPassword(this, "");
        finish();
        Intent intent = new Intent(ActivityAccount.this, ActivityLogin.class);
        startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void LoadSettingsActivity(View view)
    {
        if(view!=null) { AppUtils.trackEventIfEnabled(this, "button_click"); }

        // Finishing means this screen is not kept in the back stack behind the settings screen.
        finish();
        Intent intent = new Intent(ActivityAccount.this, ActivitySettings.class);
        startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void LoadMenuActivity(View view)
    {
        if(view!=null) { AppUtils.trackEventIfEnabled(this, "button_click"); }

        finish();
        Intent MenuActivity = new Intent(ActivityAccount.this, ActivityMenu.class);
        // CLEAR_TOP together with SINGLE_TOP brings back an existing menu instance and removes the
        // screens above it, instead of adding a new menu.
        MenuActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(MenuActivity);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
