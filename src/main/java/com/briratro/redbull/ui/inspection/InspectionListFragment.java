/*
 * Lists the stored inspections for the vehicle taken from VehicleManager at creation, with menu
 * actions to start adding an inspection and to filter the list by a search query. onCreate builds
 * or restores an InspectionListFragmentStateHolder, which keeps the search flag and query across
 * recreation through onSaveInstanceState. The shared inspections field is replaced either by
 * retrieveVehicleInspections, which returns the full list or an empty one, or by filterDataSet,
 * which returns the matches. The inner adapter and the click listener both read rows from that
 * field by position. refreshDataSet chooses between the two loaders by the search flag, and
 * event-bus callbacks trigger refreshes and pass logout on to the host activity.
 */
package com.briratro.redbull.ui.inspection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.LogoutCompleteEvent;
import com.briratro.redbull.flurry.FlurryUtils;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.ui.AlertDialogFragment;
import com.briratro.redbull.ui.RedbullActivity;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.AbstractListFragment;

import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.util.StringUtils;

/**
 * This fragment shows the list of vehicle inspections for the connected vehicle.
 * In case there are no inspections, an empty view with an appropriate message is shown.
 */
public class InspectionListFragment extends AbstractListFragment {

	/**
	 * Dialog id for the prompt shown when the driver's status is neither driving nor on duty not
	 * driving.
	 */
	public static final int DVIR_CHECK_STATUS_DIALOG_ID = 7771;
	
	public static final String INSPECTION_LIST_FRAGMENT_TAG = "InspectionListFragment.INSPECTION_LIST_FRAGMENT_TAG";
	private static final String IS_IN_DEMO_MODE = "InspectionListFragment.IS_IN_DEMO_MODE";
	private static final String STATE_HOLDER_KEY = "InspectionListFragment.STATE_HOLDER_KEY";
	
	/**
	 * Id for the dialog that shows an inspection's notes after a row is clicked.
	 */
	public final int NOTES_DIALOG_FRAGMENT_ID = 7777;
	
	private Vehicle connectedVehicle = null;
	private ArrayList<Inspection> inspections;
	private InspectionDbService inspectionDbService;

	private InspectionListFragmentStateHolder stateHolder;
	private SearchView searchView;

	private DriverManager driverManager;
	
