/*
 * Shows remote images in ImageViews. displayImage serves a cached bitmap at once; otherwise it
 * sets the placeholder and hands the download to a fixed pool of three threads. The worker caches
 * the decoded bitmap and posts it to the main thread. There it is set only if viewUrls still maps
 * the view to that url, so a reused view never ends up with an older request's image. After
 * clearCache the pool is shut down, and later requests are silently discarded.
 */
package upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads http(s) images into ImageViews on a background thread and keeps them in a memory cache.
 * The placeholder (0 = none) is shown until the image arrives, and stays when there is no url
 * or the load fails.
 */
public class ImageLoader {

    private final Context context;
    /**
     * Bounded by bytes rather than entries: a 1000x1000 ARGB_8888 bitmap counts 4,000,000 of the
     * 8,388,608 allowed.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Map<ImageView, String> viewUrls = new WeakHashMap<>();
    // after clearCache (the screen is gone) images asked for are dropped
    private final ExecutorService executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void displayImage(final String url, int placeholderRes, final ImageView imageView) {
        // Recorded first, even for a null or cached url, so any earlier download for this view
        // finds a different url and is not shown.
        viewUrls.put(imageView, url);
        Bitmap cached = url == null ? null : cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        executor.execute(() -> {
            final Bitmap bitmap = download(url);
            if (bitmap == null) {
                return;
            }
            // Cached even if the view has moved on, so the next request for this url is served
            // without a download.
            cache.put(url, bitmap);
            handler.post(() -> {
                // the view may have been given another url meanwhile
                if (url.equals(viewUrls.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    // the screen closes: the cache is emptied and the workers stop
    public void clearCache() {
        cache.evictAll();
        executor.shutdownNow();
    }

    private Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A timeout, an HTTP error or an undecodable body ends in null, which leaves the
            // placeholder in place.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
