package com.torderia.torderia;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The children still to transfer (in, and not on fast release), sorted by name. Taps pick up to
 * "maximum" of them (status 2; 1 is not picked), and OK moves them to the class "classid".
 */
public class StudentsToTransfert extends AppCompatActivity {

    private StudentToTransfertAdapter adapter;
    ArrayList<DataModel> dataModels = new ArrayList<>();
    private final List<JSONObject> children = new ArrayList<>();
    private int maximum;

    File jsonpath(String name) {
        return new File(getFilesDir(), name + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_presence);
        maximum = getIntent().getIntExtra("maximum", 0);

        boolean usePhoto = false;
        try {
            usePhoto = new JSONObject(IOUtils.toString(new FileInputStream(jsonpath("profile")), "UTF-8")).getBoolean("use_photo");
            listChildren();
            for (JSONObject child : children) {
                int id = child.getInt("id");
                dataModels.add(new DataModel(child.getString("last_name") + ", " + child.getString("first_name"),
                        1, 0, usePhoto ? id : -1, usePhoto ? Util.photoName(this, id) : ""));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        adapter = new StudentToTransfertAdapter(dataModels, getApplicationContext(), this);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataModel dataModel = dataModels.get(position);
                if (dataModel.getStatus() == 2) {
                    dataModel.status = 1;
                } else if (picked().size() < maximum) {
                    dataModel.status = 2;
                }
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transfert();
            }
        });
    }

    /**
     * State 1 of TransfertToClassroom: the first presence record says in, and the child is not on
     * fast release.
     */
    private void listChildren() throws IOException, JSONException {
        JSONArray registrations = new JSONArray(IOUtils.toString(new FileInputStream(jsonpath("registrationArray")), "UTF-8"));
        JSONArray presences = new JSONArray(IOUtils.toString(new FileInputStream(jsonpath("child-presence")), "UTF-8"));
        JSONArray fastrelease = new JSONArray(IOUtils.toString(new FileInputStream(jsonpath("fastrelease")), "UTF-8"));
        for (int i = 0; i < registrations.length(); i++) {
            JSONObject child = registrations.getJSONObject(i).getJSONObject("child");
            boolean toTransfert = false;
            for (int j = 0; j < presences.length(); j++) {
                if (presences.getJSONObject(j).getInt("child") == child.getInt("id")) {
                    toTransfert = presences.getJSONObject(j).getInt("status") == 0;
                    break;
                }
            }
            for (int j = 0; j < fastrelease.length(); j++) {
                if (fastrelease.getJSONObject(j).getInt("child") == child.getInt("id")) {
                    toTransfert = false;
                }
            }
            if (toTransfert) {
                children.add(child);
            }
        }
        Collections.sort(children, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return name(a).compareTo(name(b));
            }
        });
    }

    private static String name(JSONObject child) {
        return Normalizer.normalize((child.optString("last_name") + " " + child.optString("first_name")).toLowerCase(),
                Normalizer.Form.NFD);
    }

    private List<Integer> picked() {
        List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < dataModels.size(); i++) {
            if (dataModels.get(i).getStatus() == 2) {
                picked.add(children.get(i).optInt("id"));
            }
        }
        return picked;
    }

    /** Sends the picked children as "12;34;", then closes. */
    private void transfert() {
        String ids = "";
        for (int id : picked()) {
            ids += id + ";";
        }
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.btnOk).setEnabled(false);

        RequestParams params = new RequestParams();
        params.put("classid", getIntent().getIntExtra("classid", 0));
        params.put("children", ids);
        Serverless.post(this, "transfert/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("StudentsToTransfert", "Transfert - Success");
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Util.toast(StudentsToTransfert.this, "Transfert failed");
                finish();
            }
        });
    }
}
