/*
 * Runs the shop screen, where a player turns store purchases, rewarded videos and VK actions into
 * coins and spends coins on new paint colors. Google Play Billing results are matched to four
 * product ids, each mapped to a coin amount that purchaseCoins sends to the game server through
 * ApiProvider; the server's reply then sets the local balance. Each VK action sets one pending
 * flag before calling the VK API, a failure starts a VK login, and onActivityResult replays the
 * pending action once login succeeds. Rewarded videos only set rewardGranted, and the 5-coin grant
 * happens later in onResume or onActivityResult. The color picker and the other panel are
 * ViewStubs inflated on first show and faded in and out, with flags that the back handler reads to
 * close the top one first.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garbevan.artduel.dbClasses.BuyCoinsInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsResult;
import com.garbevan.artduel.dbClasses.BuyColorResult;
import com.garbevan.artduel.dbClasses.BuyColorsInfo;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.ServerResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.google.common.collect.ImmutableList;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import vkapi.VkApi;
import vkapi.VkRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import vkauth.AuthCallback;
import vkauth.AuthResult;
import vkauth.VkScope;

import vkerror.AuthError;
import vkerror.VkApiError;

import org.json.JSONException;
import org.json.JSONObject;

import vkrequest.ApiRequest;

import retrofit.mime.TypedFile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every network call here is asynchronous, and its callback changes the fields below. The pending
 * and shown flags are the only state that links a click to its later result.
 */
public class ActivityBuy extends BaseActivity {

    /**
     * Created in onCreate. Its getApi() service carries the coin, color and sync requests, and
     * each request is signed with the login, the user id and an md5 of the login plus the stored
     * password.
     */
    ApiProvider api;

    /**
     * Scopes requested on every VK login started by requestVkPermissions.
     */
    private static VkScope[] vkScopes = {VkScope.WALL, VkScope.PHOTOS, VkScope.GROUPS};
    /**
     * Set to true only by the ad callbacks when a video pays out. onResume or onActivityResult
     * later consumes and resets it and then grants the coins. It is a boxed Boolean, but it starts
     * as false here and is only ever assigned true or false.
     */
    Boolean rewardGranted = false;
    private BillingClient billingClient;

    /**
     * At most one of these three flags is true at a time: each VK action sets its own flag and
     * clears the other two. A login that completes in onActivityResult therefore replays only the
     * last action the user tried.
     */
    boolean joinVkGroupPending = false;
    boolean joinArtDuelPending = false;
    boolean sharePending = false;

    private int[] bonusMultipliers = new int[]{1, 3, 5, 10};
    /**
     * Coins credited per pack, by index: sku1 gives 100, sku2 400, sku3 800 and sku4 9999.
     * grantCoinsForSku reads them in that order, and 9999 is also the balance that
     * refreshCoinsView treats as unlimited.
     */
    private int[] coinAmounts = new int[]{100, 400, 800, 9999};
    private int defaultColorIndex = 49;

