/*
 * Follows a password recovery started from the sign-in screen. The recovery form is filled from
 * the saved email, and a malformed address only raises the not-valid dialog. An accepted address
 * deletes the stored profile and shows the recovery alert. The screen returns to LoginActivity
 * once that alert is confirmed.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasswordRecoveryTest extends AppCase {

    @Test
    public void checksTheEmailAsksForARecoveryAndGoesBackToSignIn() throws Exception {
        // a failed sign-in left the email and the profile of an earlier one
        Util.settings(app).edit().putString("email", EMAIL).commit();
        file("profile.json").createNewFile();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot).performClick();
        PasswordRecovery recovery = next(login, PasswordRecovery.class);
        // The form starts with the email kept in the settings.
        assertEquals(EMAIL, ((EditText) recovery.findViewById(R.id.email)).getText().toString());

        ((EditText) recovery.findViewById(R.id.email)).setText("not an email");
        recovery.findViewById(R.id.reset).performClick();
        assertEquals(recovery.getString(R.string.password_not_valid_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A rejected address keeps the screen open so it can be corrected.
        assertFalse(recovery.isFinishing());

        ((EditText) recovery.findViewById(R.id.email)).setText("OPERATOR@daycare.example");
        // This address passes the check and the request goes out; its outcome is seen through
        // profile.json being removed.
        recovery.findViewById(R.id.reset).performClick();
        idleUntil(() -> !file("profile.json").exists());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(recovery.getString(R.string.password_recovery_alert_title), shadowOf(alert).getTitle().toString());
        // the answer stays up until its OK
        assertTrue(alert.isShowing());
        assertFalse(recovery.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the OK press finishes the screen and starts LoginActivity.
        idleUntil(recovery::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(recovery).getNextStartedActivity().getComponent().getClassName());
    }
}
