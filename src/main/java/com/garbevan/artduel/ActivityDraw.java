/*
 * Runs the drawing screen for a match, an event drawing, a training session or a practice round,
 * chosen by intent extras read in onCreate. A CanvasView holds the strokes, and the activity
 * switches its mode and drawer from the tool buttons. It also builds the color row from free,
 * default and bought colors and mirrors the current color onto several swatch views. A finished
 * drawing is exported with scale factors of canvas width and height divided by 200, serialized,
 * and then posted to the server, stored locally through DataSync, or handed to the guessing screen
 * in practice. Color purchases and rewarded-video coins go through Retrofit callbacks that update
 * AppUtils state and rebuild the color row.
 */
package com.garbevan.artduel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garbevan.artduel.dbClasses.BuyCoinsInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsResult;
import com.garbevan.artduel.dbClasses.BuyColorResult;
import com.garbevan.artduel.dbClasses.BuyColorsInfo;
import com.garbevan.artduel.dbClasses.ColorsEditInfo;
import com.garbevan.artduel.dbClasses.SaveGameInfo;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.CanvasEventListener;
import upload.DataSync;

/**
 * Public methods taking a View are click handlers, bound from layouts or from views built here;
 * when one is called with null, the analytics event that a real tap would record is skipped.
 */
public class ActivityDraw extends BaseActivity {

    /**
     * Found in onCreate right after setContentView; every tool, undo, export and save call goes
     * through it.
     */
    private CanvasView canvas;
    /**
     * Zero means no game. onCreate goes straight to the menu when it is zero and neither the event
     * nor the training flag is set. Local saves and the match upload are keyed by it.
     */
    private int gameId = 0;
    ApiProvider apiService;
    /**
     * Match round. Below 5 the send dialog hides the chat message field and shows how many rounds
     * remain.
     */
    private int round = 0;
    private String word;
    /**
     * Working copy of bought colors edited in the color edit overlay. It is null until
     * refreshColorList copies AppUtils.colorIds, and it is dropped each time that overlay opens,
     * so edits always start from the saved list.
     */
    private ArrayList<Integer> colorList;
    /**
     * Color shown in the picker overlays. It seeds the picker's center, and it is the value that
     * is bought or applied on confirmation.
     */
    int paintColor = 0xFF7AFF00;
    /**
     * Set when the picker reports a change or when picker mode supplies a sampled color.
     * DialogColorYesClick refuses to buy while it is false.
     */
    boolean colorPicked = false;
    private int defaultIndex = 49;
    // плотность экрана
    private float density = 1.0F;
    /**
     * Mode flags from the intent. Training never sends or saves, event drawings go to
     * SaveEventDrawing, and practice hands the drawing to the guessing screen; most branches in
     * this class test them.
     */
    private Boolean isTraining = false;
    private Boolean isPractice = false;
    private Boolean isEventDrawing = false;
    /**
     * Active drawing tool: 0 pencil, 1 eraser, 3 FlomaCanvas, 4 flood fill, 5 picker, 6
     * AerografCanvas. Index 2 marks the zoom tool and is never stored here, so this keeps the
     * drawing tool while zoom is on.
     */
    private int currentTool = 0;
    /**
     * Mirror the visibility of the tools and stroke panels. The show and hide code keeps them in
     * step, and opening either panel closes the other.
     */
    private Boolean toolsPanelOpen = false;
    private Boolean strokePanelOpen = false;
    /**
     * strokeSize is the slider value and strokeScale the width in points derived from it (value
     * minus 0.5). selectToolButton reapplies both on most tool changes.
     */
    int strokeSize;
    float strokeScale;

    /**
     * A user rating above this value unlocks the free palette cell and the buy-cell checkbox, as
     * unlimited coins also do.
     */
    private int coinLimit = 2500;
    private boolean unusedFlag = false;
    private String showMessage = "";
    private Boolean isSaving = false;
    /**
     * Set only by the explicit save button. The save tasks' onPostExecute uses it to dismiss the
     * loading dialog and show the toast, so saves started on exit finish silently.
     */
    private Boolean saveRequested = false;
    /**
     * Raised by the Appodeal and Yandex reward callbacks. onResume or onActivityResult turns it
     * into the coin grant once the activity is back in front.
     */
    Boolean rewardPending = false;

    private BannerAdView bannerAd = null;

    /**
     * elapsedRealtime stamp of the last share; taps within 2000 ms of it are ignored. Unlike
     * wall-clock time, this clock is not affected by changes to the clock setting.
     */
    private long lastSendTime = 0L;
    /**
     * Set when the zoom button switches to the zoom tool. The next InstrumentClick then reselects
     * previousTool instead of toggling the tools panel, and resets previousTool to -1.
     */
    Boolean pendingTool = false;
    int previousTool = -1;
    /**
     * Same 2000 ms throttle as lastSendTime, applied to the send button in SaveDrawResult.
     */
    private long lastSaveTime = 0L;

    /**
     * Position in colorList chosen in the edit overlay, or -1 for none. Delete and move require
     * it, and move keeps it on the moved color.
     */
    int selectedColorIndex = -1;
    Boolean colorDialogOpen = false;
    /**
     * Once a ViewStub is inflated it leaves the view hierarchy, so looking it up again by id finds
     * nothing. This flag, editInflated and instrumentsInflated make each stub inflate exactly
     * once.
     */
    Boolean paletteInflated = false;
    Boolean colorEditOpen = false;
    Boolean editInflated = false;
    /**
     * True after any delete or move in the edit overlay. AcceptColors then asks to send the new
     * order to the server instead of just closing.
     */
    Boolean colorsChanged = false;
    /**
     * Copies of the edit overlay's two checkboxes: whether the default palette colors and the buy
     * cell appear in the color row.
     */
    Boolean keepColors = true;
    Boolean keepEdits = true;
    Boolean instrumentsOpen = false;
    Boolean instrumentsInflated = false;
    /**
     * Tells the free palette dialog (true) from the buy dialog (false), which share one overlay;
     * DialogColorYesClick branches on it.
     */
    Boolean paletteMode = false;

