package com.torderia.torderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What every test shares: the web API stand-in back at its data file, the stand-in operator's
 * login, and the parts of the device that Robolectric lacks (sound files' media info, the chat
 * service's binder).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String EMAIL = "operator@daycare.example";
    static final String PASSWORD = "Sunflower!1";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStandIns() {
        ((Runnable) System.getProperties().get("stub.api")).run();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /** What the web API stand-in holds now. */
    @SuppressWarnings("unchecked")
    static JSONObject server() throws Exception {
        return new JSONObject(((Supplier<String>) System.getProperties().get("stub.api")).get());
    }

    void signedIn() {
        Util.settings(app).edit().putString("email", EMAIL).putString("password", PASSWORD).commit();
    }

    ChatManagerService bindChatService() {
        ChatManagerService service = Robolectric.buildService(ChatManagerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatManagerService.class), service.onBind(null));
        return service;
    }

    /** Signs in as a user does, and gives the main screen once it has fetched the lists' files. */
    OperatorActivity mainScreen() throws Exception {
        bindChatService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.signin).performClick();
        idleUntil(login::isFinishing);
        OperatorActivity main = next(login, OperatorActivity.class);
        idleUntil(() -> read("operatorClassroom.json").endsWith("}"));
        return main;
    }

    /** A screen of the main screen's menu. */
    <T extends Activity> T fromMenu(int item, Class<T> type) throws Exception {
        OperatorActivity main = mainScreen();
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(item);
        return next(main, type);
    }

    /** Presence states changed on the server by someone else, as "12;34;". */
    static void setStatesOnServer(String state, String children) throws IOException {
        new OkHttpClient().newCall(new Request.Builder()
                .url("https://gateway.service.example/webapp/api/post-newstates/")
                .header("Authorization", Credentials.basic(EMAIL, PASSWORD))
                .post(new FormBody.Builder().add(state, children).build()).build()).execute().close();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static int background(View row) {
        return shadowOf(row.findViewById(R.id.studentRow).getBackground()).getCreatedFromResId();
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** A file of the app's, "" while there is none. */
    String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the app run for a while, as time passes on a device. */
    static void idleFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Builds and shows the activity that {@code from} started last, which must be of {@code type}. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
