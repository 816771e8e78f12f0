/*
 * Replays an opponent's or offline drawing on a view-only CanvasView and lets the player guess its
 * word by tapping letter buttons that fly into answer cells. onCreate reads the intent extras and
 * AppUtils.pendingDrawing, decompresses the drawing, builds the cell and button grid and restores
 * any saved offline progress. The first window focus posts prepareDrawingPaths, which scales the
 * document and fills flood-fill gaps; showDrawing then replays it while animatePath moves a brush
 * image along each path. Each finished fly animation calls checkAnswer; a correct answer runs
 * staggered reveal animations whose completion count triggers finishRound, which reports to the
 * server or opens a result screen. Buttons and cells share state through parallel arrays indexed
 * like the buttons and cells lists, so those arrays must be changed together.
 */
package com.garbevan.artduel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garbevan.artduel.dbClasses.BuyCoinsInfo;
import com.garbevan.artduel.dbClasses.BuyCoinsResult;
import com.garbevan.artduel.dbClasses.CompleteInfo;
import com.garbevan.artduel.dbClasses.SimpleInfo;
import com.garbevan.artduel.dbClasses.SimpleResult;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.CanvasEventListener;

public class ActivityTextDraw extends BaseActivity {

    /**
     * Pool used by buildLetterOptions to pad the buttons up to slotCount; a pick is kept only if
     * that letter is not already in the set, so the pool must hold at least as many letters absent
     * from the word as there are free slots, or the padding loop never ends.
     */
    static final String[] ALPHABET = {"А","Б","В","Г","Д","Е","Ж","З","И","Й","К","Л","М","Н","О","П","Р","С","Т","У","Ч","Ш","Ы","Я"};

    CanvasView canvas;
    FrameLayout canvasFrame;
    ImageView flyingImage;

    ApiProvider apiService;

    /**
     * With 14, each button row gets 7 letters and a weight sum of 8, which leaves one weight unit
     * for the hint button. The value also caps word length in buildLetterGrid.
     */
    int slotCount = 14; // this should be an even number
    ArrayList<Button> buttons = new ArrayList<>();
    ArrayList<AutoResizeTextView> cells = new ArrayList<>();
    /**
     * True while button i is visible and unused; index i matches the buttons list and
     * buttonLetters. Hidden buttons, whether placed in a cell or removed by a hint, are false.
     */
    private Boolean[] buttonAvailable;
    /**
     * True only for cells filled by a letter tap, which onCellClick may send back; hint-revealed
     * and separator cells stay false.
     */
    private Boolean[] cellReturnable;
    private Boolean[] cellRevealed; //cells with this flag are filled automatically and cannot be removed and returned
    /**
     * Letter shown on each button, in button order; clearCell matches on it to bring back the
     * first hidden button with the same letter.
     */
    private String[] buttonLetters;
    private String[] cellLetters;

    String word = "";
    int gameId = 0;
    /**
     * Starts as compressed Base64 text from AppUtils.pendingDrawing and is replaced in onCreate by
     * the decompressed text that DrawingDocument.setData parses.
     */
    String drawingData = "";
    Boolean isAnswering = false;
    Boolean isWatch = false;
    Boolean isOffline = false;
    Boolean isPractice = false;
    Boolean showYandexAd = false;
    Boolean solved = false;

    /**
     * Counters for the reveal animations of a correct answer; finishRound runs on the end that
     * makes finishedAnimations equal totalAnimations.
     */
    int totalAnimations;
    int finishedAnimations = 0;

    int wordCoins = 0;

    Boolean complete = false;

    Boolean firstFocus = true;

    /**
     * Set by either rewarded-ad listener when a reward is granted; onResume and onActivityResult
     * credit it through claimPendingCoins, which clears it so a reward is counted once.
     */
    Boolean rewardEarned = false;
    String author = "";

    String textMessage = "";
    String myMessage = "";

    /**
     * Offline progress read back in onCreate: presetLetters lists button letters in slot order,
     * hintMask marks revealed cells and disabledMask marks removed buttons, with '*' for untouched
     * positions.
     */
    String presetLetters = "";
    String disabledMask = "";
    String hintMask = "";

    /**
     * Debounce window shared by the per-button tap check and the cell tap check. The map is
     * weak-keyed, so entries for discarded views can be dropped.
     */
    private final long clickIntervalMs = 350;
    private Map<View, Long> lastClickTimes = new WeakHashMap<>();

    private Boolean drawingFinished = false;
    private Boolean adsEnabled = true;

    private BannerAdView bannerAd = null;

    private float scale = 1f;

    /**
     * One brush path per document segment, in document order, so onPathAdded can look a path up by
     * its order index.
     */
    private int pathCount = 0;
    private List<DrawPath> paths = new ArrayList<>();

    ArrayList<ObjectAnimator> animators = new ArrayList<>();

    /**
     * Raised by lockDrawing and playPathRevealAnimation; the next brush animator to end then
     * cancels every animator, hides the brush and lowers the flag again.
     */
    Boolean animatorsActive = false;

    /**
     * Once true, onPathAdded starts no brush animations and DontKnowAnswer shows its confirmation
     * dialog instead of only skipping the replay.
     */
    Boolean drawingLocked = false;

    /**
     * Time of the last accepted letter tap; onCellClick ignores cell taps within clickIntervalMs
     * of it, so a fast second tap does not send back the letter just placed.
     */
    Long lastTapTime = 0l;

