/*
 * Runs the settings screen: it toggles stored game preferences, opens links and other screens, and
 * shows several overlay dialogs that come from ViewStubs and fade in and out. Each overlay has an
 * "Inflated" flag, so its stub is inflated only once, and an "Open" flag, which the back handler
 * reads to close the top overlay before leaving the screen. Server calls for statistics and
 * feedback go through apiProvider with Retrofit callbacks; each call shows a loading dialog and
 * every callback path dismisses it. The ad consent flow runs the Appodeal ConsentManager steps in
 * order (update info, load form, show form) and then re-initialises ads.
 */
package com.garbevan.artduel;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.garbevan.artduel.dbClasses.Achivments;
import com.garbevan.artduel.dbClasses.MessageUsInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.StatisticInfo;
import com.garbevan.artduel.dbClasses.StatisticResult;
import com.appodeal.ads.Appodeal;
import com.appodeal.consent.ConsentForm;
import com.appodeal.consent.ConsentInfoUpdateCallback;
import com.appodeal.consent.ConsentManager;
import com.appodeal.consent.ConsentManagerError;
import com.appodeal.consent.ConsentStatus;
import com.appodeal.consent.ConsentUpdateRequestParameters;
import com.appodeal.consent.OnConsentFormDismissedListener;
import com.appodeal.consent.OnConsentFormLoadFailureListener;
import com.appodeal.consent.OnConsentFormLoadSuccessListener;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.ImageLoader;

public class ActivitySettings extends BaseActivity {

    /**
     * Created in onCreate before any button can fire, so the statistics and feedback requests can
     * use it without a null check.
     */
    ApiProvider apiProvider;

    /**
     * Copies the text as plain-text clip data, with a fixed label, onto the system clipboard;
     * onUsernameClick uses it to copy the username shown in the statistics dialog.
     */
    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("name", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Loads the remote achievement images; onDestroy clears its cache.
     */
    ImageLoader imageLoader;
    /**
     * Each overlay has a pair of flags. "Inflated" blocks a second ViewStub.inflate, because a
     * stub removes itself from the layout after inflating and a second lookup of it finds nothing.
     * "Open" records whether the overlay is visible, so the back handler knows what to close.
     */
    Boolean statisticDialogOpen = false;
    Boolean statisticDialogInflated = false;
    Boolean limitAdDialogOpen = false;
    Boolean limitAdDialogInflated = false;
    Boolean gameSettingsDialogOpen = false;
    Boolean gameSettingsDialogInflated = false;
    /**
     * Times of the last accepted group-link click, read from SystemClock.elapsedRealtime. They
     * back a 2000 ms guard against double taps, and 0 lets the first click through.
     */
    private long lastOurGroupClickTime = 0;
    private long lastPictureGroupClickTime = 0;
    Boolean helpDialogOpen = false;
    Boolean helpDialogInflated = false;
    Boolean writeUsDialogOpen = false;
    Boolean writeUsDialogInflated = false;

    /**
     * Bound to the help dialog's questions button. It checks the network before firing a VIEW
     * intent, and a missing browser raises ActivityNotFoundException, which is caught so the
     * screen does not crash.
     */
    private void openQuestionsPage(View view) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        if (!AppUtils.checkNetworkOrShowError(ActivitySettings.this)) {
            return;
        }
        Uri address = Uri.parse("http://developer.example/Content/artduel_questions.html");

        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
        try {
            startActivity(openLinkIntent);
        } catch (ActivityNotFoundException ex) {

        }
    }

