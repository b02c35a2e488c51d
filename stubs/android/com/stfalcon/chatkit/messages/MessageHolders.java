/*
 * Stand-in for the stfalcon ChatKit library (com.github.stfalcon:chatkit), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Which holder class and item layout show incoming and outgoing text messages. The layouts hold
 * messageText and messageTime, and may hold messageUserAvatar.
 */
public class MessageHolders {

    private Class<? extends BaseMessageViewHolder> incomingHolder;
    private int incomingLayout;
    private Object incomingPayload;
    private Class<? extends BaseMessageViewHolder> outcomingHolder;
    private int outcomingLayout;

    public MessageHolders setIncomingTextConfig(Class<? extends IncomingTextMessageViewHolder> holder,
                                                int layout, Object payload) {
        incomingHolder = holder;
        incomingLayout = layout;
        incomingPayload = payload;
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends OutcomingTextMessageViewHolder> holder,
                                                 int layout) {
        outcomingHolder = holder;
        outcomingLayout = layout;
        return this;
    }

    BaseMessageViewHolder create(ViewGroup parent, boolean outgoing, ImageLoader imageLoader) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(outgoing ? outcomingLayout : incomingLayout, parent, false);
        try {
            // Only a public (View, Object) constructor is looked up, with no fallback to a
            // View-only constructor as in ChatKit, so a holder without that constructor ends in
            // IllegalStateException.
            BaseMessageViewHolder holder = (outgoing ? outcomingHolder : incomingHolder)
                    .getConstructor(View.class, Object.class)
                    .newInstance(view, outgoing ? null : incomingPayload);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + (outgoing ? outcomingHolder : incomingHolder), e);
        }
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected Object payload;
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public abstract void onBind(MESSAGE message);
    }

    /** Text and time of a message, set before the subclass's own onBind. */
    static class TextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView text;
        protected TextView time;

        TextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = itemView.findViewById(R.id.messageText);
            time = itemView.findViewById(R.id.messageTime);
        }

        @Override
        public void onBind(MESSAGE message) {
            text.setText(message.getText());
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        protected ImageView userAvatar;

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            // The loader is called even for a null or empty avatar and the view stays visible,
            // where ChatKit hides the avatar view in that case and skips loading.
            if (userAvatar != null && imageLoader != null) {
                imageLoader.loadImage(userAvatar, message.getUser().getAvatar(), null);
            }
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
