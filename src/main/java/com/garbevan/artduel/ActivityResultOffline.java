/*
 * Shows the result of an offline guessing round and leads either back to the menu or on to the
 * next drawing. onCreate reads word, author and answered from the intent extras, clears the stored
 * offline word, and fills the result, word, author and coin lines. NextOfflineClick asks the
 * server for the next drawing. On success it stores the new coin balance and calls
 * openOfflineTextDraw, which passes word and author as extras and the picture through
 * AppUtils.pendingDrawing. Both exits share the navigating flag, so only the first one that fires
 * opens a screen.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.NextActivitiesOffline;
import com.garbevan.artduel.dbClasses.NextActivitiesOfflineInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityResultOffline extends BaseActivity {

    ApiProvider apiService;
    /**
     * These default to empty strings when the screen is started with no extras at all.
     */
    String word = "";
    String author = "";
    /**
     * Whether the player guessed the word. It selects the headline and is sent to the server as
     * complete when the next drawing is requested.
     */
    boolean answered;
    /**
     * Set by whichever exit runs first. The menu exit and openOfflineTextDraw both return early
     * once it is set, so a double tap or a late network reply cannot open a second screen.
     */
    Boolean navigating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();

        setContentView(R.layout.activity_result_offline);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            word = extras.getString("word");
            author = extras.getString("author");
            answered = extras.getBoolean("answered");
        }

        setupBackPressed();

        AppUtils.isMenuShown = false;

        // слово закончено: следующий рисунок начинается без сохранённых букв
        AppUtils.saveOfflineWord(this, "");

        AutoResizeTextView tvResult = findViewById(R.id.tvOfflineResult);
        tvResult.setTextAutoSize(answered ? "Вы угадали!" : "Слово пропущено");

        AutoResizeTextView tvWord = findViewById(R.id.tvOfflineWord);
        tvWord.setTextAutoSize("Слово: " + word);

        AutoResizeTextView tvAuthor = findViewById(R.id.tvOfflineAuthor);
        tvAuthor.setTextAutoSize("Автор рисунка: " + author);

        AutoResizeTextView tvCoins = findViewById(R.id.tvOfflineCoins);
        // With unlimited coins a symbol is shown instead of the stored count.
        tvCoins.setTextAutoSize("Монеты: " + (AppUtils.hasUnlimitedCoins(this) ? "\u221E" : String.valueOf(AppUtils.getCoins(this))));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup errors are swallowed, so onDestroy never throws from here.
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.result_offline_root));
            AppUtils.recycleActivityViews(this);
        } catch (Exception ignored) {
        }
    }

    //обработка кнопки "НАЗАД"
    private void setupBackPressed() {
        // The back gesture goes through LoadMenuClick, so it obeys the same navigating guard and
        // opens the menu rather than the previous screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                LoadMenuClick(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    //закрываем экран и открываем главное меню
    public void LoadMenuClick(View view) {
        if (navigating) return;
        navigating = true;
        AppUtils.trackEventIfEnabled(this, "button_click");

        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing menu instance forward and drops
        // the screens above it, instead of stacking a new menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    //запрашиваем следующий рисунок
    public void NextOfflineClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The click is tracked even when the network check fails. In that case no dialog is shown
        // and no request is sent.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        AppUtils.showLoadingDialog(this);
        NextActivitiesOfflineInfo info = new NextActivitiesOfflineInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        // Tells the server whether the word just finished was guessed or skipped.
        info.complete = answered;

        apiService.getApi().GetNextActivitiesOffline(info).enqueue(new Callback<NextActivitiesOffline>() {
            @Override
            public void onResponse(Call<NextActivitiesOffline> call, Response<NextActivitiesOffline> response) {
                AppUtils.dismissLoadingDialog(ActivityResultOffline.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityResultOffline.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                NextActivitiesOffline result = response.body();
                if (result.status) {
                    // The coin balance from the reply is saved locally before this screen is left.
                    AppUtils.setCoins(ActivityResultOffline.this, result.coins);
                    openOfflineTextDraw(result);
                    return;
                }
                AppUtils.showMessageDialog(ActivityResultOffline.this, result.message);
            }

            @Override
            public void onFailure(Call<NextActivitiesOffline> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityResultOffline.this);
                AppUtils.showMessageDialog(ActivityResultOffline.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Opens the drawing screen for the next word. The picture goes through the static
     * AppUtils.pendingDrawing instead of the intent, and it is set before startActivity. Word and
     * author travel as extras, with is_offline marking the mode.
     */
    private void openOfflineTextDraw(NextActivitiesOffline result) {
        // The guard is checked here as well, because the server reply can arrive after the player
        // has already left for the menu.
        if (navigating) return;
        navigating = true;

        finish();
        Intent intent = new Intent(this, ActivityTextDraw.class);
        intent.putExtra("word", result.word);
        AppUtils.pendingDrawing = result.picture;
        intent.putExtra("author", result.author);
        intent.putExtra("is_offline", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
