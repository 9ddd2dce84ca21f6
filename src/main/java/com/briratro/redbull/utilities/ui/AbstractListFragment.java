/*
 * Base list screen. Subclasses build the adapter in setupListAdapter and reload data in
 * refreshDataSet; this class attaches the adapter to the ListView and shows the empty message when
 * there are no rows. The order matters: onCreate reads the message id from the arguments,
 * onCreateView inflates the views and sets that message, and onViewCreated installs the adapter.
 * The fragment registers on the default EventBus when resumed.
 */
package com.briratro.redbull.utilities.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.ui.RedbullFragment;

import de.greenrobot.event.EventBus;

/**
 * Base class for providing a generic ListView
 */
public abstract class AbstractListFragment extends RedbullFragment {

    protected ListView listView;
    protected BaseAdapter listAdapter;
    protected Context context;
    /**
     * Set in onCreate from the EMPTY_VIEW_MESSAGE_ID argument, which onCreateView later reads; it
     * stays 0 when the argument is absent.
     */
    protected int emptyViewMessageId;
    protected TextView emptyView;

    protected static final String EMPTY_VIEW_MESSAGE_ID = "AbstractListFragment.EMPTY_VIEW_MESSAGE_ID";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.abstract_list_fragment, container, false);

        setupEmptyTextView(rootView);

        // setup list view
        listView = (ListView) rootView.findViewById(R.id.abstractList);

        return rootView;

    } // end onCreateView()

    private void setupEmptyTextView(View rootView) {

        // Relies on onCreate having already loaded emptyViewMessageId from the arguments.
        emptyView = (TextView) rootView.findViewById(R.id.abstractEmptyListView);
        // setup empty text
        emptyView.setText(getString(emptyViewMessageId));
        emptyView.setTypeface(RedbullApplication.getRobotoLight());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        setupArguments();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The check stops a repeated resume from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setupArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if(args.containsKey(EMPTY_VIEW_MESSAGE_ID)) {
                emptyViewMessageId = args.getInt(EMPTY_VIEW_MESSAGE_ID);
            }
        }
    }

    /**
     * Subclasses must assign listAdapter in setupListAdapter, because the following lines call it
     * directly.
     */
    public void setupListView() {

        // setup the list data synchronously
        setupListAdapter();

        listView.setAdapter(listAdapter);

        listAdapter.notifyDataSetChanged();

        // The empty message is shown only when the adapter reports zero rows and is hidden
        // otherwise.
        emptyView.setVisibility(listAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * For callers to refresh the data, such as after adding or removing content.
     * <p/>
     * Synchronized because the data set refresh is not atomic.
     */
    public synchronized void refreshListView() {

        // Get the DataSet in order to populate and maintain the adapter
        refreshDataSet();

        // refresh the list adapter
        listAdapter.notifyDataSetChanged();

        // set visibility of empty view
        emptyView.setVisibility(listAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    // empty methods to be implemented by child classes
    public void setupListAdapter() {
    }

    /**
     * Hook for subclasses to reload their backing data before refreshListView notifies the
     * adapter; the default does nothing.
     */
    public void refreshDataSet() {
    }

}
