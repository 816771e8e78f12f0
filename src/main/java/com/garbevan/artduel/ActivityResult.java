/*
 * Shows the end-of-round screen after the player has answered or watched a drawing. Round outcome
 * comes from intent extras, and player and opponent data come from AppUtils. The screen credits
 * the round's coins, lays out avatars, levels, result text and optional chat messages, and offers
 * like, report, delete and extra-coin actions. Practice mode swaps in fixed placeholder data and
 * hides the coin UI. A rewarded ad from Appodeal or the Yandex SDK only sets rewardGranted;
 * onResume or onActivityResult later turns that flag into claimCoins. Continue asks the server for
 * the next activity and opens the matching screen, and every request authenticates with login, an
 * md5 of login plus password, and the user id.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garbevan.artduel.dbClasses.AlertInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsResult;
import com.garbevan.artduel.dbClasses.DeleteGameInfo;
import com.garbevan.artduel.dbClasses.LikeInfo;
import com.garbevan.artduel.dbClasses.NextActivities;
import com.garbevan.artduel.dbClasses.NextActivitiesInfo;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.ImageLoader;

/**
 * Result screen reached at the end of a round; all state lives in the fields below and is fixed in
 * onCreate, except the reward and report-panel flags, which change as the user acts.
 */
public class ActivityResult extends BaseActivity {
    ApiProvider apiClient;
    ImageLoader imageLoader;
    /**
     * Set from the "is_answering" extra; only when true does onCreate show the like, report and
     * delete buttons and the chat message dialogs.
     */
    private Boolean isAnswering = false;
    /**
     * Set from the "is_watch" extra; selects the opponent-result text and, in practice, sends
     * Continue to the tutorial drawing instead of ending training.
     */
    private Boolean isWatch = false;
    private Boolean isPractice = false;
    /**
     * Coins earned this round; onCreate credits it once for a completed round, claimCoins credits
     * twice it again, and the label then shows three times it.
     */
    private int addCoinsCount = 0;
    /**
     * Whether the word was guessed; only assigned from the "complete" extra in onCreate.
     */
    private Boolean isComplete;
    private String pictureUrl = "";
    private String opponentName = "";
    /**
     * Holds AppUtils.getOpponentLevel in normal play and 1 in practice, and is shown in the
     * player_score view.
     */
    private int playerScore = 1;
    private String opponentPictureUrl = "";
    private String word = "";
    /**
     * Sent with the report, delete and next-activity requests; forced to 1 in practice.
     */
    private int gameId;
    /**
     * Set to true by either ad SDK's reward callback; it is read and cleared only in onResume,
     * onActivityResult and onRewardGranted, so a reward is claimed once.
     */
    Boolean rewardGranted = false;
    /**
     * Set to true when TripleCoinsClick starts a rewarded ad.
     */
    Boolean tripleCoinsRequested = false;
    /**
     * The opponent's chat message and the player's own, read from extras only when answering;
     * otherwise they stay "" and no message dialog appears.
     */
    String textMessage = "";
    String myMessage = "";
    /**
     * alertOpen tracks whether the report panel is visible so back closes it first; alertInflated
     * guards the one-time ViewStub inflation.
     */
    Boolean alertOpen = false, alertInflated = false;

