/*
 * Fills list rows from a list of strings through ArrayAdapter, and switches each row's text view
 * to the app's light typeface as the row is handed out.
 */
package com.briratro.redbull.utilities.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briratro.redbull.RedbullApplication;

import java.util.List;

/**
 * String list adapter whose rows show their text in the app's Roboto Light face.
 */
public class CustomTypeFaceListViewAdapter extends ArrayAdapter<String> {

    /**
     * Id of the TextView in each row that ArrayAdapter fills with the item's text; getView looks
     * it up again to set the face.
     */
    private final int textViewResourceId;

    public CustomTypeFaceListViewAdapter(FragmentActivity activity, int layoutResourceId, int textViewResourceId,
                                         List<String> items) {
        super(activity, layoutResourceId, textViewResourceId, items);
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class reuses convertView or inflates the layout, and sets the item's text.
        View row = super.getView(position, convertView, parent);
        TextView textView = (TextView) row.findViewById(textViewResourceId);
        // Set on every call, because the row may have just been inflated.
        textView.setTypeface(RedbullApplication.getRobotoLight());
        return row;
    }
}
