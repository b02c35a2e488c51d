/*
 * Checks the connection screen. Each row ends as "OK" on a green background or as error text on
 * red. The WIFI, API and host rows succeed here, while the public-site and IP rows fail. Rows must
 * be written from the main thread.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CheckInternetTest extends AppCase {

    CheckInternetActivity screen;

    /**
     * Text of one status row.
     */
    String row(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Background colour of a row, which the screen sets as a ColorDrawable.
     */
    int colour(int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void eachRowSaysOkOrError() throws Exception {
        screen = fromMenu(R.id.check_internet, CheckInternetActivity.class);
        // Waits until the host-plus row reads OK and the IP row has left its please-wait text,
        // then checks the rest.
        idleUntil(() -> row(R.id.textViewHopHopPlus).equals("OK") && !row(R.id.textViewIP).equals(screen.getString(R.string.please_wait)));
        assertEquals("OK", row(R.id.textViewWIFI));
        assertEquals("OK", row(R.id.textViewAWS));
        assertEquals("OK", row(R.id.textViewHopHop));
        assertEquals(Color.parseColor("#22A55D"), colour(R.id.textViewAWS));
        // no route from here to the public sites
        assertEquals(screen.getString(R.string.internet_status_error), row(R.id.textViewGoogle));
        assertEquals(Color.RED, colour(R.id.textViewGoogle));
        assertEquals(screen.getString(R.string.internet_status_error), row(R.id.textViewIP));
        screen.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setsItsRowsOnTheUiThread() throws Exception {
        // The screen is only created here, so the watcher is attached before start and resume
        // begin the checks.
        ActivityController<CheckInternetActivity> controller = Robolectric.buildActivity(CheckInternetActivity.class).create();
        screen = controller.get();
        Thread[] writer = new Thread[1];
        ((TextView) screen.findViewById(R.id.textViewWIFI)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records which thread changed the text.
                writer[0] = Thread.currentThread();
            }
            public void afterTextChanged(Editable s) {}
        });
        controller.start().resume();
        idleUntil(() -> row(R.id.textViewWIFI).equals("OK"));
        // The WIFI result must have been set on the main looper's thread, not on a worker.
        assertSame(Looper.getMainLooper().getThread(), writer[0]);
    }
}
