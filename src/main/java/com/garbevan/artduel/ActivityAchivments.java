/*
 * Shows the achievement list from the server and lets the player collect the coin reward of each
 * one whose counter has reached its trigger value. The list request is sent once the list view is
 * laid out, and the response is kept in achivResult. showAchivments rebuilds every row from
 * achivResult with createAchivRow. A successful takeReward writes the new coins and level, marks
 * that entry as taken in achivResult and redraws both the coin label and the list. Back and the
 * menu button share LoadMenuActivity, which isNavigating guards so that only one navigation
 * starts.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.AchivResult;
import com.garbevan.artduel.dbClasses.Achivments;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.TakeAchivInfo;
import com.garbevan.artduel.dbClasses.TakeAchivResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.ImageLoader;

/**
 * The achievements with their progress; a reached one pays its reward once.
 */
public class ActivityAchivments extends BaseActivity {
    /**
     * Created in onCreate and used for both the list request and the reward request.
     */
    ApiProvider apiService;
    ImageLoader imageLoader;
    /**
     * Holds the last accepted list response. showAchivments reads its entries, and takeReward
     * changes an entry in place, so a redraw shows a collected reward without fetching the list
     * again.
     */
    AchivResult achivResult;
    /**
     * Set by LoadMenuActivity so that repeated back presses or clicks cannot finish the screen and
     * start the menu more than once.
     */
    Boolean isNavigating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();
        setContentView(R.layout.act_achivments);
        registerBackHandler();

        // A static flag shared with other screens, cleared while this screen is in front.
        AppUtils.isMenuShown = false;

        imageLoader = new ImageLoader(this);
        showCoins();