    /**
     * Registered in onStart for the local action ArtDuelData2. It shows the update text only when
     * that text mentions the current opponent's name, so updates about other games stay silent.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String result = extras.getString("updateInfo");
                String opponentName = AppUtils.getOpponentName(ActivityDraw.this);

                // Missing or empty text, or a null opponent name, leaves the screen unchanged.
                if(result!=null && !result.equals("")) {

                    if(opponentName != null && result.contains(opponentName)) {
                        Toast toast = Toast.makeText(ActivityDraw.this, result, Toast.LENGTH_LONG);
                        toast.show();
                    }

                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reward earned while another activity was in front is granted here, before normal
        // result handling.
        if (rewardPending) {
            resetRewardAndGrant();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiProvider();

        setContentView(R.layout.act_draw);

        canvas = findViewById(R.id.ClearCanvas);
        canvas.enabled = true;

        // Обработка кнопки "Назад"
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes the top overlay first, the instruments help and then the color
                // dialog. Only with neither open does it ask to stop practice or to leave.
                AppUtils.trackEventIfEnabled(ActivityDraw.this, "button_click");
                if (instrumentsOpen) {
                    instrumentsOpen = false;
                    CloseInstrumentsDialog(null);
                } else if (colorDialogOpen) {
                    colorDialogOpen = false;
                    CloseColorDialog(null);
                } else if (isPractice) {
                    showStopTrainingDialog();
                } else {
                    ActivityDraw.this.showExitDialog();
                }
            }
        };
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Without extras every flag stays false and gameId stays 0, which sends the user straight
        // back to the menu below.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            gameId = extras.getInt("game_id");
            word = extras.getString("game_word");
            round = extras.getInt("game_round");
            isTraining = extras.getBoolean("isTraining");
            isEventDrawing = extras.getBoolean("isEventDrawing");
            // May be null when the extra is absent; it is checked before being shown.
            showMessage = extras.getString("showMessage");
            isPractice = extras.getBoolean("is_practice");
        }

        // Only a game, an event or a training session sets up the screen; any other entry takes
        // the else branch to the menu.
        if(isEventDrawing == true || gameId != 0 || isTraining) {
            // плотность экрана
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Read before layoutAdBanners and any stroke sizing, since both multiply by it.
            density = metrics.density;

            updateHintButton();

            // Настраиваем отображение рекламных блоков
            layoutAdBanners();

            // Загружаем межстраничную рекламу, если Appodeal не инициализирован
            if (!AppUtils.isAppodealInitialized()) {
                AppUtils.loadInterstitialAd(getApplicationContext());
            }

            // Коллбеки канвы
            canvas.setEventListener(new CanvasEventListener() {
                @Override public void onColorPicked(EventObject e, int color) {
                    // The canvas reports a sampled color here; it is applied without leaving
                    // picker mode.
                    applyPencilTool(color);
                }
                @Override public void onDrawingChanged(EventObject e) {
                    requestUndoRedoUpdate(); // UI на главном потоке
                }
                @Override public void onBusyStart(EventObject e) {
                    // The timed loading dialog gets a 20000 ms argument.
                    AppUtils.showTimedLoadingDialog(ActivityDraw.this, 20000L);
                }
                @Override public void onBusyEnd(EventObject e) {
                    AppUtils.dismissLoadingDialog(ActivityDraw.this);
                }
            });

            // Posted to the canvas queue, so loading starts after the current layout pass instead
            // of inside onCreate.
            canvas.post(this::loadDrawingAsync);

            // Practice never registers the Appodeal reward callbacks. Elsewhere only a finished
            // video raises rewardPending, and the coins are granted later in onResume.
            if (!isPractice) {
                Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                    @Override public void onRewardedVideoLoaded(boolean precache) {}
                    @Override public void onRewardedVideoFailedToLoad() {}
                    @Override public void onRewardedVideoShown() {}
                    @Override public void onRewardedVideoShowFailed() {}
                    @Override public void onRewardedVideoFinished(double amount, String name) {
                        rewardPending = true;
                    }
                    @Override public void onRewardedVideoClosed(boolean finished) {}
                    @Override public void onRewardedVideoExpired() {}
                    @Override public void onRewardedVideoClicked() {}
                });
            }

            AppUtils.isMenuShown = false;

            AutoResizeTextView tv_game_word = findViewById(R.id.tv_game_word);
            if(tv_game_word!=null){
                // Training has no secret word. A fixed two-part caption is split between the word
                // and topic views instead.
                if(isTraining) {
                    tv_game_word.setTextAutoSize("тренировки");
                } else {
                    tv_game_word.setTextAutoSize("\"" + word + "\"");
                }
            }

            AutoResizeTextView tv_draw_topic = findViewById(R.id.tv_draw_topic);
            if(tv_draw_topic!=null){
                if(isTraining) {
                    tv_draw_topic.setTextAutoSize("режим");
                }
            }

            // Training drawings cannot be skipped, so the skip button is disabled as well as
            // hidden.
            if(isTraining) {

                Button SkipDrawButton = findViewById(R.id.SkipDrawButton);
                if(SkipDrawButton!=null) {
                    SkipDrawButton.setEnabled(false);
                    SkipDrawButton.setVisibility(View.INVISIBLE);
                }
            }

            // Pencil is the starting tool. At this point strokeScale and strokeSize are still 0,
            // so the width clamps to 1 px until initStrokeSlider sets 1.5 points below.
            selectToolButton(0);

            // When the first hint flag is consumed, the intro message shows; otherwise the second
            // flag may open the instruments help. Both never appear on the same entry.
            if(!isPractice && !isTraining && !isEventDrawing) {
                if(AppUtils.consumeDrawInfoFlag(this)) {
                    AppUtils.showMessageDialog(this, "Нарисуйте выбранное слово так, чтобы соперник смог его угадать!");
                } else  {
                    if(AppUtils.consumeDrawInfoSecondFlag(this)) {
                        ShowInstrumentsDialog(null);
                    }
                }
            }

            if(isEventDrawing && AppUtils.consumeFirstEventDrawFlag(this)) {
                AppUtils.showMessageDialog(this, "Нарисуйте загаданное сверху слово. После отправки нажатием на галочку, ваш рисунок будет принимать участие в событии дня.");
            }

            if(isPractice) {
                AppUtils.showMessageDialog(this, "На холсте изобразите выбранное слово, используя любые цвета из нижней части экрана.\n" + " После рисования нажмите на галочку вверху.");
            }

            if(showMessage != null && !showMessage.isEmpty()) {
                AppUtils.showMessageDialog(this, showMessage);
            }

            // Sizing waits for a layout pass, because before layout getWidth returns 0. The canvas
            // frame then gets the surface row's measured width and a 0.45 weight for its height.
            SquareLayoutHorisontal ll_tab_surface = findViewById(R.id.ll_tab_surface);
            if(ll_tab_surface!=null) {
                ll_tab_surface.post(() -> {
                    FrameLayout CanvasBack = findViewById(R.id.CanvasBack);
                    int cs = ll_tab_surface.getWidth();
                    LinearLayout.LayoutParams cLayoutParams = new LinearLayout.LayoutParams(cs, 0, 0.45f);
                    if(CanvasBack!=null) {
                        CanvasBack.setLayoutParams(cLayoutParams);
                    }
                });

                // Practice uses only the built-in palette. Other modes add the purchase cells and
                // the bought colors.
                if(isPractice) {
                    postDefaultColorRowRebuild();
                } else {
                    postColorRowRebuild();
                }

                initStrokeSlider();

                requestUndoRedoUpdate();

                setStrokeButtonColor(
                        ContextCompat.getColor( this, R.color.white)
                );

                if(isPractice) {
                    hideStartButton();
                }
            }

        } else {
            // There is nothing to draw for, so the screen goes to the menu, which finishes this
            // activity.
            LoadMenuActivity(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(canvas!=null) canvas.active=true;

        // The flag is cleared here and again inside resetRewardAndGrant, so a reward already
        // granted by onActivityResult is not granted a second time.
        if (rewardPending) {
            rewardPending = false;
            resetRewardAndGrant();
        }
    }

    /**
     * Shares a screenshot of the whole window with a promo text. Taps within 2000 ms of the last
     * one are ignored: a second tap after 1500 ms does nothing, one after 2100 ms shares again.
     */
    public void SendMessageDraw(View view) {
        if (SystemClock.elapsedRealtime() - lastSendTime < 2000)
            return;
        lastSendTime = SystemClock.elapsedRealtime();

        AppUtils.trackEventIfEnabled(this, "button_click");
        if(canvas!=null) canvas.active=true;
        View aEditText = findViewById(R.id.ll_draw_panelON);
        View content = aEditText.getRootView();
        // A software layer lets getDrawingCache render the view tree into a bitmap. The hardware
        // layer is restored after the file is written.
        content.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
        content.setDrawingCacheEnabled(true);
        Bitmap bitmap = content.getDrawingCache();
        File root = getCacheDir();
        try {
            File cachePath = new File(root, "images");
            cachePath.mkdirs();
            // overwrites this image every time
            FileOutputStream fileOutputStream = new FileOutputStream(cachePath + "/image.png");
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Rebuilds the same path that was just written, so the content URI refers to that file.
        File imagePath = new File(getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");

        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".com.garbevan.artduel.fileprovider", newFile);

        content.setLayerType( View.LAYER_TYPE_HARDWARE, null);
        try {

            Intent shareIntent = new Intent();

            String shareMessage = "Смотри как я нарисовал слово \"" + word + "\". Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: " + AppUtils.getUserName(this) + ". Ссылка на Google Play: " + AppUtils.buildReferralUrl(this, "sharedraw");

            // Training has no secret word, so this variant of the message leaves it out.
            if(isTraining == true) {
                shareMessage = "Смотри как я нарисовал. Андроид игра Дуэль Художников - рисуй для друзей и случайных соперников и угадывай, что они нарисовали для тебя! Мое имя в игре: " + AppUtils.getUserName(this) + ". Ссылка на Google Play: " + AppUtils.buildReferralUrl(this, "sharedraw");
            }

            shareIntent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
            startActivity(Intent.createChooser(shareIntent, "Поделиться рисунком"));
        } catch (final ActivityNotFoundException | NullPointerException ex) {
        }

    }

    /**
     * Builds the cell that opens the buy-color dialog. Its side is three quarters of the row
     * height, computed in integers: a 90 px row gives 90/4 = 22, times 3 = 66 px.
     */
    private FrameLayout       createColorPickerCell(int cellSize) {
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(cellSize / 4 * 3, cellSize / 4 * 3);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(cellParams);

        ImageButton button = new ImageButton(this);
        button.setLayoutParams(fillParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AppUtils.setBackground(this, button, R.drawable.a_add_color_button3);
        button.setOnClickListener(this::ShowColorDialog);

        layout.addView(button);

        return layout;
    }

    /**
     * Same three-quarter sizing as the buy cell, but it opens the free palette dialog, which
     * applies colors without buying them.
     */
    private FrameLayout       createPaletteCell(int cellSize) {
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(cellSize / 4 * 3, cellSize / 4 * 3);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(cellParams);

        ImageButton button = new ImageButton(this);
        button.setLayoutParams(fillParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AppUtils.setBackground(this, button, R.drawable.image_add_button_transparent2);
        button.setOnClickListener(this::ShowPalitraDialog);

        layout.addView(button);

        return layout;
    }

    /**
     * Builds a cell for the edit overlay: a color button underneath, and a ring overlay tagged
     * with the list index. The overlay is added last, so it sits above the color button, and its
     * drawable marks the selected entry.
     */
    private FrameLayout       createPickedColorCell(int cellSize, int paletteColor, int index, boolean isSelected) {
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(cellSize, cellSize);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(cellParams);

        ImageButton button = new ImageButton(this);
        button.setLayoutParams(fillParams);
        // The color travels in the tag; the click handlers read it back with an Integer cast, so
        // the tag must stay an Integer.
        button.setTag(paletteColor);
        button.setBackgroundColor(paletteColor);
        button.setOnClickListener(this::onPresetColorClick);

        layout.addView(button);

        ImageButton overlayButton = new ImageButton(this);
        overlayButton.setLayoutParams(fillParams);
        overlayButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if(isSelected) {
            AppUtils.setBackground(this, overlayButton, R.drawable.circle_image_selected_market);
        } else {
            AppUtils.setBackground(this, overlayButton, R.drawable.circle_image_market);
        }

        // Here the tag is the list index, not a color; onColorSelectedForEdit relies on that.
        overlayButton.setTag(index);
        overlayButton.setOnClickListener(this::onColorSelectedForEdit);

        layout.addView(overlayButton);

        return layout;
    }

    /**
     * Builds a cell for the main color row: as tall as the row and two thirds as wide. A 90 px row
     * gives 180/3 = 60 px; the division is done in integers before Math.round sees it. Both layers
     * carry the color in their tag and both apply it on tap.
     */
    private FrameLayout       createSavedColorCell(int cellSize, int paletteColor) {
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(Math.round((cellSize*2)/3), cellSize);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(cellParams);

        ImageButton button = new ImageButton(this);
        button.setLayoutParams(fillParams);
        button.setTag(paletteColor);
        button.setBackgroundColor(paletteColor);
        button.setOnClickListener(this::onSavedColorClick);

        layout.addView(button);

        ImageButton overlayButton = new ImageButton(this);
        overlayButton.setLayoutParams(fillParams);
        overlayButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AppUtils.setBackground(this, overlayButton, R.drawable.circle_image_market_default);
        overlayButton.setTag(paletteColor);
        overlayButton.setOnClickListener(this::onDefaultColorClick);

        layout.addView(overlayButton);

        return layout;
    }

    /**
     * Builds the cell that opens the color edit overlay. It is added only when at least one color
     * has been bought.
     */
    private FrameLayout       createAddColorCell(int cellSize) {
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(cellSize / 4 * 3, cellSize / 4 * 3);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(cellParams);

        ImageButton button = new ImageButton(this);
        button.setLayoutParams(fillParams);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AppUtils.setBackground(this, button, R.drawable.set_add_button);
        button.setOnClickListener(this::onAddColorClick);

        layout.addView(button);

        return layout;
    }

    /**
     * Practice row: every entry of paletteColors, then of paletteColorsAlt, with no purchase or
     * edit cells. Cell size comes from the row height, so this must run after layout, which is why
     * postDefaultColorRowRebuild posts it.
     */
    private void      buildDefaultColorRow() {
        LinearLayout ll_color_buttons = findViewById(R.id.ll_color_buttons);
        if (ll_color_buttons == null)
            return;

        int cellSize = ll_color_buttons.getHeight();
        // Clearing first makes the build repeatable: calling it again replaces the cells instead
        // of appending.
        if (ll_color_buttons.getChildCount() > 0)
            ll_color_buttons.removeAllViews();

        FrameLayout cell;
        for (int i = 0; i < AppUtils.paletteColors.length; i++) {
            cell = createSavedColorCell(cellSize, AppUtils.paletteColors[i]);
            ll_color_buttons.addView(cell);
        }

        for (int i = 0; i < AppUtils.paletteColorsAlt.length; i++) {
            cell = createSavedColorCell(cellSize, AppUtils.paletteColorsAlt[i]);
            ll_color_buttons.addView(cell);
        }
    }


    /**
     * Rebuilds the main color row in a fixed order: free palette cell, buy cell, default palette,
     * bought colors, then the edit cell. It runs again after purchases and edits so new colors
     * appear at once.
     */
    private void      buildColorRowWithSaved() {
        LinearLayout ll_color_buttons = findViewById(R.id.ll_color_buttons);
        if (ll_color_buttons == null)
            return;

        int cellSize = ll_color_buttons.getHeight();

        if (ll_color_buttons.getChildCount() > 0)
            ll_color_buttons.removeAllViews();

        FrameLayout cell;
        // The free palette unlocks with unlimited coins, a rating above coinLimit, or training. A
        // rating of 2600 shows it; exactly 2500 does not.
        if ( AppUtils.hasUnlimitedCoins(this)  || AppUtils.getUserRating(this) > coinLimit || isTraining) {
            cell = createPaletteCell(cellSize);
            ll_color_buttons.addView(cell);
        }

        // Preference written by AcceptColors from the edit overlay's second checkbox (keepEdits).
        if ( AppUtils.isDefaultBuyColorShow(this)) {

            cell = createColorPickerCell(cellSize);
            ll_color_buttons.addView(cell);

        }

        // Preference written by AcceptColors from the first checkbox (keepColors).
        if ( AppUtils.isDefaultColorShow(this)) {
            for (int i = 0; i < AppUtils.paletteColors.length; i++) {
                cell = createSavedColorCell(cellSize, AppUtils.paletteColors[i]);
                ll_color_buttons.addView(cell);
            }
        }

        // On first use this creates the shared list and hands the stored colors string to
        // parseColorIds. Later calls skip this because the list is no longer null.
        if(AppUtils.colorIds == null) {
            AppUtils.colorIds = new ArrayList<Integer>();
            AppUtils.parseColorIds(AppUtils.getColors(this));
        }

        for (int i = 0; i < AppUtils.colorIds.size(); i++) {
            cell = createSavedColorCell(cellSize, AppUtils.colorIds.get(i));
            ll_color_buttons.addView(cell);
        }

        // The edit cell appears only when there is something to edit.
        if(AppUtils.colorIds.size() > 0) {
            cell = createAddColorCell(cellSize);
            ll_color_buttons.addView(cell);
        }

    }

    /**
     * Posting to the scroll view defers the build until after layout, so cell sizes come from a
     * measured row height rather than 0 before the first layout.
     */
    private void postColorRowRebuild() {
        HorizontalScrollView scrlColors = findViewById(R.id.scrl_colors);

        if(scrlColors!=null) {
            scrlColors.post(this::buildColorRowWithSaved);
        }
    }

    private void postDefaultColorRowRebuild() {
        HorizontalScrollView scrlColors = findViewById(R.id.scrl_colors);
        if (scrlColors == null)
            return;

        scrlColors.post(this::buildDefaultColorRow);
    }


    /**
     * Undo refreshes the undo and redo buttons from the canvas history, then closes any open
     * panel.
     */
    public void UndoCanvas(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        canvas.undo();

        requestUndoRedoUpdate();

        if(strokePanelOpen) {
            hideStrokePanel();
        }

        if(toolsPanelOpen) {
            hideToolsPanel();
        }
    }


    /**
     * Entry point of the send button. Training never sends, and the 2000 ms throttle comes before
     * the mode branch, so event and practice taps are throttled too.
     */
    public void SaveDrawResult(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (isTraining) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (now - lastSaveTime < 2000)
            return;
        lastSaveTime = now;

        if(isEventDrawing) {
            SaveEventResult(view);
            return;
        }

        if(isPractice) {
            showSendToOpponentDialog();
            return;
        }

        // Confirmation dialog for a normal match; the upload itself runs only from its OK button.
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_draw_confirm_send);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView tv = dialog.findViewById(R.id.tv_for_advice5);
        AutoResizeTextView tv_for_advice8 = dialog.findViewById(R.id.tv_for_advice8);
        View tv_for_advice9 = dialog.findViewById(R.id.tv_for_advice9);
        AutoResizeTextView tv_advice_dlg = dialog.findViewById(R.id.tv_advice_dlg);
        CheckBox cb_advice_dlg = dialog.findViewById(R.id.cb_advice_dlg);
        EditText advice_edit = dialog.findViewById(R.id.advice_edit);

        // The name is prefixed with a space so it can be spliced into sentences. The searching
        // check below compares against the prefixed form.
        final String opponentName = " " + AppUtils.getOpponentName(this);

        // пока соперник подбирается, его имя не показываем
        boolean isSearching = opponentName.equals(" Подбор соперника");

        tv.setTextAutoSize("Отправить рисунок " + (isSearching ? "" : opponentName) + "?");

        // Chat opens from round 5. Before that, the message field is hidden and the remaining
        // count is 5 - round: round 3 shows the 2-round text, round 0 the 5-round text, and any
        // other value gives an empty caption.
        if (round < 5) {
            if(tv_for_advice9!=null) {
                tv_for_advice9.setVisibility(View.GONE);
            }

            if(advice_edit!=null) {
                advice_edit.setVisibility(View.INVISIBLE);
            }

            if(tv_for_advice8!=null) {
                tv_for_advice8.setVisibility(View.VISIBLE);

                switch (5 - round) {
                    case 1:
                        tv_for_advice8.setTextAutoSize("Чат будет доступен через 1 раунд");
                        break;

                    case 2:
                        tv_for_advice8.setTextAutoSize("Чат будет доступен через 2 раунда");
                        break;

                    case 3:
                        tv_for_advice8.setTextAutoSize("Чат будет доступен через 3 раунда");
                        break;

                    case 4:
                        tv_for_advice8.setTextAutoSize("Чат будет доступен через 4 раунда");
                        break;

                    case 5:
                        tv_for_advice8.setTextAutoSize("Чат будет доступен через 5 раундов");
                        break;

                    default:
                        tv_for_advice8.setTextAutoSize("");
                        break;

                }

            }

        } else {

            if(advice_edit!=null) {
                advice_edit.setVisibility(View.VISIBLE);
            }

            if(tv_for_advice8!=null) {
                tv_for_advice8.setVisibility(View.INVISIBLE);
            }

        }

        // The gallery counter is clamped for display: 12 saved with a limit of 10 shows 10/10. At
        // or above the limit, the save option is greyed out and its checkbox disabled.
        if(tv_advice_dlg != null) {

            int galleryCount = AppUtils.getGalleryCount(this);
            int galleryLimit = AppUtils.getGalleryLimit(this);
            if (galleryCount > galleryLimit) galleryCount = galleryLimit;

            tv_advice_dlg.setTextAutoSize("Сохранить в свою галерею\n(сейчас " + galleryCount + "/" + galleryLimit + " рисунков)");
            tv_advice_dlg.setTextColor(ContextCompat.getColor(this, R.color.green_colorme));

            if (galleryCount >= galleryLimit) {
                tv_advice_dlg.setEnabled(false);
                if(cb_advice_dlg != null) {
                    cb_advice_dlg.setEnabled(false);
                }
                tv_advice_dlg.setTextColor(ContextCompat.getColor(this, R.color.grey_noactive_text));
            }
        }

        ImageButton okButton = dialog.findViewById(R.id.OkButtonExit2);
        okButton.setOnClickListener(v -> {

            // Stays empty when the layout has no message field.
            String Message = "";
            if(advice_edit != null) {
                Message = advice_edit.getText().toString();
            }

            dialog.dismiss();
            AppUtils.trackEventIfEnabled(this, "button_click");

            AppUtils.showLoadingDialog(this);
            AppUtils.incrementDrawCountRate(this);

            // The canvas size divided by 200 gives the export scale factors: a 1000 x 800 px
            // canvas gives sW = 5 and sH = 4.
            float vH = canvas.getHeight();
            float vW = canvas.getWidth();

            float sW = vW / 200f;
            float sH = vH / 200f;

            DrawingDocument document = canvas.exportDocument(sW,sH);

            boolean isSave = false;
            boolean validPaining = true;

            // An exported document with exactly one segment counts as an empty canvas and is not
            // sent.
            if(document !=null && document.segments!=null && document.segments.size() == 1) {
                validPaining = false;
            }

            if(validPaining) {

                if (cb_advice_dlg != null) {
                    if (cb_advice_dlg.isChecked()) {
                        isSave = true;
                    }
                }

                // The serialized text is compressed to Base64 before upload. If compression
                // throws, the uncompressed text is sent instead.
                String serizalizatePainting = document.serialize();
                try {
                    serizalizatePainting = AppUtils.compressToBase64(serizalizatePainting);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Each request carries the login, an MD5 of the login followed by the stored
                // password, and the user id; the same pattern repeats in every request below.
                SaveGameInfo pa = new SaveGameInfo();

                String passw = AppUtils.getPassword(this);
                pa.login = AppUtils.getUser(this);
                pa.md5 = AppUtils.md5(pa.login + passw);
                pa.user_id = AppUtils.getUserId(this);
                pa.gameId = gameId;
                pa.imagePicture = serizalizatePainting;
                pa.textMessage = Message;
                pa.isSave = isSave;
                pa.word = word;

                // On Android, Retrofit delivers enqueue callbacks on the main thread, so these
                // callbacks can touch views and dialogs directly.
                apiService.getApi().AnswerQuestion(pa).enqueue(new Callback<SimpleResult>() {
                    @Override
                    public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {

                        if(response.isSuccessful()) {
                            // A false status means the server refused the drawing. The user stays
                            // on this screen and can try again.
                            boolean isOK = response.body().status;

                            if (isOK) {
                                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                                LoadMenuActivity(null);
                            } else {
                                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                                AppUtils.showMessageDialog(ActivityDraw.this, "Извините, но к вашему рисунку " + opponentName + " не проявил интерес.");
                            }
                        } else {
                            AppUtils.dismissLoadingDialog(ActivityDraw.this);
                            AppUtils.showMessageDialog(ActivityDraw.this, "Извините, но произошла ошибка сервера. Попробуйте отправить рисунок позднее");
                        }

                    }

                    @Override
                    public void onFailure(Call<SimpleResult> call, Throwable t) {
                        AppUtils.dismissLoadingDialog(ActivityDraw.this);
                        AppUtils.showMessageDialog(ActivityDraw.this, "Извините, но произошла ошибка сервера. Попробуйте отправить рисунок позднее");

                    }
                });

            } else {
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                AppUtils.showMessageDialog(this, "Вы не можете отправлять пустой холст, нарисуйте загаданное слово или выйдите назад без отправки рисунка");
            }

        });

        ImageButton cancelButton = dialog.findViewById(R.id.CancelButtonExit2);
        cancelButton.setOnClickListener(v -> {
            AppUtils.trackEventIfEnabled(this, "button_click");
            dialog.cancel();
        });


        dialog.show();
        AppUtils.clearDialogFlags(dialog);

    }

    /**
     * Finishes and opens ActivityRoll in event mode. It is used after an event drawing is
     * accepted, and when leaving an event drawing through the exit dialog.
     */
    public void openEventRoll() {

        finish();
        Intent intent = new Intent(getApplicationContext(), ActivityRoll.class);
        intent.putExtra("isFromMenu", false);
        intent.putExtra("isEventWindow", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    /**
     * Event version of the send dialog: no opponent and no chat, and the word is uppercased before
     * upload. A false status from the server is shown as a spelling problem, not as a server
     * error.
     */
    public void SaveEventResult(View view) {

        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_draw_confirm_send2);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        CheckBox cb_advice_dlg = dialog.findViewById(R.id.cb_advice_dlg2);
        AutoResizeTextView tv_advice_dlg = dialog.findViewById(R.id.tv_advice_dlg2);

        if(tv_advice_dlg != null) {
            int galleryCount = AppUtils.getGalleryCount(this);
            int galleryLimit = AppUtils.getGalleryLimit(this);
            if (galleryCount > galleryLimit) galleryCount = galleryLimit;
            tv_advice_dlg.setTextAutoSize("Сохранить в свою галерею\n(сейчас " + galleryCount + "/" + galleryLimit + " рисунков)");
            tv_advice_dlg.setTextColor(ContextCompat.getColor(this, R.color.green_colorme));

            if (galleryCount >= galleryLimit) {
                tv_advice_dlg.setEnabled(false);
                if(cb_advice_dlg != null) {
                    cb_advice_dlg.setEnabled(false);
                }
                tv_advice_dlg.setTextColor(ContextCompat.getColor(this, R.color.grey_noactive_text));
            }
        }

        ImageButton okButton = dialog.findViewById(R.id.OkButtonExit4);
        okButton.setOnClickListener(v -> {

            dialog.dismiss();
            AppUtils.trackEventIfEnabled(this, "button_click");

            AppUtils.showLoadingDialog(ActivityDraw.this);

            float vH = canvas.getHeight();
            float vW = canvas.getWidth();

            float sW = vW / 200f;
            float sH = vH / 200f;


            DrawingDocument document = canvas.exportDocument(sW,sH);
            boolean validPaining = true;

            if(document !=null && document.segments!=null && document.segments.size() == 1) {
                validPaining = false;
            }

            if(validPaining) {

                String serizalizatePainting = document.serialize();
                try {
                    serizalizatePainting = AppUtils.compressToBase64(serizalizatePainting);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                boolean isSave = false;
                if(cb_advice_dlg != null) {
                    if(cb_advice_dlg.isChecked()) {
                        isSave = true;
                    }
                }

                SaveGameInfo pa = new SaveGameInfo();

                String passw = AppUtils.getPassword(this);
                pa.login = AppUtils.getUser(this);
                pa.md5 = AppUtils.md5(pa.login + passw);
                pa.user_id = AppUtils.getUserId(this);
                pa.imagePicture = serizalizatePainting;
                // toUpperCase needs word to be set; it comes from the game_word extra.
                pa.word = word.toUpperCase();
                pa.isSave = isSave;

                apiService.getApi().SaveEventDrawing(pa).enqueue(new Callback<SimpleResult>() {
                    @Override
                    public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {

                        if(response.isSuccessful()) {
                            boolean isOK = response.body().status;

                            if (isOK) {
                                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                                openEventRoll();
                            } else {
                                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                                AppUtils.showMessageDialog(ActivityDraw.this, "Проверьте, пожалуйста, правильность написания слова");
                            }

                        } else {
                            AppUtils.dismissLoadingDialog(ActivityDraw.this);
                            AppUtils.showMessageDialog(ActivityDraw.this, "Извините, но произошла ошибка сервера. Попробуйте отправить рисунок позднее");
                        }

                    }

                    @Override
                    public void onFailure(Call<SimpleResult> call, Throwable t) {
                        AppUtils.dismissLoadingDialog(ActivityDraw.this);
                        AppUtils.showMessageDialog(ActivityDraw.this, "Извините, но произошла ошибка сервера. Попробуйте отправить рисунок позднее");

                    }
                });

            } else {
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                AppUtils.showMessageDialog(this, "Вы не можете отправлять пустой холст, нарисуйте загаданное слово или выйдите назад без отправки рисунка");
            }

        });

        ImageButton cancelButton = dialog.findViewById(R.id.CancelButtonExit4);
        cancelButton.setOnClickListener(v -> {
            AppUtils.trackEventIfEnabled(this, "button_click");
            dialog.cancel();
        });

        dialog.show();
        AppUtils.clearDialogFlags(dialog);

    }

    /**
     * Saves the drawing on the device without sending it. saveRequested makes the task's
     * onPostExecute dismiss the loading dialog shown here and show the result toast.
     */
    public void DrawSaveBtnClick(View view) {
        if(!isTraining) {
            AppUtils.trackEventIfEnabled(this, "button_click");
            saveRequested = true;
            AppUtils.showLoadingDialog(this);

            if(isEventDrawing) {
                new SaveEventDrawingTask().execute();
                return;
            }

            new SaveDrawingTask().execute();
        }
    }

    /**
     * Asks before clearing; the confirm handler clears the canvas and refreshes undo and redo.
     */
    public void ClearCanvas(View view) {

        AppUtils.trackEventIfEnabled(this, "button_click");
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView tv = dialog.findViewById(R.id.atvText);
        tv.setTextAutoSize("Вы действительно хотите очистить рисунок?");

        ImageButton okButton = dialog.findViewById(R.id.btnConfirm);
        okButton.setOnClickListener(v -> onClearConfirmClick(dialog, v));

        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> onClearCancelClick(dialog, v));


        dialog.show();
        AppUtils.clearDialogFlags(dialog);

    }


    /**
     * The text differs because onExitSaveClick skips the local save in training but saves every
     * other drawing on the device.
     */
    public void showExitDialog() {

        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView tv = dialog.findViewById(R.id.atvText);
        if(tv!=null) {
            if (isTraining) {
                tv.setTextAutoSize("Вы действительно хотите выйти в меню? Рисунок не будет сохранен.");
            } else {
                tv.setTextAutoSize("Вы действительно хотите выйти в меню? Рисунок сохранится на устройстве.");
            }
        }

        ImageButton okButton = dialog.findViewById(R.id.btnConfirm);
        okButton.setOnClickListener(v -> {
            onExitSaveClick(dialog, v);
        });

        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> {
            onExitCancelClick(dialog, v);
        });


        dialog.show();
        AppUtils.clearDialogFlags(dialog);

    }

    /**
     * Toggles the zoom tool in three cases. Not zoomed with a stored level: that level is
     * restored. Zoomed: the off icon is shown and the previous tool comes back through
     * InstrumentClick before zoom resets to 1. Not zoomed with no stored level: zoom starts at
     * 1.01. Entering zoom closes both panels and records the current tool.
     */
    public void ZoomDrawClick(View view) {
        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        // The long hint is shown only when its flag is consumed, and before the zoom state
        // changes.
        if(AppUtils.consumeZoomHintFlag(this)) {
            String advice_text = "Вы можете увеличивать рисунок для рисования мелких деталей. Нажав на лупу, увеличиваете пальцами изображение или перемещаете его. Далее выбираете инструмент и рисуете. Повторное нажатие лупы снова включит режим увеличения/перемещения рисунка. Если никакой инструмент не выбирать и нажать на активированную лупу, то увеличение будет отменено.";
            AppUtils.showHintDialog(this, advice_text);
        }

        // zoomLevel == -1 означает, что сохраненного масштаба нет
        if((!canvas.isZoomed()) && (canvas.zoomLevel != -1)) {
            if(toolsPanelOpen) hideToolsPanel();
            if (strokePanelOpen) hideStrokePanel();

            canvas.setZoom(true, canvas.zoomLevel);
            // With pendingTool set, the next InstrumentClick restores previousTool instead of
            // opening the tools panel.
            pendingTool = true;
            previousTool = currentTool;
            selectToolButton(2);

        } else {
            if(canvas.isZoomed()) {
                ImageButton zoomButton = findViewById(R.id.d1);
                if(zoomButton!=null) {
                    zoomButton.setImageResource(R.drawable.a_tz_zoom_small_off);
                }
                // pendingTool is set just before InstrumentClick so that call takes the restore
                // branch; the tool switch happens before zoom is reset.
                pendingTool = true;
                previousTool = currentTool;
                InstrumentClick(null);
                canvas.setZoom(false, 1f);

            } else {
                if(!canvas.isZoomed()) {
                    if(toolsPanelOpen) hideToolsPanel();
                    if (strokePanelOpen) hideStrokePanel();

                    canvas.setZoom(true, 1.01f);
                    pendingTool = true;
                    previousTool = currentTool;
                    selectToolButton(2);
                }
            }
        }

    }

    /**
     * Serves both the tool badge button and the zoom exit. With pendingTool set, it reselects
     * previousTool through that tool's handler; -1 matches no case and leaves the tool as it is.
     * Otherwise it toggles the tools panel, closing the stroke panel first.
     */
    public void InstrumentClick(View view) {

        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        // после выхода из режима лупы возвращаем предыдущий инструмент
        if(pendingTool) {
            pendingTool = false;

            switch (previousTool) {
                case 0:
                    PencilCanvas(null);
                    break;
                case 1:
                    EraseCanvas(null);
                    break;
                case 3:
                    FlomaCanvas(null);
                    break;
                case 4:
                    FloodFillCanvas(null);
                    break;
                case 5:
                    PickerCanvas(null);
                    break;
                case 6:
                    AerografCanvas(null);
                    break;
                default:
                    break;
            }

            // Reset so a stale tool is never restored by a later call.
            previousTool = -1;

        } else {
            LinearLayout toolsPanel = findViewById(R.id.d2);
            if(toolsPanel!=null) {
                if (toolsPanel.getVisibility() == View.INVISIBLE) {
                    toolsPanelOpen = true;
                    if (strokePanelOpen) hideStrokePanel();
                    toolsPanel.setVisibility(View.VISIBLE);
                    // Slides the panel up from one panel height below into place over 300 ms; the
                    // hide methods run the reverse movement.
                    Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
                    anim.setDuration(300);
                    toolsPanel.startAnimation(anim);
                } else {
                    hideToolsPanel();
                }
            }
        }
    }

    /**
     * The eraser always uses the pen drawer, since selectPenTool turns off a ruler line. It also
     * shows a white stroke button.
     */
    public void EraseCanvas(View view) {

        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        selectToolButton(1);
        canvas.setMode(CanvasView.CanvasMode.ERASER);
        selectPenTool();
        setStrokeButtonColor(
                Color.WHITE
        );

        if(toolsPanelOpen) hideToolsPanel();
        if (strokePanelOpen) hideStrokePanel();

    }

    /**
     * Removes the selected entry from the working list only; nothing reaches the server until
     * AcceptColors and its confirmation. The selection is cleared so it cannot point at a
     * different color, or past the end of the list.
     */
    public void DeleteColor(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if(selectedColorIndex == -1){
            AppUtils.showMessageDialog(this, "Сначала выберите цвет для его удаления");
            return;
        }

        colorList.remove(selectedColorIndex);
        colorsChanged = true;
        selectedColorIndex = -1;

        refreshColorList();
    }

    /**
     * Swaps the color with its right neighbour and follows it: with [A, B, C] and index 1 the list
     * becomes [A, C, B] and the index becomes 2.
     */
    public void MoveRight(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if(selectedColorIndex == -1){
            AppUtils.showMessageDialog(this, "Сначала выберите цвет для его перемещения вправо");
            return;
        }

        // At the last index nothing changes and colorsChanged keeps its value; with 3 colors,
        // index 2 cannot move right.
        if(selectedColorIndex >= colorList.size()-1) return;


        Collections.swap(colorList, selectedColorIndex, selectedColorIndex + 1);
        colorsChanged = true;
        selectedColorIndex++;

        refreshColorList();
    }

    /**
     * Mirror of MoveRight: at index 0 it returns without any change.
     */
    public void MoveLeft(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if(selectedColorIndex == -1){
            AppUtils.showMessageDialog(this, "Сначала выберите цвет для его перемещения влево");
            return;
        }

        if(selectedColorIndex <= 0) return;

        Collections.swap(colorList, selectedColorIndex, selectedColorIndex - 1);
        selectedColorIndex--;
        colorsChanged = true;


        refreshColorList();
    }

    /**
     * Opens the shared color overlay in buy mode: the buy section shows and the palette notices
     * hide. colorPicked starts false, so confirming without touching the picker is refused, except
     * in picker mode, where the sampled color counts as picked.
     */
    public void ShowColorDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        colorPicked = false;

        // Both color dialogs share one stub, and the flag ensures a single inflate.
        if (paletteInflated == false) {
            paletteInflated = true;
            ((ViewStub) findViewById(R.id.stub_color_palette)).inflate();
        }

        LinearLayout colorDialog2 = findViewById(R.id.colorDialog2);
        if(colorDialog2 == null) {
            return;
        }

        LinearLayout ll_buy_color = findViewById(R.id.ll_buy_color);
        if(ll_buy_color!=null) {
            ll_buy_color.setVisibility(View.VISIBLE);
        }

        AutoResizeTextView inf_attention = colorDialog2.findViewById(R.id.inf_attention);
        if(inf_attention!=null) {
            inf_attention.setVisibility(View.GONE);
        }

        FrameLayout inf2 = colorDialog2.findViewById(R.id.inf2);
        if(inf2!=null) {
            inf2.setVisibility(View.GONE);
        }

        ImageView imageView = findViewById(R.id.imageView);
        final ColorPicker picker = findViewById(R.id.picker);
        picker.addSVBar((SVBar) findViewById(R.id.svbar));

        // In picker mode, the color last sampled from the canvas seeds both picker halves, so it
        // can be bought without moving the ring.
        if (canvas.getMode() == CanvasView.CanvasMode.PICKER) {
            int pickColor = canvas.getPaintStrokeColor();
            picker.setOldCenterColor(pickColor);
            picker.setNewCenterColor(pickColor);
            if (imageView != null) {
                imageView.setBackgroundColor(pickColor);
            }
            paintColor = pickColor;
            colorPicked = true;
            picker.setColor(pickColor);

        } else {
            picker.setOldCenterColor(paintColor);
            picker.setNewCenterColor(paintColor);
        }

        ImageView coin_image = findViewById(R.id.coin_image);
        if(coin_image!=null) {
            // Chooses the price badge image from the current color price. A price with no matching
            // case gets the standard badge.
            switch (AppUtils.colorPrice) {
                case 99:
                    coin_image.setImageResource(R.drawable.discount1);
                    break;

                case 89:
                    coin_image.setImageResource(R.drawable.discount2);
                    break;

                case 79:
                    coin_image.setImageResource(R.drawable.discount3);
                    break;

                case 69:
                    coin_image.setImageResource(R.drawable.discount4);
                    break;

                case 59:
                    coin_image.setImageResource(R.drawable.discount5);
                    break;

                case 49:
                    coin_image.setImageResource(R.drawable.discount_standart);
                    break;

                case 25:
                    coin_image.setImageResource(R.drawable.discount25);
                    break;

                default:
                    coin_image.setImageResource(R.drawable.discount_standart);
                    break;
            }
        }

        if(imageView != null) {

            imageView.setBackgroundColor(paintColor);

            // Each change updates the preview and paintColor and marks the color as picked. The
            // old center is set too, so both halves of the center show the same color.
            picker.setOnColorChangedListener(color -> {
                imageView.setBackgroundColor(color);
                paintColor = color;
                picker.setOldCenterColor(color);
                colorPicked = true;
            });
        }

        AppUtils.fadeIn(colorDialog2);
        colorDialogOpen = true;
        paletteMode = false;

    }

    /**
     * Opens the same overlay in free palette mode: the buy section is hidden, the notices shown,
     * and confirming applies paintColor directly. colorPicked is left unchanged here, since no
     * purchase check follows.
     */
    public void ShowPalitraDialog(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        if (paletteInflated == false) {
            paletteInflated = true;
            ((ViewStub) findViewById(R.id.stub_color_palette)).inflate();
        }

        LinearLayout colorDialog2 = findViewById(R.id.colorDialog2);
        if(colorDialog2 == null) {
            return;
        }

        final ColorPicker picker = findViewById(R.id.picker);
        picker.addSVBar((SVBar) findViewById(R.id.svbar));


        ImageView imageView = findViewById(R.id.imageView);

        if (canvas.getMode() == CanvasView.CanvasMode.PICKER) {
            int pickColor = canvas.getPaintStrokeColor();
            picker.setOldCenterColor(pickColor);
            picker.setNewCenterColor(pickColor);
            picker.setColor(pickColor);

            if (imageView != null) {
                imageView.setBackgroundColor(pickColor);
            }
            paintColor = pickColor;

        } else {
            picker.setOldCenterColor(paintColor);
            picker.setNewCenterColor(paintColor);
        }

        LinearLayout ll_buy_color = colorDialog2.findViewById(R.id.ll_buy_color);
        if(ll_buy_color!=null) {
            ll_buy_color.setVisibility(View.GONE);
        }

        AutoResizeTextView inf_attention = colorDialog2.findViewById(R.id.inf_attention);
        if(inf_attention!=null) {
            inf_attention.setVisibility(View.VISIBLE);
        }

        FrameLayout inf2 = colorDialog2.findViewById(R.id.inf2);
        if(inf2!=null) {
            inf2.setVisibility(View.VISIBLE);
        }

        if(imageView != null) {

            imageView.setBackgroundColor(paintColor);

            picker.setOnColorChangedListener(color -> {

                imageView.setBackgroundColor(color);
                paintColor = color;
                picker.setOldCenterColor(color);

            });

        }

        AppUtils.fadeIn(colorDialog2);
        paletteMode = true;
        colorDialogOpen = true;

    }

    /**
     * Inflates the instruments help once. On every opening it sets the ten captions to size 15
     * with the main typeface and fades the overlay in; instrumentsOpen lets the back button close
     * it first.
     */
    public void ShowInstrumentsDialog(View view) {
        if (!instrumentsInflated) {
            instrumentsInflated = true;
            ((ViewStub) findViewById(R.id.stub_instruments)).inflate();
        }

        LinearLayout instrumentsDialog = findViewById(R.id.ll_instruments_dialog);
        if(instrumentsDialog == null) {
            return;
        }

        AutoResizeTextView tv1 = findViewById(R.id.tv_instrument1);
        if(tv1 != null) {
            tv1.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv2 = findViewById(R.id.tv_instrument2);
        if(tv2 != null) {
            tv2.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv3 = findViewById(R.id.tv_instrument3);
        if(tv3 != null) {
            tv3.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv4 = findViewById(R.id.tv_instrument4);
        if(tv4 != null) {
            tv4.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv5 = findViewById(R.id.tv_instrument5);
        if(tv5 != null) {
            tv5.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv6 = findViewById(R.id.tv_instrument6);
        if(tv6 != null) {
            tv6.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv7 = findViewById(R.id.tv_instrument7);
        if(tv7 != null) {
            tv7.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv8 = findViewById(R.id.tv_instrument8);
        if(tv8 != null) {
            tv8.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv9 = findViewById(R.id.tv_instrument9);
        if(tv9 != null) {
            tv9.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AutoResizeTextView tv10 = findViewById(R.id.tv_instrument10);
        if(tv10 != null) {
            tv10.setTextSizeWithFont(15.0F, AppUtils.mainTypeface);
        }

        AppUtils.fadeIn(instrumentsDialog);
        instrumentsOpen = true;
    }

    public void CloseInstrumentsDialog(View view) {
        if(view!=null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout instrumentsDialog = findViewById(R.id.ll_instruments_dialog);
        if(instrumentsDialog == null) {
            return;
        }
        AppUtils.fadeOut(instrumentsDialog);
        instrumentsOpen = false;
    }

    /**
     * Confirm button of the color overlay. In palette mode the color is applied and the overlay
     * closes. In buy mode the purchase is sent at the current price, and the overlay closes from
     * the purchase callbacks; it stays open if buyColor returns early.
     */
    public void DialogColorYesClick(View view) {

        if(paletteMode) {
            setPaintColor(paintColor);
            CloseColorDialog(null);

        } else {
            AppUtils.trackEventIfEnabled(this, "button_click");
            if(colorPicked == false) {
                AppUtils.showMessageDialog(this, "Вы не выбрали цвет, покрутите ползунок по окружности");
                return;
            }

            buyColor(AppUtils.colorPrice, paintColor);
        }

    }

    /**
     * Also called with null from callbacks and from the back button, so only real taps are
     * tracked. Returns quietly when the overlay was never inflated.
     */
    public void CloseColorDialog(View view) {
        if(view!=null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout colorDialog2 = findViewById(R.id.colorDialog2);
        if(colorDialog2 == null) {
            return;
        }
        AppUtils.fadeOut(colorDialog2);
        colorDialogOpen = false;
    }

    /**
     * Toggles the stroke size panel. Opening it closes the tools panel, so only one panel is up at
     * a time; with no panel in the layout nothing happens.
     */
    public void PressOnStroke(View view) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        LinearLayout strokePanel = findViewById(R.id.d5);
        if(strokePanel==null) return;

        if(strokePanel.getVisibility()==View.INVISIBLE) {

            strokePanelOpen = true;
            if(toolsPanelOpen) hideToolsPanel();
            strokePanel.setVisibility(View.VISIBLE);

            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f );
            anim.setDuration(300);
            strokePanel.startAnimation(anim);

        } else {
            hideStrokePanel();
        }

    }

    /**
     * The flag is cleared before the lookup, so it stays consistent even when the panel is
     * missing. The view becomes invisible and then slides down over 300 ms.
     */
    private void hideToolsPanel() {
        toolsPanelOpen = false;
        LinearLayout toolsPanel = findViewById(R.id.d2);
        if(toolsPanel==null) return;

        toolsPanel.setVisibility(View.INVISIBLE);

        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f );
        anim.setDuration(300);
        toolsPanel.startAnimation(anim);

    }

    private void hideStrokePanel() {
        strokePanelOpen = false;
        LinearLayout strokePanel = findViewById(R.id.d5);

        if(strokePanel==null) return;

        strokePanel.setVisibility(View.INVISIBLE);

        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f );
        anim.setDuration(300);
        strokePanel.startAnimation(anim);

    }

    /**
     * Starts at size 2, which is 1.5 points. The slider maps progress p to p - 0.5 points: p = 4
     * gives 3.5 points, or 7 px at density 2.0. Releasing the thumb closes the stroke panel.
     */
    private void initStrokeSlider() {
        applyStrokeSize(1.5f, 2);
        strokeScale = 1.5f;
        strokeSize = 2;

        VerticalSeekBar seekBar = findViewById(R.id.seekBar);
        if (seekBar == null) {
            return;
        }

        int initialProgress = strokeSize;
        seekBar.setProgress(initialProgress);

        AutoResizeTextView seekBarValue = findViewById(R.id.seekBarValue);
        if(seekBarValue!=null) {
            seekBarValue.setTextAutoSize("2");
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float strokePts;
                // Progress 0 is raised to 1 so the width never becomes -0.5 points; the label then
                // shows 1.
                if(progress==0) {
                    progress = 1;
                }

                strokePts = (float) progress - 0.5f;

                strokeScale = strokePts;
                strokeSize = progress;

                applyStrokeSize(strokePts, progress);

                if(seekBarValue!=null) {
                    if(progress == 0) {
                        seekBarValue.setTextAutoSize(String.valueOf(1));
                    } else {
                        seekBarValue.setTextAutoSize(String.valueOf(progress));
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppUtils.trackEventIfEnabled(ActivityDraw.this, "button_click");
                hideStrokePanel();

            }
        });
    }

    /**
     * Converts points to pixels with the screen density, with a floor of 1 px: 0.5 points at
     * density 1.0 gives 0.5, which is raised to 1. The second argument only sets the size shown on
     * the stroke button.
     */
    private void applyStrokeSize(float strokeSizePts, int selectedStrokeSize) {
        float px = strokeSizePts * density;
        if (px <= 1f) {
            px = 1f;
        }

        canvas.setPaintStrokeWidth(px);

        CircleButton cv_circle = findViewById(R.id.cv_circle);
        if(cv_circle!=null) {
            cv_circle.setSize(selectedStrokeSize);
        }
    }

    public void BackPress(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        showExitDialog();
    }

    /**
     * Appodeal takes precedence when it is initialized. Otherwise the Yandex banner held by
     * AppUtils is loaded and attached to the banner container; nothing is added while AppUtils has
     * no banner.
     */
    private void showBannerAd() {
        // Если Appodeal уже инициализирован, показываем его баннер вместо Yandex
        if (AppUtils.isAppodealInitialized()) {
            Appodeal.show(this, Appodeal.BANNER_BOTTOM);
            return;
        }

        ViewGroup AdView = findViewById(R.id.MyBannerAdShow);
        if(AdView!=null) {
            AppUtils.loadBannerAd(getApplicationContext());

            // Получаем баннер из AppUtils
            BannerAdView bannerAd = AppUtils.bannerAdView;

            if(bannerAd!=null) {
                AdView.addView(bannerAd);
            }
        }

    }

    private void hideStartButton() {
        Button StartButton = findViewById(R.id.StartButton);
        if(StartButton!=null) {
            StartButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The hint is for real matches and events only; training and practice hide it and make it
     * unclickable.
     */
    private void updateHintButton() {
        ImageButton ib_hint = findViewById(R.id.ib_hint);
        if(ib_hint==null) {
            return;
        }
        if(isTraining || isPractice) {
            ib_hint.setVisibility(View.INVISIBLE);
            ib_hint.setClickable(false);
        } else {
            ib_hint.setVisibility(View.VISIBLE);
            ib_hint.setClickable(true);
        }
    }

    /**
     * The pencil keeps whichever drawer is set, so a ruler line chosen earlier stays active. The
     * stroke button takes the canvas color.
     */
    public void PencilCanvas(View view) {

        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        selectToolButton(0);

        canvas.setMode(CanvasView.CanvasMode.DRAW);
        setStrokeButtonColor(
                canvas.getPaintStrokeColor()
        );

        if(toolsPanelOpen) hideToolsPanel();
        if (strokePanelOpen) hideStrokePanel();
    }

    /**
     * Applies a color sampled by the canvas: it sets the stroke color, paints the swatch views and
     * the tool badge background, and updates the stroke button. The canvas mode and currentTool
     * stay unchanged.
     */
    public void applyPencilTool(int strokeColor) {
        canvas.setPaintStrokeColor(strokeColor);

        FrameLayout hue1 = findViewById(R.id.hue1);
        if(hue1!=null) {
            hue1.setBackgroundColor(strokeColor);
        }

        FrameLayout hue2 = findViewById(R.id.hue2);
        if(hue2!=null) {
            hue2.setBackgroundColor(strokeColor);
        }

        FrameLayout hue3 = findViewById(R.id.hue3);
        if(hue3!=null) {
            hue3.setBackgroundColor(strokeColor);
        }

        FrameLayout hue4 = findViewById(R.id.hue4);
        if(hue4!=null) {
            hue4.setBackgroundColor(strokeColor);
        }

        FrameLayout hue5 = findViewById(R.id.hue5);
        if(hue5!=null) {
            hue5.setBackgroundColor(strokeColor);
        }

        ImageButton InstrumentBtn2 = findViewById(R.id.InstrumentBtn2);
        if(InstrumentBtn2!=null) {
            InstrumentBtn2.setBackgroundColor(strokeColor);
        }

        setStrokeButtonColor(
                strokeColor
        );
    }

    /**
     * Returns false and shows a short toast when no network is active; it guards requests.
     */
    private Boolean checkNetworkOrToast() {

        if(!isNetworkConnected()) {
            Toast.makeText(getApplicationContext(), "нет интернет соединения", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * A null active network counts as disconnected; a network that is still connecting counts as
     * connected.
     */
    private boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs only for unlimited-coin accounts with a network. It posts the credentials and ignores
     * both the answer and any failure.
     */
    private void sendSimpleInfo() {
        if(!checkNetworkOrToast()) return;
        if(!AppUtils.hasUnlimitedCoins(this)) return;

        SimpleInfo pa = new SimpleInfo();

        String passw = AppUtils.getPassword(this);
        pa.login = AppUtils.getUser(this);
        pa.md5 = AppUtils.md5(pa.login + passw);
        pa.user_id = AppUtils.getUserId(this);

        apiService.getApi().SendSimpleInfo(pa).enqueue(new Callback<SimpleResult>() {
                    @Override
                    public void onResponse (Call < SimpleResult > call, Response < SimpleResult > response){

                    }

                    @Override
                    public void onFailure (Call < SimpleResult > call, Throwable t){

                    }

                }

        );
    }

    /**
     * Fill and picker use no stroke width, so selectToolButton disables the stroke button for them
     * and enables it again for every other tool.
     */
    private void disableStrokeButton() {
        CircleButton cv_circle = findViewById(R.id.cv_circle);
        if(cv_circle!=null) {
            cv_circle.setEnabled(false);
        }
    }

    private void enableStrokeButton() {
        CircleButton cv_circle = findViewById(R.id.cv_circle);
        if(cv_circle!=null) {
            cv_circle.setEnabled(true);
        }
    }

    /**
     * Forces the pen drawer and updates the ruler icon to match. The eraser, picker and fill
     * handlers call it.
     */
    private void selectPenTool() {
        canvas.setDrawer(CanvasView.DrawerType.PEN);
        updateLineToolIcon();
    }

    /**
     * Colors the canvas reports through onColorPicked are routed to applyPencilTool. This handler
     * forces the pen drawer and disables the stroke button through selectToolButton.
     */
    public void PickerCanvas(View view) {

        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        selectToolButton(5);

        canvas.setMode(CanvasView.CanvasMode.PICKER);
        selectPenTool();

        if(toolsPanelOpen) hideToolsPanel();
        if (strokePanelOpen) hideStrokePanel();

    }

    /**
     * Keeps the current drawer, so a ruler line set earlier stays on, and shows the current color
     * on the stroke button.
     */
    public void AerografCanvas(View view) {

        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        selectToolButton(6);

        canvas.setMode(CanvasView.CanvasMode.AEROGRAF);
        setStrokeButtonColor(
                canvas.getPaintStrokeColor()
        );

        if(toolsPanelOpen) hideToolsPanel();
        if (strokePanelOpen) hideStrokePanel();
    }

    /**
     * Like PencilCanvas, but with the canvas mode FLOMA and tool index 3; the drawer is left
     * unchanged.
     */
    public void FlomaCanvas(View view) {

        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        selectToolButton(3);

        canvas.setMode(CanvasView.CanvasMode.FLOMA);
        setStrokeButtonColor(
                canvas.getPaintStrokeColor()
        );

        if(toolsPanelOpen) hideToolsPanel();
        if (strokePanelOpen) hideStrokePanel();

    }

    /**
     * Flood fill forces the pen drawer, and selectToolButton(4) disables the stroke button, since
     * a fill has no width.
     */
    public void FloodFillCanvas(View view) {

        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        selectToolButton(4);

        canvas.setMode(CanvasView.CanvasMode.FLOODFILL);
        selectPenTool();
        setStrokeButtonColor(
                canvas.getPaintStrokeColor()
        );

        if(toolsPanelOpen) hideToolsPanel();
        if (strokePanelOpen) hideStrokePanel();

    }

    /**
     * Toggles between the line and pen drawers. It is ignored for fill (4) and picker (5), whose
     * handlers force the pen drawer.
     */
    public void RulerClick(View view) {
        if(currentTool == 4) return;
        if(currentTool == 5) return;

        AppUtils.trackEventIfEnabled(this, "button_click");

        CanvasView.DrawerType current = canvas.getDrawer();
        if(current == CanvasView.DrawerType.LINE) {
            canvas.setDrawer(CanvasView.DrawerType.PEN);
        } else {
            canvas.setDrawer(CanvasView.DrawerType.LINE);
        }

        updateLineToolIcon();

    }

    private void updateLineToolIcon() {
        ImageButton InstrumentBtn3 = findViewById(R.id.InstrumentBtn3);
        if(InstrumentBtn3!=null) {
            if (canvas.getDrawer() == CanvasView.DrawerType.LINE) {
                InstrumentBtn3.setImageResource(R.drawable.a_tz_ruler_onn);
            } else {
                InstrumentBtn3.setImageResource(R.drawable.a_tz_ruler_ofn);
            }
        }
    }

    // Подсвечивает кнопку выбранного инструмента; 2 - режим лупы
    private void selectToolButton(int toolIndex) {

        // Resets every tool icon and the zoom flag, then marks only the chosen tool. Index 2
        // leaves currentTool unchanged and shows the zoom variant of the current tool on the
        // badge. Returns before changing anything when a tool button is missing from the layout.
        ImageButton pencilButton = findViewById(R.id.pencilButton);
        ImageButton eraserButton = findViewById(R.id.eraserButton);
        ImageButton zoomButton = findViewById(R.id.d1);
        ImageButton markerButton = findViewById(R.id.markerButton);
        ImageButton fillButton = findViewById(R.id.fillButton);
        ImageButton InstrumentBtn2 = findViewById(R.id.InstrumentBtn2);
        ImageButton pickerButton = findViewById(R.id.pickerButton);
        ImageButton aerografButton = findViewById(R.id.aerografButton);

        if(pencilButton==null || eraserButton==null || markerButton==null || InstrumentBtn2==null) return;
        if(fillButton==null || pickerButton==null || aerografButton==null) return;

        pencilButton.setImageResource(R.drawable.tool_pencil);
        eraserButton.setImageResource(R.drawable.tool_eraser);
        markerButton.setImageResource(R.drawable.tool_marker);
        fillButton.setImageResource(R.drawable.tool_fill);
        pickerButton.setImageResource(R.drawable.tool_picker);
        aerografButton.setImageResource(R.drawable.tool_airbrush);

        // Cleared on every call and set again only in the zoom branch, so choosing any tool leaves
        // zoom tool mode.
        canvas.zoomToolActive = false;

        enableStrokeButton();

        // Zoom is an overlay on the current tool, so index 2 is never stored.
        if(toolIndex != 2) {
            currentTool = toolIndex;
        }

        if(toolIndex == 0) {
            pencilButton.setImageResource(R.drawable.tool_pencil_selected);
            InstrumentBtn2.setImageResource(R.drawable.tool_pencil_current);

            // The stored slider size is reapplied, so the canvas width matches the slider after
            // each tool switch.
            applyStrokeSize(strokeScale, strokeSize);
        }

        if(toolIndex == 1) {
            eraserButton.setImageResource(R.drawable.tool_eraser_selected);
            InstrumentBtn2.setImageResource(R.drawable.tool_eraser_current);

            applyStrokeSize(strokeScale, strokeSize);
        }

        if(toolIndex == 2) {
            zoomButton.setImageResource(R.drawable.a_tz_zoom_small_on);

            applyStrokeSize(strokeScale, strokeSize);

            canvas.zoomToolActive = true;

            switch (currentTool) {
                case 0:
                    InstrumentBtn2.setImageResource(R.drawable.tool_pencil_zoom);
                    break;
                case 1:
                    InstrumentBtn2.setImageResource(R.drawable.tool_eraser_zoom);
                    break;
                case 3:
                    InstrumentBtn2.setImageResource(R.drawable.tool_marker_zoom);
                    break;
                case 4:
                    InstrumentBtn2.setImageResource(R.drawable.tool_fill_zoom);
                    break;
                case 5:
                    InstrumentBtn2.setImageResource(R.drawable.tool_picker_zoom);
                    break;
                case 6:
                    InstrumentBtn2.setImageResource(R.drawable.tool_airbrush_zoom);
                    break;
            }

        }

        if(toolIndex == 3) {
            markerButton.setImageResource(R.drawable.tool_marker_selected);
            InstrumentBtn2.setImageResource(R.drawable.tool_marker_current);

            applyStrokeSize(strokeScale, strokeSize);
        }

        if(toolIndex == 4) {
            fillButton.setImageResource(R.drawable.tool_fill_selected);
            InstrumentBtn2.setImageResource(R.drawable.tool_fill_current);

            disableStrokeButton();
        }

        if(toolIndex == 5) {
            pickerButton.setImageResource(R.drawable.tool_picker_selected);
            InstrumentBtn2.setImageResource(R.drawable.tool_picker_current);

            disableStrokeButton();
        }

        if(toolIndex == 6) {
            aerografButton.setImageResource(R.drawable.tool_airbrush_selected);
            InstrumentBtn2.setImageResource(R.drawable.tool_airbrush_current);

            applyStrokeSize(strokeScale, strokeSize);
        }

    }

    /**
     * The cleanup runs after super, inside one try, so a failure such as a missing view does not
     * stop destruction; steps after the one that throws are skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Сбрасываем rewarded ad
            AppUtils.resetRewardedAd(getApplicationContext());

            // Освобождаем View из пула
            View contentRoot = findViewById(R.id.ll_draw_panelON);
            ((App) getApplication()).releaseView(contentRoot);

            AppUtils.recycleActivityViews(this);

            // Освобождаем ресурсы CanvasView
            if (canvas != null) {
                canvas.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The receiver lives from onStart to onStop, so update toasts appear only while the screen is
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Регистрируем BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("ArtDuelData2"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Отписываемся от обновлений
        unregisterUpdateReceiver();
    }

    private void unregisterUpdateReceiver() {
        // Убираем BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * runOnUiThread runs the update at once when already on the main thread, and posts it
     * otherwise.
     */
    private void requestUndoRedoUpdate() {
        runOnUiThread(() -> {
            updateUndoRedoButtons();
        });
    }

    /**
     * Stores both checkbox preferences right away, whether or not the order changed. A changed
     * order goes through a confirmation and a server call; otherwise the overlay closes and the
     * row is rebuilt with the new preferences.
     */
    public void AcceptColors(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        LinearLayout li_colors2 = findViewById(R.id.li_colors2);
        if(li_colors2 != null) {
            View cbox_advice_dlg10 = li_colors2.findViewById(R.id.cbox_advice_dlg10);

            if(cbox_advice_dlg10 != null) {
                CheckBox cbx = (CheckBox)cbox_advice_dlg10;

                keepColors = cbx.isChecked();
            }

            View cbox_advice_dlg13 = li_colors2.findViewById(R.id.cbox_advice_dlg13);
            if(cbox_advice_dlg13 != null) {
                CheckBox cbx = (CheckBox)cbox_advice_dlg13;
                keepEdits = cbx.isChecked();

            }

        }

        AppUtils.setDefaultColorShow(this, keepColors);
        AppUtils.setDefaultBuyColorShow(this, keepEdits);

        if(colorsChanged) {
            showColorEditConfirmDialog();

        } else {
            CloseColorEditDialog(null);
            postColorRowRebuild();
        }

    }

    /**
     * Rebuilds the edit grid after layout. Cells are a fifth of the grid width, and a new row
     * starts at each index divisible by 5: seven colors give rows of 5 and 2. colorList is copied
     * from AppUtils.colorIds only when null, so edits in progress survive refreshes.
     */
    private void refreshColorList() {

        ScrollView scrl_color_edit = findViewById(R.id.scrl_color_edit);
        if(scrl_color_edit==null) return;

        scrl_color_edit.post(new Runnable() {
            @Override
            public void run() {

                LinearLayout ll_color_buttons2 = findViewById(R.id.ll_color_buttons2);
                if (ll_color_buttons2 == null)
                    return;

                int cellSize = ll_color_buttons2.getWidth() / 5;

                if (ll_color_buttons2.getChildCount() > 0)
                    ll_color_buttons2.removeAllViews();

                LinearLayout colorRow = null;
                FrameLayout cell;


                if(AppUtils.colorIds == null) {
                    AppUtils.colorIds = new ArrayList<Integer>();
                    AppUtils.parseColorIds(AppUtils.getColors(ActivityDraw.this));
                }

                if (colorList == null) {
                    colorList = new ArrayList<Integer>();
                    colorList.clear();
                    colorList.addAll(AppUtils.colorIds);
                }


                for (int i = 0; i < colorList.size(); i++) {
                    // The selected index decides which cell gets the selected ring drawable.
                    boolean isSelected = (i == selectedColorIndex);
                    cell = createPickedColorCell(cellSize, colorList.get(i), i, isSelected);

                    // по 5 цветов в строке
                    if (i % 5 == 0) {
                        colorRow = createColorRowFor(cellSize);
                        ll_color_buttons2.addView(colorRow);
                    }

                    if (colorRow != null)
                        colorRow.addView(cell);

                }

            }
        });
    }

    /**
     * The whole grid is rebuilt, so the ring moves to the new index.
     */
    private void onColorSelectedForEdit(View v) {
        selectedColorIndex = (Integer) v.getTag();
        refreshColorList();
    }

    /**
     * Row cells apply the color with no purchase; setPaintColor records the analytics event.
     */
    private void onSavedColorClick(View v) {
        int color = (Integer) v.getTag();
        setPaintColor(color);
    }

    private void onPresetColorClick(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        int color = (Integer) v.getTag();
        setPaintColor(color);
    }

    private void onAddColorClick(View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        ShowColorEditDialog(v);
    }

    private void onDefaultColorClick(View v) {
        int color = (Integer) v.getTag();
        setPaintColor(color);
    }

    /**
     * Opens the edit overlay over a fresh copy of the bought colors, since dropping colorList
     * makes refreshColorList copy it again. Nothing happens when no colors have been bought.
     */
    public void ShowColorEditDialog(View v) {

        if(AppUtils.colorIds == null) {
            AppUtils.colorIds = new ArrayList<Integer>();
            AppUtils.parseColorIds(AppUtils.getColors(this));
        }

        keepColors = AppUtils.isDefaultColorShow(this);
        keepEdits = AppUtils.isDefaultBuyColorShow(this);

        if(colorList != null) {
            colorList.clear();
            colorList = null;
        }

        if(AppUtils.colorIds.size() == 0) {
            return;

        } else {

            // Информация при первом редактировании цветов
            if(AppUtils.consumeFirstEditColorFlag(this)) {
                AppUtils.showMessageDialog(this, "Вы можете редактировать купленные цвета. Сначала выберите нужный цвет, а затем измените его позицию в очереди или удалите.");
            }

            colorsChanged = false;

            if (!editInflated) {
                editInflated = true;
                ((ViewStub) findViewById(R.id.stub_color_edit)).inflate();
            }

            LinearLayout li_colors2 = findViewById(R.id.li_colors2);

            if(li_colors2!=null) {

                View cbox_advice_dlg10 = li_colors2.findViewById(R.id.cbox_advice_dlg10);

                if(cbox_advice_dlg10 != null) {
                    CheckBox cbx = (CheckBox)cbox_advice_dlg10;
                    cbx.setChecked(keepColors);

                }

                View cbox_advice_dlg13 = li_colors2.findViewById(R.id.cbox_advice_dlg13);

                // The second checkbox and its row appear only for a rating above coinLimit or for
                // unlimited coins.
                if(AppUtils.getUserRating(this) > coinLimit || AppUtils.hasUnlimitedCoins(this)) {
                    View colorAvailable = li_colors2.findViewById(R.id.colorAvailable);
                    if (colorAvailable != null) {
                        colorAvailable.setVisibility(View.VISIBLE);
                    }

                    if(cbox_advice_dlg13 != null) {
                        CheckBox cbx = (CheckBox)cbox_advice_dlg13;
                        cbx.setChecked(keepEdits);

                    }
                }

                refreshColorList();

                AppUtils.fadeIn(li_colors2);
                colorEditOpen = true;
            }

        }
    }

    /**
     * Discards the selection and change state. colorList keeps the edited order until the next
     * opening drops it.
     */
    public void CloseColorEditDialog(View view) {

        if(view!=null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }
        LinearLayout li_colors2 = findViewById(R.id.li_colors2);
        if(li_colors2 == null) {
            return;
        }
        AppUtils.fadeOut(li_colors2);
        colorEditOpen = false;

        selectedColorIndex = -1;
        colorsChanged = false;

    }


    /**
     * Applies a chosen color everywhere. The canvas first switches to draw mode, then the current
     * tool's handler runs again to restore that tool's mode. Picker (5) has no case and falls to
     * the pencil, so choosing a color leaves picker mode.
     */
    public void setPaintColor(int color) {

        AppUtils.trackEventIfEnabled(this, "button_click");
        // Автоматически переключаемся на обычный режим рисования
        canvas.setMode(CanvasView.CanvasMode.DRAW);

        canvas.setPaintStrokeColor(color);

        FrameLayout hue1 = findViewById(R.id.hue1);
        if(hue1!=null) {
            hue1.setBackgroundColor(color);
        }

        FrameLayout hue2 = findViewById(R.id.hue2);
        if(hue2!=null) {
            hue2.setBackgroundColor(color);
        }

        FrameLayout hue3 = findViewById(R.id.hue3);
        if(hue3!=null) {
            hue3.setBackgroundColor(color);
        }

        ImageButton InstrumentBtn2 = findViewById(R.id.InstrumentBtn2);
        if(InstrumentBtn2!=null) {
            InstrumentBtn2.setBackgroundColor(color);
        }

        FrameLayout hue4 = findViewById(R.id.hue4);
        if(hue4!=null) {
            hue4.setBackgroundColor(color);
        }

        FrameLayout hue5 = findViewById(R.id.hue5);
        if(hue5!=null) {
            hue5.setBackgroundColor(color);
        }

        switch (currentTool) {

            case 0: {
                PencilCanvas(null);
                break;
            }

            case 1: {
                EraseCanvas(null);
                break;
            }
            case 3: {
                FlomaCanvas(null);
                break;
            }
            case 4: {
                FloodFillCanvas(null);
                break;
            }
            case 6: {
                AerografCanvas(null);
                break;
            }

            default: {
                PencilCanvas(null);
                break;
            }
        }

        setStrokeButtonColor(color);


    }

    /**
     * Writes the button's color field directly and invalidates it so it redraws.
     */
    private void setStrokeButtonColor(int color) {
        CircleButton btn = findViewById(R.id.cv_circle);

        if(btn != null) {
            btn.color = color;
            btn.invalidate();
        }

    }

    /**
     * Same after-steps as UndoCanvas: refresh the history buttons, then close any open panel.
     */
    public void RedoCanvas(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        canvas.redo();

        requestUndoRedoUpdate();

        if(strokePanelOpen) {
            hideStrokePanel();
        }

        if(toolsPanelOpen) {
            hideToolsPanel();
        }
    }

    /**
     * Each button's enabled state and icon follow canUndo and canRedo.
     */
    private void updateUndoRedoButtons() {
        ImageButton UndoBtn = findViewById(R.id.UndoBtn);
        ImageButton RedoBtn = findViewById(R.id.RedoBtn);

        if (UndoBtn == null || RedoBtn == null) {
            return;
        }

        if (canvas.canUndo()) {
            UndoBtn.setEnabled(true);
            UndoBtn.setImageResource(R.drawable.a_tz_back_active);
        } else {
            UndoBtn.setEnabled(false);
            UndoBtn.setImageResource(R.drawable.a_tz_back_not_active);
        }

        if (canvas.canRedo()) {
            RedoBtn.setEnabled(true);
            RedoBtn.setImageResource(R.drawable.a_tz_forvard_active);
        } else {
            RedoBtn.setEnabled(false);
            RedoBtn.setImageResource(R.drawable.a_tz_forvard_not_active);
        }
    }

    private class DeleteDrawingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(isTraining) return null;

            DataSync.getInstance(getApplicationContext()).deleteDrawing(gameId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
        }
    }

    private class ClearDrawingCacheTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(isTraining) return null;

            DataSync.getInstance(getApplicationContext()).clearDrawingCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
        }
    }

    /**
     * Writes the full painting history, not the scaled export, to local storage keyed by game id
     * and word, off the main thread. It returns at once for training and for event drawings, which
     * use SaveEventDrawingTask.
     */
    private class SaveDrawingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(isTraining) return null;
            if(isEventDrawing) return null;

            String serizalizatePainting = canvas.getPaintingHistory().serialize();
            DataSync.getInstance(getApplicationContext()).saveDrawing(serizalizatePainting, gameId, word);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){

            if(saveRequested) {
                saveRequested = false;
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                Toast toast = Toast.makeText(ActivityDraw.this, "Рисунок успешно сохранен на устройстве", Toast.LENGTH_SHORT);
                toast.show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Event version of the local save: the record is keyed by the word only.
     */
    private class SaveEventDrawingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(isTraining) return null;

            String serizalizatePainting = canvas.getPaintingHistory().serialize();
            DataSync.getInstance(getApplicationContext()).saveEventDrawing(serizalizatePainting, word);
            return null;
        }

        @Override
        protected void onPostExecute(Void result){

            if(saveRequested) {
                saveRequested = false;
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                Toast toast = Toast.makeText(ActivityDraw.this, "Рисунок успешно сохранен на устройстве", Toast.LENGTH_SHORT);
                toast.show();
            }


            super.onPostExecute(result);
        }
    }

    /**
     * Loads the stored event drawing for the current word. The storage read runs in the
     * background, while showing the loader, applying the document and hiding the loader are each
     * posted to the main thread in that order, so the loader hides only after the document is on
     * the canvas.
     */
    private class LoadEventDrawingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            final LoadEventDrawingTask t = this;
            ActivityDraw.this.runOnUiThread(() -> t.showLoading());

            DataSync ds = DataSync.getInstance(getApplicationContext());

            DrawingDocument pp = new DrawingDocument();

            String document = ds.loadEventDrawing(word);

            // An empty string is treated like a missing record and leaves the canvas blank.
            if(document != null && !document.equals("")) {
                ActivityDraw.this.runOnUiThread(() -> t.applyDocument(pp, document));
            }

            ActivityDraw.this.runOnUiThread(() -> t.hideLoading());

            return null;
        }

        private void showLoading() {
            AppUtils.showLoadingDialog(ActivityDraw.this);
        }

        /**
         * setData fills the document from the stored string before the canvas loads it; the undo
         * and redo buttons are then refreshed.
         */
        private void applyDocument(DrawingDocument pp, String document) {
            pp.setData(document);
            canvas.loadDocument(pp);
            requestUndoRedoUpdate();
        }

        private void hideLoading() {
            AppUtils.dismissLoadingDialog(ActivityDraw.this);
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

        }
    }

    /**
     * Match version of the load, keyed by game id and word; it has the same posting order as the
     * event version.
     */
    private class LoadDrawingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            final LoadDrawingTask t = this;
            // The dialog calls are posted from the background thread because they touch views.
            ActivityDraw.this.runOnUiThread(() -> t.showLoading());

            DataSync ds = DataSync.getInstance(getApplicationContext());

            DrawingDocument pp = new DrawingDocument();

            String document = ds.loadDrawing(gameId, word);

            if(document != null && !document.equals("")) {
                ActivityDraw.this.runOnUiThread(() -> t.applyDocument(pp, document));
            }

            ActivityDraw.this.runOnUiThread(() -> t.hideLoading());

            return null;
        }

        private void showLoading() {
            AppUtils.showLoadingDialog(ActivityDraw.this);
        }

        private void applyDocument(DrawingDocument pp, String document) {
            pp.setData(document);
            canvas.loadDocument(pp);
            requestUndoRedoUpdate();
        }

        private void hideLoading() {
            AppUtils.dismissLoadingDialog(ActivityDraw.this);
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
        }
    }

    /**
     * The device counts as a tablet when its screen size class is large or bigger, or when its
     * smallest width is at least 600 dp; either test is enough.
     */
    private boolean isTabletScreen() {
        // Проверка размера экрана
        Configuration config = getApplicationContext().getResources().getConfiguration();
        boolean isLarge = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Проверка через ширину экрана в dp
        boolean isTabletBySw = config.smallestScreenWidthDp >= 600;

        return isLarge || isTabletBySw;
    }

    /**
     * Training and practice start blank; nothing stored is loaded for them.
     */
    private void loadDrawingAsync() {
        if (isTraining || isPractice) return;

        if (isEventDrawing) {
            new LoadEventDrawingTask().execute();
            return;
        }

        new LoadDrawingTask().execute();
    }


    /**
     * Sizes both banner containers before deciding whether to show ads: 52 dp, or 92 dp on
     * tablets, rounded up to whole pixels (52 x 2.625 = 136.5 becomes 137 px). For practice and
     * ad-free users both Appodeal banner types are hidden, and the containers keep their height.
     */
    private void layoutAdBanners() {
        FrameLayout AdView = findViewById(R.id.MyBannerAdShow);
        if (AdView != null) {
            AdView.getLayoutParams().height = (int) Math.ceil(density * 52.0f);
            if (isTabletScreen()) AdView.getLayoutParams().height = (int) Math.ceil(density * 92.0f);
        }

        FrameLayout AdViewH = findViewById(R.id.MyBannerAdShowMenu);
        if (AdViewH != null) {
            AdViewH.getLayoutParams().height = (int) Math.ceil(density * 52.0f);
            if (isTabletScreen()) AdViewH.getLayoutParams().height = (int) Math.ceil(density * 92.0f);
        }

        // В режиме практики и без рекламы баннеры скрываем
        if (isPractice || AppUtils.isAdvertFree(this)) {
            Appodeal.hide(this, Appodeal.BANNER);
            Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
            return;
        }

        showBannerAd();
    }

    // ---- Покупка цвета ----
    private void buyColor(int price, int colId) {
        // Buys a color for the given price in coins. On success the server's coin count and color
        // list replace the local ones and the row is rebuilt. The color overlay closes after any
        // answer or failure.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        int coins = AppUtils.getCoins(this);

        // The local count decides what to show: with 30 coins against a price of 49, a rewarded
        // video is offered when an ad is ready, otherwise a plain message, and no request is sent.
        if (coins < price) {
            if(AppUtils.isAdReady()) {
                showNoCoinsDialog();
            } else {
                AppUtils.showMessageDialog(ActivityDraw.this, "У вас недостаточно монет для покупки цвета");
            }

            return;
        }

        BuyColorsInfo pa = new BuyColorsInfo();


        String passw = AppUtils.getPassword(this);
        pa.login = AppUtils.getUser(this);
        pa.md5 = AppUtils.md5(pa.login + passw);
        pa.user_id = AppUtils.getUserId(this);
        pa.price = price;
        pa.color = colId;

        AppUtils.showLoadingDialog(this);

        apiService.getApi().BuyColor(pa).enqueue(new Callback<BuyColorResult>() {
            @Override
            public void onResponse(Call<BuyColorResult> call, Response<BuyColorResult> response) {
                BuyColorResult result;
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                if(response.isSuccessful()) {
                    result = response.body();

                    if (result.status) {
                        AppUtils.setCoins(ActivityDraw.this, result.coins);
                        AppUtils.saveColors(ActivityDraw.this, result.colors, Boolean.FALSE);
                        postColorRowRebuild();
                        Toast toast = Toast.makeText(ActivityDraw.this, "Вы успешно купили цвет", Toast.LENGTH_SHORT);
                        toast.show();

                    } else {

                        // A refused purchase shows the message text from the server.
                        AppUtils.showMessageDialog(ActivityDraw.this, result.message);

                    }

                } else {

                    AppUtils.showMessageDialog(ActivityDraw.this, "Ошибка соединения, попробуйте позднее");

                }

                ActivityDraw.this.CloseColorDialog(null);

            }

            @Override
            public void onFailure(Call<BuyColorResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                AppUtils.showMessageDialog(ActivityDraw.this, "Ошибка соединения, попробуйте позднее");
                ActivityDraw.this.CloseColorDialog(null);

            }
        });
    }

    /**
     * Practice version of the back dialog; confirming calls StopTraining.
     */
    public void showStopTrainingDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.setContentView(R.layout.yes_no_dialog);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView textView = dialog.findViewById(R.id.atvText);
        textView.setTextAutoSize("Вы действительно хотите прекратить обучение?");

        ImageButton buttonYes = dialog.findViewById(R.id.btnConfirm);
        buttonYes.setOnClickListener(v -> onStopTrainingYesClick(dialog, v));

        ImageButton buttonNo = dialog.findViewById(R.id.btnCancel);
        buttonNo.setOnClickListener(v -> onStopTrainingNoClick(dialog, v));

        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    /**
     * Routes out of practice. During the tutorial, a registered user (id other than -1) goes to
     * settings; everyone else, including tutorial users without an id, goes to registration.
     */
    private void StopTraining() {

        if(!isPractice) return;

        if(AppUtils.isTutorialMode) {

            if(AppUtils.getUserId(this) != -1) {

                openSettingsScreen();

                return;
            }

        }

        openRegisterScreen();
    }

    /**
     * Both of these screen changes finish this activity before starting the next one, with the
     * same slide transition.
     */
    private void openSettingsScreen() {
        finish();
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void openRegisterScreen() {
        finish();
        Intent intent = new Intent(this, ActivityRegister.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Practice send confirmation; confirming exports the drawing and opens the guessing screen.
     */
    private void showSendToOpponentDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView tv = dialog.findViewById(R.id.atvText);
        tv.setTextAutoSize("Вы действительно хотите отправить рисунок сопернику?");

        ImageButton okButton = dialog.findViewById(R.id.btnConfirm);
        okButton.setOnClickListener(v -> {
            onSendAsGuessClick(dialog, v);
        });

        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> {
            onGuessCancelClick(dialog, v);
        });


        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void onGuessCancelClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    /**
     * Starts the local save and leaves at once. isSaving is set rather than saveRequested, so
     * neither a toast nor a dialog dismissal follows. Training skips the save; event drawings
     * return to the event roll and all others to the menu.
     */
    private void onExitSaveClick(Dialog dialog, View v) {

        dialog.dismiss();
        if(!isTraining) {

            if(isEventDrawing) {
                isSaving = true;
                new SaveEventDrawingTask().execute();

            } else {

                isSaving = true;
                new SaveDrawingTask().execute();

            }

        }

        AppUtils.trackEventIfEnabled(this, "button_click");

        if(isEventDrawing) {
            openEventRoll();
            return;
        }

        LoadMenuActivity(null);

    }

    private void onExitCancelClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    /**
     * Dismisses the dialog before clearing, then refreshes the undo and redo buttons.
     */
    private void onClearConfirmClick(Dialog dialog, View v) {
        dialog.dismiss();
        AppUtils.trackEventIfEnabled(this, "button_click");
        canvas.clearCanvas();
        requestUndoRedoUpdate();
    }

    private void onClearCancelClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    /**
     * Hands the practice drawing on. The document is exported with the same 200-unit scale as a
     * real send, serialized without compression, and left in AppUtils.pendingDrawing for the
     * guessing screen started next. A one-segment document counts as empty.
     */
    private void onSendAsGuessClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();

        float vH = canvas.getHeight();
        float vW = canvas.getWidth();

        float sW = vW / 200f;
        float sH = vH / 200f;


        DrawingDocument document = canvas.exportDocument(sW,sH);

        boolean validPaining = true;

        if(document != null && document.segments!=null && document.segments.size() == 1) {
            validPaining = false;
        }

        if(validPaining) {
            String serizalizatePainting = document.serialize();

            AppUtils.pendingDrawing = serizalizatePainting;

            startGuessGame();

        } else {
            AppUtils.showMessageDialog(ActivityDraw.this, "Вы не можете отправлять пустой холст, нарисуйте загаданное слово или выйдите назад без отправки рисунка");
        }


    }

    /**
     * Sends the edited order, joined by AppUtils.joinColors, and closes the overlay before the
     * answer arrives; the callback rebuilds the row.
     */
    private void onEditColorsSaveClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();

        saveColorsToServer(AppUtils.joinColors(colorList));

        CloseColorEditDialog(null);
    }

    private void onEditColorsCancelClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
    }

    private void onStopTrainingYesClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
        StopTraining();
    }

    private void onStopTrainingNoClick(Dialog dialog, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }


    // ---- Навигация ----
    public void LoadMenuActivity(View view) {

        // Leaves to the menu. With a network, an initialized Appodeal shows its interstitial here;
        // without Appodeal, showYandexAdvert asks the menu to show its own ad, and offline no ad
        // is requested. CLEAR_TOP with SINGLE_TOP reuses a menu already in the task.
        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        boolean showYandexAdvert = false;

        if(isNetworkConnected()) {

            if(!AppUtils.isAppodealInitialized()) {
                showYandexAdvert = true;
            } else {
                AppUtils.showAppodealInterstitial(this);
            }
        }

        unregisterUpdateReceiver();

        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("show_message", true);
        intent.putExtra("showYandexAdvert", showYandexAdvert);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * isFinishing is checked before building the dialog and again before showing it, since this
     * can run while the activity is closing. The dialog window's background is made transparent.
     */
    private void showColorEditConfirmDialog() {
        if(isFinishing()) return;

        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.setContentView(R.layout.dlg_color_edit_confirm);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        // Прозрачный фон диалога
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton okButton = dialog.findViewById(R.id.EditColors_OkButtonExit2);
        if(okButton!=null) {
            okButton.setOnClickListener(v -> {
                onEditColorsSaveClick(dialog, v);
            });
        }

        ImageButton cancelButton = dialog.findViewById(R.id.EditColors_CancelButtonExit2);
        if(cancelButton!=null) {
            cancelButton.setOnClickListener(v -> {
                onEditColorsCancelClick(dialog, v);
            });
        }

        if(!isFinishing()) {
            dialog.show();
            AppUtils.clearDialogFlags(dialog);
        }
    }

    // ---- Покупка монет ----

    private void requestCoinPurchase(int coins) {
        // Asks the server to add coins. On success the server's total replaces the local count,
        // which grantVideoReward has already raised by 5; a refusal shows the server's message.
        if (!AppUtils.checkNetworkOrShowError(this)) return;

        BuyCoinsInfo pa = new BuyCoinsInfo();

        String passw = AppUtils.getPassword(this);
        pa.login = AppUtils.getUser(this);
        pa.md5 = AppUtils.md5(pa.login + passw);
        pa.user_id = AppUtils.getUserId(this);
        pa.coins = coins;

        apiService.getApi().AddCoins(pa).enqueue(new Callback<BuyCoinsResult>() {
            @Override
            public void onResponse(Call<BuyCoinsResult> call, Response<BuyCoinsResult> response) {
                String m;
                BuyCoinsResult pc;

                if (response.isSuccessful()) {
                    pc = response.body();
                    if (pc.status) {
                        AppUtils.setCoins(ActivityDraw.this, pc.coins);

                    } else {

                        m = pc.message;
                        AppUtils.showMessageDialog(ActivityDraw.this, m);
                    }
                } else {
                    AppUtils.showMessageDialog(ActivityDraw.this, "Ошибка соединения, попробуйте позднее");
                }
            }

            @Override
            public void onFailure(Call<BuyCoinsResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityDraw.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    // ---- Диалог "нет монет" ----
    public void showNoCoinsDialog() {
        // Offered when coins are short and an ad is ready: one button closes the dialog, the other
        // starts a rewarded video worth 5 coins.
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_coins_zero);

        // Скрытие системных кнопок навигации (immersive mode)
        AppUtils.applyImmersiveMode(dialog);

        ImageButton okButton = dialog.findViewById(R.id.BuyCoinsNo);
        okButton.setOnClickListener(v -> {
            onNoCoinsOkClick(dialog, v);
        });

        AutoResizeTextView tv = dialog.findViewById(R.id.tv_for_advice789);
        if(tv!=null) {
            tv.setTextAutoSize("У вас недостаточно монет для покупки цвета");
        }

        AutoResizeTextView tv2 = dialog.findViewById(R.id.tv_for_advice14);
        if(tv2!=null) {
            tv2.setTextAutoSize("Вы можете заработать 5 монет за просмотр короткого рекламного видео");
        }

        ImageButton watchButton = dialog.findViewById(R.id.BuyCoinsYes10);
        watchButton.setOnClickListener(v -> {
            onNoCoinsWatchClick(dialog, v);
        });

        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    /**
     * Adds 5 coins locally at once, then syncs. Unlimited-coin accounts only notify the server;
     * others ask it to add 5 and then take its total. For example, 3 local coins become 8
     * immediately, and then whatever the server returns.
     */
    public void grantVideoReward() {
        AppUtils.addCoins(this, 5);
        AppUtils.trackEventIfEnabled(this, "coin");
        Toast toast = Toast.makeText(this, "За просмотр видео вы заработали 5 монет", Toast.LENGTH_SHORT);
        toast.show();

        if(AppUtils.hasUnlimitedCoins(this)) {
            sendSimpleInfo();
        } else {
            requestCoinPurchase(5);
        }
    }

    private void onNoCoinsOkClick(Dialog dialog, View v) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        dialog.dismiss();
    }

    /**
     * Uses Appodeal when initialized, otherwise Yandex. Either path only sets rewardPending on
     * reward, and the grant happens when the activity is back in front.
     */
    private void onNoCoinsWatchClick(Dialog dialog, View v) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        if (AppUtils.isAppodealInitialized()) {
            this.showAppodealAd();
        } else {
            this.showRewardedAd();
        }

        dialog.dismiss();
    }


    /**
     * Opens ActivityTextDraw as the watcher of the practice drawing. game_id is fixed at 1, this
     * game's id goes in word_coins, and the drawing travels through AppUtils.pendingDrawing
     * instead of the intent.
     */
    private void startGuessGame() {
        unregisterUpdateReceiver();

        finish();

        Intent intent = new Intent(ActivityDraw.this, ActivityTextDraw.class);
        intent.putExtra("word", word);
        intent.putExtra("game_id", 1);
        intent.putExtra("word_coins", gameId);
        intent.putExtra("is_watch", true);
        intent.putExtra("is_answering", false);
        intent.putExtra("complete", true);
        intent.putExtra("is_practice", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    /**
     * Shows only a rewarded video that has finished loading; when none is loaded the tap does
     * nothing.
     */
    private void showAppodealAd() {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {

            Appodeal.show(this, Appodeal.REWARDED_VIDEO);

        }
    }


    /**
     * Each row is 1.2 cell sizes tall, so 60 px cells give 72 px rows.
     */
    private LinearLayout createColorRowFor(int cellSize) {
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (cellSize * 1.2f));
        rowParams.gravity = Gravity.CENTER;

        LinearLayout colorRow = new LinearLayout(this);
        colorRow.setLayoutParams(rowParams);
        return colorRow;
    }

    /**
     * On success the server's color list replaces the stored one, the row is rebuilt, and both
     * overlays close. A refusal keeps the overlays open and shows the server's message; transport
     * errors close the color overlay.
     */
    private void saveColorsToServer(String colors) {

        if(!AppUtils.checkNetworkOrShowError(this)) return;

        ColorsEditInfo pa = new ColorsEditInfo();

        String passw = AppUtils.getPassword(this);
        pa.login = AppUtils.getUser(this);
        pa.md5 = AppUtils.md5(pa.login + passw);
        pa.user_id = AppUtils.getUserId(this);
        pa.colors = colors;

        AppUtils.showLoadingDialog(this);

        apiService.getApi().EditColors(pa).enqueue(new Callback<BuyColorResult>() {
            @Override
            public void onResponse(Call<BuyColorResult> call, Response<BuyColorResult> response) {

                BuyColorResult result;
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                if(response.isSuccessful()) {

                    result = response.body();
                    if(result.status) {

                        AppUtils.saveColors(ActivityDraw.this, result.colors, Boolean.TRUE);
                        postColorRowRebuild();
                        if (colorEditOpen) {
                            ActivityDraw.this.CloseColorEditDialog(null);
                        }
                        Toast toast = Toast.makeText(ActivityDraw.this, "Вы успешно отредактировали цвета", Toast.LENGTH_SHORT);
                        toast.show();
                        CloseColorDialog(null);

                    } else {
                        AppUtils.showMessageDialog(ActivityDraw.this, result.message);
                    }

                } else {
                    AppUtils.showMessageDialog(ActivityDraw.this, "Ошибка соединения, попробуйте позднее");
                    ActivityDraw.this.CloseColorDialog(null);
                }

            }

            @Override
            public void onFailure(Call<BuyColorResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityDraw.this);
                AppUtils.showMessageDialog(ActivityDraw.this, "Ошибка соединения, попробуйте позднее");
                ActivityDraw.this.CloseColorDialog(null);
            }
        });


    }

    /**
     * The flag is cleared before granting, so onResume and onActivityResult cannot grant the same
     * reward twice.
     */
    private void resetRewardAndGrant() {
        rewardPending = false;
        grantVideoReward();
    }

    /**
     * Yandex path: the shared ad is reset after it fails to show or is dismissed, and a reward
     * only sets the flag. Nothing happens when AppUtils holds no ad.
     */
    private void showRewardedAd() {

        if (AppUtils.rewardedAd != null) {

            AppUtils.rewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(@NonNull AdError adError) {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onAdDismissed() {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onAdImpression(@Nullable ImpressionData impressionData) {
                }

                @Override
                public void onRewarded(@NonNull Reward reward) {
                    rewardPending = true;
                }

                @Override
                public void onAdClicked() {
                }

            });
            AppUtils.rewardedAd.show(this);
        }
    }

}
