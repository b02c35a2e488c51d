/*
 * Shows the roll for one classroom and sends presence changes to the server. onCreate first calls
 * listStudentsPresent, which merges three JSON files from app storage into _studentPresenceArray.
 * It then builds one DataModel per entry in the same order, so row i and entry i always describe
 * the same child. Tapping a row toggles it between present (1) and absent (2), updates the count
 * on the button and restarts a two-minute countdown. Either the OK button or the countdown ends in
 * changeClassState, which posts the present and absent child ids and closes the screen with a
 * result code.
 */
package com.torderia.torderia;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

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

public class StudentPresence extends AppCompatActivity {

    /**
     * Built on the same dataModels list, so state changes made here to its items show when a row
     * is redrawn.
     */
    private StudentPresenceAdapter adapter;

    /**
     * Row models built in onCreate in the same order as _studentPresenceArray; changeClassState
     * relies on that order to find each child's id by index.
     */
    ArrayList<DataModel> dataModels;
    ListView listView;

    /**
     * Classroom status read from the operatorClassroom file; at this value only the rows the user
     * changed are sent.
     */
    private static int CLASSROOM_APPROVED = 3;

    private JSONArray _registrationArray;
    /**
     * Parsed child-presence file; each entry gives a child id, a status and a lock flag.
     */
    private JSONArray _childPresenceArray;
    /**
     * Registrations kept for display: only those whose computed state is above zero, sorted by
     * name.
     */
    private JSONArray _studentPresenceArray;
    /**
     * Parsed fastrelease file; a registration whose child appears here keeps state 0 and is left
     * off the list.
     */
    private JSONArray _fastreleaseArray;

    /**
     * One-shot timer that calls changeClassState after two minutes without a tap.
     * initTimerToReturn replaces it, and changeClassState and onDestroy cancel it.
     */
    private Timer _timerReturn = null;
    private TimerTask _timerReturnTask = null;

    /**
     * Every data file lives in the app's private files directory under its name plus .json, e.g.
     * profile becomes profile.json.
     */
    File jsonpath(String filename) {
        return new File(getFilesDir(), filename + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_presence);

        findViewById(R.id.progressBar1).setVisibility(View.GONE); // GONE

        // Must run before the row loop below, which reads _studentPresenceArray.
        listStudentsPresent();

        listView = findViewById(R.id.list);

        dataModels = new ArrayList<>();
        int status = 0;
        String firstname = null;
        String lastname = null;
        String photoname = "";
        Boolean locked = false;

        int studentId = 0;

        // If the profile file can't be read or has no use_photo key, photos stay off.
        boolean use_photos = false;
        try {
            use_photos = new JSONObject(FileUtils.readFileToString(jsonpath("profile"), "UTF-8")).getBoolean("use_photo");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int count = 0; count < _studentPresenceArray.length(); count++) {
            try {
                firstname = _studentPresenceArray.getJSONObject(count).getJSONObject("child").getString("first_name");
                lastname = _studentPresenceArray.getJSONObject(count).getJSONObject("child").getString("last_name");
                status = _studentPresenceArray.getJSONObject(count).getInt("state");
                // optBoolean gives false when the entry has no lock, as for children with no
                // child-presence entry.
                locked = _studentPresenceArray.getJSONObject(count).optBoolean("lock");
                studentId = _studentPresenceArray.getJSONObject(count).getJSONObject("child").getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(use_photos) {
                photoname = Util.photoName(getApplicationContext(), studentId);
            } else {
                // Without photos the id is set to -1; the adapter only shows a photo for ids above
                // zero, so the image is hidden.
                studentId = -1;
                photoname = "";
            }

            String StudentName =  lastname +  ", " + firstname; // last_name, first_name

            // Locked rows pass 1 as the third constructor value and unlocked rows pass 0.
            if (locked) {
                dataModels.add(new DataModel(StudentName, status, 1, studentId, photoname));
            } else {
                dataModels.add(new DataModel(StudentName, status, 0, studentId, photoname));
            }
        }

        adapter = new StudentPresenceAdapter(dataModels, getApplicationContext(), this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Positions match dataModels indexes because the adapter is built on the same
                // list.
                DataModel dataModel = dataModels.get(position);

                // Rows with a nonzero getRegID() can't be toggled.
                if (dataModel.getRegID() != 0) {
                    return;
                }

                // Toggle: 0 or 1 becomes 2 (absent), and 2 becomes 1 (present).
                if (dataModel.getStatus() <= 1) {
                    dataModel.status = 2;

                } else if (dataModel.getStatus() == 2) {
                    dataModel.status = 1;
                }

                // The tapped row is recolored directly, using the same colors the adapter applies
                // when it draws a row.
                if (dataModel.getStatus() == 1) {
                    view.findViewById(R.id.studentRow).setBackgroundResource(R.drawable.greenbutton);

                } else if (dataModel.getStatus() == 2) {
                    if(dataModel.getRegID() == 0) {
                        view.findViewById(R.id.studentRow).setBackgroundResource(R.drawable.red_button);
                    } else {
                        view.findViewById(R.id.studentRow).setBackgroundResource(R.drawable.graybutton);
                    }
                }

                // Marks the row so changeClassState sends it even when the classroom is approved.
                dataModel.dataChange = true;

                updatePresence();
                // Each tap restarts the two-minute countdown.
                initTimerToReturn();
            }
        });

