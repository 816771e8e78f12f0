/*
 * Walks the app from launch to the login activity with the AppTest helpers, waits until
 * AppUtils.isServerListLoaded holds and for the loader, then collects the window's visible
 * non-empty texts in tree order, saves a PNG of the window and asserts that one expected text is
 * among them.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start as README shows it: the stand-in server, then the launcher under Robolectric; prints
 * what the first screen shows and writes a picture of it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ShowStart extends AppTest {

    @Test
    public void showFirstScreen() throws Exception {
        launch();
        ActivityLogin first = next(ActivityLogin.class);
        waitUntil("the server list", () -> AppUtils.isServerListLoaded);
        waitForLoader();
        View root = first.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("First screen (" + first.getClass().getSimpleName() + "): " + texts);
        // Bitmap.createBitmap throws for a zero width or height, so the window must already be
        // laid out, here at the w360dp-h640dp size.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The folder comes from system property buildDir, so buildDir=build gives build/start.png,
        // and the default gives target/start.png.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("buildDir", "target") + "/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(texts.contains("Войти"));
    }

    private void collectTexts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, so the children of a GONE or
        // INVISIBLE group are skipped even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
