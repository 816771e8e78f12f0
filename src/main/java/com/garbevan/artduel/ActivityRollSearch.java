/*
 * Lets the user search drawings by a word of at least three characters and lists the matches as
 * ranked cells; tapping a cell opens the picture, the artist's statistics panel, or from that
 * panel the artist's gallery. onCreate reads isFromMenu and searchWord from the intent and posts
 * restoreSearchResults, which either redraws AppUtils.lastSearchResult or reruns SearchClick.
 * SearchClick sends a SearchRoll request and handles the reply on a worker thread, storing it in
 * rollSearchResult and the static cache; buildRollList then draws it on the UI thread. The
 * statistics panel is inflated once from a ViewStub and filled by openStatistic; when it closes,
 * an edited note is sent with sendUserNote. Every navigation finishes this activity first,
 * forwards searchWord, and is blocked after the first by isNavigating.
 */
package com.garbevan.artduel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.garbevan.artduel.dbClasses.Achivments;
import com.garbevan.artduel.dbClasses.RollSearchResult;
import com.garbevan.artduel.dbClasses.SearchUserInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.StatisticInfo;
import com.garbevan.artduel.dbClasses.StatisticResult;
import com.garbevan.artduel.dbClasses.UserNoteInfo;
import com.appodeal.ads.Appodeal;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.DateUtils;
import upload.ImageLoader;

public class ActivityRollSearch extends BaseActivity {
    /**
     * Holds the latest successful search reply; buildRollList reads its roll and userNames lists
     * without null checks, so it must be set before that method runs.
     */
    RollSearchResult rollSearchResult = null;
    /**
     * Set by openPicture, onGalleryClick and LoadRollActivity just before they leave and never
     * reset in this class, so only the first navigation of this instance goes through.
     */
    Boolean isNavigating = false;
    /**
     * Prototype canvas taken from the layout; createRollCell clones it so each thumbnail is drawn
     * on its own canvas.
     */
    private CanvasView canvasTemplate;
    /**
     * Stays false when the intent has no extras, but defaults to true when extras exist without
     * the key; while true, restoreSearchResults never reuses the cached result.
     */
    Boolean isFromMenu = false;
    /**
     * Word of the current search; SearchClick sets it before sending, the reply is stamped with
     * it, and every outgoing intent carries it.
     */
    String searchWord = "";
    /**
     * Time of the last accepted LoadRollActivity call, in elapsedRealtime milliseconds, used for
     * its 2000 ms debounce.
     */
    private long lastClickTime = 0;

    /**
     * Body of the last successful GetStatistic reply; DialogStatisticClose, onGalleryClick and
     * copyUsername read the opponent id, note and username from it.
     */
    StatisticResult statisticResult;
    /**
     * True while the statistics panel is visible; the back handler uses it to close the panel
     * instead of leaving the screen.
     */
    Boolean isStatisticShown = false;
    /**
     * Guards the one-time ViewStub inflation in ShowStatisticDialog.
     */
    Boolean isStatisticInflated = false;
    ApiProvider apiProvider;
    PictureLoader pictureLoader;
    ImageLoader imageLoader;

