/*
 * Base fragment activity that registers on the default EventBus while resumed and shows every
 * regulation alert as a non-cancelable AlertDialogFragment; it opens the date settings from the
 * time warning dialog. It uses plain register rather than the registerSticky of RedbullActivity,
 * so sticky events posted before resume are not delivered at registration. The showAlertDialog
 * helpers build AlertDialogFragments from an id, title and message and show them through the
 * support fragment manager.
 */
package com.briratro.redbull.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.briratro.redbull.eventbus.RegulationAlertEvent;
import com.briratro.redbull.eventbus.ThreeButtonAlertDialogButtonClickedEvent;
import com.briratro.redbull.eventbus.TimeAnomalyEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.utilities.ui.DialogHelper;

import de.greenrobot.event.EventBus;

/**
 * Base fragment activity for screens in the Redbull app; shows regulation alerts and device time warnings.
 */
public abstract class RedbullFragmentActivity extends FragmentActivity implements AlertDialogFragment.Listener {

    /**
     * Created in onCreate and used only to show the time warning dialog.
     */
    private DialogHelper dialogHelper;

    @SuppressWarnings("FieldCanBeLocal")
    private final int REGULATION_ALERT_ID = 3000;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters on every pause, matching the isRegistered-guarded register in onResume.
        EventBus.getDefault().unregister(this);
    }

    public void showAlertDialog(final AlertDialogFragment dialog) {
        // The tag is the id as text, so 3000 becomes "3000"; the dialog must come from
        // newInstance, since its arguments supply the id.
        final int dialogId = dialog.getArguments().getInt("id");
        dialog.show(getSupportFragmentManager(), String.valueOf(dialogId));
    }

    /**
     * Sets no DialogType, so the fragment shows a single OK button.
     */
    public void showAlertDialog(final int id, final String message, final String title) {
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(id);
        dialog.setTitle(title);
        dialog.setMessage(message);
        showAlertDialog(dialog);
    }

    public void showNonCancelableAlertDialog(final int id, final String message, final String title) {
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(id);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutside(false);
        FMLogger.getInstance().infoUI("Showing regulation alert dialog: " + message);
        showAlertDialog(dialog);
    }

    /**
     * Passes idAlertData as the fragment's data, which the Listener callbacks report back; unlike
     * the three-argument form, it writes no log line.
     */
    public void showNonCancelableAlertDialog(final int id, final String message, final String title,
                                             final int idAlertData) {
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(id, idAlertData);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCancelableOnTouchOutside(false);
        showAlertDialog(dialog);
    }

    /**
     * Same keyboard-hiding logic as RedbullActivity; nothing is done when focus is lost during
     * dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        View focusedView = getCurrentFocus();
        try{
            ret = super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException aioobe){
            FMLogger.getInstance().error("ArrayIndexOutOfBoundsException.");
        }

        if ( focusedView instanceof EditText ) {
            View w = getCurrentFocus();
            if (w == null) {
                return ret;
            }
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // x and y are in the parent's coordinate space, which matches getLeft, getRight,
            // getTop and getBottom; only an ACTION_UP outside those bounds hides the keyboard.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
                    .getBottom())) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }

        return ret;
    }

    /**
     * Unlike RedbullActivity, no alert type gets special handling: every event is shown
     * non-cancelable under 3000, with its id as the data.
     */
    public void onEvent(final RegulationAlertEvent event) {
        AlertDialogFragment.newInstance(REGULATION_ALERT_ID);
        showNonCancelableAlertDialog(REGULATION_ALERT_ID, event.getMessage(), event.getTitle(), event.getId());
    }

    public void onEvent(ThreeButtonAlertDialogButtonClickedEvent event) {
        if(event.getDialogId() == 3014) { // time warning dialog
            handleTimeWarningButtonClickedEvent(event);
        }
    }

    private void handleTimeWarningButtonClickedEvent(ThreeButtonAlertDialogButtonClickedEvent event){
        // Any other button of the time warning dialog does nothing here.
        if (event.positiveButtonClicked()) {
            FMLogger.getInstance().infoUI("Device time warning dialog: Driver has chosen to set the time");
            startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
        }
    }

    public void onEvent(TimeAnomalyEvent event) {
        dialogHelper.showTimeWarningDialog();
    }
}
