/*
 * Screen where the user types feedback and sends it to the server. On create it loads profile.json
 * from internal storage and styles the send button. Tapping the button with an empty text box just
 * closes the screen; otherwise sendFeedback runs. sendFeedback appends a device summary and, if
 * the switch is on, a logcat dump to the message. It posts the result under "message" to
 * "feedback/" and closes the screen whether the post succeeds or fails.
 */
package com.torderia.torderia;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends AppCompatActivity {
    /**
     * Stays null if profile.json is missing or is not valid JSON, because onCreate only prints
     * those errors.
     */
    private JSONObject _profile;
    private ProgressDialog _progress;
    private String strLogFile;

    /**
     * Maps a base name to a JSON file in the app's private files directory, for example "profile"
     * becomes <filesDir>/profile.json.
     */
    File jsonpath(String name) {
        return new File(getFilesDir(), name + ".json");
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.feeback);
        try {
            _profile = new JSONObject(FileUtils.readFileToString(jsonpath("profile"), "UTF-8"));
        } catch ( JSONException e) {
            e.printStackTrace();
        }catch ( IOException ex) {
            ex.printStackTrace();
        }
        Button byes = findViewById(R.id.add);
        // The font is loaded from the app's assets on every onCreate.
        Typeface tf = Typeface.createFromAsset(getAssets(), "Museo_Slab_700.otf");
        byes.setTypeface(tf);
        byes.setTransformationMethod(null);
        byes.setTextSize(24);
        byes.setBackgroundResource(R.drawable.blue_button);
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                // Only an exactly empty string counts as empty, so text of just spaces is still
                // sent.
                if (((EditText) Feedback.this.findViewById(R.id.feedback)).getText().toString().equals("")) {
                    Feedback.this.finish();
                } else {
                    Feedback.this.sendFeedback();
                }
            }
        });
    }

    public void sendFeedback() {
        // These device lines go to logcat before the dump below, so they can show up again in the
        // attached log.
        Log.i("ManuFacturer :", android.os.Build.MANUFACTURER);
        Log.i("Board : ", android.os.Build.BOARD);
        Log.i("Display : ", android.os.Build.DISPLAY);
        Log.i("Device: ", android.os.Build.DEVICE);
        Log.i("Product : ", android.os.Build.PRODUCT);
        Log.i("SDK : ", Integer.toString(android.os.Build.VERSION.SDK_INT));
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics with the default display size, which becomes the WIDTHxHEIGHT entry below,
        // for example 1080x1920.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String strMsg = ((EditText) findViewById(R.id.feedback)).getText().toString();
        Boolean includeLogFile = ((Switch) findViewById(R.id.inlcude_log_file)).isChecked();
        // 1000 is only the starting capacity; the builder grows to hold a full logcat dump.
        StringBuilder log = new StringBuilder(1000);
        strMsg += "\n\n---------------------\n" +
                "ANDROID FEEDBACK: \n" +
                "MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n" +
                "DEVICE: " + android.os.Build.DEVICE + "\n" +
                "DISPLAY: " + Integer.toString(metrics.widthPixels) + "x" + Integer.toString(metrics.heightPixels) + "\n" +
                "SDK: " + Integer.toString(android.os.Build.VERSION.SDK_INT) + "\n" +
                "OPERATOR APP VERSION: " + BuildConfig.VERSION_NAME;
        // With the switch on, log gets the message followed by one logcat line per text line; with
        // it off, log gets only the message.
        if (includeLogFile) {
            strMsg += "\n---------------------\n" +
                    "LOG FILE: \n";
            String LS = System.getProperty("line.separator");
            log.append(strMsg);
            try {
                // "logcat -d" prints the current log buffer and exits, so the read loop ends at
                // end of stream instead of blocking.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append(LS);
                }
                bufferedReader.close();
                process.destroy();
            } catch (Exception ex) {

            }

        } else {
            log.append(strMsg);
        }
        RequestParams nvps = new RequestParams();
        // The whole text goes as one form field, which can be large when the log is attached.
        nvps.put("message", log);
        Server.post(this, "feedback/", nvps, new AsyncHttpResponseHandler() {
            public void onSuccess(int code, Header[] headers, byte[] body) {
                Util.toast(Feedback.this, getResources().getString(R.string.feedback_sent));
                finish();
            }

            // err's localized message is shown to the user; on both success and failure the
            // activity finishes, so the typed text is not kept.
            public void onFailure(int code, Header[] headers, byte[] body, Throwable err) {
                Util.toast(Feedback.this, "Failed to send feedback: " + err.getLocalizedMessage());
                finish();
            }
        });
    }
}
