/*
 * Checks the permissions listed in PermissionsManager and, while any is missing, shows a dialog
 * with a single button that opens the app's system settings page. The dialog is held in a static
 * field, so every helper instance shares it. performPermissionCheck creates and shows the dialog.
 * A later check that finds everything granted, or a call to dismissPermissionAlert, closes
 * whichever dialog was shown last.
 */
package com.briratro.redbull.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.briratro.redbull.R;

public class PermissionsHelper {

    private PermissionsManager permissionManager ;
    private static AlertDialog alertDialog;

    public PermissionsHelper(){
        permissionManager = new PermissionsManager();
    }

    /**
     * Returns true only when this call showed a dialog. When every permission is granted it
     * returns false and closes any dialog still showing.
     */
    public boolean performPermissionCheck(final Context context){
        boolean isPermissionAlertVisible = false;

        if (Build.VERSION.SDK_INT >= 6) {
            if (!permissionManager.isAllPermissionGranted(context)) {
                showPermissionAlert(context);
                isPermissionAlertVisible = true;
            } else {
                // All permissions are granted now, so dismiss a dialog still shown.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }

        return  isPermissionAlertVisible;
    }

    public void dismissPermissionAlert(){
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
    private void showPermissionAlert(final Context context) {
        String positiveButtonText = context.getResources().getString(R.string.enable_permissions_button);
        String message = context.getResources().getString(R.string.enable_permissions_settings);

        // setCancelable(false) stops back presses from closing the dialog, so it stays up until a
        // later check dismisses it. Each call replaces the static reference with the new dialog.
        alertDialog = new AlertDialog.Builder(context).setCancelable(false)
                .setMessage(message).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openApplicationSettings(context);
                    }
                }).show();

    }

    /**
     * Opens application's settings page when permission enabling option is chosen.
     */
    private void openApplicationSettings(Context context) {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme URI carrying this app's package name picks which app's details page
        // the settings screen opens.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        appSettingsIntent.setData(uri);
        context.startActivity(appSettingsIntent);
    }

}