        // Sets the initial count on the button before any tap.
        updatePresence();

        Button button = findViewById(R.id.btnOk);
        Typeface typeFace =  Typeface.createFromAsset(getAssets(),"Museo_Slab_700.otf");
        button.setTypeface(typeFace);
        // Removes the default all-caps transform so the label shows as written.
        button.setTransformationMethod(null);
        button.setTextSize(24);
        button.setBackgroundResource(R.drawable.orangebutton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeClassState();
            }
        });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the screen on

        // Starts the countdown; if nobody taps, the current states are sent after two minutes.
        initTimerToReturn();
    }

    /**
     * Cancels any earlier task and timer before scheduling a new one, so only one countdown is
     * pending at a time.
     */
    private void initTimerToReturn() {
        //return after 2 min
        if (_timerReturnTask != null)
            _timerReturnTask.cancel();

        if (_timerReturn != null)
            _timerReturn.cancel();

        _timerReturn = new Timer();

        _timerReturnTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, and changeClassState touches views, so
                // the work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Stops the timer thread now that its single run has fired.
                        if (_timerReturnTask != null)
                            _timerReturnTask.cancel();
                        if (_timerReturn != null)
                            _timerReturn.cancel();
                        Log.d("StudentPresence", "Return to Main Interface ");
                        changeClassState();
                    }
                });
            }
        };

        long delay = 120000L; //return to main interface: 2 min.
        _timerReturn.schedule(_timerReturnTask, delay);

    }

    @Override
    protected void onDestroy() {
        // A screen left before the countdown ends sends nothing.
        if (_timerReturn != null)
            _timerReturn.cancel();
        super.onDestroy();
    }

    /**
     * Counts rows with status 1 and shows that number against the total on the OK button. With 3
     * of 5 rows present, the label ends in 3/5). The total is the length of _studentPresenceArray,
     * which equals the number of rows.
     */
    private void updatePresence()
    {
        int pcount = 0;
        for (int count=0; count < dataModels.size();count++) {
            DataModel dataModel = dataModels.get(count);

            if (dataModel.getStatus() == 1) {
                pcount++;
            }
        }

        String message = getResources().getString(R.string.transmit_student)
                + pcount + "/" + _studentPresenceArray.length()
                + ")";

        Button button = findViewById(R.id.btnOk);
        button.setText(message);
    }

    /**
     * Gives each registration a state string that getInt later reads as a number. State 1
     * (present) means the child's presence status is 0, and state 2 (absent) means the status is 1
     * or the child has no presence entry. State 0 covers any other status value and children
     * listed in fastrelease, who still get their lock copied.
     */
    private void listStudentsPresent()
    {
        JSONArray registrationArray = new JSONArray();
        // All three files share one try, so a failure on one file leaves the later ones unread.
        // The registrations come last: after any failure registrationArray keeps its empty
        // default, and no row is listed.
        try {

            _childPresenceArray = new JSONArray(FileUtils.readFileToString(jsonpath("child-presence"), "UTF-8"));
            _fastreleaseArray = new JSONArray(FileUtils.readFileToString(jsonpath("fastrelease"), "UTF-8"));
            registrationArray = new JSONArray(FileUtils.readFileToString(jsonpath("registrationArray"), "UTF-8"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Created before parsing, so it is an empty array rather than null if anything below
        // fails; onCreate and updatePresence call length() on it.
        _studentPresenceArray = new JSONArray();
        int childId = 0;

        try {
            for (int count = 0; count<registrationArray.length(); count++) {

                childId = registrationArray.getJSONObject(count).getJSONObject("child").getInt("id");

                Boolean found = false;

                // Default state: it stays 0 for fast-release children and unknown status values,
                // which drops them from the list below.
                registrationArray.getJSONObject(count).put("state", "0");

                // Only the first child-presence entry for this child is used; the break below ends
                // the search.
                for (int subcount = 0; subcount <_childPresenceArray.length(); subcount++) {
                    try {
                        if(childId == _childPresenceArray.getJSONObject(subcount).getInt("child"))
                        {
                            found = true;
                            int cstatus = _childPresenceArray.getJSONObject(subcount).getInt("status");

                            if (cstatus == 0)
                            {
                                Boolean bisinFast = false;
                               for (int sc = 0; sc < _fastreleaseArray.length(); sc++) {
                                   if (_fastreleaseArray.getJSONObject(sc).getInt("child") == childId) {
                                       bisinFast =true;

                                       registrationArray.getJSONObject(count).put("lock", _childPresenceArray.getJSONObject(subcount).getBoolean("lock"));
                                       break;
                                   }
                               }

                                if (!bisinFast) {
                                    registrationArray.getJSONObject(count).put("state",  "1");
                                    registrationArray.getJSONObject(count).put("lock", _childPresenceArray.getJSONObject(subcount).getBoolean("lock"));
                                }
                            }
                            else if (cstatus == 1)
                            {

                                Boolean bisinFast = false;
                                for (int sc = 0; sc < _fastreleaseArray.length(); sc++) {
                                    if (_fastreleaseArray.getJSONObject(sc).getInt("child") == childId) {
                                        bisinFast =true;
                                        registrationArray.getJSONObject(count).put("lock", _childPresenceArray.getJSONObject(subcount).getBoolean("lock"));
                                        break;
                                    }
                                }
                                if (!bisinFast) {
                                    registrationArray.getJSONObject(count).put("state", "2");
                                    registrationArray.getJSONObject(count).put("lock", _childPresenceArray.getJSONObject(subcount).getBoolean("lock"));
                                }
                            }

                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A child with no presence entry is listed as absent, with no lock.
                if (!found)
                {
                    registrationArray.getJSONObject(count).put("state", "2");
                    registrationArray.getJSONObject(count).put("select", "1");
                }
            }

            _registrationArray = new JSONArray();
            List<JSONObject> list = new ArrayList<JSONObject>();
            int stateCount = 0;
            for (int count = 0; count<registrationArray.length(); count++) {
                // Keeps states 1 and 2 and drops state 0. getInt parses the stored strings such as
                // "2".
                if(registrationArray.getJSONObject(count).getInt("state") > 0) {
                    list.add(registrationArray.getJSONObject(count));
                    stateCount++;
                }
            }

            // Sorts by lowercase last name, then first name, e.g. "dupont anne" before "dupont
            // paul". NFD splits an accented letter into its base letter plus a mark, so é sorts
            // next to e rather than after z.
            Collections.sort( list, new Comparator<JSONObject>() {
                @Override

                public int compare(JSONObject a, JSONObject b) {
                    String valA = new String();
                    String valB = new String();

                    try {
                        valA = a.getJSONObject("child").getString("last_name").toLowerCase().concat(" " + a.getJSONObject("child").getString("first_name").toLowerCase());
                        valB = b.getJSONObject("child").getString("last_name").toLowerCase().concat(" " + b.getJSONObject("child").getString("first_name").toLowerCase());
                        valA = Normalizer.normalize(valA, Normalizer.Form.NFD);
                        valB= Normalizer.normalize(valB, Normalizer.Form.NFD);
                    }
                    catch (JSONException e) {
                        // A missing name is only logged; the pair is then compared with whatever
                        // keys were built, which default to empty strings.
                        Log.d("Error", e.getLocalizedMessage());
                    }

                    return valA.compareTo(valB);

                }
            });

            // stateCount equals the size of list, so every kept entry is copied in sorted order.
            for (int count = 0; count<stateCount; count++) {
                _studentPresenceArray.put(list.get(count));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the ids of the rows to send. It then either closes the screen at once when there is
     * nothing to send, or posts them and closes when the server answers.
     */
    private void changeClassState()
    {
        // Sent once: the countdown must not send again.
        if (_timerReturn != null)
            _timerReturn.cancel();
        JSONObject operatorClassroom;
        // Stays 0 if operatorClassroom can't be read, in which case every present or absent row is
        // sent.
        int classroomstatus = 0;

        try {
            operatorClassroom = new JSONObject(FileUtils.readFileToString(jsonpath("operatorClassroom"), "UTF-8"));
            classroomstatus = operatorClassroom.getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Blocks further taps and presses while the request is out, so states can't change or be
        // sent twice.
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        listView.setEnabled(false);
        Button button = findViewById(R.id.btnOk);
        button.setEnabled(false);

        String present = "";
        String absent = "";

        int nbmodification  = 0;

        for (int count = 0; count<dataModels.size(); count++) {

            DataModel dataModel = dataModels.get(count);

            // once the classroom is approved, only changed students are sent
            if(!dataModel.dataChange && classroomstatus == CLASSROOM_APPROVED) continue;

            // Put the student in the list of the students present
            int status = dataModel.getStatus();

            String idChildStr = "";

            try {
                // dataModels and _studentPresenceArray share indexes, so entry count holds this
                // row's child.
                idChildStr = _studentPresenceArray.getJSONObject(count).getJSONObject("child").getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Ids are joined with a trailing semicolon: present children 12 and 15 give "12;15;".
            if (status == 1) {
                present += idChildStr + ";";

            } else if (status == 2 && dataModel.getRegID() == 0) {
                absent += idChildStr + ";";
            } else {
                continue;
            }

            nbmodification++;
        }

        // Nothing to send: the screen closes with RESULT_CANCELED and no request is made.
        if (nbmodification == 0) {
            // no change
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        RequestParams params = new RequestParams();
        params.put("present", present);
        params.put("absent", absent);

        // Both outcomes close the screen; the result code tells the caller whether the server
        // accepted the new states.
        Serverless.post(StudentPresence.this, "post-newstates/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("StudentPresence", "Post New States - Success ");
                setResult(RESULT_OK);
                finish();
            }

                   @Override
                   public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                       Log.d("StudentPresence", "Post New States  - ERROR");
                       setResult(RESULT_CANCELED);
                       finish();
                   }
        });

    }
}
