/*
 * Shows, for up to a minute, a name-sorted list of registered children whose child-presence status
 * is 0 and who are not on the fast-release list. listStudentsPresent reads three JSON files from
 * internal storage, tags each registration entry with a state, and keeps the state-1 entries in
 * _studentPresenceArray. onCreate must call it before reading that array. onCreate then turns each
 * entry into a DataModel for StudentPresentAdapter, puts the count on the OK button, and starts a
 * timer that closes the screen after 60 seconds unless OK closes it first.
 */
package com.torderia.torderia;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentPresent extends AppCompatActivity {

    ListView listView;
    private StudentPresentAdapter adapter;
    ArrayList<DataModel> dataModels;
    private JSONArray _registrationArray;
    /**
     * Parsed child-presence.json; each entry's "child" id is matched against registration ids, and
     * its "status" chooses the state.
     */
    private JSONArray _childPresenceArray;
    /**
     * Sorted state-1 registration entries filled by listStudentsPresent; onCreate builds one list
     * row per entry.
     */
    private JSONArray _studentPresenceArray;
    /**
     * Parsed fastrelease.json; a child id listed here keeps a status-0 child out of the list.
     */
    private JSONArray _fastreleaseArray;

    /**
     * Timer and task are kept in fields so initTimerToReturn can cancel a previous countdown
     * before starting a new one.
     */
    private Timer _timerReturn = null;
    private TimerTask _timerReturnTask = null;

    /**
     * Maps a base name to <name>.json in the app's internal files directory, e.g. "profile" gives
     * files/profile.json.
     */
    File jsonpath(String name){
        return new File(getFilesDir(), name + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_presence);

        int _id = 0;
        String _first_name = null;
        String _last_name = null;

        // Must run before the loop below, since it creates _studentPresenceArray; before this call
        // the field is null.
        listStudentsPresent();

        listView = findViewById(R.id.list);

        dataModels = new ArrayList<>();

        int status = 1;
        int selected = 0;

        // Stays false when profile.json is missing or unreadable or has no boolean "use_photo", so
        // rows then show no photo.
        boolean usePhoto = false;
        try {
            JSONObject profile = new JSONObject(FileUtils.readFileToString(jsonpath("profile"), "UTF-8"));
            usePhoto = profile.getBoolean("use_photo");
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Stays -1 unless photos are on; the adapter shows a photo only for ids above 0, so -1
        // hides it.
        int studentId = -1;
        String studentPhoto = "";
        for(int i = 0 ; i < _studentPresenceArray.length() ; i++){
            try {
                _first_name = _studentPresenceArray.getJSONObject(i).getJSONObject("child").getString("first_name");
                _last_name = _studentPresenceArray.getJSONObject(i).getJSONObject("child").getString("last_name");
                _id = _studentPresenceArray.getJSONObject(i).getJSONObject("child").getInt("id");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if(usePhoto) {
                studentId = _id;
                studentPhoto = Util.photoName(getApplicationContext(), _id);
            }

            String studentName = _last_name + ", " + _first_name;
            // Every row gets status 1 and selected 0; only the name and photo data differ between
            // rows.
            dataModels.add(new DataModel(studentName, status , selected, studentId, studentPhoto));
        }

        adapter= new StudentPresentAdapter(dataModels,getApplicationContext(),this);

        listView.setAdapter(adapter);

        // The count equals the number of rows, e.g. 3 listed children give "OK (3)".
        int nbStudentsPresent = _studentPresenceArray.length();
        String strBtnOk = "OK ("+nbStudentsPresent+")";

        Button btn = findViewById(R.id.btnOk);

        //Set font Museo Slab Bold
        Typeface MuseoSlab = Typeface.createFromAsset(getAssets(),  "Museo_Slab_700.otf");
        btn.setTypeface(MuseoSlab);
        // Clearing the transformation method stops the button's default all-caps display, so the
        // label shows as written.
        btn.setTransformationMethod(null);
        btn.setTextSize(24);
        btn.setText(strBtnOk);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Keeps the screen on while the list is shown; the 60-second timer below closes it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initTimerToReturn();
    } // OnCreate

    /**
     * Starts a one-shot 60-second countdown that finishes the activity. The previous task and
     * timer are cancelled first, so calling this again restarts the countdown instead of running
     * two.
     */
    private void initTimerToReturn() {

        if(_timerReturnTask != null) _timerReturnTask.cancel();
        if(_timerReturn != null) _timerReturn.cancel();

        _timerReturn = new Timer();
        _timerReturnTask = new TimerTask() {
            public void run() {
                // A TimerTask runs on the Timer's background thread, so the finish call is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Cancelling the timer also lets its background thread end once this task
                        // returns.
                        if(_timerReturnTask != null)_timerReturnTask.cancel();
                        if(_timerReturn != null)  _timerReturn.cancel();
                        Log.d("StudentPresent", "Return to Main Interface ");
                        finish();

                    }
                });
            }
        };
        _timerReturn.schedule(_timerReturnTask, 60000);
    }

    /**
     * Builds _studentPresenceArray. Each registration entry gets a "state" string, then the
     * entries are sorted by name and only state 1 is kept. The state is 0 by default. It becomes 1
     * when child-presence gives status 0 and the id is absent from fastrelease. It becomes 2 when
     * the status is 1 or the child has no child-presence entry. For example, status 0 with the id
     * in fastrelease stays 0 and is left out.
     */
    private void listStudentsPresent() {
        // Stays empty if any of the three files can't be read or parsed (registrationArray.json
        // is read last), so no rows are produced.
        JSONArray childArray = new JSONArray();

        try {
            _childPresenceArray = new JSONArray(FileUtils.readFileToString(jsonpath("child-presence"), "UTF-8"));
            _fastreleaseArray = new JSONArray(FileUtils.readFileToString(jsonpath("fastrelease"), "UTF-8"));
            childArray = new JSONArray(FileUtils.readFileToString(jsonpath("registrationArray"), "UTF-8"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Created before the parsing loop, so it is non-null, though maybe empty, even if a
        // JSONException ends that loop early.
        _studentPresenceArray = new JSONArray();
        try {

            for (int i = 0; i < childArray.length(); i++) {
                int childId = childArray.getJSONObject(i).getJSONObject("child").getInt("id");
                int state = 0;
                // States are written only into the parsed registration objects in memory; nothing
                // is written back to the file.
                childArray.getJSONObject(i).put("state", "0");
                boolean found = false;
                for (int j = 0; j < _childPresenceArray.length(); j++) {
                    try {
                        // An entry without an int "child" or "status" throws here; the error is
                        // logged and the search moves on to the next presence entry.
                        if (childId == _childPresenceArray.getJSONObject(j).getInt("child")) {
                            found = true;
                            state = _childPresenceArray.getJSONObject(j).getInt("status");

                            if (state == 0) {
                                Boolean showJobPresent = true;
                                for (int k = 0; k < _fastreleaseArray.length(); k++) {
                                    if (_fastreleaseArray.getJSONObject(k).getInt("child") == childId) {
                                        showJobPresent = false;
                                        break;
                                    }
                                }
                                if (showJobPresent) {
                                    childArray.getJSONObject(i).put("state", "1");
                                }
                            } else if (state == 1) {
                                childArray.getJSONObject(i).put("state", "2");
                            }
                            // Only the first matching presence entry counts; later entries for the
                            // same child are ignored.
                            break;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // Children with no presence record get state 2 and also "select" set to "1";
                // "select" is not read in this file.
                if (found == false) {
                    childArray.getJSONObject(i)
                            .put("state", "2");
                    childArray.getJSONObject(i)
                            .put("select", "1");
                }
            }

            _registrationArray = new JSONArray();
            List<JSONObject> jsonValues = new ArrayList<>();
            for (int i = 0; i < childArray.length(); i++) {
                jsonValues.add(childArray.getJSONObject(i));
            }

            // Sorts by "last first" in lower case. NFD normalization splits accented letters into
            // a base letter plus a mark, and compareTo then compares UTF-16 code units. If a name
            // field is missing, any key not yet built is compared as an empty string.
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                public int compare(JSONObject first, JSONObject second) {

                    String nameA = new String();
                    String nameB = new String();
                    try {
                        String textA = first.getJSONObject("child").getString("last_name").toLowerCase();
                        String textB = " " + first.getJSONObject("child").getString("first_name").toLowerCase();
                        nameA = textA.concat(textB);

                        textA = second.getJSONObject("child").getString("last_name").toLowerCase();
                        textB = " " + second.getJSONObject("child").getString("first_name").toLowerCase();
                        nameB = textA.concat(textB);

                        nameA = Normalizer.normalize(nameA, Normalizer.Form.NFD);
                        nameB = Normalizer.normalize(nameB, Normalizer.Form.NFD);

                    } catch (JSONException e) {
                        Log.d("Error", e.getLocalizedMessage());
                    }
                    return nameA.compareTo(nameB);
                }
            });

            for (int i = 0; i < jsonValues.size(); i++) {
                // getInt accepts the string "1" written above, so the stored state strings compare
                // as numbers here.
                if (jsonValues.get(i).getInt("state") == 1) {
                    _studentPresenceArray.put(jsonValues.get(i));
                }
            }

        }catch (JSONException ex) {
            ex.printStackTrace();
        }
    } // end listStudentsPresent

}
