package com.torderia.torderia;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * The manifest's application. It keeps its context for code that has none at hand and starts
 * Firebase from the options in the string resources.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FirebaseApp.initializeApp(this);
    }

    public static Context getAppContext() {
        return context;
    }
}
