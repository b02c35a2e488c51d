/*
 * Signs in starting from the launcher's activity. A wrong password shows login_failed and keeps
 * nothing. The right one stores the email, password and profile.json and starts OperatorActivity,
 * and a later launch goes straight on to OperatorActivity without the form.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppCase {

    /**
     * Builds the launcher activity with the real launch intent, after checking that this intent
     * points at LoginActivity.
     */
    LoginActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin).performClick();
    }

    @Test
    public void signsInKeepsTheProfileAndSkipsTheFormNextTime() throws Exception {
        LoginActivity login = launch();
        type(login, "Operator@Daycare.example", "wrong");
        // The failure arrives asynchronously as a toast, so the check waits for any toast first.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No password is kept after a failed attempt.
        assertEquals("", Util.passwd(app));

        type(login, "Operator@Daycare.example", PASSWORD);
        idleUntil(login::isFinishing);
        assertEquals(EMAIL, Util.email(app));
        assertEquals(PASSWORD, Util.passwd(app));
        assertTrue(file("profile.json").exists());
        assertEquals(OperatorActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginActivity again = launch();
        // With stored credentials the form finishes at once.
        assertTrue(again.isFinishing());
        assertEquals(OperatorActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
