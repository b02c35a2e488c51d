/*
 * Drives the attendance screen after a real sign-in, tapping rows and checking both the rows shown
 * and the presence records the server holds afterwards. Taps are counted on the send button and
 * only go out once it is pressed, and a locked child is never toggled.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileWriter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AttendanceTest extends AppCase {

    StudentPresence presence;
    ListView list;

    /**
     * Send button label, which carries the count as "Send (present/total)".
     */
    String button() {
        return ((Button) presence.findViewById(R.id.btnOk)).getText().toString();
    }

    /**
     * Looks the child up in the server's presence array and returns its status, or -1 when it has
     * no record.
     */
    static int status(int child) throws Exception {
        JSONArray presences = server().getJSONArray("presence");
        for (int i = 0; i < presences.length(); i++) {
            if (presences.getJSONObject(i).getInt("child") == child) {
                return presences.getJSONObject(i).getInt("status");
            }
        }
        return -1;
    }

    /**
     * Opens the screen from the main screen's button, so it starts from the intent the app built;
     * populateItems lays the rows out so item clicks reach them.
     */
    StudentPresence open(OperatorActivity main) {
        main.findViewById(R.id.presence).performClick();
        presence = next(main, StudentPresence.class);
        list = presence.findViewById(R.id.list);
        shadowOf(list).populateItems();
        return presence;
    }

    /** An attendance screen, opened, with one row tapped. */
    ActivityController<StudentPresence> openAndTap(int position) {
        // Built straight from a fresh intent, without the main screen, for tests that only need
        // the lists already stored.
        ActivityController<StudentPresence> screen = Robolectric.buildActivity(StudentPresence.class).setup();
        list = screen.get().findViewById(R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        return screen;
    }

    @Test
    public void tapsCountAndSendTheClassroomsStates() throws Exception {
        OperatorActivity main = mainScreen();
        open(main);
        // by last name, accents aside; the fast-released child is left out
        assertEquals(4, list.getCount());
        assertEquals("Bernard, Zoé", ((TextView) row(list, 0).findViewById(R.id.studentName)).getText().toString());
        assertEquals("Send (2/4)", button());

        // Counting from 2/4, a child with no record becomes present and the locked row is ignored,
        // which gives 3/4.
        shadowOf(list).performItemClick(3);   // Roux, no presence yet: out -> in
        shadowOf(list).performItemClick(1);   // Durand is locked: no change
        assertEquals("Send (3/4)", button());
        presence.findViewById(R.id.btnOk).performClick();
        idleUntil(presence::isFinishing);
        ShadowActivity shadow = shadowOf(presence);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // After the send, the tapped child has status 0 and the locked one keeps 1.
        assertEquals(0, status(15));
        assertEquals(1, status(13));

        // the main screen fetches the new states
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idleUntil(() -> read("child-presence.json").contains("\"child\":15"));
    }

    @Test
    public void mergesPresenceFastReleaseAndLocks() throws Exception {
        mainScreen();
        presence = Robolectric.buildActivity(StudentPresence.class).setup().get();
        list = presence.findViewById(R.id.list);
        String[] names = {"Bernard, Zoé", "Durand, Lucas", "Martin, Émile", "Roux, Adam"};
        int[] backgrounds = {R.drawable.greenbutton, R.drawable.graybutton, R.drawable.greenbutton, R.drawable.red_button};
        for (int i = 0; i < names.length; i++) {
            View row = row(list, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.studentName)).getText().toString());
            assertEquals(backgrounds[i], background(row));
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.imageViewLock).getVisibility());
        }
        // a child with no presence record is neither locked nor given the previous child's photo
        assertEquals(0, ((DataModel) list.getItemAtPosition(3)).getRegID());
        assertEquals(15, ((DataModel) list.getItemAtPosition(3)).getStudentId());
        assertEquals("", ((DataModel) list.getItemAtPosition(3)).getPhoto());
    }

    @Test
    public void approvedClassroomSendsOnlyTheChangedChildren() throws Exception {
        mainScreen();
        // A classroom status of 3 on file. With no taps, Ok finishes at once with RESULT_CANCELED
        // and sends nothing.
        try (FileWriter classroom = new FileWriter(file("operatorClassroom.json"))) {
            classroom.write("{\"id\": 1, \"status\": 3}");
        }
        // the server has Zoé out since the lists were fetched
        setStatesOnServer("absent", "12;");

        presence = Robolectric.buildActivity(StudentPresence.class).setup().get();
        presence.findViewById(R.id.btnOk).performClick();
        assertTrue(presence.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(presence).getResultCode());

        presence = openAndTap(2).get();   // Martin: in -> out
        presence.findViewById(R.id.btnOk).performClick();
        idleUntil(presence::isFinishing);
        // Only the tapped child is sent, so child 12, set absent on the server in the meantime,
        // keeps status 1 instead of being reset from the stale list.
        assertEquals(1, status(11));
        assertEquals(1, status(12));
    }

    @Test
    public void sendsNothingMoreWhenTheCountdownEnds() throws Exception {
        mainScreen();
        presence = openAndTap(3).get();   // Roux: out -> in
        presence.findViewById(R.id.btnOk).performClick();
        idleUntil(presence::isFinishing);
        // then Roux leaves, and a screen that marks him in again is left without sending
        setStatesOnServer("absent", "15;");
        ActivityController<StudentPresence> left = openAndTap(3);
        left.get().finish();
        // Runs the whole lifecycle through destroy, so a countdown tied to the abandoned screen
        // has to stop with it.
        left.pause().stop().destroy();

        // two minutes on, neither countdown has sent Roux in
        idleFor(125000);
        // After about 125 seconds of running the looper, child 15 still has the status 1 the
        // absent post gave it, so neither screen sent it in again.
        assertEquals(1, status(15));
    }
}
