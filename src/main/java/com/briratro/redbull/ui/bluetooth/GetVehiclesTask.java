/*
 * Fetches vehicles for a list of keys from the REST vehicle service on a background thread. Then,
 * on the UI thread, it saves them in the local database and posts the outcome on the default
 * EventBus. A null result posts ASYNC_VEHICLE_DOWNLOAD_FAIL and saves nothing; any non-null list,
 * even an empty one, is saved and posts ASYNC_VEHICLE_DOWNLOAD_SUCCESS.
 */
package com.briratro.redbull.ui.bluetooth;

import android.os.AsyncTask;

import com.briratro.redbull.database.VehicleDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.VehicleService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class GetVehiclesTask extends AsyncTask<Void, Void, ArrayList<Vehicle>> {

    private VehicleService vehicleService;
    private ArrayList<Long> vehicleKeys;

    public GetVehiclesTask(ArrayList<Long> vehicleKeys) {
        this.vehicleKeys = vehicleKeys;
    }

    @Override
    protected ArrayList<Vehicle> doInBackground(Void... params) {
        vehicleService = RestService.getInstance().getVehicleService();
        ArrayList<Vehicle> vehicles = vehicleService.getVehicles(vehicleKeys);
        return vehicles;
    }

    @Override
    protected void onPostExecute(ArrayList<Vehicle> vehicles) {
        // Null is the only failure signal, and listeners learn the result only through the posted
        // event.
        if(vehicles != null) {
            VehicleDbService.getInstance().saveVehicles(vehicles);
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.ASYNC_VEHICLE_DOWNLOAD_SUCCESS));
        } else {
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.ASYNC_VEHICLE_DOWNLOAD_FAIL));
        }
    }
}
