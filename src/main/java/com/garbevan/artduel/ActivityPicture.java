/*
 * Shows one saved drawing and lets the viewer act on it. Picture data comes either from intent
 * extras plus the global AppUtils.pendingPicture string, or from a server call. decodePicture then
 * decompresses it, rescales it from a 200-unit coordinate space to the canvas size, expands flood
 * fills into filled scanlines, and hands it to CanvasView, which replays the strokes while a brush
 * icon is animated along each path. The buttons shown depend on whether the picture is the
 * viewer's own and on the screen that opened it: publish, delete, bump and wall-share for owners,
 * like and complain for others. Every navigation away goes through finish() and is guarded by the
 * isFinishing field so only one target activity starts.
 */
package com.garbevan.artduel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.garbevan.artduel.PathSegments.LinePoint;
import com.garbevan.artduel.PathSegments.MovePoint;
import com.garbevan.artduel.PathSegments.PathPoint;
import com.garbevan.artduel.dbClasses.GalleryResult;
import com.garbevan.artduel.dbClasses.LikeGalleryInfo;
import com.garbevan.artduel.dbClasses.PictureByIdInfo;
import com.garbevan.artduel.dbClasses.PictureResult;
import com.garbevan.artduel.dbClasses.PublicateResult;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SavedPictures;
import com.garbevan.artduel.dbClasses.ServerResponse;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.appodeal.ads.Appodeal;
import com.yandex.mobile.ads.banner.BannerAdView;

import vkapi.VkApi;
import vkapi.VkRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import vkauth.AuthCallback;
import vkauth.AuthResult;
import vkauth.VkScope;

import vkerror.AuthError;
import vkerror.VkApiError;
import vkerror.VkErrorCode;

import vkrequest.ApiRequest;

import retrofit.mime.TypedFile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.CanvasEventListener;

public class ActivityPicture extends BaseActivity {
    /**
     * Created in onCreate and used for every request to the app's own server; each request carries
     * login, user_id and md5(login + password) built from AppUtils.
     */
    ApiProvider apiService;
    private CanvasView canvasView;
     /**
      * Gate for decodePicture: the first call clears it and decompresses pictureInfo.picture in
      * place, so a second run would try to decompress text that is already decompressed.
      */
     Boolean firstLoad = true;
     /**
      * Stays null until loadPictureInfo builds it from extras or loadPictureFromServer stores the
      * server reply. Almost every button handler dereferences pictureResult.pictureInfo, so those
      * handlers depend on one of these two paths having run.
      */
     PictureResult pictureResult = null;

    // Requested scopes
    private static VkScope[] requiredScopes = new VkScope[]{VkScope.WALL, VkScope.PHOTOS, VkScope.GROUPS};

    // Sharing state
    boolean shareToGroupPending = false; // Повторить публикацию в группу после авторизации
    /**
     * Only one of the two pending flags is true at a time, because each ShareTo*Wall method clears
     * the other. onActivityResult reads them after a login and runs the matching share again.
     */
    boolean shareToMyPending = false; // Повторить публикацию на стену пользователя после авторизации

     String userName = "";
     int userId = 0;
     int pictureId = 0;
     int likeCount = 0;
     int dislikeCount = 0;
     Boolean isPublicated = false;
     Boolean isBanned = false;
     String word = "";
     /**
      * Compressed, base64-encoded drawing data. It is read from a global rather than from the
      * intent, and it is empty when the opener did not set it, in which case loadPictureInfo falls
      * back to the server.
      */
     String pictureData = "";
     /**
      * First computed in onCreate from the intent's userId, then recomputed in showPictureInfo
      * from the loaded pictureInfo.user_id, and forced to false for final-event pictures.
      */
     Boolean isOwnPicture = false;
    private float density = 1; // Для адаптации вёрстки

     /**
      * Origin flags. LoadBackClick tests them in a fixed order (gallery, event, roll, final event,
      * roll search) and the first true flag picks the screen to return to; they are also forwarded
      * in the outgoing intents.
      */
     Boolean isFromGallery = false;
     Boolean isFromRoll = false;
     Boolean isFromRollSearch = false;
     Boolean isFromEvent = false;
     Boolean isLeader = false;
     Boolean isGalleryFromSettings = false;
    /**
     * Set once by onDrawingFinished. The share methods check it so that an upload captures the
     * fully replayed bitmap rather than a half-drawn canvas.
     */
    private Boolean animationFinished = false;
    /**
     * The default 3 only holds when there are no extras at all; with extras, Bundle.getInt without
     * a default gives 0 when the key is missing. The value is passed back to the roll and gallery
     * screens.
     */
    private Integer lastRoll = 3;
    /**
     * A navigation latch separate from Activity.isFinishing(). LoadGalleryActivity,
     * LoadMenuActivity, openRoll, openRollSearch and openFinalEvent set it and return early once
     * it is true, so a double tap cannot start two activities.
     */
    private Boolean isFinishing = false;
    private Boolean isFromRollStatistic = false;
    private Boolean isFromFinalEvent = false;
    private Boolean isFinalEventFinished = false;
    private Boolean isFromRollSearchGallery = false;
    // Для автопубликации после завершения анимации
     Boolean shareToGroupWhenReady = false;
     /**
      * Deferred shares. They are set when the user confirms a share while the replay is still
      * running, and are consumed exactly once in onDrawingFinished.
      */
     Boolean shareToMyWhenReady = false;

     /**
      * Copied from AppUtils.isShowBrush in onCreate. When false, onPathAdded starts no brush
      * animations.
      */
     Boolean animateEnabled = true;
     Boolean isFromSearch = false;
     String searchWord = "";

     FrameLayout overlayLayout;
     ImageView pictureView;

    private int pathCount = 0; // Счётчик анимируемых путей
    /**
     * Filled by layoutPaths with one entry per document segment, in the same order, so the
     * pathIndex reported by onPathAdded can be used directly as a list index.
     */
    private List<DrawPath> paths = new ArrayList<>(); // Сгенерированные пути для анимации

     /**
      * Holds every brush animator that was started, so a skip can cancel all of them from inside
      * any one animator's end callback.
      */
     ArrayList<ObjectAnimator> animators = new ArrayList<>();

     /**
      * Skip request. DontKnowAnswer, LoadBackClick and the share methods set it; the next brush
      * animator to end then cancels all the others, hides the icon and clears the flag.
      */
     Boolean isSkipped = false;
     /**
      * Once true, onPathAdded stops starting brush animations. DontKnowAnswer and LoadBackClick
      * act only while it is false, so their locking and skipping happen once.
      */
     Boolean answered = false;

     /**
      * Set when the picture info is available locally. Decoding is deferred to
      * onWindowFocusChanged because decodePicture reads the canvas width and height, which are
      * only known after layout.
      */
     Boolean pictureInfoPending = false;

    // Ads and timing
    private BannerAdView bannerAd = null; // Баннерная реклама
    /**
     * Both timestamps start at 0 and are compared against SystemClock.elapsedRealtime(), so the
     * first confirmation is accepted unless the device booted less than 7 seconds ago.
     */
    private long lastGroupShareTime = 0; // Время последней публикации в группу (защита от дублей)
    private long lastMyShareTime = 0; // Время последней публикации на свою стену (защита от дублей)
    
