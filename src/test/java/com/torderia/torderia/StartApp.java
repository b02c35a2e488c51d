/*
 * Runs sign-in and then the main screen with real launch intents, picturing each screen along the
 * way. show renders an activity's decor view into a PNG and prints its visible texts, gathered by
 * collect walking the view tree depth first.
 */
package com.torderia.torderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the app as its user runs it, in Robolectric against the web API stand-in.
 * From the launcher it signs in as the stand-in's operator and reaches the main screen, saving a
 * picture of each screen under target/screens and printing its path and the texts on it.
 */
public class StartApp extends AppCase {

    @Test
    public void run() throws Exception {
        bindChatService();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        show(login, "1-sign-in");
        login.findViewById(R.id.signin).performClick();
        idleUntil(login::isFinishing);

        // The main screen is whatever activity sign-in started; its class is loaded by name from
        // that intent and built with the intent itself, so the same extras reach it.
        Intent main = shadowOf(login).getNextStartedActivity();
        show(Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
                .setup().get(), "2-main");
    }

    void show(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The picture has the size of the laid-out decor view.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/screens", name + ".png");
        // Creates target/screens on first use.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(screen.getClass().getSimpleName() + ": " + png.getAbsolutePath() + "\n" + texts);
    }

    static void collect(View view, StringBuilder texts) {
        // Only shown text views count; EditText and Button are TextView subclasses, so fields and
        // buttons are listed too.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty view prints its hint in brackets, so empty fields still show what they ask
            // for; one without a hint prints [null].
            texts.append("  ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
        }
        // Recurses into every child of a group, so the output follows the tree order, depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
