package com.torderia.torderia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

/**
 * Helper class for creating the notification channels
 * and building notifications.
 */
public class NotificationUtils extends ContextWrapper {

    // Notification channel ID and name to be used for notification content
    public static final String ANDROID_CHANNEL_ID = "com.torderia.torderia";
    /**
     * Both channels share one display name. The first channel is low importance with no lights,
     * for ongoing notifications; the second is default importance, for messages.
     */
    public static final String ANDROID_CHANNEL_ID_2 = "com.torderia.torderia_2";
    public static final String ANDROID_CHANNEL_NAME = "HOPHOP";

    private NotificationManager mManager;

    private static final String EXTRA_STARTED_FROM_NOTIFICATION = "com.torderia.torderia.started_from_notification";
    private static final String PACKAGE_NAME = "com.torderia.torderia";

    /**
     * Channels exist only on Oreo and later, so older versions skip creation.
     */
    public NotificationUtils(Context base) {
        super(base);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    /**
     * Creating a channel whose id already exists only updates its name and description. Changes to
     * importance, lights or lockscreen visibility here do not reach devices that already have the
     * channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() {

        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(false);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(false);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getManager().createNotificationChannel(androidChannel);

        // create messages channel
        NotificationChannel messagesChannel = new NotificationChannel(ANDROID_CHANNEL_ID_2,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        // Sets whether notifications posted to this channel should display notification lights
        messagesChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        messagesChannel.enableVibration(false);
        // Sets the notification light color for notifications posted to this channel
        messagesChannel.setLightColor(Color.GREEN);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        messagesChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(messagesChannel);
    }

    /**
     * Fetched lazily and cached for this instance.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Ongoing notification on the low-importance channel. Its action button opens
     * OperatorActivity.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getGPSChannelNotification(String title, String body) {

        Intent notificationIntent = new Intent(this, OperatorActivity.class);
        notificationIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, OperatorActivity.class), 0);

        Notification.Action action = new Notification.Action.Builder(R.mipmap.ic_launcher_foreground, getString(R.string.launch_activity), activityPendingIntent).build();

        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .addAction(action)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
    }

    /**
     * Same ongoing form as the GPS variant, but it has no action and no content intent.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getInternetChannelNotification(String title, String body) {

        Intent notificationIntent = new Intent(this, OperatorActivity.class);
        notificationIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent.getActivity(this, 0,
                new Intent(this, OperatorActivity.class), 0);

        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
    }

    /**
     * Message notification on the default-importance channel that clears when tapped. Its content
     * intent wraps an empty Intent, so callers set their own, as the messaging service does.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String title, String body) {

        PendingIntent mainIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID_2)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(mainIntent);
    }
}
