/*
 * Drives the presence lists, StudentPresent and OperatorAmActivity, against the stub server's
 * children and checks each row by name, background and wait clock. The morning list also follows
 * presence changes that arrive through the updateData broadcast. Photos are cached as files named
 * by child and drawn as RoundImage. With no presence file, both StudentPresent and StudentPresence
 * show nothing.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The present list, the morning list and the students' photos in them. */
public class ListsTest extends AppCase {

    /**
     * Reads the name text of one list row; every name check below goes through it.
     */
    static String name(View row) {
        return ((TextView) row.findViewById(R.id.studentName)).getText().toString();
    }

    @Test
    public void presentListShowsTheChildrenInByName() throws Exception {
        OperatorActivity main = mainScreen();
        main.findViewById(R.id.present).performClick();
        StudentPresent present = next(main, StudentPresent.class);
        ListView list = present.findViewById(R.id.list);
        // out, fast-released and unrecorded children are left out; "Émile" sorts as "Emile"
        assertEquals(2, list.getCount());
        assertEquals("Bernard, Zoé", name(row(list, 0)));
        assertEquals("Martin, Émile", name(row(list, 1)));
        // the white names stand on the row's own green
        assertEquals(R.drawable.greenbutton, background(row(list, 0)));
        // The OK button carries the number of rows, here two.
        assertEquals("OK (2)", ((Button) present.findViewById(R.id.btnOk)).getText().toString());
        present.findViewById(R.id.btnOk).performClick();
        assertTrue(present.isFinishing());
    }

    @Test
    public void morningListShowsEveryChildByPresenceAndReloads() throws Exception {
        OperatorActivity main = mainScreen();
        main.findViewById(R.id.am).performClick();
        OperatorAmActivity morning = next(main, OperatorAmActivity.class);
        ListView list = morning.findViewById(R.id.list);
        String[] names = {"Martin, Émile", "Bernard, Zoé", "Durand, Lucas", "Petit, Chloé", "Roux, Adam"};
        // The expected backgrounds run parallel to the names by index; the gray one, Durand, Lucas
        // at index 2, is also the only row whose wait clock is visible.
        int[] backgrounds = {R.drawable.greenbutton, R.drawable.greenbutton, R.drawable.graybutton,
                R.drawable.greenbutton, R.drawable.red_button};
        assertEquals(names.length, list.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], name(row(list, i)));
            assertEquals(names[i], backgrounds[i], background(row(list, i)));
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row(list, i).findViewById(R.id.waitClock).getVisibility());
        }

        // Émile leaves: the main screen fetches the news, and the list follows the next update
        setStatesOnServer("absent", "11;");
        app.sendBroadcast(new Intent("com.torderia.torderia.updateData").setPackage(app.getPackageName()));
        // Child 11 is Émile; setting him absent shows up in the stored presence file as status 1.
        idleUntil(() -> read("child-presence.json").contains("{\"child\":11,\"status\":1"));
        app.sendBroadcast(new Intent("com.torderia.torderia.updateData").setPackage(app.getPackageName()));
        // Row 0 is Émile, so his row taking red_button, the background Roux, Adam already had,
        // shows the list reloaded.
        idleUntil(() -> background(row(list, 0)) == R.drawable.red_button);
    }

    @Test
    public void studentPhotosAreFetchedOnceAndShownRound() throws Exception {
        mainScreen();
        ListView list = Robolectric.buildActivity(StudentPresent.class).setup().get().findViewById(R.id.list);
        // The cached file and the stub photo are both read as UTF-8 strings, so the wait ends only
        // when the downloaded bytes match the stub file.
        String photo = new String(Files.readAllBytes(Paths.get("stubs/server/photos/child-11.png")), StandardCharsets.UTF_8);
        idleUntil(() -> read("child-11.png").equals(photo));
        ImageView emile = row(list, 1).findViewById(R.id.studentPhoto);
        assertEquals(View.VISIBLE, emile.getVisibility());
        assertTrue(emile.getDrawable() instanceof RoundImage);
        // Row 1 is Émile, child 11, whose round drawable reports an intrinsic width of 40.
        assertEquals(40, emile.getDrawable().getIntrinsicWidth());
        // Zoé has no photo: the placeholder, round too
        assertTrue(((ImageView) row(list, 0).findViewById(R.id.studentPhoto)).getDrawable() instanceof RoundImage);
        // A child with no photo leaves no file named "null" behind.
        assertFalse(file("null").exists());

        // Turning use_photo off in the stored profile and building the screen again hides the
        // photo view entirely rather than showing a placeholder.
        Files.write(file("profile.json").toPath(), read("profile.json").replace("\"use_photo\":true", "\"use_photo\":false").getBytes());
        list = Robolectric.buildActivity(StudentPresent.class).setup().get().findViewById(R.id.list);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.studentPhoto).getVisibility());
    }

    @Test
    public void presenceListsShowNobodyWithoutThePresenceFile() throws Exception {
        mainScreen();
        file("child-presence.json").delete();
        StudentPresent present = Robolectric.buildActivity(StudentPresent.class).setup().get();
        // Without the presence file the counts fall to zero: OK shows 0 and the attendance button
        // shows 0 of 0.
        assertEquals(0, ((ListView) present.findViewById(R.id.list)).getCount());
        assertEquals("OK (0)", ((Button) present.findViewById(R.id.btnOk)).getText().toString());
        StudentPresence attendance = Robolectric.buildActivity(StudentPresence.class).setup().get();
        assertEquals(0, ((ListView) attendance.findViewById(R.id.list)).getCount());
        assertEquals("Send (0/0)", ((Button) attendance.findViewById(R.id.btnOk)).getText().toString());
    }
}
