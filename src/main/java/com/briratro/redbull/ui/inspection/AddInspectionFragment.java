/*
 * Collects one vehicle inspection (trailer, truck, acting driver, a defect toggle and notes) and
 * turns it into an Inspection that is queued for upload, stored in the local database and
 * announced on the EventBus before the host activity finishes. Arguments arrive through
 * newInstance and are read back in onCreate. The UI choices live in stateHolder, which is
 * parcelled in onSaveInstanceState and reapplied by loadViews after rotation. A save starts either
 * from the keyboard's Done action or from a SaveInspectionEvent, which the host posts when its
 * confirmation dialog is accepted. Demo mode never reaches saveInspection from either path.
 */
package com.briratro.redbull.ui.inspection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.SaveInspectionEvent;
import com.briratro.redbull.inspection.InspectionQueueManager;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ui.AlertDialogFragment;
import com.briratro.redbull.ui.RedbullFragment;
import com.briratro.redbull.utilities.TimeProvider;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.CustomTypeFaceListViewAdapter;
import com.briratro.redbull.utilities.ui.FlipAnimation;
import com.briratro.redbull.utilities.ui.ProgressDialogFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

/**
 * Lets a driver record a vehicle inspection.
 *
 */
public class AddInspectionFragment extends RedbullFragment {

	/**
	 * Argument keys are private to the fragment and differ from the host activity's extras keys;
	 * newInstance does the translation.
	 */
	private static final String BOX_IMEI 			= "AddInspectionFragment.BOX_IMEI";
	private static final String IS_IN_DEMO_MODE 	= "AddInspectionFragment.IS_IN_DEMO_MODE";
	private static final String VEHICLE_NAME 		= "AddInspectionFragment.VEHICLE_NAME";
	private static final String VEHICLE_ID 			= "AddInspectionFragment.VEHICLE_ID";
	
	/**
	 * Key under which the parcelled stateHolder is kept across recreation.
	 */
	private static final String STATE_HOLDER_KEY = "AddInspectionFragment.STATE_HOLDER_KEY";

	/**
	 * The host's positive-button handler reacts only to SAVE_CONFIRMATION_DIALOG_ID, so the
	 * demo-mode notice ends without saving.
	 */
	private static final int SAVE_CONFIRMATION_DEMO_MODE 	= 8000;
	/**
	 * Public so the host activity can match it in its dialog callback and post the save event.
	 */
	public static final int SAVE_CONFIRMATION_DIALOG_ID 	= 9000;
	
    private EditText notesEditText;
    private Button hasDefectsButton;
    private Button noDefectsButton;
    
    private long boxIMEI;
    /**
     * Boxed; saveInspection treats any value below 1 as "no vehicle" and stores a null vehicle id.
     */
    private Integer vehicleID;
    private String vehicleName;
    
    /**
     * Spinner entries, filled in order driver then co-driver, so position 0 always means the
     * primary driver.
     */
    private ArrayList<String> drivers = new ArrayList<String>();    
    private View addInspectionView;
    private View inspectionGuideView;
        
    /**
     * Only recovered by tag after recreation; dismissDialogFragment closes it when a download
     * event arrives.
     */
    private ProgressDialogFragment dialogFragment;    
    /**
     * Holds the spinner index, the selected defect button id, the guide visibility and a progress
     * flag, so they survive rotation.
     */
    private AddInspectionFragmentStateHolder stateHolder;
        
