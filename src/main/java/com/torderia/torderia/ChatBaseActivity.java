package com.torderia.torderia;

import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

/**
 * What a chat screen shares: the id of this device's user, the list adapter and the loader of
 * avatars. Older messages are all given at once, so there is nothing more to load.
 */
public class ChatBaseActivity extends AppCompatActivity implements MessagesListAdapter.OnLoadMoreListener {

    protected String senderId;
    protected MessagesListAdapter<Message> messagesAdapter;
    protected ImageLoader imageLoader = new ImageLoader() {
        @Override
        public void loadImage(ImageView imageView, String url, Object payload) {
            if (url != null) {
                imageView.setImageURI(Uri.parse(url));
            }
        }
    };

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
    }
}
