/*
 * Binds outgoing chat messages by giving every bubble the outgoing background and a fixed gray
 * time color on each bind.
 */
package com.torderia.torderia;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomOutcomingTextMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<Message> {

	private View onlineIndicator;
    private LinearLayout bubbleView;
	private TextView textMessageTime;

    public CustomOutcomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);

		bubbleView = itemView.findViewById(R.id.bubble);
	}

    @Override
    public void onBind(Message message) {
        super.onBind(message);

		// The background is set on every bind rather than once, so a recycled view always shows
		// the outgoing shape.
		bubbleView.setBackgroundResource( R.drawable.shape_outcoming_message );

		// time is the timestamp view from the library's base holder, recolored after the base bind
		// sets its text.
		time.setTextColor(Color.rgb(151, 151, 151));
	}
}
