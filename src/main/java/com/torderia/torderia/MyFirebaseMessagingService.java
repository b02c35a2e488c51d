/*
 * Handles incoming Firebase Cloud Messaging messages. Data messages are parsed for a category, a
 * center token and a list of people. When the category is UPDATE-DATA, a broadcast inside the app
 * tells its screens to refresh, and for any category a notification that opens OperatorActivity is
 * posted when the app is not in the foreground. A timestamp kept in Util.settings under
 * "lastNotification" is shared across messages and sets the processNotification flag sent with the
 * broadcast. Messages with only a notification payload skip all of this and post their body
 * directly.
 */
package com.torderia.torderia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * On O and later every notification is posted with this fixed ID, so each new one replaces the
     * one shown before; below O the counter is added to it.
     */
    private static final int NOTIFICATION_ID = 135124;
    /**
     * Counter added to the base ID below O, giving 135125 for the first notification and 135126
     * for the next; being static, it restarts at 1 whenever the process is recreated.
     */
    private static int notificationID = 1;

    /**
     * When a message carries both data and a notification part, only the data path runs and the
     * notification body is ignored.
     */
    @Override
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Remote: " + remoteMessage);
        Log.d(TAG, "Notification: " + remoteMessage.getNotification());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "Message data payload: " + remoteMessage);

            // Every data value arrives as a string, so "list" is text here and is turned into a
            // JSONArray below.
            JSONObject json = new JSONObject(remoteMessage.getData());
            String category = null;
            String center = "";
            String list = "";
            JSONArray json_list = null;
            // If the list fails to parse, json_list stays null while category and center keep the
            // values read before it, so the broadcast still goes out but no notification is
            // posted.
            try {
                if(json.has("category")) {
                    category = json.get("category").toString();
                }
                if(json.has("center")) {
                    center = json.get("center").toString();
                }
                if(json.has("list")) {
                    list = json.get("list").toString();
                    // Quotes arrive as "!", so [{!first_name!:!Ann!}] becomes
                    // [{"first_name":"Ann"}] before parsing; this converted text is also what the
                    // broadcast carries as listChild.
                    list = list.replace("!", "\"");
                    json_list = new JSONArray(list);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only process a notification if the previous one is more than 5 seconds old
            boolean processNotification = false;
            // The stored value is 0 until the first data message; in that case the message is
            // processed and the current time is stored.
            long lastNotification =  Util.settings(getApplicationContext()).getLong("lastNotification", 0);
            if(lastNotification == 0){
                SharedPreferences.Editor ed = Util.settings(getApplicationContext()).edit();
                ed.putLong("lastNotification", Calendar.getInstance().getTimeInMillis());
                ed.commit();
                processNotification = true;
            }else{
                // Whole seconds, truncated: a gap of 5999 ms gives 5 and is skipped, while 6000 ms
                // gives 6 and passes. The stored time moves only when a message passes, so
                // messages arriving every 3 s pass on every other arrival.
                int diffInSec = (int) ((Calendar.getInstance().getTimeInMillis() - lastNotification) / (1000));
                if( diffInSec > 5){
                    SharedPreferences.Editor ed = Util.settings(getApplicationContext()).edit();
                    ed.putLong("lastNotification", Calendar.getInstance().getTimeInMillis());
                    ed.commit();
                    processNotification = true;
                }
            }

            // The throttle only sets the flag; it does not hold back the notification below, which
            // any non-null category can raise, not just UPDATE-DATA.
            if(category != null){
                if(category.equals("UPDATE-DATA")){
                    // Notify the app that its data has to be refreshed
                    Intent iNotify = new Intent("com.torderia.torderia.updateData");
                    // Restricting the broadcast to this package delivers it only to this app's
                    // receivers.
                    iNotify.setPackage(getPackageName());

                    if(!center.equals(""))
                        iNotify.putExtra("centerToken", center);

                    if(!list.equals(""))
                        iNotify.putExtra("listChild", list);

                    // Receivers see false for messages that arrive inside the throttle window and
                    // true otherwise.
                    iNotify.putExtra("processNotification", processNotification);

                    sendBroadcast(iNotify);
                }

                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(Integer.MAX_VALUE);
                // With no task left (the app swiped away) there is no top activity to check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !runningTasks.isEmpty()) {
                    // The result of this top activity check is not used
                    runningTasks.get(0).topActivity.getPackageName().equalsIgnoreCase(this.getPackageName());
                }

                // Example: entries Ann Lee and Bo Kim give "Annoncer: Ann Lee, Bo Kim, ", and an
                // empty list gives just "Annoncer: ". If an entry lacks either name, the loop
                // stops and the raw category string is posted instead.
                if(isAppIsInBackground(getApplicationContext()) && json_list != null){
                    String textMessage = "Annoncer: ";
                    try {
                        for (int i = 0 ; i < json_list.length() ; i++ ) {
                            textMessage = textMessage + json_list.getJSONObject(i).getString("first_name") + " " + json_list.getJSONObject(i).getString("last_name") + ", ";
                        }
                        category = textMessage;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendNotification(category);
                }
            }

        } else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Looks for a foreground process whose package list includes this app; finding one means the
     * app is in the foreground. On API 20 and below nothing is scanned and the result stays true,
     * so a notification is posted there whenever a list arrived.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        }

        return isInBackground;
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String messageBody) {

        // On O and later the message text becomes the notification title with an empty body. The
        // content intent set below replaces the one NotificationUtils attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this,
                    OperatorActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationUtils notificationUtils = new NotificationUtils(this);

            Notification.Builder nb =
                    notificationUtils.getChannelNotification(messageBody, "");

            nb.setAutoCancel(true);
            nb.setContentIntent(pendingIntent);
            // Issue the notification
            notificationUtils.getManager().notify(NOTIFICATION_ID, nb.build());
            notificationID++;
        }else{
            // With CLEAR_TOP, if OperatorActivity is already in the task, the activities above it
            // are removed rather than a second copy being started.
            Intent intent = new Intent(this, OperatorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets the pending intent fire only once, and request code 0 is shared
            // by every notification built here.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle("HopHop")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

            // Lollipop and later use the foreground launcher layer as the small icon; earlier
            // versions use the full launcher icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_foreground);
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationID + NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
            notificationID++;
        }
    }
}
