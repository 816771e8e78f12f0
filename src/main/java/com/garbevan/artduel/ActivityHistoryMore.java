/*
 * Shows one picture from the user's history as a replay: the stored drawing is scaled onto the
 * canvas while a brush icon can trace each stroke, and the user can save a copy to the gallery.
 * onCreate reads the extras and calls loadPictureData. That either builds the result from the
 * pending data, deferring loadPaths until window focus, or fetches it over the network and calls
 * loadPaths on success. loadPaths decodes and rescales the document, fills gaps in flood-fill
 * rows, optionally builds offset paths for the icon, and hands the document to the canvas. The
 * canvas's path-added callback then drives animateAlongPath, and the skip and answer flags end the
 * animation early.
 */
package com.garbevan.artduel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.garbevan.artduel.dbClasses.GalleryResult;
import com.garbevan.artduel.dbClasses.HistoryResult;
import com.garbevan.artduel.dbClasses.PictureByIdInfo;
import com.garbevan.artduel.dbClasses.PictureResult;
import com.garbevan.artduel.dbClasses.SavedPictures;
import com.appodeal.ads.Appodeal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.CanvasEventListener;

public class ActivityHistoryMore extends BaseActivity {
    /**
     * Built in onCreate; every request in this activity goes through it.
     */
    ApiProvider historyApi;
    private CanvasView canvasView;
    int savedPictureIdIndex;
    ImageView pictureView;
    /**
     * Copied from the brush setting in onCreate; onPathAdded starts an icon animation only while
     * this is true and the answer is not yet shown.
     */
    Boolean animateEnabled = true;
    Boolean hasWord = false;
    /**
     * Set by the skip and back actions and by onDrawingFinished; once true, no further icon
     * animations start.
     */
    Boolean isAnswerShown = false;
    /**
     * A one-shot request consumed by the next onAnimationEnd, which then cancels every running
     * icon animation.
     */
    Boolean isSkipped = false;
    int pictureId;
    int likeCount;
    int dislikeCount;
    Boolean isPictureAvailable = false;
    Boolean isCanvasLocked = false;
    String word = "";
    String pictureData = "";
    private float pathScale = 1f;
    /**
     * Set when the picture was built from local data; onWindowFocusChanged then runs loadPaths
     * once, when the canvas has been laid out.
     */
    Boolean isPendingStart = false;
    /**
     * Holds the document for both the local and the fetched path; loadPaths replaces its picture
     * with the decompressed data in place.
     */
    PictureResult pictureResult = null;
    boolean isDrawing;
    private Boolean isAnimationDone = false;
    private Boolean isDialogShown = false;
    private Integer sizeLimit = 3;

    private int pathCount;

    /**
     * Icon paths, one per drawing segment and in the same order, so the canvas's pathIndex can
     * look up the matching path.
     */
    private List<DrawPath> paths = new ArrayList<>();
    /**
     * Every started icon animator is kept here so a skip can cancel all of them together.
     */
    ArrayList<ObjectAnimator> animators = new ArrayList<>();

    /**
     * Copies the segment's move and line points into a new path, adding x to each X and
     * subtracting y from each Y, so the icon path sits in the icon view's coordinates rather than
     * the canvas's. Points of any other kind are skipped.
     */
    private DrawPath convertToPath(PathSegments pathSegments, float x, float y) {
        // конвертируем dataPath в path
        DrawPath drawPath = new DrawPath();
        for (PathSegments.PathPoint pathPoint : pathSegments.points) {
            if (pathPoint.getType().equals(PathSegments.PathPoint.PointKind.MOVE_TO)) {
                drawPath.moveTo(pathPoint.getX() + x, (pathPoint.getY() - y));
            } else if (pathPoint.getType().equals(PathSegments.PathPoint.PointKind.LINE_TO)) {
                drawPath.lineTo(pathPoint.getX() + x, pathPoint.getY() - y);
            }
        }
        return drawPath;
    }

    String savedWord = "";

    public void onPictureReady() {
    }

