package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PasswordRecoveryTest extends AppCase {

    @Test
    public void checksTheEmailAsksForARecoveryAndGoesBackToSignIn() throws Exception {
        signedIn();
        file("profile.json").createNewFile();
        PasswordRecovery recovery = Robolectric.buildActivity(PasswordRecovery.class).setup().get();
        assertEquals(EMAIL, ((EditText) recovery.findViewById(R.id.email)).getText().toString());

        ((EditText) recovery.findViewById(R.id.email)).setText("not an email");
        recovery.findViewById(R.id.reset).performClick();
        assertEquals(recovery.getString(R.string.password_not_valid_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(recovery.isFinishing());

        ((EditText) recovery.findViewById(R.id.email)).setText("OPERATOR@daycare.example");
        recovery.findViewById(R.id.reset).performClick();
        idleUntil(recovery::isFinishing);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(recovery.getString(R.string.password_recovery_alert_title), shadowOf(alert).getTitle().toString());
        assertEquals("", Util.passwd(app));
        assertFalse(file("profile.json").exists());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(recovery).getNextStartedActivity().getComponent().getClassName());
    }
}
