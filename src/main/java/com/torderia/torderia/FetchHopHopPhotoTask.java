/*
 * Background task that downloads a photo by an id, writes it to local image storage and then shows
 * it rounded in an ImageView. doInBackground takes the id at args[0] and the local filename at
 * args[1]. It returns the filename only when the server answers 200 and the file is written, and
 * null otherwise. onPostExecute then loads the saved file into the view, if it still exists, and
 * sends the updateData broadcast through the application context.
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

class FetchHopHopPhotoTask extends AsyncTask<String, Integer, String> {
    /**
     * A weak reference lets the view be collected if its screen goes away while the download runs.
     */
    private final WeakReference<ImageView> imageViewReference;
    private Activity activity;

    public FetchHopHopPhotoTask(Activity act, ImageView iv) {
        activity = act;
        imageViewReference = new WeakReference<ImageView>(iv);
    }

    protected String doInBackground(String... args) {
        String filename = args[1];
        String hophopid = args[0];
        try {
            Response resp = Server.get_hophop_photo(activity, hophopid);
            // A null filename fails here even when the server returned 200, so nothing is written.
            if (resp.code() == 200 && filename != null) {
                try (FileOutputStream out = new FileOutputStream(Util.imgpath(activity, filename))) {
                    out.write(resp.body().bytes());
                } catch (NullPointerException e) {
                    return null;
                }

                return filename;
            } else {
                // Closing the unused response releases its connection.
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
                // The cast assumes setImageURI produced a BitmapDrawable.
                Bitmap im = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                imageView.setImageDrawable(new RoundImage(im));
                Intent i = new Intent("com.torderia.torderia.updateData");
                MyApplication.getAppContext().sendBroadcast(i);
                Log.d("FetchPhotoTask", "Image Received");
            }
        }
    }

}
