/*
 * Covers the terms screen that the main screen starts. Agreeing thanks the user and records
 * tc_agree and tc_time on the first operator in the stub server. Disagreeing clears the stored
 * email and password, so the main screen sends the user back to sign-in.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TermsTest extends AppCase {

    @Test
    public void mainScreenAsksForTheTermsAndAgreeingIsSent() throws Exception {
        ConfirmTCActivity terms = next(mainScreen(), ConfirmTCActivity.class);
        terms.findViewById(R.id.agree).performClick();
        // Agreeing is posted asynchronously, hence the wait.
        idleUntil(terms::isFinishing);
        assertEquals(terms.getString(R.string.tc_thank_you), ShadowToast.getTextOfLatestToast());
        assertTrue(server().getJSONArray("operators").getJSONObject(0).getBoolean("tc_agree"));
        assertFalse(server().getJSONArray("operators").getJSONObject(0).isNull("tc_time"));
    }

    @Test
    public void disagreeingSignsOut() throws Exception {
        OperatorActivity main = mainScreen();
        ConfirmTCActivity terms = next(main, ConfirmTCActivity.class);
        terms.findViewById(R.id.disagree).performClick();
        // Disagreeing finishes at once, without waiting for the server.
        assertTrue(terms.isFinishing());
        assertEquals("", Util.email(app));
        assertEquals("", Util.passwd(app));

        // back on the main screen
        OperatorActivity back = Robolectric.buildActivity(OperatorActivity.class).setup().get();
        // With the credentials gone, the main screen finishes and starts LoginActivity.
        assertTrue(back.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }
}
