/*
 * Registers the device for push messages on a background thread. When the device is online and the
 * Play services check passes, it gets a registration id from GoogleCloudMessaging and sends it to
 * the server's registration service. The status code that service returns becomes the task result.
 * onPostExecute then turns that code into an EventBus event and a log line.
 */
package com.briratro.redbull.ui.login;

import android.content.Context;
import android.os.AsyncTask;

import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.utilities.GCMUtil;
import com.briratro.redbull.utilities.NetworkUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class RegisterGCMTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Used both for the Play services check and to obtain the GoogleCloudMessaging instance.
     */
    private Context context;

    public RegisterGCMTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Starts as an internal-error code, so being offline, lacking Play services or an
        // IOException all end in the failure branch.
        int response = HttpURLConnection.HTTP_INTERNAL_ERROR;

        if (NetworkUtils.isDeviceOnline() && GCMUtil.checkPlayServices(context)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String regid;
            try {
                regid = gcm.register("YOUR_GCM_SENDER_ID");
                response = RestService.getInstance().getGCMRegistrationService().register(regid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(Integer response) {
        // REST_CALL_UPGRADE is a RestService status constant. Any code not matched here, including
        // the default 500, posts ASYNC_REGISTER_GCM_FAIL.
        switch (response) {
            case HttpURLConnection.HTTP_OK:
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.ASYNC_REGISTER_GCM_SUCCESS));
                FMLogger.getInstance().info("RegisterGCMTask: Registered for push successfully");
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
                FMLogger.getInstance().info("RegisterGCMTask: Unauthorised");
                break;
            case RestService.REST_CALL_UPGRADE:
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
                FMLogger.getInstance().info("RegisterGCMTask: Upgrade Required");
                break;
            default:
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.ASYNC_REGISTER_GCM_FAIL));
                FMLogger.getInstance().info("RegisterGCMTask: Registration failed");
                break;
        }
    }
}
