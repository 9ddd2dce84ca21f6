package com.briratro.redbull.ui.inspection;

import android.content.Intent;
import android.os.Bundle;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.SaveInspectionEvent;
import com.briratro.redbull.ui.RedbullFragmentActivity;
import com.briratro.redbull.ui.login.LoginActivity;

import de.greenrobot.event.EventBus;

/**
 * An activity hosting the {@link AddInspectionFragment}.
 */
public class AddInspectionActivity extends RedbullFragmentActivity {

	public static final String BOX_IMEI_KEY 	= "AddInspectionActivity.BOX_IMEI_KEY";
	public static final String VEHICLE_ID_KEY 	= "AddInspectionActivity.VEHICLE_KEY";
	public static final String VEHICLE_NAME_KEY = "AddInspectionActivity.VEHICLE_NAME_KEY";
	public static final String IS_IN_DEMO_MODE 	= "AddInspectionActivity.IS_IN_DEMO_MODE";
	
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		setContentView(R.layout.simple_activity_with_fragment);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Get the intent information
			
			Bundle bundle = getIntent().getExtras();
			
			// Only the IMEI and demo flag are required; a missing vehicle id reads as 0 and a
			// missing name as null.
			if (bundle != null && bundle.containsKey(BOX_IMEI_KEY) && bundle.containsKey(IS_IN_DEMO_MODE)) {
				// Create an instance of AddInspectionFragment
				long boxIMEI = bundle.getLong(BOX_IMEI_KEY);
				// getInt returns 0 when the key is absent, which the fragment later treats as no
				// vehicle.
				Integer vehicleID = bundle.getInt(VEHICLE_ID_KEY); 
				boolean isInDemoMode = bundle.getBoolean(IS_IN_DEMO_MODE);
				String vehicleName = bundle.getString(VEHICLE_NAME_KEY);
				
				// Without the required extras no fragment is added and the screen stays empty.
				AddInspectionFragment fragment = AddInspectionFragment.newInstance(boxIMEI, vehicleID, vehicleName, isInDemoMode);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.item_detail_container, fragment).commit();
			}
		}
	}

	
	/**
	 * Code 1000 forces the driver back to login and closes this screen, flagging the logout as
	 * forced and from the menu.
	 */
	public void onEvent(EventBusCodes e) {

		switch (e.getTaskIdentifier()) {
		case EventBusCodes.API_CALL_UNAUTHORIZED:
			Intent driverLogoutComplete = new Intent(this, LoginActivity.class);
			driverLogoutComplete.putExtra( "LOGOUT_FROM_MENU", true );
			driverLogoutComplete.putExtra("FORCED_LOGOUT", true);
			startActivity(driverLogoutComplete);
			finish();
			break;
			
		}
	}
	
	@Override
	public void onAlertDialogPositiveButtonTapped(int requestCode, int viewId) {
		// Only the save confirmation triggers a save; the demo mode dialog uses another code and
		// is ignored here.
		if(requestCode == AddInspectionFragment.SAVE_CONFIRMATION_DIALOG_ID){
			// The save runs in the fragment, which listens for this event.
			EventBus.getDefault().post( new SaveInspectionEvent());
		}
	}
	
	@Override
	public void onAlertDialogNegativeButtonTapped(int requestCode, int viewId) {}



}
