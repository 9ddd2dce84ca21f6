/*
 * List screen showing stored shipping references, each row with a name, a start date, an end date
 * and a delete button. The list is loaded from ShippingReferenceDbService into a field that the
 * adapter reads directly. It is reloaded by refreshDataSet and when an UPDATE_ABSTRACT_LIST event
 * arrives through onEvent. Deleting takes two steps: the row's button records the id in a
 * parcelable state holder and shows a yes/no dialog, then deleteShippingReference deletes that id
 * from the database, clears it to -1 and refreshes the list. An options menu item opens
 * AddShippingReferenceActivity.
 */
package com.briratro.redbull.ui.shipping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.ShippingReferenceDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.ShippingReference;
import com.briratro.redbull.ui.AlertDialogFragment;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.AbstractListFragment;

import java.sql.SQLException;
import java.util.ArrayList;

public class ShippingReferenceFragment extends
        AbstractListFragment {

    public static final String SHIPPING_REFERENCE_FRAGMENT_TAG = ShippingReferenceFragment.class.getSimpleName() + ".SHIPPING_REFERENCE_FRAGMENT_TAG";
    /**
     * Dialog id of the delete confirmation shown from each row.
     */
    public static final int DELETE_CONFIRMATION_DIALOG_ID = 2000;
    private FMLogger logger;
    private ShippingReferenceStateHolder stateHolder;
    private ArrayList<ShippingReference> shippingReferences;
    private final String STATE_HOLDER_KEY = ShippingReferenceFragment.class.getSimpleName() + ".STATE_HOLDER_KEY";

    /**
     * The empty-list message id is stored in the fragment arguments under a fixed string key, so
     * it is kept when the fragment is recreated.
     */
    public static ShippingReferenceFragment newInstance(int emptyViewMessageId) {

        ShippingReferenceFragment fragment = new ShippingReferenceFragment();

        Bundle args = new Bundle();
        args.putInt("AbstractListFragment.EMPTY_VIEW_MESSAGE_ID", emptyViewMessageId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_shipping, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
            // Opens the add screen, which posts UPDATE_ABSTRACT_LIST after saving so that onEvent
            // here reloads the list.
            case R.id.add_shipping_button:
                Intent intent = new Intent(context, AddShippingReferenceActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's menu items are not added to the options menu.
        setHasOptionsMenu(true);

        // A restored holder keeps a pending delete id across recreation, for example a rotation
        // while the confirmation dialog is open.
        if (savedInstanceState == null) {
            stateHolder = new ShippingReferenceStateHolder();
        } else {
            stateHolder = savedInstanceState.getParcelable(STATE_HOLDER_KEY);
        }

        logger = FMLogger.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupListAdapter() {
        // The adapter keeps no copy of the data; each of its methods reads the shippingReferences
        // field, so reassigning that field is what changes the rows.
        listAdapter = new ShippingReferenceAdapter();
        shippingReferences = retrieveShippingReferences();
    }

    public ArrayList<ShippingReference> retrieveShippingReferences() {
        return ShippingReferenceDbService.getInstance().getShippingReferences();
    }

    @Override
    public void refreshDataSet() {
        // Replaces the list the adapter reads with a fresh query result.
        shippingReferences = retrieveShippingReferences();
    }

    public void deleteShippingReference() {

        ShippingReferenceDbService shippingReferenceDbService = ShippingReferenceDbService.getInstance();

        try {
            // Uses the id that was recorded when the row's delete button was tapped.
            shippingReferenceDbService.deleteShippingReference(stateHolder.getShippingReferenceToDeleteId());
        } catch (SQLException e) {
            logger.error("ShippingReferenceFragment: Error deleting shippingReference" + e);
        }

        // Reset the id of the shipping reference to delete
        stateHolder.setShippingReferenceToDeleteId(-1);

        refreshListView();
    }

    private class ShippingReferenceAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater = null;

        public ShippingReferenceAdapter() {
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Removes the row from the in-memory list only and redraws it; the database is not touched
         * here.
         */
        public void deleteShippingReference(ShippingReference shippingReference) {
            shippingReferences.remove(shippingReference);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shippingReferences.size();
        }

        @Override
        public ShippingReference getItem(int position) {

            return shippingReferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public boolean isEmpty() {
            return shippingReferences.size() == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A row is inflated once and its child views are cached in a ViewHolder stored as the
            // view's tag. Recycled rows reuse those cached views and only get new content in
            // setupCellView.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.shipping_reference_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.shippingReferenceNameTextView);
                viewHolder.nameTextView.setTypeface(RedbullApplication.getRobotoLight());
                viewHolder.startDateTextView = (TextView) convertView.findViewById(R.id.shippingReferenceStartDateTextView);
                viewHolder.startDateTextView.setTypeface(RedbullApplication.getRobotoLight());
                viewHolder.endDateTextView = (TextView) convertView.findViewById(R.id.shippingReferenceEndDateTextView);
                viewHolder.endDateTextView.setTypeface(RedbullApplication.getRobotoLight());
                viewHolder.deleteImageButton = (ImageButton) convertView.findViewById(R.id.shippingReferenceDeleteButton);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            setupCellView(position, viewHolder);

            return convertView;
        }

        private void setupCellView(int position, ViewHolder viewHolder) {

            // The reference is held in a final local so the click listener below can capture it.
            final ShippingReference shippingReference = shippingReferences.get(position);

            viewHolder.nameTextView.setText(shippingReference.getReferenceName());
            setupDateTextView(viewHolder.startDateTextView, R.string.shipping_reference_start_date, UIUtils.formatDateString(context, shippingReference.getStartDate()));
            setupDateTextView(viewHolder.endDateTextView, R.string.shipping_reference_end_date, UIUtils.formatDateString(context, shippingReference.getEndDate()));

            viewHolder.deleteImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the id is recorded here; deleteShippingReference reads it later to
                    // perform the database delete.
                    stateHolder.setShippingReferenceToDeleteId(shippingReference.getid());
                    dialogHelper.showAlertDialog(
                            DELETE_CONFIRMATION_DIALOG_ID,
                            R.string.shipping_reference_delete_message,
                            R.string.shipping_reference_delete_title,
                            AlertDialogFragment.DialogType.YES_NO_BUTTONS);
                }
            });
        }

        private void setupDateTextView(TextView textView, int titleKey, String date) {
            // Builds text of the form "<label>: <formatted date>".
            textView.setText(getString(titleKey) + ": " + date);
        }

        class ViewHolder {

            TextView nameTextView;
            TextView startDateTextView;
            TextView endDateTextView;
            ImageButton deleteImageButton;
        }
    }

    /**
     * Any event carrying UPDATE_ABSTRACT_LIST, such as the one posted after adding a reference,
     * reloads the list; all other codes are ignored.
     */
    public void onEvent(EventBusCodes event){
        if(event.getTaskIdentifier() == EventBusCodes.UPDATE_ABSTRACT_LIST){
            refreshListView();
        }
    }
}
