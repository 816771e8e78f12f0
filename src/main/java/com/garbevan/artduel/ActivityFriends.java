/*
 * Lists the players among the user's VK friends and starts a new game with one of them. With no
 * stored VK id, the screen shows a connect prompt. Otherwise loadVkFriends asks VK for friend ids
 * that use the app, loadFriends sends those ids to the game server, and showFriends renders the
 * matches. Connecting goes through VK login, whose result arrives in onActivityResult. A new
 * account is first stored locally and on the server by saveVkUser, and then the friends are
 * loaded. Tapping a friend stores them as the opponent and requests a game: success opens word
 * choice, and a blacklist refusal offers removal.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.GetVKFriendsInfo;
import com.garbevan.artduel.dbClasses.NextActivities;
import com.garbevan.artduel.dbClasses.SearchPeoples;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.garbevan.artduel.dbClasses.UserInfo;
import com.garbevan.artduel.dbClasses.VkNewGameInfo;
import com.garbevan.artduel.dbClasses.VkSaveInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.ImageLoader;
import vkapi.VkApi;
import vkapi.VkRequestListener;
import vkauth.AuthCallback;
import vkauth.AuthResult;
import vkauth.VkScope;
import vkerror.AuthError;
import vkerror.VkApiError;
import vkerror.VkErrorCode;
import vkrequest.ApiRequest;

public class ActivityFriends extends BaseActivity {

    /**
     * Created in onCreate and shared by the friends, save, new-game and blacklist requests.
     */
    ApiProvider apiService;
    ImageLoader imageLoader;
    /**
     * Set only in openWordGame, so a second successful game response cannot open word choice
     * twice. BackClick does not read this flag.
     */
    Boolean navigating = false;

    /**
     * Only friends access is requested, which is what friends.getAppUsers needs.
     */
    private static VkScope[] vkPermissions = {VkScope.FRIENDS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();

        setContentView(R.layout.activity_friends);

        setupBackPressed();

        // инициализируем imageLoader для загрузки фоток
        imageLoader = new ImageLoader(this);

        AppUtils.isMenuShown = false;

        // A stored VK id of 0 means no account is linked. The empty state with the connect button
        // is shown without any request.
        if (AppUtils.getVkId(this) == 0) {
            showFriends(null);
        } else {
            loadVkFriends();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            ((App) getApplication()).releaseView(findViewById(R.id.friends_root));
            AppUtils.recycleActivityViews(this);
            if (imageLoader != null) {
                imageLoader.clearCache();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When VkApi.onActivityResult returns true it has consumed the result, and the activity's
        // own handling is skipped.
        if (VkApi.onActivityResult(requestCode, resultCode, data, new AuthCallback() {
            @Override
            public void onLogin(AuthResult result) {
                // A matching id means a re-login of the same account, for example after an invalid
                // token, so the friends are just reloaded. A different id is saved first, and
                // saveVkUser then reloads the friends.
                if (AppUtils.getVkId(ActivityFriends.this) == result.getUserId()) {
                    loadVkFriends();
                } else {
                    saveVkUser(result.getUserId());
                }
            }

            @Override
            public void onLoginFailed(AuthError error) {
                AppUtils.showMessageDialog(ActivityFriends.this, "Не удалось подключиться к ВКонтакте");
            }
        }))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    //обработка кнопки "НАЗАД"
    private void setupBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back takes the same path as the layout's back button: it tracks the event and
                // returns to the menu.
                BackClick(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    //закрываем экран и открываем главное меню
    public void BackClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        // CLEAR_TOP with SINGLE_TOP reuses a menu already in the task instead of starting another
        // one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fab_scale_in, R.anim.fab_scale_out);
    }

    //подключение ВКонтакте
    public void ConnectVkClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        // The login result comes back through onActivityResult, which then loads or saves the
        // account.
        VkApi.login(this, Arrays.asList(vkPermissions));
    }

    //приглашение друзей
    public void InviteFriendsClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        Intent intent = new Intent();
        // The share text carries the player's name and a referral link built for the sharegame
        // source.
        String message = "Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: " + AppUtils.getUserName(this) + ". Ссылка на Google Play: "
                + AppUtils.buildReferralUrl(this, "sharegame");
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // The chooser offers every app that accepts plain text. If none exists, the exception
            // is swallowed and nothing happens.
            startActivity(Intent.createChooser(intent, "Написать друзьям"));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    //друзья ВКонтакте, установившие игру
    private void loadVkFriends() {
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        AppUtils.showLoadingDialog(this);
        // The loading dialog shown here stays open across both requests. On success it is
        // dismissed only in loadFriends' callbacks, and on failure it is dismissed in fail.
        VkApi.execute(new ApiRequest<ArrayList<Integer>>("friends.getAppUsers", AppUtils.appVersion)
                .addString("v", AppUtils.appVersion), new VkRequestListener<ArrayList<Integer>>() {
            @Override
            public void success(ArrayList<Integer> vkIds) {
                loadFriends(vkIds);
            }

            @Override
            public void fail(VkApiError error) {
                AppUtils.dismissLoadingDialog(ActivityFriends.this);
                // An invalid token starts a fresh login, after which onActivityResult reloads the
                // list. Any other VK error only shows a message.
                if (error.getErrorCode().getErrorId() == VkErrorCode.INVALID_ACCESS_TOKEN) {
                    VkApi.login(ActivityFriends.this, Arrays.asList(vkPermissions));
                } else {
                    AppUtils.showMessageDialog(ActivityFriends.this, "Не удалось получить список друзей ВКонтакте");
                }
            }
        });
    }

    //игроки среди друзей ВКонтакте
    private void loadFriends(ArrayList<Integer> vkIds) {
        GetVKFriendsInfo info = new GetVKFriendsInfo();
        String password = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        info.md5 = AppUtils.md5(info.login + password);
        info.user_id = AppUtils.getUserId(this);
        // The server receives the raw VK ids and answers with the matching game accounts.
        info.vk_ids = vkIds;

        apiService.getApi().GetVkFriends(info).enqueue(new Callback<SearchPeoples>() {
            @Override
            public void onResponse(Call<SearchPeoples> call, Response<SearchPeoples> response) {
                AppUtils.dismissLoadingDialog(ActivityFriends.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityFriends.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                // The body is passed on as is. A null body, a null list or an empty list all end
                // in the empty-state text.
                showFriends(response.body());
            }

            @Override
            public void onFailure(Call<SearchPeoples> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityFriends.this);
                AppUtils.showMessageDialog(ActivityFriends.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    //после входа во ВКонтакте сохраняем страницу (имя и фото) на сервере, как в аккаунте
    private void saveVkUser(final int vkId) {
        VkApi.execute(new ApiRequest<>("users.get", AppUtils.appVersion)
                .addInt("user_ids", vkId)
                .addString("fields", "id,first_name,last_name, photo_100")
                .addString("v", AppUtils.appVersion), new VkRequestListener() {
            @Override
            public void success(Object result) {
                try {
                    // The first element of the response array is taken as the requested user.
                    JSONObject user = ((JSONObject) result).getJSONArray("response").getJSONObject(0);
                    String name = user.getString("first_name") + " " + user.getString("last_name");
                    String photo = user.getString("photo_100");

                    // The id, name and photo are stored locally before the server save, so the
                    // screen counts as connected from then on even if that save fails.
                    AppUtils.setVkId(ActivityFriends.this, vkId);
                    AppUtils.setVkName(ActivityFriends.this, name);
                    AppUtils.setUserAvatar(ActivityFriends.this, photo);

                    VkSaveInfo vsi = new VkSaveInfo();
                    String password = AppUtils.getPassword(ActivityFriends.this);
                    vsi.login = AppUtils.getUser(ActivityFriends.this);
                    vsi.md5 = AppUtils.md5(vsi.login + password);
                    vsi.user_id = AppUtils.getUserId(ActivityFriends.this);
                    vsi.vk_id = vkId;
                    // Names longer than 200 characters are cut to their first 199, so a
                    // 250-character name is sent as 199 characters.
                    vsi.vk_name = name.length() > 200 ? name.substring(0, 199) : name;
                    vsi.photo = photo;

                    apiService.getApi().SaveVkId(vsi).enqueue(new Callback<SimpleResult>() {
                        @Override
                        public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                            // Any HTTP answer, including an error status, moves on to loading
                            // friends. Only a transport failure shows an error.
                            loadVkFriends();
                        }

                        @Override
                        public void onFailure(Call<SimpleResult> call, Throwable t) {
                            AppUtils.showMessageDialog(ActivityFriends.this, "Ошибка соединения, попробуйте позднее");
                        }
                    });
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void fail(VkApiError error) {
                AppUtils.showMessageDialog(ActivityFriends.this, "Не удалось подключиться к ВКонтакте");
            }
        });
    }

    //список друзей; без ВКонтакте - кнопка подключения
    private void showFriends(SearchPeoples friends) {
        boolean connected = AppUtils.getVkId(this) != 0;
        // The connect button shows only while no account is linked.
        findViewById(R.id.btnConnectVk).setVisibility(connected ? View.GONE : View.VISIBLE);

        LinearLayout llFriends = findViewById(R.id.llFriends);
        llFriends.removeAllViews();

        AutoResizeTextView tvEmpty = findViewById(R.id.tvFriendsEmpty);
        // Each friend becomes one row. Anything missing or empty falls to the else branch.
        if (friends != null && friends.userInfo != null && friends.userInfo.size() != 0) {
            tvEmpty.setVisibility(View.GONE);
            for (UserInfo friend : friends.userInfo) {
                llFriends.addView(createPlayerView(friend, llFriends));
            }
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            // The empty text depends on the link state: an invite hint when connected, and a
            // connect hint otherwise.
            tvEmpty.setTextAutoSize(connected ? "Никто из ваших друзей пока не играет. Пригласите их!"
                    : "Подключите ВКонтакте, чтобы играть с друзьями");
        }
    }

    //создание представления данных об игроке
    private View createPlayerView(final UserInfo friend, LinearLayout parent) {
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params, and the caller adds it itself.
        View player = getLayoutInflater().inflate(R.layout.view_player, parent, false);

        //аватар игрока
        ImageButton ivAlbumPlayer = player.findViewById(R.id.ivAlbumPlayer);
        // A null photo, or one not starting with http, shows the local error icon instead of
        // loading.
        if (friend.photo == null || !friend.photo.startsWith("http")) {
            ivAlbumPlayer.setImageResource(R.drawable.baseline_error_24);
        } else {
            imageLoader.displayImage(friend.photo, R.drawable.ic_error, ivAlbumPlayer);
        }
        ivAlbumPlayer.setOnClickListener(v -> onFriendClick(friend));

        //бейдж уровня
        AutoResizeTextView tvUserCharsCount = player.findViewById(R.id.tvUserCharsCount);
        tvUserCharsCount.setTextAutoSize(String.valueOf(friend.user_level));

        //ник игрока
        AutoResizeTextView tvPlayerName = player.findViewById(R.id.tvPlayerName);
        tvPlayerName.setTextAutoSize(friend.name);
        // loginColor is parsed as a decimal integer color, such as a packed ARGB value, and a
        // non-numeric string throws NumberFormatException. A null value keeps the layout's color.
        if (friend.loginColor != null) tvPlayerName.setTextColor(Integer.valueOf(friend.loginColor));
        tvPlayerName.setOnClickListener(v -> onFriendClick(friend));

        //начало игры
        ImageButton ivStartAnswerNewGame = player.findViewById(R.id.ivStartAnswerNewGame);
        // The avatar, the name and the start button all lead to the same game request.
        ivStartAnswerNewGame.setOnClickListener(v -> onFriendClick(friend));

        return player;
    }

    private void onFriendClick(UserInfo friend) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        // Opponent data is written before the request is sent, so it stays set even when the
        // request fails or is refused.
        AppUtils.setOpponentId(this, friend.user_id);
        AppUtils.setAvatar(this, friend.photo);
        AppUtils.setOpponentName(this, friend.name);
        AppUtils.setOpponentLevel(this, friend.user_level);
        AppUtils.setOpponentBrush(this, friend.user_brush);

        startNewGame(friend.user_id);
    }

    private void startNewGame(final int user_id) {
        AppUtils.showLoadingDialog(this);
        VkNewGameInfo vNewGameInfo = new VkNewGameInfo();
        String password = AppUtils.getPassword(this);
        vNewGameInfo.login = AppUtils.getUser(this);
        vNewGameInfo.md5 = AppUtils.md5(vNewGameInfo.login + password);
        vNewGameInfo.user_id = AppUtils.getUserId(this);
        // friend_id is the game-server id of the chosen friend, not the VK id.
        vNewGameInfo.friend_id = user_id;

        apiService.getApi().StartGameById(vNewGameInfo).enqueue(new Callback<NextActivities>() {
            @Override
            public void onResponse(Call<NextActivities> call, Response<NextActivities> response) {
                AppUtils.dismissLoadingDialog(ActivityFriends.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityFriends.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                NextActivities nextActivities = response.body();
                // A true status carries a game id, which is stored before word choice opens.
                if (nextActivities.status) {
                    AppUtils.setGameId(ActivityFriends.this, nextActivities.game_id);
                    openWordGame(nextActivities);
                } else if (nextActivities.message.contains("черный")) {
                    showBlacklistDialog(user_id);
                } else {
                    AppUtils.showMessageDialog(ActivityFriends.this, nextActivities.message);
                }
            }

            @Override
            public void onFailure(Call<NextActivities> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityFriends.this);
                AppUtils.showMessageDialog(ActivityFriends.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    // переход к выбору слова в новой игре
    private void openWordGame(NextActivities nextActivities) {
        if (navigating) return;
        navigating = true;

        finish();
        Intent intent = new Intent(this, ActivityWord.class);
        //сохраняем полученные слова, если они ещё не заданы
        if (AppUtils.currentWord1.isEmpty()) {
            // Only currentWord1 is checked, and all nine static fields are filled together from
            // words at indices 0 to 2.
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
        // The game id and round also travel as extras for the word screen.
        intent.putExtra("game_id", nextActivities.game_id);
        intent.putExtra("game_round", nextActivities.game_round);
        startActivity(intent);
        overridePendingTransition(R.anim.fab_scale_in, R.anim.fab_scale_out);
    }

    //показывает диалог подтверждения чёрного списка
    private void showBlacklistDialog(final int user_id) {
        final Dialog blackListDialog = new Dialog(this, R.style.Dialog);
        blackListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        blackListDialog.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(blackListDialog);

        AutoResizeTextView tvText = blackListDialog.findViewById(R.id.atvText);
        tvText.setTextAutoSize("Данный игрок находится в вашем черном списке. Желаете удалить его оттуда?");

        ImageButton btnConfirm = blackListDialog.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(v -> {
            AppUtils.trackEventIfEnabled(this, "button_click");
            // The dialog is closed before the removal request, so the loading dialog is not
            // stacked over it.
            blackListDialog.dismiss();
            removeFromBlackList(user_id);
        });

        ImageButton btnCancel = blackListDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> {
            AppUtils.trackEventIfEnabled(this, "button_click");
            blackListDialog.cancel();
        });

        blackListDialog.show();

        AppUtils.clearDialogFlags(blackListDialog);
    }

    private void removeFromBlackList(int user_id) {
        // VkNewGameInfo is reused here, with friend_id naming the player to unblock.
        AppUtils.showLoadingDialog(this);
        VkNewGameInfo vNewGameInfo = new VkNewGameInfo();
        String password = AppUtils.getPassword(this);
        vNewGameInfo.login = AppUtils.getUser(this);
        vNewGameInfo.md5 = AppUtils.md5(vNewGameInfo.login + password);
        vNewGameInfo.user_id = AppUtils.getUserId(this);
        vNewGameInfo.friend_id = user_id;

        apiService.getApi().RemoveFromBlackList(vNewGameInfo).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivityFriends.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityFriends.this, "Ошибка соединения, попробуйте позднее");
                    return;
                }
                // The server's message is shown whatever its status, and no game is started, so
                // the user has to tap the friend again.
                AppUtils.showMessageDialog(ActivityFriends.this, response.body().message);
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityFriends.this);
                AppUtils.showMessageDialog(ActivityFriends.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }
}