	/**
	 * Creates a new instance of this class providing the arguments needed
	 * on the view.
	 * @return {@link AddInspectionFragment}
	 */
	public static AddInspectionFragment newInstance( long boxIMEI, Integer vehicleID, String vehicleName, boolean isInDemoMode ) {
		// vehicleID is unboxed by putInt, so it must not be null.
		Bundle args = new Bundle();
		args.putLong(BOX_IMEI, boxIMEI);
		args.putInt(VEHICLE_ID, vehicleID);
		args.putString(VEHICLE_NAME, vehicleName);
		args.putBoolean(IS_IN_DEMO_MODE, isInDemoMode);
		AddInspectionFragment fragment = new AddInspectionFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Arguments are expected to exist, which holds only when the fragment was built through
		// newInstance.
		Bundle bundle = this.getArguments();
		
		//inspection fields
		if (bundle.containsKey(BOX_IMEI)) {
			this.boxIMEI = bundle.getLong(BOX_IMEI);
		}
		if (bundle.containsKey(VEHICLE_ID)) {
			this.vehicleID = bundle.getInt(VEHICLE_ID);
		}
		if (bundle.containsKey(VEHICLE_NAME)) {
			this.vehicleName = bundle.getString(VEHICLE_NAME);
		}
		
		if(savedInstanceState == null){
			// Fresh state is seeded with 0 and the no-defects button id. loadViews compares the
			// stored id only against hasDefectsButton, so any other id shows "no defects"
			// selected.
			stateHolder = new AddInspectionFragmentStateHolder(0, R.id.addInspectionNoDefectsButton);
		}
		else {
			// retrieve stateHolder
			dialogFragment	= (ProgressDialogFragment) this.getFragmentManager().findFragmentByTag( "ProgressDialogFragment.FRAGMENT_TAG" );
			stateHolder 	= (AddInspectionFragmentStateHolder) savedInstanceState.getParcelable( STATE_HOLDER_KEY );
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Register Event Bus
		if (!EventBus.getDefault().isRegistered(this)) {
			// The guard stops a second registration when the fragment resumes again.
			EventBus.getDefault().register(this);
		}
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ){
		// persist stateHolder
		outState.putParcelable( STATE_HOLDER_KEY, stateHolder );
		super.onSaveInstanceState( outState );
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.menu_add_inspection, menu);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		View parentLayout = inflater.inflate(R.layout.add_inspection_fragment, container, false );
		View pLayout = parentLayout.findViewById(R.id.parentLayout);
		addInspectionView = parentLayout.findViewById(R.id.addInspectionLayout);
		inspectionGuideView = parentLayout.findViewById(R.id.addInspectionGuideLayout);
		// The guide list is filled before the early return below, so the guide is populated even
		// when the form is not.
		setupListView(inspectionGuideView);
		
		// Without an activity or driver info the layout is returned bare. The form widgets stay
		// unconfigured and their fields unassigned.
		if (getActivity() == null || ActiveDrivers.getInstance().getDriverInfo() == null) {
			return parentLayout;
		}
		
		// truck title
		TextView addInspectionTitleTextView = (TextView) addInspectionView.findViewById(R.id.addInspectionTitleTextView); 
		addInspectionTitleTextView.setTypeface(RedbullApplication.getRobotoLight());

		// fill trailer field
		TextView trailerTextView = (TextView) addInspectionView.findViewById(R.id.addInspectionTrailerTextView);
		trailerTextView.setTypeface(RedbullApplication.getRobotoLight());
		trailerTextView.setText(getTrailerNumber());
		
		// drivers spinner
        setupDriverSpinner(addInspectionView);
		
		// fill truck field
		TextView truckTextView = (TextView) addInspectionView.findViewById(R.id.addInspectionTruckTextView);
		truckTextView.setTypeface(RedbullApplication.getRobotoLight());
		truckTextView.setText(vehicleName);
		
		// inspection notes field
		notesEditText = (EditText) addInspectionView.findViewById(R.id.addInspectionNotesEditText);
		notesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Done on the keyboard saves straight away, with no confirmation dialog, except in
		        // demo mode. Returning false leaves the action unconsumed, so the default handling
		        // still runs.
		        if (actionId == EditorInfo.IME_ACTION_DONE && !getArguments().getBoolean(IS_IN_DEMO_MODE)) {
		            saveInspection();
		        }
		        return false;
		    }
		});

		ImageButton showVehicleGuideButton = (ImageButton) addInspectionView.findViewById(R.id.addInspectionShowVehicleGuide);
		// The form is the face being hidden here; the hide button below reuses the same factory
		// with the two views swapped.
		showVehicleGuideButton.setOnClickListener(createFlipAnimationButtonListener(pLayout, addInspectionView, inspectionGuideView));

		/*
		 * 	inspection guide title
		 */
		TextView inspectionGuideTitleTextView = (TextView) inspectionGuideView.findViewById(R.id.inspectionGuideTitleTextView); 
		inspectionGuideTitleTextView.setTypeface(RedbullApplication.getRobotoLight());
		
		ImageButton hideVehicleGuideButton = (ImageButton) inspectionGuideView.findViewById(R.id.vehicleInspectionGuideHideButton);
		hideVehicleGuideButton.setOnClickListener(createFlipAnimationButtonListener(pLayout, inspectionGuideView, addInspectionView));
				
		// Both defect buttons must be assigned before loadViews, which reads both of them.
		setupHasDefectsButton();
		
		setupNoDefectsButton();
		
		setupSaveButton();
		
		//needed on rotation
		loadViews();
		
		return parentLayout;
	}

	private void setupSaveButton() {
		Button saveButton = (Button) addInspectionView.findViewById(R.id.addInspectionSaveButton);
		saveButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Closes the keyboard before any dialog appears.
				UIUtils.hideKeyboard(getActivity());
				if(getArguments().getBoolean(IS_IN_DEMO_MODE)){
		    		dialogHelper.showAlertDialog(SAVE_CONFIRMATION_DEMO_MODE, R.string.add_inspection_fragment_save_confirmation_demo_mode, AlertDialogFragment.DialogType.ONE_OK_BUTTON);
					
				}
				else if(stateHolder.getToggleButtonSelectedOptionId() == hasDefectsButton.getId()){
		    		// The message is chosen from the id stored in stateHolder, not from the
		    		// buttons' selected flags. The two normally agree through toggleDefectsButton
		    		// and loadViews.
		    		dialogHelper.showAlertDialog(SAVE_CONFIRMATION_DIALOG_ID, R.string.add_inspection_fragment_save_confirmation_with_defects, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
				}
				else{
		    		dialogHelper.showAlertDialog(SAVE_CONFIRMATION_DIALOG_ID, R.string.add_inspection_fragment_save_confirmation_without_defects, AlertDialogFragment.DialogType.YES_NO_BUTTONS);
				}

			}
		} );
		
	}

	private void setupNoDefectsButton() {
		noDefectsButton = (Button) addInspectionView.findViewById(R.id.addInspectionNoDefectsButton);
		noDefectsButton.setTypeface(RedbullApplication.getRobotoLight());
		// Default selection; loadViews overrides it from stateHolder on every view creation.
		noDefectsButton.setSelected(true);
		noDefectsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDefectsButton((Button) v);
			}
		});
	}

	private void setupHasDefectsButton() {
		hasDefectsButton = (Button) addInspectionView.findViewById(R.id.addInspectionHasDefectsButton);
		hasDefectsButton.setTypeface(RedbullApplication.getRobotoLight());
		hasDefectsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDefectsButton((Button) v);
			}
		});
	}

    private void loadViews() {
   	   // Reapplies the saved state after recreation. It needs both defect buttons and both card
   	   // views to be set.
   	   if(stateHolder.getToggleButtonSelectedOptionId() == hasDefectsButton.getId()){
   		   hasDefectsButton.setSelected(true);
   		   noDefectsButton.setSelected(false);
   	   }
   	   else {
  		   hasDefectsButton.setSelected(false);
  		   noDefectsButton.setSelected(true);
   	   }
   	   // Shows exactly one of the two cards, according to the saved flag.
   	   if(stateHolder.isShowInspectionGuide()){
   	   	   addInspectionView.setVisibility(View.GONE);
   		   inspectionGuideView.setVisibility(View.VISIBLE);
   	   }
   	   else{
   	   	   addInspectionView.setVisibility(View.VISIBLE);
   		   inspectionGuideView.setVisibility(View.GONE);
   	   }
    
   }
    
	private View.OnClickListener createFlipAnimationButtonListener(final View parentView, final View cardFace, final View cardBack) { 
		return new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				//when flipping to inspection guide //hide keyboard
				if( 	cardFace.getId() == addInspectionView.getId() &&
						getActivity() != null){
					UIUtils.hideKeyboard(getActivity());
				}
				// The show button passes (form, guide), so the flag becomes true. The hide button
				// passes (guide, form), so it becomes false.
				stateHolder.setShowInspectionGuide(cardFace.getId() == addInspectionView.getId());
				flipCard(parentView, cardFace, cardBack); 
			}
			private void flipCard(View rootLayout, View cardFace, View cardBack) {
				FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack); 
				// If the face card is already gone, the animation is played in reverse to flip it
				// back.
				if (cardFace.getVisibility() == View.GONE) { 
					flipAnimation.reverse(); 
				}
				rootLayout.startAnimation(flipAnimation); 
			} 
	    }; 
	}

	public String getTrailerNumber() {
		String trailerNumber = "";
		Activity activity = getActivity();
		if (activity != null) {
			// Looks up the configuration by the current driver's id; getDriver() is expected to
			// return a driver here.
			DriverConfigurationDetail configDetails = ActiveDrivers.getInstance().getDriverConfigurationDetail(ActiveDrivers.getInstance().getDriver().getId());
			// try and get the trailer number
			if( 	configDetails != null && 
					StringUtils.hasText(configDetails.getTrailerNumber())){
				trailerNumber = configDetails.getTrailerNumber();
			}
			// fall back to a default when no trailer number is set
			else{
				// A blank or missing trailer number shows the localized "none" word. That same
				// text is stored on the inspection.
				trailerNumber = activity.getString(R.string.word_none);
			}
		}
		return trailerNumber;
	}
	
	private void setupListView( View rootView ) {
		if(getActivity() != null){
			// Each string in the checklist array becomes one row of the guide list.
			String[] myResArray = getResources().getStringArray(R.array.inspection_checklist_array);
			CustomTypeFaceListViewAdapter adapter = new CustomTypeFaceListViewAdapter(getActivity(), R.layout.vehicle_inspection_guide_list_item, R.id.inspectionGuideListTextView, Arrays.asList(myResArray));
			ListView listView= (ListView) rootView.findViewById(R.id.vehicleInspectionGuideListView);
			listView.setAdapter( adapter );
		}
	}
	
	private void toggleDefectsButton(Button pressedButton){
		// Taps on the already selected button are ignored. Flipping both flags keeps exactly one
		// selected: with "no defects" on, tapping "has defects" stores its id and turns it on and
		// "no defects" off.
		if(!pressedButton.isSelected()){
			stateHolder.setToggleButtonSelectedOptionId(pressedButton.getId());
			hasDefectsButton.setSelected(!hasDefectsButton.isSelected());
			noDefectsButton.setSelected(!noDefectsButton.isSelected());
		}		
	}
	private boolean validateForm(){
		boolean isValid = true;
		// Notes are required only when defects are marked. hasText also rejects whitespace-only
		// notes, which trigger the shake animation instead.
		if(hasDefectsButton.isSelected() && !StringUtils.hasText(notesEditText.getText())){
			if(getActivity() != null){
				UIUtils.showShakeAnimation(getActivity(), notesEditText);
			}
			isValid = false;
		}
		return isValid;
	}
	
	private void saveInspection(){
		if(!validateForm()){
			return;
		}
		Driver driver = ActiveDrivers.getInstance().getDriverInfo();
		// Index 0 is the driver and any other index the co-driver. With one name the spinner is
		// disabled, so the index stays 0.
		if(stateHolder.getSpinnerSelectedIndex() != 0){
			driver = ActiveDrivers.getInstance().getCoDriverInfo();
		}
		if (	driver != null && 
				getActivity() != null) {
			Inspection inspection = new Inspection();
			inspection.setBoxIMEI(this.boxIMEI);
			// A missing vehicle extra reads as 0 in the host activity, so it ends up as a null
			// vehicle id here.
			if(this.vehicleID.intValue() < 1){
				inspection.setVehicleId(null);
			}
			else{
				inspection.setVehicleId(this.vehicleID);
			}
			inspection.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
			inspection.setDriverId(driver.getDriverId());
			inspection.setAccountId(driver.getAccountId());
			inspection.setTrailer(getTrailerNumber());
			inspection.setTruck(vehicleName);
			inspection.setUploaded(false);
			// Gives the record its own key before it is queued and stored.
			inspection.setRandomPrimaryKey();
			inspection.setDropped(false);
			// The timestamp comes from the device clock through TimeProvider.
			DateTime date = TimeProvider.getInstance().getCurrentDeviceDateTime();
			inspection.setInspectionDateUtc(date);
			inspection.setDefect(hasDefectsButton.isSelected());
			inspection.setNotes(notesEditText.getText().toString());
			inspection.setDriverFirstname(driver.getDriverFirstname());
			inspection.setDriverLastname(driver.getDriverLastname());
			// Queued for upload with uploaded set to false, then written to the database.
			InspectionQueueManager.addInspectionForUpload(inspection, getActivity());
			InspectionDbService.getInstance().saveVehicleInspection(inspection);
			// notify subscribers that an inspection was saved
			EventBus.getDefault().post( new EventBusCodes(EventBusCodes.UPDATE_ABSTRACT_LIST));
			getActivity().finish();
		}
		
	}
	
    private class DriverSpinnerAdapter extends ArrayAdapter<String> {

        public DriverSpinnerAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> strings) {
            super(context, resource, textViewResourceId, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast requires the item layout's root to be a LinearLayout.
            View layoutView = (LinearLayout)super.getView(position, convertView, parent);
            TextView itemTextView = (TextView)layoutView.findViewById(R.id.spinnerItemTextView);
            itemTextView.setTextColor(Color.WHITE);
            itemTextView.setTypeface(RedbullApplication.getRobotoLight());
            return layoutView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows reuse getView's layout and differ only in text colour.
            View layoutView = (LinearLayout)super.getView(position, convertView, parent);
            TextView itemTextView = (TextView)layoutView.findViewById(R.id.spinnerItemTextView);
            itemTextView.setTextColor(getResources().getColor(R.color.addInspectionSpinnerTextColor));
            itemTextView.setTypeface(RedbullApplication.getRobotoLight());
            return layoutView;
        }
    }
    
    private void setupDriverSpinner( View rootView ) {
		Spinner driverSpinner = (Spinner) rootView.findViewById(R.id.addInspectionDriverSpinner);
		Driver currentDriver = ActiveDrivers.getInstance().getDriverInfo();
		if(currentDriver != null && StringUtils.hasText(currentDriver.getFullName())){
			drivers.add(currentDriver.getFullName());
		}
		Driver coDriver = ActiveDrivers.getInstance().getCoDriverInfo();
		if(coDriver != null && StringUtils.hasText(coDriver.getFullName())){
			drivers.add(coDriver.getFullName());
		}
		if(getActivity() != null){
	        DriverSpinnerAdapter adapter = new DriverSpinnerAdapter(getActivity(), R.layout.simple_spinner_item, R.id.spinnerItemTextView, drivers);
	        driverSpinner.setAdapter(adapter);
	        // The choice is only enabled when both a driver and a co-driver name are listed.
	        driverSpinner.setEnabled(drivers.size() > 1);
	        driverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	            	// Records the position for saveInspection and for restoring after rotation.
	            	stateHolder.setSpinnerSelectedIndex(pos);
	            }

	            public void onNothingSelected(AdapterView<?> adapterView) {return;}
	        });
		}
    }
    
    /**
     * Clears the progress flag even when no dialog was found. A list refresh is posted only after
     * a successful download.
     */
    private void dismissDialogFragment( boolean inspectionSaved ) {
		if(dialogFragment!= null){
			dialogFragment.dismiss();
		}
		stateHolder.setShowProgressDialogFragment(false);
		if(inspectionSaved && getActivity() != null){
			EventBus.getDefault().post( new EventBusCodes(EventBusCodes.UPDATE_ABSTRACT_LIST));
		}
    }

    /**
     * Handled on the posting thread. The host posts this from its dialog callback after the user
     * confirms.
     */
    public void onEvent(SaveInspectionEvent event){
    	saveInspection();
    }

    /**
     * Delivered on the main thread, so the dialog can be dismissed directly.
     */
    public void onEventMainThread( EventBusCodes e ) {
		switch( e.getTaskIdentifier() ) {
			case EventBusCodes.INSPECTION_DOWNLOAD_COMPLETE:
				dismissDialogFragment(true);
				break;
			case EventBusCodes.INSPECTION_DOWNLOAD_FAILED:
				dismissDialogFragment(false);
				break;
		}
	}
    
}
