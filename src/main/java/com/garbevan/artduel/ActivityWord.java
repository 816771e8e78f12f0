/*
 * Runs the screen where the player picks one of three words to draw, either for a live game or for
 * a tutorial practice run. onCreate reads the intent extras and loads the words, either the fixed
 * practice set or the shared AppUtils word cache. It sends the user to the menu if words or ids
 * are missing, then binds the word labels through setupWordButtons. In a live game, picking a word
 * reports it to the server with UpdateWordInfo, clears the cache on success and opens
 * ActivityDraw; practice skips the server. Words can be replaced for coins (refreshWords) or after
 * a rewarded video (syncWords). Both rewrite the fields and the cache, and the video path is
 * started from onResume or onActivityResult through the rewarded flag.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.UpdateWordResult;
import com.garbevan.artduel.dbClasses.WordInfo;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityWord extends BaseActivity {

    /**
     * Candidate words in slots 1 to 3; the slot number matches the view tags set in
     * setupWordButtons and the switch in SelectWordClick.
     */
    String word1 ="", word2 = "", word3 ="";
    String desc1 = "", desc2 = "", desc3 = "";
    /**
     * Server ids of the three words; 0 marks an empty slot, which onCreate and SelectWordClick
     * both treat as no word.
     */
    int wordId1 = 0, wordId2 = 0, wordId3 = 0;
    /**
     * Filled from the "game_id" extra, with 0 when the extra is absent; it is sent in
     * UpdateWordInfo and forwarded to ActivityDraw.
     */
    int gameId = 0;
    int gameRound = 0;
    /**
     * When true in a live game, onCreate stops setup and opens the login screen.
     */
    Boolean isBlocked = false;
    /**
     * Key chosen by the caller that selects one of the fixed warning texts in onCreate; keys other
     * than mes1 to mes3 show nothing.
     */
    String message = "";
    /**
     * Selects the tutorial flow: fixed words, no server call on selection, the help dialog with a
     * simulated search, and a confirmation before leaving on back.
     */
    Boolean isPractice = false;

    /**
     * Created first thing in onCreate; every request in this screen goes through it, so none of
     * them may run before onCreate.
     */
    ApiProvider api;

    /**
     * Set to true by the reward callback of either ad library. onResume and onActivityResult read
     * it to start syncWords, and syncWords clears it so one reward triggers one refresh.
     */
    Boolean rewarded = false;

    /**
     * finish() runs before the new screen starts, so this screen is not left on the back stack and
     * back from settings does not return here.
     */
    private void openSettings() {

        finish();

        Intent intent = new Intent(this, ActivitySettings.class);

        startActivity(intent);

        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Used only in practice. It hides the live-game widgets, dims the two image areas with
     * opaqueColor and then opens the help dialog, which drives the simulated opponent search.
     */
    private void hideGameViews() {

        AutoResizeTextView textClient = findViewById(R.id.word_activity_text_head);
        if (textClient != null)
            textClient.setVisibility(View.INVISIBLE);

        Button btnStart = findViewById(R.id.word_activity_start_btn);
        if (btnStart != null) {
            btnStart.setEnabled(false);
            btnStart.setVisibility(View.INVISIBLE);
        }

        AutoResizeTextView textOpponent = findViewById(R.id.word_activity_text_opponent);
        if (textOpponent != null)
            textOpponent.setVisibility(View.INVISIBLE);

        LinearLayout layoutPlayers = findViewById(R.id.word_activity_user_list);
        if (layoutPlayers != null)
            layoutPlayers.setVisibility(View.INVISIBLE);

        LinearLayout layoutPlayers2 = findViewById(R.id.word_activity_user_list2);
        if (layoutPlayers2 != null)
            layoutPlayers2.setVisibility(View.INVISIBLE);

        AutoResizeTextView textWord = findViewById(R.id.word_activity_text_opponent2);
        if (textWord != null)
            textWord.setVisibility(View.INVISIBLE);

        FrameLayout layoutImage = findViewById(R.id.word_activity_user_select);
        if (layoutImage != null)
            layoutImage.setBackgroundColor(getResources().getColor(R.color.opaqueColor));

        LinearLayout layoutOpponentImage = findViewById(R.id.word_activity_user_image_list);
        if (layoutOpponentImage != null)
            layoutOpponentImage.setBackgroundColor(getResources().getColor(R.color.opaqueColor));

        this.showHelpDialog();

    }

    /**
     * Tags 1 to 3 are what SelectWordClick reads to pick a slot. Only the three text labels get
     * click listeners; the image buttons get tags only. It runs again after every successful
     * refresh, so the labels show the new words and each listener is set anew.
     */
    private void setupWordButtons() {

        ImageButton btn1 = findViewById(R.id.word_activity_home);
        ImageButton btn2 = findViewById(R.id.word_activity_select2);
        ImageButton btn3 = findViewById(R.id.word_activity_select3);
        AutoResizeTextView text1 = findViewById(R.id.word_activity_text_select);
        AutoResizeTextView text2 = findViewById(R.id.word_activity_text_select2);
        AutoResizeTextView text3 = findViewById(R.id.word_activity_text_select3);

        if (btn1 != null && btn2 != null && btn3 != null && text1 != null && text2 != null && text3 != null) {
            btn1.setTag(1);
            btn2.setTag(2);
            btn3.setTag(3);
            text1.setTag(1);
            text2.setTag(2);
            text3.setTag(3);
            text1.setTextAutoSize(word1);
            text2.setTextAutoSize(word2);
            text3.setTextAutoSize(word3);
            text1.setOnClickListener(this::SelectWordClick);
            text2.setOnClickListener(this::SelectWordClick);
            text3.setOnClickListener(this::SelectWordClick);
        } else {
            // If any view is missing, a live game falls back to the menu, while practice just
            // stops with the labels left unset.
            if (isPractice)
                return;
            LoadMenuActivity(null);
        }

    }

    /**
     * Shows the Appodeal rewarded video only when one is already loaded; otherwise it does nothing
     * and gives no message.
     */
    private void showVideoAd() {

        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(this, Appodeal.REWARDED_VIDEO);
        }

    }

    /**
     * A null or empty description is replaced with a fixed placeholder text, so the dialog never
     * opens blank.
     */
    private void showDescription(String desc) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        if (desc == null || desc.equals(""))
            desc = "Пояснение к данному слову скоро будет добавлено";

        AppUtils.showMessageDialog(this, desc);

    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it: proceed starts the
     * simulated search and cancel closes it through closeHelpDialog. Immersive mode is applied
     * before show() and the dialog flags are cleared after it.
     */
    private void showHelpDialog() {

        final Dialog dialog = new Dialog(this, R.style.AlertDialogCustom);
        dialog.setContentView(R.layout.dialog_help);
        dialog.setCancelable(false);

        AppUtils.applyImmersiveMode(dialog);

        ImageButton btnSelectUser = dialog.findViewById(R.id.word_dialog_button_proceed);
        btnSelectUser.setOnClickListener(v -> startOpponentSearch(btnSelectUser, dialog, v));

        ImageButton btnCancel = dialog.findViewById(R.id.word_dialog_button_cancel);
        btnCancel.setOnClickListener(v -> closeHelpDialog(dialog, v));

        dialog.show();

        AppUtils.clearDialogFlags(dialog);

    }

    /**
     * Back-press confirmation used in practice. Confirm dismisses and calls proceedAfterAd; cancel
     * only closes the dialog. Unlike the help dialog, this one stays cancellable.
     */
    private void showExitDialog() {

        final Dialog dialog = new Dialog(this, R.style.AlertDialogCustom);
        dialog.setContentView(R.layout.yes_no_dialog);

        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView exitMsg = dialog.findViewById(R.id.atvText);
        exitMsg.setTextAutoSize("Вы действительно хотите прекратить обучение?");

        ImageButton btnProceed = dialog.findViewById(R.id.btnConfirm);
        btnProceed.setOnClickListener(v -> onProceedClick(dialog, v));

        ImageButton btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> dismissExitDialog(dialog, v));

        dialog.show();

        AppUtils.clearDialogFlags(dialog);

    }

    /**
     * The rewarded-ad path taken when Appodeal is not initialised. The listener is attached before
     * show() so the reward callback is received. When the shared ad is null, nothing happens.
     */
    private void showRewardedAd() {

        if (AppUtils.rewardedAd != null) {

            AppUtils.rewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    // A failed show and a dismissal both reset the shared rewarded ad through
                    // AppUtils.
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
                    // Only the flag is set here; the new words are fetched later by onResume or
                    // onActivityResult.
                    rewarded = true;
                }
            });

            AppUtils.rewardedAd.show(this);

        }

    }

    /**
     * Acts only in practice; in a live game it returns at once. In tutorial mode with a stored
     * user id (anything other than -1) it opens settings; otherwise it opens registration.
     */
    private void proceedAfterAd() {

        if (!isPractice)
            return;

        if (AppUtils.isTutorialMode && AppUtils.getUserId(this) != -1)
            openSettings();
        else
            openRegister();

    }

    /**
     * Posting to the content view's queue runs loadAds on the main thread after the current work,
     * once the view is attached, not during onCreate itself.
     */
    private void refreshAfterLayout() {

        LinearLayout parent = findViewById(R.id.content_word);

        if (parent != null) {
            parent.post(() -> loadAds());
        }

    }

    /**
     * Fetches replacement words through GetNewWordsVideo, the request made after a rewarded video.
     * rewarded is cleared first, so a later resume does not send the request again. The response
     * is handled the same way as in refreshWords.
     */
    private void syncWords() {

        rewarded = false;

        AppUtils.showLoadingDialog(this);

        SimpleInfo info = new SimpleInfo();

        String pass = AppUtils.getPassword(this);

        info.login = AppUtils.getUser(this);
        // The request carries an MD5 of login and password joined together, for example login "a"
        // and password "b" give md5("ab"), instead of the raw password.
        info.md5 = AppUtils.md5(info.login + pass);
        info.user_id = AppUtils.getUserId(this);

        api.getApi().GetNewWordsVideo(info).enqueue(new Callback<UpdateWordResult>() {
            @Override
            public void onResponse(@NonNull Call<UpdateWordResult> call, @NonNull Response<UpdateWordResult> response) {

                AppUtils.dismissLoadingDialog(ActivityWord.this);

                // An HTTP error and a network failure show the same connection-error message, and
                // the loading dialog is dismissed in both cases.
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityWord.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                UpdateWordResult result = response.body();

                // On success, result.words must hold at least three entries; entries 0, 1 and 2
                // fill slots 1, 2 and 3.
                if (result.status) {
                    wordId1 = result.words.get(0).id;
                    wordId2 = result.words.get(1).id;
                    wordId3 = result.words.get(2).id;
                    word1 = result.words.get(0).word;
                    word2 = result.words.get(1).word;
                    word3 = result.words.get(2).word;
                    desc1 = result.words.get(0).descript;
                    desc2 = result.words.get(1).descript;
                    desc3 = result.words.get(2).descript;

                    // Mirrored into the shared AppUtils cache, so a later onCreate for a live game
                    // restores these same words.
                    AppUtils.currentWord1 = word1;
                    AppUtils.currentWord2 = word2;
                    AppUtils.currentWord3 = word3;
                    AppUtils.currentWordId1 = wordId1;
                    AppUtils.currentWordId2 = wordId2;
                    AppUtils.currentWordId3 = wordId3;
                    AppUtils.currentDesc1 = desc1;
                    AppUtils.currentDesc2 = desc2;
                    AppUtils.currentDesc3 = desc3;

                    setupWordButtons();

                    // The server's coin count replaces the stored one before the counter is
                    // redrawn.
                    AppUtils.setCoins(ActivityWord.this, result.coins);

                    AutoResizeTextView textWord = findViewById(R.id.word_activity_text_client_coins);
                    if (textWord != null) {

                        // Shows the infinity sign instead of a number when the account has
                        // unlimited coins.
                        String coins = (AppUtils.hasUnlimitedCoins(ActivityWord.this)) ? "\u221E" : String.valueOf(AppUtils.getCoins(ActivityWord.this));

                        textWord.setTextSizeWithFont(22f, AppUtils.mainTypeface);
                        textWord.setTextAutoSize(coins);
                    }

                }
                else {
                    // status false is not a transport error; the server's own message is shown and
                    // the current words are kept.
                    AppUtils.showMessageDialog(ActivityWord.this, result.message);
                }

            }

            @Override
            public void onFailure(@NonNull Call<UpdateWordResult> call, @NonNull Throwable t){

                AppUtils.dismissLoadingDialog(ActivityWord.this);
                AppUtils.showMessageDialog(ActivityWord.this, "Ошибка соединения, попробуйте позднее");

            }

        });

    }

    /**
     * "Connecting" also counts as available; with no active network it returns false.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

    }

    /**
     * Practice only. It hides the proceed button so the search cannot start twice and sizes the
     * second player's image to the control panel width. It then swaps the info panel for the
     * search panel and, after a fixed delay, switches the dialog to an "opponent found" state.
     */
    private void startOpponentSearch(ImageButton btnSelectUser, Dialog dialog, View v) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        btnSelectUser.setEnabled(false);
        btnSelectUser.setVisibility(View.INVISIBLE);

        LinearLayout layoutControl = dialog.findViewById(R.id.word_dialog_control_panel);
        FrameLayout player2Image = dialog.findViewById(R.id.word_dialog_control_player2_image);
        if (layoutControl != null && player2Image != null) {
            // The dialog is already on screen when this button is tapped, so the panel has a
            // measured width; before layout, getWidth() would return 0.
            int width = layoutControl.getWidth();
            LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
            player2Image.setLayoutParams(lpImage);
        }

        LinearLayout layoutInfo = dialog.findViewById(R.id.word_dialog_client_info);
        LinearLayout layoutSearch = dialog.findViewById(R.id.word_dialog_control_search);

        if (layoutInfo != null && layoutSearch != null) {
            layoutInfo.setVisibility(View.GONE);
            layoutSearch.setVisibility(View.VISIBLE);
        }

        AutoResizeTextView textMsg = dialog.findViewById(R.id.word_dialog_opponent_text2);
        if (textMsg != null) {
            textMsg.setTextAutoSize("Подбор второго игрока");
        }

        // simulated opponent search for the tutorial
        final Timer searchTimer = new Timer();
        // Fires once, 2000 ms after scheduling.
        searchTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        searchTimer.cancel(); // its one task: the timer's thread ends with it

                        // TimerTask runs on the Timer's own thread, so all dialog view changes are
                        // posted to the main thread.
                        runOnUiThread(() -> {

                            RelativeLayout layout = dialog.findViewById(R.id.word_dialog_control_search2);
                            if (layout != null)
                                layout.setVisibility(View.INVISIBLE);

                            ImageView clientImage2 = dialog.findViewById(R.id.word_dialog_opponent_preview);
                            if (clientImage2 != null)
                                clientImage2.setVisibility(View.VISIBLE);

                            AutoResizeTextView textMsg2 = dialog.findViewById(R.id.word_dialog_opponent_text2);
                            if (textMsg2 != null)
                                textMsg2.setTextAutoSize("Соперник подобран");

                            AutoResizeTextView textMsg3 = dialog.findViewById(R.id.word_dialog_opponent_text);
                            if (textMsg3 != null)
                                textMsg3.setTextAutoSize("Нажмите кнопку продолжить");

                            // The dialog's cancel button is reused as the continue control: shown
                            // here, it closes the dialog through closeHelpDialog.
                            ImageButton btnProceed = dialog.findViewById(R.id.word_dialog_button_cancel);
                            if (btnProceed != null)
                                btnProceed.setVisibility(View.VISIBLE);

                        });

                    }
                },
                2000L
        );

    }

    /**
     * Closes the help dialog and shows again the word_activity_text_opponent2 label that
     * hideGameViews hid.
     */
    private void closeHelpDialog(Dialog dialog, View v) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        dialog.dismiss();

        AutoResizeTextView textWord = findViewById(R.id.word_activity_text_opponent2);
        if (textWord != null)
            textWord.setVisibility(View.VISIBLE);

    }

    /**
     * Exit confirmation in practice: the dialog closes before the next screen is chosen by
     * proceedAfterAd.
     */
    private void onProceedClick(Dialog dialog, View v) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        dialog.dismiss();

        proceedAfterAd();

    }

    /**
     * cancel() is used rather than dismiss(), so any cancel listener on the dialog also runs.
     */
    private void dismissExitDialog(Dialog dialog, View v) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        dialog.cancel();

    }

    /**
     * Delegates ad loading to AppUtils; it is reached only from the post in refreshAfterLayout.
     */
    private void loadAds() {

        AppUtils.loadAds(this);

    }

    /**
     * The enabled callback replaces the default back action: practice asks for confirmation, while
     * a live game returns straight to the menu. It is registered with this activity as lifecycle
     * owner, so it is removed when the activity is destroyed.
     */
    private void setupBackPressed() {

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                AppUtils.trackEventIfEnabled(ActivityWord.this, "button_click");

                if (isPractice)
                    showExitDialog();
                else
                    LoadMenuActivity(null);

            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    /**
     * Live-game hand-off: passes the game id, the chosen word, the round and the practice flag to
     * ActivityDraw. finish() runs first, so back from drawing does not return to word selection.
     */
    private void startDrawActivity(String word) {

        finish();

        Intent intent = new Intent(this, ActivityDraw.class);
        intent.putExtra("game_id", gameId);
        intent.putExtra("game_word", word);
        intent.putExtra("game_round", gameRound);
        intent.putExtra("is_practice", isPractice);

        startActivity(intent);

        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Practice hand-off: the chosen word's id (1 to 3) goes in as "game_id", the round is always 1
     * and "is_practice" is true.
     */
    private void startPracticeDraw(String word, int wordId) {

        finish();

        Intent intent = new Intent(this, ActivityDraw.class);
        intent.putExtra("game_id", wordId);
        intent.putExtra("game_word", word);
        intent.putExtra("game_round", 1);
        intent.putExtra("is_practice", true);

        startActivity(intent);

        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Leaves this screen for registration; finish() runs first, as in the other navigation
     * methods.
     */
    private void openRegister() {

        finish();

        Intent intent = new Intent(this, ActivityRegister.class);

        startActivity(intent);

        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Public with a View parameter so a layout onClick attribute can call it; this screen is
     * finished before the shop opens.
     */
    public void GoToBuyActivity(View sender) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        finish();

        Intent intent = new Intent(this, ActivityBuy.class);

        startActivity(intent);

        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Paid word replacement through GetNewWords; UpdateWords checks coins before calling it. It
     * differs from syncWords in that it leaves rewarded alone and turns auto-resize on for the
     * coin counter before setting its font.
     */
    public void refreshWords() {

        AppUtils.showLoadingDialog(this);

        SimpleInfo info = new SimpleInfo();

        String pass = AppUtils.getPassword(this);

        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + pass);
        info.user_id = AppUtils.getUserId(this);

        api.getApi().GetNewWords(info).enqueue(new Callback<UpdateWordResult>() {
            @Override
            public void onResponse(@NonNull Call<UpdateWordResult> call, @NonNull Response<UpdateWordResult> response) {

                AppUtils.dismissLoadingDialog(ActivityWord.this);

                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityWord.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                // The body is assumed present whenever the response is successful.
                UpdateWordResult result = response.body();

                if (result.status) {
                    wordId1 = result.words.get(0).id;
                    wordId2 = result.words.get(1).id;
                    wordId3 = result.words.get(2).id;
                    word1 = result.words.get(0).word;
                    word2 = result.words.get(1).word;
                    word3 = result.words.get(2).word;
                    desc1 = result.words.get(0).descript;
                    desc2 = result.words.get(1).descript;
                    desc3 = result.words.get(2).descript;

                    AppUtils.currentWord1 = word1;
                    AppUtils.currentWord2 = word2;
                    AppUtils.currentWord3 = word3;
                    AppUtils.currentWordId1 = wordId1;
                    AppUtils.currentWordId2 = wordId2;
                    AppUtils.currentWordId3 = wordId3;
                    AppUtils.currentDesc1 = desc1;
                    AppUtils.currentDesc2 = desc2;
                    AppUtils.currentDesc3 = desc3;

                    setupWordButtons();

                    AppUtils.setCoins(ActivityWord.this, result.coins);

                    AutoResizeTextView textWord = findViewById(R.id.word_activity_text_client_coins);
                    if (textWord != null) {

                        textWord.setAutoResize(true);
                        textWord.setTextSizeWithFont(22f, AppUtils.mainTypeface);

                        String coins = (AppUtils.hasUnlimitedCoins(ActivityWord.this)) ? "\u221E" : String.valueOf(AppUtils.getCoins(ActivityWord.this));
                        textWord.setTextAutoSize(coins);
                    }

                }
                else {
                    AppUtils.showMessageDialog(ActivityWord.this, result.message);
                }

            }

            @Override
            public void onFailure(@NonNull Call<UpdateWordResult> call, @NonNull Throwable t){

                AppUtils.dismissLoadingDialog(ActivityWord.this);
                AppUtils.showMessageDialog(ActivityWord.this, "Ошибка соединения, попробуйте позднее");

            }

        });

    }

    /**
     * A null sender means a call from code rather than a click, so no click event is tracked.
     * CLEAR_TOP with SINGLE_TOP reuses a menu instance already on the back stack and removes the
     * screens above it.
     */
    public void LoadMenuActivity(View sender) {

        if (sender != null)
            AppUtils.trackEventIfEnabled(this, "button_click");

        finish();

        Intent intent = new Intent(this, ActivityMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    /**
     * Called for the three word labels. The view tag picks the slot and any other tag returns.
     * Practice goes straight to drawing with no network use. A live game checks the network,
     * ignores an empty slot and then reports the game, word id, slot number and word text through
     * UpdateWordInfo before drawing starts.
     */
    public void SelectWordClick(View sender) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        if (sender != null)
        {
            // The tag is an Integer set in setupWordButtons, so the cast unboxes it to the slot
            // number.
            int tag = (int)sender.getTag();

            String wordSel = "";
            int wordIdSel = 0;
            int wordNumberSel = 1;

            switch (tag) {
                case 1:
                    wordSel = word1;
                    wordIdSel = wordId1;
                    wordNumberSel = 1;
                    break;
                case 2:
                    wordSel = word2;
                    wordIdSel = wordId2;
                    wordNumberSel = 2;
                    break;
                case 3:
                    wordSel = word3;
                    wordIdSel = wordId3;
                    wordNumberSel = 3;
                    break;
                default:
                    return;
            }

            //Practice
            if (isPractice) {
                startPracticeDraw(wordSel, wordIdSel);
                return;
            }

            if (!this.isNetworkAvailable()) {
                //Internet disconnected
                AppUtils.showMessageDialog(this, "Нет интернет соединения");
                return;
            }

            // A slot with id 0 or an empty word, for example after the cache was cleared by an
            // earlier pick, is ignored without a message.
            if (wordIdSel == 0 || wordSel.equals(""))
                return;

            // wordSel is assigned more than once in the switch, so a final copy is needed for the
            // anonymous callback to capture it.
            final String wordSelCopy = wordSel;

            AppUtils.showLoadingDialog(this);

            WordInfo info = new WordInfo();

            String pass = AppUtils.getPassword(this);

            info.login = AppUtils.getUser(this);
            info.md5 = AppUtils.md5(info.login + pass);
            info.user_id = AppUtils.getUserId(this);
            info.game_id = gameId;
            info.word_id = wordIdSel;
            info.word_number = wordNumberSel;
            info.word = wordSel;

            api.getApi().UpdateWordInfo(info).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(@NonNull Call<SimpleResult> call, @NonNull Response<SimpleResult> response) {

                    AppUtils.dismissLoadingDialog(ActivityWord.this);

                    if (!response.isSuccessful()) {
                        AppUtils.showMessageDialog(ActivityWord.this, "Ошибка соединения, попробуйте позднее");
                        return;
                    }

                    SimpleResult result = response.body();

                    if (result.status) {

                        // After a confirmed pick the shared cache is emptied. A later live
                        // onCreate then finds an empty slot and returns to the menu until new
                        // words are fetched.
                        AppUtils.currentWord1 = "";
                        AppUtils.currentWord2 = "";
                        AppUtils.currentWord3 = "";
                        AppUtils.currentWordId1 = 0;
                        AppUtils.currentWordId2 = 0;
                        AppUtils.currentWordId3 = 0;
                        AppUtils.currentDesc1 = "";
                        AppUtils.currentDesc2 = "";
                        AppUtils.currentDesc3 = "";

                        startDrawActivity(wordSelCopy);

                    } else {
                        AppUtils.showMessageDialog(ActivityWord.this, result.message);
                    }

                }

                @Override
                public void onFailure(@NonNull Call<SimpleResult> call, @NonNull Throwable t){

                    AppUtils.dismissLoadingDialog(ActivityWord.this);
                    AppUtils.showMessageDialog(ActivityWord.this, "Ошибка соединения, попробуйте позднее");

                }

            });

        }

    }

    /**
     * Layout click handler that shows the description for slot 1; ShowDesc2 and ShowDesc3 do the
     * same for slots 2 and 3.
     */
    public void ShowDesc1(View sender) {

        showDescription(desc1);

    }

    public void ShowDesc2(View sender) {

        showDescription(desc2);

    }

    public void ShowDesc3(View sender) {

        showDescription(desc3);

    }

    /**
     * Requires at least 2 stored coins before asking the server. For example, with 1 coin the
     * message is shown and no request is sent; with 2 or more, refreshWords runs.
     */
    public void UpdateWords(View sender) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        if (!(AppUtils.getCoins(this) >= 2)) {
            AppUtils.showMessageDialog(this, "У вас недостаточно монет для смены слов.");
        }
        else {
            refreshWords();
        }

    }

    /**
     * The checks run in order: network, then whether an ad is ready, then which SDK shows it.
     * Appodeal is used when initialised, otherwise the rewarded ad held in AppUtils. The words
     * themselves are fetched only after the reward callback sets rewarded.
     */
    public void UpdateWordsVideo(View sender) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        if (!AppUtils.isAdReady()) {
            AppUtils.showMessageDialog(this, "В данный момент нет видео для просмотра, попробуйте позднее");
            return;
        }

        if (AppUtils.isAppodealInitialized())
            showVideoAd();
        else
            showRewardedAd();

    }

    /**
     * A second place that starts syncWords after a reward; it does not clear rewarded itself,
     * because syncWords does that before its request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (rewarded)
            syncWords();

    }

    /**
     * Order matters: api must exist before any request, and the layout must be set before the back
     * handler, the post in refreshAfterLayout and any findViewById. Each early return to the menu
     * or login skips the rest of setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        api = new ApiProvider();

        this.setContentView(R.layout.activity_word);

        this.setupBackPressed();

        this.refreshAfterLayout();

        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);

        //read data
        Bundle extras = getIntent().getExtras();

        // Missing extras keep the defaults: gameId 0, gameRound 0 and both flags false.
        if (extras != null) {
            gameId = extras.getInt("game_id");
            gameRound = extras.getInt("game_round");
            isBlocked = extras.getBoolean("isBlocked");
            message = extras.getString("message");
            isPractice = extras.getBoolean("is_pratice");
        }

        // Practice uses three fixed words with ids 1, 2 and 3; startPracticeDraw later passes the
        // id as the game id.
        if (isPractice) {
            word1 = "солнце";
            word2 = "дерево";
            word3 = "цветок";

            wordId1 = 1;
            wordId2 = 2;
            wordId3 = 3;

            desc1 = "центральное тело Солнечной системы, звезда, представляющая собою гигантский раскаленный шар, излучающий свет и тепло";
            desc2 = "Многолетнее растение с твердым стволом и отходящими от него ветвями, образующими крону";
            desc3 = "орган размножения у растения, состоящий из зеленой чашечки, ярко окрашенного венчика из лепестков вокруг пестика и тычинок, а также самое растение с такими органами размножения";
        }
        else {
            // A live game takes the words last stored in AppUtils by a fetch, or left empty after
            // a confirmed pick.
            word1 = AppUtils.currentWord1;
            word2 = AppUtils.currentWord2;
            word3 = AppUtils.currentWord3;

            wordId1 = AppUtils.currentWordId1;
            wordId2 = AppUtils.currentWordId2;
            wordId3 = AppUtils.currentWordId3;

            desc1 = AppUtils.currentDesc1;
            desc2 = AppUtils.currentDesc2;
            desc3 = AppUtils.currentDesc3;
        }

        // An empty word2 or word3 sends the user to the menu in either mode; word1 is checked only
        // outside practice.
        if ((!isPractice && word1.equals("")) || word2.equals("") || word3.equals("")) {
            LoadMenuActivity(null);
            return;
        }

        // Zero ids are handled the same way, and a zero gameId also leads to the menu, in either
        // mode.
        if ((!isPractice && wordId1 == 0) || wordId2 == 0 || wordId3 == 0 || gameId == 0) {
            LoadMenuActivity(null);
            return;
        }

        if (!isPractice) {
            // Appodeal reward callbacks are registered only for live games; of all the callbacks,
            // only onRewardedVideoFinished changes state.
            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                @Override
                public void onRewardedVideoLoaded(boolean isPrecache) {

                }

                @Override
                public void onRewardedVideoFailedToLoad() {

                }

                @Override
                public void onRewardedVideoShown() {

                }

                @Override
                public void onRewardedVideoShowFailed() {

                }

                @Override
                public void onRewardedVideoFinished(double amount, String name) {
                    rewarded = true;
                }

                @Override
                public void onRewardedVideoClosed(boolean finished) {

                }

                @Override
                public void onRewardedVideoExpired() {

                }

                @Override
                public void onRewardedVideoClicked() {

                }
            });
        }

        AppUtils.isMenuShown = false;

        if (!isPractice) {
            // Shows at most one warning while AppUtils reports that none has been shown. For
            // example, "mes2" picks the second text and marks it shown; an unknown key leaves the
            // text empty, which becomes null, so nothing is shown or marked.
            if (message != null && !AppUtils.isBlockMessageShown(this)) {
                String text = "";
                switch (message) {
                    case "mes1":
                        text = "Внимание! На вас поступают жалобы от пользователей, что вы не рисуете, а пишете ответ.";
                        break;
                    case "mes2":
                        text = "Внимание! На вас поступают жалобы от пользователей, что вы нецензурны в рисунках.";
                        break;
                    case "mes3":
                        text = "Внимание! На вас поступают жалобы, что вы пишете ответ словами и используете нецензурные выражения.";
                        break;
                }

                if (text.equals(""))
                    text = null;

                if (text != null) {
                    AppUtils.setBlockMessageShown(this);

                    AppUtils.showMessageDialog(this, text);
                }

            }
        }

        //user profile is blocked, go to login
        if (!isPractice) {
            // The block check comes after the warning, so a blocked user may see the warning
            // dialog as login opens.
            if (isBlocked != null && isBlocked) {
                openLogin();
                return;
            }
        }

        // Built for both modes but used only in the live branch below; practice hides the whole
        // coins panel.
        String coins = (AppUtils.hasUnlimitedCoins(this)) ? "\u221E" : String.valueOf(AppUtils.getCoins(this));

        if (isPractice) {

            LinearLayout layout = findViewById(R.id.word_activity_coins_panel);
            if (layout != null)
                layout.setVisibility(View.INVISIBLE);

        }
        else {

            AutoResizeTextView textWord = findViewById(R.id.word_activity_text_client_coins);

            if (textWord != null) {
                // A minimum size of 4 lets a long coin count shrink to fit instead of being cut
                // off.
                textWord.minTextSize = 4;
                textWord.setAutoResize(true);
                textWord.setTextSizeWithFont(20f, AppUtils.mainTypeface);
                textWord.setTextAutoSize(coins);
            }

        }

        //setup buttons
        setupWordButtons();

        if (!isPractice) {
            // Shows the hint about choosing a word whenever AppUtils says it should be shown.
            if (AppUtils.shouldShowWordTip(this))
                AppUtils.showMessageDialog(this, "Выберите одно из трех слов. За самые сложные вы получите больше монет.");
        }
        
        // Runs last, so every view it hides already exists; it also opens the help dialog.
        if (isPractice)
            hideGameViews();

    }

    /**
     * Cleanup runs after super.onDestroy(). It resets the shared rewarded ad, releases the content
     * view and recycles the activity's views. Any exception from these calls is caught and
     * ignored.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {

            AppUtils.resetRewardedAd(getApplicationContext());

            ((App) getApplication()).releaseView(findViewById(R.id.content_word));

            AppUtils.recycleActivityViews(this);

        } catch (Exception ex) {
        }

    }

    /**
     * Consumes the reward flag once and fetches the post-video words when the screen is back in
     * front after an ad.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (rewarded) {
            rewarded = false;
            syncWords();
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
     * Reads the stored login and password before finishing and passes them to the login screen as
     * the "user" and "password" extras.
     */
    public void openLogin() {

        String user = AppUtils.getUser(this);
        String pass = AppUtils.getPassword(this);

        finish();

        Intent intent = new Intent(this, ActivityLogin.class);
        intent.putExtra("user", user);
        intent.putExtra("password", pass);

        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

}
