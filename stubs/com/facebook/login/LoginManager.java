// Stand-in for the Facebook SDK (com.facebook.login.LoginManager): no Facebook app or web page.
// A login "opens" nothing: the activity receives onActivityResult(64206, resultCode) on the main
// thread, as after a real login screen, and the CallbackManager then reports success with a token
// of the stand-in account, or the cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 64206;
    private static LoginManager instance;

    // the Facebook account that signs in
    public static String userId = "100000000000001";
    // how the user leaves the login screen: RESULT_CANCELED when they back out
    public static int resultCode = Activity.RESULT_OK;

    private AccessToken currentToken;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                currentToken = new AccessToken(userId);
                callback.onSuccess(new LoginResult(currentToken));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        // The permissions are ignored here; Facebook's login screen asks the user to grant them.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void logOut() {
        // Only this object's token is cleared here; Facebook's logOut also clears the current
        // AccessToken and Profile.
        currentToken = null;
    }
}
