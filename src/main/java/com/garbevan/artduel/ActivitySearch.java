/*
 * Implements the player search screen, where the user finds players by name, previews their
 * statistics and starts a game with them. SearchClick sends the typed text to the server, and
 * showSearchResults builds one row per player through createPlayerView. Tapping an avatar calls
 * loadStatistic, which inflates and fills the statistic panel and its achievements; tapping the
 * name or the other row button stores the opponent in AppUtils and calls startNewGame. A
 * successful start leads to openWordGame, while a refusal whose message contains the fixed
 * substring "черный" opens a confirmation dialog that ends in sendGameInvite. The fields
 * statistic, statisticShown, statisticInflated and navigating carry state between these callbacks
 * and the back handler.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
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
import com.garbevan.artduel.dbClasses.NextActivities;
import com.garbevan.artduel.dbClasses.UserInfo;
import com.garbevan.artduel.dbClasses.SearchPeoples;
import com.garbevan.artduel.dbClasses.SearchUserInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.StatisticInfo;
import com.garbevan.artduel.dbClasses.StatisticResult;
import com.garbevan.artduel.dbClasses.UserNoteInfo;
import com.garbevan.artduel.dbClasses.VkNewGameInfo;
import com.appodeal.ads.Appodeal;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.DateUtils;
import upload.ImageLoader;

public class ActivitySearch extends BaseActivity {

    /**
     * Body of the last GetStatistic response, overwritten on every load even when it is null.
     * DialogStatisticClose reads it later to compare the note, and the click listeners read it
     * when they run to get the username.
     */
    StatisticResult statistic;
    /**
     * Created in onCreate before any request can be made; every server call goes through getApi()
     * on this instance.
     */
    ApiProvider apiService;
    /**
     * Shared by createPlayerView and createAchievementView to load http images; its cache is
     * cleared in onDestroy.
     */
    ImageLoader imageLoader;
    /**
     * Set by the gallery button and never reset in this class, so only the first tap of that
     * button in this activity instance navigates.
     */
    Boolean navigating = false;
    /**
     * Text to restore into the search field; it becomes null when the extras bundle lacks the key,
     * because Bundle.getString returns null in that case.
     */
    String searchWord = "";
    /**
     * True from ShowStatisticDialog until DialogStatisticClose; the back handler uses it to choose
     * between closing the panel and leaving the screen.
     */
    Boolean statisticShown = false;
    /**
     * Guards the ViewStub, which can be inflated only once; after inflation the stub leaves the
     * hierarchy and findViewById no longer finds it.
     */
    Boolean statisticInflated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the posted auto-search below can fire a request.
        apiService = new ApiProvider();

        setContentView(R.layout.activity_search);

        Bundle extras = getIntent().getExtras();
        // Only present when the starting intent carried extras; otherwise searchWord stays "".
        if (extras != null) {
            searchWord = extras.getString("searchWord");
        }

        setupBackPressed();

        ScrollView svSearch = findViewById(R.id.svSearch);
        // The placeholder is built in a posted runnable because showSearchResults sizes rows from
        // svSearch.getHeight(), which is 0 before the first layout.
        if (svSearch != null) {
            svSearch.post(this::clearSearchResults);
        }

        // инициализируем imageLoader для загрузки фоток
        imageLoader = new ImageLoader(this);

        // Both banner placements are hidden on this screen.
        Appodeal.hide(ActivitySearch.this, Appodeal.BANNER);
        Appodeal.hide(ActivitySearch.this, Appodeal.BANNER_BOTTOM);

        AppUtils.isMenuShown = false;

        // Auto-search runs only for a restored word of at least 3 characters, the same minimum
        // SearchClick enforces. It is posted so the field is laid out first, and the null sender
        // skips the click tracking event.
        if (searchWord != null && searchWord.length() > 2) {
            EditText txtSearch = findViewById(R.id.txtSearch);
            if (txtSearch != null) {
                txtSearch.setText(searchWord);
                txtSearch.post(() -> SearchClick(null));
            }
        }

        // The hint dialog appears only when AppUtils.consumeFirstSearchFlag returns true.
        if (AppUtils.consumeFirstSearchFlag(this)) {
            AppUtils.showMessageDialog(this, "В данном окне вы сможете найти игроков по имени и начать игру с ними. Нажимая на аватар игрока, вы можете предварительно посмотреть статистику оппонента.");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception during view release, recycling or cache clearing is swallowed, so teardown
        // never throws from here.
        try {
            ((App)this.getApplication()).releaseView(findViewById(R.id.tvVersionNo));
            AppUtils.recycleActivityViews(this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        } catch(Exception ignored) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //обработка кнопки "НАЗАД"
    private void setupBackPressed() {
        // Enabled from creation, so this callback always takes the back press. With the panel open
        // it closes the panel, which also saves a changed note; otherwise it leaves to the menu.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivitySearch.this, "button_click");
                hideKeyboard();
                if (statisticShown) {
                    statisticShown = false;
                    DialogStatisticClose(null);
                } else {
                    openMenu(null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    //закрываем экран и открываем главное меню
    public void BackClick(View sender) {
        // The toolbar back button always leaves to the menu, even while the statistic panel is
        // open.
        AppUtils.trackEventIfEnabled(this, "button_click");
        openMenu(null);
    }

    //достижения
    private void showAchievements(ArrayList<Achivments> achivments) {
        HorizontalScrollView hsvAchievments = findViewById(R.id.scrollViewAchiv);
        // Posted so fillAchievements reads the scroll view's width after layout, since the panel
        // may only just have been inflated and given a width of 0.
        if (hsvAchievments != null) hsvAchievments.post(() -> fillAchievements(hsvAchievments, achivments));
    }

    //закрытие диалога статистики игрока
    public void DialogStatisticClose(View sender) {
        // A null sender means the call came from the back handler, so no click event is tracked.
        if (sender != null) AppUtils.trackEventIfEnabled(this, "button_click");

        //контейнер самого диалога
        LinearLayout statisticContainer = findViewById(R.id.linearLayoutStatisticDialog);
        // When the stub was never inflated there is nothing to close and no note to save.
        if (statisticContainer == null) return;

        EditText edtNotes = findViewById(R.id.editTextNote);
        if (edtNotes != null) {
            // The note is saved only for another player's statistics and only when the text
            // changed, with a null stored note treated as "". For example, a loaded "abc" edited
            // to "abcd" sends saveUserNote, while an empty note left empty sends nothing.
            if (statistic != null && statistic.opponent_id != AppUtils.getUserId(this)) {
                String user_note = edtNotes.getText().toString();
                String old_note = statistic.user_note != null ? statistic.user_note : "";
                if (!old_note.equals(user_note)) {
                    saveUserNote(statistic.opponent_id, user_note);
                }
            }
        }

        hideKeyboard();

        // statisticShown is reset here as well as in the back handler, so the close button keeps
        // the flag consistent.
        AppUtils.fadeOut(statisticContainer);
        statisticShown = false;
    }

    //закрываем форму и открываем главное меню
    public void openMenu(String messageNewGame) {

        // Finishes this screen and then opens ActivityMenu. CLEAR_TOP with SINGLE_TOP reuses an
        // existing menu instance on the stack instead of creating a second one. messageNewGame is
        // attached only when non-null; every call in this class passes null.
        hideKeyboard();

        finish();

        Intent intent = new Intent(this, ActivityMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (messageNewGame != null) intent.putExtra("messageNewGame", messageNewGame);
        startActivity(intent);
        overridePendingTransition(R.anim.fab_scale_in, R.anim.fab_scale_out);

    }

    //отображение результатов поиска (список игроков)
    private void showSearchResults(SearchPeoples searchPeoples) {

        ScrollView svSearch = findViewById(R.id.svSearch);
        // Falls back to 20 px when the scroll view is missing. Rows are a seventh of the visible
        // height, so a 1400 px list gives 200 px rows and round(200 * 0.05) = 10 px spacers, while
        // the fallback gives 2 px rows.
        int svSearchHeight = 20;
        if (svSearch != null) svSearchHeight = svSearch.getHeight();
        int userHeight = svSearchHeight / 7;

        LinearLayout llSearch = findViewById(R.id.llSearch);
        if (llSearch == null) return;

        // Old rows and any earlier placeholder are removed so results never accumulate across
        // searches.
        if (llSearch.getChildCount() > 0) llSearch.removeAllViews();

        boolean outputMess = false;

        // A null response, a null list and an empty list all fall through to the placeholder
        // message.
        if (searchPeoples != null && searchPeoples.userInfo != null && searchPeoples.userInfo.size() != 0) {
            llSearch.setGravity(Gravity.TOP);
            for (UserInfo friend : searchPeoples.userInfo) {
                LinearLayout player = createPlayerView(friend.user_id, friend.photo, friend.name, friend.loginColor, friend.user_brush, userHeight, friend.user_level);
                llSearch.addView(player);
                FrameLayout spacer = new FrameLayout(this);
                // Thin spacer after every row, 5% of the row height.
                spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.round(userHeight * 0.05)));
                llSearch.addView(spacer);
            }
        } else {
            outputMess = true;
        }

        if (outputMess) {
            llSearch.setGravity(Gravity.CENTER);
            AutoResizeTextView noFriends = new AutoResizeTextView(this);
            // The message box is three rows tall. The margins are set on the same params object
            // after it is attached, so they still apply at the next layout.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(userHeight * 3));
            noFriends.setLayoutParams(llParams);
            llParams.setMargins(20, 0, 20, 0);
            noFriends.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pageCommonTextSize));
            noFriends.setMaxTextSize(getResources().getDimension(R.dimen.pageCommonTextSize));
            // Minimum and maximum text size are equal, so the message keeps the fixed
            // pageCommonTextSize.
            noFriends.minTextSize = getResources().getDimension(R.dimen.pageCommonTextSize);
            noFriends.setGravity(Gravity.CENTER);
            noFriends.setTextAutoSize("Здесь появятся результаты поиска");
            // The "no results" text replaces the default only for a real empty list; the initial
            // null call from clearSearchResults keeps the default text.
            if (searchPeoples != null && searchPeoples.userInfo != null && searchPeoples.userInfo.size() == 0){
                noFriends.setTextAutoSize("поиск не дал результатов");
            }
            noFriends.setTextColor(ContextCompat.getColor(this, R.color.MessageHeader));
            llSearch.addView(noFriends);}

    }

    //запрашиваем статистику указанного игрока на сервере
    public void loadStatistic(final int user_statistic){
        // The network check comes before the loading dialog, so no dialog is left open offline;
        // every callback path below dismisses it.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        hideKeyboard();
        AppUtils.showLoadingDialog(this);
        // создаем объект
        final StatisticInfo statisticInfo = new StatisticInfo();
        // устанавливаем параметры
        String password = AppUtils.getPassword(this);
        statisticInfo.login = AppUtils.getUser(this);
        // The login followed by the password is hashed with AppUtils.md5 and sent as md5; the
        // other requests in this class build it the same way.
        statisticInfo.md5 = AppUtils.md5(statisticInfo.login + password);
        statisticInfo.user_id = AppUtils.getUserId(this);
        statisticInfo.user_statistic = user_statistic;

        // отправляем запрос на сервер
        this.apiService.getApi().GetStatistic(statisticInfo).enqueue(new Callback<StatisticResult>() {
            @Override
            public void onResponse(Call<StatisticResult> call, Response<StatisticResult> response) {
                AppUtils.dismissLoadingDialog(ActivitySearch.this);

                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                // Stored before the status check, so a failed or null body also replaces the
                // previous statistics.
                statistic = response.body();

                if (statistic != null && statistic.status) {
                    // показываем диалог со статискикой пользователя
                    ShowStatisticDialog(null);

                    AutoResizeTextView tvLikes = findViewById(R.id.textViewLikeCount);
                    if (tvLikes != null) {
                        tvLikes.setTextAutoSize(String.valueOf(statistic.like_count));
                    }

                    //текущий уровень
                    AutoResizeTextView tvUserLevel = findViewById(R.id.textViewLevel);
                    if (tvUserLevel != null) {
                        tvUserLevel.setTextAutoSize(String.valueOf(statistic.user_level));
                    }

                    //информация о количестве нарисованных слов
                    AutoResizeTextView tvDrawed = findViewById(R.id.textViewDrawInfo);
                    if (tvDrawed != null) {
                        tvDrawed.setTextAutoSize(String.valueOf(statistic.drawed));
                    }

                    //информация о количестве отвеченных слов
                    AutoResizeTextView tvAnswered = findViewById(R.id.textViewAnswerCount);
                    if (tvAnswered != null) {
                        tvAnswered.setTextAutoSize(String.valueOf(statistic.answered));
                    }

                    //информация о рейтинге
                    AutoResizeTextView tvRaitingPoint = findViewById(R.id.textViewRatingCount);
                    if (tvRaitingPoint != null) {
                        tvRaitingPoint.setTextAutoSize(String.valueOf(statistic.rating));
                    }

                    //имя игрока
                    AutoResizeTextView tvUserName = findViewById(R.id.textViewUserName);
                    if (tvUserName != null) {
                        // скопируем имя пользователя в буфер обмена при клике
                        if (statistic.username != null && !statistic.username.equals("")) {
                            tvUserName.setTextAutoSize(statistic.username);
                            tvUserName.setOnClickListener(v -> {
                                AppUtils.trackEventIfEnabled(ActivitySearch.this, "button_click");
                                copyToClipboard(statistic.username);
                            });
                        }
                    }

                    // информация о последней активности
                    AutoResizeTextView tvState = findViewById(R.id.textviewLastDate);
                    if (tvState != null) {
                        if (statistic.last_date == null) {
                            tvState.setTextAutoSize("Последняя активность: неизвестно");
                        }
                        else {
                            tvState.setTextAutoSize(" Последняя активность: " + DateUtils.formatDate(statistic.last_date));
                        }
                        // For the user's own statistics the date text is replaced with "now",
                        // overriding the server date set just above.
                        if (user_statistic == statisticInfo.user_id) {
                            tvState.setTextAutoSize("Последняя активность: сейчас");
                        }
                    }

                    //заметка
                    EditText edtNotes = findViewById(R.id.editTextNote);
                    if (edtNotes != null) {
                        //заметка и её элементы видны только в статистике другого игрока
                        AutoResizeTextView notesHeader = findViewById(R.id.textViewNote);
                        FrameLayout noteTopBorder = findViewById(R.id.frameLayoutTopBorderNote);
                        FrameLayout noteBottomBorder = findViewById(R.id.frameLayoutBottomBorderNote);

                        // Note views appear only for other players. DialogStatisticClose saves the
                        // note under the matching condition, using statistic.opponent_id.
                        if (user_statistic != statisticInfo.user_id) {
                            edtNotes.setVisibility(View.VISIBLE);
                            edtNotes.setText(statistic.user_note != null ? statistic.user_note : "");
                            if (notesHeader != null) notesHeader.setVisibility(View.VISIBLE);
                            if (noteTopBorder != null) noteTopBorder.setVisibility(View.VISIBLE);
                            if (noteBottomBorder != null) noteBottomBorder.setVisibility(View.VISIBLE);
                        }
                        else {
                            edtNotes.setVisibility(View.GONE);
                            if (notesHeader != null) notesHeader.setVisibility(View.GONE);
                            if (noteTopBorder != null) noteTopBorder.setVisibility(View.GONE);
                            if (noteBottomBorder != null) noteBottomBorder.setVisibility(View.GONE);
                        }
                    }
                    
                    LinearLayout llStatisticName = findViewById(R.id.linearLayoutOkButtons);
                    // The row's weight sum depends on whether the statistics are the user's own,
                    // which is also what decides whether the button below is shown.
                    if (llStatisticName != null) {
                        if (user_statistic == statisticInfo.user_id) {
                            llStatisticName.setWeightSum(9.8f);
                        }
                        else {
                            llStatisticName.setWeightSum(13.2f);
                        }
                    }
                    
                    ImageButton btnStartNewGame = findViewById(R.id.buttonGallery);
                    if (btnStartNewGame != null) {
                        if (user_statistic != statisticInfo.user_id) {
                            btnStartNewGame.setVisibility(View.VISIBLE);
                            // The listener is replaced on every load; it captures user_statistic
                            // but reads statistic.username from the field at click time.
                            btnStartNewGame.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Stops a second tap from starting another ActivityGallery
                                    // while finish() is pending.
                                    if (navigating) return;
                                    navigating = true;
                                    AppUtils.trackEventIfEnabled(ActivitySearch.this, "button_click");
                                    finish();
                                    Intent intent = new Intent(ActivitySearch.this, ActivityGallery.class);
                                    intent.putExtra("userId", user_statistic);
                                    intent.putExtra("name", statistic.username);
                                    intent.putExtra("isFromSettings", false);
                                    intent.putExtra("isFromRollStatistic", false);
                                    intent.putExtra("isFromHistory", false);
                                    intent.putExtra("isFromSearch", true);

                                    // The current search text travels under the same "searchWord"
                                    // key that onCreate reads.
                                    EditText txtSearch = findViewById(R.id.txtSearch);
                                    intent.putExtra("searchWord", txtSearch != null ? txtSearch.getText().toString() : "");

                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fab_scale_in, R.anim.fab_scale_out);
                                }
                            });
                        }
                        else {
                            btnStartNewGame.setVisibility(View.GONE);
                        }
                    }

                    //выводим достижения
                    showAchievements(statistic.achivments);
                }
                else {
                    // A response whose status is false shows the server's own message.
                    AppUtils.showMessageDialog(ActivitySearch.this, statistic.message);
                }

            }

            @Override
            public void onFailure(Call<StatisticResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivitySearch.this);
                AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    //копирование имени игрока в буфер обмена
    public void copyToClipboard(String name) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the name on the clipboard as plain text with the label "name", replacing the
        // current clip.
        ClipData clip = ClipData.newPlainText("name", name);
        clipboard.setPrimaryClip(clip);
    }


    // переход к выбору слова в новой игре
    public void openWordGame(NextActivities nextActivities){
        // Precondition: nextActivities.words holds at least three entries. The words are copied
        // into AppUtils only when currentWord1 is empty, so words already stored there are kept,
        // and the game id and round go to ActivityWord as extras.
        finish();
        Intent intent = new Intent(this, ActivityWord.class);
        //сохраняем полученные слова, если они ещё не заданы
        if (AppUtils.currentWord1.isEmpty()) {
            AppUtils.currentWord1 = nextActivities.words.get(0).word;
            AppUtils.currentWord2 = nextActivities.words.get(1).word;
            AppUtils.currentWord3 = nextActivities.words.get(2).word;
            AppUtils.currentWordId1 = nextActivities.words.get(0).id;
            AppUtils.currentWordId2 = nextActivities.words.get(1).id;
            AppUtils.currentWordId3 = nextActivities.words.get(2).id;
            AppUtils.currentDesc1 = nextActivities.words.get(0).descript;
            AppUtils.currentDesc2 = nextActivities.words.get(1).descript;
            AppUtils.currentDesc3 = nextActivities.words.get(2).descript;
        }
        intent.putExtra("game_id", nextActivities.game_id);
        intent.putExtra("game_round", nextActivities.game_round);
        startActivity(intent);
        overridePendingTransition(R.anim.fab_scale_in, R.anim.fab_scale_out);
    }

    //поиск игроков
    public void SearchClick(View sender) {
        // A null sender, as in the auto-search from onCreate, skips the click tracking event.
        if (sender != null) AppUtils.trackEventIfEnabled(this, "button_click");

        EditText txtSearch = findViewById(R.id.txtSearch);
        if (txtSearch == null) return;

        String searchString = txtSearch.getText().toString();
        // Rejects queries shorter than 3 characters before any request; for example, "ab" only
        // shows the hint.
        if (searchString.length() < 3){
            AppUtils.showMessageDialog(this, "Введите минимум 3 символа для поиска");
            return;
        }

        if (AppUtils.checkNetworkOrShowError(this)) {

            // The keyboard is hidden before the loading dialog appears; both callbacks dismiss the
            // dialog.
            hideKeyboard();
            AppUtils.showLoadingDialog(this);
            // создаем объект
            final SearchUserInfo searchUserInfo = new SearchUserInfo();
            // устанавливаем параметры
            String password = AppUtils.getPassword(this);
            searchUserInfo.login = AppUtils.getUser(this);
            searchUserInfo.md5 = AppUtils.md5(searchUserInfo.login + password);
            searchUserInfo.user_id = AppUtils.getUserId(this);
            searchUserInfo.searchString = searchString;
            // отправляем запрос на сервер
            this.apiService.getApi().SearchUsers(searchUserInfo).enqueue(new Callback<SearchPeoples>() {
                @Override
                public void onResponse(Call<SearchPeoples> call, Response<SearchPeoples> response) {
                    AppUtils.dismissLoadingDialog(ActivitySearch.this);

                    if (!response.isSuccessful()) {
                        AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
                        return;
                    }

                    // A null body is passed on unchanged and shows the default placeholder.
                    SearchPeoples searchPeoples = response.body();
                    showSearchResults(searchPeoples);
                }

                @Override
                public void onFailure(Call<SearchPeoples> call, Throwable t) {
                    AppUtils.dismissLoadingDialog(ActivitySearch.this);
                    AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
                }
            });
        }

    }

    //показываем окно статистики указанного игрока
    public void ShowStatisticDialog(View sender) {

        // Inflates the stub on first use only; later calls just fade the existing container in.
        if (!statisticInflated) {
            statisticInflated = true;
            ViewStub statisticStub = findViewById(R.id.statisticStub);
            if (statisticStub != null) statisticStub.inflate();
        }

        LinearLayout statisticContainer = findViewById(R.id.linearLayoutStatisticDialog);

        // Without an inflated container the panel cannot be shown, and statisticShown stays false.
        if (statisticContainer == null) return;

        //отображаем контейнер диалога статистики
        AppUtils.fadeIn(statisticContainer);

        statisticShown = true;
    }

    private void hideKeyboard() {
        // Hides the soft keyboard through the focused view's window token and does nothing when no
        // view has focus.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    // сохраняем заметку на сервере
    private void saveUserNote(int intUser_id, String strUser_note){
        // Does nothing offline. No loading dialog is shown and both callbacks are empty, so the
        // outcome of the save is never reported.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        // создаем объект
        final UserNoteInfo userNoteInfo = new UserNoteInfo();

        // устанавливаем параметры
        String password = AppUtils.getPassword(this);
        userNoteInfo.login = AppUtils.getUser(this);
        userNoteInfo.md5 = AppUtils.md5(userNoteInfo.login + password);
        userNoteInfo.user_id = AppUtils.getUserId(this);
        userNoteInfo.opponent_id = intUser_id;
        userNoteInfo.note_text = strUser_note;

        // отправляем запрос на сервер
        this.apiService.getApi().SaveUserNote(userNoteInfo).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    //создание представления достижения
    private LinearLayout createAchievementView(Achivments achivment, int userWidth) {
        // Inflated without a parent, so the layout params are set explicitly: a fixed width of
        // userWidth, full height and weight 1.
        LinearLayout achievment = (LinearLayout) getLayoutInflater().inflate(R.layout.view_achivment, null);
        achievment.setLayoutParams(new LinearLayout.LayoutParams(userWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        ImageButton ibAchievment = achievment.findViewById(R.id.imageButtonAchiv);
        if (ibAchievment != null) {
            String image = "";
            String new_description = achivment.description;
            // A null image becomes "" on the achievement object itself. Any value that does not
            // start with "http" shows the error drawable instead of being loaded.
            if (achivment.active_image == null) achivment.active_image = image;
            if (!achivment.active_image.startsWith("http")) {
                ibAchievment.setImageResource(R.drawable.baseline_error_24);
            }
            else {
                imageLoader.displayImage(achivment.active_image, R.drawable.ic_error, ibAchievment);
            }

            //если есть кастомное описание, используем его вместо того, что в базе
            if (achivment.description_custom != null && achivment.description_custom.length() > 0){
                new_description = achivment.description_custom;
            }

            // The tag holds "name. description", which onAchievementClick shows in a dialog.
            ibAchievment.setTag(R.id.view_achiv_name, achivment.name + ". " + new_description);
            ibAchievment.setOnClickListener(this::onAchievementClick);
        }

        return achievment;
    }

    //создание представления данных об игроке
    private LinearLayout createPlayerView(int user_id, String photo, String name, String loginColor, int brush, int userHeight, int level){
        // Inflated without a parent; the params below set the row height and 10 px margins on the
        // left, top and right.
        LinearLayout player = (LinearLayout) getLayoutInflater().inflate(R.layout.view_player, null);

        //конструирование маргинов для создания промежутка между элементами
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, userHeight);
        llParams.setMargins(10, 10, 10, 0);
        player.setLayoutParams(llParams);

        //аватар игрока
        ImageButton ivAlbumPlayer = player.findViewById(R.id.ivAlbumPlayer);
        if (ivAlbumPlayer != null) {
            // A null photo becomes "", so the error drawable is shown and "" is also what the tags
            // store.
            if (photo == null) photo = "";
            if (!photo.startsWith("http")) {
                ivAlbumPlayer.setImageResource(R.drawable.baseline_error_24);
            }
            else {
                imageLoader.displayImage(photo, R.drawable.ic_error, ivAlbumPlayer);
            }
            // The same five tags go on the avatar, the name and the start button, because the
            // click handlers read the opponent's data from whichever view was clicked.
            ivAlbumPlayer.setTag(R.id.tvImageUrl, photo);
            ivAlbumPlayer.setTag(R.id.tvUserName, name);
            ivAlbumPlayer.setTag(R.id.tvUserId, user_id);
            ivAlbumPlayer.setTag(R.id.tvUserLevel, level);
            ivAlbumPlayer.setTag(R.id.tvUserBrush, brush);
            ivAlbumPlayer.setOnClickListener(v -> {
                AppUtils.trackEventIfEnabled(ActivitySearch.this, "button_click");
                // The tag holds an autoboxed int, so the cast to Integer and the unboxing are safe
                // for tags set here.
                loadStatistic((Integer) v.getTag(R.id.tvUserId));
            });
        }

        //бейдж уровня
        AutoResizeTextView tvUserCharsCount = player.findViewById(R.id.tvUserCharsCount);
        if (tvUserCharsCount != null) {
            // The level badge gets a base size of 14 scaled by AppUtils.density before its text is
            // set.
            tvUserCharsCount.setBaseTextSize(14, AppUtils.density);
            tvUserCharsCount.setTextAutoSize(String.valueOf(level));
        }

        //ник игрока
        AutoResizeTextView tvUserName = player.findViewById(R.id.tvPlayerName);
        if (tvUserName != null) {
            tvUserName.setTextAutoSize(name);
            // loginColor is parsed as a decimal integer color value; a non-numeric string makes
            // Integer.valueOf throw NumberFormatException.
            if (loginColor != null) tvUserName.setTextColor(Integer.valueOf(loginColor));
            tvUserName.setTag(R.id.tvImageUrl, photo);
            tvUserName.setTag(R.id.tvUserName, name);
            tvUserName.setTag(R.id.tvUserId, user_id);
            tvUserName.setTag(R.id.tvUserLevel, level);
            tvUserName.setTag(R.id.tvUserBrush, brush);
            tvUserName.setOnClickListener(v -> onPlayerNameClick(user_id, v));
        }

        //кандидат на начало игры
        ImageButton ivStartAnswerNewGame = player.findViewById(R.id.ivStartAnswerNewGame);
        if (ivStartAnswerNewGame != null) {
            ivStartAnswerNewGame.setTag(R.id.tvImageUrl, photo);
            ivStartAnswerNewGame.setTag(R.id.tvUserName, name);
            ivStartAnswerNewGame.setTag(R.id.tvUserId, user_id);
            ivStartAnswerNewGame.setTag(R.id.tvUserLevel, level);
            ivStartAnswerNewGame.setTag(R.id.tvUserBrush, brush);
            ivStartAnswerNewGame.setOnClickListener(v -> onPlayerOtherClick(user_id, v));
        }
        return player;
    }

    //показываем список полученных наград
    private void fillAchievements(HorizontalScrollView hsvAchievments, ArrayList<Achivments> achivments) {
        int svAchivmentHeight = 20;
        // Falls back to 20 when the scroll view is missing. Each item takes a fifth of the strip's
        // width, so a 1000 px strip gives 200 px items.
        if (hsvAchievments != null) svAchivmentHeight = hsvAchievments.getWidth();
        int userWidth = svAchivmentHeight / 5;

        LinearLayout llAchievments = findViewById(R.id.linearLayoutAchiv);
        if (llAchievments == null) return;

        if (llAchievments.getChildCount() > 0) llAchievments.removeAllViews();

        // A null list leaves the strip empty, with neither items nor the placeholder message.
        if (achivments != null) {
            boolean outputMess = true;
            // outputMess stays true unless some achievement has reward_taken equal to 1.
            for (Achivments achivment : achivments) {
                if (achivment.reward_taken != 1) continue;
                outputMess = false;
            }

            if (!outputMess) {
                for (Achivments achivment : achivments) {
                    // This loop skips only reward_taken equal to 0, so once one entry equals 1,
                    // entries with any other nonzero value are shown as well.
                    if (achivment.reward_taken == 0) continue;
                    llAchievments.addView(createAchievementView(achivment, userWidth));
                }
            }
            else {
                llAchievments.setGravity(Gravity.CENTER);
                AutoResizeTextView noFriends = new AutoResizeTextView(this);
                // The placeholder is three item widths wide and as tall as the strip.
                noFriends.setLayoutParams(new LinearLayout.LayoutParams(Math.round(userWidth * 3), ViewGroup.LayoutParams.MATCH_PARENT));
                noFriends.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pageCommonTextSize));
                noFriends.setMaxTextSize(getResources().getDimension(R.dimen.pageCommonTextSize));
                noFriends.minTextSize = getResources().getDimension(R.dimen.pageCommonTextSize);
                noFriends.setGravity(Gravity.CENTER);
                noFriends.setTextAutoSize("нет достижений");
                noFriends.setTextColor(ContextCompat.getColor(this, R.color.MessageHeader));
                llAchievments.addView(noFriends);
            }
        }

    }

    /**
     * Sends the user and friend ids to the RemoveFromBlackList endpoint and shows the server's
     * message in a dialog. It is reached only from the blacklist confirmation button, after
     * startNewGame has already done its network check.
     */
    private void sendGameInvite(int user_id) {

        // показываем прелоадер до получения ответа с сервера
        AppUtils.showLoadingDialog(this);
        // создаем объект
        final VkNewGameInfo vNewGameInfo = new VkNewGameInfo();
        // устанавливаем параметры
        String password = AppUtils.getPassword(this);
        vNewGameInfo.login = AppUtils.getUser(this);
        vNewGameInfo.md5 = AppUtils.md5(vNewGameInfo.login + password);
        vNewGameInfo.user_id = AppUtils.getUserId(this);
        vNewGameInfo.friend_id = user_id;

        // отправляем запрос на сервер
        this.apiService.getApi().RemoveFromBlackList(vNewGameInfo).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivitySearch.this);

                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                SimpleResult simpleResult = response.body();

                if (simpleResult != null) {
                    AppUtils.showMessageDialog(ActivitySearch.this, simpleResult.message);
                }

            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivitySearch.this);
                AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    //показывает диалог подтверждения чёрного списка
    private void showBlacklistDialog(int user_id) {

        // Untitled dialog with the yes/no layout; confirm calls onInviteConfirmClick with the same
        // user_id, and cancel only closes the dialog.
        Dialog blackListDialog = new Dialog(this, R.style.Dialog);
        // убираем заголовок
        blackListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // подключаем кастомный шаблон
        blackListDialog.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(blackListDialog);

        AutoResizeTextView tvBlackListMessage = blackListDialog.findViewById(R.id.atvText);
        tvBlackListMessage.setTextAutoSize("Данный игрок находится в вашем черном списке. Желаете удалить его оттуда?");

        ImageButton btnInviteConfirm = blackListDialog.findViewById(R.id.btnConfirm);
        btnInviteConfirm.setOnClickListener(v -> onInviteConfirmClick(blackListDialog, user_id, v));

        ImageButton btnInviteDecline = blackListDialog.findViewById(R.id.btnCancel);
        btnInviteDecline.setOnClickListener(v -> onDialogCancelClick(blackListDialog, v));

        blackListDialog.show();

        // AppUtils.clearDialogFlags is applied after show(), once the dialog window has been
        // displayed.
        AppUtils.clearDialogFlags(blackListDialog);

    }

    private void startNewGame(int user_id) {

        // Does nothing offline; the caller has already stored the opponent data in AppUtils.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        // показываем прелоадер до получения ответа с сервера
        AppUtils.showLoadingDialog(this);
        // создаем объект
        final VkNewGameInfo vNewGameInfo = new VkNewGameInfo();
        // устанавливаем параметры
        String password = AppUtils.getPassword(this);
        vNewGameInfo.login = AppUtils.getUser(this);
        vNewGameInfo.md5 = AppUtils.md5(vNewGameInfo.login + password);
        vNewGameInfo.user_id = AppUtils.getUserId(this);
        vNewGameInfo.friend_id = user_id;

        // отправляем запрос на сервер
        this.apiService.getApi().StartGameById(vNewGameInfo).enqueue(new Callback<NextActivities>() {
            @Override
            public void onResponse(Call<NextActivities> call, Response<NextActivities> response) {
                AppUtils.dismissLoadingDialog(ActivitySearch.this);

                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }

                NextActivities nextActivities = response.body();

                // Проверка статуса в ответе
                if (nextActivities.status) {
                    AppUtils.setGameId(ActivitySearch.this, nextActivities.game_id);
                    openWordGame(nextActivities);
                } else {
                    // A refusal message containing the fixed substring "черный" opens the
                    // blacklist dialog for the same player; any other refusal is only shown.
                    if (nextActivities.message.contains("черный")) {
                        showBlacklistDialog(user_id);
                    } else {
                        AppUtils.showMessageDialog(ActivitySearch.this, nextActivities.message);
                    }
                }
            }

            @Override
            public void onFailure(Call<NextActivities> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivitySearch.this);
                AppUtils.showMessageDialog(ActivitySearch.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    private void onInviteConfirmClick(Dialog dialog, int user_id, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The dialog is dismissed before the request starts, so its loading dialog is not stacked
        // on top of it.
        dialog.dismiss();
        sendGameInvite(user_id);
    }

    private void onDialogCancelClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    private void onAchievementClick(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Shows the "name. description" text stored on the button by createAchievementView.
        AppUtils.showMessageDialog(this, (String) v.getTag(R.id.view_achiv_name));
    }

    private void onPlayerNameClick(int user_id,  View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // The opponent's id, avatar, name, level and brush are read from the clicked view's tags
        // and stored in AppUtils before the game request, so later screens can read them; user_id
        // equals the stored id tag.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        AppUtils.setOpponentId(this, (Integer)v.getTag(R.id.tvUserId));
        AppUtils.setAvatar(this, (String)v.getTag(R.id.tvImageUrl));
        AppUtils.setOpponentName(this, (String)v.getTag(R.id.tvUserName));
        AppUtils.setOpponentLevel(this, (Integer)v.getTag(R.id.tvUserLevel));
        AppUtils.setOpponentBrush(this, (Integer)v.getTag(R.id.tvUserBrush));

        startNewGame(user_id);
    }

    private void onPlayerOtherClick(int user_id,  View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Same steps as onPlayerNameClick, used by the start button on each row.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        AppUtils.setOpponentId(this, (Integer)v.getTag(R.id.tvUserId));
        AppUtils.setAvatar(this, (String)v.getTag(R.id.tvImageUrl));
        AppUtils.setOpponentName(this, (String)v.getTag(R.id.tvUserName));
        AppUtils.setOpponentLevel(this, (Integer)v.getTag(R.id.tvUserLevel));
        AppUtils.setOpponentBrush(this, (Integer)v.getTag(R.id.tvUserBrush));

        startNewGame(user_id);
    }

    //начальное состояние списка результатов поиска
    private void clearSearchResults() {
        // Passing null makes showSearchResults draw the default placeholder message.
        showSearchResults(null);
    }

}
