package com.briratro.redbull.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.services.ServiceManager;

/**
 * This receiver starts the log upload when a network becomes available.
 */
public class NetworkUtils extends BroadcastReceiver {

    /**
     * @param context Activity Context
     * @return true if device is connected to a data source (WIFI/MOBILE)
     */
    public static boolean hasDataConnection(Context context) {
        boolean networkConnected = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On devices without Wi-Fi hardware, getNetworkInfo can return null, so wifi is checked
        // through isConnected below.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobile != null) {
            networkConnected = isConnected(wifi) || mobile.isConnected();
        } else {
            networkConnected = isConnected(wifi);
        }

        return networkConnected;
    }

    /**
     * @param context Activity Context
     * @return true if device is connected to WIFI
     */
    public static boolean hasWifiConnection(Context context) {
        boolean networkConnected = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            networkConnected = isConnected(wifi);
        }

        return networkConnected;
    }

    /**
     * Logs the current network availability (Cell, Wifi, both or none).
     */
    public static void logNetworkState(Context context) {
        FMLogger logger = FMLogger.getInstance();
        // Get the device's connectivity manager so that we can find out what communication services are available on the device currently
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get a network statuses
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (isConnected(mobileNetInfo) && isConnected(wifiInfo)) {
            logger.info("Network Connectivity Status: Both Cell and Wifi currently available");
        } else if (isConnected(wifiInfo)) {
            logger.info("Network Connectivity Status: Wifi currently available");

        } else if (isConnected(mobileNetInfo)) {
            logger.info("Network Connectivity Status: Cell currently available");
        } else {
            logger.info("Network Connectivity Status: No Cell or Wifi currently available");
        }
    }

    /**
     * Passing null counts as not connected, so missing network types are handled.
     */
    private static boolean isConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Determine whether the device is online.
     *
     * @return true if the device has any sort of connection to a network over which the mobile app can exchange data
     * with a server; otherwise, false
     */
    public static boolean isDeviceOnline() {
        return hasDataConnection(RedbullApplication.getAppContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the device's connectivity manager so that we can find out what communication services are available on the device currently
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get a network statuses
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // The upload starts only when a driver is active and has logs waiting to be sent.
        if (isConnected(mobileNetInfo) || isConnected(wifiInfo)) {
            if (ActiveDrivers.getInstance().getDriver() != null && DriverManager.getInstance().isLogUploadRequired()) {
                ServiceManager.startLogUploadService(context);
            }
        }
    }
}
