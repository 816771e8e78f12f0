/*
 * Checks two receivers of app-wide events. The install-referrer broadcast carries a URL-encoded
 * referrer whose utm_source value is stored through AppUtils. The Firebase token-refresh service
 * must be the one the manifest resolves for the event, and it must write the current token into
 * the ArtDuel preferences.
 */
package com.garbevan.artduel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The install referrer and the push token. */
public class ApiTest extends AppTest {

    @Test
    public void installReferrerStoresUtmSourceAndEmptyReferrerKeepsIt() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dabc%26utm_medium%3Dx"));
        // Broadcast delivery is queued on the main looper, so the looper is run before the stored
        // value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", AppUtils.getUtmSource(app));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", AppUtils.getUtmSource(app));

        // a source with no value replaces the earlier one
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3D%26utm_medium%3Dx"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AppUtils.getUtmSource(app));
    }

    @Test
    public void tokenRefreshStoresFirebaseToken() {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // Resolving the event intent shows that the manifest routes it to this service, not merely
        // that the class exists.
        String service = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        assertEquals(MyFirebaseInstanceIDService.class.getName(), service);

        // create followed by startCommand runs the service's usual start path with flags 0 and
        // start id 1.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                app.getSharedPreferences("ArtDuel", Context.MODE_PRIVATE).getString("firebaseToken", null));
    }
}
