/*
 * Walks the change-password screen, opened from the main menu, through its checks in order:
 * strength first, then the old password, then the confirmation. A final valid change must update
 * both the stored login and the server's operator record.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends AppCase {

    ChangePassword screen;

    /**
     * Fills in the old, new and repeated password, presses the button and returns the toast it
     * raised.
     */
    String submit(String old, String typed, String again) {
        ((EditText) screen.findViewById(R.id.password1)).setText(old);
        ((EditText) screen.findViewById(R.id.password2)).setText(typed);
        ((EditText) screen.findViewById(R.id.password3)).setText(again);
        screen.findViewById(R.id.add).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    int shown(int hint) {
        return screen.findViewById(hint).getVisibility();
    }

    @Test
    public void checksStrengthThenOldPasswordThenConfirmationAndStoresTheNewOne() throws Exception {
        screen = fromMenu(R.id.change_password, ChangePassword.class);

        // untouched, then weak: no capital, no symbol, too short; the hints say what is missing
        screen.findViewById(R.id.add).performClick();
        assertEquals(screen.getString(R.string.update_password_minimum), ShadowToast.getTextOfLatestToast());
        // "abc1" lacks a capital, a symbol and enough length, so those three hints show; it has
        // lower case and a digit, so those hints stay hidden.
        assertEquals(screen.getString(R.string.update_password_minimum), submit("nope", "abc1", "abc1"));
        assertEquals(View.VISIBLE, shown(R.id.has_cap));
        assertEquals(View.VISIBLE, shown(R.id.has_symbol));
        assertEquals(View.VISIBLE, shown(R.id.pwd_range));
        assertEquals(View.GONE, shown(R.id.has_lower));
        assertEquals(View.GONE, shown(R.id.has_number));
        // lower case and digit are hints only: "ABCDE!" is strong enough
        assertEquals(screen.getString(R.string.update_password_old), submit("nope", "ABCDE!", "ABCDE!"));
        assertEquals(View.VISIBLE, shown(R.id.has_lower));
        // The old password is right, but the two new entries differ in their last character.
        assertEquals(screen.getString(R.string.update_password_match), submit(PASSWORD, "ABCDE!", "ABCDE?"));

        assertEquals(screen.getString(R.string.update_password_completed), submitAndWait(PASSWORD, "Acorn#22", "Acorn#22"));
        assertTrue(screen.isFinishing());
        assertEquals("Acorn#22", Util.passwd(app));
        assertEquals("Acorn#22", server().getJSONArray("operators").getJSONObject(0).getString("password"));
    }

    /**
     * Success is only reported once the screen finishes, so this waits for that before reading the
     * toast.
     */
    String submitAndWait(String old, String typed, String again) throws Exception {
        submit(old, typed, again);
        idleUntil(screen::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }
}
