package com.torderia.torderia;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

/**
 * Small helpers shared by every screen: the app's settings, the stored login, the serverless host,
 * toasts and the files kept in the app's files directory.
 */
public class Util {

    public static SharedPreferences settings(Context ctx) {
        return ctx.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE);
    }

    public static String email(Context ctx) {
        return settings(ctx).getString("email", "");
    }

    public static String passwd(Context ctx) {
        return settings(ctx).getString("password", "");
    }

    /**
     * Host and path of the serverless API, without scheme; Serverless adds "https://" and "/path".
     */
    public static String serverless(Context ctx) {
        return settings(ctx).getString("serverless", "gateway.service.example/webapp/api");
    }

    public static void toast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }

    public static File imgpath(Context ctx, String name) {
        return new File(ctx.getFilesDir(), name);
    }

    /**
     * The child's "photo" in registrationArray.json: "" when the child or the file is missing, and
     * "null" for a JSON null, which the adapters treat as no photo.
     */
    public static String photoName(Context ctx, int studentId) {
        try {
            JSONArray registrations = new JSONArray(IOUtils.toString(
                    new FileInputStream(new File(ctx.getFilesDir(), "registrationArray.json")), "UTF-8"));
            for (int i = 0; i < registrations.length(); i++) {
                if (registrations.getJSONObject(i).getJSONObject("child").getInt("id") == studentId) {
                    return registrations.getJSONObject(i).getJSONObject("child").optString("photo", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
