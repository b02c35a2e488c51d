/*
 * Checks the chat between the operator and the centre. Messages stored in Firestore under
 * center/<id>/threads are picked up by ChatManagerService, counted as unread, shown in
 * ChatActivity and sent from it. The service keeps only this operator's thread plus the centre's
 * messages to itself, drops duplicates and old messages, saves what it loaded under the
 * MessagesSaved setting, and stops both listening and posting once destroyed.
 */
package com.torderia.torderia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ChatTest extends AppCase {
    static final String CENTER = "center@daycare.example";

    @Before
    public void newProcess() {
        // filterMessages is static and outlives a single test, so each test resets it to empty, as
        // a new process would start.
        ChatManagerService.filterMessages = new ArrayList<>();
    }

    /**
     * Writes one message document into the centre's threads; the sender name follows from the
     * sender, and date is in seconds.
     */
    static void post(String center, String from, String to, String text, double date, String id) {
        Map<String, Object> message = new HashMap<>();
        message.put("senderID", from);
        message.put("senderName", from.equals(CENTER) ? "Accueil" : "Sunflowers");
        message.put("toID", to);
        message.put("toName", "Acceuil");
        message.put("body", text);
        message.put("date", date);
        message.put("messageID", id);
        FirebaseFirestore.getInstance().collection("center/" + center + "/threads/").add(message);
    }

    /**
     * Writes the profile the service reads: the centre number unquoted, the operator's email and
     * the centre's chat email.
     */
    void profile(String center, String email) throws IOException {
        try (FileWriter profile = new FileWriter(file("profile.json"))) {
            profile.write("{\"center\": " + center + ", \"email\": \"" + email + "\", \"chat_group_name\": \"Sunflowers\","
                    + " \"chat_center_email\": \"" + CENTER + "\"}");
        }
    }

    /**
     * Seconds since the epoch, with a fraction, to match the date field of posted messages.
     */
    static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            texts.add(message.getText());
        }
        return texts;
    }

    @Test
    public void loadsSendsReceivesCountsAndClosesAfterAMinute() throws Exception {
        post("3", CENTER, CENTER, "Welcome all", now() - 120, "m1");
        post("3", CENTER, EMAIL, "Call Zoé's father", now() - 60, "m2");
        OperatorActivity main = mainScreen();
        // The two messages posted before sign-in must reach the chat button as an unread count.
        idleUntil(() -> ((Button) main.findViewById(R.id.chat)).getText().toString().equals("Chat (2)"));

        main.findViewById(R.id.chat).performClick();
        // Pressing the button sets the stored unread count to zero before the chat screen opens.
        assertEquals(0, Util.settings(app).getInt("nbUnReadMessages", -1));
        ChatActivity chat = next(main, ChatActivity.class);
        MessagesList list = chat.findViewById(R.id.messagesList);
        assertEquals(2, list.getAdapter().getItemCount());

        // The input's first child is its text field and the second its send button. Sending clears
        // the field and adds the message both to the list and to Firestore.
        MessageInput input = chat.findViewById(R.id.input);
        ((EditText) input.getChildAt(0)).setText("On my way");
        input.getChildAt(1).performClick();
        assertEquals("", ((EditText) input.getChildAt(0)).getText().toString());
        idleUntil(() -> list.getAdapter().getItemCount() == 3);
        boolean stored = false;
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("center/3/threads").get().getResult()) {
            stored |= "On my way".equals(document.getString("body")) && EMAIL.equals(document.getString("senderID"))
                    && CENTER.equals(document.getString("toID"));
        }
        assertTrue(stored);

        post("3", CENTER, EMAIL, "Thanks", now(), "m3");
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        // Measure and layout make the list create its row views so they can be read by position.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // newest at the bottom, drawn first in reverse layout: the centre's answer, then our message
        assertEquals("Thanks", ((TextView) list.getChildAt(0).findViewById(R.id.messageText)).getText().toString());
        assertEquals("Accueil", ((TextView) list.getChildAt(0).findViewById(R.id.senderName)).getText().toString());
        // A message of our own is drawn without a sender name view.
        assertNull(list.getChildAt(1).findViewById(R.id.senderName));

        // Waits up to 70 seconds of real time for the screen to close itself after about a minute.
        for (int i = 0; i < 70 && !chat.isFinishing(); i++) {
            Thread.sleep(1000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(chat.isFinishing());
    }

    @Test
    public void keepsOnlyThisThreadAndEachMessageOnce() throws Exception {
        profile("4", EMAIL);
        double now = now();
        // Of seven posts only three belong here: the centre's message to itself, ours to the
        // centre, and the centre's to us counted once. The other room's messages, the repeated id
        // "e" and the message dated three days back are dropped.
        post("4", CENTER, CENTER, "to everyone", now - 50, "a");
        post("4", "other@daycare.example", CENTER, "from another room", now - 40, "b");
        post("4", CENTER, "other@daycare.example", "to another room", now - 30, "c");
        post("4", EMAIL, CENTER, "from us", now - 20, "d");
        post("4", CENTER, EMAIL, "to us", now - 10, "e");
        post("4", CENTER, EMAIL, "to us", now - 10, "e");
        post("4", CENTER, EMAIL, "two days old", now - 3 * 24 * 3600, "f");
        ChatManagerService service = Robolectric.buildService(ChatManagerService.class).create().get();
        service.startManager(EMAIL);
        idleUntil(() -> Util.settings(app).contains("MessagesSaved"));
        // getAllMessages marks everything as read, so the unread count falls from 3 to 0.
        assertEquals(3, service.getNbUnReadMessages());
        assertEquals(List.of("to everyone", "from us", "to us"), texts(service.getAllMessages()));
        assertEquals(0, service.getNbUnReadMessages());
    }

    @Test
    public void opensEmptyWhenGivenNoMessages() {
        // Opens the chat from a screen that has loaded no messages.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ChatActivity.open(login);
        ChatActivity chat = next(login, ChatActivity.class);
        assertEquals(0, ((MessagesList) chat.findViewById(R.id.messagesList)).getAdapter().getItemCount());
    }

    @Test
    public void loadsWithNothingSavedForAProfileWithoutEmail() throws Exception {
        // A profile with an empty email must still let loading finish and save.
        profile("6", "");
        Robolectric.buildService(ChatManagerService.class).create().get().startManager(EMAIL);
        idleUntil(() -> Util.settings(app).contains("MessagesSaved"));
    }

    @Test
    public void stopsListeningAndPostingWhenDestroyed() throws Exception {
        profile("5", EMAIL);
        ServiceController<ChatManagerService> chat = Robolectric.buildService(ChatManagerService.class).create();
        chat.get().startManager(EMAIL);
        idleUntil(() -> Util.settings(app).contains("MessagesSaved"));
        // Destroying the service must detach its Firestore listener and its receiver for post
        // requests.
        chat.destroy();
        post("5", CENTER, EMAIL, "Anyone there?", now(), "g");
        // The broadcast the app uses to ask the service to post a message; after destroy it must
        // post nothing.
        app.sendBroadcast(new Intent("com.torderia.torderia.postNewMesssage").setPackage(app.getPackageName())
                .putExtra("PostMsgData", "Too late"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chat.get().getNbUnReadMessages());
        // Only the document posted after destroy exists, which shows "Too late" was never written.
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("center/5/threads").get().getResult()) {
            assertEquals("Anyone there?", document.getString("body"));
        }
    }
}
