/*
 * Binds DataModel rows to row_item views like StudentPresentAdapter, and also colours each row's
 * studentRow layout by status: blue_button for 1 and greenbutton for 2. The lock icon is always
 * hidden. A rounded photo is shown only for ids above 0, and a missing file is fetched with
 * FetchHopHopPhotoTask while a placeholder is shown. Row views are recycled through a ViewHolder
 * held in the view's tag.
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

public class StudentToTransfertAdapter extends ArrayAdapter<DataModel> implements View.OnClickListener{

    private ArrayList<DataModel> dataSet;
    Context mContext;
    Activity activity;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        /**
         * Row container whose background is set from the row's status.
         */
        RelativeLayout layout;
        ImageView lock;
        ImageView photo;
    }


    public StudentToTransfertAdapter(ArrayList<DataModel> data, Context context, Activity ac) {
        super(context, R.layout.row_item, data);
        this.dataSet = data;
        this.mContext=context;
        this.activity=ac;
    }

    @Override
    public void onClick(View v) {

        // Expects the clicked view's tag to hold its row position as an Integer.
        int position=(Integer) v.getTag();
        DataModel dataModel= getItem(position);

        switch (v.getId())
        {
            case R.id.studentName:
                // Only clicks on the name view react, with a Snackbar showing the row's status;
                // other ids do nothing.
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

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached. Otherwise the cached holder is reused, and every field below must be
        // reset because it still shows an earlier row.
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

        viewHolder.lock.setVisibility(View.GONE);
        // A status other than 1 or 2 sets no background, so a recycled row keeps the background of
        // the row it showed before, and a new row keeps the layout's own.
        if(dataModel.getStatus() == 1){
            viewHolder.layout.setBackgroundResource( R.drawable.blue_button);
        }else if(dataModel.getStatus() == 2){
            viewHolder.layout.setBackgroundResource( R.drawable.greenbutton);
        }
        // Ids of 0 or less hide the photo view, whatever the photo name holds.
        if(dataModel.getStudentId() > 0) {
            if(!dataModel.getPhoto().equals("")) {
                if(Util.imgpath(mContext,dataModel.getPhoto()).exists()){
                    viewHolder.photo.setImageURI(Uri.fromFile(Util.imgpath(activity,dataModel.getPhoto())));
                }else{
                    // The image file is missing locally, so the id and photo name are passed to
                    // FetchHopHopPhotoTask and the placeholder icon is shown for now.
                    new FetchHopHopPhotoTask(activity,null).execute(String.valueOf(dataModel.getStudentId()), dataModel.getPhoto());
                    viewHolder.photo.setImageURI(Uri.parse("android.resource://com.torderia.operator/" + R.drawable.ic_family_isolated_icon1));
                }
            } else{
                viewHolder.photo.setImageURI(Uri.parse("android.resource://com.torderia.operator/" +R.drawable.ic_family_isolated_icon1));
            }
            viewHolder.photo.setVisibility(View.VISIBLE);
            // Only a BitmapDrawable can be rounded; any other drawable type throws
            // ClassCastException, which is logged, and the image stays unrounded.
            if (viewHolder.photo.getDrawable() != null) {
                try {
                    Bitmap imageBitmap = ((BitmapDrawable) viewHolder.photo.getDrawable()).getBitmap();
                    RoundImage roundedImage = new RoundImage(imageBitmap);
                    viewHolder.photo.setImageDrawable(roundedImage);
                } catch(ClassCastException e) {
                    e.printStackTrace();
                }
            }
        } else {
            viewHolder.photo.setVisibility(View.GONE);
        }

        return convertView;
    }
}
