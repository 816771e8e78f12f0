/*
 * Base class for the screen tests. Before each test it starts the in-process server and resets the
 * static state of the app and the listed library classes, so every test begins like a fresh
 * install; after each test it drains pending answers and stops the server. Helpers drive the app
 * through Robolectric as a user would: they wait on the main looper for a screen, dialog, toast or
 * text, then click, type or draw. Flows such as registering, signing in, drawing a round and
 * publishing are built from these helpers. Most waits poll through waitUntil, whose 15 s limit
 * fails the test and reports the latest message dialog.
 */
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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

    /**
     * Replaced by startServer before every test; tests read and edit its user records directly.
     */
    protected StandInServer server;

    @Before
    public void startServer() {
        // A system property of this name overrides the default port; account() reads the same
        // property, so both always agree.
        int port = Integer.getInteger("artduel.server.port", 18905);
        server = StandInServer.start(port);
        // The second route listens on port + 1, for example 18906 with the default.
        server.startProxy(port + 1);
    }

    @After
    public void stopServer() throws InterruptedException {
        // answers still on their way belong to this test: let them arrive before the server goes
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        server.stop();
    }

    /** Runs the main looper (and waits for the network) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // Each pass idles the main looper before checking, so the condition sees work posted by
        // background threads since the last pass; the check also comes before the deadline test,
        // so a condition that holds on the final pass still succeeds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which is what ends the loop on timeout.
                fail("timed out waiting for " + what + "; last message: " + lastMessage());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of the newest message dialog (AppUtils.showMessageDialog), or null; for failure reports. */
    protected String lastMessage() {
        // Only the latest AlertDialog is consulted; a dialog without a message yields the string
        // "null".
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Index into the shown-dialog list of the first dialog not yet matched; JUnit builds a new
     * instance per test, so it starts at 0. It only grows, so dialogs before it, matched or not,
     * are never searched again.
     */
    private int messagesSeen;

    /** Waits until the app shows a message dialog (AppUtils.showMessageDialog) with this text, after those awaited before. */
    protected void expectMessage(String text) {
        expectMessage(text::equals);
    }

    protected void expectMessage(java.util.function.Predicate<String> text) {
        waitUntil("a message", () -> {
            java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            // Example: with messagesSeen at 2 and five dialogs shown, indices 2 to 4 are searched,
            // and a match at 3 moves the index to 4.
            for (int i = messagesSeen; i < shown.size(); i++) {
                if (shown.get(i) instanceof android.app.AlertDialog
                        && text.test(String.valueOf(shadowOf((android.app.AlertDialog) shown.get(i)).getMessage()))) {
                    messagesSeen = i + 1;
                    return true;
                }
            }
            return false;
        });
    }

    /** Waits until the app shows a toast with this text, after those awaited before. */
    protected void expectToast(String text) {
        waitUntil("the toast \"" + text + "\"", () -> org.robolectric.shadows.ShadowToast.showedToast(text));
        // Clearing the toast record means a later expectToast with the same text needs a new
        // toast.
        org.robolectric.shadows.ShadowToast.reset();
    }

    /** Waits until a shown dialog holds this view, and returns the newest such dialog. */
    protected android.app.Dialog dialog(int id) {
        // A one-slot array lets the lambda hand back what it found, since a captured local must be
        // effectively final.
        android.app.Dialog[] found = new android.app.Dialog[1];
        waitUntil("a dialog with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), () -> {
            java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            // Searching from the newest down and stopping at the first showing dialog that holds
            // the view yields the newest match; once filled, found ends every later poll at once.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until no loading dialog (AppUtils.showLoadingDialog) is up. */
    protected void waitForLoader() {
        waitUntil("the loading dialog to close", () -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                // Any showing dialog that is not an AlertDialog counts as the loader, so an open
                // message dialog does not block.
                if (d.isShowing() && !(d instanceof android.app.AlertDialog)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The next started intent; the menu's request for a permission is Android's, not a screen, and is passed over. */
    protected Intent peekStarted() {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Permission requests are taken off the queue, not just skipped, so later peeks and next()
        // see the following screen.
        while (app.peekNextStartedActivity() != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
                .equals(app.peekNextStartedActivity().getAction())) {
            app.getNextStartedActivity();
        }
        return app.peekNextStartedActivity();
    }

    /** Waits until a screen of the given class is started and brings it up as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> screen) {
        waitUntil(screen.getSimpleName() + " to start", () -> {
            Intent i = peekStarted();
            // A screen other than the awaited one is taken off the queue and dropped, and the wait
            // moves on to later starts; such a screen is never built.
            if (i != null && !i.getComponent().getClassName().equals(screen.getName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return false;
            }
            return i != null;
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup takes the screen from create to resume with the started intent, so it sees the
        // extras the app sent; the looper is then idled for work posted during start.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The launcher, as the home screen starts it. */
    protected void launch() {
        // Builds Init directly, without the manifest lookup that AppStartTest performs.
        Robolectric.buildActivity(Init.class).setup();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Failing with the resource name makes a missing view easy to identify.
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with this text once the screen shows it, as a person would. */
    protected void clickText(Activity activity, String text) {
        // Polls until the text appears, then looks it up again to click the view that holds it
        // now.
        waitUntil("a view showing \"" + text + "\"", () -> findText(activity.getWindow().getDecorView(), text) != null);
        findText(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected View findText(View root, String text) {
        // Views that are not visible are skipped along with all their children, as a person could
        // not tap them.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            // Children are searched from last to first, so when several views show the same text,
            // the last match in each group wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sets the text directly, without focus or key events and without idling the looper.
     */
    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers a new player from the app's start; the menu is open when it returns. */
    protected ActivityMenu register(String login, String password) {
        launch();
        ActivityLogin loginScreen = next(ActivityLogin.class);
        // The server list and any loader must be done before the registration button is tapped.
        waitUntil("the server list", () -> AppUtils.isServerListLoaded);
        waitForLoader();
        clickText(loginScreen, "Регистрация");
        ActivityRegister register = next(ActivityRegister.class);
        type(register, R.id.edit_register_username, login);
        type(register, R.id.edit_register_password, password);
        ((android.widget.CheckBox) register.findViewById(R.id.checkbox_register_terms)).setChecked(true);
        clickText(register, "Зарегистрироваться");
        // After registration the app starts the login screen and then the menu; both starts are
        // consumed in that order.
        next(ActivityLogin.class);
        return next(ActivityMenu.class);
    }

    /** Starts the app again: the stored account signs in by itself; the menu is open when it returns. */
    protected ActivityMenu restart() {
        // Depends on a stored account: after forgetAccount the menu never opens and next times
        // out.
        launch();
        next(ActivityLogin.class);
        return next(ActivityMenu.class);
    }

    /** The screen goes to the background and comes back, as around a full-screen ad. */
    protected void pauseAndResume(Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The Instrumentation calls run the screen's pause and resume directly, without stopping
        // it in between.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An existing account on the stand-in server, registered as the app registers one (login and password as given). */
    protected void account(String login, String password) {
        com.garbevan.artduel.dbClasses.RegisterInfo info = new com.garbevan.artduel.dbClasses.RegisterInfo();
        info.login = login;
        info.password = password;
        // The hash is of the login followed directly by the password, with no separator; version
        // is fixed at 110.
        info.md5 = AppUtils.md5(login + password);
        info.version = 110;
        try {
            // Posts the JSON straight to /registeruser/ on the configured port, outside the app.
            // Reading the whole reply waits for the server to finish, and any I/O failure fails
            // the test.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                    + Integer.getInteger("artduel.server.port", 18905) + "/registeruser/").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(new com.google.gson.Gson().toJson(info).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            c.getInputStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs in from the app's start by typing into the login screen; the menu is open when it returns. */
    protected ActivityMenu signIn(String login, String password) {
        launch();
        ActivityLogin loginScreen = next(ActivityLogin.class);
        waitUntil("the server list", () -> AppUtils.isServerListLoaded);
        waitForLoader();
        type(loginScreen, R.id.editTextUser, login);
        type(loginScreen, R.id.editTextPassword, password);
        clickText(loginScreen, "Войти");
        return next(ActivityMenu.class);
    }

    /** The texts of all message dialogs shown so far in this test, oldest first. */
    protected java.util.List<String> messages() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog) texts.add(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()));
        }
        return texts;
    }

    /** The text a view shows. */
    protected String text(Activity activity, int id) {
        // A null text yields the string "null".
        return String.valueOf(((android.widget.TextView) activity.findViewById(id)).getText());
    }

    /** From the menu: a round with a random opponent, the first offered word that no picture on the server has yet
     *  drawn with one stroke and sent with the save box ticked or not (no other player's random game may be
     *  waiting); the menu is open when it returns. */
    protected ActivityMenu drawAndSend(ActivityMenu menu, boolean save) {
        click(menu, R.id.buttonCreate);
        clickText(menu, "Случайный соперник");
        ActivityWord word = next(ActivityWord.class);
        int[] texts = {R.id.word_activity_text_select, R.id.word_activity_text_select2, R.id.word_activity_text_select3};
        int[] buttons = {R.id.word_activity_home, R.id.word_activity_select2, R.id.word_activity_select3};
        // texts and buttons are paired by index; the loop stops at the first offered word that no
        // stored picture has.
        int offered = 0;
        while (drawn(text(word, texts[offered]))) offered++;
        click(word, buttons[offered]);
        ActivityDraw draw = next(ActivityDraw.class);
        drawStroke(draw.findViewById(R.id.ClearCanvas));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // taps within 2 s of the start are ignored
        clickText(draw, "Отправить");
        ((android.widget.CheckBox) dialog(R.id.cb_advice_dlg).findViewById(R.id.cb_advice_dlg)).setChecked(save);
        // The save box in the send dialog is set before confirming, so whether the picture is
        // stored follows the save argument.
        clickInDialog(R.id.OkButtonExit2);
        return next(ActivityMenu.class);
    }

    private boolean drawn(String word) {
        // Compares words exactly against every picture the server holds.
        return server.pictures().stream().anyMatch(p -> p.word.equals(word));
    }

    /** One stroke across the canvas, by touch. */
    protected void drawStroke(CanvasView canvas) {
        long t = android.os.SystemClock.uptimeMillis();
        float w = canvas.getWidth(), h = canvas.getHeight();
        // All three events share the down time t, and positions are fractions of the canvas: on a
        // 500x1000 canvas the stroke runs from (100,200) to (250,800) to (400,333.3).
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w / 5, h / 5, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, w / 2, h * 4 / 5, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, w * 4 / 5, h / 3, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the shown dialog that holds it. */
    protected void clickInDialog(int id) {
        dialog(id).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The static fields of the app and of the stand-ins, as a new process has them. */
    private static final java.util.Map<Field, Object> processStart = new java.util.HashMap<>();

    /** Each test is a new install in a new process: the static state of the app (AppUtils, the device store, the
     *  sound pool) and of the stand-ins (consent, billing, Firebase, VK, Appodeal, Facebook) is as at the start. */
    @Before
    public void freshInstall() throws ReflectiveOperationException {
        // Every static field of these classes is reset, whatever it holds.
        Class<?>[] stateful = {AppUtils.class, upload.DataSync.class, SoundEffectPlayer.class, vkapi.VkApi.class,
                com.appodeal.consent.ConsentManager.class, com.appodeal.ads.Appodeal.class,
                com.android.billingclient.api.BillingClient.class, com.google.firebase.messaging.FirebaseMessaging.class,
                com.google.firebase.iid.FirebaseInstanceId.class, com.facebook.login.LoginManager.class};
        for (Class<?> c : stateful) {
            for (Field f : c.getDeclaredFields()) {
                // Instance fields and synthetic fields are left as they are.
                if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                // The first time a field is seen, its current value becomes the baseline; because
                // processStart is static, later tests restore that baseline instead of recording
                // their own.
                if (!processStart.containsKey(f)) processStart.put(f, copy(f.get(null)));
                // Non-final fields get a fresh copy of the baseline, so a test's changes to a
                // restored array or list never reach the baseline. Final fields can't be
                // reassigned, so a final collection is emptied and refilled, and any other final
                // field keeps its value.
                if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(null, copy(processStart.get(f)));
                } else if (f.get(null) instanceof java.util.Collection) {
                    ((java.util.Collection<Object>) f.get(null)).clear();
                    ((java.util.Collection<Object>) f.get(null)).addAll((java.util.Collection<?>) processStart.get(f));
                }
            }
        }
    }

    private static Object copy(Object value) {
        // Only int arrays, ArrayLists and HashSets are copied, one level deep; anything else,
        // including other collections and mutable objects, is shared with the baseline.
        if (value instanceof int[]) return ((int[]) value).clone();
        if (value instanceof java.util.ArrayList) return new java.util.ArrayList<>((java.util.ArrayList<?>) value);
        if (value instanceof java.util.HashSet) return new java.util.HashSet<>((java.util.HashSet<?>) value);
        return value;
    }

    /** The screen's window gains focus, as Android gives it once the screen is shown. */
    protected void focus(Activity activity) {
        // Delivers focus through the window's callback, which for an activity is the activity
        // itself.
        activity.getWindow().getCallback().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the menu through the settings to the own gallery, loaded. */
    protected ActivityGallery openOwnGallery(ActivityMenu menu) {
        clickText(menu, "Настройки");
        clickText(next(ActivitySettings.class), "Галерея");
        ActivityGallery gallery = next(ActivityGallery.class);
        waitForLoader();
        return gallery;
    }

    /** The picture of the gallery cell showing this word, once the loader has drawn the stored drawing into it. */
    protected android.widget.ImageButton thumbnail(ActivityGallery gallery, String word) {
        // The cell is the parent of the text view showing the word, and the image is looked up
        // within that cell.
        View cell = (View) findText(gallery.getWindow().getDecorView(), word).getParent();
        android.widget.ImageButton image = cell.findViewById(R.id.gallery_cell_image);
        // Waits until the drawable no longer comes from the empty-cell resource, which shows the
        // drawing has been put in.
        waitUntil("the thumbnail of " + word, () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.normal_empty_gallery);
        return image;
    }

    /** A new player on this device draws a picture in a round, saves it and publishes it from the own gallery;
     *  then the device forgets the account. Returns the picture's word. */
    protected String publishedPictureBy(String login, String password) {
        ActivityGallery gallery = openOwnGallery(drawAndSend(register(login, password), true));
        // The newest picture on the server is the one just sent, so its word identifies it.
        String word = server.pictures().get(server.pictures().size() - 1).word;
        thumbnail(gallery, word).performClick();
        ActivityPicture picture = next(ActivityPicture.class);
        click(picture, R.id.btnPublicate);
        clickInDialog(R.id.btnConfirm);
        expectToast("Рисунок опубликован для общего доступа");
        forgetAccount();
        return word;
    }

    /** From the menu to the event window, loaded (the menu ignores taps in the first 2 s of the clock). */
    protected ActivityRoll openEvent(ActivityMenu menu) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        click(menu, R.id.buttonBase);
        ActivityRoll roll = next(ActivityRoll.class);
        waitForLoader();
        return roll;
    }

    /** In the event window: take part, draw the event's word with one stroke and send it; the event window
     *  is open again when it returns. */
    protected ActivityRoll takePartInEvent(ActivityRoll roll) {
        clickText(roll, "Участвовать");
        ActivityDraw draw = next(ActivityDraw.class);
        drawStroke(draw.findViewById(R.id.ClearCanvas));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // taps within 2 s of the start are ignored
        clickText(draw, "Отправить");
        clickInDialog(R.id.OkButtonExit4);
        roll = next(ActivityRoll.class);
        waitForLoader();
        return roll;
    }

    /** Another player takes the device: the stored account is forgotten, so the next start shows the login screen. */
    protected void forgetAccount() {
        AppUtils.setUser(RuntimeEnvironment.getApplication(), "");
    }

    /** The clock runs on by ms (animations and timers of the screens); the main looper runs what falls due. */
    protected void passTime(long ms) {
        // idleFor moves the Robolectric clock forward and runs the tasks that fall due, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Lets time pass until a screen is started; system requests (the menu's permission request) are passed over. */
    protected void waitForScreen(String what) {
        waitUntil(what, () -> {
            // Each poll advances the clock 100 ms so screens started by timers come due; intents
            // with no component, such as the permission request, are dropped.
            passTime(100);
            while (peekStarted() != null && peekStarted().getComponent() == null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return peekStarted() != null;
        });
    }

    /** Taps, one by one, letter buttons of the guessing screen that spell the word (each flies into the next free cell). */
    protected void spell(ActivityTextDraw screen, String word) {
        java.util.List<View> used = new java.util.ArrayList<>();
        for (char c : word.toCharArray()) {
            View button = letterButton(screen.findViewById(R.id.word_root), String.valueOf(c), used);
            assertNotNull("a letter button " + c, button);
            // A tapped button may stay visible, so used keeps a repeated letter from matching the
            // same button twice.
            used.add(button);
            button.performClick();
            // 400 ms of clock between taps lets each letter land in its cell before the next tap.
            passTime(400);
        }
    }

    private View letterButton(View view, String letter, java.util.List<View> used) {
        // Matches only a visible, unused button labelled exactly with the letter; the tree is
        // searched depth-first in child order.
        if (view instanceof android.widget.Button && view.getVisibility() == View.VISIBLE && !used.contains(view)
                && letter.contentEquals(((android.widget.Button) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = letterButton(((android.view.ViewGroup) view).getChildAt(i), letter, used);
                if (found != null) return found;
            }
        }
        return null;
    }
}