	/**
	 * The empty-message key is written as a literal here and read back by the same literal in
	 * filterDataSet and retrieveVehicleInspections. The demo flag makes retrieveVehicleInspections
	 * return an empty list and is forwarded to AddInspectionActivity.
	 */
	public static InspectionListFragment newInstance(int emptyViewMessageId, boolean isInDemo) {
		InspectionListFragment f = new InspectionListFragment();		
	
		Bundle args = new Bundle();
        args.putInt("AbstractListFragment.EMPTY_VIEW_MESSAGE_ID", emptyViewMessageId);
        args.putBoolean(IS_IN_DEMO_MODE, isInDemo);
        f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// retrieveVehicleInspections repeats this null check, so the service is set on whichever
		// path reaches it first.
		if (inspectionDbService == null) {
	        inspectionDbService = InspectionDbService.getInstance();
        }
		
		// A first launch starts with search off and an empty query.
		if(savedInstanceState==null){
			stateHolder = new InspectionListFragmentStateHolder(false, "", 0, 0);
		} else {
			// After recreation the saved holder comes back, so an open search and its query
			// survive.
			stateHolder = savedInstanceState.getParcelable(STATE_HOLDER_KEY);
		}
		
		setHasOptionsMenu(true);

		// The vehicle is read only once, here; if no activity is attached it stays null, and
		// adding, filtering and loading then skip their vehicle work.
		if (getActivity() != null) {
			driverManager = DriverManager.getInstance();
			connectedVehicle = VehicleManager.getInstance().getVehicle();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// position indexes straight into inspections, so rows must appear in that list's order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Show the notes of the selected inspection, if it has any.
				Inspection inspection = inspections.get(position);
				// hasText needs at least one non-whitespace character, so blank notes open no
				// dialog.
				if (StringUtils.hasText(inspection.getNotes())) {
					dialogHelper.showAlertDialog(NOTES_DIALOG_FRAGMENT_ID, inspection.getNotes(), R.string.inspection_list_notes);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// onCreate reads the holder back under this same key.
		outState.putParcelable(STATE_HOLDER_KEY, stateHolder);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_inspections, menu);

		// This must run after inflation because it looks up filter_inspection_button in the
		// inflated menu.
		setupSearchActionView(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.add_inspection_button:
				consumed = true;
				try {
					// A missing driver throws NullPointerException, which is caught and logged;
					// control then falls through to the vehicle check, so the add screen can still
					// open.
					int logInDriverId = ActiveDrivers.getInstance().getDriver().getId();
					// Driving blocks the add silently. Any status other than on duty not driving
					// shows the prompt and logs it. Only on duty not driving goes on: for example,
					// an off-duty driver gets the prompt and no new screen.
					if (ClassConstants.STATUS_CODE_DRIVING == driverManager.getCurrentStatusCode(logInDriverId)) {
						// adding an inspection is not allowed in this status
						break;
					} else if (ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING != driverManager.getCurrentStatusCode(logInDriverId)) {
						dialogHelper.showAlertDialog(DVIR_CHECK_STATUS_DIALOG_ID, R.string.inspection_on_duty_status_dialog_message,
								AlertDialogFragment.DialogType.ONE_OK_BUTTON);
						FMLogger.getInstance().infoUI("DVIR Prompt shown");
						FlurryUtils.logEvent(FlurryUtils.Section.PROMPT, FlurryUtils.Page.DVIR, FlurryUtils.Area.TRIGGERED);
						// This break leaves the switch, so the add activity is not started after
						// the prompt.
						break;
					}
				} catch (NullPointerException npe) {
					FMLogger.getInstance().error("Trying to add inspection with null driver");
				}
				// Extras use AddInspectionActivity's key names, and the demo flag is copied from
				// this fragment's own arguments.
				if(connectedVehicle!=null){
					Intent addInspectionIntent = new Intent(context, AddInspectionActivity.class);
					addInspectionIntent.putExtra("AddInspectionActivity.BOX_IMEI_KEY", connectedVehicle.getImei());
					addInspectionIntent.putExtra("AddInspectionActivity.VEHICLE_KEY", connectedVehicle.getVehicleId());
					addInspectionIntent.putExtra("AddInspectionActivity.VEHICLE_NAME_KEY", connectedVehicle.getVehicleName());
					addInspectionIntent.putExtra("AddInspectionActivity.IS_IN_DEMO_MODE", getArguments().getBoolean(IS_IN_DEMO_MODE));
					startActivity(addInspectionIntent);
				}
				break;
			case R.id.filter_inspection_button:
				consumed = true;
				// With no vehicle the search flag stays off, so refreshDataSet keeps loading the
				// full list.
				if(connectedVehicle!=null){
					stateHolder.setSearchOn(true);
				}
				break;
			default:
				// Any other item is left to the base class to handle.
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	@Override
	public void setupListAdapter() {
		// The adapter stores no rows of its own; it reads the inspections field, which is filled
		// on the next line.
		listAdapter = new AdpInspectionListAdapter();
		inspections = retrieveVehicleInspections();
	}
	
	private void setupSearchActionView(final Menu menu){
		// The cast to SupportMenuItem is needed to attach the support expand and collapse
		// listener.
		final SupportMenuItem searchMenuItem = (SupportMenuItem) menu.findItem(R.id.filter_inspection_button);
		searchMenuItem.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener(){
			@Override
			public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
				// Clearing the flag first makes refreshDataSet take the full-list path instead of
				// filtering.
				stateHolder.setSearchOn(false);
				//if search has been closed, refresh the dataset in order to show the whole dataset
				refreshDataSet();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(final MenuItem menuItem) {
				// Returning true lets the search view expand.
				return true;
			}
		});
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		//if the search is already active, open the search bar
		if(stateHolder.isSearchOn()) {
			searchMenuItem.expandActionView();
			searchView.setQuery(stateHolder.getSearchString(), false);
			filterDataSet();
		}
		
		// The listener is attached only after the restore step, so the setQuery call above does
		// not reach it.
		searchView.setOnQueryTextListener(createOnQueryTextListener());
		searchView.setQueryHint(getString(R.string.inspection_list_item_filter_placeholder));
	}
	
	private SearchView.OnQueryTextListener createOnQueryTextListener(){
		return new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(final String text) {
				// Submitting only hides the keyboard, because filtering already happens on every
				// text change.
				UIUtils.hideSoftKeyboard(getActivity());
				return true;
			}

			@Override
			public boolean onQueryTextChange(final String newText) {
				// The query is recorded only while the search view is on screen; returning false
				// leaves the SearchView's default handling in place.
				if (searchView.isShown()) {
					stateHolder.setSearchString(newText);
					refreshListView();
				}
				return false;
			}
		};
	}
	
	
	@Override
	public void refreshDataSet() {
		// The search flag decides the data source: the filtered query results or the full vehicle
		// list.
		if(stateHolder.isSearchOn()){
			filterDataSet();
		}else{
			inspections = retrieveVehicleInspections();
			// Like the filtered path, this path hides the empty view when results exist.
			emptyView.setVisibility(inspections.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	public void filterDataSet() {
		if(connectedVehicle!=null){
			// With no vehicle, inspections keeps whatever list it held before.
			inspections = inspectionDbService.filterVehicleInspections(String.valueOf(connectedVehicle.getImei()), stateHolder.getSearchString());
		}
		// For an empty result, the message names the query when it has text: for "brake", the
		// no-results string is formatted with "brake". With a blank query, the default message
		// from the arguments is shown.
		if (inspections.size() == 0) {
			if(StringUtils.hasText(stateHolder.getSearchString())){
				emptyView.setText(getString(R.string.inspection_list_filter_no_results,stateHolder.getSearchString()));
			}else{
				emptyView.setText(getArguments().getInt("AbstractListFragment.EMPTY_VIEW_MESSAGE_ID"));
			}
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the default empty text first, then returns an empty list in demo mode, when there is no
	 * vehicle, or after a SQLException (with a failure dialog). Otherwise it returns the stored
	 * inspections for the vehicle's IMEI.
	 */
	public ArrayList<Inspection> retrieveVehicleInspections(){
		emptyView.setText(getArguments().getInt("AbstractListFragment.EMPTY_VIEW_MESSAGE_ID"));
		
		if(getArguments().getBoolean(IS_IN_DEMO_MODE)){
			return new ArrayList<Inspection>();
		}
		else{
			if (inspectionDbService == null) {
				inspectionDbService = InspectionDbService.getInstance();
			}
			
			// vehicleIMEI stays null only when there is no connected vehicle, because
			// String.valueOf of the IMEI always yields a string.
			String vehicleIMEI = null;
			if(connectedVehicle != null)
				vehicleIMEI = String.valueOf(connectedVehicle.getImei());
			
			if(vehicleIMEI == null)
				return new ArrayList<Inspection>();
			else
				try {
					return inspectionDbService.getVehicleInspections(vehicleIMEI);
				} catch (SQLException e){
					int INSPECTION_RETRIEVE_FAILURE_DIALOG_ID = 8888;
					dialogHelper.showAlertDialog(INSPECTION_RETRIEVE_FAILURE_DIALOG_ID, R.string.inspection_list_failure_messsage);
					return new ArrayList<Inspection>();
				}
		}
	}
	
	
	public void onEventMainThread(EventBusCodes event) {

		// Both the download-complete code and the list-update code refresh the list; all other
		// codes are ignored.
		switch (event.getTaskIdentifier()) {
		case EventBusCodes.INSPECTION_DOWNLOAD_COMPLETE:
		case EventBusCodes.UPDATE_ABSTRACT_LIST:
			refreshListView();
			break;
		default:
			break;
		}

	}
	
	/**
	 * The host activity must be a RedbullActivity, or this cast fails.
	 */
	public void onEvent(LogoutCompleteEvent event) {
		// propagate the logout event to the host activity
		((RedbullActivity) getActivity()).onEvent(event);
	}

	/**
	 * getItem returns null and getItemId returns 0, so rows are found only by position in
	 * inspections, as the click listener does.
	 */
	private class AdpInspectionListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = null;

		public AdpInspectionListAdapter() {
			// The inflater comes from the fragment's context field, which must already be set when
			// setupListAdapter runs.
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return inspections.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// A new row is inflated once, its six TextViews are looked up and given the light
			// typeface, and the holder is stored in the tag. Recycled rows skip all of this and
			// reuse the tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.inspection_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.inspectionPendingUploadTextView = (TextView) convertView
						.findViewById(R.id.inspectionPendingUploadTextView);
				viewHolder.inspectionPendingUploadTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.inspectionDriverTextView = (TextView) convertView.findViewById(R.id.inspectionDriverTextView);
				viewHolder.inspectionDriverTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.inspectionDateTextView = (TextView) convertView.findViewById(R.id.inspectionDateTextView);
				viewHolder.inspectionDateTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.inspectionTrailerTextView = (TextView) convertView.findViewById(R.id.inspectionTrailerTextView);
				viewHolder.inspectionTrailerTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.inspectionNotesTextView = (TextView) convertView.findViewById(R.id.inspectionNotesTextView);
				viewHolder.inspectionNotesTextView.setTypeface(RedbullApplication.getRobotoLight());
				viewHolder.inspectionDefectsTextView = (TextView) convertView.findViewById(R.id.inspectionDefectsTextView);
				viewHolder.inspectionDefectsTextView.setTypeface(RedbullApplication.getRobotoLight());

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			setupCellView(position, viewHolder);

			return convertView;
		}

		private void setupCellView(int position, ViewHolder viewHolder) {
			Inspection inspection;
			// If position is past the end of inspections, the error is logged and the row's views
			// are left as they were at that point.
			try {
				inspection = inspections.get(position);

				setLalbeTextView(viewHolder.inspectionDriverTextView, inspection.getDriverName(), R.string.inspection_list_item_driver);
				// With an activity attached, the date is formatted through UIUtils; otherwise it
				// falls back to the date's toString.
				setLalbeTextView(viewHolder.inspectionDateTextView,
						(getActivity() != null) ? UIUtils.formatDate(getActivity().getApplicationContext(), inspection.getInspectionDateUtc())
								: inspection.getInspectionDateUtc().toString(), R.string.inspection_list_item_date);
				setLalbeTextView(viewHolder.inspectionTrailerTextView, inspection.getTrailer(), R.string.inspection_list_item_trailer);
				setLalbeTextView(viewHolder.inspectionNotesTextView, inspection.getNotes(), R.string.inspection_list_item_notes);

				// The pending-upload label is hidden on every row.
				viewHolder.inspectionPendingUploadTextView.setVisibility(View.GONE);

				viewHolder.inspectionDefectsTextView.setText(inspection.isDefect() ? getString(R.string.inspection_defects_found)
						: getString(R.string.inspection_no_defects));

				// The second argument places the defect icon above the text; 10 is the gap in
				// pixels between icon and text.
				viewHolder.inspectionDefectsTextView.setCompoundDrawablesWithIntrinsicBounds(0, inspection.isDefect() ? R.drawable.inspection_defect_found
						: R.drawable.inspection_defect_not_found, 0, 0);
				viewHolder.inspectionDefectsTextView.setCompoundDrawablePadding(10);
			} catch (IndexOutOfBoundsException iobe) {
				FMLogger.getInstance().error("No inspection at the specified position");
			}
		}

		/**
		 * Fills the label's format string with the value, or with the "none" word when the value
		 * is null or blank. For example, an empty trailer gets the trailer template filled with
		 * that word.
		 */
		private void setLalbeTextView(TextView textView, String text, int resourceId) {
			if (StringUtils.hasText(text)) {
				textView.setText(getString(resourceId, text));
			} else {
				textView.setText(getString(resourceId, getString(R.string.word_none)));
			}
		}
	}

	/**
	 * Caches a row's six TextViews so recycled rows avoid repeated findViewById calls.
	 */
	class ViewHolder {
		TextView inspectionPendingUploadTextView;
		TextView inspectionDriverTextView;
		TextView inspectionDateTextView;
		TextView inspectionTrailerTextView;
		TextView inspectionNotesTextView;
		TextView inspectionDefectsTextView;
	}

}