    /**
     * Coming back from an ad screen lands here, so a pending reward is credited before the base
     * class handles the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (rewardEarned) {
            claimPendingCoins();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiService = new ApiProvider();

        setContentView(R.layout.activity_textdraw);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            word = extras.getString("word");
            gameId = extras.getInt("game_id");
            wordCoins = extras.getInt("word_coins");
            complete = extras.getBoolean("complete");

            // The drawing does not travel in the extras; it is read from a static field in
            // AppUtils.
            drawingData = AppUtils.pendingDrawing;

            isAnswering = extras.getBoolean("is_answering");
            isWatch = extras.getBoolean("is_watch");

            if(isAnswering){
                textMessage = extras.getString("text_message");
                myMessage = extras.getString("my_message");
            }

            isOffline = extras.getBoolean("is_offline");

            author = extras.getString("author");

            isPractice = extras.getBoolean("is_practice");

            showYandexAd = extras.getBoolean("showYandexAdvert");
        }

        registerBackHandler();

        if(isOffline == null) isOffline = false;
        firstFocus = true;

        AppUtils.isMenuShown = false;

        // adsEnabled gates the brush animation in onPathAdded; practice always shows it, whatever
        // the brush setting.
        adsEnabled = AppUtils.isShowBrush(this);
        if(isPractice) adsEnabled = true;

        // Offline play needs only a word and drawing text. Online play also needs a non-empty
        // word, watch or answering mode, and a non-empty drawing when watching. Any failure leaves
        // for the post-practice screen in practice and for the menu otherwise.
        if(isOffline) {
            if(word == null || drawingData == null){
                if(isPractice) {
                    openPostPracticeScreen();
                }else{
                    LoadMenuActivity(null);
                }
                return;
            }
        }else{
            if(word == null || drawingData == null || isWatch == null || isAnswering == null || word.equals("") || !(isWatch || isAnswering) || (isWatch && drawingData.equals(""))) {
                if(isPractice) {
                    openPostPracticeScreen();
                }else{
                    LoadMenuActivity(null);
                }
                return;
            }
        }

        // Must run before buildLetterGrid, since button and cell text sizes are scale times 25
        // pixels.
        computeScale();

        // In practice only the answering drawing is decompressed and a watched drawing is used as
        // given; outside practice it is always decompressed. Any exception ends the screen the
        // same way as invalid extras.
        if(isPractice){
            if(isAnswering){
                try {
                    drawingData = AppUtils.decompressFromBase64(drawingData);
                } catch (Exception e) {
                    if(isPractice) {
                        openPostPracticeScreen();
                    }else{
                        LoadMenuActivity(null);
                    }
                    return;
                }
            }
        }else{
            try {
                drawingData = AppUtils.decompressFromBase64(drawingData);
            } catch (Exception e) {
                if(isPractice) {
                    openPostPracticeScreen();
                }else{
                    LoadMenuActivity(null);
                }
                return;
            }
        }

        // Without an initialized Appodeal SDK an alternative interstitial is prepared here, chosen
        // by the showYandexAdvert extra.
        if(!AppUtils.isAppodealInitialized()){
            if(showYandexAd){
                AppUtils.showYandexAd(getApplicationContext(), this);
            }else{
                AppUtils.loadInterstitialAd(getApplicationContext());
            }
        }

        // Saved progress is applied only when the stored offline word equals this word, so masks
        // saved for another word never reach this grid.
        if(isOffline && AppUtils.getOfflineWord(this).equals(word)){
            presetLetters = AppUtils.getOfflineLetters(this);

            disabledMask = AppUtils.getOfflineButtonsMask(this);
            hintMask = AppUtils.getOfflineCellsMask(this);
        }

        if(isAnswering){
            View btn = findViewById(R.id.btn_ready);
            if(btn != null) {
                AppUtils.setBackground(this, btn, R.drawable.roundbutton_red);
            }
        }

        // The masks below index into cells and buttons, so the grid must be built first. Hints run
        // before the disabled mask, so they match against buttons before any become unavailable.
        buildLetterGrid(word.toUpperCase(), R.id.word_root, presetLetters);

        if(!hintMask.equals("")) {
            markHintedCells(hintMask);
        }

        if(!disabledMask.equals("")){
            hideDisabledCells(disabledMask);
        }

        canvasFrame = findViewById(R.id.drawing_root);
        flyingImage = findViewById(R.id.fly_img);

        // Later checks override earlier ones. Offline and practice cycle AppUtils.defaultBrush
        // through 1..maxBrush on every launch: with maxBrush 5, a default of 5 becomes 0 and then
        // 1. An opponent brush above maxBrush falls back to 1.
        if(flyingImage != null && AppUtils.isShowBrush(this)){
            int order_coins = AppUtils.getCurrentBrush(this);
            int order_purchase = AppUtils.getOpponentBrush(this);

            if(isWatch && order_coins != 0){
                flyingImage.setImageResource(AppUtils.iconResIds[order_coins]);
            }
            if(isAnswering && order_purchase != 0){
                if(order_purchase > AppUtils.maxBrush) order_purchase = 1;
                flyingImage.setImageResource(AppUtils.iconResIds[order_purchase]);
            }
            if(isOffline || isPractice){
                if(AppUtils.defaultBrush == AppUtils.maxBrush) AppUtils.defaultBrush = 0;
                AppUtils.defaultBrush += 1;
                flyingImage.setImageResource(AppUtils.iconResIds[AppUtils.defaultBrush]);
            }
        }

        canvas = findViewById(R.id.drawing_canvas);
        if(canvas == null){
            if(isPractice) {
                openPostPracticeScreen();
            }else{
                LoadMenuActivity(null);
            }
            return;
        }

        //adding event listener
        canvas.setEventListener(new CanvasEventListener() {
            // Called as each path is replayed; it starts the brush flight for that path, passing
            // the last path index so the final flight hides the brush.
            @Override
            public void onPathAdded(EventObject event, int order) {
                if (canvasFrame != null && flyingImage != null && adsEnabled && !drawingLocked) {
                    if (paths != null) {
                        if (order < paths.size()) {
                            animatePath(paths.get(order), order, paths.size() - 1);
                        }
                    }
                }
            }

            // drawingFinished makes this run once. A completed watched game flies the correct
            // letters into the cells, which ends in checkAnswer and finishRound; an incomplete one
            // goes straight to the result screen.
            @Override
            public void onDrawingFinished(EventObject event) {
                if(!drawingFinished){
                    drawingFinished = true;
                    drawingLocked = true;
                    if(flyingImage != null) flyingImage.setVisibility(View.INVISIBLE);

                    if(isWatch){
                        if(complete){
                            placeLettersInCells();
                        }else{
                            openRoundResultScreen();
                        }
                    }

                    // The ready button turns blue once the replay is over, marking its tap as the
                    // give-up or skip action rather than skipping the replay.
                    if(isAnswering || isOffline){
                        View btn = findViewById(R.id.btn_ready);
                        if(btn != null){
                            AppUtils.setBackground(ActivityTextDraw.this, btn, R.drawable.roundbutton_blue);
                        }

                        if(isPractice && !solved){
                            AppUtils.showMessageDialog(ActivityTextDraw.this, "Воспользуйтесь подсказкой внизу или введите слово \"перо\", используя предложенные буквы");
                        }
                    }
                }
            }
        });


        canvas.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Button btn = findViewById(R.id.btn_ready);
        if(btn != null) {
            if (isWatch || isOffline) {
                AppUtils.setBackground(this, btn, R.drawable.roundbutton_red);
            }
        }

        // The player only watches here; the canvas replays the document and takes no drawing
        // input.
        canvas.viewOnly = true;

        AutoResizeTextView label_skip = findViewById(R.id.label_skip_turn);
        if(label_skip != null){
            if(isAnswering || isOffline){
                label_skip.setTextAutoSize("Угадайте слово");
            }
            if(isWatch){
                label_skip.setTextAutoSize("Ответ соперника");
            }
        }

        // The ad container is sized for phone or tablet before any banner is placed in it.
        adjustAdContainerHeight();
        if(isPractice || AppUtils.isAdvertFree(this)) {
            Appodeal.hide(this, Appodeal.BANNER);
            Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
        }else{
            showBannerAd();
        }

        // Only onRewardedVideoFinished matters: it raises rewardEarned, and the coins are credited
        // on the next onResume or onActivityResult.
        if(!isPractice) {
            Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
                @Override
                public void onRewardedVideoLoaded(boolean b) {

                }

                @Override
                public void onRewardedVideoFailedToLoad() {

                }

                @Override
                public void onRewardedVideoShown() {

                }

                @Override
                public void onRewardedVideoShowFailed() {

                }

                @Override
                public void onRewardedVideoFinished(double v, String s) {
                    rewardEarned = true;
                }

                @Override
                public void onRewardedVideoClosed(boolean b) {

                }

                @Override
                public void onRewardedVideoExpired() {

                }

                @Override
                public void onRewardedVideoClicked() {

                }
            });
        }

        // Each tip is shown only when its AppUtils check allows it; practice shows none of them.
        if(!isPractice && isAnswering && AppUtils.shouldShowAnswerTip(this)){
            AppUtils.showMessageDialog(this, "Угадайте что вам нарисовал соперник. Можете использовать подсказку, чтобы убрать лишние буквы");
        }
        if(!isPractice && isWatch && AppUtils.shouldShowWatchTip(this)){
            AppUtils.showMessageDialog(this, "Посмотрите как соперник ответил по вашему рисунку.");
        }
        if(!isPractice && isOffline && AppUtils.shouldShowOfflineTip(this)){
            AppUtils.showMessageDialog(this, "В этом виде игры нет соперника. Есть только рисунки, на которых загадано одно слово");
        }

        SquareLayoutHorisontal sqr_layout = findViewById(R.id.square_layout);
        if(sqr_layout != null){
            // Posted so the square layout has been measured and getWidth returns its real width.
            sqr_layout.post(new Runnable() {
                @Override
                public void run() {
                    adjustCanvasHeight(sqr_layout);
                }
            });

            if(isPractice){
                hideHintViews();
            }
        }
    }

    /**
     * Practice hides the hint button, the label and the ready button; onResultDialogClose shows
     * the label and ready button again when the replay starts.
     */
    private void hideHintViews(){
        Button hint_btn = findViewById(R.id.btn_hint);
        if(hint_btn != null){
            hint_btn.setVisibility(View.INVISIBLE);
        }

        AutoResizeTextView hint = findViewById(R.id.label_skip_turn);
        if(hint != null){
            hint.setVisibility(View.INVISIBLE);
        }

        Button btn = findViewById(R.id.btn_ready);
        if(btn != null){
            btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The canvas frame gets the square layout's width and 0.45 of its parent's weight for height,
     * with height 0 so the weight decides it.
     */
    private void adjustCanvasHeight(SquareLayoutHorisontal sqr_layout){
        FrameLayout frame = findViewById(R.id.canvas_frame);

        int canvas_width = sqr_layout.getWidth();
        LinearLayout.LayoutParams canvas_lay_params = new LinearLayout.LayoutParams(canvas_width, 0, 0.45f);

        if(frame != null) {
            frame.setLayoutParams(canvas_lay_params);
        }
    }

    /**
     * Builds one cell per character of word and slotCount letter buttons into the container. A
     * word up to slotCount characters is accepted, as is a phrase of exactly slotCount+1
     * characters with its space at slotCount/2 (15 characters, space at index 7); anything else
     * returns before building anything.
     */
    private void buildLetterGrid(String word, int viewResourceId, String presetLetters) {
        if(word.length() == slotCount + 1 && word.indexOf(' ') == slotCount / 2){
            ;
        }else {
            if (word.length() > slotCount) {
                return;
            }
        }

        //setup arrays
        buttonAvailable = new Boolean[slotCount];
        // Button arrays are sized by slotCount; cell arrays by the full word length, separators
        // included, so cell index always equals character index.
        buttonLetters = new String[slotCount];
        Arrays.fill(buttonAvailable, true);

        cellReturnable = new Boolean[word.length()];
        Arrays.fill(cellReturnable, false);

        cellRevealed = new Boolean[word.length()];
        Arrays.fill(cellRevealed, false);

        cellLetters = new String[word.length()];
        Arrays.fill(cellLetters, "");

        LinearLayout.LayoutParams paramsChooserRows = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.50f);

        LinearLayout.LayoutParams paramsDropzone = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.50f);
        paramsDropzone.height = 0;

        LinearLayout.LayoutParams paramsLetterRows = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.00f);
        paramsDropzone.height = 0;