    /**
     * Receives the results of purchases started by launchBillingFlow. The lambda forwards to
     * onPurchasesUpdated, so the listener can be passed to the BillingClient builder in
     * connectBilling.
     */
    private PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);

    /**
     * Play product ids of the four coin packs. The same literals are matched again in the switch
     * in handlePurchases, so renaming a pack means changing both places.
     */
    final String sku1 = "give_coinsdraw_1", sku2 = "give_coinsdraw_2", sku3 = "give_coinsdraw_3", sku4 = "give_coinsdraw_4";

    /**
     * Current picker color. Its starting value is also the value that DialogColorYesClick treats
     * as no color chosen, so a color exactly equal to it can never be bought.
     */
    int selectedColor = -8716544;
    /**
     * billingReady becomes true only when billing setup returns OK, and queryProduct refuses every
     * pack until then. colorChanged is set by onColorChanged and reset each time the picker opens.
     */
    boolean colorChanged = false, billingReady = false;
    /**
     * Counts billing disconnects and is never reset. Disconnects 1 to 3 each start a reconnect,
     * and from the fourth on no reconnect is called.
     */
    int billingRetries = 0;
    /**
     * elapsedRealtime of the last accepted wall-share tap, used to drop taps that come within 300
     * ms of it.
     */
    private long lastVkShareTime = 0;
    /**
     * colorDialogShown and otherDialogShown record which overlay is faded in, for the back
     * handler. The Inflated flags make sure each ViewStub is inflated only once: after inflate a
     * ViewStub is removed from the hierarchy, so looking it up again would return null.
     */
    Boolean colorDialogShown = false, colorViewInflated = false, otherDialogShown = false, otherViewInflated = false;

    /**
     * Returns true when an active network is connected or connecting. With no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Builds the screen in a fixed order. The layout must be set before the refresh methods look
     * up their views, and billing starts connecting at once so billingReady may already be true
     * when a pack is tapped. The two first-visit hints exclude each other: if the first hint
     * shows, the method returns before the second flag is consumed, so the second hint appears on
     * a later visit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = new ApiProvider();
        setContentView(R.layout.activity_buy);
        registerBackHandler();

        refreshCoinsView();
        refreshShareWallButton();
        refreshJoinGroupButton();
        refreshJoinArtDuelGroupButton();
        hideNavButtons();
        this.connectBilling();

        // Both banner positions are hidden on this screen, and only rewarded videos play here.
        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);

        // Of these callbacks only onRewardedVideoFinished has an effect. It marks the reward, and
        // the coins are granted later by onResume or onActivityResult, not inside the callback.
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded(boolean b) {

            }

            @Override
            public void onRewardedVideoFailedToLoad() {
            }

            @Override
            public void onRewardedVideoShown() {
            }

            @Override
            public void onRewardedVideoFinished(double v, String s) {
                rewardGranted = true;
            }

            @Override
            public void onRewardedVideoClosed(boolean b) {

            }

            @Override
            public void onRewardedVideoExpired() {
            }

            @Override
            public void onRewardedVideoClicked() {
            }

            @Override
            public void onRewardedVideoShowFailed() {
            }
        });

        AppUtils.isMenuShown = false;

        if (AppUtils.consumeFirstBuyActivityFlag(this)) {
            AppUtils.showMessageDialog(ActivityBuy.this, "В данном окне вы сможете купить новые цвета и получить дополнительные монеты. Реклама в игре будет отключена после покупки любого пакета монет");
            return;
        }

        if (AppUtils.consumeFirstBuy70CoinsFlag(this)) {
            AppUtils.showMessageDialog(ActivityBuy.this, "Играйте с друзьями и получайте горы монет! Приглашайте их через игру. Если они установят Дуэль Художников по вашей ссылке и зарегистрируются, то вы получите по 70 монет за каждого друга!");
        }
    }

    /**
     * Back closes the topmost overlay first: the other panel, then the color picker. Only when
     * neither is shown does back leave for the menu. Passing null to the close methods skips their
     * click tracking, since this tracking call has already counted the press.
     */
    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityBuy.this, "button_click");
                if (otherDialogShown) {
                    otherDialogShown = false;
                    CloseOterBuyDialog(null);
                } else if (colorDialogShown) {
                    colorDialogShown = false;
                    CloseColorDialog(null);
                } else {
                    LoadMenuActivity(null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Sends only the credentials to the server, and only for a player with unlimited coins; the
     * reply is ignored. rewardVideoCoins calls this in place of a coin grant for such players.
     */
    private void syncUser() {
        if (!checkInternet() || !AppUtils.hasUnlimitedCoins(this)) {
            return;
        }

        SimpleInfo simpleInfo = new SimpleInfo();
        String localPassword = AppUtils.getPassword(this);
        simpleInfo.login = AppUtils.getUser(this);
        // The request carries an md5 of the login joined with the stored password, not the
        // password itself.
        simpleInfo.md5 = AppUtils.md5(simpleInfo.login + localPassword);
        simpleInfo.user_id = AppUtils.getUserId(this);
        api.getApi().SendSimpleInfo(simpleInfo).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * Maps a product id to its coin amount. The four checks are separate ifs, but the ids all
     * differ, so at most one matches, and an unknown id grants nothing.
     */
    private void grantCoinsForSku(String sku) {
        if (sku.equals(sku1)) {
            purchaseCoins(coinAmounts[0]);
        }
        if (sku.equals(sku2)) {
            purchaseCoins(coinAmounts[1]);
        }
        if (sku.equals(sku3)) {
            purchaseCoins(coinAmounts[2]);
        }
        if (sku.equals(sku4)) {
            purchaseCoins(coinAmounts[3]);
        }
    }

    /**
     * Asks the server to add coins and takes the new balance from its reply instead of adding
     * locally. This is the shared grant path for bought packs, VK rewards (15) and videos (5). It
     * returns silently when offline or when the player already has unlimited coins, so such
     * players get no coins from any of these paths.
     */
    private void purchaseCoins(int coins) {
        if (!checkInternet() || AppUtils.hasUnlimitedCoins(this)) {
            return;
        }

        AppUtils.lastClickTime = AppUtils.getCurrentTimeMillis();
        BuyCoinsInfo buyInfo = new BuyCoinsInfo();
        String localPassword = AppUtils.getPassword(this);
        buyInfo.login = AppUtils.getUser(this);
        buyInfo.md5 = AppUtils.md5(buyInfo.login + localPassword);
        buyInfo.user_id = AppUtils.getUserId(this);
        buyInfo.coins = coins;
        api.getApi().AddCoins(buyInfo).enqueue(new Callback<BuyCoinsResult>() {
            @Override
            public void onResponse(Call<BuyCoinsResult> call, Response<BuyCoinsResult> response) {
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityBuy.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                BuyCoinsResult result = response.body();
                // When status is true, the server's coin count replaces the local one. When it is
                // false, the server's message is shown as it came.
                if (result.status) {
                    AppUtils.setCoins(ActivityBuy.this, result.coins);
                    AppUtils.trackEventIfEnabled(ActivityBuy.this, "coin");
                    // The view refresh is posted to the UI thread. refreshCoinsAfterPurchase is a
                    // helper on the callback object, which is why the method reference resolves on
                    // this.
                    runOnUiThread(this::refreshCoinsAfterPurchase);
                } else {
                    AppUtils.showMessageDialog(ActivityBuy.this, result.message);
                }
            }

            @Override
            public void onFailure(Call<BuyCoinsResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityBuy.this, "Ошибка соединения, попробуйте позднее");
            }

            private void refreshCoinsAfterPurchase() {
                refreshCoinsView();
            }
        });
    }

    /**
     * Builds the client once and reuses it on later reconnects, with pending purchases enabled for
     * one-time products. After a successful setup it queries owned purchases right away, so a pack
     * that was bought but not yet consumed gets credited and consumed.
     */
    private void connectBilling() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                billingRetries++;
                if (billingRetries < 4) {
                    ActivityBuy.this.connectBilling();
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any setup code other than OK leaves billingReady false, so every pack tap shows
                // the unavailable toast until a later setup succeeds.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
                    queryOwnedPurchases();
                }
            }
        });
    }

    /**
     * Lists the in-app purchases the store still reports as owned, and handlePurchases grants and
     * consumes each one that is purchased. Consumed items are no longer returned by this query, so
     * it only picks up purchases that were never consumed.
     */
    private void queryOwnedPurchases() {
        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchasesList) -> {
            ActivityBuy.this.handlePurchases(billingResult, purchasesList);
        });
    }

    /**
     * Hides the navigation buttons and their labels only when AppUtils.isSoundOn is true;
     * otherwise they keep their layout visibility. INVISIBLE keeps their space, so the layout does
     * not shift, and each lookup is null-checked in case the layout lacks that id.
     */
    private void hideNavButtons() {
        if (!AppUtils.isSoundOn) {
            return;
        }

        ImageButton coinsButton = findViewById(R.id.imageButton_coins);
        if (coinsButton != null) coinsButton.setVisibility(ImageButton.INVISIBLE);
        ImageButton skinsButton = findViewById(R.id.imageButton_skins);
        if (skinsButton != null) skinsButton.setVisibility(ImageButton.INVISIBLE);
        ImageButton achivmentsButton = findViewById(R.id.imageButton_achivments);
        if (achivmentsButton != null) achivmentsButton.setVisibility(ImageButton.INVISIBLE);
        ImageButton timeRewardButton = findViewById(R.id.imageButton_timereward_buy);
        if (timeRewardButton != null) timeRewardButton.setVisibility(ImageButton.INVISIBLE);
        AutoResizeTextView achivmentsText = findViewById(R.id.textView_achivments);
        if (achivmentsText != null) achivmentsText.setVisibility(AutoResizeTextView.INVISIBLE);
        AutoResizeTextView timeRewardText = findViewById(R.id.textView_timereward_buy);
        if (timeRewardText != null) timeRewardText.setVisibility(AutoResizeTextView.INVISIBLE);
    }

    /**
     * Shows an infinity sign only when the balance is exactly 9999 and the player is ad-free. For
     * example, 9999 with ad-free shows the sign, 9999 without ad-free shows 9999, and 9998 shows
     * the digits. At 9999 the time-reward button is also disabled, whether or not the player is
     * ad-free.
     */
    private void refreshCoinsView() {
        AutoResizeTextView coinsText_vl = findViewById(R.id.textview_coins_buy_text);
        int getCoins = AppUtils.getCoins(this);
        Boolean advertFree = AppUtils.isAdvertFree(this);
        String setText = (getCoins == 9999 && advertFree) ? "∞" : String.valueOf(AppUtils.getCoins(this));
        if (coinsText_vl != null) {
            // The text is fitted to at most three lines, starting from a base size of 22 scaled by
            // screen density.
            coinsText_vl.maxLineCount = 3;
            coinsText_vl.setBaseTextSize(22f, AppUtils.density);
            coinsText_vl.setAutoResize(true);
            coinsText_vl.setTextAutoSize(setText);
        }
        setButtonFourEnabled(getCoins == 9999);
    }

    /**
     * Called from the layout with a view and from code with null, and null skips the click
     * tracking. If the panel was never inflated, the lookup returns null and the method leaves the
     * flag as it is.
     */
    public void CloseOterBuyDialog(View v) {
        if (v != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        LinearLayout layout_hidden = findViewById(R.id.linearlayout_other);
        if (layout_hidden == null) {
            return;
        }

        AppUtils.fadeOut(layout_hidden);
        otherDialogShown = false;
    }

    /**
     * Joins a fixed VK group. When VK answers 1, it grants 15 coins and records the join, which
     * disables the button now and on later visits. The pending flag set here is what lets
     * onActivityResult retry this join after the login that a failure starts.
     */
    public void JoinVkArtDuelGroup(View v) {
        // Join group
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.showLoadingDialog(this);
        final int grudId = 181572122;
        joinArtDuelPending = true;
        joinVkGroupPending = false;
        sharePending = false;
        ApiRequest request = new ApiRequest("groups.join", AppUtils.appVersion);
        request.addInt("group_id", grudId);
        request.addString("v", AppUtils.appVersion);
        VkApi.execute(request, new VkRequestListener() {
            @Override
            public void fail(@NonNull VkApiError e) {
                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                try {
                    // Error id 15 gets the toast and no login. Any other error, or an error whose
                    // code cannot be read, falls through to a fresh login.
                    Boolean getError = (e.getErrorCode().getErrorId() == 15);
                    if (getError) {
                        Toast.makeText(ActivityBuy.this, "Вы уже участник группы", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ex) {
                }
                requestVkPermissions();
            }

            @Override
            public void success(Object response) {
                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                joinArtDuelPending = false;
                // isMember stays 0 when the reply has no integer response field, and that case
                // ends in the failure toast.
                int isMember = 0;
                try {
                    isMember = ((JSONObject) response).getInt("response");
                } catch (JSONException e) {
                }

                if (isMember == 1) {
                    Toast.makeText(getApplicationContext(), "Вы успешно вступили в группу Дуэль Художников - галерея рисунков", Toast.LENGTH_SHORT).show();

                    purchaseCoins(15);
                    AppUtils.setJoinedArtduelGroup(ActivityBuy.this);
                    refreshJoinArtDuelGroupButton();
                } else {
                    Toast.makeText(getApplicationContext(), "Ошибка при вступлении в группу", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same flow as JoinVkArtDuelGroup, but for a different fixed group id and with its own pending
     * and joined flags. The two methods must stay parallel, because onActivityResult replays each
     * one by its own flag.
     */
    public void JoinVkGroup(View v) {
        // Join group
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.showLoadingDialog(this);
        final int grudId = 74568003;
        joinVkGroupPending = true;
        joinArtDuelPending = false;
        sharePending = false;
        ApiRequest request = new ApiRequest("groups.join", AppUtils.appVersion);
        request.addInt("group_id", grudId);
        request.addString("v", AppUtils.appVersion);
        VkApi.execute(request, new VkRequestListener() {
            @Override
            public void fail(@NonNull VkApiError e) {
                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                try {
                    Boolean getError = (e.getErrorCode().getErrorId() == 15);
                    if (getError) {
                        Toast.makeText(ActivityBuy.this, "Вы уже участник группы", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ex) {
                }
                requestVkPermissions();
            }

            @Override
            public void success(Object response) {
                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                joinVkGroupPending = false;
                int isMember = 0;
                try {
                    isMember = ((JSONObject) response).getInt("response");
                } catch (JSONException e) {
                }

                if (isMember == 1) {
                    Toast.makeText(getApplicationContext(), "Вы успешно вступили в группу Maple Games", Toast.LENGTH_SHORT).show();

                    purchaseCoins(15);
                    AppUtils.setJoinedGroup(ActivityBuy.this);
                    refreshJoinGroupButton();
                } else {
                    Toast.makeText(getApplicationContext(), "Ошибка при вступлении в группу", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void ShareFriendsBuy(View view) {
        // Taps within 2000 ms of the last accepted one are ignored. This method grants no coins.
        // If no app can take the text, the exception is swallowed and nothing happens.
        if (SystemClock.elapsedRealtime() - lastFriendsShareTime < 2000) {
            return;
        }
        lastFriendsShareTime = SystemClock.elapsedRealtime();

        AppUtils.trackEventIfEnabled(this, "button_click");
        try {
            Intent intent = new Intent();
            String url = AppUtils.buildReferralUrl(this, "sharegame");
            String addingText = "Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: " + AppUtils.getUserName(this) + ". Ссылка на Google Play: " + url;
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, addingText);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Дуэль Художников");
            startActivity(Intent.createChooser(intent, "Написать друзьям"));
        } catch (NullPointerException | ActivityNotFoundException | IllegalArgumentException e) {
        }
    }

    /**
     * Declared after its first use, which is legal for fields. It starts at 0, so the first tap
     * passes the 2000 ms check unless the device booted less than two seconds earlier.
     */
    private long lastFriendsShareTime = 0;

    /**
     * Posts a bundled image with a referral link to the user's VK wall in four chained steps: get
     * an upload URL, upload the image, save it as a wall photo, then publish the post. Only the
     * final success clears sharePending, grants 15 coins and disables the button. A VK error in
     * the earlier steps starts a login, so that onActivityResult can rerun the whole chain.
     */
    public void ShareToVKCoins(View v) {
        // Taps within 300 ms of the last accepted one are dropped, so a double tap cannot start
        // two chains.
        if (SystemClock.elapsedRealtime() - lastVkShareTime < 300) {
            return;
        }
        lastVkShareTime = SystemClock.elapsedRealtime();
        AppUtils.trackEventIfEnabled(this, "button_click");

        sharePending = true;
        joinVkGroupPending = false;
        joinArtDuelPending = false;
        AppUtils.showLoadingDialog(this);
        // The image is decoded from resources on every tap and written to the cache as a JPEG
        // before the upload.
        final Bitmap iconB = BitmapFactory.decodeResource(getResources(), R.drawable.ic_popup_vk_post);
        ApiRequest request = new ApiRequest("photos.getWallUploadServer", AppUtils.appVersion);
        VkApi.execute(request, new VkRequestListener() {

            @Override
            public void success(Object response) {
                try {
                    JSONObject result = (JSONObject) ((JSONObject) response).get("response");
                    TypedFile photo = createUploadFile(iconB, "vk_image.jpg");
                    if (photo == null) {
                        showPurchaseError();
                        return;
                    }
                    String url = result.getString("upload_url");

                    ApiProvider.getUploadApi().postPhotoToWall(url, photo).enqueue(new Callback<ServerResponse>() {
                        @Override
                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                            // A missing body ends the chain with the generic error toast, and
                            // sharePending stays set.
                            ServerResponse vkPhotoResult = response.body();
                            if (vkPhotoResult == null) {
                                showPurchaseError();
                                return;
                            }
                            // save the uploaded photo so it can be attached to the wall post
                            ApiRequest postWallRequest = new ApiRequest("photos.saveWallPhoto", AppUtils.appVersion);
                            postWallRequest.addInt("server", vkPhotoResult.getServer());
                            postWallRequest.addString("photo", vkPhotoResult.getPhoto());
                            postWallRequest.addString("hash", vkPhotoResult.getHash());
                            postWallRequest.addString("v", AppUtils.appVersion);
                            VkApi.execute(postWallRequest, new VkRequestListener() {
                                @Override
                                public void fail(@NonNull VkApiError e) {
                                    AppUtils.dismissLoadingDialog(ActivityBuy.this);
                                    requestVkPermissions();
                                }

                                @Override
                                public void success(Object response) {
                                    try {
                                        String url = AppUtils.buildReferralUrl(ActivityBuy.this, "sharewall");
                                        JSONObject postResult = (JSONObject) ((JSONObject) response).getJSONArray("response").get(0);
                                        // The attachment string is the referral URL followed by
                                        // ,photo<owner>_<id>, so the post carries both the link
                                        // and the saved photo.
                                        url += ",photo" + postResult.getInt("owner_id") + "_" + postResult.getInt("id");
                                        // FORM WALL POST
                                        ApiRequest wallPostApi = new ApiRequest("wall.post", AppUtils.appVersion);
                                        wallPostApi.addInt("friends_only", 0);
                                        String text = "Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: " + AppUtils.getUserName(ActivityBuy.this) + ". Ссылка на Google Play: " + AppUtils.buildReferralUrl(ActivityBuy.this, "sharewall");
                                        wallPostApi.addString("message", text);
                                        wallPostApi.addString("attachments", url);
                                        wallPostApi.addString("v", AppUtils.appVersion);
                                        // MAKE REQUEST
                                        VkApi.execute(wallPostApi, new VkRequestListener() {
                                            @Override
                                            public void fail(@NonNull VkApiError e) {
                                                // A failed wall.post shows the generic error and,
                                                // unlike the earlier steps, starts no login.
                                                showPurchaseError();
                                            }

                                            @Override
                                            public void success(Object response) {
                                                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                                                sharePending = false;
                                                Toast.makeText(getApplicationContext(), "Пост размещен на стене", Toast.LENGTH_SHORT).show();
                                                purchaseCoins(15);
                                                AppUtils.setSharedWall(ActivityBuy.this);
                                                refreshShareWallButton();
                                            }
                                        });
                                    } catch (JSONException e) {
                                        showPurchaseError();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<ServerResponse> call, Throwable t) {
                            AppUtils.dismissLoadingDialog(ActivityBuy.this);
                            requestVkPermissions();
                        }
                    });
                } catch (JSONException e) {
                    showPurchaseError();
                }
            }

            @Override
            public void fail(@NonNull VkApiError e) {
                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                requestVkPermissions();
            }
        });
    }

    /**
     * Wraps the cached JPEG as a multipart file for Retrofit. If writing the file fails, this
     * method shows the error itself and returns null, and the caller stops there.
     */
    private TypedFile createUploadFile(Bitmap bitmap, String fileName) {
        File localFile = saveBitmapToCache(this, bitmap, fileName);
        if (localFile == null) {
            showPurchaseError();
            return null;
        }
        return new TypedFile("multipart/form-data", localFile);
    }

    /**
     * Compresses the bitmap at JPEG quality 100 into memory, then writes the bytes to a file of
     * the given name in the app cache, replacing any earlier file of that name. Any exception
     * during compression or the write returns null.
     */
    public File saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        try {
            File cacheDir = context.getCacheDir();
            File file = new File(cacheDir, fileName);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapData);
            fos.flush();
            fos.close();

            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts a VK login with vkScopes, and the result arrives in onActivityResult. With no network
     * it only shows a toast, and the pending flag stays set for a later login.
     */
    private void requestVkPermissions() {
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "Интернет не подключен", Toast.LENGTH_SHORT).show();
            return;
        }
        VkApi.login(this, Arrays.asList(vkScopes));
    }

    /**
     * Shared failure path of the wall-share chain. It closes the loading dialog before the toast,
     * so the screen is not left blocked.
     */
    private void showPurchaseError() {
        AppUtils.dismissLoadingDialog(this);
        Toast.makeText(ActivityBuy.this, "Произошла ошибка, попробуйте позднее", Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the video reward here as well as in onResume. onRewardClaimed clears the flag, so
     * whichever method runs first grants the coins and the other finds nothing. The result then
     * goes to VK: when VK handles the login, the method returns without calling super; otherwise
     * super receives it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (rewardGranted) {
            onRewardClaimed();
        }

        if (VkApi.onActivityResult(requestCode, resultCode, data, new AuthCallback() {
            @Override
            public void onLogin(@NonNull AuthResult res) {
                // Retry the action that required login
                if (joinVkGroupPending) {
                    joinVkGroupPending = false;
                    JoinVkGroup(null);
                }
                if (sharePending) {
                    sharePending = false;
                    ShareToVKCoins(null);
                }
                if (joinArtDuelPending) {
                    joinArtDuelPending = false;
                    JoinVkArtDuelGroup(null);
                }
            }

            @Override
            public void onLoginFailed(@NonNull AuthError authError) {
                // User didn't pass Authorization
                View btnVkAuth = findViewById(R.id.btnVkAuth);
                if (btnVkAuth != null) {
                    btnVkAuth.setEnabled(true);
                    btnVkAuth.setClickable(true);
                }
            }
        })) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same contract as CloseOterBuyDialog: a null view skips tracking, and a picker that was never
     * inflated leaves the flag unchanged.
     */
    public void CloseColorDialog(View v) {
        if (v != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        LinearLayout layout_hidden = findViewById(R.id.linearLayout_ColorPicker);
        if (layout_hidden == null) {
            return;
        }

        AppUtils.fadeOut(layout_hidden);
        colorDialogShown = false;
    }

    /**
     * Inflates the picker on first use, then resets both picker centers to selectedColor each
     * time, so reopening shows the last picked color. The palette image follows
     * AppUtils.colorPrice: 25, 59, 69, 79, 89 and 99 each pick their own drawable, and any other
     * price keeps palette1. colorChanged is reset on every open.
     */
    public void ShowColorDialog(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        colorChanged = false;
        if (!colorViewInflated) {
            colorViewInflated = true;
            ViewStub stub = findViewById(R.id.viewStub_color);
            stub.inflate();
        }

        LinearLayout layout_hidden = findViewById(R.id.linearLayout_ColorPicker);
        if (layout_hidden == null) {
            return;
        }

        ColorPicker picker = findViewById(R.id.color_picker);
        SVBar svBar = findViewById(R.id.svbar);
        picker.addSVBar(svBar);
        picker.setOldCenterColor(selectedColor);
        picker.setNewCenterColor(selectedColor);

        ImageView color = findViewById(R.id.colorPickerImage);
        ImageView palette = findViewById(R.id.colorPickerImageBG);
        if (palette != null) {
            int resId = R.drawable.palette1;
            if (AppUtils.colorPrice == 25) {
                resId = R.drawable.paletteempty;
            } else if (AppUtils.colorPrice == 59) {
                resId = R.drawable.palette2;
            } else if (AppUtils.colorPrice == 69) {
                resId = R.drawable.palette3;
            } else if (AppUtils.colorPrice == 79) {
                resId = R.drawable.palette4;
            } else if (AppUtils.colorPrice == 89) {
                resId = R.drawable.palette5;
            } else if (AppUtils.colorPrice == 99) {
                resId = R.drawable.palette6;
            }
            palette.setImageResource(resId);
        }
        if (color != null) {
            color.setBackgroundColor(selectedColor);
            // The listener is attached only when the preview image exists. Without it, moving the
            // picker would not update selectedColor.
            picker.setOnColorChangedListener(value -> onColorChanged(color, picker, value));
        }
        AppUtils.fadeIn(layout_hidden);
        colorDialogShown = true;
    }

    /**
     * Inflates the other panel on its first show only, then fades it in and sets the flag the back
     * handler reads.
     */
    public void ShowOtherDialog(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!otherViewInflated) {
            otherViewInflated = true;
            ViewStub stub = findViewById(R.id.viewStub_other);
            stub.inflate();
        }

        LinearLayout layout_hidden = findViewById(R.id.linearlayout_other);
        if (layout_hidden == null) {
            return;
        }
        AppUtils.fadeIn(layout_hidden);
        otherDialogShown = true;
    }

    /**
     * Resets the shared rewarded ad and releases this screen's views after super has run. Any
     * exception is swallowed, so a failure during teardown does not propagate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            AppUtils.resetRewardedAd(getApplicationContext());

            View coins30 = findViewById(R.id.imageView_coins30);
            ((App) getApplication()).releaseView(coins30);
            AppUtils.recycleActivityViews(this);
        } catch (Exception e) {
        }
    }

    /**
     * Finishes this screen before opening achievements, so going back from there does not return
     * here.
     */
    public void BuyAchivmentsClick(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        startActivity(new Intent(this, ActivityAchivments.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * The four pack buttons differ only in the product id they pass to queryProduct.
     */
    public void BuyClick1(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        queryProduct(sku1);
    }

    public void BuyClick2(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        queryProduct(sku2);
    }

    public void BuyClick3(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        queryProduct(sku3);
    }

    public void BuyClick4(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        queryProduct(sku4);
    }

    /**
     * Asks Play asynchronously for the details of one in-app product. The answer goes to
     * onProductDetails, which starts the purchase.
     */
    private void queryProduct(String sku) {
        if (!billingReady) {
            Toast.makeText(this, "Сервис покупки временно недоступен, попробуйте позднее", Toast.LENGTH_LONG).show();
            return;
        }

        QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build())).build();
        billingClient.queryProductDetailsAsync(query, (billingResult, result) -> onProductDetails(billingResult, result));
    }

    /**
     * Continues only when the first product has at least one one-time offer. An empty product
     * list, missing offers or an empty offer list all end in the unavailable toast.
     */
    private void onProductDetails(BillingResult billingResult, QueryProductDetailsResult result) {
        List<ProductDetails> productDetailsList = result.getProductDetailsList();
        List<ProductDetails.OneTimePurchaseOfferDetails> pricingDetailsList = productDetailsList.isEmpty()
                ? null : productDetailsList.get(0).getOneTimePurchaseOfferDetailsList();
        if (result.getProductDetailsList().size() == 0 || pricingDetailsList == null || pricingDetailsList.size() == 0) {
            Toast.makeText(this, "Покупка временно недоступна, попробуйте позднее", Toast.LENGTH_LONG).show();
            return;
        }

        // The billing flow is started on the UI thread, because launchBillingFlow needs this
        // activity.
        runOnUiThread(() -> launchBillingFlow(result, pricingDetailsList));
    }

    /**
     * Buys the first product with the token of its first offer. Play then reports the outcome to
     * purchasesListener.
     */
    private void launchBillingFlow(QueryProductDetailsResult result, List<ProductDetails.OneTimePurchaseOfferDetails> pricingDetailsList) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productParams = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(result.getProductDetailsList().get(0))
                .setOfferToken(pricingDetailsList.get(0).getOfferToken())
                .build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParams).build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Handles the outcome of a purchase flow. Every purchase in the PURCHASED state is credited
     * through grantCoinsForSku and then consumed, so the pack can be bought again. Pending
     * purchases are skipped here and can be picked up later by queryOwnedPurchases once they
     * complete. The whole result is ignored while AppUtils.isClickCooldownOver returns false.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (!AppUtils.isClickCooldownOver()) {
            return;
        }

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                int state = purchase.getPurchaseState();
                if (state != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Only the first product id is read, so each purchase is credited as one pack.
                grantCoinsForSku(purchase.getSkus().get(0));
                consumePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, "Пользователь отменил процесс покупки", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "При покупке произошла ошибка", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Credits owned purchases found after billing setup. The switch matches the literal ids and
     * forwards the matching id to grantCoinsForSku. A purchase with an unknown id grants nothing
     * but is still consumed, because consumePurchase runs outside the switch.
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        if (purchases == null || purchases.size() == 0) return;
        for (Purchase purchase : purchases) {
            int state = purchase.getPurchaseState();
            if (state != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            String purchaseSku = purchase.getProducts().get(0);
            switch (purchaseSku) {
                case "give_coinsdraw_1":
                    grantCoinsForSku(sku1);
                    break;
                case "give_coinsdraw_2":
                    grantCoinsForSku(sku2);
                    break;
                case "give_coinsdraw_3":
                    grantCoinsForSku(sku3);
                    break;
                case "give_coinsdraw_4":
                    grantCoinsForSku(sku4);
                    break;
            }
            consumePurchase(purchase);
        }
    }

    /**
     * Consumes the purchase by its token so the pack can be bought again. Purchases that are
     * already acknowledged are left as they are, and the result code of the consume is read but
     * not used.
     */
    private void consumePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            ConsumeResponseListener listener = (billingResult, s) -> {
                billingResult.getResponseCode();
            };
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Each picker change updates the preview, selectedColor and the picker's old center, so both
     * halves of the picker show the same color.
     */
    private void onColorChanged(ImageView color, ColorPicker picker, int value) {
        color.setBackgroundColor(value);
        selectedColor = value;
        colorChanged = true;
        picker.setOldCenterColor(value);
    }

    /**
     * Refuses the initial color with a hint to turn the ring; any other color is bought at the
     * current AppUtils.colorPrice.
     */
    public void DialogColorYesClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        int color = selectedColor;
        if (color == -8716544) {
            AppUtils.showMessageDialog(ActivityBuy.this, "Вы не выбрали цвет, покрутите ползунок по окружности");
            return;
        }

        buyColor(AppUtils.colorPrice, color);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP returns to an existing menu instance instead of stacking
     * a new one, and this screen finishes first.
     */
    public void LoadMenuActivity(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Spends coins on a color through the server. priceIndex is the price in coins and is compared
     * directly with the balance. With too few coins nothing is sent: if an ad is ready the video
     * offer appears, otherwise a plain message. For example, a price of 59 with a balance of 40
     * stops here, while a balance of 60 sends the request, and the server's coin count and color
     * list replace the local ones.
     */
    private void buyColor(int priceIndex, int selectedColor) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        if (AppUtils.getCoins(this) < priceIndex) {
            if (AppUtils.isAdReady()) {
                showNotEnoughCoinsDialog();
            } else {
                AppUtils.showMessageDialog(ActivityBuy.this, "У вас недостаточно монет для покупки цвета");
            }
            return;
        }

        BuyColorsInfo buyInfo = new BuyColorsInfo();
        String localPassword = AppUtils.getPassword(this);
        buyInfo.login = AppUtils.getUser(this);
        buyInfo.md5 = AppUtils.md5(buyInfo.login + localPassword);
        buyInfo.user_id = AppUtils.getUserId(this);
        buyInfo.price = priceIndex;
        buyInfo.color = selectedColor;
        AppUtils.showLoadingDialog(this);
        api.getApi().BuyColor(buyInfo).enqueue(new Callback<BuyColorResult>() {
            @Override
            public void onResponse(Call<BuyColorResult> call, Response<BuyColorResult> response) {
                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityBuy.this, "Ошибка соединения, попробуйте позднее");
                    CloseColorDialog(null);
                    return;
                }

                BuyColorResult result = response.body();
                if (result.status) {
                    AppUtils.setCoins(ActivityBuy.this, result.coins);
                    AppUtils.saveColors(ActivityBuy.this, result.colors, false);
                    refreshCoinsView();
                    Toast.makeText(ActivityBuy.this, "Вы успешно купили цвет", Toast.LENGTH_SHORT).show();
                } else {
                    AppUtils.showMessageDialog(ActivityBuy.this, result.message);
                }
                // The picker closes after every answer, whether the purchase succeeded or not.
                CloseColorDialog(null);
            }

            @Override
            public void onFailure(Call<BuyColorResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityBuy.this);
                AppUtils.showMessageDialog(ActivityBuy.this, "Ошибка соединения, попробуйте позднее");
                CloseColorDialog(null);
            }
        });
    }

    /**
     * Plays a rewarded video from Appodeal when that SDK is initialized, and otherwise the Yandex
     * ad held in AppUtils. Both paths only set rewardGranted, and the coins come later.
     */
    public void WatchVideo(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!checkInternet()) {
            return;
        }

        if (!AppUtils.isAdReady()) {
            AppUtils.showMessageDialog(ActivityBuy.this, "В данный момент нет видео для просмотра, попробуйте позднее");
            return;
        }

        if (AppUtils.isAppodealInitialized()) {
            showAppodealAd();
        } else {
            showRewardedAd();
        }
    }

    /**
     * Shows the toast on the failing branch, so callers can simply return. The result is a boxed
     * Boolean.
     */
    private Boolean checkInternet() {
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "нет интернет соединения", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Does nothing, with no message, when no Appodeal video is loaded.
     */
    private void showAppodealAd() {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(ActivityBuy.this, Appodeal.REWARDED_VIDEO);
        }
    }

    /**
     * Uses the shared ad held in AppUtils and passes it to AppUtils.resetRewardedAd when it is
     * dismissed or fails to show. A null ad does nothing.
     */
    private void showRewardedAd() {
        RewardedAd yandexAd = AppUtils.rewardedAd;
        if (yandexAd != null) {
            yandexAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onAdDismissed() {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdImpression(@Nullable ImpressionData impressionData) {
                }

                @Override
                public void onRewarded(@NonNull Reward reward) {
                    rewardGranted = true;
                }
            });

            yandexAd.show(ActivityBuy.this);
        }
    }

    /**
     * Clears the flag before granting, so the check in onResume or onActivityResult that runs
     * second finds nothing.
     */
    private void onRewardClaimed() {
        rewardGranted = false;
        rewardVideoCoins();
    }

    /**
     * A player with unlimited coins only gets a sync with the server; everyone else gets 5 coins
     * through purchaseCoins. The toast appears in both cases, before the server answers.
     */
    public void rewardVideoCoins() {
        Toast.makeText(this, "За просмотр видео вы заработали 5 монет", Toast.LENGTH_SHORT).show();
        if (AppUtils.hasUnlimitedCoins(this)) {
            syncUser();
        } else {
            purchaseCoins(5);
        }
    }

    /**
     * Only ever disables the button; false leaves its current state unchanged.
     */
    private void setButtonFourEnabled(Boolean onValue) {
        ImageButton BtnOne = findViewById(R.id.imageButton_timereward_buy);

        if (onValue) {
            if (BtnOne != null) {
                BtnOne.setEnabled(false);
            }
        }
    }

    /**
     * Disables the wall-share button once the share has been recorded. Like the two join
     * refreshers, it runs at creation and again after a successful action, and it never re-enables
     * the button.
     */
    private void refreshShareWallButton() {
        ImageButton shareWallButton = findViewById(R.id.btnSecondChance);
        Boolean shareWord = AppUtils.isSharedWall(this);

        if (shareWord && shareWallButton != null) {
            shareWallButton.setEnabled(false);
        }
    }

    private void refreshJoinGroupButton() {
        ImageButton joinGroupButton = findViewById(R.id.btnThirdChance);
        Boolean joinGroup = AppUtils.isJoinedGroup(this);

        if (joinGroup && joinGroupButton != null) {
            joinGroupButton.setEnabled(false);
        }
    }

    private void refreshJoinArtDuelGroupButton() {
        ImageButton joinArtDuelGroupButton = findViewById(R.id.btnFourthChance);
        Boolean joinGroup = AppUtils.isJoinedArtduelGroup(this);

        if (joinGroup && joinArtDuelGroupButton != null) {
            joinArtDuelGroupButton.setEnabled(false);
        }
    }

    /**
     * The second place where a pending video reward is granted, next to onActivityResult.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (rewardGranted) {
            rewardGranted = false;
            onRewardClaimed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds a full-screen dialog that offers a video for 5 coins. The close and watch buttons are
     * looked up without null checks, so dlg_coins_zero must contain both ids. Immersive mode is
     * applied before show and the dialog flags are cleared after it.
     */
    public void showNotEnoughCoinsDialog() {
        Dialog notEnoughCoinsDialog = new Dialog(this, R.style.FullScreenDialog);
        notEnoughCoinsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notEnoughCoinsDialog.setContentView(R.layout.dlg_coins_zero);
        AppUtils.applyImmersiveMode(notEnoughCoinsDialog);

        ImageButton closeButton = notEnoughCoinsDialog.findViewById(R.id.BuyCoinsNo);
        closeButton.setOnClickListener(v -> onNotEnoughCoinsClose(notEnoughCoinsDialog, v));

        AutoResizeTextView titleText = notEnoughCoinsDialog.findViewById(R.id.tv_for_advice789);
        if (titleText != null) {
            titleText.setTextAutoSize("У вас недостаточно монет для покупки");
        }
        AutoResizeTextView bodyText = notEnoughCoinsDialog.findViewById(R.id.tv_for_advice14);
        if (bodyText != null) {
            bodyText.setTextAutoSize("Вы можете заработать 5 монет за просмотр короткого рекламного видео");
        }

        ImageButton watchButton = notEnoughCoinsDialog.findViewById(R.id.BuyCoinsYes10);
        watchButton.setOnClickListener(v -> onNotEnoughCoinsWatch(notEnoughCoinsDialog, v));

        notEnoughCoinsDialog.show();
        AppUtils.clearDialogFlags(notEnoughCoinsDialog);
    }

    private void onNotEnoughCoinsClose(Dialog notEnoughCoinsDialog, View v) {
        AppUtils.trackEventIfEnabled(ActivityBuy.this, "button_click");
        notEnoughCoinsDialog.dismiss();
    }

    /**
     * Uses the same ad choice as WatchVideo but without its internet and ad-ready checks. buyColor
     * opens this dialog only when AppUtils.isAdReady is true, and the dialog closes whichever ad
     * path runs.
     */
    private void onNotEnoughCoinsWatch(Dialog notEnoughCoinsDialog, View v) {
        AppUtils.trackEventIfEnabled(ActivityBuy.this, "button_click");
        if (AppUtils.isAppodealInitialized()) {
            showAppodealAd();
        } else {
            showRewardedAd();
        }
        notEnoughCoinsDialog.dismiss();
    }
}
