package com.torderia.torderia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The morning list: every child of the classroom, green when in and red when out (gray when
 * locked), reloaded whenever the data is updated.
 */
public class OperatorAmActivity extends AppCompatActivity {

    private final ArrayList<PresenceAmDataModel> dataModels = new ArrayList<>();
    private PresenceAmAdapter adapter;
    private BroadcastReceiver updateReceiver = null;

    File jsonpath(String name) {
        return new File(getFilesDir(), name + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_presence);

        adapter = new PresenceAmAdapter(dataModels, getApplicationContext(), this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadChildren();
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadChildren();
            }
        };
        ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("com.torderia.torderia.updateData"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                Util.settings(OperatorAmActivity.this).edit().putString("regid", token).apply();
                runOnUiThread(new TokenUpdate(OperatorAmActivity.this, token));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
    }

    /**
     * Presence status 0 shows as in (1), anything else or no record as out (2); a lock gives
     * regId 1.
     */
    private void loadChildren() {
        dataModels.clear();
        try {
            JSONArray registrations = new JSONArray(IOUtils.toString(new FileInputStream(jsonpath("registrationArray")), "UTF-8"));
            JSONArray presences = new JSONArray(IOUtils.toString(new FileInputStream(jsonpath("child-presence")), "UTF-8"));
            boolean usePhoto = new JSONObject(IOUtils.toString(new FileInputStream(jsonpath("profile")), "UTF-8")).getBoolean("use_photo");
            for (int i = 0; i < registrations.length(); i++) {
                JSONObject child = registrations.getJSONObject(i).getJSONObject("child");
                int status = 2;
                int regId = 0;
                for (int j = 0; j < presences.length(); j++) {
                    if (presences.getJSONObject(j).getInt("child") == child.getInt("id")) {
                        status = presences.getJSONObject(j).getInt("status") == 0 ? 1 : 2;
                        regId = presences.getJSONObject(j).getBoolean("lock") ? 1 : 0;
                        break;
                    }
                }
                dataModels.add(new PresenceAmDataModel(child.getString("last_name") + ", " + child.getString("first_name"),
                        status, regId, child.getInt("id"), Util.photoName(this, child.getInt("id")), usePhoto));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    public void updateToken() {
        OperatorActivity.sendToken(this);
    }

    /**
     * Logs the token passed at construction, then calls updateToken on the activity. run uses the
     * token only for that log line.
     */
    static class TokenUpdate implements Runnable {
        final OperatorAmActivity activity;
        final String firebaseMessagingToken;

        TokenUpdate(final OperatorAmActivity activity, final String firebaseMessagingToken) {
            this.activity = activity;
            this.firebaseMessagingToken = firebaseMessagingToken;
        }

        @Override
        public void run() {
            Log.d("OPERATOR_AM_ACTIVITY", "Load Got Token: " + this.firebaseMessagingToken);
            this.activity.updateToken();
        }
    }
}
