/*
 * Checks that the FCM token is kept under regid and posted with the operator's email each time an
 * operator screen opens: the main screen, OperatorAmActivity and OperatorCheckoutActivity. Setup
 * resets Firebase and writes a token where FirebaseMessaging reads it. Between screens, the
 * Runnable kept in the stub.api system property is run before the next token post is awaited.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTokenTest extends AppCase {

    /** The token that FCM would have issued to this app, where FirebaseMessaging keeps it. */
    @Before
    public void issueToken() throws Exception {
        // Drops FirebaseApp instances left by earlier tests before initialising a fresh one for
        // this app.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // clearStoreForTest is reached through reflection with setAccessible; invoking it with a
        // null target works because it is static.
        java.lang.reflect.Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        new File(ContextCompat.getNoBackupFilesDir(app), "com.google.android.gms.appid-no-backup").createNewFile();
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|000000000000|*",
                new JSONObject().put("token", "cZ3kq8Tn:APA91bHrTokenOfTheOperatorTablet").put("appVersion", "156")
                        .put("timestamp", System.currentTimeMillis()).toString()).commit();
    }

    /**
     * Waits until the stub server holds at least one push entry, treating an exception while
     * reading, such as a missing array, as not yet, then returns that array.
     */
    JSONArray tokensAfter(Activity screen) throws Exception {
        idleUntil(() -> {
            try {
                return server().getJSONArray("push").length() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        return server().getJSONArray("push");
    }

    @Test
    public void eachOperatorScreenSendsTheToken() throws Exception {
        JSONArray tokens = tokensAfter(mainScreen());
        // The token taken from Firebase is also kept under regid.
        assertEquals("cZ3kq8Tn:APA91bHrTokenOfTheOperatorTablet", Util.settings(app).getString("regid", ""));
        assertEquals(EMAIL, tokens.getJSONObject(0).getString("email"));
        assertEquals("cZ3kq8Tn:APA91bHrTokenOfTheOperatorTablet", tokens.getJSONObject(0).getString("token"));

        ((Runnable) System.getProperties().get("stub.api")).run();
        assertEquals("cZ3kq8Tn:APA91bHrTokenOfTheOperatorTablet", tokensAfter(Robolectric.buildActivity(OperatorAmActivity.class).setup().get())
                .getJSONObject(0).getString("token"));
        ((Runnable) System.getProperties().get("stub.api")).run();
        assertEquals("cZ3kq8Tn:APA91bHrTokenOfTheOperatorTablet", tokensAfter(Robolectric.buildActivity(OperatorCheckoutActivity.class).setup().get())
                .getJSONObject(0).getString("token"));
    }
}
