/*
 * Displays the final of the day's event: its word and comment, whether voting is over, and a
 * ranked list of leading pictures with artist names and like counts. The result is fetched with
 * GetFinalEvent and stored in the static AppUtils.lastFinalEventResult. showFinalEvent always
 * reads from that field, so coming back from a picture with isFromRoll false redraws the cached
 * final without a new request. Thumbnails are drawn by pictureLoader onto clones of a template
 * canvas, and the loader pauses, resumes and stops with the activity. Opening a picture or going
 * back to the roll finishes this screen first, and isNavigating guards both.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.FinalEventResult;
import com.garbevan.artduel.dbClasses.SavedFinalEventPictures;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The final of the event of the day: its leaders, voted for with likes until it is finished.
 */
public class ActivityFinalEvent extends BaseActivity {
    ApiProvider apiService;
    PictureLoader pictureLoader;
    /**
     * Template view taken from the layout. Each thumbnail is drawn into its own reset clone of it,
     * never into the template itself.
     */
    private CanvasView canvasTemplate;

    // false: back from a picture, the cached final is shown
    Boolean isFromRoll = true;
    /**
     * Shared by openPicture and LoadRollActivity so that only the first of several taps or back
     * presses navigates.
     */
    Boolean isNavigating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();
        setContentView(R.layout.act_final_event);
        registerBackHandler();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the extras or the key are missing, the default true stays, which forces a fresh
            // load.
            isFromRoll = extras.getBoolean("isFromRoll", true);
        }

        AppUtils.isMenuShown = false;

        // Paused in onPause, resumed in onResume and stopped in onDestroy, so it follows the
        // activity's lifecycle.
        pictureLoader = new PictureLoader(this, 3, "final-loader");

        canvasTemplate = findViewById(R.id.canvas_template_final);
        canvasTemplate.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Deferred until the template canvas is laid out, because every thumbnail is cloned from
        // it.
        canvasTemplate.post(() -> {
            // The cache is used only when returning from a picture and a previous result exists.
            // Any other entry makes a fresh request even if cached data is present.
            if (!isFromRoll && AppUtils.lastFinalEventResult != null) {
                showFinalEvent();
            } else {
                loadFinalEvent();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.llFinalRoot));
            AppUtils.recycleActivityViews(this);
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

    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityFinalEvent.this, "button_click");
                // Back always returns to the roll screen through the same guarded path as the
                // layout button.
                LoadRollActivity(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void loadFinalEvent() {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.showLoadingDialog(this);
        SimpleInfo info = new SimpleInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);

        apiService.getApi().GetFinalEvent(info).enqueue(new Callback<FinalEventResult>() {
            @Override
            public void onResponse(Call<FinalEventResult> call, Response<FinalEventResult> response) {
                AppUtils.dismissLoadingDialog(ActivityFinalEvent.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityFinalEvent.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                FinalEventResult result = response.body();
                if (!result.status) {
                    AppUtils.showMessageDialog(ActivityFinalEvent.this, result.message);
                    return;
                }
                // Stored before drawing so that a later return from a picture can redraw it
                // without the network.
                AppUtils.lastFinalEventResult = result;
                showFinalEvent();
            }

            @Override
            public void onFailure(Call<FinalEventResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityFinalEvent.this);
                AppUtils.showMessageDialog(ActivityFinalEvent.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void showFinalEvent() {
        FinalEventResult finalEvent = AppUtils.lastFinalEventResult;
        ((AutoResizeTextView) findViewById(R.id.tvFinalTitle)).setTextAutoSize("Финал события: " + finalEvent.word + "\n" + finalEvent.comment);
        ((AutoResizeTextView) findViewById(R.id.tvFinalState)).setTextAutoSize(finalEvent.isFinished
                ? "Голосование завершено"
                : "Голосование идет: ставьте лайки лучшим рисункам");

        LinearLayout finalList = findViewById(R.id.llFinalList);
        finalList.removeAllViews();
        // With no leaders, the title and voting state are still shown but the list stays empty.
        if (finalEvent.rollLeaders == null) {
            return;
        }
        for (SavedFinalEventPictures picture : finalEvent.rollLeaders) {
            // Names come from the separate userNames list, matched by user_id. A picture with no
            // match gets an empty name, and if several entries match, the last one wins.
            String userName = "";
            if (finalEvent.userNames != null) {
                for (UserInfo userInfo : finalEvent.userNames) {
                    if (userInfo.user_id == picture.user_id) {
                        userName = userInfo.name;
                    }
                }
            }
            finalList.addView(createRollCell(picture, userName, finalEvent.isFinished));
        }
    }

    private LinearLayout createRollCell(SavedFinalEventPictures picture, String userName, boolean isFinished) {
        LinearLayout rollCell = (LinearLayout) getLayoutInflater().inflate(R.layout.single_roll_cell, null);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 10 on the sides and top and none below, so stacked cells have a
        // gap between them.
        lParams.setMargins(10, 10, 10, 0);
        rollCell.setLayoutParams(lParams);
        // The image button handles its own taps, so the same listener is set on both the cell and
        // the image.
        rollCell.setOnClickListener(v -> openPicture(picture, userName, isFinished));

        ((AutoResizeTextView) rollCell.findViewById(R.id.txtRollRank)).setTextAutoSize(String.valueOf(picture.rownum));

        ImageButton imgPicture = rollCell.findViewById(R.id.imgPicture);
        try {
            // Each cell gets a separate clone, reset to blank, so the loader draws into its own
            // canvas. If cloning fails, the error is printed and that thumbnail is not loaded, but
            // the cell is still built.
            CanvasView thumbCanvas = (CanvasView) canvasTemplate.clone();
            thumbCanvas.reset();
            pictureLoader.loadInto(picture.picture, R.drawable.ch2, imgPicture, thumbCanvas);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        imgPicture.setOnClickListener(v -> openPicture(picture, userName, isFinished));

        ((AutoResizeTextView) rollCell.findViewById(R.id.txtArtistName)).setTextAutoSize(userName);
        ((AutoResizeTextView) rollCell.findViewById(R.id.txtPuzzle)).setTextAutoSize("Слово: " + picture.word);
        ((AutoResizeTextView) rollCell.findViewById(R.id.txtLikes)).setTextAutoSize(String.valueOf(picture.like_count));
        return rollCell;
    }

    private void openPicture(SavedFinalEventPictures picture, String userName, boolean isFinished) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Paused before finishing so that no more thumbnails are loaded for a screen that is
        // closing.
        pictureLoader.pause();

        finish();
        // The picture data itself is passed through a static field, and only its metadata travels
        // as intent extras.
        AppUtils.pendingPicture = picture.picture;
        Intent intent = new Intent(getApplicationContext(), ActivityPicture.class);
        intent.putExtra("pictureId", picture.id);
        intent.putExtra("word", picture.word);
        intent.putExtra("like_count", picture.like_count);
        intent.putExtra("dislike_count", picture.dislike_count);
        intent.putExtra("userId", picture.user_id);
        intent.putExtra("name", userName);
        // These two extras mark the picture as opened from the final and say whether voting has
        // ended.
        intent.putExtra("isFromFinalEvent", true);
        intent.putExtra("isFinalEventFinished", isFinished);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void LoadRollActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        finish();
        Intent intent = new Intent(this, ActivityRoll.class);
        // The roll screen is reopened on its event window, not as if it came from the menu.
        intent.putExtra("isFromMenu", false);
        intent.putExtra("isEventWindow", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
