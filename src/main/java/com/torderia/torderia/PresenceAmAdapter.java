/*
 * Fills each row of a student presence list from its PresenceAmDataModel record. getView reuses
 * recycled rows through a ViewHolder stored in the view tag. It sets the name, chooses a photo
 * from a local file, a bundled placeholder or a background fetch, rounds the photo, and colours
 * the row by status. onClick reads the clicked view's tag as an Integer list position, so that tag
 * must be set before the adapter is attached as the view's listener.
 */
package com.torderia.torderia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class PresenceAmAdapter extends ArrayAdapter<PresenceAmDataModel> implements View.OnClickListener {
    private ArrayList<PresenceAmDataModel> dataSet;
    Context mContext;
    Activity activity;
    private int lastPosition = -1;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        TextView txtType;
        TextView txtVersion;
        RelativeLayout layout;
        ImageView photo, updating;
    }

    public PresenceAmAdapter(ArrayList<PresenceAmDataModel> data, Context context, Activity act) {
        super(context, R.layout.presence_am_item, data);
        this.dataSet = data;
        this.mContext = context;
        this.activity = act;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        PresenceAmDataModel dataModel = getItem(position);
        switch (v.getId()) {
            case R.id.studentName:
                Snackbar.make(v, "Release date " + dataModel.getStatus(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();
                break;
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        PresenceAmDataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no row can be reused, so one is inflated with attachToRoot
        // false because the list adds it itself.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.presence_am_item, parent, false);
            viewHolder.txtName = convertView.findViewById(R.id.studentName);
            viewHolder.layout = convertView.findViewById(R.id.studentRow);
            viewHolder.updating = convertView.findViewById(R.id.waitClock);
            viewHolder.photo = convertView.findViewById(R.id.studentPhoto);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        lastPosition = position;
        // populate the data into the template view using the data object
        viewHolder.txtName.setText(dataModel.getName());
        // Hidden first so a recycled row does not keep the clock from its previous record; the
        // status branches below show it again when needed.
        viewHolder.updating.setVisibility(View.GONE);
        if(dataModel.usePhoto()) {
            String photo = dataModel.getPhoto ();
            // An empty photo name or the literal text "null" means there is no photo, so the
            // placeholder is shown; the photo must not be null here.
            if(dataModel.getPhoto().equals("") || photo.equals("null")) {
                viewHolder.photo.setImageURI(Uri.parse("android.resource://com.torderia.operator/" + R.drawable
                        .pickup_my_kid_01));
            } else {

                // When no local file exists yet, a fetch task is started with the student id and
                // photo name, and the placeholder shows meanwhile; a later getView shows the file
                // once it exists.
                if(!Util.imgpath(mContext, dataModel.getPhoto()).exists()) {
                    new FetchHopHopPhotoTask(activity, null).execute(String.valueOf(dataModel.getStudentId()),
                            dataModel.getPhoto());
                    viewHolder.photo.setImageURI(Uri.parse("android.resource://com.torderia.operator/" + R
                            .drawable.pickup_my_kid_01));
                } else {
                    viewHolder.photo.setImageURI (Uri.fromFile (Util.imgpath (activity, dataModel.getPhoto())));
                }
            }
            viewHolder.photo.setVisibility(View.VISIBLE);
            // Rounding needs a BitmapDrawable; if the drawable is another type the cast fails, the
            // exception is printed and the unrounded image stays.
            if(viewHolder.photo.getDrawable () != null) {
                try {
                    Bitmap bitmap = ((BitmapDrawable) viewHolder.photo.getDrawable()).getBitmap();
                    RoundImage mRoundImage = new RoundImage(bitmap);
                    viewHolder.photo.setImageDrawable(mRoundImage);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        } else {
            viewHolder.photo.setVisibility(View.GONE);
        }

        // Status 1 gives a green row and status 2 a red row when regID is 0, otherwise gray. The
        // gray row always shows the clock and the others only when dataChange is set. Any other
        // status leaves the background unchanged, so a recycled row keeps the previous record's
        // background.
        if(dataModel.getStatus () == 1) {
            viewHolder.layout.setBackgroundResource(R.drawable.greenbutton);
            if(dataModel.dataChange) {
                viewHolder.updating.setVisibility(View.VISIBLE);
            }
        } else if(dataModel.getStatus () == 2) {
            if(dataModel.getRegID () == 0) {
                viewHolder.layout.setBackgroundResource(R.drawable.red_button);
                if(dataModel.dataChange) {
                    viewHolder.updating.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.graybutton);
                viewHolder.updating.setVisibility(View.VISIBLE);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
