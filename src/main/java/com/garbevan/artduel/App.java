/*
 * Starts the Yandex ads SDK once per process and gives screens a recursive teardown of their view
 * trees that drops drawable callbacks, images and click listeners.
 */
package com.garbevan.artduel;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.yandex.mobile.ads.common.MobileAds;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // the Yandex ads SDK starts before the AppUtils ad loaders run
        MobileAds.initialize(this, () -> { });
    }

    // called in onDestroy: frees the drawables and click listeners under root
    public void releaseView(View view) {
        if (view == null)
            return;
        // Clearing the background's callback stops the drawable from holding a reference back to
        // this view.
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ImageView)
            ((ImageView) view).setImageDrawable(null);
        view.setOnClickListener(null);
        // AdapterView is left out because it rejects removeAllViews with an exception and its
        // children come from its adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                releaseView(group.getChildAt(i));
            // The children are detached only after each one has been released in the loop above.
            group.removeAllViews();
        }
    }
}
