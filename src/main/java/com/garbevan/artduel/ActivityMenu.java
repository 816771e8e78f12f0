/*
 * Runs the main menu screen. On creation it scales the layout by screen height, shows the avatar,
 * level and coins, and picks which one-off dialogs to show from intent extras and flags kept in
 * AppUtils. It then loads the game list from the server through Retrofit, and GameListCallback
 * rebuilds one row per game. Every navigation method shares the isNavigating latch and finishes
 * this activity before starting the next one. Rewarded ads from either SDK only set pendingReward,
 * which onResume or onActivityResult turns into coins through applyPendingReward. Overlay dialogs
 * are inflated once from ViewStubs, and their "open" flags drive the back-press callback.
 */
package com.garbevan.artduel;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.garbevan.artduel.dbClasses.Achivments;
import com.garbevan.artduel.dbClasses.BuyCoinsInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsResult;
import com.garbevan.artduel.dbClasses.DeleteGameInfo;
import com.garbevan.artduel.dbClasses.GameClass;
import com.garbevan.artduel.dbClasses.MovesResult;
import com.garbevan.artduel.dbClasses.NewGameInfo;
import com.garbevan.artduel.dbClasses.NextActivities;
import com.garbevan.artduel.dbClasses.NextActivitiesInfo;
import com.garbevan.artduel.dbClasses.NextActivitiesOffline;
import com.garbevan.artduel.dbClasses.NextActivitiesOfflineInfo;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.StatisticInfo;
import com.garbevan.artduel.dbClasses.StatisticResult;
import com.garbevan.artduel.dbClasses.UserInfo;
import com.garbevan.artduel.dbClasses.UserNoteInfo;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedList;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.consent.ConsentInfoUpdateCallback;
import com.appodeal.consent.ConsentManager;
import com.appodeal.consent.ConsentManagerError;
import com.appodeal.consent.ConsentStatus;
import com.appodeal.consent.ConsentUpdateRequestParameters;
import com.appodeal.consent.OnConsentFormDismissedListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.DateUtils;
import upload.DataSync;
import upload.ImageLoader;

public class ActivityMenu extends BaseActivity {

    /**
     * Created in onCreate and shared by every image shown here: the avatar, promo icons,
     * achievement images and opponent photos in game rows. Its cache is cleared in onDestroy.
     */
    ImageLoader imageLoader;
    /**
     * Stays null until checkForUpdate runs, which happens only on some starts, so onStop and
     * completeUpdate check for null before using it.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Holds the last successful GetStatistic body. DialogStatisticClose compares its user_note
     * with the edit field to decide whether to save a note, and the gallery and copy handlers read
     * its username.
     */
    StatisticResult statistic;
    private Boolean pendingMessage = false;
    /**
     * Set by the reward callback of either ad SDK, which can fire while the ad covers this
     * activity. It is consumed in onResume or onActivityResult, so the coins are granted once the
     * menu is visible again.
     */
    private Boolean pendingReward = false;

    /**
     * Every server call in this class goes through api.getApi(), and each request body carries the
     * login and AppUtils.md5 of login concatenated with password.
     */
    final ApiProvider api = new ApiProvider();
    /**
     * A one-way latch that every navigation method sets before it calls finish(), so a second tap
     * during the transition starts no second activity. Nothing in this class sets it back to
     * false.
     */
    Boolean isNavigating = Boolean.valueOf(false);

    /**
     * Обработчик изменения состояния установки обновления
     */
    InstallStateUpdatedListener installListener = this::onInstallStateChanged;
    /**
     * While true, the back callback ignores every press. DialogLimitAdClose clears it once the
     * limit-ad overlay has faded out.
     */
    Boolean limitAdOpen = false;
    Boolean isBusy = Boolean.valueOf(false);
    /**
     * Holds SystemClock.elapsedRealtime values for the 2000 ms double-tap guard. For example, a
     * tap at 10500 ms after one at 9000 ms is dropped, because 1500 < 2000.
     */
    private long lastRollClickTime = 0;
    private long lastEventClickTime = 0;
    /**
     * The Shown and Open flags track which overlay is visible, for the back callback. The Inflated
     * flags limit each ViewStub.inflate to the first time: once inflated, the stub leaves the
     * hierarchy and its id no longer resolves.
     */
    Boolean pushDialogShown = Boolean.valueOf(false);
    Boolean pushDialogInflated = Boolean.valueOf(false);
    Boolean statisticDialogOpen = Boolean.valueOf(false);
    Boolean statisticInflated = Boolean.valueOf(false);
    private long cooldownStartA = 0;
    private long cooldownStartB = 0;
    private long cooldownStartC = 0;
    Boolean rewardButtonVisible = false;
    /**
     * Holds the time of the last share tap, for the same 2000 ms guard that ShareFriends applies.
     */
    private long lastShareClickTime = 0;
    /**
     * Both flags belong to the exit overlay. The Inflated flag stays true for the life of the
     * activity, while the Open flag follows fade-in and fade-out.
     */
    Boolean exitDialogOpen = false;
    Boolean exitDialogInflated = false;
    /**
     * Both flags belong to the new-game overlay, which ShowNewgameDialog and CloseNewGameDialog
     * handle and which onCreate may open on its own.
     */
    Boolean newGameDialogOpen = false;
    Boolean newGameInflated = false;

    /**
     * Показывает диалог подтверждения выхода
     */
    private void showExitDialog(View view) {
        // The exit overlay layout exists only after its stub has been inflated, so the first call
        // inflates it and later calls reuse the views.
        if (!exitDialogInflated) {
            exitDialogInflated = true;
            ((ViewStub) findViewById(R.id.exitDialogStub)).inflate();
        }
        LinearLayout overlay = findViewById(R.id.linearLayoutExit);
        // The open flag is set only when the overlay really exists, so the back callback never
        // waits on an overlay that was never shown.
        if (overlay != null) {
            AppUtils.fadeIn(overlay);
            exitDialogOpen = true;
        }
    }

