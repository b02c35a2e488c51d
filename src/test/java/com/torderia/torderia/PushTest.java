/*
 * Tests MyFirebaseMessagingService and NotificationUtils against Robolectric's ActivityManager and
 * NotificationManager shadows. Each UPDATE-DATA message becomes an updateData broadcast for this
 * package, carrying the center, the child list and a processNotification flag. That flag is
 * throttled by the lastNotification setting. A notification naming the children appears in the
 * background case but not in the foreground one. Setup gives the shadow one running task, and each
 * test adjusts tasks and processes before pushing.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppCase {

    MyFirebaseMessagingService service;
    NotificationManager notifications;

    @Before
    public void service() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // the task list that Robolectric leaves empty
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, OperatorActivity.class);
        // One task whose top activity is OperatorActivity.
        shadowOf(am).setTasks(Collections.singletonList(task));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Reports this package's process as foreground or cached; the foreground case posts no
     * notification in the tests below.
     */
    void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[]{app.getPackageName()};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * Delivers a message straight to onMessageReceived, as FCM would, with the list data passed as
     * given.
     */
    void push(String list) {
        service.onMessageReceived(new RemoteMessage.Builder("center@fcm")
                .addData("category", "UPDATE-DATA").addData("center", "3").addData("list", list).build());
    }

    /**
     * Scans the recorded broadcasts from the newest back and returns the latest updateData intent,
     * or null when none was sent.
     */
    Intent lastUpdate() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.torderia.torderia.updateData".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void updatesTheAppAndNamesTheChildrenWhenInTheBackground() {
        inForeground(false);
        // swiped away: no task is left
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // The list uses '!' for quotes; the broadcast below carries real quotes, so the service
        // swaps them before passing the list on.
        push("[{!first_name!:!Zoé!,!last_name!:!Bernard!},{!first_name!:!Émile!,!last_name!:!Martin!}]");
        Intent update = lastUpdate();
        assertEquals(app.getPackageName(), update.getPackage());
        assertEquals("3", update.getStringExtra("centerToken"));
        assertTrue(update.getStringExtra("listChild").contains("\"first_name\":\"Zoé\""));
        assertTrue(update.getBooleanExtra("processNotification", false));

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // Each child is given as first then last name, followed by ", ", the last one included.
        assertEquals("Annoncer: Zoé Bernard, Émile Martin, ", shadowOf(shown).getContentTitle().toString());
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID_2, shown.getChannelId());
        // Tapping the notification opens OperatorActivity even though no task is left.
        assertEquals(OperatorActivity.class.getName(),
                shadowOf(shadowOf(shown.contentIntent).getSavedIntent()).getIntentClass().getName());
    }

    @Test
    public void throttlesWithinFiveSecondsAndStaysQuietInTheForeground() {
        inForeground(true);
        push("[]");
        // The first push notifies; a second one moments later does not.
        assertTrue(lastUpdate().getBooleanExtra("processNotification", false));
        push("[]");
        assertFalse(lastUpdate().getBooleanExtra("processNotification", true));
        // whole seconds are compared: 5.5 s is still 5, 6.5 s is past
        Util.settings(app).edit().putLong("lastNotification", System.currentTimeMillis() - 5500).commit();
        push("[]");
        assertFalse(lastUpdate().getBooleanExtra("processNotification", true));
        Util.settings(app).edit().putLong("lastNotification", System.currentTimeMillis() - 6500).commit();
        push("[]");
        assertTrue(lastUpdate().getBooleanExtra("processNotification", false));
        // In the foreground no notification is posted, even when the flag is true.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationUtilsBuildsItsThreeKinds() {
        NotificationUtils utils = new NotificationUtils(app);
        // Both channels exist once the constructor has run: the one the GPS notification uses at
        // low importance, the message one at default.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel(NotificationUtils.ANDROID_CHANNEL_ID).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                notifications.getNotificationChannel(NotificationUtils.ANDROID_CHANNEL_ID_2).getImportance());

        Notification gps = utils.getGPSChannelNotification("GPS", "on").build();
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID, gps.getChannelId());
        assertTrue((gps.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.launch_activity), gps.actions[0].title.toString());

        Notification internet = utils.getInternetChannelNotification("Internet", "off").build();
        assertTrue((internet.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The Internet notification is ongoing too but has no action and opens nothing when
        // tapped.
        assertNull(internet.actions);
        assertNull(internet.contentIntent);

        Notification message = utils.getChannelNotification("Hello", "").build();
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID_2, message.getChannelId());
        // A plain message clears itself when tapped.
        assertTrue((message.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
