package com.torderia.torderia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pickers whose photo still waits for the operator's check. A tap opens the check; the list
 * reloads when a check is sent.
 */
public class OperatorCheckoutActivity extends AppCompatActivity {

    private static final String TAG = "OPERATOR_ACTIVITY";

    private final ArrayList<JSONObject> pickers = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BroadcastReceiver validationReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_presence);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(OperatorCheckoutActivity.this, PhotoValidationActivity.class)
                        .putExtra("pickerInfos", pickers.get(position).toString()));
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadPickers();
        validationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadPickers();
            }
        };
        ContextCompat.registerReceiver(this, validationReceiver,
                new IntentFilter("com.torderia.torderia.gotPhotoValidation"), ContextCompat.RECEIVER_NOT_EXPORTED);

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                Util.settings(OperatorCheckoutActivity.this).edit().putString("regid", token).apply();
                runOnUiThread(new TokenUpdate(OperatorCheckoutActivity.this, token));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(validationReceiver);
    }

    private void loadPickers() {
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = Server.get(OperatorCheckoutActivity.this, "authorized-people/");
                    final JSONArray people = new JSONArray(response.body().string());
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pickers.clear();
                            names.clear();
                            for (int i = 0; i < people.length(); i++) {
                                JSONObject picker = people.optJSONObject(i);
                                if (picker.isNull("photo_valid")) {
                                    pickers.add(picker);
                                    names.add(picker.optString("first_name") + " " + picker.optString("last_name"));
                                }
                            }
                            adapter.notifyDataSetChanged();
                            findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    Log.d(TAG, "Pickers not loaded: " + ex.getLocalizedMessage());
                }
            }
        }).start();
    }

    public void updateToken() {
        OperatorActivity.sendToken(this);
    }

    /**
     * Logs the token passed at construction, then calls updateToken on the activity. run uses the
     * token only for that log line; the tag matches OperatorActivity's.
     */
    static class TokenUpdate implements Runnable {
        final OperatorCheckoutActivity activity;
        final String firebaseMessagingToken;

        TokenUpdate(final OperatorCheckoutActivity activity, final String firebaseMessagingToken) {
            this.activity = activity;
            this.firebaseMessagingToken = firebaseMessagingToken;
        }

        @Override
        public void run() {
            Log.d("OPERATOR_ACTIVITY", "Load Got Token: " + this.firebaseMessagingToken);
            this.activity.updateToken();
        }
    }
}
