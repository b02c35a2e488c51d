/*
 * Shows the other active classrooms that students present in the operator's own classroom can be
 * moved to, and closes the operator's classroom once nobody is left to move. On each resume and
 * each poll, httpGETRegistrations fetches the registration, child-presence and fast-release lists
 * on worker threads and saves each as a JSON file. listStudentsPresent then reads those files back
 * and tags each registration with a state. updatePresence counts the students with state 1. A
 * non-zero count leads through getClassroomActive to updateClassroom, which rebuilds the list and
 * arms a static one-shot timer that starts the cycle again, while a count of zero calls
 * closeClassroom, which marks the classroom inactive on the server and logs out on success. A
 * separate two-minute timer finishes the screen unless a classroom is picked first.
 */
package com.torderia.torderia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransfertToClassroom extends AppCompatActivity {

    private static final String TAG = "TransfertToClassroom_ACTIVITY";

    /**
     * Registrations sorted by child last and first name, built by httpGETRegistrations;
     * listStudentsPresent works from the stored file instead of this array.
     */
    private JSONArray _registrationArray;
    /**
     * Presence entries as last read from child-presence.json by listStudentsPresent; each is
     * matched to a registration by its "child" id.
     */
    private JSONArray _childPresenceArray;
    /**
     * Registrations whose computed "state" is above 0, sorted by lower-cased name; updatePresence
     * counts only those with state 1.
     */
    private JSONArray _studentPresenceArray;
    /**
     * Fast-release entries as last read from fastrelease.json; a child listed here keeps state 0
     * whatever its presence status.
     */
    private JSONArray _fastreleaseArray;

    /**
     * Active classrooms other than the operator's own, added in the same order as the rows in
     * dataModels.
     */
    private JSONArray _operatorClassroomArray;
    /**
     * Profile read from profile.json; its "class_room" value identifies the operator's own
     * classroom in updateClassroom and changeClassroomData.
     */
    private JSONObject _profile;


    /**
     * Two-minute inactivity timer; initTimerToReturn replaces it, and picking a classroom cancels
     * it until the next onResume.
     */
    private Timer _timerReturn = null;
    private TimerTask _timerReturnTask = null;


    /**
     * Number of students with state 1, set by updatePresence; it caps the "maximum" extra passed
     * when a classroom is picked.
     */
    private int totalKidsToTransfert;

    ListView listView;

    private static  TimerTask _timerTask;
    private static Timer _timer;
    /**
     * Created anew in each onCreate and backed by dataModels, so updateClassroom refills that list
     * and then notifies this adapter.
     */
    private static TransfertToClassroomAdapter adapter;
    /**
     * One row per classroom offered as a target; emptied at each onResume and refilled only by
     * updateClassroom.
     */
    ArrayList<TransfertDataModel> dataModels;

    /**
     * Maps a name to a file in the app's internal files directory, for example "profile" gives
     * profile.json; every cached server list passes through it.
     */
    File jsonpath(String filename) {
        return new File(getFilesDir(), filename + ".json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfert);

        totalKidsToTransfert = 0;
        listView=findViewById(R.id.classList);

        dataModels = new ArrayList<>();

        // The adapter holds the same dataModels list, so changes to that list appear only after
        // notifyDataSetChanged.
        adapter= new TransfertToClassroomAdapter(dataModels,getApplicationContext());

        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataModels directly because that list is what the adapter
                // shows.
                TransfertDataModel dataModel= dataModels.get(position);

                // A classroom is pickable only while it has free places and is not flagged
                // class_updated; taps on full or updating rows do nothing.
                if (dataModel.getPresent() < dataModel.getTotal() && !dataModel.classUpdating) {

                    dataModel.selected = true;

                    if (dataModel.selected) {

                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        Intent intent = new Intent(TransfertToClassroom.this, StudentsToTransfert.class);
                        // The number of students that can be sent is the smaller of those waiting
                        // and the free places: with 5 waiting and a class at 18 of 20, the maximum
                        // is 2.
                        intent.putExtra("maximum",
                                Integer.min(totalKidsToTransfert,  dataModel.getTotal() - dataModel.getPresent()));
                        intent.putExtra("classid", dataModel.getClassID());
                        startActivity(intent);

                        // The inactivity countdown stops while the student screen is open;
                        // onResume arms it again on return.
                        if (_timerReturnTask != null) {
                            _timerReturnTask.cancel();
                        }
                        if (_timerReturn != null) {
                            _timerReturn.cancel();
                        }
                    }
                }
            }
        });
        // Keep the screen from sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // onResume arms it again right after this, and each call cancels the earlier timer first,
        // so only one return countdown runs.
        initTimerToReturn();

        Button btnOk = findViewById(R.id.btnOk);
        Typeface typeFaceSemiBold = Typeface.createFromAsset(getAssets(), "Museo_Slab_700.otf");
        btnOk.setTypeface(typeFaceSemiBold);
        // Clearing the transformation method shows the label as written, without the case change a
        // button style can apply.
        btnOk.setTransformationMethod(null);
        btnOk.setTextSize(24);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving this screen sends nothing to the server.
                finish();
            }
        });



    }

    /**
     * Restarts the inactivity countdown: 120 seconds after the last call, the screen finishes
     * itself. The old task and timer are cancelled first so an earlier countdown cannot also fire.
     */
    private void initTimerToReturn() {
        if (_timerReturnTask != null) {
            _timerReturnTask.cancel();
        }
        if (_timerReturn != null) {
            _timerReturn.cancel();
        }

        _timerReturn = new Timer();

        _timerReturnTask = new TimerTask() {
            @Override
            public void run() {
                // Run on UI thread because might interfere with UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The task cancels its own timer before finishing, so the Timer thread
                        // ends and nothing runs twice.
                        if (_timerReturnTask != null) {
                            _timerReturnTask.cancel();
                        }
                        if (_timerReturn != null) {
                            _timerReturn.cancel();
                        }

                        Log.d("TransfertToClassroom", "Return to Main Interface ");
                        finish();
                        return;

                    }
                });
            }
        };

        // A single delayed run with no period; a new countdown needs another initTimerToReturn
        // call.
        _timerReturn.schedule(_timerReturnTask, 120000); // 120 secondes

    }


    @Override
    protected void onResume() {
        super.onResume();
        initTimerToReturn();

        // The list is emptied here and shows again only when updateClassroom rebuilds it; the
        // presence total stays hidden until updatePresence finds students to move.
        dataModels.clear();
        adapter.notifyDataSetChanged();

        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.totalStudentPresent).setVisibility(View.GONE);

        // Called here on the UI thread, so the joins inside can hold it for a few seconds while
        // the three fetches run.
        httpGETRegistrations();
        // Operator tokens are fetched only on resume, not on each poll or refresh.
        httpGetOperatorTokens();
    }

    /**
     * Fetches the operator-push list on a worker thread and writes the raw body to
     * operator-tokens.json; no code in this screen reads that file back.
     */
    private void httpGetOperatorTokens() {
        // operator-push
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A Looper is prepared on the new thread when it has none, because code run on it,
                // such as the Util.toast call, may need one.
                if (Looper.myLooper() == null)
                {
                    Looper.prepare();
                }

                try {

                    Log.d(TAG, "GET operator-push");

                    Response response = Serverless.get(TransfertToClassroom.this, "operator-push/");
                    // The body is read into a string before the response is closed, since it can
                    // be read only once.
                    final String OperatorTokenAsAString = response.body().string();

                    response.close();
                    // Only the exact invalid-credentials reply is treated as a failure; any other
                    // body is written to the file as it is, without parsing.
                    if (OperatorTokenAsAString.equals("{\"detail\":\"Invalid username/password\"}")) {
                        Util.toast(TransfertToClassroom.this, "Error getting tokens");
                    }
                    else {

                        // Store locally
                        FileOutputStream outputStream = new FileOutputStream(jsonpath("operator-tokens"));
                        IOUtils.write(OperatorTokenAsAString.getBytes(), outputStream);
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    // Network or file errors are only logged, and an earlier operator-tokens.json
                    // stays in place.
                    Log.d("Error HTTP LINK", ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        }).start();
        // end operator-push

    }
    /**
     * GET registrations JSON file from server and store it locally.
     */
    private void httpGETRegistrations()
    {
        // Starts three fetches that run in parallel, waits a bounded time for each, then
        // recomputes presence from the stored files.
        Log.d(TAG, "GET httpGETRegistrations Start");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null)
                {
                    Looper.prepare();
                }

                try {
                    Response response = Serverless.get(TransfertToClassroom.this, "op-reg-v2/");
                    final String registrations = response.body().string();
                    response.close();
                    if (registrations.equals("{\"detail\":\"Invalid username/password\"}")) {
                        Util.toast(TransfertToClassroom.this, getResources().getString(R.string.failed_children));
                    }
                    else {

                        // Parsing here also guards the file: a body that is not a JSON array
                        // throws before the write below, so the earlier file is kept.
                        JSONArray _registrationArrayTmp = new JSONArray(registrations);

                        _registrationArray = new JSONArray();

                        final List<JSONObject> jsonValues = new ArrayList<>();
                        int nb = 0;
                        for (int i = 0; i < _registrationArrayTmp.length(); i++) {
                            jsonValues.add(_registrationArrayTmp.getJSONObject(i));
                            nb ++;
                        }

                        // The sort key is "last_name first_name" in NFD form, compared
                        // case-sensitively by UTF-16 units; "Élise" decomposes to E plus a
                        // combining accent, so it sorts among the E names. If a name field is
                        // missing, whatever was built before the exception is compared, down to
                        // empty strings.
                        Collections.sort( jsonValues, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {

                                String valA = new String();
                                String valB = new String();


                                try {
                                    valA = a.getJSONObject("child").getString("last_name");
                                    valA = valA.concat(" " + a.getJSONObject("child").getString("first_name"));

                                    valB = b.getJSONObject("child").getString("last_name");
                                    valB = valB.concat(" " + b.getJSONObject("child").getString("first_name"));
                                    valA = java.text.Normalizer.normalize(valA, java.text.Normalizer.Form.NFD);
                                    valB = java.text.Normalizer.normalize(valB, java.text.Normalizer.Form.NFD);


                                } catch (JSONException e) {
                                    Log.d("Error" ,e.getLocalizedMessage());
                                }

                                return valA.compareTo(valB);
                            }
                        });

                        // nb equals the array length here, since every element was added in the
                        // loop above.
                        for (int i = 0; i < nb; i++) {
                            _registrationArray.put(jsonValues.get(i));
                        }

                        // Store locally
                        FileOutputStream outputStream = new FileOutputStream(jsonpath("registrationArray"));
                        // The raw response, not the sorted copy, is saved to
                        // registrationArray.json; listStudentsPresent does its own sort.
                        IOUtils.write(registrations.getBytes(), outputStream);
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    Log.d("Error HTTP LINK", ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        });

        thread.start();

        Thread thread2 = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null)
                {
                    Looper.prepare();
                }

                try {
                    Log.d(TAG, "GET child-presence");

                    // Same pattern as the registration fetch: an invalid-credentials reply shows a
                    // toast and leaves the stored file unchanged.
                    Response response = Serverless.get(TransfertToClassroom.this, "child-presv2/");
                    final String childPresence = response.body().string();
                    response.close();
                    if (childPresence.equals("{\"detail\":\"Invalid username/password\"}")) {
                        Util.toast(TransfertToClassroom.this, getResources().getString(R.string.failed_children));
                    }
                    else {
                        // Parsed only to check it; listStudentsPresent reads the stored file.
                        new JSONArray(childPresence);

                        // Store locally
                        FileOutputStream outputStream = new FileOutputStream(jsonpath("child-presence"));
                        IOUtils.write(childPresence.getBytes(), outputStream);
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    Log.d("Error HTTP LINK", ex.getLocalizedMessage());
                    ex.printStackTrace();
                }
            }
        });

        thread2.start();

        Thread thread3 = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null)
                {
                    Looper.prepare();
                }

                try {
                    Log.d(TAG, "GET fastrelease");

                    Response response = Serverless.get(TransfertToClassroom.this, "fastrelease/");
                    final String fastrelease = response.body().string();
                    response.close();
                    if (fastrelease.equals("{\"detail\":\"Invalid username/password\"}")) {
                        Util.toast(TransfertToClassroom.this, getResources().getString(R.string.failed_children));
                    }
                    else {
                        // As with child presence, a body that is not a JSON array throws here and
                        // skips the write, keeping the earlier fastrelease.json.
                        new JSONArray(fastrelease);

                        // Store locally
                        FileOutputStream outputStream = new FileOutputStream(jsonpath("fastrelease"));
                        IOUtils.write(fastrelease.getBytes(), outputStream);
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    Log.d("Error HTTP LINK", ex.getLocalizedMessage());
                    ex.printStackTrace();
                }

            }
        });

        thread3.start();

        try {
            // The joins run one after another and the later threads keep working meanwhile, so in
            // the worst case the three fetches get about 2, 4 and 6 seconds from their start.
            thread.join(2000);
            thread2.join(2000);
            thread3.join(2000);
        } catch (InterruptedException e) {
            // An interruption ends the wait early, and the stored files are used as they are.
            e.printStackTrace();
        }

        Log.d(TAG, "GET httpGETRegistrations done");

        // listStudentsPresent reads the three JSON files, not the fields the threads set. A fetch
        // that has not finished within its join window therefore leaves the previously stored file
        // in use; with no stored file yet, nothing is counted.
        listStudentsPresent();
    }


    /**
     * Shows the progress bar, then fetches classroom/ on a worker thread and hands the result to
     * updateClassroom on the UI thread, with null on failure.
     */
    private void getClassroomActive()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs this at once when already on the UI thread, which is the case
                // when listStudentsPresent calls in.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null)
                {
                    Looper.prepare();
                }
                // The response callbacks move to the UI thread before calling updateClassroom,
                // which changes views and the adapter's list.
                Serverless.sync_get(TransfertToClassroom.this, "classroom/", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int responseCode, Header[] headers, final byte[] response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                JSONArray classroomArray = new JSONArray();
                                // A null or unparsable body leaves an empty array, which still
                                // passes updateClassroom's checks, so the list ends up empty but
                                // polling goes on.
                                if (response != null) {
                                    try {
                                        classroomArray = new JSONArray(new String(response));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                updateClassroom(classroomArray);
                            }
                        });


                    }

                    @Override
                    public void onFailure(final int statusCode, Header[] headers, byte[] response, Throwable error) {

                        Log.d(TAG, "GET classroom Error");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // null makes updateClassroom skip the rebuild and the
                                // rescheduling, so after a failed classroom fetch polling stops
                                // until the next onResume or refresh.
                                updateClassroom(null);

                            }
                        });
                    }
                });
            }
        }).start();

    }


    /**
     * Rebuilds the row list from the classroom array and schedules the next poll. Classes are
     * sorted by name, split into those with room then full ones, and filtered to active classes
     * other than the operator's own.
     */
    private void updateClassroom(JSONArray dataClass)
    {

        try {
            _profile = new JSONObject(FileUtils.readFileToString(jsonpath("profile"), "UTF-8"));
        } catch (JSONException | IOException e) {
            _profile = new JSONObject();
        }

        // The operator's classroom must be present and above 0; a missing or unreadable profile
        // gives an empty object, which fails getInt and clears validData.
        int classroom = -1;
        Boolean validData = true;
        try {
            classroom = _profile.getInt("class_room");
        } catch (JSONException e) {
            validData = false;
            e.printStackTrace();
        }

        // When any check fails, dataModels keeps its current rows and no next poll is scheduled;
        // only the notify and the progress bar hide below run.
        if (dataClass != null && classroom > 0 && validData) {

            JSONArray classRoomArray = new JSONArray();
            final List<JSONObject> jsonValues = new ArrayList<>();
            int nb = 0;
            for (int i = 0; i < dataClass.length(); i++) {
                try {
                    jsonValues.add(dataClass.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                nb ++;
            }

            // This name order is lower-cased before NFD, so it ignores case.
            Collections.sort( jsonValues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {

                    String valA = new String();
                    String valB = new String();


                    try {
                        valA = a.getString("name").toLowerCase();
                        valB = b.getString("name").toLowerCase();
                        valA = java.text.Normalizer.normalize(valA, java.text.Normalizer.Form.NFD);
                        valB = java.text.Normalizer.normalize(valB, java.text.Normalizer.Form.NFD);


                    } catch (JSONException e) {
                        Log.d("Error" ,e.getLocalizedMessage());
                    }

                    return valA.compareTo(valB);
                }
            });

            //sort the classroom to put the existing with  capacity at first, then the full one at the end
            for (int i = 0; i < nb; i++) {
                // The two passes keep name order inside each group: A at 20/20, B at 5/20 and C at
                // 3/10 give B, C, A. A class missing "current" or "maximum" reads 0 of 0 and lands
                // among the full ones.
                int currentClass = 0;
                int maximumClass = 0;

                try {
                    currentClass = jsonValues.get(i).getInt("current");
                    maximumClass = jsonValues.get(i).getInt("maximum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (currentClass < maximumClass)
                {
                    classRoomArray.put(jsonValues.get(i));
                }

            }
            for (int i = 0; i < nb; i++) {
                int currentClass = 0;
                int maximumClass = 0;

                try {
                    currentClass = jsonValues.get(i).getInt("current");
                    maximumClass = jsonValues.get(i).getInt("maximum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (currentClass >= maximumClass)
                {
                    classRoomArray.put(jsonValues.get(i));
                }

            }


            dataModels.clear();
            // Rebuilt in step with dataModels, one entry per row added.
            _operatorClassroomArray = new JSONArray();
            // Set by any class flagged class_updated, including the operator's own or an inactive
            // one, because that check sits outside the filter below.
            Boolean anyClassUpdating = false; // by default, will be modified if any

            for (int i = 0; i < classRoomArray.length(); i++) {

                Boolean classActive = false;
                int idClassroom = 0;
                int currentKids = 0;
                int maxKids = 0;
                String nameOfTheClass;
                Boolean classUpdated = false;

                try {
                    // All six keys are read before the filter, so a class missing any of them,
                    // class_updated included, throws and is left out of the list.
                    classActive = classRoomArray.getJSONObject(i).getBoolean("active");
                    idClassroom = classRoomArray.getJSONObject(i).getInt("id");
                    currentKids = classRoomArray.getJSONObject(i).getInt("current");
                    maxKids = classRoomArray.getJSONObject(i).getInt("maximum");
                    nameOfTheClass = classRoomArray.getJSONObject(i).getString("name");
                    classUpdated = classRoomArray.getJSONObject(i).getBoolean("class_updated");
                    // The operator's own classroom and inactive classrooms are never offered as
                    // targets.
                    if (idClassroom != classroom && classActive)
                    {
                        _operatorClassroomArray.put(classRoomArray.getJSONObject(i));
                        dataModels.add(new TransfertDataModel(nameOfTheClass, idClassroom, currentKids, maxKids, classUpdated));
                    }

                    if (classUpdated) {
                        anyClassUpdating = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Set the _timer

            int nextTimeToCheck = 30000; // by default

            // While any class is updating, the next poll comes after 2.5 seconds instead of 30.
            if (anyClassUpdating) {
                nextTimeToCheck = 2500;
            }

            if (_timerTask != null) {
                _timerTask.cancel();
            }
            if (_timer != null) {
                _timer.cancel();
            }

            // This is a one-shot timer. Each run goes through httpGETRegistrations,
            // listStudentsPresent and getClassroomActive, then back here to schedule the next one.
            // The timer fields are static and shared by every instance, so the previous timer is
            // cancelled first to keep a single chain; onDestroy cancels the last one.
            _timer = new Timer();
            _timerTask = new TimerTask() {
                public void run() {
                    // Stays on the timer's thread, off the UI thread as the refresh menu's fetch
                    // is, so the joins in httpGETRegistrations do not hold the UI thread.
                    Log.d(TAG, "Timer to get Classroom");
                    httpGETRegistrations();
                }
            };

            // One run only; the next run is scheduled when that poll reaches updateClassroom
            // again.
            _timer.schedule(_timerTask, nextTimeToCheck);
        }
        // Runs in every case, so a list emptied by onResume shows as empty when no rebuild took
        // place.
        adapter.notifyDataSetChanged();

        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }


    @Override
    protected void onDestroy() {
        // The polling timer is static: it must not outlive the screen.
        if (_timerTask != null) {
            _timerTask.cancel();
        }
        if (_timer != null) {
            _timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Counts entries of _studentPresenceArray whose state is 1; entries with state 2 are listed
     * there but not counted.
     */
    private void updatePresence() {
        int total = 0;
        int presence = 0;

        for (int i = 0; i < _studentPresenceArray.length(); i++) {
            try {
                presence = _studentPresenceArray.getJSONObject(i).getInt("state");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (presence == 1) {
                total++;
            }
        }

        // Stored before the UI updates so that listStudentsPresent, right after, and the row click
        // handler both use the new count.
        totalKidsToTransfert = total;



        // With nobody left to move, the classroom is closed, and the operator is logged out once
        // the server accepts.
        if (total == 0)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeClassroom();


                }
            });

        }
        else
        {
            // The text is built on the calling thread; only the view update is posted to the UI
            // thread.
            final String nbStudentPresence = total + " " + getResources().getString(R.string.student_present);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView tvTotalStudentPresent = findViewById(R.id.totalStudentPresent);

                    tvTotalStudentPresent.setText(nbStudentPresence);
                    tvTotalStudentPresent.setVisibility(View.VISIBLE);
                }
            });

        }

    }


    /**
     * Derives each registered child's state from the stored registration, presence and
     * fast-release files, keeps the sorted non-zero ones, and then counts the state-1 entries
     * through updatePresence. It fetches classrooms only when someone remains to move.
     */
    private void listStudentsPresent() {
        JSONArray registration = new JSONArray();

        try {
            // get data from registrationArray file store previously
            registration = new JSONArray(FileUtils.readFileToString(jsonpath("registrationArray"), "UTF-8"));
            // get data from presence of child
            _childPresenceArray = new JSONArray(FileUtils.readFileToString(jsonpath("child-presence"), "UTF-8"));
            //get data from the fast release
            _fastreleaseArray = new JSONArray(FileUtils.readFileToString(jsonpath("fastrelease"), "UTF-8"));
        } catch (JSONException e) {
            // Without the three lists nobody can be counted, and no count may close the classroom.
            e.printStackTrace();
            // Returning here skips updatePresence and the classroom fetch, so the screen keeps its
            // last state and this run schedules no further poll.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


        //parse the children at first
        _studentPresenceArray = new JSONArray();
        // Ends equal to the number of entries copied into jsonValues, which bounds the copy loop
        // below.
        int nbPresent = 0;
        int _child_id = 0;
        int presenceState = 0;
        Boolean found = false;

            try
            {
                for (int i = 0; i < registration.length(); i++) {
                    // The array is re-read from the file each run, so states from earlier runs
                    // never carry over; states are stored as strings and read back with getInt.
                    _child_id = registration.getJSONObject(i).getJSONObject("child").getInt("id");
                    // until we know the child state, put the value to 0 (out)
                    registration.getJSONObject(i).put("state", "0");
                    //parse the presence child
                    found = false;
                    // Resulting states: presence status 0 and not fast release gives "1"; status 1
                    // and not fast release gives "2"; a fast-release child stays "0"; no presence
                    // entry gives "2" plus "select" "1".
                    for (int j = 0; j < _childPresenceArray.length(); j++) {
                        try {
                            // The first presence entry for the child decides its state; the break
                            // below stops the search there.
                            if (_child_id == _childPresenceArray.getJSONObject(j).getInt("child")) {
                                found = true;
                                presenceState = _childPresenceArray.getJSONObject(j).getInt("status");
                                // Example: child 7 with status 0 and no fast-release entry becomes
                                // "1" and counts toward totalKidsToTransfert, while child 8 with
                                // status 0 listed in fast release stays "0" and is dropped.
                                if (presenceState == 0) {
                                    //check if the kid is on out regular process or fast release
                                    //see if the fast release list contains the kid
                                    boolean fastReleaseKid = false;

                                    for (int x = 0; x < _fastreleaseArray.length(); x++) {
                                        if (_fastreleaseArray.getJSONObject(x).getInt("child") == _child_id) {
                                            fastReleaseKid = true;
                                            break;
                                        }
                                    }
                                    if (!fastReleaseKid) {
                                        // the kid is on out for the regular way, set 1
                                        registration.getJSONObject(i).put("state", "1");
                                    }

                                }
                                else  if (presenceState == 1) {
                                    //check if the kid is on out regular process or fast release
                                    //see if the fast release list contains the kid
                                    boolean fastReleaseKid = false;

                                    for (int x = 0; x < _fastreleaseArray.length(); x++) {
                                        if (_fastreleaseArray.getJSONObject(x).getInt("child") == _child_id) {
                                            fastReleaseKid = true;
                                            break;
                                        }
                                    }
                                    if (!fastReleaseKid) {
                                        // not a fast release kid, set 2
                                        registration.getJSONObject(i).put("state", "2");
                                    }

                                }
                                break;
                            }
                        } catch (JSONException e) {
                            // A malformed presence entry is skipped and the search goes on with
                            // the next one.
                            e.printStackTrace();
                        }
                    }
                    if (!found) {
                        // the kid doesn't have any status, show it as OUT
                        registration.getJSONObject(i).put("state", "2");
                        registration.getJSONObject(i).put("select","1");
                    }
                }

                final List<JSONObject> jsonValues = new ArrayList<>();

                for (int i = 0; i < registration.length(); i++) {
                    // Only states above 0 are kept; getInt parses the string values set above into
                    // numbers.
                    if (registration.getJSONObject(i).getInt("state") > 0) {
                        jsonValues.add(registration.getJSONObject(i));
                        nbPresent++;
                    }

                }
                // This key is lower-cased before NFD, so the order ignores case.
                Collections.sort( jsonValues, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {

                        String valA = new String();
                        String valB = new String();


                        try {
                            valA = a.getJSONObject("child").getString("last_name").toLowerCase();
                            valA = valA.concat(" " + a.getJSONObject("child").getString("first_name").toLowerCase());

                            valB = b.getJSONObject("child").getString("last_name").toLowerCase();
                            valB = valB.concat(" " + b.getJSONObject("child").getString("first_name").toLowerCase());
                            valA = java.text.Normalizer.normalize(valA, java.text.Normalizer.Form.NFD);
                            valB = java.text.Normalizer.normalize(valB, java.text.Normalizer.Form.NFD);


                        } catch (JSONException e) {
                            Log.d("Error" ,e.getLocalizedMessage());
                        }

                        return valA.compareTo(valB);
                    }
                });
                for (int i = 0; i < nbPresent; i++) {
                    _studentPresenceArray.put(jsonValues.get(i));
                }
            }
            catch (JSONException e) {
                // A failure here stops the pass part way, yet updatePresence below still runs on
                // whatever was copied, which can make the count zero.
                e.printStackTrace();
            }

        updatePresence();
        // The classroom list is fetched only when someone is left to move; otherwise
        // closeClassroom has already been posted and no further poll is scheduled.
        if (totalKidsToTransfert > 0)
        {
            // The extra thread only posts back to the UI thread, where getClassroomActive starts
            // its own worker.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getClassroomActive();
                        }
                    });

                }
            }).start();
        }
    }


    private void logout() {
        // Removing the cached profile and children files and blanking the stored password means
        // the next start needs a fresh login.
        jsonpath("profile").delete();
        jsonpath("children").delete();

        SharedPreferences settings = Util.settings(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("password", "");
        editor.apply();
        editor.commit();

        Intent i = new Intent(this, LoginActivity.class);
        startActivityForResult(i, 1);
        // This screen finishes right after starting LoginActivity, so the request code is never
        // delivered to it.
        finish();
    }

    /**
     * PUT classroom information to update class room data
     */
    private void closeClassroom() {
        // Marks the operator's classroom inactive with no next class and, on success, logs out
        // through changeClassroomData.
        RequestParams classroom = new RequestParams();
        classroom.put("active", "0");
        classroom.put("next_class_id", "0");
        changeClassroomData(classroom);
        return;
    }

    /**
     * Sends the given fields as a PUT to classroom/<id>/ for the classroom in profile.json, then
     * logs out when the server accepts.
     */
    private void changeClassroomData(RequestParams classroom) {

        try {
            _profile = new JSONObject(FileUtils.readFileToString(jsonpath("profile"), "UTF-8"));
        } catch (JSONException | IOException e) {
            _profile = new JSONObject();
            e.printStackTrace();
        }

        int classroomnumber = 0;
        try {
            classroomnumber = _profile.getInt("class_room");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no profile or no class_room, the id stays 0 and nothing is sent, so neither logout
        // nor the failure toast happens.
        if (classroomnumber != 0) {
            Serverless.put(this, "classroom/" + classroomnumber + "/", classroom, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    Log.d(TAG, "classroom Patch - Success ");
                    // Logout happens only after the server accepts the change.
                    logout();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    // After a failure the operator stays on this screen; closing is tried again
                    // only when presence is next recomputed as zero, or through the logout menu
                    // item.
                    Util.toast(TransfertToClassroom.this, "failed to close classroom");

                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transfert_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.logout) {
            // Only the positive button closes the classroom; the negative button does nothing.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Closing from the menu does not check whether students are still
                            // waiting to be moved.
                            closeClassroom();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setMessage(
                    TransfertToClassroom.this.
                            getResources().getString(R.string.quit_confirm));

            alertDialog.setPositiveButton(getResources().getString(R.string.yes),
                    dialogClickListener).setNegativeButton(getResources().getString(R.string.no),
                    dialogClickListener)
                    .show();
            return true;
        }


        if (id == R.id.refresh) {
            // The fetch runs on its own thread so that the joins inside httpGETRegistrations do
            // not hold the UI thread, with the progress bar posted first; operator tokens are not
            // fetched again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //get data from remote server
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                        }
                    });
                    httpGETRegistrations();

                }
            }).start();
        }
        // Refresh falls through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }
}
