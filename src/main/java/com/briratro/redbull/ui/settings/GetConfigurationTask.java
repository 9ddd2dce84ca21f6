/*
 * Background job that refreshes the driver or co-driver configuration from the server and reports
 * the outcome on the EventBus. doInBackground waits three seconds, calls the login service only
 * when the device is online, and then starts the vehicle list service. onPostExecute runs on the
 * UI thread and turns the REST result code into an EventBusCodes event and a log line.
 */
package com.briratro.redbull.ui.settings;

import android.content.Context;
import android.os.AsyncTask;

import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.utilities.NetworkUtils;

import de.greenrobot.event.EventBus;

/**
 * Task responsible for updating the configuration data
 */

public class GetConfigurationTask extends AsyncTask<Void, Void, Integer> {
	
	private Context context;
	private boolean isCoDriver;
	
	public GetConfigurationTask(Context context, boolean isCoDriver) {
		super();
		
		this.context = context;
		this.isCoDriver = isCoDriver;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		// The result starts as an error, so an offline device falls through to the default branch
		// and posts GET_DRIVER_CONFIG_FAIL.
		int result = RestService.REST_CALL_ERROR;
		// Waiting 3 seconds before requesting the configuration
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (NetworkUtils.isDeviceOnline()) {
			result = RestService.getInstance().getLoginService().getConfiguration(isCoDriver, true);
			//After getting the configuration the vehicle list is fetched again.
			ServiceManager.startVehicleListService(context, isCoDriver);
		}
		return result;
	}


	@Override
	protected void onPostExecute(Integer result) {

        switch (result) {
            case RestService.REST_CALL_SUCCESS:
         	   // Only success is posted sticky, so subscribers that register after the task
         	   // finishes still receive it.
         	   EventBus.getDefault().postSticky(new EventBusCodes(EventBusCodes.GET_DRIVER_CONFIG_SUCCESS));
         	   FMLogger.getInstance().info("Configuration updated successfully");
                break;

            case RestService.REST_CALL_UNAUTHORIZED:
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
                FMLogger.getInstance().info("Unauthorised");
                break;
                
            case RestService.REST_CALL_UPGRADE:
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
                FMLogger.getInstance().info("Upgrade Required");
                break;
                
              default:
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.GET_DRIVER_CONFIG_FAIL));
                FMLogger.getInstance().info("Failed");
                break;
        }
	}

}
