/*
 * Shows a grid of saved drawings for one player and routes the player back to whichever screen
 * opened it. The grid is either the signed-in player's own gallery or another player's published
 * pictures. onCreate reads the caller's extras, leaves at once when no valid user is given, sets
 * up the header and title, then posts prepareAndLoad so loading starts after layout. loadGallery
 * either reuses the result kept in AppUtils.lastGalleryResult or requests it from the server; for
 * the own gallery it merges picture ids and URLs with the local DataSync store, then rebuilds the
 * grid on the UI thread. Each cell opens ActivityPicture with the origin flags, and every exit
 * finishes this activity before starting the next one.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.garbevan.artduel.dbClasses.GalleryInfo;
import com.garbevan.artduel.dbClasses.GalleryResult;
import com.garbevan.artduel.dbClasses.PictureClassSqlite;
import com.garbevan.artduel.dbClasses.SavedPictures;
import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.DataSync;

public class ActivityGallery extends  BaseActivity {
    //gallery
    GalleryResult galleryResult = null;
    String userName = "";
    int userId = 0;
    /**
     * Set in onCreate by comparing the stored signed-in user id with userId. It selects the title
     * text, header visibility and empty caption, decides whether local picture ids are sent and
     * merged, and controls the published checkbox on cells.
     */
    Boolean isOwnGallery = false; //gallery of own pictures or others on
    /**
     * Created only after onCreate's user check passes, so onPause, onResume and onDestroy must
     * treat it as possibly null.
     */
    PictureLoader pictureLoader;
    private CanvasView canvasTemplate;
    private float density = 1f;
    /**
     * Starts true so that, with no extras at all, userId stays 0 and onCreate sends the player to
     * settings. When extras exist, a missing key reads as false.
     */
    Boolean isFromSettings = true;
    Boolean isFromRollStatistic = false;
    Boolean isFromPicture = false;
    Boolean isFromHistory = false;
    Boolean isFromSearch = false;
    Boolean isFromRollSearchGallery = false;
    Boolean isEvent = false;
    String searchWord = "";
    CanvasView clonedCanvas = null;
    /**
     * Keeps 3 only when there are no extras; with extras but no "lastRoll" key, getInt yields 0.
     * It is passed on to the roll and picture screens.
     */
    Integer lastRoll = 3;
    ApiProvider api;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = new ApiProvider();
        setContentView(R.layout.screen_gallery);

        registerBackHandler();
        configureWindow();

        //get parameters
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys fall back to 0, null or false, and the validity check below relies on
            // those defaults.
            userId = extras.getInt("userId");
            userName = extras.getString("name");
            isFromSettings = extras.getBoolean("isFromSettings");
            isFromPicture = extras.getBoolean("isFromPicture");
            isFromHistory = extras.getBoolean("isFromHistory");
            isFromRollStatistic = extras.getBoolean("isFromRollStatistic");
            isFromSearch = extras.getBoolean("isFromSearch");
            searchWord = extras.getString("searchWord");
            lastRoll = extras.getInt("lastRoll");
            isFromRollSearchGallery = extras.getBoolean("isFromRollSearchGallery", false);
            if(isFromRollStatistic)
                isEvent = extras.getBoolean("isEvent");
        }

        // A zero id or null name means there is no gallery to show. The first matching origin flag
        // picks the destination. Returning here, before pictureLoader is created, leaves it null
        // for the lifecycle methods.
        if (userId == 0 || userName == null){
            if(isFromSettings){
                LoadSettingsActivity(null);
                return;
            }
            else if(isFromSearch) {
                LoadSearchActivity(null);
                return;
            }else if(isFromRollSearchGallery){
                openRollSearch();
                return;
            }else{
                LoadMenuActivity(null);
                return;
            }
        }
        isOwnGallery = (AppUtils.getUserId(this) == userId);
        //instantiate picture loader for gallery and cell render

        pictureLoader = new PictureLoader(this, 1, "gallery-loader");
        canvasTemplate = (CanvasView) findViewById(R.id.canvasTemplate);
        // The template gets a software layer; the clones made from it in prepareAndLoad and
        // createPictureCell set the same layer type again.
        canvasTemplate.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initScreenAndHideAds();

        AppUtils.isMenuShown = false;

        //title
        updateTitleText();

        updateHeaderLayout();
        // The hint about how pictures get added appears only for the own gallery, and only when
        // AppUtils.consumeFirstGalleryFlag returns true.
        if (isOwnGallery && AppUtils.consumeFirstGalleryFlag(this)) {
            AppUtils.showMessageDialog(this, "В этом окне отображаются ваши сохраненные рисунки. " +
                    "Чтобы добавить новые рисунки, нужно ставить галочку в окне отправки рисунка сопернику " +
                    "или в окне события дня.");
        }
        LinearLayout grid = (LinearLayout) findViewById(R.id.llGalleryRows); //to defer loading data while drawing rows
        // Posting defers loading to a later message on the UI queue, after the inflated layout has
        // had a chance to be measured. buildPictureGrid sizes its cells from the scroll view's
        // width, which is 0 before layout.
        grid.post(() -> prepareAndLoad());
    }


    private void prepareAndLoad() {

        try {
            // A failed clone is only logged and leaves clonedCanvas null; loadGallery still runs.
            clonedCanvas = (CanvasView) canvasTemplate.clone();
            clonedCanvas.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        loadGallery(userId);
    }

    /**
     * Displays count of saved pictures against the gallery limit for own gallery,
     * or a hint about published pictures for other players' galleries
     */
    private void updateTitleText() {
        AutoResizeTextView title = (AutoResizeTextView) findViewById(R.id.high_score_title);
        if (title == null) return;
        int galleryCount = AppUtils.getGalleryCount(this);
        int galleryLimit = AppUtils.getGalleryLimit(this);
        // Clamps the shown count to the limit, e.g. 12 saved with a limit of 10 shows "10 из 10".
        if (galleryCount > galleryLimit) galleryCount = galleryLimit;
        if (isOwnGallery)
            title.setTextAutoSize(galleryCount + " из " + galleryLimit);
        else
            title.setTextAutoSize("Здесь отображаются только опубликованные рисунки");
    }

    private void configureWindow() {
        //enable hardware acceleration
        Window window = this.getWindow();
        // Requests hardware acceleration for the whole window, while individual CanvasView
        // instances still opt into software layers.
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    private void registerBackHandler() {
        // The callback is enabled when registered, so it replaces the default back behavior. Its
        // branch order matches LoadBackClick, and the first true origin flag wins when several are
        // set.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityGallery.this, "button_click");
                if (isFromRollStatistic) {
                    openRoll();
                } else if (isFromSettings) {
                    LoadSettingsActivity(null);
                } else if (isFromSearch) {
                    LoadSearchActivity(null);
                } else if (isFromRollSearchGallery) {
                    goToRollSearch(ActivityGallery.this);
                } else {
                    LoadMenuActivity(null);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Image, like and word taps all end in openPicture with the cell's index; the View argument is
     * not read.
     */
    private void onImageClick(int pictureIndex, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        openPicture(pictureIndex);
    }

    private void onLikeClick(int pictureIndex, View v) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        openPicture(pictureIndex);
    }

    private void onWordClick(int pictureIndex, View v){
        AppUtils.trackEventIfEnabled(this, "button_click");
        openPicture(pictureIndex);
    }


    private void buildPictureGrid() {
        // Reached from both the cached and the network path; nothing is drawn until a result
        // exists.
        if(galleryResult == null){
            return;
        }
        LinearLayout rowsContainer = (LinearLayout) findViewById(R.id.llGalleryRows);
        if(rowsContainer == null) return;

        // Rebuilding clears the old rows first, so repeated calls after a refresh do not stack
        // duplicate cells.
        if (rowsContainer.getChildCount() > 0)
            rowsContainer.removeAllViews();

        ScrollView scrollView = (ScrollView) findViewById(R.id.gallery_view);
        int svHeight = scrollView.getHeight();
        int svWidth = scrollView.getWidth();
        int columns_count = 3;
        double visible_columns = 3.6; //columns which appears at visible area with last disabled
        // Width is divided by 3.6 because each row's weights sum to 3.6 rather than 3. For a 1080
        // px wide scroll view a column is 300 px, and heightColumn becomes (int)(300 × 1.2) = 360
        // px.
        double widthColumn = svWidth / visible_columns; //width of column in px
        int heightColumn = (int) (widthColumn * 1.2); //more height to show like button

        ArrayList<SavedPictures> pictures = galleryResult.savedPictures;
        // A null or empty list shows a single centered caption one row high instead of any rows.
        if(pictures == null || pictures.size() == 0) {
            //display noitems caption
            rowsContainer.addView(createEmptyView(heightColumn));
            rowsContainer.setGravity(Gravity.CENTER);
            return;
        }

        rowsContainer.setGravity(Gravity.TOP);

        View top = new FrameLayout(this);
        // Spacer height is 5% of a row, so 360 px rows give round(18.0) = 18 px. The same params
        // are reused for the spacer after every row.
        ViewGroup.LayoutParams topParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(0.05 * heightColumn));
        top.setLayoutParams(topParams);
        // A weight of 0.15 makes a full row add up to 0.15 + 3 × (1 + 0.15) = 3.6, exactly the
        // row's weightSum, so three cells and their gaps fill the width.
        LinearLayout.LayoutParams fillSpace = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.15f); //space weight


        rowsContainer.addView(top);
        // Ceiling division: 7 pictures give 7 / 3 = 2, and because 2 × 3 = 6 < 7 the count becomes
        // 3 rows.
        int rowCount = pictures.size() / columns_count;
        if(rowCount * columns_count < pictures.size()) rowCount++;
        for(int i = 0; i < rowCount; i++){
            ViewGroup row = createRowLayout(heightColumn);
            FrameLayout left = new FrameLayout(this); //fill space
            left.setLayoutParams(fillSpace);
            row.addView(left);
            for (int j = 0; j < columns_count; j++) {
                int index = i * columns_count + j;
                // The last row may hold fewer cells. It stops early and leaves unused weight on
                // the right; for example, a single picture uses 0.15 + 1.15 = 1.3 of the 3.6.
                if (index >= pictures.size()) break;

                final SavedPictures picture = pictures.get(index);
                // is_publicated is passed as the external flag, which marks published pictures in
                // the own gallery.
                LinearLayout column = this.createPictureCell(index, picture.like_count, picture.word, picture.picture, picture.is_publicated);

                row.addView(column);
                FrameLayout right = new FrameLayout(this); //fill space
                right.setLayoutParams(fillSpace);
                row.addView(right);
            }

            FrameLayout bottom = new FrameLayout(this);
            bottom.setLayoutParams(topParams);
            rowsContainer.addView(row);
            rowsContainer.addView(bottom);
        }


    }

    private LinearLayout createPictureCell(final int pictureIndex, int likes, String word, String picture, Boolean external){
        // Inflated without a parent; the explicit params give each cell weight 1 and the full row
        // height.
        LinearLayout column = (LinearLayout) getLayoutInflater().inflate(R.layout.screen_gallery_cell, null);
        column.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        //set likes amount
        AutoResizeTextView likes_text = (AutoResizeTextView) column.findViewById(R.id.gallery_cell_like_count);
        if(likes_text != null)
            likes_text.setTextAutoSize(String.valueOf(likes));
        //set picture to image
        ImageButton image = (ImageButton) column.findViewById(R.id.gallery_cell_image);
        if(image != null){
            try{
                // Each cell renders through its own reset clone of the template rather than one
                // shared canvas. If the clone fails, loading is skipped but the click handlers
                // below are still attached.
                CanvasView canvas = (CanvasView)canvasTemplate.clone();
                canvas.reset();
                canvas.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // Hands the picture string, a placeholder drawable, the target button and the
                // cloned canvas to pictureLoader. picture can be null when neither the server nor
                // the local store supplied one.
                pictureLoader.loadInto(picture, R.drawable.normal_empty_gallery, image, canvas);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // The index is also stored as a tag, although the click lambda uses its captured
            // pictureIndex.
            image.setTag(R.id.key_button_picture_index, pictureIndex);
            image.setOnClickListener(v -> this.onImageClick(pictureIndex, v));
        }
        ImageButton like = (ImageButton) column.findViewById(R.id.gallery_cell_like);
        if(like != null) {
            like.setTag(R.id.key_button_picture_index, pictureIndex); //set tag for getting picture index inside click handler
            // Only published pictures in the player's own gallery get the checked drawable; other
            // galleries keep the like icon from the layout.
            if (external && isOwnGallery) like.setImageResource(R.drawable.checkbox_ic_on); //set checkbox_on drawable
            like.setOnClickListener(v -> this.onLikeClick(pictureIndex, v));
        }
        AutoResizeTextView hint = (AutoResizeTextView) column.findViewById(R.id.hint_cur_picture);
        // A null word leaves the hint text and its click handler unset.
        if (hint != null && word != null) {
            hint.setTextAutoSize(word);
            hint.setOnClickListener(v -> this.onWordClick(pictureIndex, v));
        }
        return column;
    }

    /**
     * Scans in order and returns the first entry whose id matches and whose picture is non-null,
     * so an entry without data is skipped in favor of a later one that has it. Returns null when
     * none matches.
     */
    public String findPictureById(ArrayList<PictureClassSqlite> pictures, int pictureId) {
        for (PictureClassSqlite picture : pictures) {
            if (picture.picture_id == pictureId && picture.picture != null) {
                return picture.picture;
            }
        }
        return null;
    }
    /**
     * Displays message and populates gallery with user's images
     *
     */
    public void loadGallery(int userId) {
        //check if gallery saved in memory

        if(isFromPicture || isFromHistory){
            GalleryResult res = AppUtils.lastGalleryResult;
            if(res != null){
                galleryResult = res;
                // The own gallery's stored count is refreshed from the cached list so the title
                // stays in step with it.
                if(galleryResult != null && galleryResult.savedPictures != null){
                    if(isOwnGallery) //set new gallery cash amount
                        AppUtils.setGalleryCount(this, galleryResult.savedPictures.size());

                    //update title screen
                    updateTitleText();

                }


                buildPictureGrid();
                return;
            }
        }

        // Without a network the error is shown and no request is made.
        if(!AppUtils.checkNetworkOrShowError(this))
            return;

        // Every callback path closes this dialog: onFailure does, and so does the final
        // runOnUiThread in onResponse.
        AppUtils.showLoadingDialog(this);

        ArrayList<Integer> gallery_arr = new ArrayList<>();
        if (isOwnGallery) {
            // Only the own gallery sends the ids stored locally under "mygallery_pictures"; other
            // galleries send no id list.
            gallery_arr.addAll(DataSync.getInstance(this.getApplicationContext()).loadPictures("mygallery_pictures"));
        }

        GalleryInfo gallery = new GalleryInfo();
        String pass = AppUtils.getPassword(this);
        gallery.login = AppUtils.getUser(this);
        // The credential is AppUtils.md5 of the login followed by the password.
        gallery.md5 = AppUtils.md5(gallery.login + pass);
        gallery.user_id = AppUtils.getUserId(this);
        // user_id is the signed-in player and user_statistic is the gallery owner; they are equal
        // for the own gallery.
        gallery.user_statistic = userId;

        //load gallery array
        if (isOwnGallery) gallery.pictures_id = new ArrayList<>(gallery_arr);

        Call<GalleryResult> call = api.getApi().GetGallery(gallery);
        call.enqueue(new Callback<GalleryResult>() {
            @Override
            public void onFailure(Call<GalleryResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityGallery.this);
                AppUtils.showMessageDialog(ActivityGallery.this, "Ошибка соединения, попробуйте позднее");
            }

            @Override
            public void onResponse(Call<GalleryResult> call, Response<GalleryResult> response) {
                // Kept so the non-success path can reuse onFailure's dismiss and error message
                // from inside the lambda.
                final Callback<GalleryResult> selfCallback = this;
                new Thread(() -> {
                    if (!response.isSuccessful()) {
                        runOnUiThread(() -> {
                            selfCallback.onFailure(call, new Throwable());
                        });
                        return;
                    }

                    GalleryResult res = response.body();
                    // A false status only shows the server's message and leaves the current
                    // galleryResult and grid unchanged.
                    if (!res.status) {
                        runOnUiThread(() -> {
                            AppUtils.showMessageDialog(ActivityGallery.this, res.message);
                        });
                    } else {
                        if (isOwnGallery && res.savedPictures != null) {
                            //save pictures keys
                            DataSync dataSync = DataSync.getInstance(getApplicationContext());
                            ArrayList<PictureClassSqlite> existingPictures = dataSync.loadPictureList("mygallery_pictures");
                            HashMap<Integer, String> pictureUrls = new HashMap<>();
                            HashSet<Integer> pictureIds = new HashSet<>();
                            // Create a Set<Integer> from existingPictures for fast lookup
                            HashSet<Integer> existingIds = new HashSet<>();
                            if (existingPictures != null) {
                                for (int j = 0; j < existingPictures.size(); j++) {
                                    existingIds.add(existingPictures.get(j).picture_id);
                                }
                            }
                            // Example: the server returns ids 5 and 8, and only 5 is stored
                            // locally with a URL. Picture 5, arriving without data, gets the local
                            // URL; pictureIds becomes {5, 8}; pictureUrls gets only id 8.
                            for (int i = 0; i < res.savedPictures.size(); i++) {
                                int picture_id = res.savedPictures.get(i).id;

                                if(res.savedPictures.get(i).picture == null && existingPictures != null) {
                                    String url = findPictureById(existingPictures, picture_id);
                                    res.savedPictures.get(i).picture = url;
                                }
                                pictureIds.add(picture_id);
                                if (!existingIds.contains(picture_id)) {
                                    pictureUrls.put(picture_id, res.savedPictures.get(i).picture);
                                }
                            }
                            // Every id the server returned is saved, while URLs are saved only for
                            // ids that were new to the store.
                            dataSync.saveIds(pictureIds, "mygallery_pictures");
                            dataSync.savePictureUrls(pictureUrls);
                        }
                        //refresh stored gallery
                        AppUtils.lastGalleryResult = res;

                        // The same result also sits in AppUtils.lastGalleryResult, which
                        // loadGallery reads when returning from the picture or history screen.
                        galleryResult = res;

                        if (galleryResult != null && galleryResult.savedPictures != null) {
                            if (isOwnGallery)
                                AppUtils.setGalleryCount(ActivityGallery.this, galleryResult.savedPictures.size());

                            // The title refresh, grid rebuild and dialog dismiss are posted from
                            // one thread in that order, so the dialog closes after the grid is
                            // built.
                            runOnUiThread(() -> {
                                ActivityGallery.refreshTitle(ActivityGallery.this);
                            });
                        }
                        runOnUiThread(() -> {
                            ActivityGallery.refreshGrid(ActivityGallery.this);
                        });
                    }
                    runOnUiThread(() -> {
                        AppUtils.dismissLoadingDialog(ActivityGallery.this);
                    });
                }).start();

            }
        });
    }

    /**
     * These static helpers only forward to the instance methods; the callback lambdas and the back
     * handler call them.
     */
    static void refreshTitle(ActivityGallery activity) {
        activity.updateTitleText();
    }

    static void refreshGrid(ActivityGallery activity) {
        activity.buildPictureGrid();
    }

    static void goToRollSearch(ActivityGallery activity) {
        activity.openRollSearch();
    }


    /**
     * Open specific gallery picture
     *
     * @param pictureIndex index of picture inside galleryResult
     */
    public void openPicture(int pictureIndex) {
        // An index past the end returns without leaving the screen; otherwise this screen finishes
        // before ActivityPicture starts.
        if (pictureIndex >= galleryResult.savedPictures.size()) return;
        finish();

        SavedPictures savedPicture = galleryResult.savedPictures.get(pictureIndex);
        Intent intent = new Intent(getApplicationContext(), ActivityPicture.class);
        intent.putExtra("userId", userId);
        intent.putExtra("name", userName);
        intent.putExtra("isGalleryFromSettings", isFromSettings);
        intent.putExtra("isFromRoll", false);
        intent.putExtra("isFromGallery", true);
        intent.putExtra("pictureId", savedPicture.id);
        intent.putExtra("word", savedPicture.word);
        // The picture string goes through the static AppUtils.pendingPicture rather than as an
        // intent extra.
        AppUtils.pendingPicture = savedPicture.picture;
        intent.putExtra("like_count", savedPicture.like_count);
        intent.putExtra("dislike_count", savedPicture.dislike_count);
        intent.putExtra("is_publicated", savedPicture.is_publicated);
        intent.putExtra("is_banned", savedPicture.is_banned);
        intent.putExtra("isFromEvent", false);
        // The origin flags, search word and lastRoll are forwarded under the same keys onCreate
        // reads.
        intent.putExtra("isFromRollStatistic", isFromRollStatistic);
        intent.putExtra("isFromSearch", isFromSearch);
        intent.putExtra("searchWord", searchWord);
        intent.putExtra("lastRoll", lastRoll);
        intent.putExtra("isFromRollSearchGallery", isFromRollSearchGallery);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    /**
     * Go back to the roll screen
     */
    public void openRoll() {
        finish();
        Intent intent = new Intent(getApplicationContext(), ActivityRoll.class);
        intent.putExtra("isFromMenu", false);
        // isEvent is read only when the gallery came from roll statistics; in every other case the
        // roll screen gets isEventWindow false.
        if(isEvent)
            intent.putExtra("isEventWindow", true);
        else
            intent.putExtra("isEventWindow", false);
        if(lastRoll != null)
            intent.putExtra("lastRoll", lastRoll);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Read screen density and hide banner ads
     */
    public void initScreenAndHideAds() {
        //get density of screen
        DisplayMetrics metrics = new DisplayMetrics();
        // Stores the default display's density in the density field.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        //hide appodeal banner
        Appodeal.hide(this, Appodeal.BANNER);
        // Both banner placements are hidden while the gallery is shown.
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
    }

    /**
     * Set gallery description and manage layout of elements based on gallery type (own or not)
     */
    public void updateHeaderLayout() {
        AutoResizeTextView title = (AutoResizeTextView) findViewById(R.id.choise_title);
        if(title != null){
            if(isOwnGallery)  title.setTextAutoSize("Моя галерея");
            else title.setTextAutoSize("Галерея игрока" + '\n' + userName);
        }
        LinearLayout header = (LinearLayout) findViewById(R.id.llGalleryHeader);
        FrameLayout contentView = (FrameLayout) findViewById(R.id.gallery_view_holder);
        if(header == null || contentView == null) return;
        if(isOwnGallery){
            header.setVisibility(View.VISIBLE);
            // The content holder takes weight 6.3 when the header is visible and 7 when the header
            // is gone, so the grid grows into the header's space.
            contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 6.3f));
        }
        else {
            header.setVisibility(View.GONE);
            contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 7f));
        }
    }
    /**
     * Go to previous activity, based on where the gallery was opened from
     *
     * @param view
     */
    public void LoadBackClick(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        // Tracks the click, then uses the same routing order as the back handler.
        if(isFromRollStatistic)
            openRoll();
        else if (isFromSettings)
            LoadSettingsActivity(null);
        else if(isFromSearch)
            LoadSearchActivity(null);
        else if(isFromRollSearchGallery)
            openRollSearch();
        else LoadMenuActivity(null);
    }

    /**
     * Open result history screen
     *
     * @param view Control, initiated this action
     */
    public void LoadHistoryActivity(View view) {
        finish();
        Intent intent = new Intent(getApplicationContext(), ActivityHistory.class);
        intent.putExtra("isFromHistoryMore", false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    public void LoadMenuActivity(View v) {
        // The click is tracked only when a view is passed, as from a layout click. Internal calls
        // pass null, so a back press is counted once, by its own handler.
        if (v != null) AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        Intent intent = new Intent(this, ActivityMenu.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing menu instance in the task instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void LoadSearchActivity(View v){
        if (v != null) AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        Intent intent = new Intent(this, ActivitySearch.class);
        // searchWord is passed back to the search screen.
        intent.putExtra("searchWord", searchWord);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void LoadSettingsActivity(View v){
        if (v != null) AppUtils.trackEventIfEnabled(this, "button_click");
        finish();
        startActivity(new Intent(this, ActivitySettings.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openRollSearch(){
        finish();
        Intent intent = new Intent(getApplicationContext(), ActivityRollSearch.class);
        intent.putExtra("isFromMenu", false);
        intent.putExtra("searchWord", searchWord);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     *
     * Release the page views
     */
    protected void onDestroy() {
        super.onDestroy();
        // Any exception during teardown is swallowed, so a failure to release views or stop the
        // loader never escapes onDestroy. pictureLoader is null when onCreate left early.
        try{
            View pageContainer = findViewById(R.id.gallery_container);
            ((App)this.getApplication()).releaseView(pageContainer);
            AppUtils.recycleActivityViews(this);
            if(pictureLoader != null)
                pictureLoader.stop();
        }catch (Exception e){}
    }
    /**
     * On activity pause method
     *
     * pause thread
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pausing the loader here, and resuming it in onResume, keeps picture loading tied to
        // whether the screen is in the foreground.
        if(pictureLoader != null)
            pictureLoader.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        //resume thread
        if(pictureLoader != null)
            pictureLoader.resume();
    }

    /**
     * Method for start an activity
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Method for stop an activity
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Creates caption shown when the gallery has no pictures
     *
     *
     * @return new caption view
     */
    public AutoResizeTextView createEmptyView(int rowHeight){
        AutoResizeTextView column = new AutoResizeTextView(this);
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        // Margins are raw pixels, 10 on each side.
        layoutParams.setMargins(10, 10, 10, 10);
        column.setLayoutParams(layoutParams);
        column.setGravity(Gravity.CENTER);
        // Size, maximum and minimum are all the same dimension, so auto-resizing keeps one fixed
        // text size.
        column.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.empty_gallery_text));
        column.setMaxTextSize(getResources().getDimension(R.dimen.empty_gallery_text));
        column.minTextSize = getResources().getDimension(R.dimen.empty_gallery_text);

        //set title text
        if(isOwnGallery)
            column.setTextAutoSize("у вас нет сохраненных рисунков");
        else
            column.setTextAutoSize("у игрока нет опубликованных рисунков");
        column.setTextColor(ContextCompat.getColor(this, R.color.textWhite));
        return column;
    }
    /**
     * Creates griditem object with specific params
     *
     * @param rowHeight height of gridItem
     * @return new loaded row layout
     */
    public LinearLayout createRowLayout(int rowHeight){
        LinearLayout row = new LinearLayout(this);
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        layoutParams.setMargins(10, 10, 10, 0);
        row.setLayoutParams(layoutParams);
        // A weightSum of 3.6 matches the 0.15 spacers and weight-1 cells added in
        // buildPictureGrid, and the 3.6 divisor used for the column width. The bottom margin is 0
        // because a spacer view follows every row.
        row.setWeightSum(3.6f);
        row.setGravity(Gravity.LEFT);
        return row;
    }
}
