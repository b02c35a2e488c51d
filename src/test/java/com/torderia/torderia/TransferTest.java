/*
 * Tests moving present children from the operator's classroom to another one. open goes from the
 * main screen to TransfertToClassroom and waits for its three classes. A class row opens
 * StudentsToTransfert with a maximum, and the picks are written to the stub server's children.
 * When a refresh finds nobody left, or the operator signs out from the menu, classroom 1 is closed
 * and the password cleared. The remaining tests check the polling that an updating class causes,
 * both once the screen is gone and while slowServer holds the stub server's answers back.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class TransferTest extends AppCase {

    /**
     * Shared by open and the tests that use it, so total() and the later checks can reach the
     * screen and its class list.
     */
    TransfertToClassroom transfer;
    ListView classes;

    TransfertToClassroom open(OperatorActivity main) throws Exception {
        main.findViewById(R.id.transfert).performClick();
        transfer = next(main, TransfertToClassroom.class);
        // Clears starts made before the list is used, so a null next start after a click means
        // that click started nothing.
        shadowOf(transfer).clearNextStartedActivities();
        classes = transfer.findViewById(R.id.classList);
        // The class list loads asynchronously; three classes are expected.
        idleUntil(() -> classes.getCount() == 3);
        // populateItems lays out the rows so performItemClick and row lookups can reach them.
        shadowOf(classes).populateItems();
        return transfer;
    }

    /**
     * The text of the present count, such as "2 " followed by student_present.
     */
    String total() {
        return ((TextView) transfer.findViewById(R.id.totalStudentPresent)).getText().toString();
    }

    /**
     * Linear search on the id field; returns null when no element has that id.
     */
    static JSONObject find(JSONArray array, int id) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt("id") == id) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void movesThePickedChildrenAndClosesTheClassroomWhenNobodyIsLeft() throws Exception {
        open(mainScreen());
        assertEquals("2 " + transfer.getString(R.string.student_present), total());
        shadowOf(classes).performItemClick(2);   // Acorns is full
        assertNull(shadowOf(transfer).getNextStartedActivity());
        shadowOf(classes).performItemClick(0);   // Bluebirds, 1 of 6
        Intent pick = shadowOf(transfer).peekNextStartedActivity();
        // The maximum here is 2, the two children present, although Bluebirds has five of its six
        // places free; classid 2 is the target class.
        assertEquals(2, pick.getIntExtra("maximum", 0));
        assertEquals(2, pick.getIntExtra("classid", 0));

        // next takes the start that peek left in place.
        StudentsToTransfert students = next(transfer, StudentsToTransfert.class);
        ListView list = students.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals("Bernard, Zoé", ((DataModel) list.getItemAtPosition(0)).getName());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // A picked row turns green.
        assertEquals(R.drawable.greenbutton, background(row(list, 1)));
        students.findViewById(R.id.btnOk).performClick();
        idleUntil(students::isFinishing);
        JSONArray children = server().getJSONArray("children");
        // Children 11 and 12 are now both in classroom 2.
        assertEquals(2, find(children, 11).getInt("classroom"));
        assertEquals(2, find(children, 12).getInt("classroom"));

        // back on the list: nobody is left, so the classroom closes and the operator signs out
        transfer.onResume();
        idleUntil(transfer::isFinishing);
        assertFalse(find(server().getJSONArray("classrooms"), 1).getBoolean("active"));
        assertEquals("", Util.passwd(app));
        // Signing out also removes profile.json.
        assertFalse(file("profile.json").exists());
        assertEquals(LoginActivity.class.getName(), shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void picksNoMoreThanTheMaximum() throws Exception {
        mainScreen();
        StudentsToTransfert students = Robolectric.buildActivity(StudentsToTransfert.class,
                new Intent(app, StudentsToTransfert.class).putExtra("maximum", 1).putExtra("classid", 2)).setup().get();
        ListView list = students.findViewById(R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        assertEquals(2, ((DataModel) list.getItemAtPosition(0)).getStatus());
        // Picking row 0 fills the one place, so the click on row 1 is refused: status 2 marks the
        // picked child and 1 the one left out.
        assertEquals(1, ((DataModel) list.getItemAtPosition(1)).getStatus());
        shadowOf(list).performItemClick(0);   // unpicking makes room again
        shadowOf(list).performItemClick(1);
        students.findViewById(R.id.btnOk).performClick();
        idleUntil(students::isFinishing);
        assertEquals(2, find(server().getJSONArray("children"), 11).getInt("classroom"));
        // Only row 1, Émile, child 11, moves; Zoé, child 12, stays in classroom 1.
        assertEquals(1, find(server().getJSONArray("children"), 12).getInt("classroom"));
    }

    @Test
    public void classesWithRoomComeFirstByNameAndAnUpdatingClassMakesPollingFast() throws Exception {
        open(mainScreen());
        // Bluebirds (1/6) is the only green row; Daisies has room but is gray while it updates,
        // and the full Acorns comes last.
        String[] names = {"Bluebirds (1/6)", "Daisies (0/8)", "Acorns (1/1)"};
        int[] backgrounds = {R.drawable.greenbutton, R.drawable.graybutton, R.drawable.graybutton};
        for (int i = 0; i < names.length; i++) {
            View row = row(classes, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.studentName)).getText().toString());
            assertEquals(backgrounds[i], background(row));
        }
        shadowOf(classes).performItemClick(1);   // Daisies is being updated
        assertNull(shadowOf(transfer).getNextStartedActivity());

        // Daisies is updating: the list is fetched again within 2.5 s
        setStatesOnServer("absent", "11;");
        long start = System.currentTimeMillis();
        // The total falls from 2 to 1 once a poll has read Émile's absence.
        idleUntil(() -> total().startsWith("1 "));
        // The assertion only bounds the wait at 15 s.
        assertTrue(System.currentTimeMillis() - start < 15000);
    }

    @Test
    public void menuSignsOutAfterClosingTheClassroomAndRefreshes() throws Exception {
        open(mainScreen());
        setStatesOnServer("present", "15;");
        transfer.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        idleUntil(() -> read("child-presence.json").contains("{\"child\":15,\"lock\":false,\"status\":0}"));

        transfer.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(transfer.getString(R.string.quit_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(transfer::isFinishing);
        assertFalse(find(server().getJSONArray("classrooms"), 1).getBoolean("active"));
        assertEquals(0, find(server().getJSONArray("classrooms"), 1).getInt("next_class_id"));
        assertEquals("", Util.passwd(app));
    }

    /** Holds the web API stand-in's answers back for a while, as a slow network does. */
    static void slowServer(long millis) throws InterruptedException {
        // The object kept under stub.api serves as the lock that the helper thread holds for the
        // given time.
        Object api = System.getProperties().get("stub.api");
        // The latch lets the caller return only once the thread owns the lock, so the next answer
        // is already held back.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (api) {
                held.countDown();
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // An interrupt ends the hold early and surfaces as a RuntimeException on that
                    // thread only.
                    throw new RuntimeException(e);
                }
            }
        }).start();
        held.await();
    }

    @Test
    public void pollingStopsWithTheScreen() throws Exception {
        mainScreen();
        ActivityController<TransfertToClassroom> screen = Robolectric.buildActivity(TransfertToClassroom.class).setup();
        ListView classes = screen.get().findViewById(R.id.classList);
        idleUntil(() -> classes.getCount() == 3);   // Daisies is updating: polls every 2.5 s
        screen.get().findViewById(R.id.btnOk).performClick();
        screen.pause().stop().destroy();
        // Both children absent would leave nobody, which a live poll would act on by closing
        // classroom 1 and signing out.
        setStatesOnServer("absent", "11;12;");
        // Six seconds span two 2.5 s poll periods; classroom 1 still active and the password kept
        // show that no poll acted.
        idleFor(6000);
        assertTrue(find(server().getJSONArray("classrooms"), 1).getBoolean("active"));
        assertEquals(PASSWORD, Util.passwd(app));
    }

    @Test
    public void pollingLeavesTheScreenFreeWhileTheServerIsSlow() throws Exception {
        open(mainScreen());   // Daisies is updating: polls every 2.5 s
        // Answers are held for 7 s, longer than two poll periods.
        slowServer(7000);
        long longest = 0;
        // Forty rounds of idling plus a 200 ms sleep span at least 8 s, so the whole hold is
        // covered.
        for (int i = 0; i < 40; i++) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
            Thread.sleep(200);
        }
        // No single idle of the main looper may take a second or more, so the wait for the slow
        // answer has to happen off the main thread.
        assertTrue(longest + " ms", longest < 1000);
    }

    @Test
    public void listsNotFetchedInTimeNeitherCrashNorCloseTheClassroom() throws Exception {
        mainScreen();
        // no stored presence yet, and the server answers after the joins have given up
        file("child-presence.json").delete();
        slowServer(7000);
        Robolectric.buildActivity(TransfertToClassroom.class).setup();
        // The late answer still writes the presence file.
        idleUntil(() -> file("child-presence.json").exists());

        // no stored registrations either: nobody counted is not nobody left
        file("registrationArray.json").delete();
        slowServer(7000);
        TransfertToClassroom early = Robolectric.buildActivity(TransfertToClassroom.class).setup().get();
        idleUntil(() -> file("registrationArray.json").exists());
        // A further second lets any close that the missing registrations could set off happen
        // before the checks.
        idleFor(1000);
        assertTrue(find(server().getJSONArray("classrooms"), 1).getBoolean("active"));
        assertFalse(early.isFinishing());
        assertEquals(PASSWORD, Util.passwd(app));
    }
}