        LinearLayout.LayoutParams paramsChooserRoot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.1f);
        paramsChooserRoot.height = 0;

        LinearLayout.LayoutParams paramsCell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        paramsCell.setMargins(1, 1, 1, 1);

        paramsCell.width = 0;

        //adding letter choosers
        LinearLayout chooserRoot = new LinearLayout(this);
        // chooserRoot is added empty; it only takes a 0.1 share of height as a gray gap between
        // the cells and the button rows.
        chooserRoot.setLayoutParams(paramsChooserRoot);
        chooserRoot.setWeightSum(2);
        chooserRoot.setGravity(Gravity.CENTER_VERTICAL);
        chooserRoot.setOrientation(LinearLayout.VERTICAL);
        chooserRoot.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
        chooserRoot.setClipChildren(false);

        LinearLayout chooserRow1 = new LinearLayout(this);
        chooserRow1.setLayoutParams(paramsChooserRows);
        chooserRow1.setClipChildren(false);
        chooserRow1.setGravity(Gravity.CENTER);
        chooserRow1.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
        // Weight sum slotCount/2 + 1: seven letter buttons of weight 1 plus room for the hint
        // button.
        chooserRow1.setWeightSum(slotCount/2 + 1);
        chooserRow1.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout chooserRow2 = new LinearLayout(this);
        chooserRow2.setLayoutParams(paramsChooserRows);
        chooserRow2.setClipChildren(false);
        chooserRow2.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
        chooserRow2.setGravity(Gravity.CENTER);
        chooserRow2.setWeightSum(slotCount/2 + 1);
        chooserRow2.setOrientation(LinearLayout.HORIZONTAL);

        String[] chosen_letters = new String[slotCount];
        // A saved preset supplies one letter per button in slot order, as saveOfflineProgress
        // wrote it, so a resumed game shows the same buttons in the same places.
        if(presetLetters.equals("")) {
            chosen_letters = buildLetterOptions(word, ALPHABET);
        }else{
            for(int i=0; i<presetLetters.length(); i++){
                chosen_letters[i] = String.valueOf(presetLetters.charAt(i));
            }
        }

        //letters chooser
        for (int i = 0; i < slotCount; i++) {
            // createLetterButton appends to buttons in this loop order, so index i is the same in
            // buttons, buttonLetters and buttonAvailable. The first half goes to the top row.
            Button choiceBtn = createLetterButton(chosen_letters[i], i);

            if(i < slotCount/2){
                chooserRow1.addView(choiceBtn);
            }else{
                chooserRow2.addView(choiceBtn);
            }

            buttonLetters[i] = chosen_letters[i];
        }

        //bomb button
        if(isAnswering || isOffline){
            Button bomb_btn = new Button(this);
            LinearLayout.LayoutParams bomb_params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.00f);
            bomb_params.setMargins(5, 5, 5, 5);
            AppUtils.setBackground(this, bomb_btn, R.drawable.roundbutton_yellow);
            bomb_btn.setLayoutParams(bomb_params);
            bomb_btn.setOnClickListener(this::UseBombClick);
            chooserRow1.addView(bomb_btn);

            Button bomb_btn2 = new Button(this);
            bomb_btn2.setLayoutParams(bomb_params);
            bomb_btn2.setId(R.id.btn_use_bomb2);
            bomb_btn2.setOnClickListener(this::UseBombClick);
            AppUtils.setBackground(this, bomb_btn2, R.drawable.roundbutton_yellow_alt);
            chooserRow2.addView(bomb_btn2);
        }

        LinearLayout linearLayout = null;
        LinearLayout dropzoneLayout1 = null;
        LinearLayout dropzoneLayout2 = null;

        int separatorIndex = 0;

        // Stores the separator's character code; when both are present, the hyphen wins.
        if(word.contains(" ")) separatorIndex = ' ';
        if(word.contains("-")) separatorIndex = '-';

        //if any of words in phrase is longer then cell count - no separator processing
        Boolean phraseCanBeSeparated = false;

        //here we check that all words in the phrase can be separated
        if(separatorIndex != 0){
            // The phrase is split over the two rows only if the part before the first separator
            // fits slotCount/2 cells and the rest fits slotCount-1. For "ЧЕРНЫЙ КОТ", 6 ≤ 7 and 3
            // ≤ 13, so it splits.
            String part2 = word.substring(word.indexOf(separatorIndex) + 1);
            String part1 = word.substring(0, word.indexOf(separatorIndex));

            if(part2.length() <= slotCount-1 && part1.length() <= slotCount/2){
                phraseCanBeSeparated = true;
            }else{
                phraseCanBeSeparated = false;
            }
        }

        dropzoneLayout1 = new LinearLayout(this);
        dropzoneLayout1.setLayoutParams(paramsDropzone);
        dropzoneLayout1.setClipChildren(false);
        dropzoneLayout1.setWeightSum(slotCount/2 + 1);
        dropzoneLayout1.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        dropzoneLayout1.setOrientation(LinearLayout.HORIZONTAL);

        dropzoneLayout2 = new LinearLayout(this);
        dropzoneLayout2.setLayoutParams(paramsDropzone);
        dropzoneLayout2.setClipChildren(false);
        dropzoneLayout2.setWeightSum(slotCount/2 + 1);
        dropzoneLayout2.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        dropzoneLayout2.setOrientation(LinearLayout.HORIZONTAL);

        // rootifySeparator stays true while cells go to the top row. separatorCellIndex is the
        // last top-row index: slotCount/2 - 1, or 7 for an 8-letter word, which therefore fits on
        // one row.
        Boolean rootifySeparator = true;
        int separatorCellCounter = 0;
        int separatorCellIndex = slotCount/2 - 1;

        if((word.length() == 8 ? true : false)){
            separatorCellIndex = 7;
        }

        // For a plain 10-letter word, cells 0–6 go to the top row; at i = 7 a separator image ends
        // that row and cells 7–9 go to the bottom row. Every cell is still added to the cells
        // list, even one left out of the layout.
        for (int i = 0; i < word.length(); i++) {
            AutoResizeTextView dropZone = createCellView(Character.toString(word.charAt(i)), i);

            if(rootifySeparator && (i > separatorCellIndex)){
                if(word.charAt(i) != (char)' ') {
                    ImageView separatorImage = createSeparatorImage(R.drawable.separator3);
                    dropzoneLayout1.addView(separatorImage);
                }
                rootifySeparator = false;
            }

            // A separator character met while still on the top row either ends it, when the phrase
            // can be split, or stays in it as a plain cell, since createCellView already made that
            // cell transparent.
            if(rootifySeparator){
                //checking that we are NOT at a separator char
                if(word.charAt(i) != (char)' ' && word.charAt(i) != '-' && i <= separatorCellIndex){
                    dropzoneLayout1.addView(dropZone);
                }else{
                    if(phraseCanBeSeparated) {
                        if (word.charAt(i) != (char) ' ') {
                            dropzoneLayout1.addView(dropZone);
                        } else if (separatorCellCounter > 0) {
                            AppUtils.setBackground(this, dropZone, R.color.separator_color);
                            dropzoneLayout1.addView(dropZone);
                        } else {
                            // The first space of a splittable phrase gets no view at all; it only
                            // moves filling to the bottom row. For "ЧЕРНЫЙ КОТ", index 6 is
                            // dropped and 7–9 go below.
                            separatorCellCounter++;
                        }
                        rootifySeparator = false;
                    }else{
                        dropzoneLayout1.addView(dropZone);
                    }
                }
            }else{
                if (word.charAt(i) != (char)' ') {
                    dropzoneLayout2.addView(dropZone);
                }else if(i != slotCount/2) {
                    AppUtils.setBackground(this, dropZone, R.color.separator_color);
                    dropzoneLayout2.addView(dropZone);
                }
            }
        }

        LinearLayout container = findViewById(viewResourceId);
        if(container != null) {
            linearLayout = new LinearLayout(this);
            linearLayout.setLayoutParams(paramsLetterRows);
            linearLayout.setWeightSum(1f);
            linearLayout.setClipChildren(false);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // Two rows are shown when the word is longer than slotCount/2 and not exactly 8, or
            // when it splits as a phrase; an 8-letter word gets a single row of 8 cells.
            if((!(word.length() == 8) && word.length() > slotCount/2) || phraseCanBeSeparated) {
                linearLayout.addView(dropzoneLayout1);
                linearLayout.addView(dropzoneLayout2);
            }else{
                linearLayout.addView(dropzoneLayout1);
            }
            container.addView(linearLayout);

            // Order inside the container: the cell block, the gray gap, then the two button rows.
            container.addView(chooserRoot);
            container.addView(chooserRow1);
            container.addView(chooserRow2);
        }
    }

    /**
     * Returns slotCount letters: the word's letters with spaces and hyphens dropped, then random
     * alphabet letters not yet present, all shuffled. Repeated letters in the word are kept, but
     * padding never repeats a letter already in the set. The word's letters must not exceed
     * slotCount; a 15-character phrase with one space gives exactly 14 and needs no padding.
     */
    private String[] buildLetterOptions(String word, String[] alphabet) {
        Random rnd = new Random();
        String[] letters = new String[slotCount];

        // copy the letters of the word
        int n = 0;
        for (char ch : word.toCharArray())
            if (ch != ' ' && ch != '-')
                letters[n++] = String.valueOf(ch);

        // fill the rest with random letters from the alphabet (no duplicates)
        while (n < slotCount) {
            int idx = rnd.nextInt(alphabet.length);
            if (!Arrays.asList(letters).contains(alphabet[idx]))
                letters[n++] = alphabet[idx];
        }

        // shuffle the letters over the slots
        String[] answer = new String[slotCount];
        // Draws random slot indices and skips any already taken, so each source letter lands in
        // the answer exactly once.
        List<Integer> used = new ArrayList<>();
        int k = 0;
        while (used.size() < slotCount) {
            int idx = rnd.nextInt(slotCount);
            if (!used.contains(idx)) {
                used.add(idx);
                answer[k++] = letters[idx];
            }
        }
        return answer;
    }

    private Button createLetterButton(String letter, int btnIndex){
        LinearLayout.LayoutParams paramsChooserLetter = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.00f);
        paramsChooserLetter.setMargins(5, 3, 5, 3);

        Button btn = new Button(this);

        // In watch mode the buttons are disabled, so only placeLettersInCells moves letters.
        if(isWatch) btn.setEnabled(false);

        btn.setTextColor(getResources().getColor(R.color.android_yellow));
        AppUtils.setBackground(this, btn, R.drawable.frame_with_abc_dark);

        // Pixel size from the screen scale: with scale 3.31 the text is about 82.8 px.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 25);

        btn.setText(letter);

        btn.setLayoutParams(paramsChooserLetter);
        // The index is captured now, so each button always reports its own slot even when the list
        // changes.
        btn.setOnClickListener(v -> onLetterButtonClick(btnIndex, v));

        buttons.add(btn);

        return btn;
    }

    /**
     * Creates one answer cell and stores its expected character in the str_tag tag, which
     * checkAnswer and the hint code compare against.
     */
    private AutoResizeTextView createCellView(String text, int index){
        LinearLayout.LayoutParams cellsParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.00f);
        cellsParams.setMargins(5, 3, 5, 3);

        AutoResizeTextView dropZone = new AutoResizeTextView(this);

        if(isWatch) dropZone.setEnabled(false);

        AppUtils.setBackground(this, dropZone, R.drawable.frame_with_abc);

        dropZone.setMaxTextSize(scale * 25);
        dropZone.minTextSize = scale * 25;
        dropZone.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 25);

        // Hyphen and space cells get their character in cellLetters right away, so letter taps
        // skip them, they count as filled and onCellClick never clears them.
        if(text.equals("-")) {
            dropZone.setTextAutoSize(text);
            dropZone.setBackgroundColor(Color.TRANSPARENT);
            cellLetters[index] = "-";
        }
        if(text.equals(" ")) {
            dropZone.setBackgroundColor(Color.TRANSPARENT);
            dropZone.setText(text);
            cellLetters[index] = " ";
        }

        dropZone.setTextColor(getResources().getColor(R.color.off_white));
        dropZone.setPadding(0,0,0,0);
        dropZone.setTag(R.id.str_tag, text);
        dropZone.setGravity(Gravity.CENTER);
        dropZone.setLayoutParams(cellsParams);

        // Like the buttons, each cell's click handler keeps its own word index.
        dropZone.setOnClickListener(v -> onCellClick(index, v));

        cells.add(dropZone);

        return dropZone;
    }

    private ImageView createSeparatorImage(int drawableResource){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.00f);
        params.setMargins(5,5,5,5);

        ImageView separatorImage = new ImageView(this);
        separatorImage.setLayoutParams(params);
        separatorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        separatorImage.setImageResource(drawableResource);

        AppUtils.setBackground(this, separatorImage, R.color.separator_color);

        return separatorImage;
    }

    /**
     * Places the tapped button's letter into the first empty cell that is not hint-revealed; with
     * no such cell nothing happens.
     */
    private void onLetterButtonClick(int buttonIndex, View view){
        Long lastClick = lastClickTimes.get(view);
        long now = SystemClock.uptimeMillis();

        // The time is stored before the check, so taps under 350 ms apart keep being ignored until
        // a gap of at least 350 ms.
        lastClickTimes.put(view, now);

        if (lastClick != null && now - lastClick < clickIntervalMs)
            return;

        lastTapTime = now;

        AppUtils.trackEventIfEnabled(this, "click1");

        // Cells are searched left to right, so letters fill the answer in reading order.
        for (int i=0; i<cells.size(); i++) {
            if (cellLetters[i].equals("")&& !cellRevealed[i])
            {

                moveButtonToCell(buttonIndex, i, 0);
                break;
            }
        }
    }

    /**
     * Sends a tapped letter back to its button, but only for cells filled by a tap and only when
     * no letter tap came within the debounce window.
     */
    private void onCellClick(int index, View view){
        long now = SystemClock.uptimeMillis();

        if (now - lastTapTime < clickIntervalMs) return;

        if(cellReturnable[index] && (!cellLetters[index].equals("-") && !cellLetters[index].equals(" ")) && (!cellLetters[index].equals(" ")) && cellReturnable[index]) {
            clearCell(index);
            AppUtils.trackEventIfEnabled(this, "letter_back");
        }
    }

    //flies the letter button into the cell and puts its letter there
    private void moveButtonToCell(int buttonIndex, int cellIndex, int startOffset){
        // State is updated before the animation, so a tap arriving during the flight already sees
        // the button as used and the cell as taken. The cell text, which checkAnswer reads, is set
        // only when the flight ends.
        buttonAvailable[buttonIndex] = false;

        // A hint-revealed cell stays non-returnable even when a letter flies into it, as
        // placeLettersInCells may do.
        if(cellRevealed[cellIndex]){
            cellReturnable[cellIndex] = false;
        }else{
            cellReturnable[cellIndex] = true;
        }

        Button button = buttons.get(buttonIndex);
        AutoResizeTextView cell = cells.get(cellIndex);

        cellLetters[cellIndex] = buttonLetters[buttonIndex];

        int[] buttonLocation = new int[2];
        button.getLocationInWindow(buttonLocation);

        int[] cellLocation = new int[2];
        cell.getLocationInWindow(cellLocation);

        // The start offset lets placeLettersInCells stagger several flights.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setStartOffset(startOffset);

        // The shift is the window-coordinate difference between the two views: a button at (100,
        // 800) and a cell at (60, 300) move by (-40, -500).
        Animation moveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, cellLocation[0] - buttonLocation[0],
                Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, cellLocation[1] - buttonLocation[1]);
        moveAnimation.setDuration(250);
        moveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // At the end the button hides, the cell shows the letter and pops, and the answer is
            // checked, so a wrong answer is judged only after the last flight lands.
            @Override
            public void onAnimationEnd(Animation animation) {
                button.setVisibility(View.INVISIBLE);
                cell.setTextAutoSize(button.getText());
                playCellAnimation(cell);
                checkAnswer();
            }
        });
        animationSet.addAnimation(moveAnimation);

        // The button fades to 0.2 alpha from 150 ms in, while it is still travelling.
        Animation fadeAnimation = new AlphaAnimation(1f, 0.2f);
        fadeAnimation.setStartOffset(150);
        fadeAnimation.setDuration(150);
        animationSet.addAnimation(fadeAnimation);

        button.startAnimation(animationSet);
    }

    private void playCellAnimation(AutoResizeTextView textView){
        Animation animPopIn = AnimationUtils.loadAnimation(this, R.anim.pop_in);
        textView.startAnimation(animPopIn);
    }

    private void playTextAnimation(TextView textView){
        Animation animTextPopIn = AnimationUtils.loadAnimation(this, R.anim.text_pop_in);
        textView.startAnimation(animTextPopIn);
    }

    private void playFadeInAnimation(View view, long offset){
        Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_500);
        animFadeIn.setStartOffset(offset);
        view.startAnimation(animFadeIn);
    }

    /**
     * Also locks the canvas and stops the brush. Each reveal animation's end raises
     * finishedAnimations; finishRound runs on the end that reaches totalAnimations, and later ends
     * do not run it again.
     */
    private void playPathRevealAnimation(View view, long offset){
        canvas.drawingLocked = true;
        animatorsActive = true;

        Animation anim = AnimationUtils.loadAnimation(ActivityTextDraw.this, R.anim.draw_with_floodfill);
        anim.setStartOffset(offset);

        anim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finishedAnimations++;

                    if(finishedAnimations == totalAnimations){
                        finishRound();
                    }
                }
            }
        );

        view.startAnimation(anim);
    }

    /**
     * Returns a cell's letter to the first hidden button with the same letter, then empties the
     * cell and clears its returnable flag.
     */
    private void clearCell(int cellIndex){
        for(int i=0; i<buttons.size(); i++){
            if(buttonLetters[i].equals(cellLetters[cellIndex]) ){
                if( buttonAvailable[i] == false){
                    buttons.get(i).setVisibility(View.VISIBLE);
                    buttonAvailable[i] = true;
                    break;
                }
            }
        }

        cells.get(cellIndex).setText("");
        cellLetters[cellIndex] = "";
        cellReturnable[cellIndex] = false;
        playTextAnimation(cells.get(cellIndex));
    }

    /**
     * Fades all cells back in as feedback; the wrong letters stay in place until the player sends
     * them back.
     */
    private void playErrorAnimation(){
        AppUtils.trackEventIfEnabled(this, "error");
        for(AutoResizeTextView cell : cells)
        {
            playFadeInAnimation(cell, 0);
        }
    }

    /**
     * Shows a short toast and returns false when there is no connection.
     */
    private Boolean ensureNetwork(){
        if(!hasNetworkConnection()) {
            Toast.makeText(getApplicationContext(), "нет интернет соединения", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void openRegisterScreen(){
        finish();
        Intent intent = new Intent(this, ActivityRegister.class);

        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Practice goes to its own result screen; otherwise the round's coins, mode, completion and
     * word are passed, plus both messages only when answering.
     */
    private void openRoundResultScreen(){

        if(isPractice){
            openPracticeResultScreen();
            return;
        }

        finish();

        Intent intent = new Intent(this, ActivityResult.class);
        intent.putExtra("add_coins_count", wordCoins);
        intent.putExtra("is_watch", isWatch);
        intent.putExtra("is_answering", isAnswering);
        intent.putExtra("complete", complete);
        intent.putExtra("word", word);

        if(isAnswering){
            intent.putExtra("text_message", textMessage);
            intent.putExtra("my_message", myMessage);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Practice results are always sent as complete.
     */
    private void openPracticeResultScreen(){
        finish();

        Intent intent = new Intent(this, ActivityResult.class);
        intent.putExtra("add_coins_count", wordCoins);
        intent.putExtra("is_watch", isWatch);
        intent.putExtra("is_answering", isAnswering);
        intent.putExtra("complete", true);

        intent.putExtra("word", word);

        intent.putExtra("is_practice", true);

        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * answered tells the offline result screen whether the word was solved or skipped.
     */
    private void openOfflineResultScreen(Boolean solved){
        finish();
        Intent intent = new Intent(this, ActivityResultOffline.class);

        intent.putExtra("word", word);
        intent.putExtra("author", author);

        intent.putExtra("answered", solved);

        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Does nothing outside practice. In tutorial mode with a known user (id not -1) it opens
     * settings; otherwise it opens registration.
     */
    private void openPostPracticeScreen(){
        if(!isPractice) return;

        if(AppUtils.isTutorialMode && AppUtils.getUserId(this) != -1){
            openSettingsScreen();
        }else {
            openRegisterScreen();
        }
    }

    private void openSettingsScreen(){
        finish();
        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Asks the server to add amount coins, sending the login, the MD5 of login plus password and
     * the user id. It does nothing without network or with unlimited coins. On success the
     * server's coin total replaces the local value, including the 5 that claimPendingCoins already
     * added.
     */
    private void buyCoins(int amount){
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        if(AppUtils.hasUnlimitedCoins(this)) return;

        BuyCoinsInfo buy = new BuyCoinsInfo();

        String pass = AppUtils.getPassword(this);
        buy.login = AppUtils.getUser(this);
        String hash = AppUtils.md5(buy.login + pass);
        buy.md5 = hash;

        buy.user_id = AppUtils.getUserId(this);
        buy.coins = amount;

        // The request runs asynchronously; both an HTTP error and a network failure show the same
        // connection message.
        apiService.getApi().AddCoins(buy).enqueue(new Callback<BuyCoinsResult>() {
            @Override
            public void onResponse(Call<BuyCoinsResult> call, Response<BuyCoinsResult> response) {

                if(!response.isSuccessful()){
                    AppUtils.showMessageDialog(ActivityTextDraw.this, "Ошибка соединения, попробуйте позднее");
                }else {
                    BuyCoinsResult buyResult = response.body();
                    if (buyResult.status) {
                        AppUtils.setCoins(ActivityTextDraw.this, buyResult.coins);
                        Toast.makeText(ActivityTextDraw.this,"Вы получили \"" + amount + "\" монет", Toast.LENGTH_SHORT).show();
                        AppUtils.trackEventIfEnabled(ActivityTextDraw.this, "coin");
                    } else {
                        AppUtils.showMessageDialog(ActivityTextDraw.this, buyResult.message);
                    }
                }
            }

            @Override
            public void onFailure(Call<BuyCoinsResult> call, Throwable t) {

                AppUtils.showMessageDialog(ActivityTextDraw.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Skips the current offline word on the server. A loading dialog stays up until either
     * callback dismisses it, and success stores the new coin total and opens the offline result as
     * not answered.
     */
    private void purchaseBomb(){
        if(!AppUtils.checkNetworkOrShowError(this)) return;

        AppUtils.showLoadingDialog(this);

        SimpleInfo bomb = new SimpleInfo();

        String pass = AppUtils.getPassword(this);
        bomb.login = AppUtils.getUser(this);
        String hash = AppUtils.md5(bomb.login + pass);
        bomb.md5 = hash;

        bomb.user_id = AppUtils.getUserId(this);

        apiService.getApi().SkipOfflineGame(bomb).enqueue(new Callback<BuyCoinsResult>() {
            @Override
            public void onResponse(Call<BuyCoinsResult> call, Response<BuyCoinsResult> response) {

                AppUtils.dismissLoadingDialog(ActivityTextDraw.this);

                if(!response.isSuccessful()){
                    AppUtils.showMessageDialog(ActivityTextDraw.this, "Ошибка соединения, попробуйте позднее");
                }else {
                    BuyCoinsResult buyResult = response.body();
                    if (buyResult.status) {
                        AppUtils.setCoins(ActivityTextDraw.this, buyResult.coins);
                        openOfflineResultScreen(false);
                    } else {
                        AppUtils.showMessageDialog(ActivityTextDraw.this, buyResult.message);
                    }
                }
            }

            @Override
            public void onFailure(Call<BuyCoinsResult> call, Throwable t) {

                AppUtils.dismissLoadingDialog(ActivityTextDraw.this);

                AppUtils.showMessageDialog(ActivityTextDraw.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * Reports the answering round as solved or given up, then opens the result screen only when
     * the server confirms. Practice skips the server entirely, and without network nothing is
     * sent.
     */
    public void reportCompletion(Boolean complete){
        if(isPractice) {
            openPracticeResultScreen();
            return;
        }

        if(!hasNetworkConnection()){
            AppUtils.showMessageDialog(this, "Нет интернет соединения");
            return;
        }

        CompleteInfo cOff = new CompleteInfo();

        String pass = AppUtils.getPassword(this);
        cOff.login = AppUtils.getUser(this);
        String hash = AppUtils.md5(cOff.login + pass);
        cOff.md5 = hash;

        cOff.user_id = AppUtils.getUserId(this);

        cOff.game_id = gameId;

        cOff.complete = complete ? 1 : 0;

        apiService.getApi().CompleteGame(cOff).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {

                if(!response.isSuccessful()){
                    AppUtils.showMessageDialog(ActivityTextDraw.this, "Ошибка соединения, попробуйте позднее");
                }else {
                    SimpleResult completeResult = response.body();

                    if (completeResult.status) {
                        openRoundResultScreen();
                    } else {
                        AppUtils.showMessageDialog(ActivityTextDraw.this, completeResult.message);
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
                AppUtils.showMessageDialog(ActivityTextDraw.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    /**
     * The first press while the replay runs only stops it. Later presses ask for confirmation:
     * offline play offers a skip for 10 coins, answering offers to give up, and watch mode does
     * nothing more.
     */
    public void DontKnowAnswer(View view) {

        AppUtils.trackEventIfEnabled(this, "button_click");
        //this is possible when player watches an answering final drawing
        if(isWatch || isOffline){
            // lockDrawing needs the canvas; without one drawingLocked stays false and every press
            // only retries the lock.
            if(!drawingLocked) {
                lockDrawing();
            }else{
                if(isOffline) {
                    Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
                    dialog.requestWindowFeature(1);
                    dialog.setContentView(R.layout.yes_no_dialog);
                    AppUtils.applyImmersiveMode(dialog);
                    AutoResizeTextView myMsg = dialog.findViewById(R.id.atvText);
                    myMsg.setTextAutoSize("Вы действительно хотите пропустить ход за 10 монет?");
                    ImageButton yesBtn = dialog.findViewById(R.id.btnConfirm);
                    yesBtn.setOnClickListener(v -> onSkipTurnClick(dialog, v));
                    ImageButton noBtn = dialog.findViewById(R.id.btnCancel);
                    noBtn.setOnClickListener(v -> onCancelDialogClick(dialog, v));
                    dialog.show();
                    AppUtils.clearDialogFlags(dialog);
                }
            }
        }

        //this is possible when player tries to answer final drawing
        if(isAnswering) {

            if (!drawingLocked) {
                lockDrawing();

                if(isAnswering){
                    Button btn = findViewById(R.id.btn_ready);
                    if(btn != null){
                        AppUtils.setBackground(this, btn, R.drawable.roundbutton_blue);
                    }
                }
            } else {

                Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.yes_no_dialog);
                AppUtils.applyImmersiveMode(dialog);
                AutoResizeTextView myMsg = dialog.findViewById(R.id.atvText);
                myMsg.setTextAutoSize("Вы действительно хотите сдаться?");
                ImageButton yesBtn = dialog.findViewById(R.id.btnConfirm);
                yesBtn.setOnClickListener(v -> onLeaveRoundClick(dialog, v));
                ImageButton noBtn = dialog.findViewById(R.id.btnCancel);
                noBtn.setOnClickListener(v -> onDismissClick(dialog, v));
                dialog.show();
                AppUtils.clearDialogFlags(dialog);
            }
        }
    }

    private void onCancelDialogClick(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    private void onLeaveRoundClick(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        // Giving up is reported as incomplete; the result screen opens only after the server
        // accepts it.
        complete = false;
        reportCompletion(complete);

        dialog.cancel();
    }

    private void onDismissClick(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    private void onSkipTurnClick(Dialog dialog, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        // The dialog closes at once, while the purchase result arrives later in purchaseBomb's
        // callbacks.
        purchaseBomb();

        dialog.cancel();
    }

    /**
     * Leaves for the menu. lockDrawing stops the brush first. Progress is saved only when a view
     * triggered the call, since the back handler saves before passing null.
     */
    public void LoadMenuActivity(View view) {
        lockDrawing();

        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        if(view != null) saveOfflineProgress();

        boolean showAd = false;
        // Online with network: without Appodeal the menu is told through its extra to show the
        // other ad; with Appodeal an interstitial is shown here. Offline play shows none.
        if(!isOffline) {
            if (hasNetworkConnection()) {
                if (!AppUtils.isAppodealInitialized()) {
                    showAd = true;
                } else {
                    AppUtils.showAppodealInterstitial(this);
                }
            }
        }

        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        // Clear-top with single-top brings back an existing menu instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("showYandexAdvert", showAd);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    public void UseBombClick(View view) {
        if(view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        // A one-element array lets the dialog lambda carry the coin count into applyLifelineHint,
        // which lowers it there.
        final int[] coinsR = new int[1];
        coinsR[0] = AppUtils.getCoins(this);

        String text = word.toUpperCase();

        // The hint costs 2 coins outside practice. With fewer coins the player is offered a
        // rewarded ad if one is ready, or told there are not enough coins.
        if(isPractice || coinsR[0] >= 2){
            Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
            dialog.requestWindowFeature(1);
            dialog.setContentView(R.layout.yes_no_dialog);
            AppUtils.applyImmersiveMode(dialog);
            AutoResizeTextView myMsg = dialog.findViewById(R.id.atvText);
            if(isPractice){
                myMsg.setTextAutoSize("Вы действительно хотите удалить лишние буквы?");
            }else{
                myMsg.setTextAutoSize("Вы действительно хотите удалить лишние буквы за 2 монеты?");
            }
            ImageButton yesBtn = dialog.findViewById(R.id.btnConfirm);
            yesBtn.setOnClickListener(v -> applyLifelineHint(dialog, text, coinsR, v));
            ImageButton noBtn = dialog.findViewById(R.id.btnCancel);
            noBtn.setOnClickListener(v -> onCancelBombClick(dialog, v));
            dialog.show();
            AppUtils.clearDialogFlags(dialog);
        }else{
            if(AppUtils.isAdReady()){
                showBombConfirmDialog();
            }else{
                AppUtils.showMessageDialog(ActivityTextDraw.this, "У вас недостаточно монет для использования подсказки");
            }
        }
    }

    private void onCancelBombClick(Dialog dialog, View view){
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    /**
     * Hides every remaining button whose letter the word does not need. All tapped letters return
     * first so their buttons count as available. With 14 free buttons and a 5-letter word,
     * removeCounter is 9; after that, available buttons equal the word's letters, so a second use
     * finds 0 and shows the already-used message.
     */
    private void applyLifelineHint(Dialog dialog, String text, int[] coinsR, View view){

        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();

        //clearing all the cells (except cells with previously use hint)
        for(int i=0; i<cellLetters.length; i++){
            // Hint-revealed and separator cells keep their content; only tapped letters go back.
            if(!cellLetters[i].equals("") && !cellLetters[i].equals("-") && !cellRevealed[i] && !cellLetters[i].equals(" ")){
                clearCell(i);
            }
        }

        ArrayList<Character> chars = new ArrayList<>();
        for(int i=0; i<text.length(); i++){
            if(text.charAt(i) != '-' && text.charAt(i) != ' ') {
                chars.add(text.charAt(i));
            }
        }

        int btnsLeft = 0;
        for(int i = 0; i< buttonAvailable.length; i++){
            if(buttonAvailable[i]) btnsLeft += 1;
        }

        int removeCounter = btnsLeft - chars.size();

        if(removeCounter > 0) {
            AppUtils.trackEventIfEnabled(this, "lifeline");

            Random rand = new Random();

            // Available button indices are collected and then visited in random order, so among
            // buttons with the same letter, which one stays is random.
            Integer[] btnIndexes = new Integer[btnsLeft];
            int counter = 0;
            for(int i = 0; i< buttonAvailable.length; i++){
                if(buttonAvailable[i]){
                    btnIndexes[counter++] = i;
                }
            }

            ArrayList<Integer> removedIndexes = new ArrayList<>();
            while (removedIndexes.size() < btnsLeft) {
                int n = rand.nextInt(btnsLeft);// get random index

                if (!removedIndexes.contains(btnIndexes[n])) {
                    removedIndexes.add(btnIndexes[n]);
                }
            }

            ArrayList<Integer> toRemove = new ArrayList<>();
            for(int i=0; i<removedIndexes.size(); i++){
                // Each button whose letter the word still needs uses up one occurrence; every
                // other one becomes a removal candidate. Because no more than chars.size buttons
                // can match, toRemove always holds at least removeCounter entries.
                if(chars.contains((char) buttonLetters[removedIndexes.get(i)].charAt(0))){
                    chars.remove(chars.indexOf((char) buttonLetters[removedIndexes.get(i)].charAt(0)));
                } else {
                    toRemove.add(removedIndexes.get(i));
                }
            }

            for(int i=0; i<removeCounter; i++){
                buttons.get(toRemove.get(i)).setVisibility(View.INVISIBLE);
                buttonAvailable[toRemove.get(i)] = false;

                Animation animatorRetrieve = AnimationUtils.loadAnimation(this, R.anim.cell_retrieve);
                buttons.get(toRemove.get(i)).startAnimation(animatorRetrieve);
            }

            //avoiding payment and server call if practice
            if (!isPractice) {
                // The coin count is lowered by 2 unless it equals 9999, stored locally, and the
                // usage is then sent to the server.
                if (coinsR[0] != 9999) {
                    coinsR[0] -= 2;
                }
                AppUtils.setCoins(ActivityTextDraw.this, coinsR[0]);

                sendBombUsage();
            }
        }else{
            AppUtils.showMessageDialog(ActivityTextDraw.this, "Вы уже использовали подсказку удаления ненужных букв");
        }
    }

    /**
     * With Appodeal initialized showInterstitial is used, which shows a rewarded video if one is
     * loaded; otherwise the AppUtils rewarded ad is shown.
     */
    private void onWatchAdClick(Dialog dialog, View view){
        if(AppUtils.isAppodealInitialized()){
            showInterstitial();
        }else{
            showRewardedAd();
        }
        dialog.dismiss();
    }

    private void onDialogDismissClick(Dialog dialog, View view){
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
    }

    /**
     * Ends the practice waiting dialog: shows the label and ready button that hideHintViews hid,
     * then starts the replay.
     */
    private void onResultDialogClose(Dialog resultDialog, DrawingDocument drawingDocument, View view){
        AppUtils.trackEventIfEnabled(this, "button_click");

        resultDialog.dismiss();

        AutoResizeTextView label_skip = findViewById(R.id.label_skip_turn);
        if(label_skip != null){
            label_skip.setVisibility(View.VISIBLE);
        }

        Button btn = findViewById(R.id.btn_ready);
        if(btn != null){
            btn.setVisibility(View.VISIBLE);
        }

        showDrawing(drawingDocument);
    }

    private void onContinueClick(Dialog exitDialog, View view){
        AppUtils.trackEventIfEnabled(this, "button_click");
        exitDialog.dismiss();

        openPostPracticeScreen();
    }

    /**
     * Mask positions are cell indices. Each non-'*' position reveals that cell's expected letter
     * in green, but only if some available button carries that letter. The button stays available,
     * and cellRevealed keeps the cell out of letter taps and keeps it filled when progress is
     * saved.
     */
    private void markHintedCells(String hintMask){
        for(int i=0; i<hintMask.length(); i++){
            if(!String.valueOf(hintMask.charAt(i)).equals("*")){
                String letter = cells.get(i).getTag(R.id.str_tag).toString();
                for(int btn=0; btn<buttons.size(); btn++){
                    if(buttonAvailable[btn] && buttonLetters[btn].equals(letter)){
                        cellRevealed[i] = true;
                        cells.get(i).setTextColor(ContextCompat.getColor(this, R.color.android_green));
                        cells.get(i).setTextAutoSize(letter);
                        cellLetters[i] = letter;

                        break;
                    }
                }
            }
        }
    }

    private void hideDisabledCells(String disabledMask) {
        for(int i=0; i<disabledMask.length(); i++){
            // Mask positions here are button indices; any non-'*' entry hides a still-available
            // button with the retrieve animation.
            if(!String.valueOf(disabledMask.charAt(i)).equals("*")){
                if(buttonAvailable[i]) {
                    buttons.get(i).setVisibility(View.INVISIBLE);
                    buttonAvailable[i] = false;

                    Animation animatorRetrieve = AnimationUtils.loadAnimation(this, R.anim.cell_retrieve);
                    buttons.get(i).startAnimation(animatorRetrieve);
                }
            }
        }
    }

    /*****
     *
     * saving user progress on answering/watching drawings if this game type is offline
     *
     * *****/
    private void saveOfflineProgress() {
        // Only offline games store progress; the word, button letters and both masks are kept in
        // AppUtils storage for onCreate to restore.
        if(!isOffline) return;

        //save word if new
        AppUtils.saveOfflineWord(this, word);

        //save button letters
        String enabledBtnsMask = "";

        // Letters are written in button order, so presetLetters rebuilds the same layout.
        for(int i=0; i<buttons.size(); i++){
            enabledBtnsMask += buttonLetters[i];
        }

        AppUtils.saveOfflineLetters(this, enabledBtnsMask);

        //save cells state
        String openedCellMask = "";

        // '+' marks revealed cells and '*' all others; for "КОТ" with only the first cell
        // revealed, the mask is "+**".
        for(int i=0; i<cells.size(); i++){

            if(cellRevealed[i]){
                openedCellMask += "+";
            }else{
                openedCellMask += "*";
            }

            // Tapped letters are sent back before the button mask is built, so those buttons count
            // as available and only hint-removed buttons are saved as '+'.
            if(!cellRevealed[i]){//reverting all non revealed cells
                if(!cellLetters[i].equals("") && !cellLetters[i].equals(" ") && !cellLetters[i].equals("-")) {
                    clearCell(i);
                }
            }
        }

        AppUtils.saveOfflineCellsMask(this, openedCellMask);

        //saving disabled buttons
        String buttonsOpenMask = "";

        // '*' marks an available button and '+' a hidden one, matching what hideDisabledCells
        // reads.
        for(int i=0; i<buttons.size(); i++){
            if(buttonAvailable[i]){
                buttonsOpenMask += "*";
            }else{
                buttonsOpenMask += "+";
            }
        }

        AppUtils.saveOfflineButtonsMask(this, buttonsOpenMask);
    }

    private void adjustAdContainerHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density converts dp to pixels: at density 2.0 the container is 104 px on a phone and 184
        // px on a tablet.
        int screenHeight = (int) Math.ceil(dm.heightPixels / dm.density);
        float density = dm.density;

        FrameLayout container = findViewById(R.id.ad_frame_container);

        if(container != null) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.height = (int) Math.ceil(52 * density);
            if(isTablet()){
                params.height = (int) Math.ceil(92 * density);
            }
        }
    }

    /**
     * A tablet here is a large or bigger screen layout, or a smallest width of at least 600 dp.
     */
    private boolean isTablet() {
        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        boolean large = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        boolean wide = configuration.smallestScreenWidthDp >= 600;
        return (large || wide);
    }

    private void showInterstitial(){
        if(Appodeal.isLoaded(Appodeal.REWARDED_VIDEO))
        {
            Appodeal.show(this, Appodeal.REWARDED_VIDEO);
        }
    }

    /**
     * With Appodeal the bottom banner is used; otherwise AppUtils loads a banner view and it is
     * added to the ad container when one exists.
     */
    private void showBannerAd(){
        if(AppUtils.isAppodealInitialized()){
            Appodeal.show(this, Appodeal.BANNER_BOTTOM);
        }else{
            // Getting a reference to the ad view
            ViewGroup mAdViewGroup = findViewById(R.id.ad_frame_container);

            if(mAdViewGroup != null) {
                AppUtils.loadBannerAd(getApplicationContext());

                if (AppUtils.bannerAdView != null) {
                    mAdViewGroup.addView(AppUtils.bannerAdView);
                }
            }
        }
    }

    /**
     * The callback is bound to this activity's lifecycle. Practice asks before leaving; otherwise
     * progress is saved here and the menu is opened with a null view so it is not saved twice.
     */
    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityTextDraw.this, "button_click");

                if (isPractice) {
                    showExitDialog();
                } else {
                    saveOfflineProgress();
                    LoadMenuActivity(null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * For each cell, the first unused button with that cell's expected letter flies in, 300 ms
     * after the previous one, so a 3-letter word lands at 0, 300 and 600 ms. usedButtons keeps
     * repeated letters on different buttons; a cell with no matching button stays empty and
     * checkAnswer never completes.
     */
    private void placeLettersInCells(){//Animates the retrieving of drawn letters into correct answer cells, called after successful completion of watched drawing from a group game
        ArrayList<Integer> usedButtons = new ArrayList<>();

        int startDelay = 0;

        for(int c=0; c<cells.size(); c++){
            String searchLetter = cells.get(c).getTag(R.id.str_tag).toString();

            for(int i=0; i<buttons.size(); i++){
                if(usedButtons.contains(i)) continue;

                // Any letter already in the cell goes back first; after the first pass this check
                // finds the cell empty.
                if(!cellLetters[c].equals("") && !cellLetters[c].equals("-") && !cellLetters[c].equals(" ")){
                    clearCell(c);
                }

                if(buttonLetters[i].equals(searchLetter)){
                    moveButtonToCell(i, c, startDelay);
                    usedButtons.add(i);
                    startDelay += 300;
                    break;
                }
            }
        }
    }

    /**
     * Runs once: it locks the canvas, marks the animators for cancelling and hides the brush.
     */
    private void lockDrawing(){
        if(!drawingLocked){
            if(canvas != null){
                canvas.drawingLocked = true;

                animatorsActive = true;
                drawingLocked = true;

                if(flyingImage != null) flyingImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void computeScale(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;

        float referenceHeight = 580f;

        // Scale is screen height in pixels over 580, so 1920 px gives about 3.31.
        scale = screenHeight/referenceHeight;
    }

    /**
     * Compares each cell's text with its expected letter. An empty cell ends the check with no
     * feedback. Space and hyphen cells already hold their character, so they always match.
     */
    private void checkAnswer(){
        Boolean allFilled = true;
        Boolean correct = true;
        for(int i=0; i<cells.size(); i++){
            String data = cells.get(i).getText().toString();
            String expected = (String) cells.get(i).getTag(R.id.str_tag);

            if(data.equals("")){
                allFilled = false;
                correct = false;
                break;
            }

            if(!data.equals(expected)){
                correct = false;
            }
        }

        if(!allFilled) return;

        if(!correct){
            playErrorAnimation();
        }else{
            onRoundCorrect();
        }
    }

    /**
     * Disables all buttons and cells and starts a reveal on every cell, 50 ms apart.
     */
    private void onRoundCorrect(){

        AppUtils.trackEventIfEnabled(this, "correct");//sound

        solved = true;

        for (Button button : buttons) {
            button.setEnabled(false);
        }

        //playing complete animation
        totalAnimations = 0;
        finishedAnimations = 0;

        long aggr_delay = 0;

        for (int i=0; i<cells.size(); i++) {
            cells.get(i).setEnabled(false);
            playPathRevealAnimation(cells.get(i), aggr_delay);

            aggr_delay += 50;//aggregate delay

            // Space cells are animated but not counted, so finishRound runs once the counted
            // number of ends is reached.
            if(!cellLetters[i].equals(" "))
                totalAnimations += 1;
        }
    }

    /**
     * Answering reports the solved round to the server, offline opens the offline result as
     * solved, and watching opens the round result.
     */
    private void finishRound(){
        if(isAnswering){
            complete = true;
            reportCompletion(complete);
        }else{
            if(isOffline){
                openOfflineResultScreen(true);
            }else{
                openRoundResultScreen();
            }
        }
    }

    /**
     * Also counts a connection that is still being set up as available.
     */
    private boolean hasNetworkConnection(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * Sent only with network and unlimited coins; both responses are ignored.
     */
    private void reportSimpleProgress(){
        if(!ensureNetwork()) return;

        if(!AppUtils.hasUnlimitedCoins(this)) return;

        SimpleInfo command = new SimpleInfo();

        String pass = AppUtils.getPassword(this);
        command.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(command.login + pass);
        command.md5 = md5;

        command.user_id = AppUtils.getUserId(this);

        apiService.getApi().SendSimpleInfo(command).enqueue(new Callback<SimpleResult>() {
            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {
            }
        });
    }

    /**
     * Reports hint use with the same login hash as the other requests; the local coin count has
     * already been changed, and both responses are ignored.
     */
    private void sendBombUsage(){
        SimpleInfo command = new SimpleInfo();

        String pass = AppUtils.getPassword(this);
        command.login = AppUtils.getUser(this);
        String md5 = AppUtils.md5(command.login + pass);
        command.md5 = md5;

        command.user_id =  AppUtils.getUserId(this);

        apiService.getApi().UseBombs(command).enqueue(new Callback<SimpleResult>() {

            @Override
            public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {


            }

            @Override
            public void onFailure(Call<SimpleResult> call, Throwable t) {


            }
        });
    }

    /**
     * Moves the brush image's X and Y along the path at one millisecond per pixel of length,
     * capped at 1200 ms: a 500-pixel path takes 500 ms, a 3000-pixel one 1200 ms. An empty path
     * returns before its animator is stored or started.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animatePath(Path ObjectPath, int index, int maxIndex) {
        final ObjectAnimator oneAnimator = ObjectAnimator.ofFloat( flyingImage, View.X, View.Y, ObjectPath);
        oneAnimator.setInterpolator(new LinearInterpolator());

        PathMeasure pathMeasure = new PathMeasure( ObjectPath, false);
        if( ObjectPath.isEmpty() )
        {
            return;
        }

        long duration = ( long ) ( pathMeasure.getLength() * 1f );

        if(duration > 1200) duration = 1200;

        oneAnimator.setDuration(duration);
        oneAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a lock, the first animator to end removes all listeners before cancelling,
                // so the cancelled animators do not run this handler again.
                if(animatorsActive){
                    for(int i=0; i<animators.size(); i++){
                        animators.get(i).removeAllListeners();
                        animators.get(i).cancel();
                    }

                    flyingImage.setVisibility(View.INVISIBLE);

                    animatorsActive = false;
                }

                // The last path's animation hides the brush when the replay ends normally.
                if(index == maxIndex) flyingImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animators.add(oneAnimator);
        oneAnimator.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void loadDrawingPaths(DrawingDocument drawingDocument) {
        // Only showDrawing calls this, after checking that flyingImage is not null.
        pathCount = drawingDocument.segments.size();

        paths.clear();

        flyingImage.setVisibility(View.VISIBLE);

        // topMargin starts at the brush height and subtracts the heights of the canvas frame,
        // context area, top panel and 1.5% of the main layout, so it usually ends negative and
        // convertPath moves paths down by that amount.
        float topMargin = 0;
        float border = 0;

        if(flyingImage != null){
            topMargin = flyingImage.getMeasuredHeight();
        }

        FrameLayout canvasPanel = findViewById(R.id.canvas_frame);
        if(canvasPanel != null){
            topMargin -= canvasPanel.getMeasuredHeight();
        }

        FrameLayout contextPanel = findViewById(R.id.context_root);
        if(contextPanel != null){
            topMargin -= contextPanel.getMeasuredHeight();
        }

        FrameLayout topPanel = findViewById(R.id.top_panel);
        if(topPanel != null){
            topMargin -= topPanel.getMeasuredHeight();
        }

        LinearLayout mainPanel = findViewById(R.id.main_root);
        if(mainPanel != null){
            float height = mainPanel.getMeasuredHeight();

            float canvasWidth = mainPanel.getMeasuredWidth();

            topMargin -= height * 0.015f;

            // Portrait uses a 1.5% side border. Landscape also centers the square canvas: width
            // 1920 and height 1080 give 420 + 28.8 = 448.8 px.
            if(height > canvasWidth){
                border = (float)(canvasWidth * 0.015f);
            } else {
                border = (float)(canvasWidth - height)/2 + canvasWidth * 0.015f;//for horizontal orientation
            }
        }

        for(PathSegments drawingPath : drawingDocument.segments){
            DrawPath path = convertPath(drawingPath, border, topMargin);
            paths.add(path);
        }
    }

    /**
     * Moves each MOVE_TO and LINE_TO point right by border and down by -topMargin; other point
     * kinds are skipped.
     */
    private DrawPath convertPath(PathSegments ps, float border, float topMargin){
        DrawPath path = new DrawPath();

        for (PathSegments.PathPoint p : ps.points) {
            if(p.getType().equals(PathSegments.PathPoint.PointKind.MOVE_TO)){
                path.moveTo(p.getX() + border, (p.getY() - topMargin));
            }else if(p.getType().equals(PathSegments.PathPoint.PointKind.LINE_TO)){
                path.lineTo(p.getX() + border, (p.getY() - topMargin));
            }
        }

        return path;
    }

    /**
     * Parses the drawing, scales it from 200×200 document units to the canvas size, fills the gaps
     * between flood-fill rows and scales stroke widths. It needs a measured canvas and strokes
     * indexed like segments. A canvas of 800×800 turns the point (50, 100) into (200, 400).
     */
    private void prepareDrawingPaths(){
        DrawingDocument temp_doc = new DrawingDocument();
        temp_doc.setData(drawingData);

        float canvas_height = canvas.getHeight();
        float canvas_width = canvas.getWidth();

        for(int i=0; i<temp_doc.segments.size(); i++){
            Boolean floodFill = false;

            if(temp_doc.strokes.get(i).getMode() == CanvasView.CanvasMode.FLOODFILL){
                floodFill = true;
            }

            //scaling points from the 200x200 document space to the canvas size
            for(PathSegments.PathPoint point : temp_doc.segments.get(i).points){
                    // Flood-fill coordinates are rounded to whole pixels, so strips on one row
                    // share the exact Y that the grouping below compares.
                    if(floodFill) {
                        point.setX(Math.round(point.getX() * canvas_width / 200f));
                        point.setY(Math.round(point.getY() * canvas_height / 200f));
                    }else{
                        point.setX(point.getX() * canvas_width / 200f);
                        point.setY(point.getY() * canvas_height / 200f);
                    }
            }

            if(floodFill) {
                ArrayList<PathSegments.PathPoint> points = new ArrayList<>(temp_doc.segments.get(i).points);

                List<List<PathSegments.PathPoint>> floodFillPathPairs = new ArrayList<>();

                //pairing the start and the end point of every strip
                for (int f = 1; f < points.size(); f += 2) {
                    // Flood-fill points come as start and end pairs; each odd index f pairs with
                    // f-1 to form one horizontal strip.
                    floodFillPathPairs.add(new PathPointPair(points, f));
                }

                sortPathsByY(floodFillPathPairs);

                List<List<List<PathSegments.PathPoint>>> floodFillRows = new ArrayList<List<List<PathSegments.PathPoint>>>();

                float prevDistance = -1;

                //sorting pairs of floodfill strips into an array of arrays by rows
                for (int pairIndex = 0; pairIndex < floodFillPathPairs.size(); pairIndex++) {
                    // Sorted strips start a new row whenever Y changes, so each row holds all
                    // strips with one Y.
                    if (prevDistance != floodFillPathPairs.get(pairIndex).get(0).getY()) {
                        prevDistance = floodFillPathPairs.get(pairIndex).get(0).getY();

                        floodFillRows.add(new ArrayList<List<PathSegments.PathPoint>>());
                    }

                    floodFillRows.get(floodFillRows.size() - 1).add(floodFillPathPairs.get(pairIndex));
                }

                //summarizing row distances
                HashMap<Float, Integer> stats = new HashMap<Float, Integer>();
                // Counts how often each row-to-row gap occurs.
                for (int rowIndex = 1; rowIndex < floodFillRows.size(); rowIndex++) {

                    float distance = floodFillRows.get(rowIndex).get(0).get(0).getY() - floodFillRows.get(rowIndex - 1).get(0).get(0).getY();

                    if (!stats.containsKey(distance)) {
                        stats.put(distance, 1);
                    } else {
                        int num = stats.get(distance) + 1;
                        stats.put(distance, num);
                    }
                }

                //filling the gaps between neighbouring rows with interpolated strips
                ArrayList<PathSegments.PathPoint> interpolated = new ArrayList<>();

                for (int rowIndex = 1; rowIndex < floodFillRows.size(); rowIndex++) {
                    List<List<PathSegments.PathPoint>> currRow = floodFillRows.get(rowIndex);
                    List<List<PathSegments.PathPoint>> prevRow = floodFillRows.get(rowIndex - 1);

                    float distance = currRow.get(0).get(0).getY() - prevRow.get(0).get(0).getY();

                    // Rows one pixel apart or closer are already adjacent and need no filling.
                    if(distance <= 1) continue;

                    if(stats.containsKey(distance)) {
                        for (List<PathSegments.PathPoint> strip1 : currRow) {
                            float minWidth1 = strip1.get(1).getX() - strip1.get(0).getX();

                            for (List<PathSegments.PathPoint> strip2 : prevRow) {
                                float minWidth2 = strip2.get(1).getX() - strip2.get(0).getX();

                                float xMinDelta1 = 0;
                                float xMinEndDelta1 = 0;
                                float yMinDelta1 = 0;
                                float yMinEndDelta1 = 0;

                                // Two strips are linked only if the narrower one's center lies
                                // inside the wider one; otherwise the pair is skipped.
                                if (minWidth1 < minWidth2) {
                                    float center1 = minWidth1 / 2 + strip1.get(0).getX();
                                    if (center1 >= strip2.get(0).getX() && center1 <= strip2.get(1).getX()) {
                                        xMinDelta1 = (strip1.get(0).getX() - strip2.get(0).getX()) / distance;
                                        xMinEndDelta1 = (strip1.get(1).getX() - strip2.get(1).getX()) / distance;

                                        yMinDelta1 = (strip1.get(0).getY() - strip2.get(0).getY()) / distance;
                                        yMinEndDelta1 = (strip1.get(1).getY() - strip2.get(1).getY()) / distance;
                                    } else {
                                        continue;
                                    }
                                } else {
                                    float center2 = minWidth2 / 2 + strip2.get(0).getX();
                                    if (center2 >= strip1.get(0).getX() && center2 <= strip1.get(1).getX()) {
                                        xMinDelta1 = (strip1.get(0).getX() - strip2.get(0).getX()) / distance;
                                        xMinEndDelta1 = (strip1.get(1).getX() - strip2.get(1).getX()) / distance;

                                        yMinDelta1 = (strip1.get(0).getY() - strip2.get(0).getY()) / distance;
                                        yMinEndDelta1 = (strip1.get(1).getY() - strip2.get(1).getY()) / distance;
                                    } else {
                                        continue;
                                    }
                                }

                                // Adds distance - 1 straight-line strips between the two. From
                                // (10,20)-(30,20) to (14,24)-(34,24), distance 4, it adds strips
                                // at Y 21, 22 and 23 spanning 11–31, 12–32 and 13–33.
                                for (int d = 1; d < distance; d++) {
                                    PathSegments.MovePoint startPoint = new PathSegments.MovePoint(strip2.get(0).getX() + (xMinDelta1 * d), strip2.get(0).getY() + (yMinDelta1 * d));
                                    PathSegments.LinePoint endPoint = new PathSegments.LinePoint(strip2.get(1).getX() + (xMinEndDelta1 * d), strip2.get(1).getY() + (yMinEndDelta1 * d));

                                    interpolated.add(startPoint);
                                    interpolated.add(endPoint);
                                }
                            }
                        }
                    }
                }

                // The filler strips follow the original points in the same segment.
                temp_doc.segments.get(i).points.addAll(interpolated);
            }
        }

        // Stroke widths scale with canvas height over 200, like the Y coordinates.
        for (PathStroke stroke: temp_doc.strokes) {
            stroke.setSize(stroke.getSize() * canvas_height / 200f);
        }

        // Practice shows a waiting dialog before the replay; otherwise replay starts now.
        if(isPractice){
            showResultDialog(temp_doc);
        }else{
            showDrawing(temp_doc);
        }
    }

    private static void sortPathsByY(List<List<PathSegments.PathPoint>> pairs) {
        Collections.sort(pairs, new Comparator() {
            public int compare(Object arg1, Object arg2) {
                ArrayList<PathSegments.PathPoint> pair1 = (ArrayList<PathSegments.PathPoint>) arg1;
                ArrayList<PathSegments.PathPoint> pair2 = (ArrayList<PathSegments.PathPoint>) arg2;

                // Orders strips by the first point's Y truncated to int; the points were already
                // rounded, so nothing is lost. The casts work because each element is a
                // PathPointPair, which is an ArrayList.
                return ((Integer)(int)pair1.get(0).getY()).compareTo((int)pair2.get(0).getY());
            }
        });
    }

    private static class PathPointPair extends ArrayList<PathSegments.PathPoint>{
        /**
         * Holds points[index-1] and points[index]; index must be odd, at least 1 and below the
         * list size.
         */
        PathPointPair(ArrayList<PathSegments.PathPoint> points, int index){
            add(points.get(index - 1));
            add(points.get(index));
        }
    }

    /**
     * Shown when the player lacks coins for a hint and an ad is ready, offering 5 coins for
     * watching it.
     */
    public void showBombConfirmDialog(){
        Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.dlg_coins_zero);
        AppUtils.applyImmersiveMode(dialog);
        ImageButton btnDismiss = dialog.findViewById(R.id.BuyCoinsNo);
        btnDismiss.setOnClickListener(v -> onDialogDismissClick(dialog, v));
        AutoResizeTextView title = dialog.findViewById(R.id.tv_for_advice789);
        title.setTextAutoSize("У вас недостаточно монет для использования подсказки");
        AutoResizeTextView body = dialog.findViewById(R.id.tv_for_advice14);
        body.setTextAutoSize("Вы можете заработать 5 монет за просмотр короткого рекламного видео");
        ImageButton btnWatchAd = dialog.findViewById(R.id.BuyCoinsYes10);
        btnWatchAd.setOnClickListener(v -> onWatchAdClick(dialog, v));
        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    /**
     * Does nothing when AppUtils has no rewarded ad. A failed show or a dismissal resets the ad
     * through AppUtils; a granted reward raises rewardEarned for the next resume.
     */
    private void showRewardedAd(){
        RewardedAd rewardedAd = AppUtils.rewardedAd;
        if(rewardedAd != null) {
            rewardedAd.setAdEventListener(new RewardedAdEventListener() {
                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailedToShow(@NonNull final AdError adError) {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onAdDismissed() {
                    AppUtils.resetRewardedAd(getApplicationContext());
                }

                @Override
                public void onRewarded(@NonNull final Reward reward) {
                    rewardEarned = true;
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdImpression(@Nullable final ImpressionData impressionData) {
                }
            });
            rewardedAd.show(this);
        }
    }

    private void showResultDialog(DrawingDocument document){
        Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog_result_wait);

        // Not cancelable, so the player has to go through the continue button, which starts the
        // replay.
        dialog.setCancelable(false);

        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView rcv_message = dialog.findViewById(R.id.label_result_message);
        if(rcv_message != null && isAnswering){
            rcv_message.setTextAutoSize("Ждем рисунок оппонента");
        }

        ImageButton btn_continue = dialog.findViewById(R.id.btn_show_result);
        btn_continue.setOnClickListener(v -> onResultDialogClose(dialog, document, v));

        dialog.show();

        // After 2 s on the timer's thread, the UI change is posted to the main thread, since views
        // may only be touched there.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel(); // its one task: the timer's thread ends with it

                runOnUiThread(new Runnable() {
                    public void run() {
                        RelativeLayout parent = dialog.findViewById(R.id.result_frame_root);
                        if(parent != null) parent.setVisibility(View.INVISIBLE);

                        AutoResizeTextView rcv_message = dialog.findViewById(R.id.label_result_message);
                        if(rcv_message != null){
                            if(isAnswering){
                                rcv_message.setTextAutoSize("Соперник нарисовал вам слово, пора угадывать");
                            }else{
                                rcv_message.setTextAutoSize("Соперник ответил по вашему рисунку");
                            }
                        }

                        ImageButton btn_continue = dialog.findViewById(R.id.btn_show_result);
                        if(btn_continue != null) btn_continue.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        timer.schedule(task, 2000);

        AppUtils.clearDialogFlags(dialog);
    }

    /**
     * Brush paths are built only when the brush setting is on; loading the document into the
     * canvas starts the replay and its onPathAdded and onDrawingFinished callbacks.
     */
    private void showDrawing(DrawingDocument drawingDocument){
        if(canvasFrame != null && flyingImage != null && AppUtils.isShowBrush(this)) {
            loadDrawingPaths(drawingDocument);
        }

        canvas.loadDocument(drawingDocument, true);
    }

    private void showExitDialog(){
        Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.yes_no_dialog);
        AppUtils.applyImmersiveMode(dialog);
        AutoResizeTextView myMsg = dialog.findViewById(R.id.atvText);
        myMsg.setTextAutoSize("Вы действительно хотите прекратить обучение?");
        ImageButton yesBtn = dialog.findViewById(R.id.btnConfirm);
        yesBtn.setOnClickListener(v -> onContinueClick(dialog, v));
        ImageButton noBtn = dialog.findViewById(R.id.btnCancel);
        noBtn.setOnClickListener(v -> onNoClick(dialog, v));
        dialog.show();
        AppUtils.clearDialogFlags(dialog);
    }

    private void onNoClick(Dialog dialog, View view){
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.cancel();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first focus acts, because by then layout is done. Posting to the canvas lets
        // prepareDrawingPaths read a non-zero canvas width and height.
        if (firstFocus) {
            firstFocus = false;

            if (canvas == null) canvas = findViewById(R.id.drawing_canvas);

            if(canvas == null){
                if(isPractice) {
                    openPostPracticeScreen();
                }else{
                    LoadMenuActivity(null);
                }
                return;
            }

            canvas.post(this::prepareDrawingPaths);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception during cleanup is swallowed so destruction continues.
        try {
            AppUtils.resetRewardedAd(getApplicationContext());

            final View rootView = ActivityTextDraw.this.findViewById(R.id.layout_root);
            ((App) getApplication()).releaseView(rootView);

            AppUtils.recycleActivityViews(this);

            if (canvas != null) {
                canvas.release();
            }
        }catch (Exception e){
        }
    }

    @Override
    public void onResume() {
        // Credits an ad reward before the base resume runs.
        if(rewardEarned){
            claimPendingCoins();
        }

        super.onResume();
    }

    private void claimPendingCoins() {
        // The flag is cleared first so repeated resumes cannot credit the same reward twice. Five
        // coins are added locally, then either progress is reported (unlimited coins) or the
        // server is asked to add 5.
        rewardEarned = false;
        AppUtils.addCoins(this, 5);

        if (AppUtils.hasUnlimitedCoins(this)) reportSimpleProgress();
        else buyCoins(5);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
