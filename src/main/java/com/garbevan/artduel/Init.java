/*
 * Launcher screen with no layout of its own. It sets two app-wide flags, reads the stored
 * credentials, forwards at once to ActivityLogin and then finishes.
 */
package com.garbevan.artduel;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Launcher (also opened by a notification tap): hands a stored account to the login screen,
 * which signs in by itself and opens the menu.
 */
public class Init extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the menu checks for an app update and asks for ad consent once per start
        AppUtils.isSplashShown = true;
        AppUtils.isOnlineMode = true;

        String user = AppUtils.getUser(this);
        String password = AppUtils.getPassword(this);

        Intent intent = new Intent(this, ActivityLogin.class);
        // ActivityLogin needs both keys or no extras at all
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
            intent.putExtra("user", user);
            intent.putExtra("password", password);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the login screen does
        // not return here.
        finish();
    }
}
