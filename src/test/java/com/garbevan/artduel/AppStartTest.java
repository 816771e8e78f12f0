package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Issue 4: the start from the manifest's launcher, and the reminder notification. */
public class AppStartTest extends AppTest {

    // The launcher as the home screen finds it: the manifest's MAIN/LAUNCHER activity.
    private void startLauncher() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup();
    }

    @Test
    public void launcherOpensLoginAndStoredAccountSignsInToMenu() throws Exception {
        startLauncher();
        ActivityLogin login = next(ActivityLogin.class);
        assertNull(login.getIntent().getExtras());
        assertEquals("", ((EditText) login.findViewById(R.id.editTextUser)).getText().toString());

        // a new account, stored by the app
        waitUntil("the server list", () -> AppUtils.isAdsInitialized);
        waitForLoader();
        clickText(login, "Регистрация");
        ActivityRegister register = next(ActivityRegister.class);
        type(register, R.id.edit_register_username, "STARTER");
        type(register, R.id.edit_register_password, "SECRET1");
        ((CheckBox) register.findViewById(R.id.checkbox_register_terms)).setChecked(true);
        clickText(register, "Зарегистрироваться");
        next(ActivityLogin.class);
        next(ActivityMenu.class);

        startLauncher();
        login = next(ActivityLogin.class);
        assertEquals("STARTER", login.getIntent().getStringExtra("user"));
        assertEquals("SECRET1", login.getIntent().getStringExtra("password"));
        ActivityMenu menu = next(ActivityMenu.class);
        assertEquals(Integer.valueOf(server.user("STARTER").id), AppUtils.getUserId(menu));
    }

    @Test
    public void reminderPostsNotificationWhoseTapOpensInit() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(MyAlarmService.class, new Intent(app, MyAlarmService.class).putExtra("text", "Соперник ждёт ваш рисунок"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Соперник ждёт ваш рисунок", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        posted.get(0).contentIntent.send();
        next(Init.class);
        assertEquals(ActivityLogin.class.getName(), peekStarted().getComponent().getClassName());
    }
}
