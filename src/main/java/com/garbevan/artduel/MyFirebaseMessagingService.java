/*
 * Push receiver that passes each message's text on to a notification service and to two in-app
 * broadcasts.
 */
package com.garbevan.artduel;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Firebase calls this with each push: its text becomes a notification and goes to the open menu
     * and drawing screen.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Reads the data payload only; if there is no text key, this is null and null is passed
        // on.
        String text = remoteMessage.getData().get("text");
        startService(new Intent(this, MyAlarmService.class).putExtra("text", text));
        // Sent under two separate actions, each with the text under updateInfo, so listeners
        // registered for either one receive it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ArtDuelData").putExtra("updateInfo", text));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ArtDuelData2").putExtra("updateInfo", text));
    }

}
