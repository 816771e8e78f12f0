/*
 * Shows the leaderboard. One server request fills ratingResult, and the two tab buttons then
 * switch between its all-time and weekly parts without asking the server again. onCreate starts
 * loadRatings, whose callback stores the result and calls showRatings. showRatings reads isWeekly
 * to choose the player's place line and the list of rows that createRatingView builds. Back,
 * whether by gesture or by button, leaves for the settings screen.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.RatingResult;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.UserRatings;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.ImageLoader;

public class ActivityRating extends BaseActivity {

    ApiProvider apiService;
    ImageLoader imageLoader;
    /**
     * The last successful server reply. It stays null until loadRatings succeeds, and until then
     * showRatings only updates the tab buttons.
     */
    RatingResult ratingResult;
    /**
     * Chooses the part of ratingResult that is drawn: false uses myPlace, myRating and
     * user_places, true uses the weekly fields. The screen opens on all-time.
     */
    boolean isWeekly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();

        setContentView(R.layout.activity_rating);

        setupBackPressed();

        // инициализируем imageLoader для загрузки фоток
        imageLoader = new ImageLoader(this);

        AppUtils.isMenuShown = false;

        loadRatings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup errors are swallowed, so a failed release or cache clear never throws out of
        // onDestroy.
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.rating_root));
            AppUtils.recycleActivityViews(this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        } catch (Exception ignored) {
        }
    }

    //обработка кнопки "НАЗАД"
    private void setupBackPressed() {
        // The enabled callback sends the system back gesture through BackClick, so gesture and
        // button both track the click, finish this screen and open settings.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                BackClick(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    //закрываем экран и возвращаемся в настройки
    public void BackClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        // Finishing first keeps this screen off the back stack. Settings is then opened as a new
        // screen with a slide-up transition.
        finish();
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    //рейтинг за всё время
    public void AllTimeClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        isWeekly = false;
        showRatings();
    }

    //рейтинг за неделю
    public void WeeklyClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        isWeekly = true;
        showRatings();
    }

    //запрашиваем рейтинги на сервере
    private void loadRatings() {
        // With no network the checker shows its own error and nothing is requested, so
        // ratingResult stays null and the rows stay empty.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        AppUtils.showLoadingDialog(this);
        SimpleInfo info = new SimpleInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        // The server receives the login and an MD5 hash of the login followed by the password, not
        // the password itself.
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);

        apiService.getApi().GetRatings(info).enqueue(new Callback<RatingResult>() {
            @Override
            public void onResponse(Call<RatingResult> call, Response<RatingResult> response) {
                // The loading dialog is dismissed first on every path: a non-2xx reply, a rejected
                // reply, success, and network failure in onFailure.
                AppUtils.dismissLoadingDialog(ActivityRating.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityRating.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                RatingResult result = response.body();
                // status false means the server refused the request. Its message is shown and the
                // cached ratingResult is left as it was.
                if (result.status) {
                    ratingResult = result;
                    showRatings();
                    return;
                }
                AppUtils.showMessageDialog(ActivityRating.this, result.message);
            }

            @Override
            public void onFailure(Call<RatingResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityRating.this);
                AppUtils.showMessageDialog(ActivityRating.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    //выводим выбранный список и своё место в нём
    private void showRatings() {
        Button btnAll = findViewById(R.id.btnRatingAll);
        // The button of the list already shown is disabled. With isWeekly false, btnAll is
        // disabled and btnWeekly enabled. This runs before the null check, so the tabs toggle even
        // before data has arrived.
        btnAll.setEnabled(isWeekly);
        Button btnWeekly = findViewById(R.id.btnRatingWeekly);
        btnWeekly.setEnabled(!isWeekly);

        if (ratingResult == null) return;

        AutoResizeTextView tvMyPlace = findViewById(R.id.tvMyPlace);
        if (isWeekly) {
            tvMyPlace.setTextAutoSize("Ваше место: " + ratingResult.myPlaceWeekly + ", рейтинг за неделю: " + ratingResult.myRatingWeekly);
        } else {
            tvMyPlace.setTextAutoSize("Ваше место: " + ratingResult.myPlace + ", рейтинг: " + ratingResult.myRating);
        }

        LinearLayout llRating = findViewById(R.id.llRating);
        // Rows are cleared before each rebuild, so switching tabs many times never stacks
        // duplicate rows.
        llRating.removeAllViews();

        ArrayList<UserRatings> places = isWeekly ? ratingResult.user_places_weekly : ratingResult.user_places;
        for (UserRatings place : places) {
            llRating.addView(createRatingView(place, llRating));
        }
    }

    //строка рейтинга: место, аватар, имя, очки
    private View createRatingView(UserRatings place, LinearLayout parent) {
        // Inflating against the parent with attachToRoot false gives the row the LinearLayout's
        // layout params, while showRatings does the adding.
        View row = getLayoutInflater().inflate(R.layout.view_rating, parent, false);

        AutoResizeTextView tvPlace = row.findViewById(R.id.tvRatingPlace);
        tvPlace.setTextAutoSize(String.valueOf(place.place));

        ImageButton ibAvatar = row.findViewById(R.id.ibRatingAvatar);
        // Only a string that starts with http is loaded as a URL, with a placeholder shown while
        // it loads. A null or any other value shows the default avatar.
        if (place.photo != null && place.photo.startsWith("http")) {
            imageLoader.displayImage(place.photo, R.drawable.avatar_placeholder, ibAvatar);
        } else {
            ibAvatar.setImageResource(R.drawable.def_avatar);
        }

        AutoResizeTextView tvName = row.findViewById(R.id.tvRatingName);
        tvName.setTextAutoSize(place.name);

        AutoResizeTextView tvRating = row.findViewById(R.id.tvRatingValue);
        tvRating.setTextAutoSize(String.valueOf(place.rating));

        return row;
    }
}
