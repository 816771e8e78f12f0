package com.garbevan.artduel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Base of the job tests: the stand-in server runs in-process on 127.0.0.1:18905 (and its backup route on
 * 18906, the address the DynamoDB stand-in's artduel_server2 entry names; the pom's artduel.port moves
 * both), and the app is driven from its launcher through the screens' own handlers, as Android would
 * join them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;

    @Before
    public void startServer() {
        int port = Integer.getInteger("artduel.server.port", 18905);
        server = StandInServer.start(port);
        server.startProxy(port + 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and waits for the network) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; last message: " + lastMessage());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of the newest message dialog (AppUtils.showMessageDialog), or null. */
    protected String lastMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits until no loading dialog (AppUtils.showLoadingDialog) is up. */
    protected void waitForLoader() {
        waitUntil("the loading dialog to close", () -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && !(d instanceof android.app.AlertDialog)) {
                    return false;
                }
            }
            return true;
        });
    }

    protected Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Waits until a screen of the given class is started and brings it up as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> screen) {
        waitUntil(screen.getSimpleName() + " to start", () -> {
            Intent i = peekStarted();
            if (i != null && !i.getComponent().getClassName().equals(screen.getName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return false;
            }
            return i != null;
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The launcher, as the home screen starts it. */
    protected void launch() {
        Robolectric.buildActivity(Init.class).setup();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown view with this text, as a person would. */
    protected void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("a view showing \"" + text + "\"", view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers a new player from the app's start; the menu is open when it returns. */
    protected ActivityMenu register(String login, String password) {
        launch();
        ActivityLogin loginScreen = next(ActivityLogin.class);
        waitUntil("the server list", () -> AppUtils.isAdsInitialized);
        waitForLoader();
        clickText(loginScreen, "Регистрация");
        ActivityRegister register = next(ActivityRegister.class);
        type(register, R.id.edit_register_username, login);
        type(register, R.id.edit_register_password, password);
        ((android.widget.CheckBox) register.findViewById(R.id.checkbox_register_terms)).setChecked(true);
        clickText(register, "Зарегистрироваться");
        next(ActivityLogin.class);
        return next(ActivityMenu.class);
    }
}