    @Override
    protected void onDestroy() {
        // Cleanup runs after super.onDestroy; an exception in any step ends the rest of the
        // cleanup and is ignored.
        super.onDestroy();
        try {
            AppUtils.resetRewardedAd(getApplicationContext());
            ((App) getApplication()).releaseView(findViewById(R.id.fullAdContainer));
            AppUtils.recycleActivityViews(this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created before any request method can run, since every server call goes through
        // apiClient.getApi().
        apiClient = new ApiProvider();
        setContentView(R.layout.activity_result);
        Bundle extras = getIntent().getExtras();
        // Registered at the start so back presses are routed through the custom order from the
        // first frame.
        setupBackCallback();
        imageLoader = new ImageLoader(this);
        if (extras != null) {
            // Missing extras fall back to Bundle defaults: 0 for the coin count, false for the
            // flags and null for the strings.
            addCoinsCount = extras.getInt("add_coins_count");
            isAnswering = extras.getBoolean("is_answering");
            isWatch = extras.getBoolean("is_watch");
            isComplete = extras.getBoolean("complete");
            word = extras.getString("word");
            // Chat messages only exist for an answering round; in other rounds the fields keep
            // their empty defaults.
            if (isAnswering) {
                textMessage = extras.getString("text_message");
                myMessage = extras.getString("my_message");
            }
            isPractice = extras.getBoolean("is_practice");
        }
        // Normal-play identity values come from AppUtils: pictureUrl feeds player_picture,
        // opponentPictureUrl feeds opponent_picture and playerScore feeds player_score.
        opponentName = AppUtils.getOpponentName(this);
        pictureUrl = AppUtils.getAvatar(this);
        playerScore = AppUtils.getOpponentLevel(this);
        gameId = AppUtils.getGameId(this);
        opponentPictureUrl = AppUtils.getUserAvatar(this);
        // Practice replaces everything with fixed values; the empty URLs fail the "http" test
        // below, so both pictures fall back to def_avatar.
        if (isPractice) {
            opponentName = "Соперник";
            pictureUrl = "";
            playerScore = 1;
            gameId = 1;
            opponentPictureUrl = "";
        }

        // In practice the own-name label shows the fixed "Вы" instead of the stored user name.
        String userName = isPractice ? "Вы" : AppUtils.getUserName(this);

        // Coins for a completed round are credited once here, on opening. With addCoinsCount 5,
        // for example, 5 is added before any ad bonus.
        if (!isPractice && isComplete) {
            AppUtils.addCoins(this, addCoinsCount);
        }
        if (!isPractice) {
            // The Appodeal callback only records the reward in onRewardedVideoFinished; the coins
            // are claimed later, when onResume or onActivityResult sees rewardGranted. It is not
            // registered in practice, where no ad can be started.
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
                    rewardGranted = true;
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
        // Both banner placements are hidden on this screen.
        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
        AppUtils.isMenuShown = false;
        ImageView playerPicture = findViewById(R.id.player_picture);
        if (playerPicture != null) {
            // The null check runs before startsWith, and any value not starting with "http",
            // including "", shows the bundled default avatar.
            if (pictureUrl != null && pictureUrl.startsWith("http")) {
                imageLoader.displayImage(pictureUrl, R.drawable.avatar_placeholder, playerPicture);
            } else {
                playerPicture.setImageResource(R.drawable.def_avatar);
            }
        }

        AutoResizeTextView playerLevelView = findViewById(R.id.player_level);
        AutoResizeTextView playerNameView = findViewById(R.id.player_score);
        if (playerLevelView != null) {
            // Base size 19 is scaled by AppUtils.density before the auto-size logic shrinks the
            // text to fit.
            playerLevelView.setBaseTextSize(19, AppUtils.density);

            // Practice always shows level 1 instead of the stored user level.
            String userLevel = String.valueOf(!isPractice ? AppUtils.getUserLevel(this) : 1);
            playerLevelView.setTextAutoSize(userLevel);
        }
        if (playerNameView != null) {
            playerNameView.setBaseTextSize(19, AppUtils.density);
            playerNameView.setTextAutoSize(String.valueOf(playerScore));
        }

        ImageView opponentPicture = findViewById(R.id.opponent_picture);
        if (opponentPicture != null) {
            if (opponentPictureUrl != null && opponentPictureUrl.startsWith("http")) {
                imageLoader.displayImage(opponentPictureUrl, R.drawable.avatar_placeholder, opponentPicture);
            } else {
                opponentPicture.setImageResource(R.drawable.def_avatar);
            }
        }


        AutoResizeTextView resultTextView = findViewById(R.id.result);
        ImageButton likeButton = findViewById(R.id.like_button);
        ImageButton alertButton = findViewById(R.id.alert_button);
        ImageButton addCoinsButton = findViewById(R.id.add_coins_button);
        ImageView coinView = findViewById(R.id.picture_coin);
        AutoResizeTextView addCoinsView = findViewById(R.id.add_coins);
        AutoResizeTextView resultOpponentView = findViewById(R.id.result_opponent);
        AutoResizeTextView resultMyView = findViewById(R.id.result_my);
        ImageButton deleteGameResult = findViewById(R.id.delete_game_result);

        // The "+N" coin row appears only for a completed round with a positive count. The
        // extra-coin button additionally needs normal play, an answering round, no unlimited
        // coins, a ready ad and the view to exist.
        if (isComplete && (addCoinsCount > 0)) {
            if (addCoinsView != null) {
                addCoinsView.setVisibility(View.VISIBLE);
            }
            if (coinView != null) {
                coinView.setVisibility(View.VISIBLE);
            }
            if (addCoinsView != null) {
                addCoinsView.setTextAutoSize("+" + addCoinsCount);
            }
            if (!isPractice && isAnswering && !AppUtils.hasUnlimitedCoins(this) && AppUtils.isAdReady() && addCoinsButton != null) {
                addCoinsButton.setVisibility(View.VISIBLE);
            }
        }
        // The coin counter is skipped in practice because applyPracticeLayout hides the coins
        // layout.
        if (!isPractice) {
            updateCoinsView();
        }

        // In a watch round the word is reported as guessed in green or not guessed in red,
        // depending on isComplete.
        if (isWatch && resultOpponentView != null) {
            resultOpponentView.setVisibility(View.VISIBLE);
            if (isComplete) {
                resultOpponentView.setTextAutoSize("Соперник угадал слово \"" + word + "\"");
                resultOpponentView.setTextColor(ContextCompat.getColor(this, R.color.green));
            } else {
                resultOpponentView.setTextAutoSize("Соперник не угадал слово \"" + word + "\"");
                resultOpponentView.setTextColor(ContextCompat.getColor(this, R.color.red));
            }
        }
        if (isAnswering) {
            if (resultTextView != null) {
                resultTextView.setVisibility(View.VISIBLE);
                if (isPractice) {
                    // Tutorial mode only reports that training is finished; otherwise the text
                    // also prompts to register or log in, which matches finishTraining's choice of
                    // next screen.
                    if (AppUtils.isTutorialMode) {
                        resultTextView.setTextAutoSize("Обучение завершено");
                    } else {
                        resultTextView.setTextAutoSize("Обучение завершено, пришло время\n" +
                                "зарегистрироваться или войти в существующий аккаунт");
                    }
                } else {
                    resultTextView.setTextAutoSize("Если вам понравился рисунок,\nпоставьте лайк:");
                }
            }
            if (!isPractice && likeButton != null) {
                likeButton.setVisibility(View.VISIBLE);
            }
            if (alertButton != null && !isPractice) {
                alertButton.setVisibility(View.VISIBLE);
            }
            if (deleteGameResult != null && !isPractice) {
                deleteGameResult.setVisibility(View.VISIBLE);
            }
            // The "you didn't guess" line appears only for a failed answering round, next to the
            // like prompt.
            if (!isComplete && resultMyView != null) {
                resultMyView.setVisibility(View.VISIBLE);
                resultMyView.setTextAutoSize("Вы не угадали слово \"" + word + "\"");
            }
            // The dialog needs chat enabled and a non-empty opponent message. When the player's
            // own message is also present, both are shown together, with myMessage passed first.
            if (AppUtils.isChatMessaging(this) && textMessage != null && !textMessage.equals("")) {
                if (myMessage != null && !myMessage.equals("")) {
                    showTwoMessageDialog(myMessage, textMessage, opponentName);
                } else {
                    showOneMessageDialog(textMessage, opponentName);
                }
            }
        }
        if (playerPicture != null) {
            final String playerName = userName;
            // post defers the sizing until after layout, when getWidth returns the real width;
            // called directly in onCreate, it would still be 0.
            playerPicture.post(() -> applyCardLayout(playerPicture, playerName));
            // Practice hiding and the interstitial preload both sit inside the playerPicture null
            // check, so they run only when that view exists.
            if (isPractice) {
                applyPracticeLayout();
            }
            // When Appodeal is not initialized, an interstitial is preloaded through AppUtils.
            if (!AppUtils.isAppodealInitialized()) {
                AppUtils.loadInterstitialAd(getApplicationContext());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a rewarded ad resumes the activity, and this is where the flag set by the
        // SDK callback is consumed. Clearing it first means a later onActivityResult cannot claim
        // the same reward again.
        if (rewardGranted) {
            rewardGranted = false;
            onRewardGranted();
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

    private void sendLike() {
        ImageButton likeButton = findViewById(R.id.like_button);
        // The like prompt is hidden whether the like is accepted or refused.
        AutoResizeTextView viewById = findViewById(R.id.result);
        if (viewById != null) {
            viewById.setVisibility(View.INVISIBLE);
        }
        // Likes are accepted in practice or when the user rating is at least 30; a rating of 29
        // takes the refusal branch and hides the button.
        if (isPractice || (AppUtils.getUserRating(this) >= 30)) {
            // Removing the listener and swapping the image keeps the like to one per screen.
            likeButton.setOnClickListener(null);
            likeButton.setImageResource(R.drawable.btn_allup);
            Toast.makeText(getApplicationContext(), "лайк добавлен автору", Toast.LENGTH_SHORT).show();
            // Practice shows the confirmation toast but never contacts the server.
            if (!isPractice) {
                LikeInfo object = new LikeInfo();
                String pass = AppUtils.getPassword(this);
                String password = pass;
                object.login = AppUtils.getUser(ActivityResult.this);
                object.md5 = AppUtils.md5(object.login + password);
                object.user_id = AppUtils.getUserId(this);
                object.opponent_id = AppUtils.getOpponentId(this);
                object.rate_count = 1;
                // The like request is fire-and-forget: both callbacks are empty, so the result of
                // the call does not change the UI.
                Call<SimpleResult> simpleCall = apiClient.getApi().LikeDislike(object);

                simpleCall.enqueue(new Callback<SimpleResult>() {
                    @Override
                    public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    }

                    @Override
                    public void onFailure(Call<SimpleResult> call, Throwable t) {
                    }
                });
            }
        } else {
            Toast.makeText(getApplicationContext(), "лайк отклонен, нужен рейтинг 30 и больше", Toast.LENGTH_LONG).show();
            if (likeButton != null) {
                likeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void sendSimpleRequest() {
        // Proceeds only when online and the user has unlimited coins; claimCoins takes this path
        // instead of buyCoins for such users.
        if (!ensureOnline() || !AppUtils.hasUnlimitedCoins(this)) {
            return;
        }
        SimpleInfo object = new SimpleInfo();
        String pass = AppUtils.getPassword(this);
        String password = pass;
        object.login = AppUtils.getUser(ActivityResult.this);
        object.md5 = AppUtils.md5(object.login + password);
        object.user_id = AppUtils.getUserId(this);
        Call<SimpleResult> simpleCall = apiClient.getApi().SendSimpleInfo(object);

        // The response and failure are both ignored.
        simpleCall.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * count arrives from claimCoins as twice addCoinsCount; the server call is skipped when
     * offline or when the user has unlimited coins.
     */
    private void buyCoins(final int count) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        if (AppUtils.hasUnlimitedCoins(this)) {
            return;
        }

        BuyCoinsInfo object = new BuyCoinsInfo();
        String pass = AppUtils.getPassword(this);
        String password = pass;
        object.login = AppUtils.getUser(ActivityResult.this);
        object.md5 = AppUtils.md5(object.login + password);
        object.user_id = AppUtils.getUserId(this);
        object.coins = count;

        Call<BuyCoinsResult> simpleCall = apiClient.getApi().AddCoins(object);


        simpleCall.enqueue(new Callback<BuyCoinsResult>() {
            @Override
            public void onResponse(Call<BuyCoinsResult> call, Response<BuyCoinsResult> response) {
                // An HTTP error and a network failure both end in the same generic
                // connection-error dialog.
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityResult.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                BuyCoinsResult result = response.body();
                if (result.status) {
                    // On success, the server's coin total replaces the stored value rather than
                    // adding to it, and the counter is then redrawn.
                    AppUtils.setCoins(ActivityResult.this, result.coins);
                    Toast.makeText(ActivityResult.this, "Вы утроили монеты", Toast.LENGTH_SHORT).show();
                    AppUtils.trackEventIfEnabled(ActivityResult.this, "coin");
                    updateCoinsView();
                    AutoResizeTextView addCoinView1 = findViewById(R.id.add_coins);
                    if (addCoinView1 != null) {
                        // The label now shows the base coins plus the doubled bonus. With
                        // addCoinsCount 5, for example, 5 was credited in onCreate, 10 more in
                        // claimCoins, and the label reads "+15".
                        addCoinView1.setTextAutoSize("+" + addCoinsCount * 3);
                    }

                } else {
                    // When status is false, the server's own message is shown instead.
                    AppUtils.showMessageDialog(ActivityResult.this, result.message);
                }
            }

            @Override
            public void onFailure(Call<BuyCoinsResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityResult.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void openDrawActivity(NextActivities next_activities) {
        // This screen finishes before the next one starts, so back from the drawing screen does
        // not return here; the same finish-then-start pattern is used by every navigation method
        // in this class.
        finish();
        Intent intent = new Intent(ActivityResult.this, ActivityDraw.class);
        intent.putExtra("game_id", next_activities.game_id);
        intent.putExtra("game_word", next_activities.word);
        intent.putExtra("game_round", next_activities.game_round);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    private void openSettings() {
        finish();
        Intent intent = new Intent(ActivityResult.this, ActivitySettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Hides every coin-related element in practice and disables the buy button, so it also cannot
     * be clicked while invisible.
     */
    private void applyPracticeLayout() {
        LinearLayout coinsLayout = findViewById(R.id.coins_layout);
        if (coinsLayout != null) {
            coinsLayout.setVisibility(View.INVISIBLE);
        }
        ImageButton buyCoinsButton = findViewById(R.id.buy_coins_button);
        if (buyCoinsButton != null) {
            buyCoinsButton.setVisibility(View.INVISIBLE);
            buyCoinsButton.setEnabled(false);
        }
        FrameLayout likeFrame = findViewById(R.id.like_coins_layout);
        if (likeFrame != null) {
            likeFrame.setVisibility(View.INVISIBLE);
        }
        FrameLayout addCoinsLayout = findViewById(R.id.add_coins_layout);
        if (addCoinsLayout != null) {
            addCoinsLayout.setVisibility(View.INVISIBLE);
        }
        // In practice the watch result uses the separate result_watch view instead of the
        // result_opponent text set in onCreate.
        if (isWatch) {
            AutoResizeTextView resultOpponent = findViewById(R.id.result_watch);
            if (resultOpponent != null) {
                resultOpponent.setVisibility(View.VISIBLE);
            }
        }
        if (isAnswering) {
            ImageButton answerIcon = findViewById(R.id.answer_icon);
            if (answerIcon != null) {
                // In practice answering, the answer icon uses a different selector depending on
                // whether tutorial mode is on.
                if (AppUtils.isTutorialMode) {
                    answerIcon.setImageResource(R.drawable.my_drawing_selector);
                } else {
                    answerIcon.setImageResource(R.drawable.picture_answer_selector);
                }
            }
        }
    }


    /**
     * Exactly one of the three flags is true, as set by SendAlertWriter, SendAlertName or
     * SendAlertCensure.
     */
    private void sendAlert(boolean isWriter, boolean isCensure, boolean isNik) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The report panel is closed before the network check, so it goes away even when offline;
        // passing null avoids logging a second click event.
        CloseAlertClick(null);
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        final int opponent_id = AppUtils.getOpponentId(this);
        // The loading dialog shown here is dismissed in both callbacks before anything else
        // happens.
        AppUtils.showLoadingDialog(ActivityResult.this);

        AlertInfo object = new AlertInfo();
        String pass = AppUtils.getPassword(this);
        String password = pass;
        object.login = AppUtils.getUser(ActivityResult.this);
        object.md5 = AppUtils.md5(object.login + password);
        object.user_id = AppUtils.getUserId(this);
        object.isCensure = isCensure;
        object.isWriter = isWriter;
        object.isNik = isNik;
        object.opponent_id = opponent_id;
        object.gameId = gameId;
        Call<SimpleResult> simpleCall = apiClient.getApi().AlertUser(object);

        simpleCall.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivityResult.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityResult.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                // Boolean.TRUE.equals treats a null status as a failure and shows the server
                // message.
                if (!Boolean.TRUE.equals(response.body().status)) {
                    AppUtils.showMessageDialog(ActivityResult.this, response.body().message);
                    return;
                }
                Toast.makeText(getApplicationContext(), "Жалоба успешно отправлена", Toast.LENGTH_SHORT).show();
                ImageButton alertButton = findViewById(R.id.alert_button);
                if (alertButton != null) {
                    // After a successful report the report button is hidden, so one report is sent
                    // per screen.
                    alertButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityResult.this);
                AppUtils.showMessageDialog(ActivityResult.this, "Ошибка соединения, попробуйте позднее");
            }
        });

    }

    private void showAppodealAd() {
        // When no Appodeal rewarded video is loaded, nothing is shown; TripleCoinsClick has
        // already hidden the button by then.
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(this, Appodeal.REWARDED_VIDEO);
        }
    }

    private void showTwoMessageDialog(final String firstMessage, final String secondMessage, final String nick) {
        final Dialog dialog = new Dialog(this, R.style.popupDialog);
        dialog.setContentView(R.layout.rate_layout);
        AppUtils.applyImmersiveMode(dialog);
        // Padding is 3 dp converted to pixels and rounded; at density 2.75, for example, 8.25
        // becomes 8 px.
        int adjust = Math.round(3 * AppUtils.density);
        AutoResizeTextView myTextView = dialog.findViewById(R.id.my_message);
        if (myTextView != null) {
            myTextView.setBaseTextSize(15, AppUtils.density);
            myTextView.setTextAutoSize(firstMessage);
            myTextView.setBackground(AppUtils.createRoundedBackground(this));
            myTextView.setPadding(adjust, adjust, adjust, adjust);
        }
        AutoResizeTextView messageView = dialog.findViewById(R.id.message_view);
        if (messageView != null) {
            messageView.setBaseTextSize(15, AppUtils.density);
            messageView.setTextAutoSize(secondMessage);
            messageView.setBackground(AppUtils.createRoundedBackground(this));
            messageView.setPadding(adjust, adjust, adjust, adjust);
        }
        AutoResizeTextView nicknameView = dialog.findViewById(R.id.opponentName);
        if (nicknameView != null) {
            nicknameView.setBaseTextSize(12, AppUtils.density);
            // The opponentName view in this layout shows the user's own name, while my_name shows
            // nick, which is the opponent's name passed from onCreate.
            nicknameView.setTextAutoSize(AppUtils.getUserName(this));
        }
        AutoResizeTextView nicknameText = dialog.findViewById(R.id.my_name);
        if (nicknameText != null) {
            nicknameText.setBaseTextSize(12, AppUtils.density);
            nicknameText.setTextAutoSize(nick);
        }
        ImageButton dialogButton = dialog.findViewById(R.id.dialog_ok_button);
        if (dialogButton != null) {
            dialogButton.setOnClickListener(v -> {
                dismissDialog(dialog, v);
            });
        }
        // The dialog is not shown when the activity is already finishing; clearDialogFlags is
        // called only after show.
        if (!isFinishing()) {
            dialog.show();
            AppUtils.clearDialogFlags(dialog);
        }
    }

    private void showOneMessageDialog(final String message, final String nick) {
        final Dialog dialog = new Dialog(this, R.style.popupDialog);
        // Uses a single-message layout with its own one_ view ids, but sizes and pads the same way
        // as the two-message dialog.
        dialog.setContentView(R.layout.rate_layout_one);
        AppUtils.applyImmersiveMode(dialog);
        int adjust = Math.round(3 * AppUtils.density);

        AutoResizeTextView messageView = dialog.findViewById(R.id.one_message_view);
        if (messageView != null) {
            messageView.setBaseTextSize(15, AppUtils.density);
            messageView.setTextAutoSize(message);
            messageView.setBackground(AppUtils.createRoundedBackground(this));
            messageView.setPadding(adjust, adjust, adjust, adjust);
        }
        AutoResizeTextView nicknameText = dialog.findViewById(R.id.one_my_name);
        if (nicknameText != null) {
            nicknameText.setBaseTextSize(12, AppUtils.density);
            nicknameText.setTextAutoSize(nick);
        }
        ImageButton dialogButton = dialog.findViewById(R.id.one_dialog_ok_button);
        if (dialogButton != null) {
            dialogButton.setOnClickListener(v -> {
                dismissMessageDialog(dialog, v);
            });
        }
        if (!isFinishing()) {
            dialog.show();
            AppUtils.clearDialogFlags(dialog);
        }
    }

    /**
     * Reached only through back in practice; confirming runs finishTraining, and cancelling leaves
     * the user on this screen.
     */
    private void showStopTrainingDialog() {
        final Dialog dialog = new Dialog(this, R.style.popupDialog);
        dialog.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(dialog);
        AutoResizeTextView messageView = dialog.findViewById(R.id.atvText);
        messageView.setTextAutoSize("Вы действительно хотите прекратить обучение?");

        ImageButton exitButton = dialog.findViewById(R.id.btnConfirm);

        exitButton.setOnClickListener(v -> {
            onStopTrainingConfirmed(dialog, v);
        });

        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);

        cancelButton.setOnClickListener(v -> {
            onStopTrainingCancelled(dialog, v);
        });

        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void showYandexRewardedAd() {
        // The ad object is shared through the static AppUtils.rewardedAd; when it is null, nothing
        // is shown.
        RewardedAd rewarded = AppUtils.rewardedAd;
        if (rewarded != null) {
            rewarded.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    // The shared ad is reset through AppUtils whether showing fails or the ad is
                    // dismissed, so a single ad object is never shown twice.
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
                    // As with Appodeal, only the flag is set; coins are claimed when the activity
                    // resumes.
                    rewardGranted = true;
                }
            });
            AppUtils.rewardedAd.show(this);
        }
    }

    private void finishTraining() {
        // Has no effect outside practice.
        if (!isPractice) {
            return;
        }
        // A registered user in tutorial mode (user id not -1) goes to settings; everyone else goes
        // to registration.
        if (AppUtils.isTutorialMode && AppUtils.getUserId(this) != -1) {
            openSettings();
            return;
        }
        openRegister();
    }

    private void updateCoinsView() {
        AutoResizeTextView coinsView = findViewById(R.id.coins_view);
        if (coinsView != null) {
            coinsView.maxLineCount = 3;
            coinsView.setAutoResize(true);
            coinsView.setBaseTextSize(22, AppUtils.density);
            // Unlimited-coin users see "∞" instead of a number.
            coinsView.setTextAutoSize(AppUtils.hasUnlimitedCoins(this) ? "∞" : String.valueOf(AppUtils.getCoins(this)));
        }
    }

    /**
     * Reports the lack of a connection with a toast and returns false.
     */
    private Boolean ensureOnline() {
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "нет интернет соединения", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void onRewardGranted() {
        // Clearing the flag again here protects callers that check it without clearing it.
        rewardGranted = false;
        claimCoins();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is a second path for consuming the reward flag, alongside onResume.
        if (rewardGranted) {
            onRewardGranted();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network, and true while it is connected or still
        // connecting.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    private void deleteGame(final Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The confirmation dialog is dismissed first, but the checkbox is still read from it
        // afterwards.
        dialog.dismiss();
        AppUtils.showLoadingDialog(ActivityResult.this);
        DeleteGameInfo object = new DeleteGameInfo();
        String pass = AppUtils.getPassword(this);
        String password = pass;
        object.login = AppUtils.getUser(ActivityResult.this);
        object.md5 = AppUtils.md5(object.login + password);
        object.user_id = AppUtils.getUserId(this);
        object.game_id = gameId;
        object.is_blacked = false;
        object.isFromResult = true;
        CheckBox checkBox = dialog.findViewById(R.id.checkboxIsBlack);
        // The blacklist flag is true only when the checkbox exists and is ticked; it is visible
        // only when the rating is above 500.
        if (checkBox != null && checkBox.isChecked()) {
            object.is_blacked = true;
        }
        // The response is handled by DeleteGameCallback, which receives this activity.
        apiClient.getApi().DeleteGame(object).enqueue(new DeleteGameCallback(ActivityResult.this));
    }

    private void cancelDialog(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // cancel, unlike dismiss, also fires the dialog's cancel listener.
        dialog.cancel();
    }

    private void dismissDialog(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
    }

    private void dismissMessageDialog(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
    }

    private void onStopTrainingConfirmed(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
        finishTraining();
    }

    private void onStopTrainingCancelled(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    // Sizes the name labels and picture frame to the width of the player picture
    private void applyCardLayout(ImageView playerPicture, String playerName) {
        AutoResizeTextView myName = findViewById(R.id.result_my_name);
        AutoResizeTextView opponentNameView = findViewById(R.id.result_opponent_name);
        FrameLayout pictureFrame = findViewById(R.id.picture_frame);
        int mainWidth = playerPicture.getWidth();

        // One LayoutParams instance gives both name labels and the picture frame the player
        // picture's width with match-parent height, so the three line up in columns.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mainWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        myName.setLayoutParams(params);
        opponentNameView.setLayoutParams(params);
        pictureFrame.setLayoutParams(params);

        if (playerName != null) {
            myName.setTextAutoSize(playerName);
        }

        // opponentName here is the field, which in practice holds the fixed placeholder.
        if (opponentName != null) {
            opponentNameView.setTextAutoSize(opponentName);
        }
    }

    private void openRegister() {
        finish();
        Intent intent = new Intent(this, ActivityRegister.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    private void setupBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityResult.this, "button_click");
                // Back is handled in order: it first closes an open report panel, then asks to
                // confirm stopping training in practice, and otherwise goes to the menu.
                if (alertOpen) {
                    alertOpen = false;
                    CloseAlertClick(null);
                    return;
                }
                if (isPractice) {
                    showStopTrainingDialog();
                    return;
                }
                // Passing null skips the click tracking inside, since it was already logged above.
                LoadMenuActivityFromResult(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    public void CallAlertDialog(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // A ViewStub can be inflated only once, and afterwards its id no longer resolves, so the
        // flag prevents a second inflate.
        if (!alertInflated) {
            alertInflated = true;
            ((ViewStub) findViewById(R.id.alert_stub)).inflate();
        }
        LinearLayout dialog = findViewById(R.id.alert_layout);
        // If alert_layout is still missing after inflation, the method returns before alertOpen is
        // set.
        if (dialog == null) {
            return;
        }
        AppUtils.fadeIn(dialog);
        alertOpen = true;
    }

    public void CloseAlertClick(View v) {
        // A null view means the call came from code (back press or sendAlert), so no click is
        // logged.
        if (v != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout dialog = findViewById(R.id.alert_layout);
        // Before the stub has been inflated there is no panel, so this returns without touching
        // alertOpen.
        if (dialog == null) {
            return;
        }
        AppUtils.fadeOut(dialog);
        alertOpen = false;
    }

    public void SendAlertWriter(View v) {
        sendAlert(true, false, false);
    }

    public void SendAlertName(View v) {
        sendAlert(false, false, true);
    }

    public void SendAlertCensure(View v) {
        sendAlert(false, true, false);
    }

    public void ContinueClickResult(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // In practice, a watch round continues to the tutorial drawing and an answering round ends
        // training; neither calls the server.
        if (isPractice) {
            if (isWatch) {
                openPracticeTutorial();
                return;
            }
            finishTraining();
            return;
        }
        fetchNextActivities();
    }

    public void fetchNextActivities() {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.showLoadingDialog(ActivityResult.this);

        NextActivitiesInfo object = new NextActivitiesInfo();
        String pass = AppUtils.getPassword(this);
        String password = pass;
        object.login = AppUtils.getUser(ActivityResult.this);
        object.md5 = AppUtils.md5(object.login + password);
        object.user_id = AppUtils.getUserId(this);
        object.game_id = gameId;
        Call<NextActivities> call = apiClient.getApi().GetNextActivities(object);

        call.enqueue(new Callback<NextActivities>() {
            @Override
            public void onResponse(Call<NextActivities> call, Response<NextActivities> response) {
                AppUtils.dismissLoadingDialog(ActivityResult.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityResult.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                NextActivities next_activities = response.body();
                // The server's coin total is stored first. Routing then checks watch or answering
                // before draw, and draw before word choice; when none is set, only the loading
                // dialog closes.
                if (next_activities.status) {
                    AppUtils.setCoins(ActivityResult.this, next_activities.coins);
                    if (next_activities.is_watch || next_activities.is_answering) {
                        openTextDraw(next_activities);
                        return;
                    }
                    if (next_activities.is_draw) {
                        openDrawActivity(next_activities);
                    } else if (next_activities.is_words) {
                        openWordChoice(next_activities);
                    }
                } else {
                    AppUtils.showMessageDialog(ActivityResult.this, next_activities.message);
                }
            }

            @Override
            public void onFailure(Call<NextActivities> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityResult.this);
                AppUtils.showMessageDialog(ActivityResult.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    public void DeleteGameResult(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.popupDialog);
        dialog.setContentView(R.layout.dialog_resultdelete);
        AppUtils.applyImmersiveMode(dialog);
        // The blacklist option is shown only for ratings above 500.
        if (AppUtils.getUserRating(this) > 500) {
            LinearLayout blackLayout = dialog.findViewById(R.id.linearLayoutIsBlacked);
            if (blackLayout != null) {
                blackLayout.setVisibility(View.VISIBLE);
            }
            AutoResizeTextView labelViiew = dialog.findViewById(R.id.textviewBlackList);
            if (labelViiew != null) {
                labelViiew.setTextAutoSize("Добавить соперника в черный список");
            }
        }
        AutoResizeTextView messageView = dialog.findViewById(R.id.delete_label);
        messageView.setTextAutoSize("Вы действительно хотите удалить эту игру?");

        ImageButton exitButton = dialog.findViewById(R.id.yes_delete_button);
        exitButton.setOnClickListener(v1 -> {
            deleteGame(dialog, v1);
        });

        ImageButton cancelButton = dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v1 -> {
            cancelDialog(dialog, v1);
        });
        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    public void openPracticeTutorial() {
        finish();
        Intent intent = new Intent(this, ActivityTextDraw.class);
        intent.putExtra("word", "перо");
        // The tutorial drawing is read from the bundled asset into the static pendingDrawing;
        // readAssetText returns "" when the asset cannot be read.
        AppUtils.pendingDrawing = readAssetText("tutorimage.txt");
        intent.putExtra("game_id", 1);
        intent.putExtra("word_coins", 1);
        intent.putExtra("is_watch", false);
        // The extras mark the next round as a practice answering round that is not yet complete,
        // which brings the user back here as an answering practice round.
        intent.putExtra("is_answering", true);
        intent.putExtra("complete", false);
        intent.putExtra("is_practice", true);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public void openTextDraw(NextActivities next_activities) {
        finish();
        Intent intent = new Intent(this, ActivityTextDraw.class);
        intent.putExtra("word", next_activities.word);
        intent.putExtra("word_coins", next_activities.word_coins);
        intent.putExtra("game_id", next_activities.game_id);
        // The drawing is handed over through the static AppUtils.pendingDrawing rather than the
        // intent, so it must be set before startActivity.
        AppUtils.pendingDrawing = next_activities.picture;
        intent.putExtra("is_watch", next_activities.is_watch);
        intent.putExtra("is_answering", next_activities.is_answering);
        intent.putExtra("complete", next_activities.complete);
        intent.putExtra("text_message", next_activities.textMessage);
        intent.putExtra("my_message", next_activities.myMessage);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public void openWordChoice(NextActivities next_activities) {
        finish();
        Intent intent = new Intent(this, ActivityWord.class);
        // The three offered words are copied only when currentWord1 is empty, so words already
        // stored from an earlier choice are kept. When copying happens, words must hold at least
        // three entries.
        if (AppUtils.currentWord1.isEmpty()) {
            AppUtils.currentWord1 = next_activities.words.get(0).word;
            AppUtils.currentWord2 = next_activities.words.get(1).word;
            AppUtils.currentWord3 = next_activities.words.get(2).word;
            AppUtils.currentWordId1 = next_activities.words.get(0).id;
            AppUtils.currentWordId2 = next_activities.words.get(1).id;
            AppUtils.currentWordId3 = next_activities.words.get(2).id;
            AppUtils.currentDesc1 = next_activities.words.get(0).descript;
            AppUtils.currentDesc2 = next_activities.words.get(1).descript;
            AppUtils.currentDesc3 = next_activities.words.get(2).descript;
        }
        intent.putExtra("game_id", next_activities.game_id);
        intent.putExtra("game_round", next_activities.game_round);
        intent.putExtra("isBlocked", next_activities.isBlocked);
        intent.putExtra("message", next_activities.message);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public void LikeClick(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        sendLike();
    }

    public void LoadBuyMenu(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        Intent intent = new Intent(this, ActivityBuy.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public void LoadMenuActivityFromResult(View v) {
        if (v != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        // The menu shows a Yandex advert only when online and Appodeal is not initialized; when
        // Appodeal is initialized, its interstitial is shown here instead. Offline, neither is
        // shown.
        boolean showYandexAdvert = isNetworkAvailable();
        if (showYandexAdvert) {
            if (!AppUtils.isAppodealInitialized()) {
                showYandexAdvert = true;
            } else {
                AppUtils.showAppodealInterstitial(this);
                showYandexAdvert = false;
            }
        }
        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing menu instance and closes the screens
        // above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("showYandexAdvert", showYandexAdvert);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public void claimCoins() {
        // The reward bonus is twice the round's coins. With addCoinsCount 5, for example, 10 is
        // added locally, and buyCoins(10) or sendSimpleRequest then reports it.
        int count = addCoinsCount * 2;
        AppUtils.addCoins(this, count);
        if (AppUtils.hasUnlimitedCoins(this)) {
            sendSimpleRequest();
            return;
        }
        buyCoins(count);
    }

    public void TripleCoinsClick(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Offline, nothing happens and the button stays visible.
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        if (AppUtils.isAdReady()) {
            tripleCoinsRequested = true;
            // Appodeal is used when initialized and the Yandex rewarded ad otherwise; both paths
            // only set rewardGranted in their callbacks.
            if (AppUtils.isAppodealInitialized()) {
                showAppodealAd();
            } else {
                showYandexRewardedAd();
            }
        } else {
            AppUtils.showMessageDialog(ActivityResult.this, "В данный момент нет видео для просмотра, попробуйте позднее");
        }
        // The button is hidden whether or not an ad was available, so the bonus can be attempted
        // once per screen.
        ImageButton addCoinsButton = findViewById(R.id.add_coins_button);
        if (addCoinsButton != null) {
            addCoinsButton.setVisibility(View.INVISIBLE);
        }
    }

    public String readAssetText(String path) {
        try {
            InputStream is = getAssets().open(path);
            // The buffer is sized from available(), read in one call, and decoded with the
            // platform default charset; any exception yields "".
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (Exception e) {
            return "";
        }
    }
}
