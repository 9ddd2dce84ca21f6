/*
 * The front end through which screens show alert, three-button, error, login and progress dialogs.
 * The public methods build and configure a dialog fragment, mostly through createAlertDialog or
 * createTimeWarningDialog, and hand it to show. show looks up the activity, tags the fragment with
 * its id and commits it, with or without allowing state loss. The progress dialog is handled
 * separately under a fixed tag, so hideProgressDialog can find and dismiss it. The only state is
 * the weak activity reference, so one helper serves one activity.
 */
package com.briratro.redbull.utilities.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.briratro.redbull.R;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.ui.AlertDialogFragment;
import com.briratro.redbull.ui.AlertDialogFragment.DialogType;
import com.briratro.redbull.utilities.SoundUtils;

import java.lang.ref.WeakReference;

/**
 * Builds AlertDialogFragments and ThreeButtonAlertDialogFragments and shows them in the support
 * fragment manager of the activity it was made for. Every dialog is shown under the tag
 * String.valueOf(id), so it can be found again by its id; its taps reach the activity's
 * AlertDialogFragment.Listener and the bus with that id.
 *
 * The activity is held weakly, because AuthManager keeps its helper in a singleton; once the
 * activity is gone, or when the helper was made without one, nothing is shown.
 */
public class DialogHelper {

    /** Plain error message, OK button. */
    private static final int ERROR_DIALOG_ID = 205;
    /** Login error message, Close button. */
    private static final int LOGIN_CLOSEABLE_ERROR_DIALOG_ID = 206;
    /**
     * Shown by showForcedLogoutDialog: titled, cancelable, with an OK button.
     */
    private static final int FORCED_LOGOUT_DIALOG_ID = 207;
    /** Handled at LoginActivity and CoDriverLoginFragment: positive opens the app's store page. */
    private static final int UPGRADE_REQUIRED_DIALOG_ID = 200;
    /** Handled at LoginActivity: positive opens the device admin request, with data 0. */
    private static final int DEVICE_ADMIN_INFO_DIALOG_ID = 204;
    /** Handled at LoginActivity: positive retries the login, negative connects to the vehicle. */
    private static final int NO_CONNECTION_DIALOG_ID = 202;
    /** Handled at LoginActivity: positive opens the date settings. */
    private static final int LOGIN_TIME_WARNING_DIALOG_ID = 203;
    /** Handled at RedbullActivity, RedbullFragmentActivity and DashboardDetailFragment. */
    private static final int TIME_WARNING_DIALOG_ID = 3014;

    /**
     * A fixed tag rather than an id, so at most one progress dialog is added and
     * hideProgressDialog can find it.
     */
    private static final String PROGRESS_DIALOG_TAG = "ProgressDialogFragment.FRAGMENT_TAG";

    private final WeakReference<FragmentActivity> activityReference;

    /**
     * A null activity is accepted; every call on such a helper then only logs or does nothing.
     */
    public DialogHelper(FragmentActivity activity) {
        activityReference = new WeakReference<FragmentActivity>(activity);
    }

    // ----- alert dialogs -----

    public void showAlertDialog(int id, int messageId) {
        // No title, cancelable, and the default dialog type of AlertDialogFragment.
        show(createAlertDialog(id, messageId, 0, true, null), false);
    }

    public void showAlertDialog(int id, int messageId, DialogType dialogType) {
        show(createAlertDialog(id, messageId, 0, true, dialogType), false);
    }

    public void showAlertDialog(int id, int messageId, int titleId, DialogType dialogType) {
        show(createAlertDialog(id, messageId, titleId, true, dialogType), false);
    }

    public void showAlertDialog(int id, int messageId, int titleId, boolean cancelable, DialogType dialogType) {
        show(createAlertDialog(id, messageId, titleId, cancelable, dialogType), false);
    }

    public void showAlertDialog(int id, String message, int titleId) {
        showAlertDialog(id, message, titleId, null);
    }

    public void showAlertDialog(int id, String message, int titleId, DialogType dialogType) {
        AlertDialogFragment dialog = createAlertDialog(id, message);
        // Unlike the overloads that take a message resource, the title is set even when titleId is
        // 0.
        dialog.setTitle(titleId);
        dialog.setCancelable(true);
        if (dialogType != null) {
            dialog.setDialogType(dialogType);
        }
        show(dialog, false);
    }

    /**
     * The title comes first here; the button labels are used by the custom button types.
     */
    public void showAlertDialog(int id, int titleId, int messageId, DialogType dialogType, int positiveLabelId,
                                int negativeLabelId) {
        // Data 0 is sent back with the taps.
        showAlertDialog(id, titleId, messageId, dialogType, positiveLabelId, negativeLabelId, 0);
    }

