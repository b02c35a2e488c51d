/*
 * Shows each classroom choice as one list row with its name and present/total, and colours it
 * green or gray from the same model fields; rows are inflated from the shared row_item layout with
 * the lock and photo views hidden.
 */
package com.torderia.torderia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per classroom: its name with present/total. Green while it can take children, gray when
 * it is full or being updated, the same rule TransfertToClassroom applies to a tap.
 */
public class TransfertToClassroomAdapter extends ArrayAdapter<TransfertDataModel> {

    /**
     * The list goes to ArrayAdapter, so getItem and the row count come from it.
     */
    public TransfertToClassroomAdapter(ArrayList<TransfertDataModel> data, Context context) {
        super(context, R.layout.row_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransfertDataModel dataModel = getItem(position);
        if (convertView == null) {
            // Lock icon and photo are hidden only when a view is first inflated; recycled views
            // stay that way because nothing here shows them again.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_item, parent, false);
            convertView.findViewById(R.id.imageViewLock).setVisibility(View.GONE);
            convertView.findViewById(R.id.studentPhoto).setVisibility(View.GONE);
        }

        ((TextView) convertView.findViewById(R.id.studentName)).setText(dataModel.getName()
                + " (" + dataModel.getPresent() + "/" + dataModel.getTotal() + ")");

        // Green needs a free place and no update running: 3/4 while not updating is green, while
        // 4/4, or any count while updating, is gray.
        if (dataModel.getPresent() < dataModel.getTotal() && !dataModel.classUpdating) {
            convertView.findViewById(R.id.studentRow).setBackgroundResource(R.drawable.greenbutton);
        } else {
            convertView.findViewById(R.id.studentRow).setBackgroundResource(R.drawable.graybutton);
        }
        return convertView;
    }
}
