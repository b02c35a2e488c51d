package com.torderia.torderia;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatManagerService extends Service {

    private static final String TAG = "ChatManager";
    FirebaseFirestore db = null;
    private FirebaseUser user;
    private Context mContext;
    private MediaPlayer mMediaPlayerMessageSent;
    private MediaPlayer mMediaPlayerMessageReceived;


    public static ArrayList<Message> allMessages = new ArrayList<>();
    public static ArrayList<Message> filterMessages = new ArrayList<>();
    public static ArrayList<Message> unreadMessages = new ArrayList<>();
    private static String chatPassword = "CHAT_PASSWORD";

    // The FSTORE collection name
    private final String FSTORE_COLLECTION_NAME = "Center";
    private String centerID = "";
    private String userID = "";
    private String userName = "";
    private String toID = "";
    private String toName = "";
    private JSONObject profile;
    private Date lastDataSaved = new Date();
    private boolean isRunning = false;
    private Boolean firstLoadCompleted = false;
    private Boolean filterMessage = true;


    private FirebaseAuth mAuth;
    private ListenerRegistration listenerUser = null;
    private ListenerRegistration listenerMain = null;
    private Boolean bListenerUser = false;
    private Boolean bListenerMain = false;

    private BroadcastReceiver postNewMessageBroadcast = null;
    private BroadcastReceiver readANewMessageBroadcast = null;

    // --- Binder class ---

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        ChatManagerService getService() {
            return ChatManagerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    // --- Binding Callbacks ---
    @Override
    public IBinder onBind(Intent intent) {

        Log.i(TAG, "in onBind()");
        mChangingConfiguration = false;

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    private boolean mChangingConfiguration = false;

    @Override
    public void onDestroy() {
        // Stops what startManager started.
        if (listenerUser != null) {
            listenerUser.remove();
        }
        if (listenerMain != null) {
            listenerMain.remove();
        }
        if (null != postNewMessageBroadcast) {
            unregisterReceiver(postNewMessageBroadcast);
        }
        if (null != readANewMessageBroadcast) {
            unregisterReceiver(readANewMessageBroadcast);
        }
        if (mMediaPlayerMessageSent != null) {
            mMediaPlayerMessageSent.release();
        }
        if (mMediaPlayerMessageReceived != null) {
            mMediaPlayerMessageReceived.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service, changingstat = " + mChangingConfiguration);
        try {
            if (!mChangingConfiguration) {
                Log.i(TAG, "Starting foreground service");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    File jsonpath(String name) {
        return new File(getFilesDir(), name + ".json");
    }

    public int getNbUnReadMessages() {
        SharedPreferences settings = Util.settings(this);
        return settings.getInt("nbUnReadMessages", 0);
    }

    public ArrayList<Message> getAllMessages() {
        SharedPreferences.Editor editor = Util.settings(this).edit();
        editor.putInt("nbUnReadMessages", 0);
        editor.commit();
        if(filterMessage){
            unreadMessages = (ArrayList<Message>) filterMessages.clone();
        }
        else {
            unreadMessages = (ArrayList<Message>) allMessages.clone();
        }


        return (ArrayList<Message>) unreadMessages.clone();
    }

    public void startManager(String email) {
        firstLoadCompleted = false;

        //Firebase Chat
        db = FirebaseFirestore.getInstance();

        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        db.setFirestoreSettings(settings);
        mAuth = FirebaseAuth.getInstance();
        allMessages = new ArrayList<Message>();

        try {
            // Load profile ---
            String profile_content = FileUtils.readFileToString(jsonpath("profile"), "UTF-8");
            profile = new JSONObject(profile_content);
            centerID = String.valueOf(profile.getInt("center"));
            userID = profile.getString("email");
            userName = profile.getString("chat_group_name");
            toID = profile.getString("chat_center_email");
            toName = "Acceuil";
        } catch (JSONException | IOException e) {
            // Without the profile's center and ids there is no thread to read or post to.
            e.printStackTrace();
            return;
        }

        if (!isRunning) {
            signIn(email, chatPassword);
        }
        //Reset the number of new messages
        SharedPreferences.Editor editor = Util.settings(this).edit();
        editor.putInt("nbUnReadMessages", 0);
        editor.commit();

        //Load the notification voice of a sent message
        if (mMediaPlayerMessageSent != null) {
            mMediaPlayerMessageSent.release();
        }
        mMediaPlayerMessageSent = MediaPlayer.create(this, R.raw.msg_sent);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED | AudioAttributes.FLAG_SECURE)
                .build();

        mMediaPlayerMessageSent.setAudioAttributes(audioAttributes);
        mMediaPlayerMessageSent.setLooping(false);
        mMediaPlayerMessageSent.setVolume(1, 1);

        //Load the notification voice of a receive message
        if (mMediaPlayerMessageReceived != null) {
            mMediaPlayerMessageReceived.release();
        }
        mMediaPlayerMessageReceived = MediaPlayer.create(this, R.raw.msg_received);
        AudioAttributes audioAttributesReceived = new AudioAttributes.Builder()
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED | AudioAttributes.FLAG_SECURE)
                .build();

        mMediaPlayerMessageReceived.setAudioAttributes(audioAttributesReceived);
        mMediaPlayerMessageReceived.setLooping(false);
        mMediaPlayerMessageReceived.setVolume(1, 1);

        //Start Receive for Post a New message
        startReceiverForMessage();
        //Start Receive for Read all messages
        startReceiverForReadAllMessages();
    }

    private void startReceiverForMessage() {
        if (null != postNewMessageBroadcast) {
            unregisterReceiver(postNewMessageBroadcast);
            postNewMessageBroadcast = null;
        }

        if (postNewMessageBroadcast == null) {
            IntentFilter filter = new IntentFilter("com.torderia.torderia.postNewMesssage");
            postNewMessageBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String mtext = intent.getStringExtra("PostMsgData");

                    Message msg = new Message(userID, userName, mtext, toID, toName);
                    postMessage(msg);

                    Log.v(TAG, "Post New Message");
                }
            };
            try {
                // Receiver Protector
                registerAppReceiver(postNewMessageBroadcast, filter);
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            }
        }
    }

    private void startReceiverForReadAllMessages() {
        if (null != readANewMessageBroadcast) {
            unregisterReceiver(readANewMessageBroadcast);
            readANewMessageBroadcast = null;
        }

        if (readANewMessageBroadcast == null) {
            IntentFilter filter = new IntentFilter("com.torderia.torderia.ReadAllMesssages");
            readANewMessageBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    SharedPreferences.Editor editor = Util.settings(context).edit();
                    editor.putInt("nbUnReadMessages", 0);
                    editor.commit();
                }
            };
            try {
                // Receiver Protector
                registerAppReceiver(readANewMessageBroadcast, filter);
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }



    private void createAccount(final String email, final String password) {
        Log.d(TAG, "createAccount:" + email);

        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithEmail:success");
                            user = mAuth.getCurrentUser();
                            loadMessages();

                        } else {
                            Log.w(TAG, "signInWithEmail:failure", task.getException());
                            Toast.makeText(MyApplication.getAppContext(), "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void signIn(final String email, final String password) {
        Log.d(TAG, "signIn:" + email);
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithEmail:success");
                            loadMessages();

                        } else {
                            createAccount(email, password);
                        }
                    }
                });
    }

    private void signOut() {
        mAuth.signOut();
    }

    private void loadMessages() {

        SharedPreferences settings = Util.settings(this);
        Gson gson = new Gson();
        String json = settings.getString("MessageData", "");
        String json_userID = settings.getString("MessagesUserID", "");
        long last_time_save = settings.getLong("MessagesSaved", 0);


        //Verify if the data are for the same user and get the saved message only if it's the saved user
        if (json_userID.equals(userID) && !json.equals("")) {
            Message[] retrievedList = gson.fromJson(json, Message[].class);
            for (int i = 0; i < retrievedList.length; i++) {
                Message m = retrievedList[i];
                allMessages.add(m);
            }
            lastDataSaved = new Date(last_time_save);
        } else {


            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -2);
            lastDataSaved = c.getTime();

        }
        updateFilterMessage();
        getLastMessages();

    }

    private void saveMessages() {
        SharedPreferences settings = Util.settings(this);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String json = gson.toJson(allMessages);
        lastDataSaved = new Date();
        editor.putString("MessageData", json);
        editor.putString("MessagesUserID", userID);
        editor.putLong("MessagesSaved", lastDataSaved.getTime());
        editor.commit();

        //Start the Listener from the last date save
        if (!bListenerUser) {
            bListenerUser = true;
            startDocumentChangeToUser();
        }

        if (!bListenerMain) {
            bListenerMain = true;
            startDocumentChangeFromMain();
        }

        Log.d(TAG, "Last Saved = " + lastDataSaved);

    }


    private void getLastMessages() {

        CollectionReference messages = db.collection(Constant.collectionName + "/" + centerID + "/threads/");
        double doubleDate = lastDataSaved.getTime();
        doubleDate /= 1000;
        messages.whereGreaterThan(Constant.dateField, doubleDate).whereIn(Constant.toID, Arrays.asList(userID, toID))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            final ArrayList<Message> messages = new ArrayList<>();
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                String senderID = document.getString(Constant.senderID);
                                String senderName = document.getString(Constant.senderName);
                                String toID = document.getString(Constant.toID);
                                String toName = document.getString(Constant.toName);
                                String text = document.getString(Constant.bodyField);
                                Double date = document.getDouble(Constant.dateField);
                                String messageID = document.getString(Constant.messageID);
                                Message msg = new Message(senderID, senderName, text, toID, toName, date, messageID);

                                messages.add(msg);

                            }

                            if (!messages.isEmpty()) {
                                //Order the list
                                Collections.sort(messages, new Comparator<Message>() {
                                    @Override
                                    public int compare(final Message object1, final Message object2) {
                                        return object1.getCreatedAt().compareTo(object2.getCreatedAt());
                                    }
                                });

                                for (final Message msg : messages) {
                                    validateMessage(msg);
                                }

                            }

                            saveMessages();

                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }
                        // Only messages that arrive after this first fetch play the sound.
                        firstLoadCompleted = true;
                    }
                });
    }

    private void validateMessage(Message newMsg) {

        boolean getMessage = true;
        for (final Message msg : allMessages) {
            if (msg.getMessageID().equals(newMsg.getMessageID())) {
                getMessage = false;
                break;
            }
        }
        if (getMessage) {

            addNewMessage(newMsg);
        }
    }

    private void addNewMessage(Message msg) {

        allMessages.add(msg);
        if (updateFilterMessage()) {

            //Update the number of new message
            int iNbUnReadMessage = Util.settings(this).getInt("nbUnReadMessages", 0);
            iNbUnReadMessage++;
            SharedPreferences.Editor editor = Util.settings(this).edit();
            editor.putInt("nbUnReadMessages", iNbUnReadMessage);
            editor.commit();

            //Play the sound Bing is the load is complete and the message is not send by the sender Phone
            if (firstLoadCompleted && !msg.getId().equals(userID)) {
                mMediaPlayerMessageReceived.setVolume(100, 100);
                mMediaPlayerMessageReceived.start();
            }


            Intent gotNewIntent = new Intent("com.torderia.torderia.gotNewMesssage");
            Gson gson = new Gson();
            gotNewIntent.putExtra("MsgData", gson.toJson(msg));
            gotNewIntent.putExtra("nbUnerad", iNbUnReadMessage);

            sendBroadcast(gotNewIntent);
        }


    }

    private Boolean updateFilterMessage() {
        int size = filterMessages.size();
        if (!filterMessage) {
            filterMessages = (ArrayList<Message>) allMessages.clone();
        } else {


            ArrayList<Message> clone = new ArrayList<Message>();
            for (final Message msg : allMessages) {
                if (msg.getId().equals(toID) && msg.getToID().equals(toID)){
                    clone.add(msg);
                }
                else if (msg.getId().equals(userID) && msg.getToID().equals(toID) ||
                        msg.getId().equals(toID) && msg.getToID().equals(userID)) {
                    clone.add(msg);
                }


            }


            filterMessages = (ArrayList<Message>) clone.clone();

        }
        if (size != filterMessages.size()){
            return true;
        }else {
            return false;
        }
    }

    private void postMessage(final Message message) {

        CollectionReference reference = db.collection(Constant.collectionName + "/" + centerID + "/threads/");

        Map<String, Object> data = new HashMap<>();

        data.put(Constant.senderID, message.getSenderID());
        data.put(Constant.senderName, message.getSenderName());
        data.put(Constant.toID, message.getToID());
        data.put(Constant.toName, message.getToName());
        data.put(Constant.bodyField, message.getText());
        data.put(Constant.dateField, message.getDate());
        data.put(Constant.messageID, message.getMessageID());
        reference.add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        validateMessage(message);
                        saveMessages();

                        mMediaPlayerMessageSent.setVolume(100, 100);
                        mMediaPlayerMessageSent.start();

                        Log.d(TAG, "DocumentSnapshot written with ID: " + documentReference.getId());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error adding document", e);
                    }
                });
    }

    private void startDocumentChangeToUser() {

        CollectionReference reference = db.collection(Constant.collectionName + "/" + centerID + "/threads/");
        double doubleDate = lastDataSaved.getTime();
        doubleDate /= 1000;
        listenerUser = reference.whereGreaterThan(Constant.dateField, doubleDate).whereEqualTo(Constant.toID, userID)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }

                        final ArrayList<Message> messages = new ArrayList<>();
                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:

                                    String senderID = dc.getDocument().getString(Constant.senderID);
                                    String senderName = dc.getDocument().getString(Constant.senderName);
                                    String toID = dc.getDocument().getString(Constant.toID);
                                    String toName = dc.getDocument().getString(Constant.toName);
                                    String text = dc.getDocument().getString(Constant.bodyField);
                                    Double date = dc.getDocument().getDouble(Constant.dateField);
                                    String messageID = dc.getDocument().getString(Constant.messageID);
                                    Message msg = new Message(senderID, senderName, text, toID, toName, date, messageID);

                                    messages.add(msg);
                                    break;

                                case MODIFIED:

                                    break;
                                case REMOVED:

                                    break;
                            }
                        }

                        if (!messages.isEmpty()) {
                            //Order the list
                            Collections.sort(messages, new Comparator<Message>() {
                                @Override
                                public int compare(final Message object1, final Message object2) {
                                    return object1.getCreatedAt().compareTo(object2.getCreatedAt());
                                }
                            });

                            for (final Message msg : messages) {
                                validateMessage(msg);
                            }

                        }
                        saveMessages();
                    }
                });


    }

    private void startDocumentChangeFromMain() {

        CollectionReference reference = db.collection(Constant.collectionName + "/" + centerID + "/threads/");
        double doubleDate = lastDataSaved.getTime();
        doubleDate /= 1000;

        Log.d(TAG, "Data From Main, date" + Constant.dateField + " toID:" + Constant.toID + " = " + userID);
        listenerMain = reference.whereGreaterThan(Constant.dateField, doubleDate).whereEqualTo(Constant.senderID, toID)
                .whereEqualTo(Constant.toID, toID)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }

                        final ArrayList<Message> messages = new ArrayList<>();
                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                            switch (dc.getType()) {

                                case ADDED:

                                    String senderID = dc.getDocument().getString(Constant.senderID);
                                    String senderName = dc.getDocument().getString(Constant.senderName);
                                    String toID = dc.getDocument().getString(Constant.toID);
                                    String toName = dc.getDocument().getString(Constant.toName);
                                    String text = dc.getDocument().getString(Constant.bodyField);
                                    Double date = dc.getDocument().getDouble(Constant.dateField);
                                    String messageID = dc.getDocument().getString(Constant.messageID);
                                    Message msg = new Message(senderID, senderName, text, toID, toName, date, messageID);

                                    messages.add(msg);
                                    break;

                                case MODIFIED:

                                    break;
                                case REMOVED:

                                    break;
                            }
                        }

                        if (!messages.isEmpty()) {
                            //Order the list
                            Collections.sort(messages, new Comparator<Message>() {
                                @Override
                                public int compare(final Message object1, final Message object2) {
                                    return object1.getCreatedAt().compareTo(object2.getCreatedAt());
                                }
                            });

                            for (final Message msg : messages) {
                                validateMessage(msg);
                            }

                        }
                        saveMessages();
                    }
                });


    }

}
