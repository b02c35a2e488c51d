/*
 * Exercises the feedback screen opened from the menu and the post it makes. An empty box closes
 * the screen and sends nothing, while a filled one sends the text followed by a block of device
 * lines and shows the feedback_sent toast. Server.post is also checked on its own, storing a
 * name/value pair under the same feedback key of the stub server.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;

import android.widget.EditText;

import java.util.Collections;

import okhttp3.Response;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends AppCase {

    @Test
    public void emptyBoxClosesWithoutSending() throws Exception {
        Feedback feedback = fromMenu(R.id.feedback_menu, Feedback.class);
        feedback.findViewById(R.id.add).performClick();
        assertTrue(feedback.isFinishing());
        // Nothing reaches the stub server, so its feedback array stays empty.
        assertEquals(0, server().getJSONArray("feedback").length());
    }

    @Test
    public void sendsTheMessageWithTheDeviceLines() throws Exception {
        Feedback feedback = fromMenu(R.id.feedback_menu, Feedback.class);
        ((EditText) feedback.findViewById(R.id.feedback)).setText("The list is slow");
        feedback.findViewById(R.id.add).performClick();
        // Sending finishes the screen asynchronously, so the checks wait for isFinishing before
        // reading the toast and the stub server's feedback array.
        idleUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        JSONArray sent = server().getJSONArray("feedback");
        assertEquals(1, sent.length());
        String message = sent.getJSONObject(0).getString("message");
        // The user's text comes first, then a blank line, a dashed rule and the ANDROID FEEDBACK
        // header; the SDK and app version lines follow further down.
        assertTrue(message, message.startsWith("The list is slow\n\n---------------------\nANDROID FEEDBACK: \n"));
        assertTrue(message, message.contains("SDK: 35\nOPERATOR APP VERSION: 1.56"));
    }

    @Test
    public void theWaitingPostSendsItsPairsAsJson() throws Exception {
        signedIn();
        try (Response sent = Server.post(app, "feedback/", Collections.singletonList(new BasicNameValuePair("message", "Hi")))) {
            // A 201 answer means the stub server created the entry, which is then read back with
            // its message.
            assertEquals(201, sent.code());
        }
        assertEquals("Hi", server().getJSONArray("feedback").getJSONObject(0).getString("message"));
    }
}
