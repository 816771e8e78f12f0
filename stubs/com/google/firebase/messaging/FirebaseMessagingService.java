// Stand-in for Firebase Cloud Messaging: the service that receives pushes and new tokens.
// Starting it with an intent carrying extras delivers them as a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