    /**
     * As above, with a data value that comes back with the taps (e.g. the status code to set).
     */
    public void showAlertDialog(int id, int titleId, int messageId, DialogType dialogType, int positiveLabelId,
                                int negativeLabelId, int data) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(id, data);
        dialog.setTitle(titleId);
        dialog.setMessage(messageId);
        // Unlike createAlertDialog, the type is passed on even when it is null.
        dialog.setDialogType(dialogType);
        dialog.setPositiveButtonLabel(positiveLabelId);
        dialog.setNegativeButtonLabel(negativeLabelId);
        dialog.setCancelable(true);
        show(dialog, false);
    }

    public void showNonCancelableAlertDialog(int id, int messageId, int titleId, DialogType dialogType) {
        show(createAlertDialog(id, messageId, titleId, false, dialogType), false);
    }

    /**
     * Used for regulation alerts; the data (the alert id) comes back with the taps.
     */
    public void showNonCancelableAlertDialog(int id, String message, String title, int data) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(id, data);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Cancelling by back and cancelling by an outside touch are both turned off.
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutside(false);
        show(dialog, false);
    }

    /**
     * For results that arrive while the activity may already have saved its state.
     */
    public void showAlertDialogAllowingStateLoss(int id, int messageId) {
        // The same dialog as showAlertDialog(id, messageId), but committed with state loss
        // allowed, so nothing throws. The dialog may be dropped if the activity is later restored.
        show(createAlertDialog(id, messageId, 0, true, null), true);
    }

    /**
     * Shows a dialog built by the caller (an AlertDialogFragment or a ThreeButtonAlertDialogFragment)
     * under its own id.
     */
    public void showAlertDialogAllowingStateLoss(AlertDialogFragment dialog) {
        show(dialog, true);
    }

    /**
     * Hardware warnings: the dialog comes with the system prompt tone.
     */
    public void showAlertDialogWithSystemBeep(int id, int messageId, DialogType dialogType) {
        showAlertDialog(id, messageId, dialogType);
        // The tone plays after show returns, even when show found no activity and only logged.
        SoundUtils.playDefaultNotificationSound();
    }

    /**
     * A dialog with a message and no type yet, for the caller to finish and show.
     */
    public AlertDialogFragment createAlertDialog(int id, String message) {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(id);
        dialog.setMessage(message);
        return dialog;
    }

    // ----- error messages -----

    public void displayErrorMessage(int messageId) {
        // All plain errors share id 205, so a listener cannot tell from the id which message was
        // shown.
        show(createAlertDialog(ERROR_DIALOG_ID, messageId, 0, true, DialogType.ONE_OK_BUTTON), false);
    }

    public void displayErrorMessageAllowingStateLoss(int messageId) {
        show(createAlertDialog(ERROR_DIALOG_ID, messageId, 0, true, DialogType.ONE_OK_BUTTON), true);
    }

    /**
     * A failed login: titled, with a Close button.
     */
    public void displayLoginCloseableErrorMessage(int messageId) {
        // Id 206 keeps login failures apart from plain errors for the listeners.
        show(createAlertDialog(LOGIN_CLOSEABLE_ERROR_DIALOG_ID, messageId, R.string.login_error_dialog_title, true,
                DialogType.ONE_CLOSE_BUTTON), false);
    }

    public void displayLoginCloseableErrorMessageAllowingStateLoss(int messageId) {
        show(createAlertDialog(LOGIN_CLOSEABLE_ERROR_DIALOG_ID, messageId, R.string.login_error_dialog_title, true,
                DialogType.ONE_CLOSE_BUTTON), true);
    }

    // ----- login dialogs -----

    /**
     * Tells the driver that the app must be a device administrator; OK (id 204, data 0) opens the
     * system request.
     */
    public void showDeviceAdminInfoDialog() {
        // Not cancelable, unlike the other login notices.
        show(createAlertDialog(DEVICE_ADMIN_INFO_DIALOG_ID, R.string.login_device_admin_dialog_message,
                R.string.login_device_admin_dialog_title, false, DialogType.ONE_OK_BUTTON), false);
    }

    public void showForcedLogoutDialog() {
        show(createAlertDialog(FORCED_LOGOUT_DIALOG_ID, R.string.login_forced_logout_dialog_message,
                R.string.login_forced_logout_dialog_title, true, DialogType.ONE_OK_BUTTON), false);
    }

    public void showUpgradeRequiredDialog() {
        // Unlike the forced logout notice, this one is committed with state loss allowed.
        show(createAlertDialog(UPGRADE_REQUIRED_DIALOG_ID, R.string.login_upgrade_required_dialog_message,
                R.string.login_upgrade_required_dialog_title, true, DialogType.ONE_OK_BUTTON), true);
    }

    /**
     * No network for the login: try again (positive), connect to the vehicle (negative) or cancel
     * (neutral).
     */
    public void showNoConnectionDialog() {
        // Committed with state loss allowed, like the time warnings.
        ThreeButtonAlertDialogFragment dialog = ThreeButtonAlertDialogFragment.newInstance(NO_CONNECTION_DIALOG_ID, false);
        dialog.setPositiveButtonTitleId(R.string.login_no_connection_dialog_try_again);
        dialog.setNegativeButtonTitleId(R.string.login_no_connection_dialog_connect_vehicle);
        dialog.setNeutralButtonTitleId(R.string.word_cancel);
        dialog.setTitle(R.string.login_no_connection_dialog_title);
        dialog.setMessage(R.string.login_no_connection_dialog_label);
        show(dialog, true);
    }

    /**
     * The device time is off, so the login was refused: set the time (positive) or cancel.
     */
    public void showLoginTimeWarningDialog() {
        // Id 203 sends the taps to LoginActivity, while the 3014 warning goes to the other
        // screens.
        show(createTimeWarningDialog(LOGIN_TIME_WARNING_DIALOG_ID, R.string.login_time_warning_dialog_message), true);
    }

    /**
     * The device time differs from the server time: set the time (positive) or cancel. Shown once
     * even when several screens report the same anomaly.
     */
    public void showTimeWarningDialog() {
        FragmentActivity activity = activityReference.get();
        // A dialog already added under the tag "3014" means the warning is showing, so a second
        // report adds nothing.
        if (activity != null && activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(TIME_WARNING_DIALOG_ID)) == null) {
            FMLogger.getInstance().infoUI("Showing device time warning dialog");
            show(createTimeWarningDialog(TIME_WARNING_DIALOG_ID, R.string.time_warning_dialog_message), true);
        }
    }

    // ----- progress -----

    public void showProgressDialog() {
        FragmentActivity activity = activityReference.get();
        // Nothing is added for a finishing activity or when a progress dialog is already present,
        // and the commit always allows state loss.
        if (activity != null && !activity.isFinishing()
                && activity.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG) == null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(ProgressDialogFragment.newInstance(), PROGRESS_DIALOG_TAG)
                    .commitAllowingStateLoss();
        }
    }

    public void hideProgressDialog() {
        FragmentActivity activity = activityReference.get();
        if (activity != null) {
            // Dismissing with state loss allowed does not throw after the activity has saved its
            // state. With no progress dialog showing, this does nothing.
            Fragment progress = activity.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
            if (progress != null) {
                ((DialogFragment) progress).dismissAllowingStateLoss();
            }
        }
    }

    // ----- internals -----

    private AlertDialogFragment createAlertDialog(int id, int messageId, int titleId, boolean cancelable,
                                                  DialogType dialogType) {
        // The id goes into the fragment's arguments, where show reads it back as "id" to build the
        // tag.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(id);
        dialog.setMessage(messageId);
        // 0 means there is no title resource.
        if (titleId != 0) {
            dialog.setTitle(titleId);
        }
        if (dialogType != null) {
            dialog.setDialogType(dialogType);
        }
        dialog.setCancelable(cancelable);
        // Touch-outside cancelling is always off; the cancelable flag only sets the dialog's own
        // cancel setting.
        dialog.setCancelableOnTouchOutside(false);
        return dialog;
    }

    private ThreeButtonAlertDialogFragment createTimeWarningDialog(int id, int messageId) {
        // Only the positive and negative labels are set here.
        ThreeButtonAlertDialogFragment dialog = ThreeButtonAlertDialogFragment.newInstance(id, false);
        dialog.setTitle(R.string.time_warning_dialog_title);
        dialog.setMessage(messageId);
        dialog.setPositiveButtonTitleId(R.string.time_warning_dialog_set_time);
        dialog.setNegativeButtonTitleId(R.string.word_cancel);
        return dialog;
    }

    /**
     * Shows the dialog under the tag String.valueOf(id). Without state loss allowed this throws,
     * like DialogFragment.show, when the activity has already saved its state.
     */
    private void show(AlertDialogFragment dialog, boolean allowingStateLoss) {
        FragmentActivity activity = activityReference.get();
        // A collected or finishing activity gets a log entry with the dialog id instead of a
        // dialog.
        if (activity == null || activity.isFinishing()) {
            FMLogger.getInstance().error("DialogHelper: no activity to show dialog " + dialog.getArguments().getInt("id"));
            return;
        }
        // A ThreeButtonAlertDialogFragment is accepted here as a subclass and tagged the same way,
        // which is what lets showTimeWarningDialog find an earlier warning.
        String tag = String.valueOf(dialog.getArguments().getInt("id"));
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (allowingStateLoss) {
            // Added in its own transaction, so an activity that has saved its state does not
            // throw; the dialog may then be lost when the activity is restored.
            fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        } else {
            dialog.show(fragmentManager, tag);
        }
    }
}