        // Posting to the list view defers the request until after the first layout pass, so the
        // views exist when rows are added.
        findViewById(R.id.llAchivList).post(this::loadAchivments);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown errors are swallowed so that a failing release or cache clear cannot crash the
        // activity during destroy.
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.llAchivRoot));
            AppUtils.recycleActivityViews(this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        } catch (Exception ignored) {
        }
    }

    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The back press is tracked here because LoadMenuActivity only tracks calls that
                // pass a view, and this call passes null.
                AppUtils.trackEventIfEnabled(ActivityAchivments.this, "button_click");
                LoadMenuActivity(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Players with unlimited coins see the infinity sign instead of the stored count.
     */
    private void showCoins() {
        ((AutoResizeTextView) findViewById(R.id.tvAchivCoins)).setTextAutoSize("Монеты: " + (AppUtils.hasUnlimitedCoins(this) ? "\u221E" : String.valueOf(AppUtils.getCoins(this))));
    }

    /**
     * A reward is ready only when progress has reached the threshold and the reward is
     * uncollected. For example, counter 5 with triger_value 5 and reward_taken 0 is ready, while
     * counter 4, or reward_taken 1, is not.
     */
    private boolean isRewardReady(Achivments achiv) {
        return achiv.achiv_counter >= achiv.triger_value && achiv.reward_taken == 0;
    }

    private void loadAchivments() {
        // Without a network an error is shown and nothing is requested, so the list stays empty.
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.showLoadingDialog(this);
        SimpleInfo info = new SimpleInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        // The request authenticates with the login plus an md5 of the login concatenated with the
        // password.
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);

        apiService.getApi().GetAchivments(info).enqueue(new Callback<AchivResult>() {
            @Override
            public void onResponse(Call<AchivResult> call, Response<AchivResult> response) {
                AppUtils.dismissLoadingDialog(ActivityAchivments.this);
                // Any non-2xx HTTP status is reported as a generic connection error. Only an
                // accepted body carries a server message.
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityAchivments.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                achivResult = response.body();
                // A false status means the server refused. Its message is shown and the rows
                // already drawn are left as they were.
                if (!achivResult.status) {
                    AppUtils.showMessageDialog(ActivityAchivments.this, achivResult.message);
                    return;
                }
                showAchivments();
            }

            @Override
            public void onFailure(Call<AchivResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityAchivments.this);
                AppUtils.showMessageDialog(ActivityAchivments.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void showAchivments() {
        LinearLayout achivList = findViewById(R.id.llAchivList);
        // Rows are rebuilt from scratch on every call, so redrawing after a reward never
        // duplicates entries.
        achivList.removeAllViews();
        boolean isRewardLeft = false;
        for (Achivments achiv : achivResult.achivments) {
            achivList.addView(createAchivRow(achiv));
            if (isRewardReady(achiv)) {
                isRewardLeft = true;
            }
        }
        // the menu marks its achievements button while a reward waits
        AppUtils.setAchivAvailable(this, isRewardLeft);
    }

    private LinearLayout createAchivRow(Achivments achiv) {
        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.achivment_row, null);

        ImageButton imgAchiv = row.findViewById(R.id.imgAchiv);
        // The active image appears as soon as the counter reaches the trigger, the same threshold
        // isRewardReady uses, whether or not the reward was collected.
        String image = achiv.achiv_counter >= achiv.triger_value ? achiv.active_image : achiv.pre_image;
        // Only values starting with http are fetched. A null or any other value shows the local
        // empty placeholder.
        if (image != null && image.startsWith("http")) {
            imageLoader.displayImage(image, R.drawable.ch2, imgAchiv);
        } else {
            imgAchiv.setImageResource(R.drawable.ic_roll_empty);
        }

        String description = achiv.description;
        // A non-empty description_custom replaces the generic description.
        if (achiv.description_custom != null && achiv.description_custom.length() > 0) {
            description = achiv.description_custom;
        }
        ((AutoResizeTextView) row.findViewById(R.id.txtAchivName)).setTextAutoSize(achiv.name);
        ((AutoResizeTextView) row.findViewById(R.id.txtAchivDescription)).setTextAutoSize(description);
        ((AutoResizeTextView) row.findViewById(R.id.txtAchivProgress)).setTextAutoSize("Прогресс: " + achiv.achiv_counter + " / " + achiv.triger_value);
        ((AutoResizeTextView) row.findViewById(R.id.txtAchivReward)).setTextAutoSize(achiv.reward_taken == 1
                ? "Награда получена"
                : "Награда: " + achiv.reward + " монет");

        Button btnTake = row.findViewById(R.id.btnTakeReward);
        // The take button is made visible only for ready rewards. Otherwise it keeps whatever
        // visibility the row layout gives it.
        if (isRewardReady(achiv)) {
            btnTake.setVisibility(View.VISIBLE);
            btnTake.setOnClickListener(v -> takeReward(achiv));
        }
        return row;
    }

    private void takeReward(Achivments achiv) {
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }
        AppUtils.trackEventIfEnabled(this, "button_click");
        AppUtils.showLoadingDialog(this);
        // The achievement is identified only by its id. The server answers with the new coin total
        // and user level.
        TakeAchivInfo info = new TakeAchivInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        info.achiv_id = achiv.id;

        apiService.getApi().TakeAchivReward(info).enqueue(new Callback<TakeAchivResult>() {
            @Override
            public void onResponse(Call<TakeAchivResult> call, Response<TakeAchivResult> response) {
                AppUtils.dismissLoadingDialog(ActivityAchivments.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityAchivments.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                TakeAchivResult result = response.body();
                if (!result.status) {
                    AppUtils.showMessageDialog(ActivityAchivments.this, result.message);
                    return;
                }
                AppUtils.trackEventIfEnabled(ActivityAchivments.this, "coin");
                // Coins and level are overwritten with the server's values rather than adding the
                // reward locally.
                AppUtils.setCoins(ActivityAchivments.this, result.coins);
                AppUtils.setUserLevel(ActivityAchivments.this, result.user_level);
                // Marking the local entry as taken makes the redraw hide its button and recompute
                // the menu flag without another list request.
                achiv.reward_taken = 1;
                showCoins();
                showAchivments();
            }

            @Override
            public void onFailure(Call<TakeAchivResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityAchivments.this);
                AppUtils.showMessageDialog(ActivityAchivments.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    public void LoadMenuActivity(View view) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        // view is null when the back handler calls this, and that handler has already tracked the
        // event.
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        // CLEAR_TOP with SINGLE_TOP brings back a menu already in the task and drops the screens
        // above it, instead of stacking a new menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
