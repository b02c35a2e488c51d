/*
 * Tests the pickup photo check reached from checkout. The first picker is opened from the checkout
 * list, and accepting or rejecting the photo writes the result onto that picker in the stub
 * server. openFirstPicker keeps the checkout screen so a test can go back to its list afterwards.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public class PhotoCheckTest extends AppCase {

    /**
     * Set by openFirstPicker; read later to see the checkout list empty.
     */
    OperatorCheckoutActivity checkout;

    PhotoValidationActivity openFirstPicker() throws Exception {
        OperatorActivity main = mainScreen();
        main.findViewById(R.id.checkout).performClick();
        checkout = next(main, OperatorCheckoutActivity.class);
        ListView pickers = checkout.findViewById(R.id.list);
        // The picker list loads asynchronously; exactly one picker, Claire Martin, is expected.
        idleUntil(() -> pickers.getCount() == 1);
        assertEquals("Claire Martin", pickers.getItemAtPosition(0));
        // populateItems lays out the rows so that performItemClick can click position 0.
        shadowOf(pickers).populateItems();
        shadowOf(pickers).performItemClick(0);
        PhotoValidationActivity check = next(checkout, PhotoValidationActivity.class);
        assertEquals("Claire Martin", ((TextView) check.findViewById(R.id.picker_name)).getText().toString());
        return check;
    }

    /**
     * The first entry of the stub server's pickers array, the one the accepted or rejected check
     * updates.
     */
    static JSONObject picker41() throws Exception {
        return server().getJSONArray("pickers").getJSONObject(0);
    }

    @Test
    public void acceptingSendsTheCheckAndEmptiesTheList() throws Exception {
        PhotoValidationActivity check = openFirstPicker();
        // the photo comes from the server, round
        idleUntil(() -> file("picker-41.png").exists()
                && ((ImageView) check.findViewById(R.id.picker_photo)).getDrawable() instanceof RoundImage);

        check.findViewById(R.id.btnYes).performClick();
        idleUntil(check::isFinishing);
        assertEquals(1, picker41().getInt("photo_valid"));
        // An accepted photo carries an empty reason, and its time is written with a trailing Z,
        // the UTC form of ISO 8601.
        assertEquals("", picker41().getString("photo_valid_reason"));
        assertEquals("3", picker41().getString("photo_valid_by"));
        assertTrue(picker41().getString("photo_valid_time").endsWith("Z"));
        // Once checked, the picker drops out of the checkout list.
        idleUntil(() -> ((ListView) checkout.findViewById(R.id.list)).getCount() == 0);
    }

    @Test
    public void rejectingAsksForTheReason() throws Exception {
        PhotoValidationActivity check = openFirstPicker();
        check.findViewById(R.id.btnNo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Face not visible");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(check::isFinishing);
        assertEquals(0, picker41().getInt("photo_valid"));
        assertEquals("Face not visible", picker41().getString("photo_valid_reason"));
    }
}
