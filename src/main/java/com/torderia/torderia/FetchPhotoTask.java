/*
 * Background task that fetches a photo from the server and shows it rounded in an ImageView.
 * doInBackground uses args[0] both as the server's photo key and as the local filename under
 * Util.imgpath. It returns that name only after an HTTP 200 response is written to disk, and null
 * on any other status or error. onPostExecute loads the file into the view if it still exists and
 * broadcasts updateData through the activity.
 */
package com.torderia.torderia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import okhttp3.Response;

class FetchPhotoTask extends AsyncTask<String, Integer, String> {
    /**
     * A weak reference means the task does not keep the view alive after its screen closes.
     */
    private final WeakReference<ImageView> imageViewReference;
    private Activity activity;

    public FetchPhotoTask(Activity act, ImageView iv) {
        activity = act;
        imageViewReference = new WeakReference<ImageView>(iv);
    }

    protected String doInBackground(String... args) {
        String filename = args[0];
        try {
            Response resp = Server.get_photo(activity, filename);
            // The filename check comes after get_photo has already been called with that value.
            if (resp.code() == 200 && filename != null) {
                try (FileOutputStream out = new FileOutputStream(Util.imgpath(activity, filename))) {
                    out.write(resp.body().bytes());
                } catch (NullPointerException e) {
                    return null;
                }

                return filename;
            } else {
                // Non-200 responses are closed here so their connection is released.
                resp.close();
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected void onPostExecute(String filename) {

        // a null filename means the download failed
        if (imageViewReference != null && filename != null) {
            ImageView imageView = imageViewReference.get();

            if (imageView != null) {
                imageView.setImageURI(Uri.fromFile(Util.imgpath(activity, filename)));
                // This assumes the image just set from the file is a BitmapDrawable, which
                // RoundImage needs as a Bitmap.
                Bitmap im = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                imageView.setImageDrawable(new RoundImage(im));
                Intent i = new Intent("com.torderia.torderia.updateData");
                // The broadcast is sent only when the image reached a live view, not on every
                // successful download.
                activity.sendBroadcast(i);
                Log.d("FetchPhotoTask", "Image Received");
            }
        }
    }

}
