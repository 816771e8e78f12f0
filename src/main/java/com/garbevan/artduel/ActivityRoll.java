/*
 * Shows two windows of published pictures, the picture roll and the event of the day, each with
 * three lists chosen by lastRoll. Each window's data comes from one server request and is cached
 * in AppUtils.lastRollResult or lastEventResult. When the screen is opened with isFromMenu false,
 * the cache is shown again without a new request. showWindow sets up the buttons and shows the
 * cache or loads it. showList picks the list, and buildList creates cells whose thumbnails
 * PictureLoader draws on clones of a template CanvasView. Taps open a picture, the author's
 * statistic overlay, a gallery, the event drawing, search or the menu. Every exit finishes this
 * screen and the guarded ones share isNavigating. A tapped picture or gallery gets the window flag
 * and lastRoll as extras, the same values onCreate reads back.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.Achivments;
import com.garbevan.artduel.dbClasses.EventMoveResult;
import com.garbevan.artduel.dbClasses.EventPictureInfo;
import com.garbevan.artduel.dbClasses.EventResultNew;
import com.garbevan.artduel.dbClasses.RollResult;
import com.garbevan.artduel.dbClasses.RollsEconomInfo;
import com.garbevan.artduel.dbClasses.SavedPictures;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.StatisticInfo;
import com.garbevan.artduel.dbClasses.StatisticResult;
import com.garbevan.artduel.dbClasses.UserInfo;
import com.garbevan.artduel.dbClasses.UserNoteInfo;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.DateUtils;
import upload.ImageLoader;

/**
 * The roll of published pictures and the window of the event of the day, three lists each.
 */
public class ActivityRoll extends BaseActivity {
    ApiProvider apiService;
    /**
     * Draws the thumbnails. It is paused in onPause and onStop, resumed in onResume and stopped in
     * onDestroy.
     */
    PictureLoader pictureLoader;
    ImageLoader imageLoader;
    /**
     * A layout view that is never drawn into here. Each cell gets a reset clone of it as the
     * surface its thumbnail is loaded with.
     */
    private CanvasView canvasTemplate;

    /**
     * true unless the starting intent says otherwise. When true, onCreate drops both cached
     * results, so fresh lists are fetched from the server.
     */
    Boolean isFromMenu = true;
    /**
     * false shows the picture roll and true shows the event window. It selects the cache, the
     * loader, the button labels and the extra keys passed to the picture screen.
     */
    Boolean isEventWindow = false;
    // the list shown: 1 = best of the week (event: winners), 2 = best (event: best today), 3 = new
    int lastRoll = 3;
    /**
     * Set by the first guarded navigation. The navigation methods return early once it is set, so
     * repeated taps or late replies open only one screen.
     */
    Boolean isNavigating = false;