    /**
     * Called from a layout click with a View, or from the back callback with null. Only real taps
     * are counted by trackEventIfEnabled, a rule most handlers in this class follow.
     */
    public void DialogExitNoClick(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout overlay = findViewById(R.id.linearLayoutExit);
        if (overlay != null) {
            AppUtils.fadeOut(overlay);
            exitDialogOpen = false;
        }
    }
    /**
     * Runs DataSync.sync on a worker thread and then asks the UI thread for a full list reload. It
     * is started only from startSyncOrUpdate, when the one-time first-start flag is consumed.
     */
    class UpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DataSync.getInstance(getApplicationContext()).sync();
            // UpdateClick touches views and shows a loading dialog, so it is handed to the UI
            // thread instead of being called from doInBackground. It is queued as soon as sync
            // returns.
            runOnUiThread(this::updateMenuUi);
            return null;
        }

        private void updateMenuUi() {
            UpdateClick(null);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Receives the game ids that GameListCallback collected while building rows and passes them to
     * DataSync.syncIds off the UI thread. Only the first varargs element is read.
     */
    class ListUploadTask extends AsyncTask<ArrayList<Integer>, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<Integer>... gameId) {
            DataSync sync = DataSync.getInstance(getApplicationContext());
            sync.syncIds(gameId[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Back presses close the topmost overlay in a fixed order: exit, new game, statistic, push.
     * The exit dialog is offered only when none of them is open. For example, with the new-game
     * and statistic overlays both open, the first press closes new game, the second closes
     * statistic, and the third shows the exit dialog.
     */
    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityMenu.this, "button_click");
                // The limit-ad overlay can only be left through its own buttons, which all end in
                // DialogLimitAdClose.
                if (limitAdOpen) {
                    return;
                }
                if (exitDialogOpen) {
                    // The flag is cleared here as well, because DialogExitNoClick clears it only
                    // when it finds the overlay. Back never gets stuck on a missing view.
                    exitDialogOpen = Boolean.FALSE;
                    DialogExitNoClick(null);
                    return;
                }
                if (newGameDialogOpen) {
                    newGameDialogOpen = Boolean.FALSE;
                    CloseNewGameDialog(null);
                    return;
                }
                if (statisticDialogOpen) {
                    statisticDialogOpen = Boolean.FALSE;
                    DialogStatisticClose(null);
                    return;
                }
                // PushDeclineClick clears pushDialogShown itself, so no flag is reset here.
                if (pushDialogShown) {
                    PushDeclineClick(null);
                    return;
                }
                showExitDialog(null);
            }
        };
        // Registering with this activity as lifecycle owner lets the dispatcher drop the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Marks consent as asked without changing the accepted value. All three consent buttons then
     * close through DialogLimitAdClose, which initializes Appodeal.
     */
    public void LimitCloseClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.setConsentAsked(this, true);
        DialogLimitAdClose(null);
    }

    /**
     * Stores an explicit refusal and marks the question as asked, so the choice is recorded before
     * Appodeal is initialized in DialogLimitAdClose.
     */
    public void DeclineConsent(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.setConsentAccepted(this, false);
        AppUtils.setConsentAsked(this, true);
        DialogLimitAdClose(null);
    }

    /**
     * Stores acceptance and marks the question as asked, in the same order as DeclineConsent, then
     * closes the overlay.
     */
    public void AcceptConsent(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.setConsentAccepted(this, true);
        AppUtils.setConsentAsked(this, true);
        DialogLimitAdClose(null);
    }

    /**
     * Offers a rewarded ad in a separate Dialog, not in a stub overlay, so it does not touch
     * limitAdOpen or the back-callback flags. "No" only dismisses it, while "yes" tries to show an
     * ad.
     */
    public void showLimitAdDialog() {
        Dialog dialog = new Dialog(this, R.style.MenuDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_limitad);
        AppUtils.applyImmersiveMode(dialog);
        ImageButton no = dialog.findViewById(R.id.buttonLimitAdNo);
        no.setOnClickListener(v -> onDialogDismiss(dialog, v));
        ImageButton yes = dialog.findViewById(R.id.buttonLimitAdYes);
        yes.setOnClickListener(v -> onRewardDialogOk(dialog, v));
        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void onDialogDismiss(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
    }

    /**
     * Appodeal is used when AppUtils reports it initialized, otherwise the Yandex rewarded ad is
     * used. Either way, coins arrive later through pendingReward and never here.
     */
    private void onRewardDialogOk(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (AppUtils.isAppodealInitialized()) {
            showAppodealRewarded();
        } else {
            showYandexRewarded();
        }
        dialog.dismiss();
    }

    private void showAppodealRewarded() {
        // The same ad-type value goes to isLoaded and show. If nothing is loaded, the tap does
        // nothing and no reward is flagged.
        if (Appodeal.isLoaded(128)) {
            Appodeal.show(this, 128);
        }
    }

    private void showYandexRewarded() {
        // The ad lives in a static field on AppUtils. When it is null, no ad is shown and no
        // listener is attached.
        RewardedAd rewardedAd = AppUtils.rewardedAd;
        if (rewardedAd != null) {
            // The listener is attached just before show, so callbacks reach this activity.
            // Dismissal and failure both hand the ad back to AppUtils.resetRewardedAd, and only
            // onRewarded flags a reward.
            rewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdClicked() {}

                @Override
                public void onAdDismissed() {
                    AppUtils.resetRewardedAd(ActivityMenu.this.getApplicationContext());
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError error) {
                    AppUtils.resetRewardedAd(ActivityMenu.this.getApplicationContext());
                }

                @Override
                public void onAdImpression(@Nullable ImpressionData data) {}

                @Override
                public void onAdShown() {}

                @Override
                public void onRewarded(@NonNull Reward reward) {
                    pendingReward = Boolean.TRUE;
                }
            });
            AppUtils.rewardedAd.show(this);
        }
    }

    /**
     * Adds 5 coins locally and updates the display at once. Players with limited coins then report
     * the same 5 to the server through buyCoins, whose answer overwrites the local count with the
     * server total. Players with unlimited coins get only a ping.
     */
    public void grantAdCoins() {
        AppUtils.addCoins(this, 5);
        AppUtils.trackEventIfEnabled(this, "coin");
        refreshCoinsView();
        Toast.makeText(this, "За просмотр видео вы заработали " + 5 + " монет", Toast.LENGTH_SHORT).show();
        if (!AppUtils.hasUnlimitedCoins(this)) {
            buyCoins(5);
        } else {
            sendLoginPing();
        }
    }

    public void DialogLimitAdClose(View view) {
        // Appodeal is initialized on every close, whichever consent button led here, so ads become
        // available after the question is answered.
        AppUtils.initAppodeal(this);
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout overlay = findViewById(R.id.llayoutLimitAdDialog);
        if (overlay != null) {
            AppUtils.fadeOut(overlay);
            limitAdOpen = false;
        }
    }

    /**
     * Listens for the local "ArtDuelData" broadcast registered in onStart. An optional non-empty
     * "updateInfo" string is shown as a toast, and any intent with extras reloads the game list.
     * An intent without extras is ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String message = bundle.getString("updateInfo");
                if (message != null && !message.equals("")) {
                    Toast.makeText(ActivityMenu.this, message, Toast.LENGTH_SHORT).show();
                }
                AppUtils.trackEventIfEnabled(ActivityMenu.this, "select");
                UpdateClick(null);
            }
        }
    };

    /**
     * Runs before each navigation and again in onStop, so it can run twice. LocalBroadcastManager
     * ignores a receiver that is no longer registered.
     */
    private void unregisterUpdateReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * Проверяет, нужно ли пользователю показать диалог оценки приложения
     */
    private Boolean shouldShowRateDialog() {
        // "isAsked" becomes true after "rate" or "never". "nextRateLevel" starts at 50 and is
        // pushed to rating + 100 by "later". For example, rating 60 with no stored level gives 60
        // >= 50, so the dialog shows. After "later" the level becomes 160, and the dialog shows
        // again only at rating 160.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getBoolean("isAsked", false)) {
            return false;
        }

        int nextRateLevel = prefs.getInt("nextRateLevel", 50);
        return AppUtils.getUserRating(this) >= nextRateLevel;
    }

    /**
     * Made non-cancelable, so the player must pick one of the three buttons and each choice
     * updates the preferences that shouldShowRateDialog reads.
     */
    public void showRateDialog() {
        final Dialog dialog = new Dialog(this, R.style.MenuDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(false);
        AppUtils.applyImmersiveMode(dialog);

        ImageButton yes = dialog.findViewById(R.id.buttonRateYes);
        yes.setOnClickListener(v -> onRateYes(dialog, v));
        ImageButton later = dialog.findViewById(R.id.buttonLater);
        later.setOnClickListener(v -> onRateLater(dialog, v));
        ImageButton never = dialog.findViewById(R.id.buttonNever);
        never.setOnClickListener(v -> onRateNever(dialog, v));
        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }


    /**
     * Shows fixed release notes in an auto-sizing text view. It is called only from onCreate, and
     * only when AppUtils.isFirstInversion101 reports the first start.
     */
    private void showUpdateNotes() {
        final Dialog dialog = new Dialog(this, R.style.MenuDialog);
        dialog.setContentView(R.layout.dialog_updatenotes);
        AppUtils.applyImmersiveMode(dialog);
        final AutoResizeTextView messageText = dialog.findViewById(R.id.textviewUpdateNotes);
        final ImageButton dismissButton = dialog.findViewById(R.id.buttonUpdateNotesOk);
        dismissButton.setOnClickListener(v -> onDialogDismissClick(dialog, v));
        String updateNotes = "Новое в версии 5.6:\n\n" +
                "- добавлен новый инструмент - аэрограф;\n\n" +
                "- в статистике пользователя теперь можно делать заметки. Эти заметки будете видеть только вы;\n\n" +
                "- в ленте рисунков при клике по слову открывается окно поиска всех работ по этому слову;\n\n" +
                "- уменьшена частота показов межстраничной рекламы.\n\n" +
                "Приятной игры!";
        messageText.setTextAutoSize(updateNotes);
        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void onDialogDismissClick(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
    }

    /**
     * Puts the text on the system clipboard as plain text under the label "name". It is used to
     * copy a username from the statistic dialog.
     */
    public void copyToClipboard(String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("name", text);
        clipboard.setPrimaryClip(clip);
    }

    private void openStoreListing() {
        // The market: scheme opens the store app directly. When no activity handles it,
        // ActivityNotFoundException switches to the web listing for the same package.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent authorize = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(authorize);
        } catch (ActivityNotFoundException e) {
            authorize = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName()));
            startActivity(authorize);
        }
    }

    private void onRateYes(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAsked", true);
        // commit writes synchronously, so the flag is stored before the store app takes over.
        // AppUtils.isRated also hides the rate button the next time layoutMenuButtons runs.
        editor.commit();
        AppUtils.isRated = true;
        dialog.dismiss();
        openStoreListing();
    }

    /**
     * Stops future prompts through "isAsked", but unlike onRateYes it leaves AppUtils.isRated
     * false, so the rate button stays and promo loading still runs.
     */
    private void onRateNever(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAsked", true);
        editor.commit();
    }

    private void onRateLater(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Moves the next prompt 100 rating points past the current rating, so "later" postpones
        // the prompt instead of stopping it.
        int result = AppUtils.getUserRating(this) + 100;
        editor.putInt("nextRateLevel", result);
        editor.commit();
    }

    /**
     * Follows the navigation pattern used across this class: latch isNavigating, count the tap,
     * drop the update receiver, finish this activity, start the target, then apply the transition
     * animation.
     */
    public void SettingsClick(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        AppUtils.trackEventIfEnabled(this, "button_click");
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.to_settings_enter, R.anim.to_settings_exit);
    }

    private void requestConsent() {
        // Skips the consent flow when Appodeal already reports itself initialized for the given
        // type value, or when there is no network, in which case checkNetworkOrShowError informs
        // the player.
        if (Appodeal.isInitialized(4) || !AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.showLoadingDialog(this);
        ConsentUpdateRequestParameters params = new ConsentUpdateRequestParameters(
                this,
                AppUtils.appodealKey,
                false,
                "Appodeal",
                Appodeal.getVersion());
        // Every path dismisses the loading dialog and initializes Appodeal, success or failure.
        // The consent status is stored before the form and again after it is dismissed, so the
        // stored value reflects the player's choice.
        ConsentManager.requestConsentInfoUpdate(params, new ConsentInfoUpdateCallback() {
            @Override
            public void onUpdated() {
                ConsentStatus status = ConsentManager.getStatus();
                AppUtils.setGdprStatus(ActivityMenu.this, status.getStatusName());
                ConsentManager.loadAndShowConsentFormIfRequired(
                        ActivityMenu.this,
                        new OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(ConsentManagerError error) {
                                ConsentStatus status = ConsentManager.getStatus();
                                AppUtils.setGdprStatus(ActivityMenu.this, status.getStatusName());
                                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                                AppUtils.initAppodeal(ActivityMenu.this);
                            }
                        });
            }

            @Override
            public void onFailed(ConsentManagerError error) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                AppUtils.initAppodeal(ActivityMenu.this);
            }
        });
    }

    /**
     * Opens ActivityRoll in event mode. LoadRollActivity is the same path with isEventWindow
     * false, and both use a separate 2000 ms timestamp.
     */
    public void LoadEventActivity(View view) {
        if (!isNavigating) {
            isNavigating = Boolean.valueOf(true);
            // Защита от быстрых кликов
            if (SystemClock.elapsedRealtime() - lastEventClickTime < 2000) {
                return;
            }
            lastEventClickTime = SystemClock.elapsedRealtime();
            if (view != null) {
                AppUtils.trackEventIfEnabled(this, "button_click");
            }
            finish();
            Intent intent = new Intent(this, ActivityRoll.class);
            intent.putExtra("isFromMenu", true);
            intent.putExtra("isEventWindow", true);
            startActivity(intent);
            overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
        }
    }

    public void LoadRollActivity(View view) {
        if (!isNavigating) {
            isNavigating = Boolean.valueOf(true);
            // Защита от быстрых кликов
            if (SystemClock.elapsedRealtime() - lastRollClickTime < 2000) {
                return;
            }
            lastRollClickTime = SystemClock.elapsedRealtime();
            if (view != null) {
                AppUtils.trackEventIfEnabled(this, "button_click");
            }
            finish();
            Intent intent = new Intent(this, ActivityRoll.class);
            intent.putExtra("isFromMenu", true);
            intent.putExtra("isEventWindow", false);
            startActivity(intent);
            overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
        }
    }

    /**
     * Проверяет доступность интернета и показывает сообщение об ошибке, если он пропал
     */
    private Boolean isOnlineWithToast() {
        // Used only by sendLoginPing, which silently skips the request after this toast when the
        // device is offline.
        if (!isOnline()) {
            Toast.makeText(getApplicationContext(), ("нет интернет соединения"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * Opens the coin shop through the shared navigation pattern. It is also the click handler of
     * the coin counter set in onCreate.
     */
    public void LoadBuyMenu(View view) {
        if (isNavigating) {
            return;
        }

        isNavigating = Boolean.valueOf(true);
        unregisterUpdateReceiver();
        AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        Intent intent = new Intent(this, ActivityBuy.class);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    /**
     * Opens the account screen with "isFromMenu" set. The analytics event is skipped when the call
     * comes from code with a null view.
     */
    public void LoadAccountActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivityAccount.class);
        intent.putExtra("isFromMenu", true);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    /**
     * Treats a network that is still connecting as online, so a request may start before the
     * connection is usable. A missing active network counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private void computeScaleFactor() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int targetHeight = 580;
        int currentHeight = displayMetrics.heightPixels;
        // Scales everything against a reference height of 580 px. For example, a 1740 px tall
        // display gives density 3.0, which setBaseTextSize then uses for the level and coin text.
        // onCreate must call this before sizing those views.
        AppUtils.density = (float) currentHeight / targetHeight;
    }

    /**
     * Reloads the game list. It is the common refresh path for the refresh button, the broadcast
     * receiver, onResume after a pause, deletes and new random games.
     */
    public void UpdateClick(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        // Cleared here so that onResume does not start a second reload while this one runs. onStop
        // sets it again.
        AppUtils.isPaused = Boolean.valueOf(false);
        final ScrollView scrollView = findViewById(R.id.scrollView);
        if (scrollView == null) {
            return;
        }

        AppUtils.showLoadingDialog(this);
        // Posting to the ScrollView delays the work until after layout, so getHeight returns the
        // measured size instead of 0. GameListCallback dismisses the loading dialog shown just
        // before.
        scrollView.post(() -> layoutMenuButtons(scrollView));
    }

    /**
     * Вычисляет размеры кнопок и загружает список игр
     */
    private void layoutMenuButtons(ScrollView scrollView) {
        // All sizes derive from one ninth of the scroll height. For example, height 900 gives 100
        // for rows, 50 for wide buttons (0.5), 75 for the coin captions (0.75) and 10 for the
        // corner frames (0.1).
        int scrollHeight = scrollView.getHeight();
        // Integer division drops the remainder, so a 905 px scroll view still gives 100 px rows.
        int smallButtonSize = (int) scrollHeight / 9;
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) smallButtonSize);

        int wideButtonHeight = (int) Math.round(smallButtonSize * 0.5);
        // Height 0 collapses the rate button once the app is rated, while keeping it in the
        // layout.
        LinearLayout.LayoutParams buttonOverlayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        LinearLayout.LayoutParams wideButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, wideButtonHeight);
        int ultraWideButtonHeight = (int) Math.round(smallButtonSize * 0.75);
        LinearLayout.LayoutParams ultraWideButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ultraWideButtonHeight);
        int cornerFrameSize = (int) Math.round(smallButtonSize * 0.1);
        LinearLayout.LayoutParams cornerFrameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cornerFrameSize);

        // Применяем размеры к кнопкам
        ImageButton statisticButton = findViewById(R.id.buttonStatistic);
        if (statisticButton != null) {
            statisticButton.setLayoutParams(wideButtonParams);
        }
        ImageButton achivmentsButton = findViewById(R.id.buttonAchivments);
        if (achivmentsButton != null) {
            achivmentsButton.setLayoutParams(wideButtonParams);
            // The button icons are switched only here, so an alert image appears after the first
            // list load and never in the bare layout.
            if (AppUtils.isAchivAvailable(this)) {
                achivmentsButton.setImageResource(R.drawable.achiv_lock_open);
            }
        }
        ImageButton baseButton = findViewById(R.id.buttonBase);
        if (baseButton != null) {
            baseButton.setLayoutParams(wideButtonParams);
        }
        ImageButton rollButton = findViewById(R.id.buttonRoll);
        if (rollButton != null) {
            rollButton.setLayoutParams(wideButtonParams);
            if (AppUtils.isEventAlert(this)) {
                rollButton.setImageResource(R.drawable.menu_roll_event_tint);
            }
        }

        AutoResizeTextView coinsTextView = findViewById(R.id.textViewCoinsCaption);
        if (coinsTextView != null) {
            coinsTextView.setLayoutParams(ultraWideButtonParams);
        }
        AutoResizeTextView coinsLabel = findViewById(R.id.textViewCoins);
        if (coinsLabel != null) {
            coinsLabel.setLayoutParams(ultraWideButtonParams);
        }
        ImageButton createButton = findViewById(R.id.buttonCreate);
        if (createButton != null) {
            createButton.setLayoutParams(wideButtonParams);
        }

        FrameLayout achivmentsCooldownFrame = findViewById(R.id.frameLayoutAchivments);
        FrameLayout baseCooldownFrame = findViewById(R.id.frameLayoutBase);
        FrameLayout rollCooldownFrame = findViewById(R.id.frameLayoutRoll);
        if (achivmentsCooldownFrame != null) {
            achivmentsCooldownFrame.setLayoutParams(cornerFrameParams);
        }
        if (baseCooldownFrame != null) {
            baseCooldownFrame.setLayoutParams(cornerFrameParams);
        }
        if (rollCooldownFrame != null) {
            rollCooldownFrame.setLayoutParams(cornerFrameParams);
        }

        ImageButton rateButton = findViewById(R.id.buttonRateApp);
        if (rateButton != null) {
            if (AppUtils.isRated) {
                rateButton.setLayoutParams(buttonOverlayParams);
            } else {
                rateButton.setLayoutParams(wideButtonParams);
            }
        }

        LinearLayout buttonLayoutOverlay = findViewById(R.id.linearLayoutButtons);
        if (buttonLayoutOverlay != null) {
            buttonLayoutOverlay.setLayoutParams(llParams);
        }

        // The game list request is sent after the button sizes are set. The row height travels
        // into GameListCallback, so each game row matches the small button size.
        NewGameInfo info = new NewGameInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        api.getApi().GetGamesApi(info).enqueue(new GameListCallback(this, smallButtonSize));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11 is the request code passed to startUpdateFlowForResult in handleUpdateInfo, and 0 is
        // Activity.RESULT_CANCELED, so a declined update clears isSplashShown.
        if (requestCode == 11 && resultCode == 0) {
            AppUtils.isSplashShown = false;
        }
        // A rewarded ad can finish as an activity result, so a pending reward is granted here as
        // well as in onResume. applyPendingReward clears the flag first, so only one of them
        // grants it.
        if (pendingReward) {
            applyPendingReward();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: the scale factor is computed before any text sizing, a pending picture ends
     * the method early, and an offline start stops before extras, promos and the list load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Hides Appodeal placements of the two given type values before the menu content appears.
        Appodeal.hide(this, 4);
        Appodeal.hide(this, 8);
        registerBackCallback();
        LinearLayout rootLayout = findViewById(R.id.menuRootLayout);
        if (rootLayout != null) {
            rootLayout.setDrawingCacheEnabled(false);
        }
        computeScaleFactor();
        // The static flag limits the FCM topic subscription to once per process, and only when
        // AppUtils allows it.
        if (!AppUtils.topicSubscribed && AppUtils.canSubscribeToTopic(this)) {
            AppUtils.topicSubscribed = true;
            FirebaseMessaging.getInstance().subscribeToTopic("artduelallusers");
        }
        imageLoader = new ImageLoader(this);
        // A non-zero id means a picture should open instead of the menu. It is reset to 0 first so
        // it is used once, and openPicture finishes this activity, hence the return.
        int pendingPictureId = AppUtils.getPendingPictureId(this);
        if (pendingPictureId != 0) {
            AppUtils.setPendingPictureId(this, 0);
            openPicture(pendingPictureId);
            return;
        }
        ImageView userPhoto = findViewById(R.id.imageButtonMyAvatar);
        String photo = AppUtils.getUserAvatar(this);
        // Anything not starting with "http" gets the default avatar. Otherwise ImageLoader shows a
        // placeholder until the download completes.
        if (!photo.startsWith("http")) {
            userPhoto.setImageResource(R.drawable.avatar_default);
        } else {
            imageLoader.displayImage(photo, R.drawable.image_placeholder, userPhoto);
        }
        AutoResizeTextView levelView = findViewById(R.id.textViewMyLevel);
        if (levelView != null) {
            levelView.setBaseTextSize(13.0F, AppUtils.density);
            levelView.setTextAutoSize(String.valueOf(AppUtils.getUserLevel(this)));
        }
        // Only the finished callback matters: it flags a reward that is turned into coins when the
        // menu resumes. Every other Appodeal event is ignored.
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoClicked() {}

            @Override
            public void onRewardedVideoClosed(boolean finished) {}

            @Override
            public void onRewardedVideoExpired() {}

            @Override
            public void onRewardedVideoFailedToLoad() {}

            @Override
            public void onRewardedVideoFinished(double amount, String currency) {
                pendingReward = Boolean.TRUE;
            }

            @Override
            public void onRewardedVideoLoaded(boolean isPrecache) {}

            @Override
            public void onRewardedVideoShowFailed() {}

            @Override
            public void onRewardedVideoShown() {}
        });
        refreshCoinsView();
        AutoResizeTextView coinsView = findViewById(R.id.textViewCoinsValue);
        if (coinsView != null) {
            coinsView.setOnClickListener(this::LoadBuyMenu);
        }
        if (!isOnline()) {
            AppUtils.showMessageDialog(this, "Нет интернет соединения");
            return;
        }
        // Shows the blinking promo button only when promos are already cached from an earlier load
        // in this process, because the cloud load starts later in onCreate.
        if (AppUtils.shouldShowPromoButton(this)) {
            if (AppUtils.promoList != null && !AppUtils.promoList.isEmpty()) {
                showPromoButton();
            }
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean showMessage = extras.getBoolean("show_message");
            boolean showYandexAdvert = extras.getBoolean("showYandexAdvert");
            String messageNewGame = extras.getString("messageNewGame");
            String message = extras.getString("message");
            String messageGift = extras.getString("message_gift");
            if (messageNewGame != null) {
                AppUtils.showMessageDialog(this, messageNewGame);
            }
            if (messageGift != null) {
                // Gift texts shorter than 150 characters use the normal message dialog, and longer
                // ones use the long-message dialog.
                if (messageGift.length() < 150) {
                    AppUtils.showMessageDialog(this, messageGift);
                } else {
                    AppUtils.showLongMessageDialog(this, messageGift);
                }
            }
            if (message != null) {
                AppUtils.showMessageDialog(this, message);
            }
            if (showMessage) {
                // The ad offer requires that it was not shown yet in this process, that an ad is
                // ready and that coins are limited. When any of these fails, the rate-dialog
                // branch runs instead.
                if (!AppUtils.rewardDialogShown && AppUtils.isAdReady() && !AppUtils.hasUnlimitedCoins(this)) {
                    // Предложение посмотреть рекламу показывается на каждый третий раз
                    if (++AppUtils.rewardOfferCounter > 2) {
                        AppUtils.rewardOfferCounter = 0;
                        AppUtils.rewardDialogShown = Boolean.TRUE;
                        showLimitAdDialog();
                    }
                } else {
                    pendingMessage = Boolean.TRUE;
                    if (!AppUtils.isRated && isOnline() && shouldShowRateDialog()) {
                        showRateDialog();
                    }
                }
            }
            if (showYandexAdvert) {
                AppUtils.showYandexAd(getApplicationContext(), this);
            }
        }
        // First-start sync or a plain reload, two one-time preference flags, and the promo load
        // follow in this order.
        startSyncOrUpdate();
        checkRewardPrompt();
        checkGiftBonus();
        if (!AppUtils.isRated) {
            loadPromoData();
        }
        // At most one of these shows per start: the new-game dialog first, then the invite
        // message, and only when neither flag was pending the notification permission request.
        if (AppUtils.consumeMenuInfoFlag(this)) {
            AppUtils.clearFirstInversion101Flag(this);
            ShowNewgameDialog(null);
        } else if (AppUtils.consumeNewVer14InfoFlag(this)) {
            AppUtils.showMessageDialog(this, "Играйте с друзьями и получайте горы монет! Приглашайте их через игру. Если они установят Дуэль Художников по вашей ссылке и зарегистрируются, то вы получите по 70 монет за каждого друга!");
        } else {
            requestNotificationPermission();
        }
        // Release notes win over the update check. The Play update check runs only when the app is
        // not rated and the splash flag is still set.
        if (AppUtils.isFirstInversion101(this)) {
            AppUtils.clearFirstInversion101Flag(this);
            showUpdateNotes();
        } else if (!AppUtils.isRated && AppUtils.isSplashShown) {
            checkForUpdate();
        }
        // isOnlineMode is a one-shot static flag: it is cleared before the consent request, so
        // consent is requested at most once per setting.
        if (AppUtils.isOnlineMode) {
            AppUtils.isOnlineMode = Boolean.valueOf(false);
            requestConsent();
        }
    }

    /**
     * The ad reset, view release, recycling and cache clearing all run inside one try, so any
     * exception stops the remaining steps without crashing the teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            AppUtils.resetRewardedAd(getApplicationContext());
            ((App) getApplication()).releaseView(findViewById(R.id.frameLayout));
            AppUtils.recycleActivityViews(this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The reward is granted before the possible list reload. isPaused was set by onStop, so coming
     * back from another app or screen reloads the list.
     */
    @Override
    public void onResume() {
        if (pendingReward) {
            applyPendingReward();
        }
        if (AppUtils.isPaused) {
            UpdateClick(null);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart matches unregistration in onStop, so broadcasts reach the menu
        // only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("ArtDuelData"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The install listener was registered in checkForUpdate. It is removed here so a stopped
        // menu shows no snackbar.
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installListener);
        }
        unregisterUpdateReceiver();
        AppUtils.isPaused = Boolean.valueOf(true);
    }

    /**
     * Asks for the current user's own statistics. loadStatistic tells own stats from someone
     * else's by comparing the requested id with the user id.
     */
    public void LoadMyStatisticClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        loadStatistic(AppUtils.getUserId(this));
    }

    public void DialogStatisticClose(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout dialogContainer = findViewById(R.id.linearLayoutStatisticDialog);
        if (dialogContainer == null) {
            return;
        }

        EditText noteField = findViewById(R.id.editTextNote);
        // Notes exist only for other players' statistics. A null saved note counts as "", so an
        // empty field over a null note sends nothing, while any edit triggers sendUserNote.
        if (noteField != null && statistic != null && statistic.opponent_id != AppUtils.getUserId(this)) {
            String currentNote = noteField.getText().toString();
            String savedNote = statistic.user_note != null ? statistic.user_note : "";
            if (!savedNote.equals(currentNote)) {
                sendUserNote(statistic.opponent_id, currentNote);
            }
        }

        // The keyboard is hidden before the fade, so it does not stay over the menu after the note
        // field disappears.
        hideKeyboard();
        AppUtils.fadeOut(dialogContainer);
        statisticDialogOpen = Boolean.valueOf(false);
    }

    /**
     * Uses the focused view's window token. When nothing has focus there is no keyboard to hide,
     * and the call does nothing.
     */
    private void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    private void loadPromoData() {
        // Tells loadPromoFromCloud that a menu exists to refresh once results arrive.
        AppUtils.isMenuShown = Boolean.TRUE;
        // A non-null list means promos were loaded or are loading in this process. A non-empty
        // list is shown from cache, and an empty one, even after a failed load, starts no new
        // scan.
        if (AppUtils.promoList != null) {
            if (!AppUtils.promoList.isEmpty()) {
                runOnUiThread(this::showCachedPromo);
            }
            return;
        }
        Regions regions = Regions.EU_CENTRAL_1;
        CognitoCredentialsProvider credentialsProvider = new CognitoCredentialsProvider(
                "eu-central-1:YOUR_IDENTITY_POOL_ID", regions);
        AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
        DynamoDBMapper mapper = DynamoDBMapper.builder().dynamoDBClient(ddbClient).build();
        ddbClient.setRegion(Region.getRegion(regions));
        // The DynamoDB client and mapper are built on the calling thread, but the scan is a
        // blocking network call, so it runs on a new thread.
        new Thread(() -> loadPromoFromCloud(mapper)).start();
    }

    private void showCachedPromo() {
        showNextPromo();
    }

    private void refreshPromoSection() {
        showNextPromo();
    }

    private void loadPromoFromCloud(DynamoDBMapper mapper) {
        try {
            // An empty list is stored first, so a loadPromoData call made during the scan sees a
            // non-null list and starts no second scan.
            AppUtils.promoList = new ArrayList<>();
            if (isOnline()) {
                Map<String, AttributeValue> valueMap = new HashMap<>();
                valueMap.put(":val1", new AttributeValue().withN(String.valueOf(0)));
                valueMap.put(":val2", new AttributeValue().withN(String.valueOf("0")));
                valueMap.put(":val3", new AttributeValue().withS(getPackageName()));

                // Scans for promos whose lang equals 0, whose priority is above 0 and whose
                // forPackage equals this app's package name.
                DynamoDBScanExpression queryExpression = new DynamoDBScanExpression()
                        .withFilterExpression("lang = :val1 and priority > :val2 and forPackage = :val3")
                        .withExpressionAttributeValues(valueMap);

                PaginatedList<promoAndroidClass> scanResult = mapper.scan(promoAndroidClass.class, queryExpression);
                if (!scanResult.isEmpty()) {
                    AppUtils.promoList.addAll(scanResult);
                    // The UI refresh is posted to the main thread, because this code runs on the
                    // background thread started in loadPromoData.
                    if (AppUtils.isMenuShown) {
                        runOnUiThread(this::refreshPromoSection);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void showNextPromo() {
        if (AppUtils.promoList == null || AppUtils.promoList.isEmpty()) {
            return;
        }
        // The shared index AppUtils.lastSyncId rotates through the promos and wraps to 0. For
        // example, with 3 promos an index of 2 becomes 3, which wraps to 0, so each call shows the
        // next promo.
        AppUtils.lastSyncId++;
        if (AppUtils.lastSyncId >= AppUtils.promoList.size()) {
            AppUtils.lastSyncId = 0;
        }
        promoAndroidClass currentPromo = AppUtils.promoList.get(AppUtils.lastSyncId);

        ImageButton promoImage = findViewById(R.id.promoImage);
        AutoResizeTextView promoTitle = findViewById(R.id.promoTitle);
        ImageButton promoButton = findViewById(R.id.promoButton);
        if (promoImage != null && promoTitle != null && promoButton != null) {
            promoTitle.setVisibility(View.VISIBLE);
            promoButton.setVisibility(View.VISIBLE);
            promoImage.setVisibility(View.VISIBLE);
            promoTitle.setTextAutoSize(currentPromo.getname());
            imageLoader.displayImage(currentPromo.getIconImage(), R.drawable.image_placeholder, promoImage);
            // The promo button opens the dialog for the promo shown here, because
            // showPromoDialog(false) reads the same lastSyncId index.
            promoButton.setOnClickListener(this::onPromoNextClick);
        }
    }

    private void onPromoNextClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        showPromoDialog(Boolean.valueOf(false));
    }

    private void showPromoButton() {
        // AppUtils.lastOpponentId is a second rotating index, separate from the strip's, and it
        // wraps the same way. The reward button shows that promo's icon, and showPromoDialog(true)
        // uses it.
        AppUtils.lastOpponentId++;
        if (AppUtils.promoList != null && AppUtils.lastOpponentId >= AppUtils.promoList.size()) {
            AppUtils.lastOpponentId = 0;
        }
        ImageButton rewardButton = findViewById(R.id.buttonReward);
        if (rewardButton != null) {
            rewardButtonVisible = Boolean.valueOf(true);
            rewardButton.setVisibility(View.VISIBLE);
            rewardButton.setOnClickListener(this::onPromoButtonClick);
            imageLoader.displayImage(AppUtils.promoList.get(AppUtils.lastOpponentId).getIconImage(), 0, rewardButton);

            Animation blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blinking_animation);
            blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideRewardButton();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            rewardButton.startAnimation(blinkAnimation);
        }
    }

    private void onPromoButtonClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        showPromoDialog(Boolean.valueOf(true));
        // The dialog opens first and then the button is hidden, so one tap cannot open the same
        // promo twice.
        hideRewardButton();
    }

    private void hideRewardButton() {
        ImageButton rewardButton = findViewById(R.id.buttonReward);
        if (rewardButton != null) {
            rewardButton.clearAnimation();
            rewardButton.setVisibility(View.GONE);
            rewardButtonVisible = false;
        }
    }

    private void showPromoDialog(Boolean isRandom) {
        int promoIndex = AppUtils.lastSyncId;
        if (isRandom) {
            promoIndex = AppUtils.lastOpponentId;
        }

        // Guards the index against a list that is missing or shorter than the stored index, for
        // example after the static list was replaced.
        if (AppUtils.promoList == null || promoIndex >= AppUtils.promoList.size()) {
            return;
        }

        final Dialog dialog = new Dialog(this, R.style.PromoDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_artduel);
        AppUtils.applyImmersiveMode(dialog);

        ImageButton dismissButton = dialog.findViewById(R.id.buttonPromoClose);
        if (dismissButton != null) {
            dismissButton.setOnClickListener(v -> onPromoDismiss(dialog, v));
        }

        AutoResizeTextView titleText = dialog.findViewById(R.id.textviewImageDescription);
        if (titleText != null) {
            titleText.setTextAutoSize(AppUtils.promoList.get(promoIndex).getname());
        }

        ImageButton promoImage = dialog.findViewById(R.id.imageButtonGallery);
        if (promoImage != null) {
            imageLoader.displayImage(AppUtils.promoList.get(promoIndex).getimage(), R.drawable.promo_placeholder, promoImage);
        }

        ImageButton linkButton = dialog.findViewById(R.id.buttonLink);
        if (linkButton != null) {
            int finalPromoIndex = promoIndex;
            // A copy of the index is captured, because the lambda needs a value that does not
            // change.
            linkButton.setOnClickListener(v -> onPromoLinkClick(finalPromoIndex, v));
        }

        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void onPromoDismiss(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    private void onPromoLinkClick(int promoIndex, View view) {
        openPromoLink(promoIndex);
    }

    private void openPromoLink(int promoIndex) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Opens the promo's link with ACTION_VIEW. When no app can handle it, the tap does
        // nothing.
        Uri uri = Uri.parse(AppUtils.promoList.get(promoIndex).getlink());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void ShareFriends(View view) {
        // The same 2000 ms double-tap guard as the roll buttons, based on its own timestamp.
        if (SystemClock.elapsedRealtime() - lastShareClickTime < 2000) {
            return;
        }
        lastShareClickTime = SystemClock.elapsedRealtime();

        AppUtils.trackEventIfEnabled(this, "button_click");
        try {
            Intent intent = new Intent();
            // The shared text includes the player name and a referral URL tagged "sharegame",
            // while SendWithOtherSocials uses "gameshare" for its links.
            String message = "Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: " + AppUtils.getUserName(this) + ". Ссылка на Google Play: "
                    + AppUtils.buildReferralUrl(this, "sharegame");
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
            startActivity(Intent.createChooser(intent, "Написать друзьям"));
        } catch (NullPointerException e) {
        } catch (ActivityNotFoundException e) {
        } catch (IllegalArgumentException e) {

        }
    }

    public void StartTrainingMode(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        AppUtils.trackEventIfEnabled(this, "button_click");
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivityDraw.class);
        intent.putExtra("isTraining", true);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    /**
     * Asks the server for a random opponent and routes by the answer. is_answering opens the guess
     * screen after storing opponent details, is_draw opens drawing, and is_words opens word
     * choice. With none of these set the game waits: the dialog closes and the list reloads.
     * status false shows the server's message.
     */
    public void StartRandomGameClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.showLoadingDialog(this);
        NewGameInfo info = new NewGameInfo();
        int userId = AppUtils.getUserId(this);
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = userId;
        info.device_id = AppUtils.getDeviceId(this);
        Call<NextActivities> call = api.getApi().NewGameApi(info);
        call.enqueue(new Callback<NextActivities>() {
            @Override
            public void onResponse(Call<NextActivities> call, Response<NextActivities> response) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                // The code reads fields without a null check, so a successful response is expected
                // to always carry a body.
                NextActivities result = response.body();
                if (result.status) {
                    AppUtils.setCoins(ActivityMenu.this, result.coins);
                    AppUtils.setGameId(ActivityMenu.this, result.game_id);
                    if (result.is_answering) {
                        UserInfo opponent = result.userInfo;
                        // Opponent details are stored only when userInfo is present, and the guess
                        // screen opens either way.
                        if (opponent != null) {
                            AppUtils.setOpponentId(ActivityMenu.this, opponent.user_id);
                            AppUtils.setAvatar(ActivityMenu.this, result.userInfo.photo);
                            AppUtils.setOpponentName(ActivityMenu.this, result.userInfo.name);
                            AppUtils.setOpponentBrush(ActivityMenu.this, result.userInfo.user_brush);
                        }
                        openTextDraw(result);
                        return;
                    }
                    if (result.is_draw) {
                        openDrawScreen(result);
                        return;
                    }
                    if (result.is_words) {
                        openWordScreen(result);
                        return;
                    }
                    CloseNewGameDialog(null);
                    AppUtils.showMessageDialog(ActivityMenu.this, "Случайная игра создана, ждем хода соперника");
                    UpdateClick(null);
                    return;
                }
                AppUtils.showMessageDialog(ActivityMenu.this, result.message);
            }

            @Override
            public void onFailure(Call<NextActivities> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    public void ShowNewgameDialog(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        // Inflates the new-game stub once. onCreate can also reach this with a null view, when
        // AppUtils.consumeMenuInfoFlag reports a pending flag.
        if (!newGameInflated) {
            newGameInflated = Boolean.valueOf(true);
            ((ViewStub) findViewById(R.id.newGameStub)).inflate();
        }
        LinearLayout overlay = findViewById(R.id.linearLayoutNewGameDialog);
        if (overlay != null) {
            AppUtils.fadeIn(overlay);
            newGameDialogOpen = Boolean.valueOf(true);
        }
    }

    public void CloseNewGameDialog(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout overlay = findViewById(R.id.linearLayoutNewGameDialog);
        if (overlay != null) {
            AppUtils.fadeOut(overlay);
            newGameDialogOpen = Boolean.valueOf(false);
        }
    }

    public void StartFriendActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        AppUtils.trackEventIfEnabled(this, "button_click");
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivityFriends.class);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    public void StartSearchActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        AppUtils.trackEventIfEnabled(this, "button_click");
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivitySearch.class);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    public void ShowAchivmentsActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        AppUtils.trackEventIfEnabled(this, "button_click");
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivityAchivments.class);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    public void ShowStatisticDialog(View view) {
        // Unlike the exit and new-game stubs, a missing stub is tolerated here, and the overlay
        // lookup below decides whether the dialog counts as open.
        if (!statisticInflated) {
            statisticInflated = Boolean.valueOf(true);
            ViewStub stub = findViewById(R.id.statisticStub);
            if (stub != null) {
                stub.inflate();
            }
        }
        LinearLayout overlay = findViewById(R.id.linearLayoutStatisticDialog);
        if (overlay != null) {
            AppUtils.fadeIn(overlay);
            statisticDialogOpen = Boolean.valueOf(true);
        }
    }

    /**
     * Requests an offline round with complete = false. On success the stored coin total is updated
     * and the guess screen opens in offline mode.
     */
    public void StartOfflineGame(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        AppUtils.showLoadingDialog(this);
        NextActivitiesOfflineInfo info = new NextActivitiesOfflineInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.complete = false;
        Call<NextActivitiesOffline> call = api.getApi().GetNextActivitiesOffline(info);
        call.enqueue(new Callback<NextActivitiesOffline>() {
            @Override
            public void onResponse(Call<NextActivitiesOffline> call, Response<NextActivitiesOffline> response) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                NextActivitiesOffline result = response.body();
                if (result.status) {
                    AppUtils.setCoins(ActivityMenu.this, result.coins);
                    openOfflineTextDraw(result);
                    return;
                }
                AppUtils.showMessageDialog(ActivityMenu.this, result.message);
            }

            @Override
            public void onFailure(Call<NextActivitiesOffline> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Sends NotifyUser for the game and ignores the answer. It is reached from onRecallClick,
     * which already tells the player the call-back was sent.
     */
    public void skipGame(int game_id) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        NextActivitiesInfo info = new NextActivitiesInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.game_id = game_id;
        Call<NextActivities> call = api.getApi().NotifyUser(info);
        call.enqueue(new Callback<NextActivities>() {
            @Override
            public void onResponse(Call<NextActivities> call, Response<NextActivities> response) {
            }

            @Override
            public void onFailure(Call<NextActivities> call, Throwable t) {
            }
        });
    }

    /**
     * Reports the ad view to the server only for players with unlimited coins, in place of
     * buyCoins. The reply is ignored.
     */
    private void sendLoginPing() {
        if (!isOnlineWithToast()) {
            return;
        }
        if (!AppUtils.hasUnlimitedCoins(this)) {
            return;
        }
        SimpleInfo info = new SimpleInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        Call<SimpleResult> call = api.getApi().SendSimpleInfo(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    public void DialogExitYesClick(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        // Closes the activity and removes its task, so the app leaves recents. Transition (0, 0)
        // drops the exit animation.
        finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }

    /**
     * user_statistic names whose statistics to fetch. The dialog adapts when it equals the current
     * user: activity says "now", notes and the gallery button are hidden, and the button row uses
     * a different weight sum.
     */
    public void loadStatistic(int user_statistic) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        AppUtils.showLoadingDialog(this);
        StatisticInfo info = new StatisticInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.user_statistic = user_statistic;
        Call<StatisticResult> call = api.getApi().GetStatistic(info);
        call.enqueue(new Callback<StatisticResult>() {
            @Override
            public void onResponse(Call<StatisticResult> call, Response<StatisticResult> response) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                // The body is kept in the field even on failure, so a later DialogStatisticClose
                // compares against whatever arrived last.
                statistic = response.body();
                if (statistic == null || !statistic.status) {
                    if (statistic != null) {
                        AppUtils.showMessageDialog(ActivityMenu.this, statistic.message);
                    }
                    return;
                }

                // Opens and inflates the overlay before filling it, because the views looked up
                // below exist only after the stub is inflated.
                ShowStatisticDialog(null);
                AutoResizeTextView likeCount = findViewById(R.id.textViewLikeCount);
                if (likeCount != null) {
                    likeCount.setTextAutoSize(String.valueOf(statistic.like_count));
                }

                AutoResizeTextView userLevel = findViewById(R.id.textViewLevel);
                if (userLevel != null) {
                    userLevel.setTextAutoSize(String.valueOf(statistic.user_level));
                }

                AutoResizeTextView drawCount = findViewById(R.id.textViewDrawInfo);
                if (drawCount != null) {
                    drawCount.setTextAutoSize(String.valueOf(statistic.drawed));
                }

                AutoResizeTextView answerCount = findViewById(R.id.textViewAnswerCount);
                if (answerCount != null) {
                    answerCount.setTextAutoSize(String.valueOf(statistic.answered));
                }

                AutoResizeTextView rating = findViewById(R.id.textViewRatingCount);
                if (rating != null) {
                    rating.setTextAutoSize(String.valueOf(statistic.rating));
                }

                AutoResizeTextView userName = findViewById(R.id.textViewUserName);
                if (userName != null && statistic.username != null && !statistic.username.equals("")) {
                    userName.setTextAutoSize(statistic.username);
                    userName.setOnClickListener(v -> copyUsername(v));
                }

                AutoResizeTextView lastDate = findViewById(R.id.textviewLastDate);
                if (lastDate != null) {
                    if (statistic.last_date == null) {
                        lastDate.setTextAutoSize("Последняя активность: неизвестно");
                    } else {
                        lastDate.setTextAutoSize(" Последняя активность: " + DateUtils.formatDate(statistic.last_date));
                    }
                    // For one's own statistics the server date is replaced, because the current
                    // user is active right now.
                    if (user_statistic == info.user_id) {
                        lastDate.setTextAutoSize("Последняя активность: сейчас");
                    }
                }
                EditText notesEdit = findViewById(R.id.editTextNote);
                if (notesEdit != null) {
                    AutoResizeTextView notesTitle = findViewById(R.id.textViewNote);
                    FrameLayout noteTop = findViewById(R.id.frameLayoutTopBorderNote);
                    FrameLayout noteBottom = findViewById(R.id.frameLayoutBottomBorderNote);
                    // Notes are only for other players: the field is filled from the saved note,
                    // and DialogStatisticClose later compares against that same value.
                    if (user_statistic != info.user_id) {
                        notesEdit.setVisibility(View.VISIBLE);
                        notesEdit.setText(statistic.user_note != null ? statistic.user_note : "");
                        if (notesTitle != null) {
                            notesTitle.setVisibility(View.VISIBLE);
                        }
                        if (noteTop != null) {
                            noteTop.setVisibility(View.VISIBLE);
                        }
                        if (noteBottom != null) {
                            noteBottom.setVisibility(View.VISIBLE);
                        }
                    } else {
                        notesEdit.setVisibility(View.GONE);
                        if (notesTitle != null) {
                            notesTitle.setVisibility(View.GONE);
                        }
                        if (noteTop != null) {
                            noteTop.setVisibility(View.GONE);
                        }
                        if (noteBottom != null) {
                            noteBottom.setVisibility(View.GONE);
                        }
                    }
                }
                LinearLayout buttonLayout = findViewById(R.id.linearLayoutOkButtons);
                if (buttonLayout != null) {
                    if (user_statistic == info.user_id) {
                        buttonLayout.setWeightSum((float) 9.8);
                    } else {
                        buttonLayout.setWeightSum((float) 13.2);
                    }
                }
                ImageButton galleryButton = findViewById(R.id.buttonGallery);
                if (galleryButton != null) {
                    if (user_statistic != info.user_id) {
                        galleryButton.setVisibility(View.VISIBLE);
                        galleryButton.setOnClickListener(v -> openGallery(user_statistic, v));
                    } else {
                        galleryButton.setVisibility(View.GONE);
                    }
                }
                showAchievements(statistic.achivments);
            }

            @Override
            public void onFailure(Call<StatisticResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
            }

            // Opens the gallery of the player whose statistics are shown, passing the username
            // from the field set when the response arrived.
            private void openGallery(int user_statistic, View view) {
                if (isNavigating) {
                    return;
                }
                isNavigating = Boolean.valueOf(true);
                AppUtils.trackEventIfEnabled(ActivityMenu.this, "button_click");
                finish();
                Intent intent = new Intent(ActivityMenu.this, ActivityGallery.class);
                intent.putExtra("userId", user_statistic);
                intent.putExtra("name", statistic.username);
                intent.putExtra("isFromSettings", false);
                intent.putExtra("isFromRollStatistic", false);
                intent.putExtra("isFromSearch", false);
                intent.putExtra("isFromHistory", false);
                startActivity(intent);
                overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
            }

            private void copyUsername(View view) {
                AppUtils.trackEventIfEnabled(ActivityMenu.this, "button_click");
                copyToClipboard(statistic.username);
            }
        });
    }

    /**
     * Fetches the next step of an existing game and routes as StartRandomGameClick does, except
     * that is_watch also opens the guess screen. With no flag set nothing opens, and the loading
     * dialog is already gone.
     */
    public void openGame(int game_id) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        AppUtils.showLoadingDialog(this);
        NextActivitiesInfo info = new NextActivitiesInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.game_id = game_id;
        Call<NextActivities> call = api.getApi().GetNextActivities(info);
        call.enqueue(new Callback<NextActivities>() {
            @Override
            public void onResponse(Call<NextActivities> call, Response<NextActivities> response) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                NextActivities result = response.body();
                if (result.status) {
                    AppUtils.setCoins(ActivityMenu.this, result.coins);
                    if (result.is_watch || result.is_answering) {
                        openTextDraw(result);
                        return;
                    }
                    if (result.is_draw) {
                        openDrawScreen(result);
                        return;
                    }
                    if (result.is_words) {
                        openWordScreen(result);
                        return;
                    }
                    return;
                }
                AppUtils.showMessageDialog(ActivityMenu.this, result.message);
            }

            @Override
            public void onFailure(Call<NextActivities> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityMenu.this);
                AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Opens one picture without a network check or receiver removal. onCreate uses it for a
     * pending picture id.
     */
    public void openPicture(int picture_id) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        finish();
        Intent intent = new Intent(this, ActivityPicture.class);
        intent.putExtra("pictureId", picture_id);
        intent.putExtra("isFromRoll", false);
        intent.putExtra("isFromGallery", false);
        intent.putExtra("isFromEvent", false);
        intent.putExtra("isFromRollStatistic", false);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    public void showDeleteDialog(int game_id) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        Dialog dialog = new Dialog(this, R.style.MenuDialog);
        dialog.setContentView(R.layout.dialog_resultdelete);
        AppUtils.applyImmersiveMode(dialog);

        int userRating = AppUtils.getUserRating(this);
        // Players with rating above 500 also see an option to blacklist the opponent, and its
        // checkbox is read when "yes" is tapped.
        if (userRating > 500) {
            LinearLayout blacklistLayout = dialog.findViewById(R.id.linearLayoutIsBlacked);
            if (blacklistLayout != null) {
                blacklistLayout.setVisibility(View.VISIBLE);
            }
            AutoResizeTextView blacklistText = dialog.findViewById(R.id.textviewBlackList);
            if (blacklistText != null) {
                blacklistText.setTextAutoSize("Добавить соперника в черный список");
            }
        }

        final AutoResizeTextView messageText = dialog.findViewById(R.id.delete_label);
        messageText.setTextAutoSize("Вы действительно хотите удалить эту игру?");
        final ImageButton yes = dialog.findViewById(R.id.yes_delete_button);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackEventIfEnabled(ActivityMenu.this, "button_click");
                dialog.dismiss();
                AppUtils.showLoadingDialog(ActivityMenu.this);
                DeleteGameInfo info = new DeleteGameInfo();
                int userId = AppUtils.getUserId(ActivityMenu.this);
                String password = AppUtils.getPassword(ActivityMenu.this);
                info.login = AppUtils.getUser(ActivityMenu.this);
                info.md5 = AppUtils.md5(info.login + password);
                info.user_id = userId;
                info.game_id = game_id;
                info.is_blacked = false;
                info.isFromResult = false;
                // The checkbox is read even when its layout stays hidden, and an unchecked box
                // leaves is_blacked false.
                CheckBox isBlackedCheckBox = dialog.findViewById(R.id.checkboxIsBlack);
                if (isBlackedCheckBox != null) {
                    if (isBlackedCheckBox.isChecked()) {
                        info.is_blacked = true;
                    }
                }
                Call<SimpleResult> call = api.getApi().DeleteGame(info);
                call.enqueue(new Callback<SimpleResult>() {
                    @Override
                    public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                        AppUtils.dismissLoadingDialog(ActivityMenu.this);
                        if (!response.isSuccessful()) {
                            AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
                            return;
                        }
                        SimpleResult result = response.body();
                        // A successful delete reloads the whole list through UpdateClick, so the
                        // deleted row disappears.
                        if (result.status) {
                            UpdateClick(null);
                            return;
                        }
                        AppUtils.showMessageDialog(ActivityMenu.this, result.message);
                    }

                    @Override
                    public void onFailure(Call<SimpleResult> call, Throwable t) {
                        AppUtils.dismissLoadingDialog(ActivityMenu.this);
                        AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
                    }
                });
            }
        });
        ImageButton no = dialog.findViewById(R.id.cancel_button);
        no.setOnClickListener(v -> onDialogCancel(dialog, v));
        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void onDialogCancel(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    private void onAchievementClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The message comes from the tag that createAchievementView stored, which is the name, a
        // period and the description.
        AppUtils.showMessageDialog(this, (String) view.getTag(R.id.view_achiv_name));
    }

    private void applyPendingReward() {
        // The flag is cleared before the grant, so when onActivityResult and onResume both run,
        // the 5 coins are added once.
        pendingReward = false;
        grantAdCoins();
    }

    private void showTurnHint() {
        // The flag is consumed by reading it, so the bell hint shows once even if many rows make
        // the button available.
        if (AppUtils.consumeFirstNotifyFlag(this)) {
            AppUtils.showMessageDialog(this, "Нажав на колокольчик возле имени игрока в разделе ходов соперника, вы отправите ему уведомление с призывом вернуться в игру.");
        }
    }

    private void showUpdateSnackbar() {
        View rootView = findViewById(R.id.frameLayout);
        // An indefinite snackbar stays until acted on. Its action calls completeUpdate, which
        // installs a flexible update that has been downloaded.
        Snackbar snackbar = Snackbar.make(rootView, "Обновление готово к установке", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Установить", this::completeUpdate);
        snackbar.setActionTextColor(getResources().getColor(R.color.majorColor2));
        snackbar.show();
    }

    private void completeUpdate(View view) {
        if (appUpdateManager != null) {
            appUpdateManager.completeUpdate();
        }
    }

    private void requestNotificationPermission() {
        // The notification permission exists at runtime only from API 33, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        boolean notificationsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (!notificationsGranted) {
            // When the system says a rationale is due, the custom push overlay explains first, and
            // PushAcceptClick then makes the actual request. Otherwise the system prompt is shown
            // at once.
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                showPushDialog();
                return;
            }
            requestPostNotifications();
        }
    }

    private void showPushDialog() {
        Dialog dialog = new Dialog(this, R.style.PromoDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_push);
        dialog.setCancelable(false);
        // The push overlay comes from a ViewStub in the activity layout, inflated once as with the
        // other overlays. Its buttons are PushAcceptClick and PushDeclineClick.
        if (!pushDialogInflated) {
            pushDialogInflated = Boolean.TRUE;
            ViewStub stub = findViewById(R.id.pushStub);
            if (stub != null) {
                stub.inflate();
            }
        }
        LinearLayout overlay = findViewById(R.id.linearLayoutPush);
        if (overlay == null) {
            return;
        }
        AppUtils.fadeIn(overlay);
        pushDialogShown = Boolean.TRUE;
    }


    private void requestPostNotifications() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    private void startSyncOrUpdate() {
        // On the start that consumes this flag, sync runs first and the list reloads afterwards.
        // On other starts the list reloads at once.
        if (AppUtils.consumeFirstStartVer94Flag(this.getApplicationContext())) {
            new UpdateTask().execute();
        } else {
            UpdateClick(null);
        }
    }

    private void checkForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // The listener is registered before the query, so a download already in progress can still
        // trigger the snackbar. onStop removes it.
        appUpdateManager.registerListener(installListener);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure the splash flag is cleared, the same as after a declined or cancelled
                // update.
                AppUtils.isSplashShown = false;
            }
        })
                .addOnSuccessListener(this::handleUpdateInfo);
    }

    private void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // An available flexible update starts the update flow with request code 11, which
        // onActivityResult checks. An update already downloaded only needs the install snackbar.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            AppUtils.isSplashShown = false;
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 11);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }

    private void onInstallStateChanged(InstallState installState) {
        // A cancelled install clears the splash flag, and a finished download offers installation
        // through the snackbar.
        if (installState.installStatus() == InstallStatus.CANCELED) {
            AppUtils.isSplashShown = false;
        } else if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
    }

    public void openTextDraw(NextActivities result) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivityTextDraw.class);
        intent.putExtra("word", result.word);
        intent.putExtra("game_id", result.game_id);
        intent.putExtra("word_coins", result.word_coins);
        // The drawing is passed through the static AppUtils.pendingDrawing, while the other fields
        // travel as intent extras.
        AppUtils.pendingDrawing = result.picture;
        intent.putExtra("is_watch", result.is_watch);
        intent.putExtra("is_answering", result.is_answering);
        intent.putExtra("complete", result.complete);
        intent.putExtra("text_message", result.textMessage);
        intent.putExtra("my_message", result.myMessage);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    /**
     * The offline variant sends only the word, author and offline flag, and the picture again goes
     * through AppUtils.pendingDrawing.
     */
    public void openOfflineTextDraw(NextActivitiesOffline result) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        finish();
        Intent intent = new Intent(this, ActivityTextDraw.class);
        intent.putExtra("word", result.word);
        AppUtils.pendingDrawing = result.picture;
        intent.putExtra("author", result.author);
        intent.putExtra("is_offline", true);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    /**
     * Opens the drawing screen with the word and round of a real game. isTraining false tells it
     * apart from StartTrainingMode.
     */
    private void openDrawScreen(NextActivities result) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivityDraw.class);
        intent.putExtra("game_id", result.game_id);
        intent.putExtra("game_word", result.word);
        intent.putExtra("game_round", result.game_round);
        intent.putExtra("isTraining", false);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    public void openWordScreen(NextActivities result) {
        if (isNavigating) {
            return;
        }
        isNavigating = Boolean.valueOf(true);
        unregisterUpdateReceiver();
        finish();
        Intent intent = new Intent(this, ActivityWord.class);
        // The three offered words are cached in static AppUtils fields only when none are cached
        // yet, so an earlier offer is kept. This path reads indexes 0 to 2, so result.words must
        // hold at least three entries.
        if (AppUtils.currentWord1.isEmpty()) {
            AppUtils.currentWord1 = result.words.get(0).word;
            AppUtils.currentWord2 = result.words.get(1).word;
            AppUtils.currentWord3 = result.words.get(2).word;
            AppUtils.currentWordId1 = result.words.get(0).id;
            AppUtils.currentWordId2 = result.words.get(1).id;
            AppUtils.currentWordId3 = result.words.get(2).id;
            AppUtils.currentDesc1 = result.words.get(0).descript;
            AppUtils.currentDesc2 = result.words.get(1).descript;
            AppUtils.currentDesc3 = result.words.get(2).descript;
        }
        intent.putExtra("game_id", result.game_id);
        intent.putExtra("game_round", result.game_round);
        intent.putExtra("isBlocked", result.isBlocked);
        intent.putExtra("message", result.message);
        startActivity(intent);
        overridePendingTransition(R.animator.from_menu_enter, R.animator.from_menu_exit);
    }

    /**
     * Reports earned coins to the server with AddCoins. On success the server's total replaces the
     * local count and the display is refreshed.
     */
    private void buyCoins(int coins) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        BuyCoinsInfo info = new BuyCoinsInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.coins = coins;
        Call<BuyCoinsResult> call = api.getApi().AddCoins(info);
        call.enqueue(new Callback<BuyCoinsResult>() {
            @Override
            public void onResponse(Call<BuyCoinsResult> call, Response<BuyCoinsResult> response) {
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                BuyCoinsResult result = response.body();
                if (result.status) {
                    AppUtils.setCoins(ActivityMenu.this, result.coins);
                    refreshCoinsView();
                } else {
                    AppUtils.showMessageDialog(ActivityMenu.this, result.message);
                }
            }

            @Override
            public void onFailure(Call<BuyCoinsResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityMenu.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void showAchievements(ArrayList<Achivments> achivmentList) {
        HorizontalScrollView scrollView = findViewById(R.id.scrollViewAchiv);
        if (scrollView == null) {
            return;
        }
        // Posting waits for layout, so the scroll view's width is known when the item width is
        // computed.
        scrollView.post(() -> fillAchievements(scrollView, achivmentList));
    }

    private void fillAchievements(HorizontalScrollView scrollView, ArrayList<Achivments> achivmentList) {
        int achivCount = 5;
        // Each item gets a fifth of the visible width. For example, a width of 500 gives 100 px
        // items, and the empty-state text spans 3 of them, 300 px.
        int achivWidth = scrollView.getWidth() / achivCount;
        LinearLayout container = findViewById(R.id.linearLayoutAchiv);
        if (container != null && container.getChildCount() > 0) {
            // Old items are removed first, so reopening statistics for another player does not
            // stack achievement views.
            container.removeAllViews();
        }
        if (container == null || achivmentList == null) {
            return;
        }

        boolean hasRewards = false;
        for (Achivments achiv : achivmentList) {
            if (achiv.reward_taken == 1) {
                hasRewards = true;
                break;
            }
        }

        // When at least one entry has reward_taken 1, every entry with a non-zero reward_taken is
        // shown. Otherwise a centred "no achievements" text replaces the list.
        if (hasRewards) {
            for (Achivments achiv : achivmentList) {
                if (achiv.reward_taken == 0) {
                    continue;
                }
                LinearLayout achivView = createAchievementView(achiv, achivWidth);
                container.addView(achivView);
            }
        } else {
            container.setGravity(Gravity.CENTER);
            AutoResizeTextView noAchivText = new AutoResizeTextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(achivWidth * (achivCount - 2)), LinearLayout.LayoutParams.MATCH_PARENT);
            noAchivText.setLayoutParams(params);
            noAchivText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_standart));
            noAchivText.setMaxTextSize(getResources().getDimension(R.dimen.text_standart));
            noAchivText.minTextSize = getResources().getDimension(R.dimen.text_standart);
            noAchivText.setGravity(Gravity.CENTER);
            noAchivText.setTextAutoSize("нет достижений");
            noAchivText.setTextColor(ContextCompat.getColor(this, R.color.midQuaterColor));
            container.addView(noAchivText);
        }
    }

    private LinearLayout createAchievementView(Achivments achiv, int achivWidth) {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout achivView = (LinearLayout) inflater.inflate(R.layout.view_achivment, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                achivWidth,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f);
        achivView.setLayoutParams(params);
        ImageButton achivImage = achivView.findViewById(R.id.imageButtonAchiv);
        if (achivImage != null) {
            if (achiv.active_image == null) {
                achiv.active_image = "";
            }
            // A missing or non-http image falls back to a built-in drawable. Null was already
            // replaced by "" above, so startsWith cannot fail.
            if (!achiv.active_image.startsWith("http")) {
                achivImage.setImageResource(R.drawable.ic_roll_empty);
            } else {
                imageLoader.displayImage(achiv.active_image, R.drawable.image_placeholder, achivImage);
            }
            String achivDescription = achiv.description;
            String customDescription = achiv.description_custom;
            // A non-empty custom description replaces the standard one in the text shown when the
            // image is tapped.
            if (customDescription != null && customDescription.length() > 0) {
                achivDescription = achiv.description_custom;
            }
            achivImage.setTag(R.id.view_achiv_name, achiv.name + ". " + achivDescription);
            achivImage.setOnClickListener(v -> onAchievementClick(v));
        }
        return achivView;
    }

    /**
     * Saves a note about another player and ignores the reply. DialogStatisticClose calls it only
     * when the text changed.
     */
    private void sendUserNote(int opponent_id, String note_text) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        UserNoteInfo info = new UserNoteInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.opponent_id = opponent_id;
        info.note_text = note_text;
        Call<SimpleResult> call = api.getApi().SaveUserNote(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    private void refreshCoinsView() {
        AutoResizeTextView coinsView = findViewById(R.id.textViewCoinsValue);
        if (coinsView != null) {
            coinsView.maxLineCount = 4;
            coinsView.setAutoResize(Boolean.TRUE);
            coinsView.setBaseTextSize(20.0F, AppUtils.density);
            String text;
            // Unlimited-coin players see the infinity sign instead of a number.
            if (AppUtils.hasUnlimitedCoins(this)) {
                text = "\u221E";
            } else {
                text = String.valueOf(AppUtils.getCoins(this));
            }
            coinsView.setTextAutoSize(text);
        }
    }

    private void checkRewardPrompt() {
        // Consumed once per install, and the first time it sets consent to accepted.
        if (AppUtils.consumeFirstStartVer99PolicyFlag(this)) {
            AppUtils.setConsentAccepted(this, Boolean.valueOf(true));
        }
    }

    private void checkGiftBonus() {
        // A one-time flag turns push notifications on once, and later starts return here at once.
        if (!AppUtils.consumeFirstStartVer102Flag(this)) {
            return;
        }
        AppUtils.setPushEnabled(this, Boolean.valueOf(true));
    }

    public void PushAcceptClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        LinearLayout overlay = findViewById(R.id.linearLayoutPush);
        if (overlay != null) {
            AppUtils.fadeOut(overlay);
            pushDialogShown = Boolean.valueOf(false);
            // The overlay acts as the rationale screen, so after accepting, the system permission
            // request follows right away.
            requestPostNotifications();
        }
    }

    public void PushDeclineClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        LinearLayout overlay = findViewById(R.id.linearLayoutPush);
        if (overlay != null) {
            AppUtils.fadeOut(overlay);
            pushDialogShown = Boolean.valueOf(false);
        }
    }

    public void SendWithOtherSocials(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        // Entries are package-name fragments matched with contains, so one fragment can match
        // several installed apps.
        String[] sharePackages = {"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android",
                "com.viber", "com.whatsapp", "com.facebook", "com.vkontakte", "com.google.android.apps.plus", "com.google.android.gm", "mail", "org.telegram.messenger", "com.google.android.talk"};
        List<Intent> targetShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
            // The outer loop over fragments sets the order of the targets: apps matching earlier
            // fragments come first in the chooser.
            for (int pkgIndex = 0; pkgIndex < sharePackages.length; pkgIndex++) {
                for (ResolveInfo resInfo : resInfos) {
                    String packageName = resInfo.activityInfo.packageName;
                    if (packageName != null && packageName.contains(sharePackages[pkgIndex])) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "subject to be shared");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                "Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: "
                                        + AppUtils.getUserName(this) + ". "
                                        + AppUtils.buildReferralUrl(this, "gameshare"));
                        // Some targets get a different text: a longer casual one, the referral
                        // link alone, or a shorter one without the player name. Every other match
                        // gets the casual text.
                        if (packageName.contains("whatsapp") || packageName.contains("viber")) {
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    "Привет! Я сейчас играю в игру, там, в общем, нужно нарисовать слово, а соперник должен его угадать. Можно играть с друзьями. Мое имя в игре: "
                                            + AppUtils.getUserName(this) + ". Вот ссылка на нее в Google play: "
                                            + AppUtils.buildReferralUrl(this, "gameshare"));
                        } else if (packageName.contains("facebook")) {
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    AppUtils.buildReferralUrl(this, "gameshare"));
                        } else if (packageName.contains("twitter") || packageName.contains("twidroid") || packageName.contains("tweetcaster") || packageName.contains("thedeck")) {
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    "Я сейчас играю в игру, там нужно нарисовать слово, а соперник должен его угадать. Можно играть с друзьями. "
                                            + AppUtils.buildReferralUrl(this, "gameshare"));
                        } else {
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    "Привет! Я сейчас играю в игру, там, в общем, нужно нарисовать слово, а соперник должен его угадать. Можно играть с друзьями. Мое имя в игре: "
                                            + AppUtils.getUserName(this) + ". Вот ссылка на нее в Google play: "
                                            + AppUtils.buildReferralUrl(this, "gameshare"));
                        }
                        // Binding the intent to the matched package makes the chooser entry open
                        // that app directly.
                        shareIntent.setPackage(packageName);
                        targetShareIntents.add(shareIntent);
                    }
                }
            }
            // With no match, shareIntent is still the plain query intent from before the loop, so
            // it gets the generic text and a normal chooser.
            if (targetShareIntents.isEmpty()) {
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: "
                                + AppUtils.getUserName(this) + ". "
                                + AppUtils.buildReferralUrl(this, "gameshare"));
                startActivity(Intent.createChooser(shareIntent, "Играть с друзьями"));
                return;
            }
            // The first targeted intent becomes the chooser's main intent and the rest go in
            // EXTRA_INITIAL_INTENTS. When the query finds no share activities at all, nothing is
            // started.
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Играть с друзьями");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new android.os.Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    private void onUserClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Opens the statistics of the user whose id createUserRow stored in the avatar's tag.
        loadStatistic((int) view.getTag(R.id.tag_user_id));
    }

    // Fills the game list: games waiting on me first, then the ones waiting on the opponent.
    class GameListCallback implements Callback<MovesResult> {
        /**
         * The activity is kept explicitly, though as an inner class the callback could reach the
         * outer instance. Both are used below.
         */
        private final ActivityMenu activity;
        /**
         * The row height comes from layoutMenuButtons, one ninth of the scroll view height, and
         * every game row uses it.
         */
        private final int rowHeight;

        GameListCallback(ActivityMenu activity, int rowHeight) {
            this.activity = activity;
            this.rowHeight = rowHeight;
        }

        @Override
        public void onResponse(Call<MovesResult> call, Response<MovesResult> response) {
            AppUtils.dismissLoadingDialog(activity);
            if (!response.isSuccessful()) {
                AppUtils.showMessageDialog(activity, "Ошибка соединения, попробуйте позднее");
                return;
            }
            MovesResult result = response.body();
            // Only a successful response with status true clears and refills the list. Any failure
            // leaves the old rows in place.
            if (!result.status) {
                AppUtils.showMessageDialog(activity, result.message);
                return;
            }
            AppUtils.setCoins(activity, result.user_coins);
            refreshCoinsView();
            LinearLayout list = findViewById(R.id.linearLayoutGames);
            if (list == null) {
                return;
            }
            list.removeAllViews();
            ArrayList<Integer> gameIds = new ArrayList<Integer>();
            // myMoves rows get isCompleted true, which enables the name and date taps and the
            // replay icon. otherMoves rows get false, with a delete icon and the possible
            // call-back button.
            addRows(list, result.myMoves, result.userInfos, true, gameIds);
            addRows(list, result.otherMoves, result.userInfos, false, gameIds);
            // Only games that produced a row are synced, because addRows skips games without a
            // known opponent.
            new ListUploadTask().execute(gameIds);
        }

        private void addRows(LinearLayout list, List<GameClass> games, List<UserInfo> users, boolean isCompleted, ArrayList<Integer> gameIds) {
            if (games == null) {
                return;
            }
            int myId = AppUtils.getUserId(activity);
            for (GameClass game : games) {
                // The opponent is whichever side is not me. For example, with first 7, second 12
                // and my id 12, the opponent is 7.
                int opponentId = game.first_user_id == myId ? game.second_user_id : game.first_user_id;
                UserInfo opponent = null;
                // The whole user list is scanned, and on duplicate ids the last match wins.
                for (UserInfo user : users) {
                    if (user.user_id == opponentId) {
                        opponent = user;
                    }
                }
                // A game whose opponent is missing from userInfos gets no row and no synced id.
                if (opponent == null) {
                    continue;
                }
                LinearLayout row = createUserRow(opponent, game.last_date, game.game_id, isCompleted, null, game.notify_count);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
                list.addView(row);
                gameIds.add(game.game_id);
            }
        }

        @Override
        public void onFailure(Call<MovesResult> call, Throwable t) {
            AppUtils.dismissLoadingDialog(activity);
            AppUtils.showMessageDialog(activity, "Ошибка соединения, попробуйте позднее");
        }
    }

    private LinearLayout createUserRow(UserInfo userInfo, String lastAction, int gameId, boolean isCompleted, String turnMessage, int turnLimit) {
        LayoutInflater inflater = getLayoutInflater();
        // The inflated row's layout params are replaced by addRows with the fixed row height.
        LinearLayout resultView = (LinearLayout) inflater.inflate(R.layout.view_user, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f);
        resultView.setLayoutParams(params);

        ImageButton userImage = resultView.findViewById(R.id.imageButtonUserImage);
        if (userImage != null) {
            if (userInfo.photo == null) {
                userInfo.photo = "";
            }
            if (!userInfo.photo.startsWith("http")) {
                userImage.setImageResource(R.drawable.ic_roll_empty);
            } else {
                imageLoader.displayImage(userInfo.photo, R.drawable.image_placeholder, userImage);
            }
            // The tag carries the user id to onUserClick, which opens that player's statistics.
            userImage.setTag(R.id.tag_user_id, userInfo.user_id);
            userImage.setOnClickListener(v -> onUserClick(v));
        }
        AutoResizeTextView userLevel = resultView.findViewById(R.id.textviewUserLevel);
        if (userLevel != null && userInfo != null) {
            userLevel.setBaseTextSize(14.0F, AppUtils.density);
            userLevel.setTextAutoSize(String.valueOf(userInfo.user_level));
        }
        AutoResizeTextView userName = resultView.findViewById(R.id.textviewUserName);
        if (userName != null) {
            userName.setTextAutoSize(userInfo.name);
            String loginColor = userInfo.loginColor;
            if (loginColor != null) {
                // loginColor is stored as a decimal integer string and parsed into a color int. A
                // non-numeric value would throw.
                userName.setTextColor(Integer.valueOf(loginColor));
            }
            // The tags carry game and opponent data, keyed by view ids, to the click handlers,
            // which copy them into AppUtils before opening the game.
            userName.setTag(R.id.textView, gameId);
            userName.setTag(R.id.imageButtonUserImageMini, userInfo.photo);
            userName.setTag(R.id.textviewUserNameMini, userInfo.name);
            userName.setTag(R.id.tag_user_id, userInfo.user_id);
            userName.setTag(R.id.textviewUserLevelMini, userInfo.user_level);
            userName.setTag(R.id.viewUserBrush, userInfo.user_brush);
            if (isCompleted) {
                userName.setOnClickListener(v -> onUserNameClick(v));
            }
        }
        AutoResizeTextView actionText = resultView.findViewById(R.id.textviewUserLastLogin);
        if (actionText != null) {
            // For a user id of 0, only rows in the other list get a text: "waiting for first move"
            // or "waiting since" the date. Rows in the first list stay blank.
            if (userInfo.user_id == 0) {
                if (!isCompleted) {
                    if (lastAction == null) {
                        actionText.setTextAutoSize("Ожидание первого хода");
                    } else {
                        actionText.setTextAutoSize("Ожидание: " + DateUtils.formatDate(lastAction));
                    }
                }
            } else {
                if (isCompleted) {
                    actionText.setTextAutoSize(DateUtils.formatDate(lastAction));
                } else {
                    if (lastAction == null) {
                        actionText.setTextAutoSize("Ожидание первого хода");
                    } else {
                        actionText.setTextAutoSize("Ожидание: " + DateUtils.formatDate(lastAction));
                    }
                }
            }
            actionText.setTag(R.id.textView, gameId);
            actionText.setTag(R.id.imageButtonUserImageMini, userInfo.photo);
            actionText.setTag(R.id.textviewUserNameMini, userInfo.name);
            actionText.setTag(R.id.tag_user_id, userInfo.user_id);
            actionText.setTag(R.id.textviewUserLevelMini, userInfo.user_level);
            actionText.setTag(R.id.viewUserBrush, userInfo.user_brush);
            if (isCompleted) {
                actionText.setOnClickListener(v -> onOpponentClick(v));
            }
        }
        if (!isCompleted) {
            SquareLayoutHorisontal notifyLayout = resultView.findViewById(R.id.square);
            if (notifyLayout != null) {
                int secondsInHour = 60 * 60;
                // notify_count extends the wait before another call-back is allowed. For example,
                // 0 gives 24 h, and 2 gives (2·24 + 8) h = 56 h = 201600 s. The bell appears once
                // that many seconds have passed since the last action.
                int minTurnLimit = (turnLimit == 0) ? (secondsInHour * 24) : ((turnLimit * 24 + 8) * secondsInHour);
                Boolean isTurnAvailable = DateUtils.secondsSince(lastAction) >= minTurnLimit;

                if (isTurnAvailable) {
                    showTurnHint();
                    ImageButton notifyButton = resultView.findViewById(R.id.buttonNotify);
                    if (notifyButton != null) {
                        notifyLayout.setVisibility(View.VISIBLE);
                        notifyButton.setTag(R.id.textView, gameId);
                        notifyButton.setOnClickListener(v -> onRecallClick(notifyLayout, v));
                    }
                }
            }
        }
        ImageButton actionButton = resultView.findViewById(R.id.imageButtonDelete);
        if (actionButton != null) {
            actionButton.setTag(R.id.textView, gameId);
            actionButton.setTag(R.id.imageButtonUserImageMini, userInfo.photo);
            actionButton.setTag(R.id.textviewUserNameMini, userInfo.name);
            actionButton.setTag(R.id.tag_user_id, userInfo.user_id);
            actionButton.setTag(R.id.textviewUserLevelMini, userInfo.user_level);
            actionButton.setTag(R.id.viewUserBrush, userInfo.user_brush);
            // Rows where it is my turn show a replay icon that opens the game. The others show a
            // delete icon that opens the confirm dialog.
            if (isCompleted) {
                actionButton.setImageResource(R.drawable.ic_menu_replay_tint);
            } else {
                actionButton.setImageResource(R.drawable.ic_editor_delete);
            }
            if (isCompleted) {
                actionButton.setOnClickListener(v -> onUserReplayClick(v));
            } else {
                actionButton.setOnClickListener(v -> onDeleteClick(v));
            }
        }
        return resultView;
    }

    /**
     * onUserNameClick, onOpponentClick and onUserReplayClick all do the same thing: copy opponent
     * details from the tags into AppUtils, then open the tagged game.
     */
    private void onUserNameClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.setGameId(this, (Integer) view.getTag(R.id.textView));
        AppUtils.setOpponentId(this, (Integer) view.getTag(R.id.tag_user_id));
        AppUtils.setAvatar(this, (String) view.getTag(R.id.imageButtonUserImageMini));
        AppUtils.setOpponentName(this, (String) view.getTag(R.id.textviewUserNameMini));
        AppUtils.setOpponentLevel(this, (Integer) view.getTag(R.id.textviewUserLevelMini));
        AppUtils.setOpponentBrush(this, (Integer) view.getTag(R.id.viewUserBrush));
        openGame((Integer) view.getTag(R.id.textView));
    }

    private void onOpponentClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.setGameId(this, (Integer) view.getTag(R.id.textView));
        AppUtils.setOpponentId(this, (Integer) view.getTag(R.id.tag_user_id));
        AppUtils.setAvatar(this, (String) view.getTag(R.id.imageButtonUserImageMini));
        AppUtils.setOpponentName(this, (String) view.getTag(R.id.textviewUserNameMini));
        AppUtils.setOpponentLevel(this, (Integer) view.getTag(R.id.textviewUserLevelMini));
        AppUtils.setOpponentBrush(this, (Integer) view.getTag(R.id.viewUserBrush));
        openGame((Integer) view.getTag(R.id.textView));
    }

    private void onUserReplayClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.setGameId(this, (Integer) view.getTag(R.id.textView));
        AppUtils.setOpponentId(this, (Integer) view.getTag(R.id.tag_user_id));
        AppUtils.setAvatar(this, (String) view.getTag(R.id.imageButtonUserImageMini));
        AppUtils.setOpponentName(this, (String) view.getTag(R.id.textviewUserNameMini));
        AppUtils.setOpponentLevel(this, (Integer) view.getTag(R.id.textviewUserLevelMini));
        AppUtils.setOpponentBrush(this, (Integer) view.getTag(R.id.viewUserBrush));
        openGame((Integer) view.getTag(R.id.textView));
    }

    private void onDeleteClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The game id is read from the tag and handed to the confirmation dialog, which deletes
        // only after "yes".
        int gameId = (int) view.getTag(R.id.textView);
        showDeleteDialog(gameId);
    }

    private void onRecallClick(SquareLayoutHorisontal squareLayout, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        Toast.makeText(this, "Призыв вернуться в игру отправлен игроку", Toast.LENGTH_SHORT).show();
        int gameId = (int) view.getTag(R.id.textView);
        skipGame(gameId);
        // The button disappears at once, so the same call-back cannot be sent twice. It returns
        // only when a later reload finds the wait over again.
        squareLayout.setVisibility(View.GONE);
    }
}