    /**
     * Startup order: read the extras, register back handling, bail out to the menu when there is
     * no picture id or no canvas, wire the canvas listener, size the ad area, then load the
     * picture info. The listener must be attached before loadPictureInfo, because decoding can
     * begin from the server callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();

        setContentView(R.layout.activity_picture);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getInt("userId");
            // getString returns null when the key is missing; later code handles a null word but
            // shows userName directly in the title.
            userName = extras.getString("name");
            pictureId = extras.getInt("pictureId");
            word = extras.getString("word");
            pictureData = AppUtils.pendingPicture; // Берём данные рисунка из глобальной переменной AppUtils
            likeCount = extras.getInt("like_count");
            dislikeCount = extras.getInt("dislike_count");
            isPublicated = extras.getBoolean("is_publicated");
            isBanned = extras.getBoolean("is_banned");
            isFromGallery = extras.getBoolean("isFromGallery", false);
            isGalleryFromSettings = extras.getBoolean("isGalleryFromSettings", false);
            isFromRoll = extras.getBoolean("isFromRoll", false);
            isFromRollSearch = extras.getBoolean("isFromRollSearch", false);
            isFromEvent = extras.getBoolean("isFromEvent", false);
            // Without a default value, a missing key yields 0 here, which replaces the field's
            // initial 3.
            lastRoll = extras.getInt("lastRoll");
            isLeader = extras.getBoolean("isLeader", false);
            isFromRollStatistic = extras.getBoolean("isFromRollStatistic", false);
            isFromSearch = extras.getBoolean("isFromSearch", false);
            searchWord = extras.getString("searchWord", "");
            isFromFinalEvent = extras.getBoolean("isFromFinalEvent", false);
            isFinalEventFinished = extras.getBoolean("isFinalEventFinished", false);
            isFromRollSearchGallery = extras.getBoolean("isFromRollSearchGallery", false);
        }

        // Registered before the early returns so that the back gesture is always routed through
        // LoadBackClick.
        registerBackCallback();

        // A picture id of 0 means there is nothing to look up, so the activity leaves for the menu
        // at once.
        if (pictureId == 0) {
            LoadMenuActivity(null);
            return;
        }

        firstLoad = true;
        // getUserId returns an object that is compared with the boxed int userId through equals,
        // so numerically equal values match.
        isOwnPicture = AppUtils.getUserId(this).equals(userId);

        overlayLayout = findViewById(R.id.layoutOverlay);
        pictureView = findViewById(R.id.imageCat);

        if (pictureView != null && AppUtils.isShowBrush(this)) {
            // Cycles the brush icon through AppUtils.iconResIds from 1 to maxBrush on each
            // opening. For example, with maxBrush 5 and a stored value of 5 the index wraps to 0
            // and is then incremented to 1; index 0 itself is never shown by this code.
            if (AppUtils.defaultBrush == AppUtils.maxBrush)
                AppUtils.defaultBrush = 0;

            AppUtils.defaultBrush = AppUtils.defaultBrush + 1;
            pictureView.setImageResource(AppUtils.iconResIds[AppUtils.defaultBrush]);
        }

        canvasView = findViewById(R.id.canvasView);
        if (canvasView == null) {
            LoadMenuActivity(null);
            return;
        }

        final SquareLayoutHorisontal canvasLayout = findViewById(R.id.layoutSquareHorisontal);
        if (canvasLayout == null)
            return;

        // Deferred with post so that canvasLayout has a measured width when adjustCanvasHeight
        // reads it.
        canvasLayout.post(() -> adjustCanvasHeight(canvasLayout));

        animateEnabled = AppUtils.isShowBrush(this);
        canvasView.setEventListener(new CanvasEventListener() {

            @Override
            public void onPathAdded(EventObject e, int pathIndex) {
                // lastIndex is the final index in paths, so the animator for the last segment
                // knows to hide the brush icon when it ends. No animation starts once the user has
                // answered or when the overlay views are missing.
                if (overlayLayout != null && pictureView != null && animateEnabled && !answered) {
                    animatePath(paths.get(pathIndex), pathIndex, paths.size() - 1);
                }

            }

            @Override
            public void onDrawingFinished(EventObject e) {
                // The guard makes this callback run its body only once, even if the canvas reports
                // completion again.
                if (!animationFinished) {
                    animationFinished = true;
                    answered = true;

                    if (pictureView != null)
                        pictureView.setVisibility(View.INVISIBLE);
                    Button buttonDontKnow = findViewById(R.id.buttonDontKnow);
                    if (buttonDontKnow != null)
                        buttonDontKnow.setVisibility(View.INVISIBLE);

                    // Отложенная автопубликация (если пользователь нажал до завершения анимации)
                    if (shareToGroupWhenReady) {
                        // animationFinished is already true at this point, so ShareToGroupWall
                        // goes straight to the upload instead of deferring again. If both flags
                        // were set, only the group share runs because of the else-if.
                        shareToGroupWhenReady = false;
                        ShareToGroupWall(null);
                    } else if (shareToMyWhenReady) {
                        shareToMyWhenReady = false;
                        ShareToMyWall(null);
                    }
                }

            }
        });
        // Software rendering is forced on the canvas view; it then acts only as a viewer, as
        // viewOnly is set next.
        canvasView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        canvasView.viewOnly = true;

        setupLayoutSize();

        // Resets a global flag each time a picture screen opens.
        AppUtils.isRated = false;
        // Either marks the info as pending, so that decoding waits for window focus, or starts a
        // server fetch that decodes in its callback.
        loadPictureInfo();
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

    /**
     * On the first focus after loadPictureInfo has set pictureInfoPending, the flag is cleared and
     * decodePicture is posted to the canvas, which has been laid out by then. Later focus changes
     * do nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (pictureInfoPending) {
            pictureInfoPending = false;
            canvasView.post(this::decodePicture);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases views and the canvas after the superclass call; any exception during cleanup is
        // ignored so that destruction always completes.
        super.onDestroy();
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.layoutMain));
            AppUtils.recycleActivityViews(this);
            if (canvasView != null)
                canvasView.release();
        } catch (Exception ignored) {

        }
    }

    /**
     * The callback is enabled from the start and bound to this activity's lifecycle. Every back
     * press is tracked and then handled like the on-screen back button.
     */
    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityPicture.this, "button_click");
                LoadBackClick(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Gives the header the canvas layout's width, a height of 0 and a weight of 0.45, so inside a
     * vertical LinearLayout the header's height comes from its weight share rather than from its
     * content.
     */
    private void adjustCanvasHeight(SquareLayoutHorisontal canvasLayout) {
        FrameLayout layoutPictureHeader = findViewById(R.id.layoutPictureHeader);
        int width = canvasLayout.getWidth();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, 0, 0.45f);
        if (layoutPictureHeader != null) {
            layoutPictureHeader.setLayoutParams(params);
        }
    }

    /**
     * Moves the brush icon along one stroke path so that it appears to draw it. Empty paths are
     * skipped, so no animator is created or stored for them.
     */
    private void animatePath(Path path, final int index, final int lastIndex) {
        if (path.isEmpty())
            return;

        // подсчитываем длину пути
        PathMeasure measurePath = new PathMeasure(path, false);
        // The length is truncated to whole pixels and then used directly as the duration in
        // milliseconds, capped at 1200. A path 850 px long animates in 850 ms, and a path 3000 px
        // long in 1200 ms.
        long pathLength = (long) measurePath.getLength();

        final long duration = pathLength > 1200 ? 1200 : pathLength;

        // This overload drives the view's X and Y properties from the path's coordinates, so the
        // path must already be in the icon's parent coordinates, which layoutPaths arranges with
        // its offsets.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(pictureView, View.X, View.Y, path);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Listeners are removed before cancel because cancelling triggers onAnimationEnd
                // on each animator; without the removal, every cancelled animator would run this
                // skip block again.
                if (isSkipped) {
                    for (int a = 0; a < animators.size(); a++) {
                        animators.get(a).removeAllListeners();
                        animators.get(a).cancel();
                    }
                    pictureView.setVisibility(View.INVISIBLE);
                    isSkipped = false;
                }
                // When the animator for the final segment ends, the icon is hidden because nothing
                // is left to draw.
                if (index == lastIndex)
                    pictureView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        animators.add(anim);
        anim.start();
    }


    /**
     * Asks for confirmation before a content complaint. Confirming goes to onReportConfirm, which
     * sends an event report or a regular complaint depending on isFromEvent.
     */
    public void CallAlertPictureDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        Dialog mAlert = new Dialog(this, R.style.AppTheme_NoActionBar);
        mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(mAlert);

        AutoResizeTextView atvText = mAlert.findViewById(R.id.atvText);
        atvText.setTextAutoSize("Вы действительно хотите отправить жалобу на нецензурное содержание рисунка?");

        ImageButton ibConfirm = mAlert.findViewById(R.id.btnConfirm);
        ibConfirm.setOnClickListener(v -> onReportConfirm(mAlert, v));
        ImageButton ibCancel = mAlert.findViewById(R.id.btnCancel);
        ibCancel.setOnClickListener(v -> onReportCancel(mAlert, v));
        mAlert.show();
        AppUtils.clearDialogFlags(mAlert);
    }

    /**
     * Confirms removal of the user's own picture from the daily event; confirming calls
     * deleteFromEvent.
     */
    public void DeleteEventPictureDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        Dialog mAlert = new Dialog(this, R.style.AppTheme_NoActionBar);
        mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(mAlert);

        AutoResizeTextView atvText = mAlert.findViewById(R.id.atvText);
        if (atvText != null)
            atvText.setTextAutoSize("Вы действительно хотите удалить рисунок? Повторное участие в сегодняшнем событии невозможно.");

        ImageButton ibConfirm = mAlert.findViewById(R.id.btnConfirm);
        ibConfirm.setOnClickListener(v -> onDeleteEventConfirm(mAlert, v));
        ImageButton ibCancel = mAlert.findViewById(R.id.btnCancel);
        ibCancel.setOnClickListener(v -> onDeleteEventCancel(mAlert, v));
        mAlert.show();
        AppUtils.clearDialogFlags(mAlert);
    }

    /**
     * Deletes the picture on the server after a network check and shows the loading dialog until a
     * response or a failure arrives. A server refusal shows the server's message; an HTTP error or
     * a transport failure shows a generic message.
     */
    public void DeletePictureServer(View view) {
        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        AppUtils.showLoadingDialog(this);
        PictureByIdInfo info = new PictureByIdInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;

        Call<SimpleResult> call = apiService.getApi().DeletePicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                if (response.isSuccessful()) {
                    SimpleResult result = response.body();

                    if (result.status) {
                        // Removes the first cached gallery entry with this id, so the gallery
                        // screen opened by LoadBackClick no longer lists the deleted picture
                        // without reloading.
                        if (AppUtils.lastGalleryResult != null && AppUtils.lastGalleryResult.savedPictures != null) {
                            for (int a = 0; a < AppUtils.lastGalleryResult.savedPictures.size(); a++) {
                                if (AppUtils.lastGalleryResult.savedPictures.get(a).id == pictureResult.pictureInfo.id) {
                                    AppUtils.lastGalleryResult.savedPictures.remove(a);
                                    break;
                                }
                            }
                        }
                        LoadBackClick(null);
                    } else {
                        AppUtils.showMessageDialog(ActivityPicture.this, result.message);
                    }
                } else {
                    AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }


    /**
     * Confirms deletion from the gallery; confirming calls DeletePictureServer.
     */
    public void DeletePictureServerDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        Dialog mAlert = new Dialog(this, R.style.AppTheme_NoActionBar);
        mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(mAlert);

        AutoResizeTextView atvText = mAlert.findViewById(R.id.atvText);
        atvText.setTextAutoSize("Вы действительно хотите удалить рисунок из галереи?");

        ImageButton ibConfirm = mAlert.findViewById(R.id.btnConfirm);
        ibConfirm.setOnClickListener(v -> onDeleteServerConfirm(mAlert, v));
        ImageButton ibCancel = mAlert.findViewById(R.id.btnCancel);
        ibCancel.setOnClickListener(v -> onDeleteServerCancel(mAlert, v));

        mAlert.show();
        AppUtils.clearDialogFlags(mAlert);
    }

    /**
     * Skips the replay: drawing is locked, the skip flag makes the next ending animator cancel all
     * the others, and the brush icon is hidden at once. This only acts while the picture has not
     * already been answered.
     */
    public void DontKnowAnswer(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        if (!answered) {
            canvasView.drawingLocked = true;
            isSkipped = true;
            answered = true;
            final ImageView pictureView = findViewById(R.id.imageCat);
            if (pictureView != null)
                pictureView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops the replay in the same way as DontKnowAnswer, then returns to the screen given by the
     * origin flags. A picture from an event and one from the roll both return through openRoll,
     * which also tells the roll to open its event window when isFromEvent is set.
     */
    public void LoadBackClick(View v) {
        if (v != null)
            AppUtils.trackEventIfEnabled(this, "button_click");

        if (!answered) {
            canvasView.drawingLocked = true;
            isSkipped = true;
            answered = true;
        }


        if (isFromGallery)
            LoadGalleryActivity(null);
        else if (isFromEvent)
            openRoll();
        else if (isFromRoll)
            openRoll();
        else if (isFromFinalEvent)
            openFinalEvent();
        else if (isFromRollSearch)
            openRollSearch();
        else
            LoadMenuActivity(null);
    }

    /**
     * Returns to the gallery and passes back its original context (settings, roll statistics,
     * search word and last roll) so that it can restore its state. finish() is called before
     * startActivity, and the isFinishing field blocks a second launch.
     */
    public void LoadGalleryActivity(View view) {
        if (isFinishing)
            return;

        isFinishing = true;

        if (view != null)
            AppUtils.trackEventIfEnabled(this, "button_click");

        finish();
        Intent myIntent = new Intent(getApplicationContext(), ActivityGallery.class);
        myIntent.putExtra("userId", userId);
        myIntent.putExtra("name", userName);
        myIntent.putExtra("isFromSettings", isGalleryFromSettings);
        myIntent.putExtra("isFromPicture", true);
        myIntent.putExtra("isFromRoll", false);
        myIntent.putExtra("isFromRollStatistic", isFromRollStatistic);
        myIntent.putExtra("isFromSearch", isFromSearch);
        myIntent.putExtra("isFromHistory", false);
        myIntent.putExtra("searchWord", searchWord);
        myIntent.putExtra("lastRoll", lastRoll);
        myIntent.putExtra("isFromRollSearchGallery", isFromRollSearchGallery);
        startActivity(myIntent);
        overridePendingTransition(R.anim.anim_nothing, R.anim.anim_nothing_strong);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing menu instance to the front and removes
     * the activities above it, instead of stacking a new menu.
     */
    public void LoadMenuActivity(View view) {
        if (isFinishing)
            return;

        isFinishing = true;

        if (view != null)
            AppUtils.trackEventIfEnabled(this, "button_click");

        finish();
        Intent myIntent = new Intent(this, ActivityMenu.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(myIntent);
        overridePendingTransition(R.anim.anim_nothing, R.anim.anim_nothing_strong);
    }

    public void loadPictureInfo() {
        // Сначала нужно получить данные по рисунку
        if (pictureData != null && !pictureData.equals("")) {
            // The local model is built only when both the picture data and the word are present.
            // With the shown assignments isPublicated and isBanned are never null, so in practice
            // the word decides.
            if (word != null && !word.equals("") && (isFromEvent || isPublicated != null && isBanned != null)) {
                pictureResult = new PictureResult();
                pictureResult.status = true;
                pictureResult.message = "Данные получены";
                pictureResult.pictureInfo = new SavedPictures();
                pictureResult.pictureInfo.id = pictureId;
                pictureResult.pictureInfo.picture = pictureData;
                pictureResult.pictureInfo.like_count = likeCount;
                pictureResult.pictureInfo.dislike_count = dislikeCount;
                pictureResult.pictureInfo.is_publicated = isPublicated;
                pictureResult.pictureInfo.is_banned = isBanned;
                pictureResult.pictureInfo.word = word;
                pictureResult.pictureInfo.user_id = userId;
                pictureResult.pictureInfo.user_name = userName;
            }
        }

        if (pictureResult != null && pictureResult.pictureInfo != null) {
            // Outside event, roll and final-event contexts, other players' pictures that are no
            // longer public are refused with a dialog that closes the screen.
            if (!isFromFinalEvent && !isFromEvent && !isOwnPicture && !isFromRoll) {
                if (!pictureResult.pictureInfo.is_publicated) {
                    showMessageDialog("Игрок отменил публичный доступ к данному рисунку", true);
                    return;
                }
            }

            // The flag defers decoding to onWindowFocusChanged; showPictureInfo only fills in
            // titles, counters and controls, and does not need the canvas size.
            pictureInfoPending = true;
            showPictureInfo();
        } else {
            // Without local data, a regular picture is fetched from the server. An event picture
            // is not fetched; the owner only gets a one-time explanatory message, controlled by
            // consumeFirstEventPictureFlag.
            if (!isFromEvent) {
                loadPictureFromServer(pictureId);
            } else {
                if (isOwnPicture && AppUtils.consumeFirstEventPictureFlag(this)) {
                    String message = "Здесь отображается ваш рисунок ежедневного события. Вы можете поднять рисунок в списке новых или удалить его из первенства.";
                    AppUtils.showMessageDialog(this, message);
                }
            }
        }
    }

    /**
     * Sends the like to one of three endpoints according to the origin: the event roll, the final
     * event, or the regular roll.
     */
    public void PictureLikeClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (isFromEvent)
            likeFromEventRoll();
        else if (isFromFinalEvent)
            likeFromFinalEvent();
        else
            likeFromRoll();
    }

    /**
     * Toggles publication. The server returns the new state, which updates the icon, the local
     * model and the cached gallery entry; a toast then names the state that was reached.
     */
    public void PublicatePicture(View view) {
        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        AppUtils.showLoadingDialog(this);
        PictureByIdInfo info = new PictureByIdInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;

        Call<PublicateResult> call = apiService.getApi().PublicatePicture(info);
        call.enqueue(new Callback<PublicateResult>() {
            @Override
            public void onResponse(Call<PublicateResult> call, Response<PublicateResult> response) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                if (response.isSuccessful()) {
                    PublicateResult result = response.body();

                    if (result.status) {
                        updatePublicationIcon(result.isPublicated);
                        pictureResult.pictureInfo.is_publicated = result.isPublicated;
                        if (result.isPublicated) {
                            updatePublicatedFor(true, pictureResult.pictureInfo.id);

                            String text = "Рисунок опубликован для общего доступа";
                            Toast toast = Toast.makeText(ActivityPicture.this, text, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            updatePublicatedFor(false, pictureResult.pictureInfo.id);

                            String text = "Рисунок снят с публичного доступа";
                            Toast toast = Toast.makeText(ActivityPicture.this, text, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else {
                        AppUtils.showMessageDialog(ActivityPicture.this, result.message);
                    }
                } else {
                    AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
                }
            }

            @Override
            public void onFailure(Call<PublicateResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * The dialog text depends on the current is_publicated value, because the same button both
     * publishes and withdraws the picture.
     */
    public void PublicatePictureDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        Dialog mAlert = new Dialog(this, R.style.AppTheme_NoActionBar);
        mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(mAlert);

        AutoResizeTextView atvText = mAlert.findViewById(R.id.atvText);

        if (pictureResult.pictureInfo.is_publicated) {
            atvText.setTextAutoSize("Вы действительно хотите снять с публикации рисунок? Он станет невидимым в вашем профиле и в рейтинге рисунков");
        } else {
            atvText.setTextAutoSize("Вы действительно хотите опубликовать рисунок? Он станет видимым в вашем профиле и в рейтинге рисунков");
        }

        ImageButton ibConfirm = mAlert.findViewById(R.id.btnConfirm);
        ibConfirm.setOnClickListener(v -> onPublicateConfirm(mAlert, v));
        ImageButton ibCancel = mAlert.findViewById(R.id.btnCancel);
        ibCancel.setOnClickListener(v -> onPublicateCancel(mAlert, v));
        mAlert.show();
        AppUtils.clearDialogFlags(mAlert);
    }

    /**
     * Removes the user's picture from the daily event. On success the cached event result is
     * cleared, so the roll screen opened afterwards has to reload it.
     */
    public void deleteFromEvent() {
        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        AppUtils.showLoadingDialog(this);
        PictureByIdInfo info = new PictureByIdInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;

        Call<SimpleResult> call = apiService.getApi().DeleteEventPicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                if (response.isSuccessful()) {
                    SimpleResult result = response.body();

                    if (result.status) {
                        String text = "Рисунок успешно удален из события";
                        Toast toast = Toast.makeText(ActivityPicture.this, text, Toast.LENGTH_SHORT);
                        toast.show();
                        AppUtils.lastEventResult = null;
                        openRoll();
                    } else {
                        AppUtils.showMessageDialog(ActivityPicture.this, result.message);
                    }
                } else {
                    AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Fetches the picture by id. Unlike the local path, decoding runs directly in the callback,
     * which Retrofit delivers on the main thread after layout has normally finished. A server
     * refusal shows its message and closes the screen; network errors show a message and keep the
     * screen open.
     */
    public void loadPictureFromServer(int pictureId) {
        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        AppUtils.showLoadingDialog(this);
        PictureByIdInfo info = new PictureByIdInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureId;

        Call<PictureResult> call = apiService.getApi().GetPictureById(info);
        call.enqueue(new Callback<PictureResult>() {
            @Override
            public void onResponse(Call<PictureResult> call, Response<PictureResult> response) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                if (response.isSuccessful()) {
                    PictureResult result = response.body();

                    if (result.status) {
                        pictureResult = result;
                        showPictureInfo();
                        decodePicture();
                    } else
                        showMessageDialog(result.message, true);
                } else {
                    showMessageDialog("Ошибка соединения, попробуйте позднее", false);
                }
            }

            @Override
            public void onFailure(Call<PictureResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                showMessageDialog("Ошибка соединения, попробуйте позднее", false);
            }
        });
    }

    /**
     * Shares the drawing to the community wall, at most once per picture, as recorded by
     * setShareGroupShown. The replay is stopped first. If it has not finished yet, the share is
     * deferred to onDrawingFinished, which calls this method again with the animation complete.
     */
    public void ShareToGroupWall(View view) {
        if (AppUtils.isShareGroupShown(this, pictureResult.pictureInfo.id)) {
            Toast.makeText(this, "Вы уже опубликовали этот рисунок в группу", Toast.LENGTH_LONG).show();
            return;
        }

        canvasView.drawingLocked = true;
        answered = true;
        isSkipped = true;

        if (!animationFinished) {
            shareToGroupWhenReady = true;
            return;
        }

        // Marks the group share as the one to repeat if the upload fails with an invalid token and
        // the login succeeds.
        shareToGroupPending = true;
        shareToMyPending = false;


        // Успешность авторизации проверяем в onActivityResult, поэтому сразу переходим к загрузке на стену
        canvasView.post(() -> uploadToGroupWall());

    }


    /**
     * Uploads in three chained VK API steps: get an upload URL, POST the JPEG to it, save the
     * uploaded photo, then post it to the wall with the photo attached. The canvas is frozen
     * before the bitmap is read. Every failure path ends in showUnknownError, which dismisses the
     * loading dialog, except an invalid token, which starts a login instead.
     */
    private void uploadToGroupWall() {
        if (canvasView == null)
            return;

        canvasView.frozen = true;
        Bitmap image = canvasView.getBitmap();
        if (image == null)
            return;

        AppUtils.showLoadingDialog(this);
        // The same constant is passed as group_id to the upload and save calls and negated as
        // owner_id for wall.post.
        final int GROUP_ID = 181572122; // ID группы

        ApiRequest<WallUploadServerResponse> uploadDescription =
                new ApiRequest<WallUploadServerResponse>("photos.getWallUploadServer", AppUtils.appVersion).addInt("group_id", GROUP_ID).addString("v", AppUtils.appVersion);

        // Запрашиваем URL сервера загрузки
        VkApi.<WallUploadServerResponse>execute(uploadDescription, new VkRequestListener<WallUploadServerResponse>() {
            @Override
            public void success(WallUploadServerResponse response) {
                // Сохраняем изображение в файл
                TypedFile pictureFile = toTypedFile(image, response.upload_url.substring(response.upload_url.lastIndexOf("/") + 1));
                // toTypedFile has already shown the error and dismissed the loading dialog, so
                // returning here simply ends the chain.
                if (pictureFile == null)
                    return;

                // The cache file is named after the last path segment of the upload URL; for a URL
                // ending in "/b" the file is cacheDir/b, and a later upload with the same name
                // overwrites it.
                ApiProvider.getUploadApi().postPhotoToWall(response.upload_url,  pictureFile).enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                        if (response.isSuccessful()) {
                            ServerResponse wallResponse  = response.body();
                            // Сохраняем загруженное изображение
                            ApiRequest<List<Photo>> saveDescription =
                                    new ApiRequest<List<Photo>>("photos.saveWallPhoto", AppUtils.appVersion).addInt("group_id", GROUP_ID)
                                            .addString("photo", wallResponse.getPhoto()).addInt("server", wallResponse.getServer()).addString("hash", wallResponse.getHash()).addString("v", AppUtils.appVersion);

                            // Запрашиваем сохранение фото
                            VkApi.<List<Photo>>execute(saveDescription, new VkRequestListener<List<Photo>>() {
                                @Override
                                public void success(List<Photo> response) {
                                    // Завершаем загрузку
                                    ApiRequest<WallPostResponse> wallPostDescription =
                                            new ApiRequest<WallPostResponse>("wall.post", AppUtils.appVersion).addInt("owner_id", -GROUP_ID) // Номер с минусом означает паблик
                                                    .addInt("from_group", 0)
                                                    .addString("message", "#ДуэльХудожниковТеперьТакже")
                                                    .addString("v", AppUtils.appVersion)
                                                    .addString("attachments", "photo" + response.get(0).owner_id + "_" + response.get(0).id);
                                    // The attachment refers to the first saved photo in the form
                                    // photo<owner_id>_<id>; for example owner 5 and id 17 give
                                    // "photo5_17". Only after the post succeeds is the picture
                                    // marked as shared.
                                    VkApi.<WallPostResponse>execute(wallPostDescription, new VkRequestListener<WallPostResponse>() {
                                        @Override
                                        public void success(WallPostResponse response) {
                                            AppUtils.dismissLoadingDialog(ActivityPicture.this);
                                            AppUtils.setShareGroupShown(ActivityPicture.this, pictureResult.pictureInfo.id);

                                            Toast.makeText(ActivityPicture.this, "Изображение успешно загружено в группу", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void fail(VkApiError error) {
                                            showUnknownError();
                                        }
                                    });
                                }
                                @Override
                                public void fail(VkApiError error) {
                                    showUnknownError();
                                }
                            });
                        } else {
                            showUnknownError();
                        }
                    }
                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                        showUnknownError();
                    }
                });
            }
            @Override
            public void fail(VkApiError error) {
                // An invalid token is the only error that leads to a login. The loading dialog is
                // closed first, and the pending flag set in ShareToGroupWall lets onActivityResult
                // retry the share after a successful login.
                if (error.getErrorCode().getErrorId() == VkErrorCode.INVALID_ACCESS_TOKEN) {
                    AppUtils.dismissLoadingDialog(ActivityPicture.this);
                    requestVkLogin();
                } else {
                    showUnknownError();
                }
            }
        });
    }

    /**
     * A share is offered only for published pictures. Otherwise the user is told to publish first
     * and no dialog opens.
     */
    public void ShareToGroupWallDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        if (!pictureResult.pictureInfo.is_publicated) {
            String message = "Вы не можете разместить пост в группу, так как рисунок не опубликован. Чтобы опубликовать его, нажмите на первую кнопку внизу.";
            AppUtils.showMessageDialog(this, message);
            return;
        }
        Dialog mAlert = new Dialog(this, R.style.AppTheme_NoActionBar);
        mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(mAlert);

        AutoResizeTextView atvText = mAlert.findViewById(R.id.atvText);
        atvText.setTextAutoSize("Вы действительно хотите разместить рисунок в группу Дуэль Художников? Люди смогут перейти по ссылке и поставить вам лайки.");

        ImageButton ibConfirm = mAlert.findViewById(R.id.btnConfirm);
        ibConfirm.setOnClickListener(v -> onShareGroupConfirm(mAlert, v));
        ImageButton ibCancel = mAlert.findViewById(R.id.btnCancel);
        ibCancel.setOnClickListener(v -> onShareGroupCancel(mAlert, v));
        mAlert.show();
        AppUtils.clearDialogFlags(mAlert);
    }

    /**
     * Same flow as ShareToGroupWall but for the user's own wall, and without a once-per-picture
     * check, so a picture can be posted repeatedly apart from the 7-second confirmation guard.
     */
    public void ShareToMyWall(View view) {
        canvasView.drawingLocked = true;
        answered = true;
        isSkipped = true;

        if (!animationFinished) {
            shareToMyWhenReady = true;
            return;
        }

        shareToGroupPending = false;
        shareToMyPending = true;

        // Успешность авторизации проверяем в onActivityResult, поэтому сразу переходим к загрузке на стену
        canvasView.post(() -> uploadToMyWall());
    }

    /**
     * Same three-step chain as uploadToGroupWall, but without group_id or an explicit API version
     * parameter, so the upload server and the saved photo belong to the logged-in user. wall.post
     * takes its owner_id from VkApi.getUserId().
     */
    private void uploadToMyWall() {
        if (canvasView == null)
            return;

        canvasView.frozen = true;
        Bitmap image = canvasView.getBitmap();
        if (image == null)
            return;

        AppUtils.showLoadingDialog(this);

        ApiRequest<WallUploadServerResponse> uploadDescription =
                new ApiRequest<>("photos.getWallUploadServer", AppUtils.appVersion);

        // Запрашиваем URL сервера загрузки
        VkApi.<WallUploadServerResponse>execute(uploadDescription, new VkRequestListener<WallUploadServerResponse>() {
            @Override
            public void success(WallUploadServerResponse response) {
                // Сохраняем изображение в файл
                TypedFile pictureFile = toTypedFile(image, response.upload_url.substring(response.upload_url.lastIndexOf("/") + 1));
                if (pictureFile == null)
                    return;

                ApiProvider.getUploadApi().postPhotoToWall(response.upload_url,  pictureFile).enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                        if (response.isSuccessful()) {
                            ServerResponse wallResponse  = response.body();
                            // Сохраняем загруженное изображение
                            ApiRequest<List<Photo>> saveDescription =
                                    new ApiRequest<List<Photo>>("photos.saveWallPhoto", AppUtils.appVersion)
                                            .addString("photo", wallResponse.getPhoto()).addInt("server", wallResponse.getServer()).addString("hash", wallResponse.getHash());

                            // Запрашиваем сохранение фото
                            VkApi.<List<Photo>>execute(saveDescription, new VkRequestListener<List<Photo>>() {
                                @Override
                                public void success(List<Photo> response) {
                                    // Завершаем загрузку
                                    ApiRequest<WallPostResponse> wallPostDescription =
                                            new ApiRequest<WallPostResponse>("wall.post", AppUtils.appVersion).addInt("owner_id", VkApi.getUserId() !=  null ? VkApi.getUserId().getValue() : null)
                                                    .addValue("from_group", null)
                                                    .addString("message", "#ДуэльХудожниковТеперьТакже")
                                                    .addString("attachments", "photo" + response.get(0).owner_id + "_" + response.get(0).id);
                                    // On success only the loading dialog is closed and a toast is
                                    // shown; no per-picture mark is stored for the user's own
                                    // wall.
                                    VkApi.<WallPostResponse>execute(wallPostDescription, new VkRequestListener<WallPostResponse>() {
                                        @Override
                                        public void success(WallPostResponse response) {
                                            AppUtils.dismissLoadingDialog(ActivityPicture.this);
                                            Toast.makeText(ActivityPicture.this, "Изображение успешно загружено на вашу стену", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void fail(VkApiError error) {
                                            showUnknownError();
                                        }
                                    });
                                }
                                @Override
                                public void fail(VkApiError error) {
                                    showUnknownError();
                                }
                            });
                        } else {
                            showUnknownError();
                        }
                    }
                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                        showUnknownError();
                    }
                });
            }
            @Override
            public void fail(VkApiError error) {
                if (error.getErrorCode().getErrorId() == VkErrorCode.INVALID_ACCESS_TOKEN) {
                    AppUtils.dismissLoadingDialog(ActivityPicture.this);
                    requestVkLogin();
                } else {
                    showUnknownError();
                }
            }
        });
    }

    /**
     * Needs a published picture, like the group share, before it offers the confirmation.
     */
    public void ShareToMyWallDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!pictureResult.pictureInfo.is_publicated) {
            String message = "Вы не можете разместить пост к себе на стену, так как рисунок не опубликован. Чтобы опубликовать его, нажмите на первую кнопку внизу.";
            AppUtils.showMessageDialog(this, message);
            return;
        }
        
        Dialog mAlert = new Dialog(this, R.style.AppTheme_NoActionBar);
        mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(mAlert);

        AutoResizeTextView atvText = mAlert.findViewById(R.id.atvText);
        atvText.setTextAutoSize("Вы действительно хотите разместить рисунок на вашу стену в ВК? Люди смогут перейти по ссылке и поставить вам лайки.");

        ImageButton ibConfirm = mAlert.findViewById(R.id.btnConfirm);
        ibConfirm.setOnClickListener(v -> onShareMyConfirm(mAlert, v));
        ImageButton ibCancel = mAlert.findViewById(R.id.btnCancel);
        ibCancel.setOnClickListener(v -> onShareMyCancel(mAlert, v));
        mAlert.show();
        AppUtils.clearDialogFlags(mAlert);
    }

    /**
     * Returns to the roll screen. When the picture came from an event, the roll is told to open
     * its event window.
     */
    public void openRoll() {
        if (isFinishing)
            return;

        isFinishing = true;
        finish();

        Intent myIntent = new Intent(getApplicationContext(), ActivityRoll.class);
        myIntent.putExtra("isFromMenu", false);
        if (isFromEvent)
            myIntent.putExtra("isEventWindow", true);
        if (lastRoll != null)
            myIntent.putExtra("lastRoll", lastRoll);
        startActivity(myIntent);
        overridePendingTransition(R.anim.anim_nothing, R.anim.anim_nothing_strong);
    }

    /**
     * Bumps the user's event picture in the list of new pictures. On success the current UTC time
     * is stored as the last bump time for the two-hour check in UpdatePictureDialog, and the
     * cached event list is cleared so that it reloads.
     */
    public void UpdatePicture(View view) {
        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        AppUtils.showLoadingDialog(this);
        PictureByIdInfo info = new PictureByIdInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;

        Call<SimpleResult> call = apiService.getApi().UpdatePicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                if (response.isSuccessful()) {
                    SimpleResult result = response.body();

                    if (result.status) {
                        String text = "Рисунок успешно поднят в списке новых";
                        Toast toast = Toast.makeText(ActivityPicture.this, text, Toast.LENGTH_SHORT);
                        toast.show();
                        // Only a successful bump starts the cooldown; a refused or failed request
                        // leaves the previous timestamp in place.
                        AppUtils.setLastEventTime(ActivityPicture.this, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
                        AppUtils.lastEventResult = null;
                    } else {
                        AppUtils.showMessageDialog(ActivityPicture.this, result.message);
                    }
                } else {
                    AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityPicture.this);
                AppUtils.showMessageDialog(ActivityPicture.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    public void UpdatePictureDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long timeStamp = c.getTimeInMillis();

        // The cooldown is 2*60*60*1000 = 7,200,000 ms after the last recorded bump. A bump at time
        // T blocks a new one at T plus 1 hour and allows it from T plus 2 hours on.
        if (timeStamp < AppUtils.getLastEventTime(this) + 2 * 60 * 60 * 1000) {
            AppUtils.showMessageDialog(this, "Еще не прошло 2 часа для повторного поднятия рисунка, попробуйте позднее");
            return;
        }

        Dialog mAlert = new Dialog(this, R.style.AppTheme_NoActionBar);
        mAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlert.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(mAlert);

        AutoResizeTextView atvText = mAlert.findViewById(R.id.atvText);
        if (atvText != null)
            atvText.setTextAutoSize("Вы действительно хотите поднять свой рисунок в списке новых? Это можно делать раз в 2 часа.");

        ImageButton ibConfirm = mAlert.findViewById(R.id.btnConfirm);
        ibConfirm.setOnClickListener(v -> onUpdateConfirm(mAlert, v));
        ImageButton ibCancel = mAlert.findViewById(R.id.btnCancel);
        ibCancel.setOnClickListener(v -> onUpdateCancel(mAlert, v));

        mAlert.show();
        AppUtils.clearDialogFlags(mAlert);
    }

    /**
     * Returns to the roll search screen with the current search word so that it can repeat the
     * query.
     */
    public void openRollSearch() {
        if (isFinishing)
            return;

        isFinishing = true;
        finish();

        Intent myIntent = new Intent(getApplicationContext(), ActivityRollSearch.class);
        myIntent.putExtra("isFromMenu", false);
        myIntent.putExtra("searchWord", searchWord);
        startActivity(myIntent);
        overridePendingTransition(R.anim.anim_nothing, R.anim.anim_nothing_strong);
    }

    /**
     * Fills in the title, like count and word, then shows one set of controls. The owner sees the
     * user controls (outside events) or the additional controls (event, not leader). Others see
     * the dislike controls; for a leader or a finished final event they see the author's name
     * instead. A picture with id 0 is treated as not found.
     */
    public void showPictureInfo() {
        if (pictureResult != null && pictureResult.pictureInfo != null && pictureResult.pictureInfo.id != 0) {
            // Recomputed from the loaded data, because the intent's userId may be missing or
            // differ. In a final event the owner is always treated as a regular viewer.
            isOwnPicture = AppUtils.getUserId(this).equals(pictureResult.pictureInfo.user_id);
            if (isFromFinalEvent)
                isOwnPicture = false;

            updateTitle();
            updateLikeCount();

            final AutoResizeTextView atvPictureWord = findViewById(R.id.atvPictureWord);
            if (atvPictureWord != null)
                atvPictureWord.setTextAutoSize("Слово: " + pictureResult.pictureInfo.word);

            if (isOwnPicture) {
                if (!isFromEvent) {
                    LinearLayout layoutUserControls = findViewById(R.id.layoutUserControls);
                    if (layoutUserControls != null)
                        layoutUserControls.setVisibility(View.VISIBLE);

                    updatePublicationIcon(pictureResult.pictureInfo.is_publicated);
                } else {
                    LinearLayout layoutAdditionalControls = findViewById(R.id.layoutAdditionalControls);
                    if (layoutAdditionalControls != null && !isLeader)
                        layoutAdditionalControls.setVisibility(View.VISIBLE);
                }
            } else {
                LinearLayout layoutDislikeControls = findViewById(R.id.layoutDislikeControls);
                if (layoutDislikeControls != null) {
                    if (!isFromEvent && !isFromFinalEvent) {
                        layoutDislikeControls.setVisibility(View.VISIBLE);
                    } else if (isLeader || (isFromFinalEvent && isFinalEventFinished)) {
                        LinearLayout layoutLeaderShow = findViewById(R.id.layoutLeaderShow);
                        final AutoResizeTextView atvPictureAuthor = findViewById(R.id.atvPictureAuthor);
                        if (layoutLeaderShow != null && atvPictureAuthor != null) {
                            layoutLeaderShow.setVisibility(View.VISIBLE);
                            if (pictureResult.pictureInfo.user_name != null)
                                atvPictureAuthor.setTextAutoSize("Автор рисунка: " + pictureResult.pictureInfo.user_name);
                        }
                    } else {
                        layoutDislikeControls.setVisibility(View.VISIBLE);
                    }
                }

                // Complaints are offered to non-owners except on leader pictures and in the final
                // event.
                if (!isLeader && !isFromFinalEvent) {
                    ImageButton alertButton = findViewById(R.id.btnAlert);
                    if (alertButton != null)
                        alertButton.setVisibility(View.VISIBLE);
                }

                // Earlier likes are remembered separately for event and roll pictures; a stored
                // value of 1 means already liked, which disables the like button.
                int likeValue = AppUtils.getLikeMark(this, pictureResult.pictureInfo.id);
                if (isFromEvent || isFromFinalEvent)
                    likeValue = AppUtils.getEventLikeMark(this, pictureResult.pictureInfo.id);

                if (likeValue == 1)
                    showLikedRating();
            }
        } else {
            showMessageDialog("Рисунок не найден", true);
        }
    }

    /**
     * When shouldClose is true, pressing OK navigates back through LoadBackClick. isFinishing()
     * here is the Activity method, not the field of the same name, so the dialog is skipped only
     * when the activity itself is finishing.
     */
    public void showMessageDialog(String message, final Boolean shouldClose) {
        final Dialog dg = new Dialog(this, R.style.AppTheme_NoActionBar);
        dg.setContentView(R.layout.message_dialog);
        AppUtils.applyImmersiveMode(dg);

        AutoResizeTextView atvText = dg.findViewById(R.id.atvMessage);
        if (atvText != null)
            atvText.setTextAutoSize(message);

        ImageButton ibOk = dg.findViewById(R.id.btnOk);
        if (ibOk != null)
            ibOk.setOnClickListener(v -> onAlertOk(dg, shouldClose, v));

        if (!isFinishing()) {
            dg.show();
            AppUtils.clearDialogFlags(dg);
        }
    }


    /**
     * dismiss is used before the action, and cancel when the user declines, so that a cancel
     * listener, if one is ever attached, fires only when the user backs out.
     */
    private void onPublicateConfirm(Dialog mAlert,View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();
        PublicatePicture(null);
    }

    private void onPublicateCancel(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.cancel();
    }

    private void onShareGroupConfirm(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();

        // Защита от двойного нажатия (7 секунд)
        if (SystemClock.elapsedRealtime() - lastGroupShareTime < 7000) {
            return;
        }

        // The timestamp is updated only when a confirmation is accepted. Accepted at 100,000 ms, a
        // second confirmation at 104,000 ms (4,000 ms later) is ignored, and one at 108,000 ms
        // (8,000 ms later) goes through.
        lastGroupShareTime = SystemClock.elapsedRealtime();
        ShareToGroupWall(null);
    }

    private void onShareGroupCancel(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.cancel();
    }

    private void onShareMyConfirm(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();

        // Защита от двойного нажатия (7 секунд)
        if (SystemClock.elapsedRealtime() - lastMyShareTime < 7000) {
            return;
        }

        // Same 7-second window as the group share, but with its own timestamp, so the two kinds of
        // share do not block each other.
        lastMyShareTime = SystemClock.elapsedRealtime();
        ShareToMyWall(null);
    }
    private void onShareMyCancel(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.cancel();
    }

    private void onUpdateConfirm(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();
        UpdatePicture(null);
    }
    private void onUpdateCancel(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.cancel();
    }
    /**
     * Event pictures use a separate report endpoint and a separate store of sent reports.
     */
    private void onReportConfirm(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();
        if (isFromEvent)
            sendReport();
        else
            sendComplaint();
    }
    private void onReportCancel(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.cancel();
    }
    private void onDeleteEventConfirm(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();
        deleteFromEvent();
    }
    private void onDeleteEventCancel(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.cancel();
    }
    private void onDeleteServerConfirm(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();
        DeletePictureServer(null);
    }
    private void onDeleteServerCancel(Dialog mAlert, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.cancel();
    }
    /**
     * Closing an error dialog can also leave the screen, for example when the picture was not
     * found or is not public.
     */
    private void onAlertOk(Dialog mAlert, final Boolean shouldClose, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        mAlert.dismiss();
        if (shouldClose)
            LoadBackClick(null);
    }

    /**
     * Reserves room for the banner: 52 dp, or 92 dp on tablets, converted to pixels with
     * Math.ceil. At a density of 2.75 that is ceil(143.0) = 143 px, or ceil(253.0) = 253 px.
     * Ad-free users get both Appodeal banner placements hidden; everyone else has a banner loaded.
     */
    public void setupLayoutSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        FrameLayout adFrameLayout = findViewById(R.id.adFrameLayout);
        if (adFrameLayout != null) {
            adFrameLayout.getLayoutParams().height = (int)Math.ceil(52 * density);
            if (isTablet()) {
                adFrameLayout.getLayoutParams().height = (int)Math.ceil(92 * density);
            }
        }

        if (AppUtils.isAdvertFree(this)) {
            // Скрываем баннеры
            Appodeal.hide(this, Appodeal.BANNER);
            Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
        } else {
            // Показываем баннер
            loadBannerAd();
        }
    }

    private boolean isTablet() {
        Configuration configuration
                = getApplicationContext().getResources().getConfiguration();
        int screenLayout = configuration.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isTablet = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // A device counts as a tablet when its size class is large or above, or when its smallest
        // width is at least 600 dp. For example, a 7-inch device reporting a normal size class but
        // 600 dp still qualifies.
        return isTablet || configuration.smallestScreenWidthDp >= 600;
    }

    private void loadBannerAd() {
        // Appodeal shows its own bottom banner once initialized; otherwise the shared Yandex
        // banner view from AppUtils is put into the ad frame.
        if (AppUtils.isAppodealInitialized()) {
            // Используем Appodeal
            Appodeal.show(this, Appodeal.BANNER_BOTTOM);
        } else {
            // Fallback на Yandex Ads
            ViewGroup bannerContainer = findViewById(R.id.adFrameLayout);
            if (bannerContainer != null) {
                AppUtils.loadBannerAd(getApplicationContext());
                if (AppUtils.bannerAdView != null) {
                    bannerContainer.addView(AppUtils.bannerAdView);
                }
            }
        }
    }


    /**
     * The title depends on ownership and origin: an own picture, an event winner or participant, a
     * final-event finalist, or, otherwise, the player's name from pictureInfo.
     */
    public void updateTitle() {
        AutoResizeTextView topText = findViewById(R.id.topText);
        if (topText != null) {
            if (isOwnPicture) {
                topText.setTextAutoSize("Мой рисунок");
            } else {
                if (isFromEvent) {
                    if (isLeader)
                        topText.setTextAutoSize("Рисунок победителя\nсобытия");
                    else
                        topText.setTextAutoSize("Рисунок участника\nсобытия");
                } else if (isFromFinalEvent) {
                    topText.setTextAutoSize("Рисунок финалиста\nсобытия");
                } else {
                    topText.setTextAutoSize("Рисунок игрока\n" + pictureResult.pictureInfo.user_name);
                }
            }
        }
    }
    /**
     * Notifies the server only once, while AppUtils.isGroupPublished reports false. The request's
     * result is not examined.
     */
    public void sendRating() {
        if (AppUtils.isGroupPublished(this))
            return;

        SimpleInfo info = new SimpleInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        Call<SimpleResult> call = apiService.getApi().GroupPublish(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * Sends at most one complaint per picture from this device. The mark is stored before the
     * request, so a repeat is refused even if the request never arrives. The confirmation toast
     * appears on any HTTP response, and a transport failure is silent.
     */
    public void sendComplaint() {
        if (AppUtils.isAlertShown(this, pictureResult.pictureInfo.id)) {
            Toast.makeText(this, "Вы уже отправляли жалобу на этот рисунок", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        PictureByIdInfo info = new PictureByIdInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;

        AppUtils.setAlertShown(this, info.pictureId);

        Call<SimpleResult> call = apiService.getApi().AlertPicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                String text = "Ваша жалоба на рисунок принята";
                Toast toast = Toast.makeText(ActivityPicture.this, text, Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * Event counterpart of sendComplaint, with its own store of reported pictures and its own
     * endpoint.
     */
    public void sendReport() {
        if (AppUtils.isEventAlertFor(this, pictureResult.pictureInfo.id)) {
            Toast.makeText(this, "Вы уже отправляли жалобу на этот рисунок", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        PictureByIdInfo info = new PictureByIdInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;

        AppUtils.setEventAlertFor(this, info.pictureId);

        Call<SimpleResult> call = apiService.getApi().AlertEventPicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                String text = "Ваша жалоба на рисунок принята";
                Toast toast = Toast.makeText(ActivityPicture.this, text, Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }


    /**
     * Likes are refused when the user's rating is below 30; a rating of 29 is rejected and 30
     * passes. The like is applied optimistically: the counter, the button and the stored mark
     * change at once, the cached event lists are incremented for every entry with this id, and the
     * request is sent without looking at its result.
     */
    public void likeFromEventRoll() {
        // Ставим лайк
        if (AppUtils.getUserRating(this) < 30) {
            Toast.makeText(getApplicationContext(), "лайк отклонен, нужен рейтинг 30 и больше", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getApplicationContext(), "Добавлен лайк рисунку", Toast.LENGTH_SHORT).show();
        pictureResult.pictureInfo.like_count = pictureResult.pictureInfo.like_count + 1;
        showLikedRating();
        updateLikeCount();
        // Запоминаем лайк рисунку
        AppUtils.setEventLikeMark(ActivityPicture.this, pictureResult.pictureInfo.id, 1);

        final LikeGalleryInfo info = new LikeGalleryInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;
        info.isLike = true;

        if (AppUtils.lastEventResult != null) {
            if (AppUtils.lastEventResult.rollNew != null) {
                for (int i = 0; i < AppUtils.lastEventResult.rollNew.size(); i++) {
                    if (AppUtils.lastEventResult.rollNew.get(i).id == pictureResult.pictureInfo.id) {
                        AppUtils.lastEventResult.rollNew.get(i).like_count++;
                    }
                }
            }

            if (AppUtils.lastEventResult.rollToday != null) {
                for (int i = 0; i < AppUtils.lastEventResult.rollToday.size(); i++) {
                    if (AppUtils.lastEventResult.rollToday.get(i).id == pictureResult.pictureInfo.id) {
                        AppUtils.lastEventResult.rollToday.get(i).like_count++;
                    }
                }
            }
        }

        Call<SimpleResult> call = apiService.getApi().LikeEventPicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }


    /**
     * Same optimistic like as likeFromEventRoll, with an extra check that refuses voting once the
     * final event is finished; only the cached leaders list is updated.
     */
    public void likeFromFinalEvent() {
        // Ставим лайк
        if (AppUtils.getUserRating(this) < 30) {
            Toast.makeText(getApplicationContext(), "лайк отклонен, нужен рейтинг 30 и больше", Toast.LENGTH_LONG).show();
            return;
        }

        if (isFinalEventFinished) {
            Toast.makeText(getApplicationContext(), "Голосование завершено", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(getApplicationContext(), "Добавлен лайк рисунку", Toast.LENGTH_SHORT).show();
        pictureResult.pictureInfo.like_count = pictureResult.pictureInfo.like_count + 1;
        showLikedRating();
        updateLikeCount();
        // Запоминаем лайк рисунку
        AppUtils.setEventLikeMark(ActivityPicture.this, pictureResult.pictureInfo.id, 1);

        final LikeGalleryInfo info = new LikeGalleryInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;
        info.isLike = true;

        if (AppUtils.lastFinalEventResult != null) {
            if (AppUtils.lastFinalEventResult.rollLeaders != null) {
                for (int i = 0; i < AppUtils.lastFinalEventResult.rollLeaders.size(); i++) {
                    if (AppUtils.lastFinalEventResult.rollLeaders.get(i).id == pictureResult.pictureInfo.id) {
                        AppUtils.lastFinalEventResult.rollLeaders.get(i).like_count++;
                    }
                }
            }
        }

        Call<SimpleResult> call = apiService.getApi().LikeFinalEventPicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * Regular roll version: it stores the mark with setLikeMark rather than the event store and
     * increments matching entries in the new, main and 7-day cached lists so that those screens
     * show the new count without reloading.
     */
    public void likeFromRoll() {
        // Ставим лайк
        if (AppUtils.getUserRating(this) < 30) {
            Toast.makeText(getApplicationContext(), "лайк отклонен, нужен рейтинг 30 и больше", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(getApplicationContext(), "Добавлен лайк рисунку", Toast.LENGTH_SHORT).show();
        pictureResult.pictureInfo.like_count = pictureResult.pictureInfo.like_count + 1;
        showLikedRating();
        updateLikeCount();
        // Запоминаем лайк рисунку
        AppUtils.setLikeMark(ActivityPicture.this, pictureResult.pictureInfo.id, 1);

        if (AppUtils.lastRollResult != null) {
            if (AppUtils.lastRollResult.rollNew != null) {
                for (int i = 0; i < AppUtils.lastRollResult.rollNew.size(); i++) {
                    if (AppUtils.lastRollResult.rollNew.get(i).id == pictureResult.pictureInfo.id) {
                        AppUtils.lastRollResult.rollNew.get(i).like_count++;
                    }
                }
            }

            if (AppUtils.lastRollResult.rollMain != null) {
                for (int i = 0; i < AppUtils.lastRollResult.rollMain.size(); i++) {
                    if (AppUtils.lastRollResult.rollMain.get(i).id == pictureResult.pictureInfo.id) {
                        AppUtils.lastRollResult.rollMain.get(i).like_count++;
                    }
                }
            }

            if (AppUtils.lastRollResult.roll7day != null) {
                for (int i = 0; i < AppUtils.lastRollResult.roll7day.size(); i++) {
                    if (AppUtils.lastRollResult.roll7day.get(i).id == pictureResult.pictureInfo.id) {
                        AppUtils.lastRollResult.roll7day.get(i).like_count++;
                    }
                }
            }
        }

        final LikeGalleryInfo info = new LikeGalleryInfo();
        String pwr = AppUtils.getPassword(this);
        info.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(info.login + pwr);
        info.md5 = md5;
        info.user_id = AppUtils.getUserId(this);
        info.pictureId = pictureResult.pictureInfo.id;
        info.isLike = true;

        Call<SimpleResult> call = apiService.getApi().LikeDislikePicture(info);
        call.enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * Removing the click listener turns the like button into a one-time action for this screen,
     * and the pressed icon marks the state. Together with the stored like mark this keeps a repeat
     * like from being sent.
     */
    public void showLikedRating() {
        SquareLayoutHorisontal userLikeRating = findViewById(R.id.userLikeRating);
        FrameLayout imageRatingFon = findViewById(R.id.imageRatingFon);
        ImageButton btnLike = findViewById(R.id.btnLike);
        if (userLikeRating != null && imageRatingFon != null && btnLike != null) {
            userLikeRating.setVisibility(View.VISIBLE);

            btnLike.setOnClickListener(null);
            btnLike.setImageResource(R.drawable.like_logo_done_big);
        }

        final AutoResizeTextView atvUserRating = findViewById(R.id.atvUserRating);
        if (atvUserRating != null)
            atvUserRating.setTextAutoSize("Ваша оценка:");
    }



    /**
     * Shows the current in-memory count, which the like methods have already incremented before
     * the server has answered.
     */
    public void updateLikeCount() {
        final AutoResizeTextView atvLikeCount = findViewById(R.id.atvLikeCount);
        if (atvLikeCount != null)
            atvLikeCount.setTextAutoSize(String.valueOf(pictureResult.pictureInfo.like_count));
    }

    /**
     * Picks the button image from the publication state, so the icon matches the action the next
     * tap will perform in PublicatePicture.
     */
    public void updatePublicationIcon(Boolean isPublicated) {
        ImageButton btnPublicate = findViewById(R.id.btnPublicate);
        if (btnPublicate != null) {
            if (isPublicated)
                btnPublicate.setImageResource(R.drawable.icon_publ_exit_big);
            else
                btnPublicate.setImageResource(R.drawable.icon_publ_big);
        }
    }

    // Обновляет признак публикации рисунка в кэше галереи
    private void updatePublicatedFor(Boolean publicated, int id) {
        // Unlike the delete path, this updates every entry with the given id without stopping at
        // the first match.
        GalleryResult galleryResult = AppUtils.lastGalleryResult;
        if (galleryResult != null && galleryResult.savedPictures != null) {
            for (int i = 0; i < AppUtils.lastGalleryResult.savedPictures.size(); i++) {
                if (AppUtils.lastGalleryResult.savedPictures.get(i).id == id)
                    AppUtils.lastGalleryResult.savedPictures.get(i).is_publicated = publicated;
            }
        }
    }

    /**
     * Runs at most once because of firstLoad. Stored points are in a 0 to 200 space and are scaled
     * by the canvas width and height divided by 200: with a canvas 1000 px wide, x = 50 becomes
     * 250. Flood-fill points are rounded to whole pixels so that rows can be grouped by exact y
     * values later.
     */
    public void decodePicture() {
        if (firstLoad) {
            firstLoad = false;

            try {
                // Decompression replaces the stored string in place; if it throws, the screen
                // falls back to the menu instead of showing a broken picture.
                pictureResult.pictureInfo.picture = AppUtils.decompressFromBase64(pictureResult.pictureInfo.picture);
            } catch (Exception ignored) {
                LoadMenuActivity(null);
                return;
            }

            final DrawingDocument doc = new DrawingDocument();
            doc.setData(pictureResult.pictureInfo.picture);
            float canvasHeight = canvasView.getHeight();
            float canvasWidth = canvasView.getWidth();

            // Segments and strokes are parallel lists: doc.strokes.get(j) describes the mode, and
            // later the size, of doc.segments.get(j).
            for (int j = 0; j < doc.segments.size(); j++) {
                // Обработать floodFill
                boolean hasFloodFill = doc.strokes.get(j).getMode() == CanvasView.CanvasMode.FLOODFILL;
                for (PathPoint p : doc.segments.get(j).points) {
                    if (hasFloodFill)
                        p.setX((float) Math.round(p.getX() * canvasWidth / 200.0F));
                    else
                        p.setX(p.getX() * canvasWidth / 200.0F);
                    if (hasFloodFill)
                        p.setY((float) Math.round(p.getY() * canvasHeight / 200.0F));
                    else
                        p.setY(p.getY() * canvasHeight / 200.0F);
                }

                if (hasFloodFill) {
                    // Преобразование floodFill
                    final List<PathPoint> strokeFlood = new ArrayList<>(doc.segments.get(j).points);
                    // Flood-fill points alternate between the start and the end of horizontal
                    // spans, so points 0 and 1, 2 and 3, and so on form pairs. With an odd count
                    // the last point gets no partner.
                    List<List<PathPoint>> pairs = new ArrayList<>();
                    for (int i = 1; i < strokeFlood.size(); i = i + 2) {
                        int finalI = i;
                        pairs.add(new ArrayList<PathPoint>() {{
                            add(strokeFlood.get(finalI - 1));
                            add(strokeFlood.get(finalI));
                        }});
                    }
                    sortPathsByY(pairs);
                    // Sorted spans are grouped into rows: a new row starts whenever a span's y
                    // differs from the previous one. The initial y of -1 ensures that the first
                    // span opens a row.
                    List<List<List<PathPoint>>> rows = new ArrayList<>();
                    float y = -1;
                    for (int i = 0; i < pairs.size(); i++) {
                        if (y != pairs.get(i).get(0).getY()) {
                            y = pairs.get(i).get(0).getY();
                            rows.add(new ArrayList<>());
                        }
                        rows.get(rows.size() - 1).add(pairs.get(i));
                    }
                    final HashMap<Float, Integer> dyCounts = new HashMap<>();
                    for (int i = 1; i < rows.size(); i++) {
                        float dy = rows.get(i).get(0).get(0).getY() - rows.get(i - 1).get(0).get(0).getY();
                        if (!dyCounts.containsKey(dy)) dyCounts.put(dy, 1);
                        else dyCounts.put(dy, dyCounts.get(dy) + 1);
                    }
                    final ArrayList<PathPoint> points = new ArrayList<>();
                    // Consecutive rows that are 1 px or less apart are already contiguous; for
                    // larger gaps the missing scanlines are filled in between overlapping spans.
                    for (int i = 1; i < rows.size(); i++) {
                        float dy = rows.get(i).get(0).get(0).getY() - rows.get(i - 1).get(0).get(0).getY();
                        if (dy <= 1) continue;
                        if (dyCounts.containsKey(dy)) {
                            for (List<PathPoint> upper : rows.get(i)) {
                                float upperWidth = upper.get(1).getX() - upper.get(0).getX();
                                for (List<PathPoint> lower : rows.get(i - 1)) {
                                    float lowerWidth = lower.get(1).getX() - lower.get(0).getX();
                                    boolean intersect;
                                    // Two spans count as overlapping when the midpoint of the
                                    // narrower one lies within the wider one's x range; equal
                                    // widths take the else branch. A lower span 20..40 and an
                                    // upper span 26..40 overlap because the upper midpoint, 33,
                                    // lies within 20..40.
                                    if (upperWidth < lowerWidth) {
                                        float start = upperWidth / 2 + upper.get(0).getX();
                                        intersect = start >= lower.get(0).getX() && start <= lower.get(1).getX();
                                    } else {
                                        float start = lowerWidth / 2 + lower.get(0).getX();
                                        intersect = start >= upper.get(0).getX() && start <= upper.get(1).getX();
                                    }
                                    if (intersect) {
                                        // Each end of the span is interpolated linearly over the
                                        // gap. Lower y=10, x 20..40, and upper y=13, x 26..40 give
                                        // dy=3 and deltaX0=2, which produces spans at y=11 (x
                                        // 22..40) and y=12 (x 24..40).
                                        float deltaX0 = (upper.get(0).getX() - lower.get(0).getX()) / dy;
                                        float deltaY0 = (upper.get(0).getY() - lower.get(0).getY()) / dy;
                                        float deltaX1 = (upper.get(1).getX() - lower.get(1).getX()) / dy;
                                        float deltaY1 = (upper.get(1).getY() - lower.get(1).getY()) / dy;

                                        for (int step = 1; step < dy; step++) {
                                            points.add(new MovePoint(lower.get(0).getX() + deltaX0 * step, lower.get(0).getY() + deltaY0 * step));
                                            points.add(new LinePoint(lower.get(1).getX() + deltaX1 * step, lower.get(1).getY() + deltaY1 * step));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The interpolated spans are appended after the original points as move/line
                    // pairs, so the canvas draws them like the stored spans.
                    doc.segments.get(j).points.addAll(points);
                }
            }

            // Stroke widths scale with the canvas height only, so a width of 10 on a 600 px high
            // canvas becomes 30.
            for (PathStroke stroke : doc.strokes)
                stroke.setSize(stroke.getSize() * canvasHeight / 200.0F);

            // Brush paths are built before loadDocument, so that paths already has an entry for
            // every segment when onPathAdded looks one up by index.
            if (overlayLayout != null && pictureView != null && AppUtils.isShowBrush(this))
                layoutPaths(doc);

            canvasView.loadDocument(doc, true);
        }

    }

    /**
     * Orders spans by their first point's y, truncated to int. Flood-fill values are already whole
     * numbers, so truncation merges no rows, and Collections.sort is stable, so spans on the same
     * row keep their stored order.
     */
    private static void sortPathsByY(List<List<PathPoint>> paths) {
        Collections.sort(paths, new Comparator<List<PathPoint>>() {
            @Override
            public int compare(List<PathPoint> lhs, List<PathPoint> rhs) {
                int lY = (int) lhs.get(0).getY();
                int rY = (int) rhs.get(0).getY();
                return Integer.valueOf(lY).compareTo(rY);
            }
        });
    }

    /**
     * Converts canvas coordinates into positions for the brush icon. buildPath adds offsetX and
     * subtracts offsetY, so each point ends up at y + headerH + dontKnowH + canvasFrameH + 1.5% of
     * the info height - iconH.
     */
    public void layoutPaths(DrawingDocument doc) {
        pathCount = doc.segments.size();
        paths.clear();

        pictureView.setVisibility(View.VISIBLE);

        // Абсолютное смещение картинки в окне
        float offsetY = 0;
        float offsetX = 0;

        if (pictureView != null)
            offsetY += pictureView.getMeasuredHeight();

        FrameLayout topView = findViewById(R.id.layoutPictureHeader);
        if (topView != null)
            offsetY -= topView.getMeasuredHeight();

        FrameLayout layoutDontKnow = findViewById(R.id.layoutDontKnow);
        if (layoutDontKnow != null)
            offsetY -= layoutDontKnow.getMeasuredHeight();

        FrameLayout canvasFrameLayout = findViewById(R.id.canvasFrameLayout);
        if (canvasFrameLayout != null)
            offsetY -= canvasFrameLayout.getMeasuredHeight();

        LinearLayout layoutPictureInfo = findViewById(R.id.layoutPictureInfo);
        if (layoutPictureInfo != null) {
            float layoutHeight = layoutPictureInfo.getMeasuredHeight();
            float layoutWidth = layoutPictureInfo.getMeasuredWidth(); // Учитываем ширину для квадратных и широких экранов

            offsetY -= layoutHeight * 0.015f;
            // On wide layouts the drawing is centred horizontally, so the side margin is added. A
            // 1200x800 info layout gives offsetX = (1200 - 800)/2 + 18 = 218, and a 600x900 layout
            // gives 9.
            if (layoutHeight > layoutWidth)
                offsetX += layoutWidth * 0.015f;
            else
                offsetX += (layoutWidth - layoutHeight) / 2f + layoutWidth * 0.015f;
        }

        for (PathSegments pd : doc.segments) {
            paths.add(buildPath(pd, offsetX, offsetY));
        }
    }

    /**
     * Only MOVE_TO and LINE_TO points are turned into path operations; any other kind of point is
     * skipped.
     */
    private DrawPath buildPath(PathSegments pData, float offsetX, float offsetY) {
        DrawPath path = new DrawPath();

        for (PathSegments.PathPoint point : pData.points) {
            if (point.getType().equals(PathSegments.PathPoint.PointKind.MOVE_TO)) {
                path.moveTo(point.getX() + offsetX, (point.getY() - offsetY));
            } else if (point.getType().equals(PathSegments.PathPoint.PointKind.LINE_TO)) {
                path.lineTo(point.getX() + offsetX, (point.getY() - offsetY));
            }
        }
        return path;
    }

    /**
     * Counts a network that is still connecting as available, so a login attempt is not refused
     * during a reconnect.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * VkApi gets the first chance at every result. After a successful login the pending share, if
     * any, runs again; ShareToMyWall and ShareToGroupWall reset the pending flags themselves.
     * After a failed login the share button is enabled again. Results that VkApi does not handle
     * go to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        final boolean handled = VkApi.onActivityResult(requestCode, resultCode, data, new AuthCallback() {
            @Override
            public void onLogin(@NonNull AuthResult res) {
                if (shareToMyPending) {
                    shareToMyPending = false;
                    ShareToMyWall(null);
                }
                if (shareToGroupPending) {
                    shareToGroupPending = false;
                    ShareToGroupWall(null);
                }
            }

            @Override
            public void onLoginFailed(@NonNull AuthError err) {
                ImageButton btnShare = findViewById(R.id.btnShare);
                if (btnShare != null) {
                    btnShare.setEnabled(true);
                    btnShare.setClickable(true);
                }
            }
        });

        if (handled) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests login with the wall, photos and groups scopes that the upload chains need, or shows
     * a toast when offline instead of opening the login flow.
     */
    private void requestVkLogin() {
        if (isNetworkAvailable()) {
            VkApi.login(ActivityPicture.this, Arrays.asList(requiredScopes));
        } else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Интернет не подключен", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the app cache directory, overwriting any
     * file with the same name. Any exception, during compression or writing, results in null
     * rather than an error.
     */
    public File saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        try {
            // Определяем папку Cache
            File cacheDir = context.getCacheDir();
            File imageFile = new File(cacheDir, fileName);

            // Преобразуем Bitmap в массив байтов
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            // Записываем байты в файл
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(byteArray);
                fos.flush();
            }

            return imageFile; // Возвращаем созданный файл
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the cached file for the multipart upload. When saving fails the error is shown here,
     * so callers only have to stop on null.
     */
    private TypedFile toTypedFile(Bitmap image, String fileName) {
        File newFile = saveBitmapToCache(this, image, fileName);
        if (newFile == null) {
            showUnknownError();

            return null;
        }
        return new TypedFile("multipart/form-data", newFile);
    }

    /**
     * The common end of every failed upload step: it closes the loading dialog opened at the start
     * of the chain and shows a generic error toast.
     */
    private void showUnknownError() {
        AppUtils.dismissLoadingDialog(ActivityPicture.this);
        Toast toast = Toast.makeText(ActivityPicture.this, "Произошла ошибка, попробуйте позднее", Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns to the final-event screen through the same single-launch latch used by the other
     * navigation methods.
     */
    private void openFinalEvent() {
        if (isFinishing)
            return;

        isFinishing = true;
        finish();

        Intent myIntent = new Intent(this, ActivityFinalEvent.class);
        myIntent.putExtra("isFromRoll", false);
        startActivity(myIntent);
        overridePendingTransition(R.anim.anim_nothing, R.anim.anim_nothing_strong);
    }
}
