/*
 * Binds incoming chat messages into a custom layout. It styles each bubble in one of two ways,
 * chosen by comparing the message id with its toID. It also forwards avatar taps to an optional
 * listener that arrives through the payload.
 */
package com.torderia.torderia;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingTextMessageViewHolder
		extends MessageHolders.IncomingTextMessageViewHolder<Message> {

	private  TextView textSenderView;

	private View onlineIndicator;

	private LinearLayout bubbleView;
	private TextView textMessageView;

	public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
		super(itemView, payload);
		onlineIndicator = itemView.findViewById(R.id.onlineIndicator);

		bubbleView = itemView.findViewById(R.id.bubble);
		textMessageView = itemView.findViewById(R.id.messageText);

		textSenderView = itemView.findViewById(R.id.senderName);
	}

	public interface OnAvatarClickListener {
		void onAvatarClick();
	}

	@Override
	public void onBind(final Message message) {
		super.onBind(message);

		message.getUser().isOnline();

		// When the id differs from toID, the message gets the normal incoming bubble, black text
		// and the sender's name. When they are equal, it gets the center bubble, white text and
		// the recipient's name.
		if ( !message.getId().equals(message.getToID()) ) {
			bubbleView.setBackgroundResource(R.drawable.shape_incoming_message);
			textMessageView.setTextColor( Color.BLACK );

			textSenderView.setText( message.getSenderName() );
		}
		else {
			bubbleView.setBackgroundResource(R.drawable.shape_incoming_message_center);
			textMessageView.setTextColor( Color.WHITE );

			textSenderView.setText( message.getToName() );
		}

		// The sender label color is set on every bind, so recycled views keep the same gray.
		textSenderView.setTextColor(Color.rgb(64, 64, 64));

		// The payload passed to the constructor must be a Payload or null; any other type makes
		// this cast throw when the view is bound.
		final Payload payload = (Payload) this.payload;
		if (userAvatar != null) {
			userAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				// A tap does nothing when no payload or no listener was given.
				if ( payload != null && payload.avatarClickListener != null ) {
					payload.avatarClickListener.onAvatarClick();
				}
				}
			});
		}
	}

	/**
	 * Carries the avatar tap callback from whoever builds the message list into every incoming
	 * holder.
	 */
	public static class Payload {
		public OnAvatarClickListener avatarClickListener;
	}
}
