/*
 * Stand-in for the stfalcon ChatKit library (com.github.stfalcon:chatkit), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/** Loads an image, such as a user's avatar, into a view. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