    /**
     * Stops with a message when the gallery is already full, for example 10 of 10 slots used.
     * Otherwise it asks the server to save this history picture and, on success, updates the
     * in-memory gallery caches and returns to the history screen.
     */
    public void downloadPictureToGallery() {
        int galleryLimit = AppUtils.getGalleryLimit(this);
        int currentCount = AppUtils.getGalleryCount(this);
        if (currentCount >= galleryLimit) {
            AppUtils.showMessageDialog(this, "В вашей галерее заняты все свободные места, сохранение невозможно.");
            return;
        }

        AppUtils.showLoadingDialog(this);

        PictureByIdInfo pictureByIdInfo = new PictureByIdInfo();

        String pass = AppUtils.getPassword(this);

        pictureByIdInfo.user_id = AppUtils.getUserId(this);
        pictureByIdInfo.login = AppUtils.getUser(this);
        // The request is authenticated with the MD5 of login followed by password, the same scheme
        // fetchPicture uses.
        pictureByIdInfo.md5 = AppUtils.md5(pictureByIdInfo.login + pass);
        pictureByIdInfo.pictureId = pictureResult.pictureInfo.id;

        Call<HistoryResult> call = historyApi.getApi().SaveHistoryPicture(pictureByIdInfo);
        call.enqueue(new Callback<HistoryResult>() {
            @Override
            public void onResponse(Call<HistoryResult> call, Response<HistoryResult> response) {
                AppUtils.dismissLoadingDialog(ActivityHistoryMore.this);
                if (!response.isSuccessful()) {
                    AppUtils.showMessageDialog(ActivityHistoryMore.this, "Ошибка соединения, попробуйте позднее");
                } else {
                    HistoryResult result = response.body();
                    // A success HTTP status can still carry status false; its server message is
                    // then shown as is.
                    if (result.status) {
                        GalleryResult gallery = AppUtils.lastGalleryResult;
                        if (gallery != null && gallery.savedPictures != null) {
                            // The new entry goes at the front of the cached gallery list. Its
                            // picture is compressed again because loadPaths has replaced the
                            // stored data with its decompressed form.
                            gallery.savedPictures.add(0, new SavedPictures() {
                                {
                                    try {
                                        id = result.pictureId;
                                        word = pictureResult.pictureInfo.word;
                                        picture = AppUtils.compressToBase64(pictureResult.pictureInfo.picture);
                                        like_count = pictureResult.pictureInfo.like_count;
                                        dislike_count = 0;
                                        is_publicated = false;
                                        is_banned = false;
                                    } catch (IOException ignored) {
                                    }
                                }
                            });
                            // The count grows only when the cached list exists, so it stays in
                            // step with the entries added here.
                            AppUtils.setGalleryCount(ActivityHistoryMore.this, currentCount + 1);
                        }
                        if (AppUtils.cachedGalleryResult != null) {
                            if (AppUtils.cachedGalleryResult.savedPictures != null) {
                                // Drops the entry whose id equals the history picture's id from
                                // the second cache, so that cache is not served out of date. Only
                                // the first match is removed.
                                for (int i = 0; i < AppUtils.cachedGalleryResult.savedPictures.size(); i++) {
                                    if (AppUtils.cachedGalleryResult.savedPictures.get(i).id == pictureResult.pictureInfo.id) {
                                        AppUtils.cachedGalleryResult.savedPictures.remove(i);
                                        break;
                                    }
                                }
                            }
                        }
                        // Passing null skips the click tracking in LoadBackClick, because no
                        // button was pressed.
                        LoadBackClick(null);
                    } else {
                        AppUtils.showMessageDialog(ActivityHistoryMore.this, result.message);
                    }
                }
            }

            @Override
            public void onFailure(Call<HistoryResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityHistoryMore.this);
                AppUtils.showMessageDialog(ActivityHistoryMore.this, "Ошибка соединения, попробуйте позднее");
            }
        });
    }

    Boolean isFirstLoad = true;
    FrameLayout pageFrame;

    /**
     * Runs only once per activity; later calls return at once, so the picture is never
     * decompressed or scaled twice.
     */
    public void loadPaths() {
        if (isFirstLoad) {
            isFirstLoad = false;
        } else return;
        try {
            // The data arrives compressed. If decoding fails, the user goes back to the history
            // list instead of seeing an empty canvas.
            pictureResult.pictureInfo.picture = AppUtils.decompressFromBase64(pictureResult.pictureInfo.picture);
        } catch (Exception ex) {
            LoadHistoryActivity(null);
            return;
        }
        DrawingDocument drawing = new DrawingDocument();
        drawing.setData(pictureResult.pictureInfo.picture);
        // Stored coordinates use a 200 by 200 reference square. Each one is multiplied by the
        // canvas size and divided by 200; for example, x = 50 on a 600 pixel wide canvas becomes
        // 150.
        float oldHeight = 200f;
        float oldWidth = 200f;
        float newHeight = canvasView.getHeight();
        float newWidth = canvasView.getWidth();
        float ratioX = newWidth;
        float ratioY = newHeight;

        for (int segmentIndex = 0; segmentIndex < drawing.segments.size(); segmentIndex++) {
            // Flood-fill segments are stored as horizontal spans. Their coordinates are rounded to
            // whole pixels so that rows with the same Y compare equal in the grouping below.
            boolean isFillBlock = drawing.strokes.get(segmentIndex).getMode() == CanvasView.CanvasMode.FLOODFILL;
            for (PathSegments.PathPoint point : drawing.segments.get(segmentIndex).points) {
                if (isFillBlock) {
                    point.setX(Math.round((point.getX() * ratioX) / oldWidth));
                    point.setY(Math.round((point.getY() * ratioY) / oldHeight));
                } else {
                    point.setX((point.getX() * ratioX) / oldWidth);
                    point.setY((point.getY() * ratioY) / oldHeight);
                }
            }
            if (isFillBlock) {
                List<PathSegments.PathPoint> coords = new ArrayList<PathSegments.PathPoint>(drawing.segments.get(segmentIndex).points);
                List<List<PathSegments.PathPoint>> coordsParted = new ArrayList<>();

                // Points are taken in pairs (0,1), (2,3) and so on, each pair being one span from
                // its left to its right end. A trailing unpaired point is left out.
                for (int i = 1; i < coords.size(); i += 2) {
                    final int finalN = i;
                    List<PathSegments.PathPoint> arrList = new ArrayList<PathSegments.PathPoint>() {{
                        add(coords.get(finalN - 1));
                        add(coords.get(finalN));
                    }};
                    coordsParted.add(arrList);
                }

                sortPathsByY(coordsParted);

                // Groups the sorted spans into rows: a new row starts whenever a span's Y differs
                // from the one before it. The starting value of -1 makes the first span always
                // open a row.
                float prevCoord = -1;
                List<List<List<PathSegments.PathPoint>>> finalCoordsParted = new ArrayList<>();
                for (int i = 0; i < coordsParted.size(); i++) {
                    if (prevCoord != coordsParted.get(i).get(0).getY()) {
                        prevCoord = coordsParted.get(i).get(0).getY();
                        finalCoordsParted.add(new ArrayList<>());
                    }
                    finalCoordsParted.get(finalCoordsParted.size() - 1).add(coordsParted.get(i));
                }

                Map<Float, Integer> differentYMap = new HashMap<>();
                // Counts how often each vertical gap between consecutive rows occurs.
                for (int i = 1; i < finalCoordsParted.size(); i++) {
                    float key = finalCoordsParted.get(i).get(0).get(0).getY() - finalCoordsParted.get(i - 1).get(0).get(0).getY();

                    if (!differentYMap.containsKey(key)) {
                        differentYMap.put(key, 1);
                    } else {
                        differentYMap.put(key, differentYMap.get(key) + 1);
                    }
                }

                List<PathSegments.PathPoint> finalPathPoints = new ArrayList<>();

                // заполняем промежутки между соседними строками заливки
                for (int i = 1; i < finalCoordsParted.size(); i++) {
                    float delta = finalCoordsParted.get(i).get(0).get(0).getY() - finalCoordsParted.get(i - 1).get(0).get(0).getY();

                    if (!(delta <= 1) && differentYMap.containsKey(delta))
                        for (List<PathSegments.PathPoint> plusItem : finalCoordsParted.get(i)) {
                            float plusWidth = plusItem.get(1).getX() - plusItem.get(0).getX();
                            for (List<PathSegments.PathPoint> minusItem : finalCoordsParted.get(i - 1)) {
                                float minusWidth = minusItem.get(1).getX() - minusItem.get(0).getX();
                                if (plusWidth < minusWidth) {
                                    float plusMiddle = plusItem.get(0).getX() + plusWidth / 2;
                                    if (plusMiddle < minusItem.get(0).getX() || plusMiddle > minusItem.get(1).getX())
                                        continue;

                                } else {
                                    float minusMiddle = minusItem.get(0).getX() + minusWidth / 2;
                                    if (minusMiddle < plusItem.get(0).getX() || minusMiddle > plusItem.get(1).getX())
                                        continue;
                                }

                                // Endpoints are interpolated linearly per pixel row. Example: the
                                // previous span runs from x 20 to 60 at y 10 and the next from x
                                // 26 to 66 at y 13, so delta is 3 and both X coefficients are 2.
                                // New spans are added at y 11 (22 to 62) and at y 12 (24 to 64).
                                float minXCoeff = (plusItem.get(0).getX() - minusItem.get(0).getX()) / delta;
                                float maxXCoeff = (plusItem.get(1).getX() - minusItem.get(1).getX()) / delta;

                                float minYCoeff = (plusItem.get(0).getY() - minusItem.get(0).getY()) / delta;
                                float maxYCoeff = (plusItem.get(1).getY() - minusItem.get(1).getY()) / delta;

                                for (int j = 1; j < delta; j++) {
                                    finalPathPoints.add(new PathSegments.MovePoint(minusItem.get(0).getX() + minXCoeff * j, minusItem.get(0).getY() + minYCoeff * j));
                                    finalPathPoints.add(new PathSegments.LinePoint(minusItem.get(1).getX() + maxXCoeff * j, minusItem.get(1).getY() + maxYCoeff * j));
                                }
                            }
                        }
                }
                // The added spans go after the segment's original points, so drawing order within
                // the segment changes but the original spans are kept.
                drawing.segments.get(segmentIndex).points.addAll(finalPathPoints);
            }
        }
        for (PathStroke stroke : drawing.strokes) {
            // Stroke widths scale with the canvas height only; for example, a size of 4 on a 600
            // pixel high canvas becomes 12.
            stroke.setSize((stroke.getSize() * ratioY) / oldHeight);
        }

        // Icon paths are built only when the brush is shown and the views exist. Otherwise paths
        // stays empty, and onPathAdded never reads it because animateEnabled is then false.
        if (pageFrame != null && pictureView != null && AppUtils.isShowBrush(this)) {
            preparePathsForDisplay(drawing);
        }

        // Loading the document makes the canvas report each path through onPathAdded and, at the
        // end, onDrawingFinished.
        canvasView.loadDocument(drawing, true);
    }

    /**
     * Builds one icon path per segment, shifted from canvas coordinates into the icon view's
     * coordinates. The vertical shift is the icon's measured height minus the heights of the
     * frames above the canvas; the horizontal shift centres a square area inside a wider icon
     * frame and adds a 1.5% margin.
     */
    @TargetApi(21)
    public void preparePathsForDisplay(DrawingDocument drawing) {
        pathCount = drawing.segments.size();

        paths.clear();
        pictureView.setVisibility(View.VISIBLE);

        float yOffset = 0;
        if (pictureView != null) {
            yOffset = pictureView.getMeasuredHeight();
        }

        View pictureFrame = (FrameLayout) findViewById(R.id.pictureFrame);
        if (pictureFrame != null) {
            yOffset -= pictureFrame.getMeasuredHeight();
        }

        View dontKnowFrame = (FrameLayout) findViewById(R.id.dontKnow_frame);
        if (dontKnowFrame != null) {
            yOffset -= dontKnowFrame.getMeasuredHeight();
        }

        View statusBlock = (FrameLayout) findViewById(R.id.status_frame);
        if (statusBlock != null) {
            yOffset -= statusBlock.getMeasuredHeight();
        }

        float xOffset = 0;
        View iconFrame = (LinearLayout) findViewById(R.id.icon_frame);
        if (iconFrame != null) {
            float iconFrameHeight;
            float iconFrameWidth;
            iconFrameHeight = iconFrame.getMeasuredHeight();
            iconFrameWidth = iconFrame.getMeasuredWidth();

            yOffset -= 0.015f * iconFrameHeight;

            // For a frame 400 wide and 300 high, the shift is (400 - 300) / 2 + 0.015 * 400 = 56.
            if (iconFrameHeight > iconFrameWidth) {
                xOffset = 0.015f * iconFrameWidth;
            } else {
                xOffset = ((iconFrameWidth - iconFrameHeight) / 2) + (0.015f * iconFrameWidth);
            }
        }

        for (PathSegments data : drawing.segments) {
            DrawPath path = convertToPath(data, xOffset, yOffset);
            paths.add(path);
        }
    }

    /**
     * Moves the brush icon along one path, using the path length in pixels as the duration in
     * milliseconds, capped at 1200. For example, a 300 pixel path takes 300 ms and a 5000 pixel
     * path takes 1200 ms. Empty paths start no animation.
     */
    @TargetApi(21)
    private void animateAlongPath(final Path path, final int index, final int lastIndex) {
        if (path.isEmpty()) return;
        PathMeasure pathMeasure = new PathMeasure(path, false);
        long pathLength = (long) pathMeasure.getLength();
        final long duration;

        if (pathLength > 1200)
            duration = 1200;
        else duration = pathLength;

        // Animates the icon's X and Y properties together from the path's points, so the icon
        // follows the path.
        ObjectAnimator anim = ObjectAnimator.ofFloat(pictureView, View.X, View.Y, path);

        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Listeners are removed before cancelling because cancel also ends the animator,
                // which would otherwise run this handler again for every animator in the list.
                if ((isSkipped)) {
                    for (int i = 0; i < animators.size(); i++) {
                        animators.get(i).removeAllListeners();
                        animators.get(i).cancel();
                    }
                    pictureView.setVisibility(View.INVISIBLE);
                    isSkipped = false;
                }
                // The icon hides after the last segment's animation, so it does not stay where the
                // final stroke ended.
                if (index == lastIndex)
                    pictureView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animators.add(anim);
        anim.start();
    }

    /**
     * Locks the canvas and marks the answer as shown, which stops new icon animations. The skip
     * flag makes the next animation end cancel the ones already running.
     */
    public void DontKnowAnswer(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        if (!isAnswerShown) {
            canvasView.drawingLocked = true;
            isSkipped = isAnswerShown = true;
            ImageView brushIcon = (ImageView) findViewById(R.id.iconImageView);
            if (brushIcon != null) {
                brushIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Performs the same lock and skip as the "don't know" action before leaving, so no icon
     * animations start or keep running during the transition. Only real button presses, with a
     * non-null view, are tracked.
     */
    public void LoadBackClick(View view) {
        if (view != null) {
            AppUtils.trackEventIfEnabled(this, "button_click");
        }

        if (!isAnswerShown) {
            canvasView.drawingLocked = true;
            isSkipped = isAnswerShown = true;
        }

        LoadHistoryActivity(null);
    }

    /**
     * Finishes this screen first, then opens the history list with a flag marking the return from
     * here.
     */
    public void LoadHistoryActivity(View view) {
        finish();
        Intent intent = new Intent(getApplicationContext(), ActivityHistory.class);
        intent.putExtra("isFromHistoryMore", true);
        startActivity(intent);
        overridePendingTransition(R.anim.right_out, R.anim.right_in);
    }

    public void SavePictureToGallery(View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        downloadPictureToGallery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The picture data does not travel in the intent; it is read from a shared static field
        // set before this screen was opened.
        super.onCreate(savedInstanceState);
        historyApi = new ApiProvider();
        setContentView(R.layout.activity_history_more);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            pictureId = bundle.getInt("pictureId");
            word = bundle.getString("word");
            pictureData = AppUtils.pendingHistoryPicture;
            likeCount = bundle.getInt("like_count");
        }
        registerBackCallback();
        // A missing or zero id cannot identify a picture, so the user is sent straight back to the
        // history list.
        if (pictureId == 0) {
            LoadHistoryActivity(null);
            return;
        }
        isFirstLoad = true;

        pageFrame = (FrameLayout) findViewById(R.id.mainFrame);
        pictureView = (ImageView) findViewById(R.id.iconImageView);
        if (pictureView != null) {
            if (AppUtils.isShowBrush(this)) {
                // Moves the shared brush index forward one step, wrapping back to the first icon
                // after the last one. With a maximum of 5, the index goes 5, then 0, then 1, so
                // icon 0 is never picked here.
                if (AppUtils.defaultBrush == AppUtils.maxBrush)
                    AppUtils.defaultBrush = 0;
                AppUtils.defaultBrush++;

                pictureView.setImageResource(AppUtils.iconResIds[AppUtils.defaultBrush]);
            }

        }
        canvasView = (CanvasView) findViewById(R.id.artduelCanvasView);

        if (canvasView == null) {
            LoadHistoryActivity(null);
            return;
        }
        final SquareLayoutHorisontal frameLayout = (SquareLayoutHorisontal) findViewById(R.id.mainFrame_card);
        if (frameLayout == null)
            return;
        // Posted so it runs after layout, when the card's width is known.
        frameLayout.post(() -> {
            adjustLayoutHeight(frameLayout);
        });

        animateEnabled = AppUtils.isShowBrush(this);

        canvasView.setEventListener(new CanvasEventListener() {
            @Override
            public void onPathAdded(EventObject eventObject, int pathIndex) {
                if (pageFrame != null && pictureView != null) {
                    if (animateEnabled && !isAnswerShown) {
                        animateAlongPath(paths.get(pathIndex), pathIndex, paths.size() - 1);
                    }
                }
            }

            @Override
            public void onDrawingFinished(EventObject eventObject) {
                // Runs only once per screen. It hides the icon and the "don't know" button and
                // marks the answer as shown.
                if (!isAnimationDone) {
                    isAnimationDone = true;
                    isAnswerShown = true;

                    if (pictureView != null) {
                        pictureView.setVisibility(View.INVISIBLE);
                    }

                    Button dontKnowButton = (Button) findViewById(R.id.dontKnow_button);
                    if (dontKnowButton != null) {
                        dontKnowButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        canvasView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Makes the canvas display only, so it does not take drawing input.
        canvasView.viewOnly = true;

        hideAds();

        AppUtils.isMenuShown = false;

        loadPictureData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release failures are ignored so that tearing the screen down never throws.
        try {
            ((App) getApplication()).releaseView(findViewById(R.id.rootLayout));
            AppUtils.recycleActivityViews(this);
            if (canvasView != null) {
                canvasView.release();
            }
        } catch (Exception ignored) {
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Deferred to window focus and posted to the canvas so that loadPaths reads the canvas's
        // real width and height rather than zero.
        if (isPendingStart) {
            isPendingStart = false;
            canvasView.post(this::loadPaths);
        }
    }

    /**
     * When both the pending picture data and the word are present, the result is built locally
     * from the extras; otherwise the picture is fetched by id. Only the local path sets
     * isPendingStart, because the network callback calls loadPaths itself.
     */
    public void loadPictureData() {
        if (pictureData != null && !pictureData.equals("") && word != null && !word.equals("")) {
            if (!hasWord &&
                    (isPictureAvailable == null || isCanvasLocked == null)) {
            } else {
                pictureResult = new PictureResult();
                pictureResult.status = true;
                pictureResult.message = "Данные получены";
                pictureResult.pictureInfo = new SavedPictures();
                pictureResult.pictureInfo.id = pictureId;
                pictureResult.pictureInfo.picture = pictureData;
                pictureResult.pictureInfo.word = word;
                pictureResult.pictureInfo.like_count = likeCount;
            }
        }

        if (pictureResult != null && pictureResult.pictureInfo != null) {
            isPendingStart = true;
            showPictureInfo();
        } else fetchPicture(pictureId);
    }

    public void fetchPicture(final int pictureId) {

        // With no network, the check shows its own error and no request is made.
        if (!AppUtils.checkNetworkOrShowError(this)) {
            return;
        }

        AppUtils.showLoadingDialog(this);

        PictureByIdInfo pictureByIdInfo = new PictureByIdInfo();

        String pass = AppUtils.getPassword(this);

        pictureByIdInfo.login = AppUtils.getUser(this);
        pictureByIdInfo.md5 = AppUtils.md5(pictureByIdInfo.login + pass);
        pictureByIdInfo.user_id = AppUtils.getUserId(this);
        pictureByIdInfo.pictureId = pictureId;

        Call<PictureResult> call = historyApi.getApi().GetPictureById(pictureByIdInfo);
        call.enqueue(new Callback<PictureResult>() {
            @Override
            public void onResponse(Call<PictureResult> call, Response<PictureResult> response) {
                AppUtils.dismissLoadingDialog(ActivityHistoryMore.this);
                if (!response.isSuccessful()) {
                    showMessageDialog("Ошибка соединения, попробуйте позднее", false);
                } else {
                    PictureResult result = response.body();
                    // A failure reported by the server offers the way back, while transport errors
                    // only show a message and leave the user on this screen.
                    if (result.status) {
                        pictureResult = result;
                        showPictureInfo();
                        loadPaths();
                    } else {
                        showMessageDialog(result.message, true);
                    }
                }
            }

            @Override
            public void onFailure(Call<PictureResult> call, Throwable t) {
                AppUtils.dismissLoadingDialog(ActivityHistoryMore.this);
                showMessageDialog("Ошибка соединения, попробуйте позднее", false);
            }
        });
    }

    public void showPictureInfo() {

        // An id of 0 means the picture is unusable; the dialog then sends the user back when
        // closed.
        if (pictureResult == null || pictureResult.pictureInfo == null || pictureResult.pictureInfo.id == 0) {
            showMessageDialog("Рисунок недоступен", true);
            return;
        }
        onPictureReady();

        AutoResizeTextView wordView = (AutoResizeTextView) findViewById(R.id.word_title);
        if (wordView != null) {
            wordView.setTextAutoSize("Слово: " + pictureResult.pictureInfo.word);
        }
    }


    /**
     * Shows a one-button message dialog. If canGoBack is true, pressing the button returns to the
     * history list; the dialog is not shown while the activity is finishing.
     */
    public void showMessageDialog(String message, Boolean canGoBack) {
        final Dialog dialog = new Dialog(ActivityHistoryMore.this, R.style.CustomDialog);

        dialog.setContentView(R.layout.message_dialog);

        AppUtils.applyImmersiveMode(dialog);

        AutoResizeTextView textView = (AutoResizeTextView) dialog.findViewById(R.id.atvMessage);
        if (textView != null) {
            textView.setTextAutoSize(message);
        }

        ImageButton imageButton = (ImageButton) dialog.findViewById(R.id.btnOk);
        if (imageButton != null) {
            imageButton.setOnClickListener(v -> onDialogButtonClick(dialog, canGoBack, v));
        }

        if (!ActivityHistoryMore.this.isFinishing()) {
            dialog.show();
            AppUtils.clearDialogFlags(dialog);
        }
    }

    private void onDialogButtonClick(Dialog dialog, Boolean canGoBack, View view) {
        AppUtils.trackEventIfEnabled(this, "button_click");
        dialog.dismiss();
        if (canGoBack) {
            LoadBackClick(null);
        }
    }

    /**
     * Routes the system back action through LoadBackClick, so leaving this screen always stops the
     * animations and returns to the history list.
     */
    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppUtils.trackEventIfEnabled(ActivityHistoryMore.this, "button_click");
                LoadBackClick(null);
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Sorts spans by the integer part of the Y of their first point. The sort is stable, so spans
     * in the same row keep their stored left-to-right order.
     */
    private static void sortPathsByY(List<List<PathSegments.PathPoint>> coordsList) {
        Collections.sort(coordsList, new Comparator<List<PathSegments.PathPoint>>() {
            public int compare(List<PathSegments.PathPoint> c1, List<PathSegments.PathPoint> c2) {
                Integer c1y = (int) c1.get(0).getY();
                Integer c2y = (int) c2.get(0).getY();
                return c1y.compareTo(c2y);
            }
        });
    }

    /**
     * Sets the picture frame to the card's width with zero height and a weight of 0.45, so its
     * height comes from its weighted share of the parent layout.
     */
    private void adjustLayoutHeight(SquareLayoutHorisontal frameLayout) {
        final View imageFrame = (FrameLayout) findViewById(R.id.pictureFrame);
        int width = frameLayout.getWidth();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, 0, 0.45f);
        if (imageFrame != null) {
            imageFrame.setLayoutParams(param);
        }
    }

    /**
     * Hides both banner positions, so no banner ad appears over the replay.
     */
    public void hideAds() {
        Appodeal.hide(this, Appodeal.BANNER);
        Appodeal.hide(this, Appodeal.BANNER_BOTTOM);
    }
}
