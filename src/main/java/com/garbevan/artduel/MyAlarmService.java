/*
 * Posts a status bar notification with the text passed in its start intent, and records the time
 * of that push through AppUtils. onStartCommand reads the "text" extra and hands it to
 * showNotification. That method builds a notification whose tap opens Init, then posts channel
 * setup and the notify call to the main thread.
 */
package com.garbevan.artduel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.core.app.NotificationCompat;

public class MyAlarmService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void showNotification(String text)
    {
        // The push time is saved before the notification is built, so it is recorded even if
        // posting fails later.
        AppUtils.setPushTime(this.getApplicationContext(), System.currentTimeMillis());

        Intent intent = new Intent(this, Init.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if Init is already in the task, the activities above it
        // are finished rather than another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0: every notification holds the same pending intent, so each of them opens the app.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // The app name serves as both the channel id and the visible channel name on Android 8 and
        // later.
        final String CHANNEL_ID = getString(R.string.app_name);
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle("Дуэль Художников")
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent);
        // From Lollipop the small icon is drawn as a white silhouette, so a separate white
        // drawable and an accent color are used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_white);
            mBuilder.setColor(getResources().getColor(R.color.color_not));
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        if (AppUtils.isSoundPush(this.getApplicationContext())) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(defaultSoundUri);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run() {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists makes no second channel, so this
                    // runs for every notification without adding channels.
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                // The id is the current time in ms modulo 10000, so it lies in 0..9999. A push at
                // 1700000012345 ms gets id 2345, and a later push whose time also ends in 2345
                // replaces it.
                mNotificationManager.notify((int) (System.currentTimeMillis() % 10000), mBuilder.build());
            }
        });
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(intent!=null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String text = bundle.getString("text");
                showNotification(text);
                return START_STICKY_COMPATIBILITY;
            }
        }
        return START_STICKY;
    }

}
