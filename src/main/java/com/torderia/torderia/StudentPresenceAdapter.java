/*
 * Draws each DataModel of the presence list as a row: its name, an optional round photo, a
 * background color for its status and a lock icon. It reads the same list the activity changes, so
 * those changes show the next time a row is drawn. Row views are reused through a ViewHolder
 * stored in each view's tag. Because of that reuse, every bind resets the lock icon and the photo
 * visibility rather than trusting what the recycled view last showed.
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

public class StudentPresenceAdapter extends ArrayAdapter<DataModel> implements View.OnClickListener{

    private ArrayList<DataModel> dataSet;
    Context mContext;

    Activity activity;
    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        TextView txtType;
        TextView txtVersion;
        ImageView lock;
        ImageView photo;
        RelativeLayout layout;
    }

    public StudentPresenceAdapter(ArrayList<DataModel> data, Context context, Activity activity) {
        super(context, R.layout.row_item, data);
        this.dataSet = data;
        this.mContext=context;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Expects the clicked view's tag to hold the row position as an Integer.
        int position=(Integer) v.getTag();
        DataModel dataModel= getItem(position);

        switch (v.getId())
        {
            case R.id.studentName:
                Snackbar.make(v, "Release date " +dataModel.getStatus(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();
                break;
        }
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DataModel dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Inflates the row and caches its child views only when no view is recycled; a recycled
        // row gets its holder back from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item, parent, false);

            viewHolder.txtName = convertView.findViewById(R.id.studentName);

            viewHolder.layout = convertView.findViewById(R.id.studentRow);
            viewHolder.lock = convertView.findViewById(R.id.imageViewLock);
            viewHolder.photo = convertView.findViewById(R.id.studentPhoto);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        lastPosition = position;

        viewHolder.txtName.setText(dataModel.getName());
        // Hidden on each bind because a recycled view may still show the lock from an earlier row.
        viewHolder.lock.setVisibility(View.GONE);

        // Only ids above zero show a photo; onCreate sets -1 when photos are off, which hides the
        // image.
        if(dataModel.getStudentId() > 0) {

            // Make Photo
            String photoname = dataModel.getPhoto();

            // An empty name or the literal string null means there is no photo, so the bundled
            // placeholder is shown.
            if (dataModel.getPhoto().equals("") || (photoname.equals("null"))) {
                viewHolder.photo.setImageURI(Uri.parse("android.resource://com.torderia.operator/" + R.drawable.pickup_my_kid_01));
            } else {
                // A photo not yet on disk is fetched in the background, and the placeholder is
                // shown meanwhile.
                if(!Util.imgpath(mContext,dataModel.getPhoto()).exists()) {
                    new FetchHopHopPhotoTask(activity, null).execute(String.valueOf(dataModel.getStudentId()), dataModel.getPhoto());
                    viewHolder.photo.setImageURI(Uri.parse("android.resource://com.torderia.operator/" + R.drawable.pickup_my_kid_01));
                } else {
                    viewHolder.photo.setImageURI(Uri.fromFile(Util.imgpath(activity,dataModel.getPhoto())));
                }
            }
            viewHolder.photo.setVisibility(View.VISIBLE);

            // Only a BitmapDrawable can be rounded; any other drawable throws ClassCastException
            // and is left unrounded.
            if(viewHolder.photo.getDrawable() != null ) {
                try {

                    Bitmap srcBitmap = ((BitmapDrawable) viewHolder.photo.getDrawable()).getBitmap();
                    RoundImage roundedDrawable = new RoundImage(srcBitmap);
                    viewHolder.photo.setImageDrawable(roundedDrawable);

                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        else viewHolder.photo.setVisibility(View.GONE);

        // Same colors as the activity's tap handler: green for present and red for absent. Absent
        // rows with a nonzero getRegID() are gray and show the lock icon.
        if (dataModel.getStatus() == 1) {
            viewHolder.layout.setBackgroundResource(R.drawable.greenbutton);

        } else if (dataModel.getStatus() == 2) {
            if(dataModel.getRegID() == 0) {
                viewHolder.layout.setBackgroundResource(R.drawable.red_button);
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.graybutton);
                viewHolder.lock.setVisibility(View.VISIBLE);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
