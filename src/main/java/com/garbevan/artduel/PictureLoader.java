/*
 * Renders stored drawings into image buttons off the main thread. Each request is a task on a
 * fixed pool that decodes the text, draws it scaled onto the given canvas and posts the bitmap to
 * the main looper. pause and resume hold new tasks at their start; stop ends the pool.
 */
package com.garbevan.artduel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Draws stored pictures (compressed drawing strings) into image buttons, on background workers.
 */
public class PictureLoader {
    private final ExecutorService workers;
    private final Handler uiHandler;
    private boolean paused;

    public PictureLoader(Context context, int workers, final String name) {
        // after stop (the screen is gone) pictures asked for are dropped
        this.workers = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }, new ThreadPoolExecutor.DiscardPolicy());
        uiHandler = new Handler(context.getMainLooper());
    }

    // Shows the placeholder, then the picture drawn on canvas (a blank canvas of the thumbnail size)
    public void loadInto(final String picture, int placeholderRes, final ImageButton button, final CanvasView canvas) {
        button.setImageResource(placeholderRes);
        workers.execute(() -> {
            try {
                waitWhilePaused();
                DrawingDocument doc = new DrawingDocument();
                doc.setData(AppUtils.decompressFromBase64(picture));
                // Coordinates are scaled by canvas size over 200, so 200 maps to the canvas edge:
                // on a 100 px canvas, point (200, 200) lands at (100, 100).
                canvas.loadDocument(doc.scaled(canvas.getWidth() / 200f, canvas.getHeight() / 200f));
                final Bitmap image = canvas.getBitmap();
                canvas.release();
                uiHandler.post(() -> button.setImageBitmap(image));
            } catch (Exception e) {
                // a picture that can't be read keeps its placeholder
            }
        });
    }

    // the screen closes: the workers stop, paused ones too
    public void stop() {
        workers.shutdownNow();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /**
     * Checked once at task start, so pause does not stop a task that is already drawing.
     * shutdownNow interrupts a waiting worker, and the catch in loadInto ends that task.
     */
    private synchronized void waitWhilePaused() throws InterruptedException {
        while (paused)
            wait();
    }
}
