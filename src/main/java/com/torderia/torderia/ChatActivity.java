/*
 * Shows a chat conversation and exchanges messages with the rest of the app only through
 * package-scoped broadcasts. onResume rebuilds the list from the "AllData" JSON extra, broadcasts
 * that all messages are read, registers a receiver for "gotNewMesssage" that inserts each incoming
 * message, and starts a one-minute timer that closes the screen. Each message that arrives
 * restarts that timer. onPause broadcasts read-all again and removes both the receiver and the
 * timer. Typed text leaves as a "postNewMesssage" broadcast and is not added to the list here; it
 * relies on the inherited senderId, messagesAdapter and imageLoader.
 */
package com.torderia.torderia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChatActivity extends ChatBaseActivity 
    implements MessagesListAdapter.OnMessageLongClickListener<Message>, 
        MessageInput.InputListener, 
        MessageInput.AttachmentsListener {

    private static final String TAG = "ChatActivity";
    /**
     * Non-null exactly while registered; onResume checks it to avoid registering twice, and
     * onPause resets it.
     */
    private BroadcastReceiver receivedMessages = null;
    private ChatManagerService chatManagerService = null;
    
    private FirebaseUser user = null;
    private String email = "";
    private String userDisplayName = "Alex";
    private String centerEmail = "center@daycare.example";
    private String centerDisplayName = "Acceuil";
    private MessagesList messagesList;
    
    public static void open(Context context) {
        context.startActivity(new Intent(context, ChatActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_layout);
        
        // The stored email becomes the adapter's sender id, so messages carrying this id are drawn
        // with the outgoing layout.
        email = Util.settings(this).getString("email", "");
        senderId = email;
       
        messagesList = findViewById(R.id.messagesList);
        // Must run before onResume, which fills the adapter this creates.
        initAdapter();

        MessageInput input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setAttachmentsListener(this);
    }

    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // All messages are passed as a JSON array in the intent; open() passes none, which is an
        // empty list.
        String allMsgData = getIntent().getStringExtra("AllData");
        
        Gson gson = new Gson();
        // Gson parses a JSON array into Message objects; a null extra becomes "[]", which gives a
        // zero-length array and an empty list.
        Message[] JSonMessages = gson.fromJson(allMsgData == null ? "[]" : allMsgData,Message[].class);
        
        ArrayList<Message> messages = new ArrayList<Message>();
		for (int i = 0; i  < JSonMessages.length ; i++) {
            messages.add(JSonMessages[i]);
        }
        // Replace the current content
        messagesAdapter.clear();
        messagesAdapter.addToEnd(messages, true);
        // Mark all messages as read.
        sendBroadcast(new Intent("com.torderia.torderia.ReadAllMesssages").setPackage(getPackageName()));
        
        // Not registered yet: start receiving new messages.
        if (receivedMessages==null){
        
            IntentFilter intentFilter = new IntentFilter("com.torderia.torderia.gotNewMesssage");
            // A fresh receiver is created for each registration; onPause drops it.
            receivedMessages = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                String MessageFromServer = intent.getStringExtra("MsgData");
                
                Gson gson_m = new Gson();
                Message message = gson_m.fromJson(MessageFromServer,Message.class);
                // Inserts the message at the adapter's start and scrolls to it.
                messagesAdapter.addToStart(message, true);
                
                // Restart the auto-close timer.
                initTimerToReturn();
                Log.v(TAG, "Got New Message");
                }
            };
            try {
                // Not exported, so broadcasts from other apps are not delivered to this receiver.
                ContextCompat.registerReceiver(this, receivedMessages, intentFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        
        initTimerToReturn();
    }
    
    
    /**
     * Both are replaced on each restart and cancelled in onPause.
     */
    private Timer _timerReturn = null;
    private TimerTask _timerReturnTask = null;
    
    private void initTimerToReturn() {
        // Stop the current run if any.
        if(_timerReturnTask != null) {
            _timerReturnTask.cancel();
        }
        if(_timerReturn != null) {
            _timerReturn.cancel();
        }
        _timerReturn = new Timer();
        _timerReturnTask = new TimerTask() {
            @Override
            public void run() {
                // The task fires on the Timer's background thread, so finish is posted to the UI
                // thread.
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(_timerReturnTask != null) {
                            _timerReturnTask.cancel();
                        }
                        if(_timerReturn != null) {
                            _timerReturn.cancel();
                        }
                        
                        Log.d(TAG,"Return to Main Interface ");
                        
                        ChatActivity.this.finish();
                    }
                });
            }
        };
        
        // Autoclose screen after one minute.
        _timerReturn.schedule(_timerReturnTask, 60000);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Marking messages read again on leaving covers messages that arrived while the screen was
        // open.
        sendBroadcast(new Intent("com.torderia.torderia.ReadAllMesssages").setPackage(getPackageName()));
        // Stop listening for new messages.
        if(receivedMessages != null) {
            // Stops delivery while paused; setting the field to null lets the next onResume
            // register again.
            unregisterReceiver(receivedMessages);
            receivedMessages = null;
        }
        
        // Without this, the countdown could finish the activity while it is in the background.
        if(_timerReturnTask != null) {
            _timerReturnTask.cancel();
        }
        if(_timerReturn != null) {
            _timerReturn.cancel();
        }
    }
    
    
    @Override
    public boolean onSubmit(CharSequence input) {
        Intent postNewMessage = new Intent("com.torderia.torderia.postNewMesssage");
        postNewMessage.setPackage(getPackageName());
        postNewMessage.putExtra("PostMsgData",input.toString());
        sendBroadcast(postNewMessage);
        return true;
    }

    @Override
    public void onAddAttachments() {
    }
    
    /**
     * Incoming and outgoing text use custom view holders; the adapter tells them apart by
     * comparing each message's sender with senderId.
     */
    private void initAdapter() {
       // We can pass any data to ViewHolder with payload
        CustomIncomingTextMessageViewHolder.Payload payload = new CustomIncomingTextMessageViewHolder.Payload();
       // For example click listener
        payload.avatarClickListener = new CustomIncomingTextMessageViewHolder.OnAvatarClickListener() {
          @Override
          public void onAvatarClick() {
              Toast.makeText(ChatActivity.this,
                      "Text message avatar clicked", Toast.LENGTH_SHORT).show();
                  }
        };

        MessageHolders holdersConfig = new MessageHolders().setIncomingTextConfig(
                    CustomIncomingTextMessageViewHolder.class,
                    R.layout.item_custom_incoming_text_message,
                    payload)
                        .setOutcomingTextConfig(
                                CustomOutcomingTextMessageViewHolder.class,
                                R.layout.item_custom_outcoming_text_message);

        messagesAdapter = new MessagesListAdapter<>(senderId, holdersConfig, imageLoader);
        messagesAdapter.setOnMessageLongClickListener(this);
        messagesAdapter.setLoadMoreListener(this);
        messagesList.setAdapter(messagesAdapter);
    
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_actions_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        /**
         * Close button in header
         */
        if(item.getItemId() == R.id.action_close) {
            finish();
        }
        return true;
    }
    
    @Override
    public void onMessageLongClick(Message message) {
    }
}
