package com.torderia.torderia;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.util.Date;
import java.util.UUID;

/**
 * One chat message as stored in Firestore and passed between the service and the chat screen as
 * Gson JSON. getId() is the sender's id, which is what the list compares to choose the bubble.
 */
public class Message implements IMessage {

    private String senderID;
    private String senderName;
    private String text;
    private String toID;
    private String toName;
    /** Seconds since the epoch. */
    private Double date;
    private String messageID;

    /**
     * A new message, dated now and with a new unique id.
     */
    public Message(String senderID, String senderName, String text, String toID, String toName) {
        this(senderID, senderName, text, toID, toName,
                System.currentTimeMillis() / 1000.0, UUID.randomUUID().toString());
    }

    public Message(String senderID, String senderName, String text, String toID, String toName,
                   Double date, String messageID) {
        this.senderID = senderID;
        this.senderName = senderName;
        this.text = text;
        this.toID = toID;
        this.toName = toName;
        this.date = date;
        this.messageID = messageID;
    }

    @Override
    public String getId() {
        return senderID;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public User getUser() {
        return new User(senderID, senderName);
    }

    @Override
    public Date getCreatedAt() {
        return new Date((long) (date * 1000));
    }

    public String getSenderID() {
        return senderID;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getToID() {
        return toID;
    }

    public String getToName() {
        return toName;
    }

    public Double getDate() {
        return date;
    }

    public String getMessageID() {
        return messageID;
    }

    /**
     * The sender as the chat list shows it. There is no presence information, so nobody is online.
     */
    public static class User implements IUser {
        private final String id;
        private final String name;

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAvatar() {
            return null;
        }

        public boolean isOnline() {
            return false;
        }
    }
}