    /**
     * The latest statistic reply. DialogStatisticClose also reads it for the note and opponent_id,
     * and openGallery reads it for the user name.
     */
    StatisticResult statisticResult;
    Boolean isStatisticShown = false;
    /**
     * Tracks whether the ViewStub has been inflated, because a stub can be inflated only once.
     */
    Boolean isStatisticInflated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();
        setContentView(R.layout.act_roll);
        registerBackHandler();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isFromMenu = extras.getBoolean("isFromMenu", true);
            isEventWindow = extras.getBoolean("isEventWindow", false);
            lastRoll = extras.getInt("lastRoll", 3);
        }

        AppUtils.isMenuShown = false;

        // from the menu the lists are loaded anew; back from a child screen the cached ones are shown
        if (isFromMenu) {
            AppUtils.lastRollResult = null;
            AppUtils.lastEventResult = null;
        }

        imageLoader = new ImageLoader(this);
        pictureLoader = new PictureLoader(this, 3, "roll-loader");

        canvasTemplate = findViewById(R.id.canvas_template_roll);
        canvasTemplate.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // showWindow is posted to the canvas's queue, so it runs after onCreate has returned
        // rather than inside it.
        canvasTemplate.post(this::showWindow);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup errors are swallowed. The thumbnail loader is stopped here, after the image
        // cache is cleared.
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.flRollRoot));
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
    public void onStop() {
        super.onStop();
        if (pictureLoader != null) {
            pictureLoader.pause();
        }
    }

    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityRoll.this, "button_click");
                // While the statistic overlay is open, back only closes it (which may also save
                // the note) and does not leave the screen.
                if (isStatisticShown) {
                    DialogStatisticClose(null);
                } else {
                    LoadMenuActivity(null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void hideKeyboard() {
        // Only a focused view gives a window token to hide the keyboard from. With nothing
        // focused, nothing is done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showWindow() {
        // The button of the current window is disabled and search appears only in the roll window.
        // The event header stays hidden until showList has event data to fill it.
        findViewById(R.id.btnRollWindow).setEnabled(isEventWindow);
        findViewById(R.id.btnEventWindow).setEnabled(!isEventWindow);
        findViewById(R.id.btnRollSearch).setVisibility(isEventWindow ? View.GONE : View.VISIBLE);
        findViewById(R.id.llEventHeader).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnList1)).setText(isEventWindow ? "Победители" : "Лучшие за неделю");
        ((Button) findViewById(R.id.btnList2)).setText(isEventWindow ? "Лучшие сегодня" : "Лучшие");
        ((LinearLayout) findViewById(R.id.llRollList)).removeAllViews();

        if (isEventWindow) {
            // Opening the event window always clears the event alert flag, whether the data comes
            // from cache or from the server.
            AppUtils.setEventAlert(this, false);
            if (AppUtils.lastEventResult != null) {
                showList();
            } else {
                loadEvent();
            }
        } else {
            if (AppUtils.lastRollResult != null) {
                showList();
            } else {
                loadRoll();
            }
        }
    }

    private void showList() {
        int[] listButtons = {R.id.btnList1, R.id.btnList2, R.id.btnList3};
        for (int i = 0; i < listButtons.length; i++) {
            // Button i+1 is disabled when it matches lastRoll. With lastRoll 2, btnList2 is
            // disabled and buttons 1 and 3 stay enabled.
            findViewById(listButtons[i]).setEnabled(i + 1 != lastRoll);
        }

        if (isEventWindow) {
            EventResultNew event = AppUtils.lastEventResult;
            findViewById(R.id.llEventHeader).setVisibility(View.VISIBLE);
            ((AutoResizeTextView) findViewById(R.id.tvEventWord)).setTextAutoSize("Слово дня: " + event.word);
            ((AutoResizeTextView) findViewById(R.id.tvEventComment)).setTextAutoSize(event.comment);
            // lastRoll 1 gives rollLeaders, 2 gives rollToday, and any other value gives rollNew.
            // The roll window below maps the same way to roll7day, rollMain and rollNew.
            buildList(lastRoll == 1 ? event.rollLeaders : lastRoll == 2 ? event.rollToday : event.rollNew, event.userNames);
        } else {
            RollResult roll = AppUtils.lastRollResult;
            buildList(lastRoll == 1 ? roll.roll7day : lastRoll == 2 ? roll.rollMain : roll.rollNew, roll.userNames);
        }
    }

    private void buildList(ArrayList<SavedPictures> pictures, ArrayList<UserInfo> userNames) {
        LinearLayout rollList = findViewById(R.id.llRollList);
        rollList.removeAllViews();
        // A null list leaves the roll empty, since the old rows were already removed above.
        if (pictures == null) {
            return;
        }
        for (int j = 0; j < pictures.size(); j++) {
            SavedPictures picture = pictures.get(j);
            String userName = "";
            if (userNames != null) {
                // Each picture scans every name. A missing author leaves an empty name, and with
                // duplicate ids the last match wins.
                for (UserInfo userInfo : userNames) {
                    if (userInfo.user_id == picture.user_id) {
                        userName = userInfo.name;
                    }
                }
            }
            // The rank shown is the 1-based position in the list as received, not a value from the
            // server.
            rollList.addView(createRollCell(picture, j + 1, userName));
        }
    }

    private LinearLayout createRollCell(SavedPictures picture, int index, String userName) {
        // Inflated with no root, so the layout params and margins are set by hand just below.
        LinearLayout rollCell = (LinearLayout) getLayoutInflater().inflate(R.layout.single_roll_cell, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(10, 10, 10, 0);
        rollCell.setLayoutParams(lParams);
        // Only pictures in the event winners list are opened as leaders.
        boolean isLeader = isEventWindow && lastRoll == 1;

        ((AutoResizeTextView) rollCell.findViewById(R.id.txtRollRank)).setTextAutoSize(String.valueOf(index));

        ImageButton imgPicture = rollCell.findViewById(R.id.imgPicture);
        try {
            // If cloning fails, the trace is printed and no thumbnail load starts, but the cell is
            // still added with its tap handlers.
            CanvasView thumbCanvas = (CanvasView) canvasTemplate.clone();
            thumbCanvas.reset();
            // The data comes from pictureData, so event cells whose list entry carries no drawing
            // can still be rendered.
            pictureLoader.loadInto(pictureData(picture), R.drawable.ch2, imgPicture, thumbCanvas);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        imgPicture.setOnClickListener(v -> openPicture(picture, userName, isLeader));

        AutoResizeTextView tvArtistName = rollCell.findViewById(R.id.txtArtistName);
        tvArtistName.setTextAutoSize(userName);
        // Tapping the artist name opens the statistic overlay for the picture's author, while the
        // other parts of the cell open the picture.
        tvArtistName.setOnClickListener(v -> openStatistic(picture.user_id));

        AutoResizeTextView tvPuzzle = rollCell.findViewById(R.id.txtPuzzle);
        tvPuzzle.setTextAutoSize("Слово: " + picture.word);
        tvPuzzle.setOnClickListener(v -> openPicture(picture, userName, isLeader));

        AutoResizeTextView tvLikes = rollCell.findViewById(R.id.txtLikes);
        tvLikes.setTextAutoSize(String.valueOf(picture.like_count));
        tvLikes.setOnClickListener(v -> openPicture(picture, userName, isLeader));
        return rollCell;
    }

    // an event list may leave the drawing out and send it in the pictures list
    private String pictureData(SavedPictures picture) {
        // The lookup runs only in the event window for a picture with no inline data, and it
        // matches entries by id. If no entry matches, null is returned.
        if (picture.picture == null && isEventWindow && AppUtils.lastEventResult.pictures != null) {
            for (EventPictureInfo info : AppUtils.lastEventResult.pictures) {
                if (info.id == picture.id) {
                    return info.picture;
                }
            }
        }
        return picture.picture;
    }

    private void openPicture(SavedPictures picture, String userName, boolean isLeader) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Thumbnail loading is paused before leaving, so no more cells are drawn for a screen that
        // is finishing.
        pictureLoader.pause();

        finish();
        // The drawing goes through the static AppUtils.pendingPicture rather than the intent, and
        // it is set before startActivity.
        AppUtils.pendingPicture = pictureData(picture);
        Intent intent = new Intent(getApplicationContext(), ActivityPicture.class);
        intent.putExtra("pictureId", picture.id);
        intent.putExtra("word", picture.word);
        intent.putExtra("like_count", picture.like_count);
        intent.putExtra("dislike_count", picture.dislike_count);
        intent.putExtra("userId", picture.user_id);
        intent.putExtra("name", userName);
        intent.putExtra("is_publicated", picture.is_publicated);
        intent.putExtra("is_banned", picture.is_banned);
        // The key depends on the window: isFromEvent in the event window, isFromRoll otherwise.
        intent.putExtra(isEventWindow ? "isFromEvent" : "isFromRoll", true);
        intent.putExtra("isLeader", isLeader);
        intent.putExtra("lastRoll", lastRoll);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void loadRoll() {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.showLoadingDialog(this);
        RollsEconomInfo info = new RollsEconomInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.pictures_id = new ArrayList<Integer>();

        apiService.getApi().GetRolls(info).enqueue(new Callback<RollResult>() {
            @Override
            public void onResponse(Call<RollResult> call, Response<RollResult> response) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                RollResult result = response.body();
                if (!result.status) {
                    AppUtils.showMessageDialog(ActivityRoll.this, result.message);
                    return;
                }
                // The cache is filled before showList, because showList reads
                // AppUtils.lastRollResult rather than the local result.
                AppUtils.lastRollResult = result;
                showList();
            }

            @Override
            public void onFailure(Call<RollResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void loadEvent() {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.showLoadingDialog(this);
        RollsEconomInfo info = new RollsEconomInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.pictures_id = new ArrayList<Integer>();

        apiService.getApi().GetEvent(info).enqueue(new Callback<EventResultNew>() {
            @Override
            public void onResponse(Call<EventResultNew> call, Response<EventResultNew> response) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                EventResultNew result = response.body();
                if (!result.status) {
                    AppUtils.showMessageDialog(ActivityRoll.this, result.message);
                    return;
                }
                // The cache is set before showList, which reads lastEventResult and would fail on
                // null.
                AppUtils.lastEventResult = result;
                showList();
            }

            @Override
            public void onFailure(Call<EventResultNew> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    public void ShowRollClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        isEventWindow = false;
        // Switching windows always resets to list 3, the newest pictures, and showWindow then uses
        // the cache or loads.
        lastRoll = 3;
        showWindow();
    }

    public void ShowEventClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        isEventWindow = true;
        lastRoll = 3;
        showWindow();
    }

    public void RollListClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The list number comes from the button's tag, which must be a numeric string such as "2".
        // A missing or non-numeric tag throws here.
        lastRoll = Integer.parseInt((String) view.getTag());
        showList();
    }

    public void EventMoveClick(View view) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.showLoadingDialog(this);
        SimpleInfo info = new SimpleInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);

        apiService.getApi().EventMove(info).enqueue(new Callback<EventMoveResult>() {
            @Override
            public void onResponse(Call<EventMoveResult> call, Response<EventMoveResult> response) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                EventMoveResult result = response.body();
                // Boolean.TRUE.equals treats a null flag as false. A reply with status true but
                // neither flag set falls through to the message dialog.
                if (result.status && Boolean.TRUE.equals(result.isDraw)) {
                    openEventDrawing(result.showMessage);
                } else if (result.status && Boolean.TRUE.equals(result.isAlready)) {
                    // Only these fields are copied from the reply, so the rest keep the values of
                    // a new SavedPictures when passed to the picture screen.
                    SavedPictures myPicture = new SavedPictures();
                    myPicture.id = result.myPicture.id;
                    myPicture.user_id = result.myPicture.user_id;
                    myPicture.picture = result.myPicture.picture;
                    myPicture.word = result.myPicture.word;
                    myPicture.like_count = result.myPicture.like_count;
                    myPicture.dislike_count = result.myPicture.dislike_count;
                    openPicture(myPicture, AppUtils.getUserName(ActivityRoll.this), false);
                } else {
                    AppUtils.showMessageDialog(ActivityRoll.this, result.message);
                }
            }

            @Override
            public void onFailure(Call<EventMoveResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void openEventDrawing(String showMessage) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        finish();
        Intent intent = new Intent(this, ActivityDraw.class);
        intent.putExtra("isEventDrawing", true);
        // The word is read from the cache before the cache is cleared below, and swapping these
        // steps would read a null result.
        intent.putExtra("game_word", AppUtils.lastEventResult.word);
        intent.putExtra("showMessage", showMessage);
        // the event window comes back after the drawing and shows it after a reload
        AppUtils.lastEventResult = null;
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void MyEventPictureClick(View view) {
        // This reads the cached event. The header that holds this button is made visible only by
        // showList once lastEventResult is set.
        SavedPictures myPicture = AppUtils.lastEventResult.myPicture;
        if (myPicture == null) {
            // The click is tracked here only on the no-picture path, because openPicture tracks
            // its own click.
            AppUtils.trackEventIfEnabled(this, "button_click");
            AppUtils.showMessageDialog(this, "Вы еще не отправили рисунок в событие дня");
            return;
        }
        openPicture(myPicture, AppUtils.getUserName(this), false);
    }

    public void LoadFinalEventActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        Intent intent = new Intent(this, ActivityFinalEvent.class);
        intent.putExtra("isFromRoll", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void LoadRollSearchActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        Intent intent = new Intent(this, ActivityRollSearch.class);
        intent.putExtra("isFromMenu", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void LoadMenuActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        // Only real button taps are tracked. The back handler has already tracked the click before
        // it calls this method with null.
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void openStatistic(int userForStatistic) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.showLoadingDialog(this);
        StatisticInfo info = new StatisticInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        // user_id identifies the caller and user_statistic the player whose statistic is
        // requested.
        info.user_statistic = userForStatistic;

        apiService.getApi().GetStatistic(info).enqueue(new Callback<StatisticResult>() {
            @Override
            public void onResponse(Call<StatisticResult> call, Response<StatisticResult> response) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                statisticResult = response.body();
                if (!statisticResult.status) {
                    AppUtils.showMessageDialog(ActivityRoll.this, statisticResult.message);
                    return;
                }
                // The overlay counts as the caller's own when the requested id equals the caller's
                // id.
                showStatistic(userForStatistic, userForStatistic == info.user_id);
            }

            @Override
            public void onFailure(Call<StatisticResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRoll.this);
                AppUtils.showMessageDialog(ActivityRoll.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void showStatistic(int userForStatistic, boolean isOwn) {
        // The flag ensures the stub is inflated only once. After the first inflation the overlay's
        // views are found directly.
        if (!isStatisticInflated) {
            isStatisticInflated = true;
            ((ViewStub) findViewById(R.id.statisticStub)).inflate();
        }

        ((AutoResizeTextView) findViewById(R.id.textViewLikeCount)).setTextAutoSize(String.valueOf(statisticResult.like_count));
        ((AutoResizeTextView) findViewById(R.id.textViewLevel)).setTextAutoSize(String.valueOf(statisticResult.user_level));
        ((AutoResizeTextView) findViewById(R.id.textViewDrawInfo)).setTextAutoSize(String.valueOf(statisticResult.drawed));
        ((AutoResizeTextView) findViewById(R.id.textViewAnswerCount)).setTextAutoSize(String.valueOf(statisticResult.answered));
        ((AutoResizeTextView) findViewById(R.id.textViewRatingCount)).setTextAutoSize(String.valueOf(statisticResult.rating));
        ((AutoResizeTextView) findViewById(R.id.textViewUserName)).setTextAutoSize(statisticResult.username);

        AutoResizeTextView tvLastDate = findViewById(R.id.textviewLastDate);
        // Own profile shows now, a null last_date shows unknown, and anything else is formatted by
        // DateUtils.
        if (isOwn) {
            tvLastDate.setTextAutoSize("Последняя активность: сейчас");
        } else if (statisticResult.last_date == null) {
            tvLastDate.setTextAutoSize("Последняя активность: неизвестно");
        } else {
            tvLastDate.setTextAutoSize("Последняя активность: " + DateUtils.formatDate(statisticResult.last_date));
        }

        // a note is kept only about other players
        int noteVisibility = isOwn ? View.GONE : View.VISIBLE;
        EditText etNote = findViewById(R.id.editTextNote);
        etNote.setText(statisticResult.user_note != null ? statisticResult.user_note : "");
        etNote.setVisibility(noteVisibility);
        findViewById(R.id.textViewNote).setVisibility(noteVisibility);
        findViewById(R.id.frameLayoutTopBorderNote).setVisibility(noteVisibility);
        findViewById(R.id.frameLayoutBottomBorderNote).setVisibility(noteVisibility);

        ((LinearLayout) findViewById(R.id.linearLayoutOkButtons)).setWeightSum(isOwn ? 9.8f : 13.2f);
        ImageButton btnGallery = findViewById(R.id.buttonGallery);
        btnGallery.setVisibility(isOwn ? View.GONE : View.VISIBLE);
        // The listener captures the user id from this call, so reopening the overlay for another
        // player replaces it.
        btnGallery.setOnClickListener(v -> openGallery(userForStatistic));

        HorizontalScrollView hsvAchiv = findViewById(R.id.scrollViewAchiv);
        // Posted so the scroll view has its width. Each achievement is one fifth of it, so 500 px
        // gives 100 px cells.
        hsvAchiv.post(() -> fillAchievements(hsvAchiv.getWidth() / 5, statisticResult.achivments));

        AppUtils.fadeIn(findViewById(R.id.linearLayoutStatisticDialog));
        isStatisticShown = true;
    }

    // the achievements the player has earned
    private void fillAchievements(int width, ArrayList<Achivments> achivments) {
        LinearLayout llAchiv = findViewById(R.id.linearLayoutAchiv);
        llAchiv.removeAllViews();
        for (Achivments achivment : achivments) {
            // Achievements whose reward_taken is 0 are not shown.
            if (achivment.reward_taken == 0) {
                continue;
            }
            LinearLayout achivView = (LinearLayout) getLayoutInflater().inflate(R.layout.view_achivment, null);
            achivView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            ImageButton btn = achivView.findViewById(R.id.imageButtonAchiv);
            // As with avatars, only an http URL is loaded, and anything else shows the empty icon.
            if (achivment.active_image != null && achivment.active_image.startsWith("http")) {
                imageLoader.displayImage(achivment.active_image, R.drawable.ch2, btn);
            } else {
                btn.setImageResource(R.drawable.ic_roll_empty);
            }
            String text = achivment.description;
            // A non-empty custom description replaces the standard one, and the name is always put
            // in front of it.
            if (achivment.description_custom != null && achivment.description_custom.length() > 0) {
                text = achivment.description_custom;
            }
            String message = achivment.name + ". " + text;
            btn.setOnClickListener(v -> {
                AppUtils.trackEventIfEnabled(this, "button_click");
                AppUtils.showMessageDialog(this, message);
            });
            llAchiv.addView(achivView);
        }
        // When nothing was added, a centred text takes the place of the list.
        if (llAchiv.getChildCount() == 0) {
            AutoResizeTextView text = new AutoResizeTextView(this);
            text.setGravity(Gravity.CENTER);
            text.setTextAutoSize("нет достижений");
            llAchiv.addView(text);
        }
    }

    private void openGallery(int userForStatistic) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        Intent intent = new Intent(this, ActivityGallery.class);
        intent.putExtra("userId", userForStatistic);
        intent.putExtra("name", statisticResult.username);
        intent.putExtra("isFromRollStatistic", true);
        // The window flag and the current list travel with the gallery extras, and all other
        // origin flags are set to false.
        intent.putExtra("isEvent", isEventWindow);
        intent.putExtra("lastRoll", lastRoll);
        intent.putExtra("isFromSettings", false);
        intent.putExtra("isFromSearch", false);
        intent.putExtra("isFromHistory", false);
        intent.putExtra("isFromPicture", false);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void DialogStatisticClose(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        EditText etNote = findViewById(R.id.editTextNote);
        String note = etNote.getText().toString();
        // A null note counts as empty, so closing an untouched overlay never sends an empty note.
        String oldNote = statisticResult.user_note == null ? "" : statisticResult.user_note;
        // The note is sent only for another player and only when its text changed. user_note is
        // updated first, so closing again without edits sends nothing.
        if (statisticResult.opponent_id != AppUtils.getUserId(this) && !oldNote.equals(note)) {
            statisticResult.user_note = note;
            sendUserNote(statisticResult.opponent_id, note);
        }
        // The keyboard is hidden before the overlay fades, since the note field may still have
        // focus.
        hideKeyboard();
        AppUtils.fadeOut(findViewById(R.id.linearLayoutStatisticDialog));
        isStatisticShown = false;
    }

    private void sendUserNote(int opponentId, String note) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        UserNoteInfo info = new UserNoteInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.opponent_id = opponentId;
        info.note_text = note;
        // The request is sent without waiting for its outcome, and both callbacks are empty, so no
        // reply or failure is shown to the player.
        apiService.getApi().SaveUserNote(info).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }
}