    /**
     * Registered in onCreate and tied to this activity's lifecycle. Back closes only one overlay
     * per press, in a fixed priority order: help, write-us, statistics, then game settings. With
     * none open it returns to the menu.
     */
    private void registerBackHandler() {
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
                // While the limit-ad flag is set, back is consumed and does nothing, so that
                // overlay can only be closed with its own buttons.
                if (limitAdDialogOpen) {
                    return;
                }
                // The flag is cleared here and again inside each Close method. Each Close method
                // returns early when its container is missing, so clearing it here first means the
                // next back press still moves on to the next overlay.
                if (helpDialogOpen) {
                    helpDialogOpen = false;
                    CloseHelpDialog(null);
                } else if (writeUsDialogOpen) {
                    writeUsDialogOpen = false;
                    CloseWriteUsDialog(null);
                } else if (statisticDialogOpen) {
                    statisticDialogOpen = false;
                    DialogStatisticClose(null);
                } else if (gameSettingsDialogOpen) {
                    gameSettingsDialogOpen = false;
                    DialogGameSettingsClose(null);
                } else {
                    // Passing null skips the tracking event, which has already been sent at the
                    // top of this handler.
                    LoadMenuActivity(null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Rebuilds the horizontal achievement strip from the server list. When no entry has
     * reward_taken equal to 1, a centred placeholder text is shown instead.
     */
    private void fillAchievementList(ArrayList<Achivments> achivments) {
        final HorizontalScrollView scrollView = findViewById(R.id.info_container_horizontal_view);

        // Deferred with post so the scroll view has been laid out and getWidth returns its real
        // width rather than 0.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int width = scrollView.getWidth();
                // Five slots fit across the visible width. For example, a width of 1000 px gives
                // 200 px per achievement and 600 px for the placeholder text.
                int itemwidth = width / 5;

                LinearLayout container = findViewById(R.id.info_container_horizontal);
                // Removing the old children lets the statistics request be repeated without adding
                // duplicate achievement views.
                if (container != null && container.getChildCount() > 0) {
                    container.removeAllViews();
                }
                if (container != null && achivments != null) {
                    // This only decides between the placeholder and the list; it stops at the
                    // first entry whose reward_taken is 1.
                    Boolean isNoAchivments = true;
                    for (Achivments a : achivments) {
                        if (a.reward_taken != 1) {
                            continue;
                        }
                        isNoAchivments = false;
                        break;
                    }
                    if(isNoAchivments){
                        // Min, max and current size are all the same dimen, so the auto-resize
                        // view keeps the placeholder text at one fixed size.
                        container.setGravity(Gravity.CENTER);
                        AutoResizeTextView emptyAchivmentsTextView = new AutoResizeTextView(ActivitySettings.this);
                        emptyAchivmentsTextView.setLayoutParams(new LinearLayout.LayoutParams(Math.round( 3 * itemwidth), ViewGroup.LayoutParams.MATCH_PARENT));
                        emptyAchivmentsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_12dp));
                        emptyAchivmentsTextView.setMaxTextSize(getResources().getDimension(R.dimen.sp_12dp));
                        emptyAchivmentsTextView.minTextSize = getResources().getDimension(R.dimen.sp_12dp);
                        emptyAchivmentsTextView.setGravity(Gravity.CENTER);
                        emptyAchivmentsTextView.setTextAutoSize("нет достижений");
                        emptyAchivmentsTextView.setTextColor(ContextCompat.getColor(ActivitySettings.this,R.color.gray_dark));
                        container.addView(emptyAchivmentsTextView);
                    }
                    else {
                        // Entries whose reward_taken is 0 are skipped; each remaining entry is
                        // inflated at itemwidth and added in list order.
                        for (Achivments a : achivments) {
                            if (a.reward_taken == 0) {
                                continue;
                            }
                            container.addView(inflateAchievementView(a, itemwidth));
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the write-us feedback. It stops early with no network or with an empty message, and
     * only then hides the keyboard and shows the loading dialog, so no dialog is left hanging when
     * a check fails.
     */
    private void sendMessage(String message, String fromMail) {

        if (!AppUtils.checkNetworkOrShowError(ActivitySettings.this)) {
            return;
        }
        if (message == null || message.isEmpty()) {
            AppUtils.showMessageDialog(ActivitySettings.this, "Вы не ввели текст вашего обращения");
            return;
        }
        // The e-mail is optional, so null becomes an empty string before it goes into the request
        // body.
        if (fromMail == null || fromMail.isEmpty()) {
            fromMail = "";
        }
        final EditText messageUsEditView = findViewById(R.id.statitstic_container_write_us_input);

        // The keyboard is hidden using the input field's window token; if the stub was never
        // inflated the field is null and this step is skipped.
        if (messageUsEditView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(messageUsEditView.getWindowToken(), 0);
        }

        AppUtils.showLoadingDialog(ActivitySettings.this);

        MessageUsInfo info = new MessageUsInfo();
        String password = AppUtils.getPassword(ActivitySettings.this);
        info.login = AppUtils.getUser(ActivitySettings.this);
        // Authentication is the md5 of the stored login joined directly with the stored password.
        // The statistics request builds the same value.
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(ActivitySettings.this);
        info.message = message;
        info.mail = fromMail;

        // Asynchronous call. Both callbacks dismiss the loading dialog first, so it closes on
        // network failure, HTTP error or a rejected request alike.
        apiProvider.getApi().MessageUs(info).enqueue(new Callback<SimpleResult>() {


            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {

                AppUtils.dismissLoadingDialog(ActivitySettings.this);
                AppUtils.showMessageDialog(ActivitySettings.this, "Ошибка соединения, попробуйте позднее");

            }

            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivitySettings.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivitySettings.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                // Boolean.TRUE.equals treats a null status the same as false, and then shows the
                // server's own message.
                if (!Boolean.TRUE.equals(response.body().status)) {
                    AppUtils.showMessageDialog(ActivitySettings.this, response.body().message);
                    return;
                }

                Toast.makeText(ActivitySettings.this, "Спасибо, ваше обращение будет рассмотрено администраторами игры", Toast.LENGTH_SHORT).show();
                // Only a successful send closes the write-us overlay; on any error it stays open
                // so the typed text is kept.
                CloseWriteUsDialog(null);
            }
        });

    }


    /**
     * Bound from the layout. It stores acceptance, closes the limit overlay and then
     * re-initialises Appodeal, so the SDK starts with the new consent value.
     */
    public void AcceptConsent(View view) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        AppUtils.setConsentAccepted(ActivitySettings.this, true);
        DialogLimitAdClose(null);
        AppUtils.initAppodeal(ActivitySettings.this);
    }

    /**
     * Reached from ShowLimitAdDialog. It runs only when the stored GDPR status is Obtained or
     * Required, the same condition under which ShowSettingsDialog shows the consent button.
     * Otherwise it returns without any message.
     */
    private void showConsentDialog() {
        if (!AppUtils.checkNetworkOrShowError(ActivitySettings.this)) {
            Toast.makeText(this, "Отсутствует интернет соединение.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppUtils.getGdprStatus(ActivitySettings.this) != ConsentStatus.Obtained && AppUtils.getGdprStatus(ActivitySettings.this) != ConsentStatus.Required) {
            return;
        }
        {

            // The loading dialog stays up for the whole chain, and each final callback (update
            // failure, form load failure, form dismissed) dismisses it.
            AppUtils.showLoadingDialog(ActivitySettings.this);
            // The ad key, the "Appodeal" name and the SDK version are passed with the boolean
            // false as the request parameters for this consent update.
            ConsentManager.requestConsentInfoUpdate(new ConsentUpdateRequestParameters(
                            ActivitySettings.this,
                            AppUtils.appodealKey,
                            false,
                            "Appodeal",
                            Appodeal.getVersion()),

                    new ConsentInfoUpdateCallback() {
                        @Override
                        public void onUpdated() {
                            ConsentStatus consentStatus = ConsentManager.getStatus();
                            // The status is saved right after the update, so it is stored even if
                            // the form then fails to load.
                            AppUtils.setGdprStatus(ActivitySettings.this, consentStatus.getStatusName());
                            // Consent info updated.
                            ConsentManager.load(ActivitySettings.this, new OnConsentFormLoadSuccessListener() {
                                @Override
                                public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                    // The form is shown only after both the info update and the
                                    // form load succeed. When the user dismisses it, the status is
                                    // read and saved again, and ads are re-initialised with it.
                                    consentForm.show(ActivitySettings.this, new OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(ConsentManagerError consentError) {
                                            AppUtils.dismissLoadingDialog(ActivitySettings.this);
                                            AppUtils.setGdprStatus(ActivitySettings.this, ConsentManager.getStatus().getStatusName());
                                            AppUtils.initAppodeal(ActivitySettings.this);
                                        }
                                    });
                                }
                            }, new OnConsentFormLoadFailureListener() {
                                @Override
                                public void onConsentFormLoadFailure(ConsentManagerError consentError) {
                                    AppUtils.dismissLoadingDialog(ActivitySettings.this);
                                }
                            });
                        }

                        // Error occurred while updating the consent info.
                        @Override
                        public void onFailed(ConsentManagerError consentError) {
                            AppUtils.dismissLoadingDialog(ActivitySettings.this);
                        }
                    });
        }
    }

    /**
     * Mirrors AcceptConsent but stores false, so the re-initialised Appodeal starts with consent
     * declined.
     */
    public void DeclineConsent(View view) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        AppUtils.setConsentAccepted(ActivitySettings.this, false);
        DialogLimitAdClose(null);
        AppUtils.initAppodeal(ActivitySettings.this);

    }

    /**
     * Inflates one achievement cell without a parent, then gives it a fixed width plus weight 1.
     * Clicking the cell's image shows the achievement's name and description in a message dialog.
     */
    private LinearLayout inflateAchievementView(Achivments achive, int itemwidth) {
        LinearLayout achievementView = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.view_achivment, null);

        // The weight of 1.0 lets cells share any spare room when fewer than five fill the strip.
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(itemwidth, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

        achievementView.setLayoutParams(itemLayoutParams);

        ImageButton reward_image_button = achievementView.findViewById(R.id.imageButtonAchiv);

        if (reward_image_button != null) {

            // A null image becomes "", so the startsWith check below cannot throw and the bundled
            // icon is used.
            if (achive.active_image == null) {
                achive.active_image = "";
            }
            // Only values starting with "http" are loaded remotely, with reward_default_icon shown
            // while loading; anything else shows art_default_icon.
            if (!achive.active_image.startsWith("http")) {
                reward_image_button.setImageResource(R.drawable.art_default_icon);
            } else {
                imageLoader.displayImage(achive.active_image, R.drawable.reward_default_icon, reward_image_button);
            }

            String description = achive.description;
            // A non-empty custom description replaces the standard one. The text is stored as a
            // view tag, so one shared listener shape can read it back on click.
            if (achive.description_custom != null && achive.description_custom.length() > 0) {
                description = achive.description_custom;
            }
            reward_image_button.setTag(R.id.view_achiv_name, achive.name + ". " + description);
            reward_image_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
                    AppUtils.showMessageDialog(ActivitySettings.this, (String) v.getTag(R.id.view_achiv_name));
                }
            });

        }
        return achievementView;
    }

    /**
     * Passes on the view that opened the help dialog, so CloseHelpDialog tracks the click only
     * when the dialog was opened by a real view.
     */
    private void onHelpCloseButton(View v, View view) {
        CloseHelpDialog(v);
    }

    private void onTutorialButton(View view) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        StartTutorial(null);
    }

    /**
     * Flips the stored chat-messaging preference, then reads it back to pick the button image, so
     * the icon always matches what was saved. The cast requires the caller to be an ImageButton.
     */
    public void ChatMessageClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        AppUtils.setChatMessaging(ActivitySettings.this, !AppUtils.isChatMessaging(ActivitySettings.this));
        ImageButton settingButton = ((ImageButton) v);
        settingButton.setImageResource(AppUtils.isChatMessaging(ActivitySettings.this) ? R.drawable.button_chat_message_on : R.drawable.button_chat_message_off);
    }

    /**
     * A null view marks a call from code (back handler, help close) rather than a tap, so no
     * tracking event is sent.
     */
    public void CloseHelpDialog(View v) {

        if (v != null) {
            AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        }
        final LinearLayout container = findViewById(R.id.help_dialog_container);
        // The container is found only after the stub has been inflated; if it never was, the
        // method returns and leaves the flag as it is.
        if (container == null) return;

        AppUtils.fadeOut(container);
        helpDialogOpen = false;
    }

    /**
     * Same pattern as CloseHelpDialog for the feedback overlay; sendMessage calls it with null
     * after a successful send.
     */
    public void CloseWriteUsDialog(View v) {

        if (v != null) {
            AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        }
        final LinearLayout container = findViewById(R.id.statitstic_container_write_us);
        if (container == null) return;

        AppUtils.fadeOut(container);
        writeUsDialogOpen = false;
    }


    /**
     * Same pattern for the game settings overlay; the back handler calls it with null.
     */
    public void DialogGameSettingsClose(View v) {

        if (v != null) {
            AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        }
        final LinearLayout container = findViewById(R.id.battle_settings_container);
        if (container == null) return;

        AppUtils.fadeOut(container);
        gameSettingsDialogOpen = false;
    }

    /**
     * Same pattern for the limit overlay; AcceptConsent, DeclineConsent and LimitCloseClick call
     * it with null.
     */
    public void DialogLimitAdClose(View v) {

        if (v != null) {
            AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        }
        final LinearLayout container = findViewById(R.id.limit_container);
        if (container == null) return;

        AppUtils.fadeOut(container);
        limitAdDialogOpen = false;
    }

    /**
     * Same pattern for the statistics overlay.
     */
    public void DialogStatisticClose(View v) {

        if (v != null) {
            AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        }
        final LinearLayout container = findViewById(R.id.statitstic_container);
        if (container == null) return;

        AppUtils.fadeOut(container);
        statisticDialogOpen = false;
    }

    /**
     * Opens the external group page at most once per 2000 ms. For example, a click at 10000 ms
     * sets the mark, a click at 11500 ms is ignored, and a click at 12000 ms passes because the
     * difference, 2000, is not less than 2000.
     */
    public void GoToOurGroupClick(View v) {
        if (SystemClock.elapsedRealtime() - lastOurGroupClickTime < 2000) {
            return;
        }
        lastOurGroupClickTime = SystemClock.elapsedRealtime();
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        // Unlike the help and policy links, this startActivity call has no
        // ActivityNotFoundException handling and no network check.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/public000000001"));
        startActivity(browserIntent);
    }

    /**
     * Same 2000 ms guard as GoToOurGroupClick, with its own timestamp so the two links do not
     * block each other.
     */
    public void GoToPictureGroupClick(View v) {
        if (SystemClock.elapsedRealtime() - lastPictureGroupClickTime < 2000) {
            return;
        }
        lastPictureGroupClickTime = SystemClock.elapsedRealtime();
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/public000000002"));
        startActivity(browserIntent);
    }

    public void LimitCloseClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        DialogLimitAdClose(null);
    }

    /**
     * Closes this screen before starting the account screen, so back from there does not return
     * here.
     */
    public void LoadAccountSettings(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        finish();
        Intent intent = new Intent(ActivitySettings.this, ActivityAccount.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

    }

    /**
     * Opens the current user's own gallery. The extra flags tell the gallery screen it was opened
     * from settings and not from the other entry points.
     */
    public void LoadGalleryActivity(View v) {

        if (v != null) {
            AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        }
        finish();
        Intent intent = new Intent(ActivitySettings.this, ActivityGallery.class);
        intent.putExtra("userId", AppUtils.getUserId(ActivitySettings.this));
        intent.putExtra("name", AppUtils.getUserName(ActivitySettings.this));
        intent.putExtra("isFromSettings", true);
        intent.putExtra("isFromRollStatistic", false);
        intent.putExtra("isFromSearch", false);
        intent.putExtra("isFromHistory", false);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    public void LoadMenuActivity(View v) {
        if (v != null) {
            AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        }
        finish();
        Intent intent = new Intent(ActivitySettings.this, ActivityMenu.class);
        // CLEAR_TOP with SINGLE_TOP reuses a menu activity already in the task instead of stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }


    public void LoadRatingActivity(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        finish();
        Intent intent = new Intent(ActivitySettings.this, ActivityRating.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

    }

    /**
     * Requests the current user's statistics and, on success, shows them in the statistics overlay
     * in a compact layout: the password row, the account block and the back button are hidden.
     */
    public void LoadStatisticClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        if (!AppUtils.checkNetworkOrShowError(ActivitySettings.this)) {
            return;
        }
        AppUtils.showLoadingDialog(ActivitySettings.this);

        StatisticInfo info = new StatisticInfo();
        String password = AppUtils.getPassword(ActivitySettings.this);
        info.login = AppUtils.getUser(ActivitySettings.this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(ActivitySettings.this);
        // Set to the caller's own id, so the server returns this user's statistics.
        info.user_statistic = AppUtils.getUserId(ActivitySettings.this);


        apiProvider.getApi().GetStatistic(info).enqueue(new Callback<StatisticResult>() {

            @Override
            public void onFailure(Call<StatisticResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivitySettings.this);
                AppUtils.showMessageDialog(ActivitySettings.this, "Ошибка соединения, попробуйте позднее");
            }

            @Override
            public void onResponse(Call<StatisticResult> call, Response<StatisticResult> response) {
                AppUtils.dismissLoadingDialog(ActivitySettings.this);

                if (response.isSuccessful()) {
                    final StatisticResult info = response.body();
                    if (info.status) {

                        // The overlay must be shown first, because its stub inflation creates the
                        // views that the findViewById calls below fill in.
                        ShowStatisticDialog(null);

                        AutoResizeTextView like_count_view = findViewById(R.id.counterCount);
                        if (like_count_view != null) {
                            like_count_view.setTextAutoSize(String.valueOf(info.like_count));
                        }

                        AutoResizeTextView levelCountView = findViewById(R.id.artists_stats_container_level_value);
                        if (levelCountView != null) {
                            levelCountView.setTextAutoSize(String.valueOf(info.user_level));
                        }

                        AutoResizeTextView picturesDraw_count_view = findViewById(R.id.picturesDraw_count);
                        if (picturesDraw_count_view != null) {
                            picturesDraw_count_view.setTextAutoSize(String.valueOf(info.drawed));
                        }
                        AutoResizeTextView pictureAnwsered_count = findViewById(R.id.pictureAnwsered_count);
                        if (pictureAnwsered_count != null) {
                            pictureAnwsered_count.setTextAutoSize(String.valueOf(info.answered));
                        }
                        AutoResizeTextView ratingStat_count = findViewById(R.id.ratingStat_count);
                        if (ratingStat_count != null) {
                            ratingStat_count.setTextAutoSize(String.valueOf(info.rating));
                        }
                        // The rating from the server is also saved locally, so other screens can
                        // read the latest value.
                        AppUtils.setUserRating(ActivitySettings.this,info.rating);

                        AutoResizeTextView username_view = findViewById(R.id.account_inf_name_label);
                        if (username_view != null) {
                            String username = info.username;
                            if (username != null && !username.isEmpty()) {
                                username_view.setTextAutoSize(String.valueOf(username));
                                // The username label becomes clickable only when a non-empty name
                                // arrived; clicking copies the name to the clipboard.
                                username_view.setOnClickListener(v -> onUsernameClick(info, v));
                            }
                        }

                        EditText passwordEditText = findViewById(R.id.account_inf_password_input);
                        if (passwordEditText != null) {
                            AutoResizeTextView passwordLabelEditText = findViewById(R.id.account_inf_password_label);
                            FrameLayout labelFrame = findViewById(R.id.account_inf_password_label_frame);
                            FrameLayout inputBkFrame = findViewById(R.id.item_panel_border_frame);

                            // The password field and its frames are removed with GONE, and the
                            // weight changes below resize the remaining rows to fill the freed
                            // space.
                            passwordEditText.setVisibility(View.GONE);
                            if (passwordLabelEditText != null) {
                                passwordLabelEditText.setVisibility(View.GONE);
                            }
                            if (labelFrame != null) {
                                labelFrame.setVisibility(View.GONE);
                            }
                            if (inputBkFrame != null) {
                                inputBkFrame.setVisibility(View.GONE);
                            }
                        }

                        LinearLayout statitstic_container_password_line = findViewById(R.id.statitstic_container_password);
                        if (statitstic_container_password_line != null) {
                            // A weight sum of 9 together with the 5.5 weight below gives the
                            // achievements area the larger share of the dialog.
                            statitstic_container_password_line.setWeightSum(9);
                        }
                        FrameLayout statitstic_container_achivments = findViewById(R.id.statitstic_container_achivments);
                        if (statitstic_container_achivments != null) {
                            statitstic_container_achivments.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    0, 5.5f));
                        }
                        LinearLayout openSettingsContainer = findViewById(R.id.account_container);
                        if (openSettingsContainer != null) {
                            openSettingsContainer.setVisibility(View.GONE);
                        }
                        // Filled last, because fillAchievementList posts its work until after the
                        // scroll view has its new size.
                        fillAchievementList(info.achivments);
                        ImageButton helpButton = findViewById(R.id.stinfo_container_button_back);
                        if (helpButton != null) {
                            helpButton.setVisibility(View.GONE);
                        }

                    } else {
                        AppUtils.showMessageDialog(ActivitySettings.this, info.message);
                    }
                } else {
                    AppUtils.showMessageDialog(ActivitySettings.this, "Ошибка соединения, попробуйте позднее");
                }
            }
        });

    }

    /**
     * Receives the result object captured when the label was bound, so it copies the name from
     * that response.
     */
    private void onUsernameClick(StatisticResult info, View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        copyToClipboard(info.username);
    }

    /**
     * Same pattern as openQuestionsPage for the policy page: network check, VIEW intent, and a
     * missing browser is caught.
     */
    public void PolicyClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        if (!AppUtils.checkNetworkOrShowError(ActivitySettings.this)) {
            return;
        }
        Uri address = Uri.parse("http://developer.example/Content/policyduel.html");

        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
        try {
            startActivity(openLinkIntent);
        } catch (ActivityNotFoundException ex) {

        }


    }

    /**
     * Flips the stored random-game preference and redraws the button from the saved value.
     */
    public void RandomClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        AppUtils.setRandomiseGame(ActivitySettings.this, !AppUtils.isRandomiseGame(ActivitySettings.this));
        ImageButton settingButton = ((ImageButton) v);
        settingButton.setImageResource(AppUtils.isRandomiseGame(ActivitySettings.this) ? R.drawable.button_randomgame_on : R.drawable.button_randomgame_off);
    }

    public void RateOurGameClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        if (!AppUtils.checkNetworkOrShowError(ActivitySettings.this)) {
            return;
        }
        // A market: URI for this app's store page; with no store app installed,
        // ActivityNotFoundException is caught.
        Uri address = Uri.parse("market://details?id=com.garbevan.artduel");

        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
        try {
            startActivity(openLinkIntent);
        } catch (ActivityNotFoundException ex) {

        }

    }

    /**
     * Flips the stored brush-display preference and redraws the button from the saved value.
     */
    public void SettingsBrushClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        AppUtils.setShowBrush(ActivitySettings.this, !AppUtils.isShowBrush(ActivitySettings.this));
        ImageButton settingButton = ((ImageButton) v);
        settingButton.setImageResource(AppUtils.isShowBrush(ActivitySettings.this) ? R.drawable.button_settings_brush_on : R.drawable.button_settings_brush_off);
    }

    /**
     * Shows the help overlay. The stub is inflated once; the button listeners are bound again on
     * every open, and since setOnClickListener replaces the old listener, repeat opens do not
     * stack handlers.
     */
    public void ShowHelpDialog(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        if (!helpDialogInflated) {
            helpDialogInflated = true;
            ViewStub stub = findViewById(R.id.help_dialog_stub);
            stub.inflate();
        }

        LinearLayout container = findViewById(R.id.help_dialog_container);
        if (container == null) return;


        ImageButton closeButton = container.findViewById(R.id.help_button_close);
        if (closeButton != null) {
            // Captures v, the view that opened this dialog, so the close click is tracked when the
            // dialog was opened by a tap.
            closeButton.setOnClickListener(view -> onHelpCloseButton(v, view));
        }
        ImageButton tutorialButton = container.findViewById(R.id.help_button_tutorial);
        if (tutorialButton != null) {
            tutorialButton.setOnClickListener(view -> onTutorialButton(view));
        }
        ImageButton questionsButton = container.findViewById(R.id.help_button_questions);
        if (questionsButton != null) {
            questionsButton.setOnClickListener(view -> openQuestionsPage(view));
        }

        AppUtils.fadeIn(container);
        helpDialogOpen = true;
    }

    public void ShowLimitAdDialog(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        showConsentDialog();
    }

    /**
     * Shows the settings overlay and sets each toggle's image from stored preferences on every
     * open, so the icons match values changed elsewhere.
     */
    public void ShowSettingsDialog(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        if (!gameSettingsDialogInflated) {
            gameSettingsDialogInflated = true;
            ViewStub stub = findViewById(R.id.settings_dialog_stub);
            stub.inflate();
        }

        LinearLayout container = findViewById(R.id.battle_settings_container);
        if (container == null) return;

        ImageButton soundButton = container.findViewById(R.id.settings_button_sound);
        if (soundButton != null) {
            soundButton.setImageResource(AppUtils.isSounded(ActivitySettings.this) ? R.drawable.button_animated_soundon : R.drawable.button_animated_soundoff);
        }
        ImageButton randomizeButton = container.findViewById(R.id.settings_button_randomize);
        if (randomizeButton != null) {
            randomizeButton.setImageResource(AppUtils.isRandomiseGame(ActivitySettings.this) ? R.drawable.button_randomgame_on : R.drawable.button_randomgame_off);
        }
        ImageButton push_button_sound = container.findViewById(R.id.push_button_sound);
        if (push_button_sound != null) {
            push_button_sound.setImageResource(AppUtils.isSoundPush(ActivitySettings.this) ? R.drawable.button_push_sound_on : R.drawable.button_push_sound_off);
        }
        ImageButton settings_button_brush = container.findViewById(R.id.settings_button_brush);
        if (settings_button_brush != null) {
            settings_button_brush.setImageResource(AppUtils.isShowBrush(ActivitySettings.this) ? R.drawable.button_settings_brush_on : R.drawable.button_settings_brush_off);
        }
        ImageButton chat_message_button = container.findViewById(R.id.chat_message_button);
        if (chat_message_button != null) {
            chat_message_button.setImageResource(AppUtils.isChatMessaging(ActivitySettings.this) ? R.drawable.button_chat_message_on : R.drawable.button_chat_message_off);
        }

        // The consent button and its frame are hidden unless the status is Obtained or Required,
        // the only states in which showConsentDialog would do anything.
        ConsentStatus consentStatus = AppUtils.getGdprStatus(ActivitySettings.this);
        if (consentStatus != ConsentStatus.Obtained && consentStatus != ConsentStatus.Required) {
            ImageButton consentButton = container.findViewById(R.id.help_portrait_contact_button);
            if (consentButton != null) {
                consentButton.setVisibility(View.GONE);
            }
            FrameLayout containerFrame = container.findViewById(R.id.settings_dialog_container_frame_contacts);
            if (containerFrame != null) {
                containerFrame.setVisibility(View.GONE);
            }
        }

        AppUtils.fadeIn(container);
        gameSettingsDialogOpen = true;
    }

    /**
     * Sends no tracking event because LoadStatisticClick calls it with null after a server
     * response.
     */
    public void ShowStatisticDialog(View v) {

        // The flag is set before the stub lookup, so a missing stub is not looked up again on
        // later calls.
        if (!statisticDialogInflated) {
            statisticDialogInflated = true;

            ViewStub stub = findViewById(R.id.statitstic_dialog_stub);
            if (stub == null) return;

            stub.inflate();
        }

        LinearLayout container = findViewById(R.id.statitstic_container);
        if (container == null) return;

        AppUtils.fadeIn(container);
        statisticDialogOpen = true;
    }

    /**
     * Shows the feedback overlay; its stub is inflated on the first open only, and the fields keep
     * their text between opens.
     */
    public void ShowWriteUsDialog(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        if (!writeUsDialogInflated) {
            writeUsDialogInflated = true;

            ViewStub stub = findViewById(R.id.statitstic_dialog_write_us_stub);
            stub.inflate();
        }

        LinearLayout container = findViewById(R.id.statitstic_container_write_us);
        if (container == null) return;

        AppUtils.fadeIn(container);
        writeUsDialogOpen = true;
    }

    /**
     * The current value is read before the change, and the image is then picked from a fresh read
     * of the stored value.
     */
    public void SoundClick(View v) {

        boolean soundSet = AppUtils.isSounded(ActivitySettings.this);
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        AppUtils.setSounded(ActivitySettings.this, !soundSet);

        ImageButton soundButton = ((ImageButton) v);
        soundButton.setImageResource(AppUtils.isSounded(ActivitySettings.this) ? R.drawable.button_animated_soundon : R.drawable.button_animated_soundoff);
    }

    public void SoundPushClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        AppUtils.setSoundPush(ActivitySettings.this, !AppUtils.isSoundPush(ActivitySettings.this));
        ImageButton soundButton = ((ImageButton) v);
        soundButton.setImageResource(AppUtils.isSoundPush(ActivitySettings.this) ? R.drawable.button_push_sound_on : R.drawable.button_push_sound_off);
    }

    /**
     * Closes settings and starts the word screen in tutorial mode with practice extras, a fixed
     * game 1 and round 1.
     */
    public void StartTutorial(View v) {

        finish();

        // A static flag set before the launch; the tutorial screens read it, and it stays set
        // after this activity has finished.
        AppUtils.isTutorialMode = true;
        Intent intent = new Intent(ActivitySettings.this, ActivityWord.class);
        intent.putExtra("game_id", 1);
        intent.putExtra("game_round", 1);
        intent.putExtra("isBlocked", false);
        intent.putExtra("is_pratice", true);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    /**
     * Reads both input fields. A field that was never inflated gives "", which sendMessage then
     * rejects as an empty message.
     */
    public void WriteMessageClick(View v) {
        AppUtils.trackEventIfEnabled(ActivitySettings.this,"button_click");
        EditText messageUsEditView = findViewById(R.id.statitstic_container_write_us_input);
        String message = messageUsEditView != null ? messageUsEditView.getText().toString() : "";
        EditText messageUsFromMailEditView = findViewById(R.id.statitstic_container_write_us_from_mail);
        String messageUsFromMail = messageUsFromMailEditView != null ? messageUsFromMailEditView.getText().toString() : "";
        sendMessage(message, messageUsFromMail);
    }

    /**
     * Sets up the screen: API provider, layout, back handling, image loader and banner hiding,
     * then conditional UI changes based on static and stored flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiProvider = new ApiProvider();

        setContentView(R.layout.control_menu_layout);
        // Registered once here, so a single callback covers the whole activity lifecycle.
        registerBackHandler();

        imageLoader = new ImageLoader(this);
        // Both banner types are hidden so no ad covers this screen.
        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
        AppUtils.isMenuShown = false;
        // The rate button is hidden once the static isRated flag is set.
        if (AppUtils.isRated) {
            ImageButton rate_button = findViewById(R.id.rate_button);
            if (rate_button != null) {
                rate_button.setVisibility(View.GONE);
            }
        }
        // The introduction message is shown only when consumeFirstSettingsFlag returns true.
        if (AppUtils.consumeFirstSettingsFlag(ActivitySettings.this)) {
            AppUtils.showMessageDialog(ActivitySettings.this,
                    "В данном окне вы можете найти дополнительные функции игры, изменить настройки, найти контакты для связи, оценить игру и т.д.");

        }

    }

    /**
     * Releases the root layout through the App class, recycles views and clears the image cache.
     * The try block keeps a failure in any of these steps from escaping onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            App app = (App) getApplication();
            app.releaseView(findViewById(R.id.control_menu_main_layout));
            AppUtils.recycleActivityViews(ActivitySettings.this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Only calls the superclass; no dialog or preference state is refreshed on resume, so open
     * overlays keep their last content.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Only calls the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Only calls the superclass; network callbacks that arrive after stop still update this
     * activity's views.
     */
    @Override
    public void onStop() {
        super.onStop();

    }

}
