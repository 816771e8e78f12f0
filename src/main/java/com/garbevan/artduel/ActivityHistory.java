/*
 * Shows the user's recent picture history as a three-column grid, from which the user can open one
 * picture or return to the gallery screen. onCreate builds the views and posts createCanvasCopy,
 * which calls loadGallery. That method either reuses AppUtils.cachedGalleryResult when returning
 * from the detail screen, or fetches the history through ApiProvider and stores it in
 * galleryResult and the cache, after which populateGallery rebuilds the grid. Each cell clones the
 * layout's CanvasView and hands it to PictureLoader, whose pause, resume and stop follow the
 * activity lifecycle. Opening a picture or going back finishes this activity before starting the
 * next one.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.garbevan.artduel.dbClasses.GalleryInfo;
import com.garbevan.artduel.dbClasses.GalleryResult;
import com.garbevan.artduel.dbClasses.SavedPictures;
import com.appodeal.ads.Appodeal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityHistory extends BaseActivity {

    ApiProvider apiProvider;

    PictureLoader pictureLoader;

    /**
     * Stays null until loadGallery gets a result, and populateGallery returns without drawing
     * while it is null; openPictureDetail indexes its savedPictures by grid position.
     */
    GalleryResult galleryResult = null;

    private float scale = 1f;

    /**
     * Template canvas from the layout; every thumbnail and historyCanvas is a clone of it.
     */
    private CanvasView canvasView;

    public void onSetupViews() {

    }

    /**
     * Tracks the click here and passes null so that LoadGalleryActivity does not track it a second
     * time.
     */
    public void LoadBackClick(View view) {

        AppUtils.trackEventIfEnabled(this, "button_click");

        LoadGalleryActivity(null);
    }
    public void LoadGalleryActivity(View view) {

        if (view != null) AppUtils.trackEventIfEnabled(this, "button_click");

        // The history screen is finished rather than kept on the back stack, so the gallery opened
        // below replaces it.
        finish();

        Intent intent = new Intent(this, ActivityGallery.class);
        intent.putExtra("userId", AppUtils.getUserId(this));
        intent.putExtra("name", AppUtils.getUserName(this));
        intent.putExtra("isFromSettings", true);
        intent.putExtra("isFromRollStatistic", false);
        intent.putExtra("isFromSearch", false);
        intent.putExtra("isFromHistory", true);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left_enter, R.anim.slide_from_left_leave);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiProvider = new ApiProvider();

        setContentView(R.layout.activity_history);
        // Back presses go through the callback to LoadGalleryActivity, so going back always
        // reopens the gallery instead of just closing this screen.
        registerBackCallback();
        enableHardwareAcceleration();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Set when the intent says the user came back from the picture detail screen;
            // loadGallery then reuses the cached result instead of calling the server. A missing
            // key reads as false.
            isFromHistoryMore = extras.getBoolean("isFromHistoryMore");
        }

        pictureLoader = new PictureLoader(this, 1, "history-loader");

        canvasView = (CanvasView) findViewById(R.id.painting_canvas);
        canvasView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        hideAds();

        AppUtils.isMenuShown = false;

        onSetupViews();

        // The explanatory dialog appears only when this helper returns true.
        if (AppUtils.consumeFirstHistoryFlag(this)) {
            AppUtils.showMessageDialog(this, "Здесь вы найдете рисунки, которые отправляли другим соперникам или в событие дня. Также отображаются удаленные из галереи рисунки. Вы можете сохранить рисунки себе в галерею. В историю не попадают рисунки, которые уже сохранены в галерею с помощью галочки. Всего отображается 25 последних рисунков и хранятся они 24 часа.");
        }

        //сохранение канвас из которого исползуются скопированные канвасы
        LinearLayout gallery = (LinearLayout) findViewById(R.id.gallery_list);
        // Posting to the list view defers createCanvasCopy and the load until the view hierarchy
        // is attached and laid out; populateGallery derives row heights from the scroll view's
        // width, which is zero before layout.
        gallery.post(this::createCanvasCopy);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup errors are swallowed so a failure in one step does not propagate out of
        // onDestroy; any step after a throwing one is skipped.
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.history_layout_container));
            AppUtils.recycleActivityViews(this);
            if (pictureLoader != null) pictureLoader.stop();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming the loader with the activity keeps thumbnail loading tied to the
        // visible screen; stop in onDestroy ends it.
        if (pictureLoader != null) pictureLoader.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pictureLoader != null) pictureLoader.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public AutoResizeTextView createEmptyView(int height)
    {
        AutoResizeTextView view = new AutoResizeTextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.setMargins(10, 10, 10, 10);
        view.setLayoutParams(params);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.gallery_empty_text));
        // Maximum and minimum text size are set to the same dimension, so the auto-resize keeps
        // one fixed size.
        view.setMaxTextSize(getResources().getDimension(R.dimen.gallery_empty_text));
        view.minTextSize = getResources().getDimension(R.dimen.gallery_empty_text);
        view.setTextAutoSize("У вас еще нет истории рисунков");
        view.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
        return  view;
    }

    public LinearLayout createRow(int height)
    {
        LinearLayout lastRow = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.setMargins(10, 10, 10, 0);
        lastRow.setLayoutParams(params);
        // A weight sum of 3.6 equals three pictures of weight 1.0 plus four gaps of 0.15, the
        // layout populateGallery builds, so a full row fills the width exactly.
        lastRow.setWeightSum(3.6f);
        lastRow.setGravity(Gravity.LEFT);
        return lastRow;
    }

    private CanvasView historyCanvas = null;

    private void createCanvasCopy() {
        try {
            // A failed clone is only logged; loadGallery still runs.
            historyCanvas = (CanvasView) canvasView.clone();
            historyCanvas.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch ( CloneNotSupportedException e ) {
            e.printStackTrace();
        }

        loadGallery();
    }

    static void refreshLayout(ActivityHistory context)
    {
        context.populateGallery();
    }

    public void loadGallery() {

        // Returning from the detail screen with a cached result redraws from memory and skips the
        // network check, loading dialog and request.
        if (isFromHistoryMore) {
            GalleryResult cached = AppUtils.cachedGalleryResult;
            if (cached != null) {
                galleryResult = cached;
                populateGallery();
                return;
            }
        }

        if (!AppUtils.checkNetworkOrShowError(this))
            return;

        AppUtils.showLoadingDialog(this);

        GalleryInfo request = new GalleryInfo();
        final String pass = AppUtils.getPassword(this);
        request.login = AppUtils.getUser(this);
        // The request authenticates with the MD5 of login concatenated with the stored password,
        // plus the user id.
        request.md5 = AppUtils.md5(request.login + pass);

        request.user_id = AppUtils.getUserId(this);

        Call<GalleryResult> call = apiProvider.getApi().GetHistory(request);
        call.enqueue(new Callback<GalleryResult>() {
            @Override
            public void onResponse(Call<GalleryResult> call, Response<GalleryResult> response) {
                AppUtils.dismissLoadingDialog(ActivityHistory.this);

                if (response.isSuccessful()) {
                    GalleryResult result = response.body();
                    // Only a result whose status is true is cached and drawn; otherwise the
                    // server's message is shown and the grid keeps its previous content.
                    if (result.status) {
                        //сохраняем в кэш
                        AppUtils.cachedGalleryResult = result;
                        galleryResult = result;
                        runOnUiThread(this::showGallery);
                    }
                    //если неудачное, выводим текст сообщения
                    else AppUtils.showMessageDialog(ActivityHistory.this, result.message);
                }
                //если ответ с ошибкой, говорим, что проблемы с соединением
                else AppUtils.showMessageDialog(ActivityHistory.this, "Ошибка соединения, попробуйте позднее");
            }

            @Override
            public void onFailure(Call<GalleryResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityHistory.this);
                AppUtils.showMessageDialog(ActivityHistory.this, "Ошибка соединения, попробуйте позднее");
            }

            private void showGallery() {
                refreshLayout(ActivityHistory.this);
            }
        });
    }
    private Boolean isFromHistoryMore = false;

    private void enableHardwareAcceleration() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    private LinearLayout createPictureItem(int position, String word, String pictureData) {
        LinearLayout pictureItem = (LinearLayout) getLayoutInflater().inflate(R.layout.history_item, null);
        // Width 0 with weight 1.0 lets the row share its 3.6 weight sum between three pictures and
        // the 0.15 gaps.
        pictureItem.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        AutoResizeTextView wordView = (AutoResizeTextView) pictureItem.findViewById(R.id.pic_caption);
        if (wordView != null) wordView.setVisibility(View.INVISIBLE);

        //картинка
        ImageButton imageButton = (ImageButton) pictureItem.findViewById(R.id.pic_image);
        if (imageButton != null) {
            try {
                // Each thumbnail gets its own cleared clone of the template canvas, so
                // PictureLoader can draw the picture data into it while the placeholder drawable
                // is shown.
                CanvasView thumbCanvas = (CanvasView) canvasView.clone();
                thumbCanvas.reset();
                thumbCanvas.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                pictureLoader.loadInto(pictureData, R.drawable.postcard_placeholder, imageButton, thumbCanvas);
            } catch ( CloneNotSupportedException e ) {
                e.printStackTrace();
            }
            // The tag and both click listeners carry the list position, which openPictureDetail
            // uses to look the picture up again in galleryResult.
            imageButton.setTag(R.id.tag_user_id, position);
            imageButton.setOnClickListener(view -> onPictureClick(position, view));
        }

        ImageButton heart = (ImageButton) pictureItem.findViewById(R.id.ic_like);
        if (heart != null) heart.setVisibility(View.INVISIBLE);

        //субтитры под картинкой полные
        AutoResizeTextView captionView = (AutoResizeTextView) pictureItem.findViewById(R.id.full_word);
        if (captionView != null && word != null) {
            //записываем слово
            captionView.setTextAutoSize(word);
            captionView.setOnClickListener(view -> onCaptionClick(position, view));
        }
        LinearLayout controlButtons = (LinearLayout) pictureItem.findViewById(R.id.selector_buttons);
        if (controlButtons != null) {
            // The caption word, like button and selector buttons are hidden or removed; only the
            // picture and the full word stay visible.
            controlButtons.setVisibility(View.GONE);
        }

        return pictureItem;
    }

    private void onCaptionClick(int position, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        openPictureDetail(position);
    }

    private void onPictureClick(int position, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");

        openPictureDetail(position);
    }

    public void populateGallery() {

        if (galleryResult == null) {
            return;
        }

        LinearLayout gallery = (LinearLayout) findViewById(R.id.gallery_list);
        if (gallery == null) {
            return;
        }
        // Clearing old children first lets populateGallery be called again, as through
        // refreshLayout, without duplicating rows.
        if (gallery.getChildCount() > 0) {
            gallery.removeAllViews();
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.gallery_scroll);
        int scrollHeight = scrollView.getHeight();
        // Row height is 1.2 times one weight unit of the scroll view's width; for a width of 1080
        // px that is 1080 / 3.6 * 1.2 = 360 px.
        int newHeight = (int) (scrollView.getWidth() / 3.6 * 1.2);

        // A null or empty list shows a single centered message view of row height instead of the
        // grid.
        if (galleryResult.savedPictures == null || galleryResult.savedPictures.size() == 0) {
            gallery.addView(createEmptyView(newHeight));
            gallery.setGravity(Gravity.CENTER);
            return;
        } else gallery.setGravity(Gravity.TOP);

            FrameLayout topSpacer = new FrameLayout(this);
            // The spacer above the first row is 5% of the row height, 18 px for a 360 px row; the
            // same params are reused for the spacer after every row.
            FrameLayout.LayoutParams topSpacerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) Math.round(newHeight * 0.05));
            topSpacer.setLayoutParams(topSpacerParams);

            LinearLayout.LayoutParams emptySpaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.15f);

            gallery.addView(topSpacer);

            int rows = galleryResult.savedPictures.size() / 3;
            // Rounds the row count up: 7 pictures give 7 / 3 = 2 rows, and since 2 * 3 = 6 < 7, a
            // third row is added.
            if (rows * 3 < galleryResult.savedPictures.size()) rows++;

            //из 3 рисунков решил исходить
            for (int i = 0; i < rows; i++) {
                LinearLayout lastRow = createRow(newHeight);
                FrameLayout space = new FrameLayout(this);
                space.setLayoutParams(emptySpaceParams);
                lastRow.addView(space);
                // Each row starts with a 0.15 gap and adds a picture followed by a gap; when the
                // pictures run out the loop breaks, so a short last row leaves its remaining
                // weight empty and its cells keep the same width, aligned left.
                for (int j = 0; j < 3; j++) {
                    int position = i * 3 + j;
                    if (position < galleryResult.savedPictures.size()) {
                        SavedPictures picture = galleryResult.savedPictures.get(position);
                        LinearLayout pictureItem = createPictureItem(position, picture.word, picture.picture);
                        lastRow.addView(pictureItem);
                    } else break;

                    space = new FrameLayout(this);
                    space.setLayoutParams(emptySpaceParams);
                    lastRow.addView(space);
                }

                space = new FrameLayout(this);
                space.setLayoutParams(topSpacerParams);
                gallery.addView(lastRow);
                gallery.addView(space);
            }
    }

    public void openPictureDetail(int position) {

        //закрываем эту активити
        finish();

        Intent intent = new Intent(getApplicationContext(), ActivityHistoryMore.class);
        SavedPictures picture = galleryResult.savedPictures.get(position);
        intent.putExtra("pictureId", picture.id);

        intent.putExtra("word", picture.word);
        intent.putExtra("like_count", picture.like_count);
        // The picture data goes to the detail screen through a static field instead of the intent,
        // and the detail activity must read it from there.
        AppUtils.pendingHistoryPicture = picture.picture;

        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left_enter, R.anim.slide_from_left_leave);
    }

    public void hideAds() {
        // Both banner placements are hidden while this screen is shown.
        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
    }

    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityHistory.this, "button_click");
                LoadGalleryActivity(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
