/*
 * Reports whether the app holds each runtime permission in the shared permissions array, which
 * PermissionsHelper checks before deciding to show its dialog.
 */
package com.briratro.redbull.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsManager {

    /*
     * Android required permissions for devices above 6.0 version.
     */
public static final String[] permissions = {Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.GET_ACCOUNTS};

public boolean isPermissionGranted(Context context, String permission) {
     return ContextCompat.checkSelfPermission(context, permission)
             == PackageManager.PERMISSION_GRANTED;
             }

public boolean isAllPermissionGranted(Context context) {
     boolean isAllAllowed = false;

     // Stops at the first permission not granted and returns false. True is reached only when all
     // three pass, and an empty array would also give true.
     for (String tmpPermission : permissions) {
         if (!isPermissionGranted(context, tmpPermission)) {
             return isAllAllowed;
         }
     }

         isAllAllowed = true;

         return isAllAllowed;
         }
         }
