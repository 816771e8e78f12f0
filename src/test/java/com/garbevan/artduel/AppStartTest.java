/*
 * Starts the app the way the home screen does and checks both kinds of start. A first start shows
 * an empty login screen with no extras. Once an account is registered, a second start passes the
 * stored login and password to the login screen as extras. The login screen then signs in to the
 * menu under the server's id for that user.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start from the manifest's launcher. */
public class AppStartTest extends AppTest {

    // The launcher as the home screen finds it: the manifest's MAIN/LAUNCHER activity.
    private void startLauncher() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher class is read from the manifest by resolving MAIN/LAUNCHER, so the test
        // follows whatever activity is declared there.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        // The class is loaded by name because it is known only at run time; setup takes it through
        // create, start and resume.
        Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup();
    }

    @Test
    public void launcherOpensLoginAndStoredAccountSignsInToMenu() throws Exception {
        startLauncher();
        ActivityLogin login = next(ActivityLogin.class);
        assertNull(login.getIntent().getExtras());
        assertEquals("", ((EditText) login.findViewById(R.id.editTextUser)).getText().toString());

        // a new account, stored by the app
        waitUntil("the server list", () -> AppUtils.isServerListLoaded);
        waitForLoader();
        clickText(login, "Регистрация");
        ActivityRegister register = next(ActivityRegister.class);
        type(register, R.id.edit_register_username, "STARTER");
        type(register, R.id.edit_register_password, "SECRET1");
        ((CheckBox) register.findViewById(R.id.checkbox_register_terms)).setChecked(true);
        clickText(register, "Зарегистрироваться");
        next(ActivityLogin.class);
        // Registration returns to the login screen, which signs in and opens the menu.
        next(ActivityMenu.class);

        startLauncher();
        login = next(ActivityLogin.class);
        assertEquals("STARTER", login.getIntent().getStringExtra("user"));
        assertEquals("SECRET1", login.getIntent().getStringExtra("password"));
        ActivityMenu menu = next(ActivityMenu.class);
        assertEquals(Integer.valueOf(server.user("STARTER").id), AppUtils.getUserId(menu));
    }
}
