/*
 * Receives Android's device-admin enable and disable callbacks. Each one mirrors the new state
 * into SessionDriverPersistence and logs a matching analytics event under the settings section.
 * isDeviceAdminActive instead asks DevicePolicyManager for the live state of this receiver, so it
 * can differ from the persisted flag.
 */
package com.briratro.redbull.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.briratro.redbull.flurry.FlurryUtils;
import com.briratro.redbull.rest.service.SessionDriverPersistence;

public class DeviceAdministrator extends DeviceAdminReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The base DeviceAdminReceiver dispatches the intent to onEnabled, onDisabled and its other
    // callbacks.
    super.onReceive(context, intent);
  }

  @Override
  public void onEnabled(Context context, Intent intent) {
    super.onEnabled(context, intent);
    SessionDriverPersistence.init(context).setDeviceAdminActive(true);
    FlurryUtils.logEvent(FlurryUtils.Section.SETTINGS, FlurryUtils.Page.DEVICE_ADMIN, FlurryUtils.Area.ON);
  }

  @Override
  public void onDisabled(Context context, Intent intent) {
    super.onDisabled(context, intent);
    SessionDriverPersistence.init(context).setDeviceAdminActive(false);
    FlurryUtils.logEvent(FlurryUtils.Section.SETTINGS, FlurryUtils.Page.DEVICE_ADMIN, FlurryUtils.Area.OFF);
  }

  public static boolean isDeviceAdminActive(Context context) {
    DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName mAdminName = new ComponentName(context, DeviceAdministrator.class);
    // Reports false when the policy service is unavailable instead of throwing.
    return (mDPM != null && mDPM.isAdminActive(mAdminName));
  }
}