    /**
     * Hides the soft keyboard through the window token of the focused view; if nothing has focus,
     * it does nothing.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Saves the note the user wrote about another player. It returns at once when
     * AppUtils.checkNetworkOrShowError reports false.
     */
    private void sendUserNote(int opponentId, String userNote) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        UserNoteInfo userNoteInfo = new UserNoteInfo();
        String password = AppUtils.getPassword(this);
        userNoteInfo.login = AppUtils.getUser(this);
        // Requests authenticate with the MD5 of the login followed directly by the password; for
        // example, login "ann" and password "x1" hash the string "annx1". SearchClick and
        // openStatistic build the same value.
        userNoteInfo.md5 = AppUtils.md5(userNoteInfo.login + password);
        userNoteInfo.user_id = AppUtils.getUserId(this);
        userNoteInfo.opponent_id = opponentId;
        userNoteInfo.note_text = userNote;
        // Fire and forget: both callbacks are empty, so neither success nor failure is shown, and
        // statisticResult.user_note keeps the text it was loaded with.
        apiProvider.getApi().SaveUserNote(userNoteInfo).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * Rebuilds the result list from rollSearchResult, one cell per roll entry ranked from 1,
     * followed by a small spacer. It needs the scroll view to be laid out already, which is why
     * onCreate posts restoreSearchResults instead of calling it directly.
     */
    private void buildRollList() {
        LinearLayout rollArray = findViewById(R.id.roll_array);
        if (rollArray == null) {
            return;
        }
        rollArray.removeAllViews();

        if (rollArray.getChildCount() > 0) {
            return;
        }

        ScrollView scrollviewmain = findViewById(R.id.scrollviewmain);
        if (scrollviewmain == null) {
            return;
        }
        // Each row is a fraction of the visible scroll height, so about 6.5 rows fit on screen;
        // for example, a height of 1300 px gives 200 px rows. A scroll view not yet measured gives
        // rows of height 0.
        int height = (int) (scrollviewmain.getHeight() / 6.5);

        for (int j = 0; j < rollSearchResult.roll.size(); j++) {
            String userName = "";
            // Scans all userNames for the entry's author. When several entries match, the last one
            // wins; when none match, the cell shows an empty name.
            for (int i = 0; i < rollSearchResult.userNames.size(); i++) {
                if (rollSearchResult.userNames.get(i).user_id == rollSearchResult.roll.get(j).user_id) {
                    userName = rollSearchResult.userNames.get(i).name;
                }
            }

            rollArray.addView(createRollCell(
                    rollSearchResult.roll.get(j).user_id,
                    rollSearchResult.roll.get(j).picture,
                    height,
                    j + 1,
                    rollSearchResult.roll.get(j).word,
                    rollSearchResult.roll.get(j).like_count,
                    rollSearchResult.roll.get(j).id,
                    userName
            ));
        }

        FrameLayout space = new FrameLayout(this);
        // Bottom padding of 5% of a row, rounded; a 200 px row gives a 10 px spacer.
        space.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.round(height * 0.05)));
        rollArray.addView(space);
    }

    /**
     * Builds one achievement icon of the given width with weight 1. If the layout has no button,
     * the bare cell is returned without image or click handling.
     */
    private LinearLayout createAchievementCell(Achivments achivment, int width) {
        LinearLayout llAch = (LinearLayout) getLayoutInflater().inflate(R.layout.view_achivment, null);
        llAch.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        ImageButton btn = llAch.findViewById(R.id.imageButtonAchiv);
        if (btn == null) {
            return llAch;
        }

        // Sets a null image to "" so that startsWith can run. Only values starting with "http" are
        // loaded, with ch2 as placeholder; anything else shows the m_down resource.
        if (achivment.active_image == null) {
            achivment.active_image = "";
        }

        if (achivment.active_image.startsWith("http")) {
            imageLoader.displayImage(achivment.active_image, R.drawable.ch2, btn);
        } else {
            btn.setImageResource(R.drawable.m_down);
        }

        String text = achivment.description;
        if (achivment.description_custom != null && achivment.description_custom.length() > 0) {
            text = achivment.description_custom;
        }
        // The click text is stored on the button as "name. description", using description_custom
        // when it is non-empty. For example, name "Artist" with custom text "Draw 10" gives
        // "Artist. Draw 10". onAchievementClick shows this text.
        btn.setTag(R.id.iAchievement_Txt, achivment.name + ". " + text);
        btn.setOnClickListener(this::onAchievementClick);
        return llAch;
    }

    /**
     * Inflates one result row: the 1-based rank, the thumbnail, the artist name, the word and the
     * like count. The picture, word and like count all open the picture, and the name opens the
     * artist's statistics.
     */
    private LinearLayout createRollCell(int userId, String url, int height, int index, String word, int likeCount, int pictureId, String user_name) {
        LinearLayout rollCell = (LinearLayout) getLayoutInflater().inflate(R.layout.single_roll_cell, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Margins are raw pixels (10 on left, top and right), not dp.
        lParams.setMargins(10, 10, 10, 0);
        rollCell.setLayoutParams(lParams);

        AutoResizeTextView rankText = rollCell.findViewById(R.id.txtRollRank);
        if (rankText != null) {
            rankText.setTextAutoSize(String.valueOf(index));
        }

        try {
            // Each cell gets its own reset clone of canvasTemplate for pictureLoader to draw into.
            // If cloning throws, the cell keeps its layout image and has no picture click
            // listener.
            CanvasView thumbCanvas = (CanvasView) canvasTemplate.clone();
            thumbCanvas.reset();
            ImageButton picture = rollCell.findViewById(R.id.imgPicture);
            if (picture != null) {
                pictureLoader.loadInto(url, R.drawable.ch2, picture, thumbCanvas);
                // The picture id is also kept as a view tag under the spnStatWidth key.
                picture.setTag(R.id.spnStatWidth, pictureId);
                picture.setOnClickListener(v -> onPictureClick(pictureId, v));
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        AutoResizeTextView tvArtistName = rollCell.findViewById(R.id.txtArtistName);
        if (tvArtistName != null) {
            tvArtistName.setTextAutoSize(user_name);
            tvArtistName.setOnClickListener(v -> onUserClick(userId, v));
        }
        AutoResizeTextView tvPuzzle = rollCell.findViewById(R.id.txtPuzzle);
        if (tvPuzzle != null) {
            tvPuzzle.setTextAutoSize("Слово: " + word);
            tvPuzzle.setOnClickListener(v -> onWordClick(pictureId, v));
        }

        AutoResizeTextView tvLikes = rollCell.findViewById(R.id.txtLikes);
        if (tvLikes != null) {
            tvLikes.setTextAutoSize(String.valueOf(likeCount));
            tvLikes.setOnClickListener(v -> onCountClick(pictureId, v));
        }
        return rollCell;
    }

    /**
     * Fills the achievement strip of the statistics panel. It runs posted, so the scroll view
     * width is known; each icon is a fifth of it, e.g. 500 px gives 100 px icons. Old children are
     * removed first, so reopening the panel does not stack icons.
     */
    private void fillAchievements(HorizontalScrollView hsvUserAchievements, ArrayList<Achivments> achivments) {
        int width = hsvUserAchievements.getWidth() / 5;
        LinearLayout llAchievements = findViewById(R.id.linearLayoutAchiv);
        if (llAchievements != null && llAchievements.getChildCount() > 0) {
            llAchievements.removeAllViews();
        }

        if (llAchievements == null || achivments == null) {
            return;
        }

        // The placeholder text is shown unless at least one entry has reward_taken equal to 1.
        // Otherwise the cells include every entry whose reward_taken is not 0.
        boolean hasAchievements = false;
        for (Achivments achivment : achivments) {
            if (achivment.reward_taken == 1) {
                hasAchievements = true;
                break;
            }
        }
        if (!hasAchievements) {
            llAchievements.setGravity(Gravity.CENTER);
            AutoResizeTextView text = new AutoResizeTextView(this);
            // The placeholder spans three icon widths (300 px for a 500 px strip). Its minimum and
            // maximum text sizes are both ap_font, so auto-sizing cannot change the font.
            text.setLayoutParams(new LinearLayout.LayoutParams(
                    Math.round(width * 3),
                    LinearLayout.LayoutParams.MATCH_PARENT));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ap_font));
            text.setMaxTextSize(getResources().getDimension(R.dimen.ap_font));
            text.minTextSize = getResources().getDimension(R.dimen.ap_font);
            text.setGravity(Gravity.CENTER);
            text.setTextAutoSize("нет достижений");
            text.setTextColor(ContextCompat.getColor(ActivityRollSearch.this, R.color.colorWhite));
            llAchievements.addView(text);
        } else {
            for (Achivments achivment : achivments) {
                if (achivment.reward_taken == 0) {
                    continue;
                }
                llAchievements.addView(createAchievementCell(achivment, width));
            }
        }
    }

    private void onAchievementClick(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Shows the "name. description" text that createAchievementCell stored in the tag.
        AppUtils.showMessageDialog(this, (String) v.getTag(R.id.iAchievement_Txt));
    }

    private void onPictureClick(int pictureId, View v) {
        openPicture(pictureId);
    }

    /**
     * An artist-name tap opens that user's statistics, which needs the network; the other cell
     * taps open the picture screen.
     */
    private void onUserClick(int userId, View v) {
        openStatistic(userId);
    }

    private void onWordClick(int pictureId, View v) {
        openPicture(pictureId);
    }

    private void onCountClick(int pictureId, View v) {
        openPicture(pictureId);
    }

    /**
     * Registers an enabled back callback that replaces the default finish. Back closes the
     * statistics panel if it is open; otherwise it goes to ActivityRoll.
     */
    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The event is tracked here, and both calls below get a null view, so their own
                // tracking is skipped and one press counts once.
                AppUtils.trackEventIfEnabled(ActivityRollSearch.this, "button_click");
                hideKeyboard();

                if (isStatisticShown) {
                    isStatisticShown = false;
                    DialogStatisticClose(null);
                } else {
                    LoadRollActivity(null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Defers filling until the strip has been laid out, because fillAchievements divides its
     * measured width.
     */
    private void showAchievements(ArrayList<Achivments> achivments) {
        HorizontalScrollView hsvUserAchievements = findViewById(R.id.scrollViewAchiv);
        if (hsvUserAchievements != null) {
            hsvUserAchievements.post(() -> fillAchievements(hsvUserAchievements, achivments));
        }
    }

    private void configureWindow() {
        // Requests hardware acceleration for the window; canvasTemplate is separately switched to
        // a software layer in onCreate.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
    }

    /**
     * Opens the picture screen for one result. The isNavigating guard drops repeated taps. Image
     * loading is paused before this activity finishes and ActivityPicture starts.
     */
    public void openPicture(int pictureId) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        hideKeyboard();
        AppUtils.trackEventIfEnabled(this, "button_click");

        if (pictureLoader != null) {
            pictureLoader.pause();
        }

        Intent intent = new Intent(getApplicationContext(), ActivityPicture.class);
        ActivityRollSearch.this.finish();
        // Clears the shared pendingPicture before leaving; the extras mark the source as the roll
        // search and carry the picture id and searchWord.
        AppUtils.pendingPicture = null;
        intent.putExtra("isFromRollSearch", true);
        intent.putExtra("isFromRoll", false);
        intent.putExtra("isFromGallery", false);
        intent.putExtra("isFromEvent", false);
        intent.putExtra("pictureId", pictureId);
        intent.putExtra("isGalleryFromSettings", false);
        intent.putExtra("searchWord", searchWord);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Fetches statistics for the given user and shows them in the panel. The loading dialog is
     * dismissed on every reply path.
     */
    public void openStatistic(int user_for_statistic) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.showLoadingDialog(this);
        StatisticInfo statisticInfo = new StatisticInfo();
        String password = AppUtils.getPassword(this);
        statisticInfo.login = AppUtils.getUser(this);
        statisticInfo.md5 = AppUtils.md5(statisticInfo.login + password);
        statisticInfo.user_id = AppUtils.getUserId(this);
        statisticInfo.user_statistic = user_for_statistic;

        Call<StatisticResult> call = apiProvider.getApi().GetStatistic(statisticInfo);
        call.enqueue(new Callback<StatisticResult>() {
            @Override
            public void onResponse(Call<StatisticResult> call, Response<StatisticResult> response) {

                AppUtils.dismissLoadingDialog(ActivityRollSearch.this);
                // A non-2xx reply shows a connection error. A null body returns silently. status
                // false shows the server's message.
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityRollSearch.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                statisticResult = response.body();
                if (statisticResult == null || !statisticResult.status) {
                    if (statisticResult != null) {
                        AppUtils.showMessageDialog(ActivityRollSearch.this, statisticResult.message);
                    }
                    return;
                }

                // This must come before the lookups below: the panel views exist only once the
                // ViewStub is inflated, so on the first open earlier lookups would return null.
                ShowStatisticDialog(null);

                AutoResizeTextView likes = findViewById(R.id.textViewLikeCount);
                if (likes != null) {
                    likes.setTextAutoSize(String.valueOf(statisticResult.like_count));
                }
                AutoResizeTextView artistLevel = findViewById(R.id.textViewLevel);
                if (artistLevel != null) {
                    artistLevel.setTextAutoSize(String.valueOf(statisticResult.user_level));
                }
                AutoResizeTextView tvDrawCount = findViewById(R.id.textViewDrawInfo);
                if (tvDrawCount != null) {
                    tvDrawCount.setTextAutoSize(String.valueOf(statisticResult.drawed));
                }

                AutoResizeTextView tvAnswerCount = findViewById(R.id.textViewAnswerCount);
                if (tvAnswerCount != null) {
                    tvAnswerCount.setTextAutoSize(String.valueOf(statisticResult.answered));
                }
                AutoResizeTextView tvArtistRating = findViewById(R.id.textViewRatingCount);
                if (tvArtistRating != null) {
                    tvArtistRating.setTextAutoSize(String.valueOf(statisticResult.rating));
                }
                AutoResizeTextView txtArtistUserName = findViewById(R.id.textViewUserName);
                if (txtArtistUserName != null) {
                    // The copy-on-tap listener is attached only when a username exists.
                    if (statisticResult.username != null && !statisticResult.username.isEmpty()) {
                        txtArtistUserName.setTextAutoSize(statisticResult.username);
                        txtArtistUserName.setOnClickListener(v -> copyUsername(v));
                    }
                }

                AutoResizeTextView tvLastActive = findViewById(R.id.textviewLastDate);
                if (tvLastActive != null) {
                    // A null last_date shows "unknown"; otherwise DateUtils formats it. When the
                    // requested user is the viewer, the text is then overwritten with "now".
                    if (statisticResult.last_date == null) {
                        tvLastActive.setTextAutoSize("Последняя активность: неизвестно");
                    } else {
                        tvLastActive.setTextAutoSize(" Последняя активность: " + DateUtils.formatDate(statisticResult.last_date));
                    }
                    if (user_for_statistic == statisticInfo.user_id) {
                        tvLastActive.setTextAutoSize("Последняя активность: сейчас");
                    }
                }

                EditText etUserNote = findViewById(R.id.editTextNote);
                if (etUserNote != null) {
                    AutoResizeTextView tvUserNote = findViewById(R.id.textViewNote);
                    FrameLayout flUserNoteMore = findViewById(R.id.frameLayoutTopBorderNote);
                    FrameLayout flUserNoteLess = findViewById(R.id.frameLayoutBottomBorderNote);

                    // The note editor and its borders appear only for another user's profile. A
                    // null note is shown as "", matching how DialogStatisticClose compares it, so
                    // an untouched empty note is not resent.
                    if (user_for_statistic != statisticInfo.user_id) {
                        etUserNote.setVisibility(View.VISIBLE);
                        etUserNote.setText(statisticResult.user_note != null ? statisticResult.user_note : "");
                        if (tvUserNote != null) {
                            tvUserNote.setVisibility(View.VISIBLE);
                        }
                        if (flUserNoteMore != null) {
                            flUserNoteMore.setVisibility(View.VISIBLE);
                        }
                        if (flUserNoteLess != null) {
                            flUserNoteLess.setVisibility(View.VISIBLE);
                        }
                    } else {
                        etUserNote.setVisibility(View.GONE);
                        if (tvUserNote != null) {
                            tvUserNote.setVisibility(View.GONE);
                        }
                        if (flUserNoteMore != null) {
                            flUserNoteMore.setVisibility(View.GONE);
                        }
                        if (flUserNoteLess != null) {
                            flUserNoteLess.setVisibility(View.GONE);
                        }
                    }
                }
                LinearLayout llNoteButtons = findViewById(R.id.linearLayoutOkButtons);
                if (llNoteButtons != null) {
                    // The button row's weight sum shrinks from 13.2 to 9.8 for the viewer's own
                    // profile, where the gallery button below is hidden.
                    if (user_for_statistic == statisticInfo.user_id) {
                        llNoteButtons.setWeightSum(9.8f);
                    } else {
                        llNoteButtons.setWeightSum(13.2f);
                    }
                }
                ImageButton btStatGallery = findViewById(R.id.buttonGallery);
                if (btStatGallery != null) {
                    if (user_for_statistic == statisticInfo.user_id) {
                        btStatGallery.setVisibility(View.GONE);
                    } else {
                        btStatGallery.setVisibility(View.VISIBLE);
                        // The gallery listener is bound with this user's id, so the button opens
                        // the gallery of whoever the panel shows.
                        btStatGallery.setOnClickListener(v -> onGalleryClick(user_for_statistic, v));
                    }
                }
                showAchievements(statisticResult.achivments);
            }

            @Override
            public void onFailure(Call<StatisticResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRollSearch.this);
                AppUtils.showMessageDialog(ActivityRollSearch.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Hides both the top and bottom Appodeal banners for this screen.
     */
    public void hideAds() {
        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
    }

    /**
     * Opens the shown user's gallery, passing statisticResult.username as the name and searchWord
     * for the way back. It is guarded by isNavigating like the other exits.
     */
    private void onGalleryClick(int user_for_statistic, View v) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        AppUtils.trackEventIfEnabled(this, "button_click");
        ActivityRollSearch.this.finish();
        Intent intentGallery;
        intentGallery = new Intent(ActivityRollSearch.this, ActivityGallery.class);
        intentGallery.putExtra("userId", user_for_statistic);
        intentGallery.putExtra("name", statisticResult.username);
        intentGallery.putExtra("isFromSettings", false);
        intentGallery.putExtra("isFromRollStatistic", false);
        intentGallery.putExtra("isEvent", false);
        intentGallery.putExtra("isFromRollSearchGallery", true);
        intentGallery.putExtra("searchWord", searchWord);

        startActivity(intentGallery);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Reachable only from the username view, which gets this listener only when the username is
     * non-empty.
     */
    private void copyUsername(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        copyToClipboard(statisticResult.username);
    }

    /**
     * Closes the statistics panel. A null view means the back handler called it, so tracking is
     * skipped. If the panel was never inflated, it returns without changing anything.
     */
    public void DialogStatisticClose(View v) {
        if (v != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        LinearLayout llStatisticBkg = findViewById(R.id.linearLayoutStatisticDialog);
        if (llStatisticBkg == null) {
            return;
        }

        EditText etUserNote = findViewById(R.id.editTextNote);
        // The note is sent only for another user's profile and only when the text differs from the
        // loaded note. A null loaded note counts as "", so a null note with an empty field sends
        // nothing.
        if (etUserNote != null && statisticResult != null && statisticResult.opponent_id != AppUtils.getUserId(this)) {
            String userNote = etUserNote.getText().toString();
            String oldNote = statisticResult.user_note == null ? "" : statisticResult.user_note;
            if (!oldNote.equals(userNote)) {
                sendUserNote(statisticResult.opponent_id, userNote);
            }
        }
        hideKeyboard();
        AppUtils.fadeOut(llStatisticBkg);
        isStatisticShown = false;
    }

    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the text as plain text labelled "name".
        ClipData clip = ClipData.newPlainText("name", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Runs posted from onCreate. It redraws the cached result without a request when isFromMenu is
     * false and the cache's word equals a non-empty searchWord. Otherwise a non-empty word is
     * searched again, and an empty word leaves the list blank.
     */
    public void restoreSearchResults() {
        // Reuse the cached result when returning with the same search word
        if (!isFromMenu && AppUtils.lastSearchResult != null && !searchWord.equals("") && AppUtils.lastSearchResult.word.equals(searchWord)) {
            rollSearchResult = AppUtils.lastSearchResult;
            buildRollList();
            EditText etSearchPhrase = findViewById(R.id.etSearchPhrase);
            if (etSearchPhrase != null) {
                etSearchPhrase.setText(searchWord);
            }
        } else {
            if (!searchWord.equals("")) {
                EditText etSearchPhrase = findViewById(R.id.etSearchPhrase);
                if (etSearchPhrase != null) {
                    // SearchClick reads the word from this field, so the text must be set before
                    // it is called.
                    etSearchPhrase.setText(searchWord);
                }
                SearchClick(null);
            }
        }
    }

    /**
     * Leaves for ActivityRoll. isNavigating is set before the debounce check, so a call rejected
     * by the 2000 ms window also blocks later navigation.
     */
    public void LoadRollActivity(View v) {

        if (isNavigating) {
            return;
        }
        isNavigating = true;
        hideKeyboard();
        // elapsedRealtime counts from device boot and lastClickTime starts at 0, so the first call
        // passes unless the device booted under 2 s ago. A call 1500 ms after an accepted one
        // returns here.
        if ((SystemClock.elapsedRealtime() - lastClickTime < 2000)) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        if (v != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        ActivityRollSearch.this.finish();
        Intent intentRoll = new Intent(ActivityRollSearch.this, ActivityRoll.class);
        intentRoll.putExtra("isFromMenu", false);
        intentRoll.putExtra("isEventWindow", false);
        startActivity(intentRoll);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Starts a search for the field's text. A null view marks a call from restoreSearchResults and
     * skips tracking.
     */
    public void SearchClick(View v) {

        if (v != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        EditText etSearchPhrase = findViewById(R.id.etSearchPhrase);
        if (etSearchPhrase == null)
            return;

        String word = etSearchPhrase.getText().toString();
        // length counts UTF-16 units: "ca" is rejected with a message and "cat" is accepted.
        if (word.length() < 3) {
            AppUtils.showMessageDialog(this, "Введите минимум 3 символа для поиска");
            return;
        }

        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        hideKeyboard();
        AppUtils.showLoadingDialog(this);

        SearchUserInfo searchInfo = new SearchUserInfo();
        String password = AppUtils.getPassword(this);
        searchInfo.login = AppUtils.getUser(this);
        searchInfo.md5 = AppUtils.md5(searchInfo.login + password);
        searchInfo.user_id = AppUtils.getUserId(this);
        searchInfo.searchString = word;
        // searchWord is updated before the reply arrives, so the reply handler stamps the result
        // with this word.
        searchWord = word;

        Call<RollSearchResult> call = apiProvider.getApi().SearchRoll(searchInfo);
        call.enqueue(new Callback<RollSearchResult>() {
            @Override
            public void onResponse(Call<RollSearchResult> call, Response<RollSearchResult> response) {
                // Retrofit calls onResponse on the main thread; the reply is passed to a new
                // thread, and every view change is posted back with runOnUiThread.
                new Thread(() -> handleSearchResponse(response)).start();
            }

            @Override
            public void onFailure(Call<RollSearchResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRollSearch.this);
                AppUtils.showMessageDialog(ActivityRollSearch.this, "Ошибка соединения, попробуйте позднее");
            }

            // A non-2xx reply or a null body shows a connection error, and onSearchFailure
            // dismisses the loading dialog itself. status true stores the result and draws it;
            // status false shows the server message. hideLoading then runs after either of those
            // two.
            private void handleSearchResponse(Response<RollSearchResult> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    runOnUiThread(() -> onSearchFailure());
                    return;
                }

                RollSearchResult result = response.body();
                if (result.status) {
                    rollSearchResult = result;
                    // The cached result is labelled with the local search word, so a later
                    // restoreSearchResults with "cat" matches a result searched as "cat" whatever
                    // word the server returned.
                    result.word = searchWord;
                    AppUtils.lastSearchResult = result;
                    runOnUiThread(() -> onSearchSuccess());
                } else {
                    runOnUiThread(() -> onSearchError(result));
                }

                runOnUiThread(() -> hideLoading());
            }

            private void onSearchFailure() {
                AppUtils.dismissLoadingDialog(ActivityRollSearch.this);
                AppUtils.showMessageDialog(ActivityRollSearch.this, "Ошибка соединения, попробуйте позднее");
            }

            private void onSearchSuccess() {
                buildRollList();
            }

            private void onSearchError(RollSearchResult result) {
                AppUtils.showMessageDialog(ActivityRollSearch.this, result.message);
            }

            private void hideLoading() {
                AppUtils.dismissLoadingDialog(ActivityRollSearch.this);
            }
        });
    }

    /**
     * Shows the statistics panel. The stub is inflated only once, because a ViewStub is replaced
     * by its layout and cannot be found again; later opens reuse the inflated views. The panel
     * then fades in and back will close it.
     */
    public void ShowStatisticDialog(View v) {
        hideKeyboard();
        if (!isStatisticInflated) {
            isStatisticInflated = true;
            ViewStub statisticStub = findViewById(R.id.statisticStub);
            if (statisticStub != null) {
                statisticStub.inflate();
            }
        }
        LinearLayout llStatisticBkg = findViewById(R.id.linearLayoutStatisticDialog);
        if (llStatisticBkg == null) {
            return;
        }
        AppUtils.fadeIn(llStatisticBkg);
        isStatisticShown = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById, and the back callback is registered
        // before the intent is read.
        super.onCreate(savedInstanceState);
        apiProvider = new ApiProvider();
        setContentView(R.layout.roll_search);
        configureWindow();
        registerBackHandler();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isFromMenu = extras.getBoolean("isFromMenu", true);
            searchWord = extras.getString("searchWord", "");
        }

        imageLoader = new ImageLoader(this);
        // The arguments 3 and "roll-loader" go to PictureLoader as given.
        pictureLoader = new PictureLoader(this, 3, "roll-loader");

        canvasTemplate = findViewById(R.id.canvas_template_roll_new);
        // Each clone in createRollCell is made from this canvas after its layer type is set to
        // software.
        canvasTemplate.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        AppUtils.moveFromGallery = false;

        hideAds();

        View scrollContent = findViewById(R.id.roll_array);
        if (scrollContent != null) {
            // Posting delays the restore until after the first layout, so buildRollList sees the
            // real scroll view height.
            scrollContent.post(this::restoreSearchResults);
        }
    }

    /**
     * Releases the root view through App, recycles views, clears the image cache and stops the
     * picture loader. Any exception is swallowed, so a failing step skips the remaining steps
     * without crashing teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            View flRoot = findViewById(R.id.flRoot);
            App app = (App) getApplication();
            app.releaseView(flRoot);
            AppUtils.recycleActivityViews(this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
            if (pictureLoader != null) {
                pictureLoader.stop();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing on both onPause and onStop, and resuming in onResume, ties thumbnail loading to
        // the time the screen is in the foreground.
        if (pictureLoader != null) {
            pictureLoader.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pictureLoader != null) {
            pictureLoader.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pictureLoader != null) {
            pictureLoader.pause();
        }
    }
}
