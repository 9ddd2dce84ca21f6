/*
 * Builds a configurable AlertDialog and keeps every setting in the fragment's arguments Bundle.
 * newInstance creates that Bundle with the alert id and data, the setters write keys into it, and
 * onCreateDialog reads them back into an AlertDialog.Builder and picks the buttons by DialogType.
 * Because the setters call getArguments() directly, the fragment must come from newInstance and be
 * configured before it is shown. Taps reach the host activity only when it implements Listener,
 * and those same taps are then posted on the default EventBus as
 * AlertDialogFragmentButtonTappedEvent. The two cancel flags are copied into fields while the
 * dialog is built and applied to it later in onActivityCreated.
 */
package com.briratro.redbull.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.AlertDialogFragmentButtonTappedEvent;
import com.briratro.redbull.ui.dashboard.DashboardDetailFragment;

import de.greenrobot.event.EventBus;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Filled from the arguments in appendArgumentsToBuilder; the false default keeps a tap outside
     * the dialog from closing it unless setCancelableOnTouchOutside(true) was called.
     */
    private boolean cancelableOnTouchOutside = false;
    /**
     * Follows the same pattern as the field above: unless setCancelable(true) was called, the back
     * key cannot cancel the dialog.
     */
    private boolean cancelable = false;
    /**
     * True while the checkbox of ONE_OK_BUTTON_CHECKBOX is unticked; the change listener stores
     * the inverse of the ticked state, and no other dialog type changes it.
     */
    private boolean checkboxState = true;

    /**
     * Stores 0 as the alert data, so both callbacks report 0 unless a ticked checkbox makes the
     * positive tap report 1.
     */
    public static AlertDialogFragment newInstance(int alertId) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("id", alertId);
        args.putInt("data", 0);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(int alertId, int alertData) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("id", alertId);
        args.putInt("data", alertData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The key spelling here must stay identical to the one read in appendArgumentsToBuilder, or
     * the flag is silently ignored.
     */
    public void setCancelableOnTouchOutside(final boolean cancelable) {
        getArguments().putBoolean("cancelableOnTouchOutisde", cancelable);
    }

    @Override
    public void setCancelable(final boolean cancelable) {
        getArguments().putBoolean("cancelAll", cancelable);
    }

    public void setTitle(int title) {
        getArguments().putInt("title", title);
    }

    public void setTitle(final String title) {
        getArguments().putString("titleString", title);
    }

    public void setMessage(final String message) {
        getArguments().putString("messageString", message);
    }

    public void setMessage(int message) {
        getArguments().putInt("message", message);
    }

    public void setPositiveButtonLabel(@StringRes int resID) {
        getArguments().putInt("positiveLabel", resID);
    }

    public void setNegativeButtonLabel(@StringRes int resID) {
        getArguments().putInt("negativeLabel", resID);
    }

    public void setIcon(int icon) {
        getArguments().putInt("icon", icon);
    }

    public void setDialogType(DialogType dialogType) {
        getArguments().putSerializable("type", dialogType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final int alertId = getArguments().getInt("id");
        final int alertData = getArguments().getInt("data");
        final Listener listener;

        // Must run here so that the cancel fields are filled before onActivityCreated reads them.
        appendArgumentsToBuilder(builder);

        // A missing "type" key yields null here, which falls back to a single OK button.
        DialogType dialogType = (DialogType) getArguments().getSerializable("type");
        if (dialogType == null) {
            dialogType = DialogType.ONE_OK_BUTTON;
        }

        // The host is checked once per dialog creation; a host that is not a Listener gets no
        // callbacks and, since posting sits inside the same null check, no EventBus event either.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        } else {
            listener = null;
            Log.w("Redbull", "The Activity must implement AlertDialogFragment.Listener in order to receive AlertDialogFragment callbacks");
        }

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                if (listener != null) {
                    // For the checkbox type a ticked box replaces the data with 1: with alertData
                    // 0, ticked gives 1 and unticked gives 0. The posted event instead carries the
                    // raw data plus the checkbox flag.
                    listener.onAlertDialogPositiveButtonTapped(alertId, checkboxState ? alertData
                                                                                      : 1);
                    AlertDialogFragmentButtonTappedEvent event = new AlertDialogFragmentButtonTappedEvent(alertId, checkboxState);
                    event.setAlertDialogData(alertData);
                    EventBus.getDefault().post(event);
                }
            }
        };

        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                if (listener != null) {
                    listener.onAlertDialogNegativeButtonTapped(alertId, alertData);
                    // The negative event always reports false for the checkbox flag and carries no
                    // alert data.
                    EventBus.getDefault().post(new AlertDialogFragmentButtonTappedEvent(alertId, false));
                }
            }
        };

        if (dialogType == DialogType.ONE_OK_BUTTON) {
            builder.setPositiveButton(R.string.word_ok, positiveListener);
        }

        if (dialogType == DialogType.ONE_CLOSE_BUTTON) {
            builder.setPositiveButton(R.string.word_close, positiveListener);
        }

        if (dialogType == DialogType.ONE_OK_BUTTON_CHECKBOX) {
            // inflate dialog skeleton
            final View checkBoxView = View.inflate(activity, R.layout.prompts_checkbox_dialog, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Stored inverted: ticking the box sets checkboxState to false, which makes
                    // the positive tap report 1.
                    checkboxState = !isChecked;
                }
            });
            // 3015: no trailer or shipping reference prompt
            checkBox.setText(DashboardDetailFragment.SHIPPING_TRAILER_PROMPT_DIALOG_ID == alertId ? R.string.dashboard_no_trailer_or_shipping_ref_prompt_do_not_remind
                                             : R.string.dashboard_pending_data_prompt_do_not_remind);
            builder.setView(checkBoxView);
            builder.setPositiveButton(R.string.word_close, positiveListener);
        }

        if (dialogType == DialogType.OK_CANCEL_BUTTONS) {
            builder.setPositiveButton(R.string.word_ok, positiveListener);
            builder.setNegativeButton(R.string.word_cancel, negativeListener);
        }

        if (dialogType == DialogType.YES_NO_BUTTONS) {
            builder.setPositiveButton(R.string.word_yes, positiveListener);
            builder.setNegativeButton(R.string.word_no, negativeListener);
        }

        if (dialogType == DialogType.ONE_CUSTOM_BUTTON) {

            // This type shows only a negative button, so its tap goes through negativeListener;
            // the label is Close unless setNegativeButtonLabel was called.
            int negativeLabelID = R.string.word_close;
            if (getArguments().containsKey("negativeLabel")) {
                negativeLabelID = getArguments().getInt("negativeLabel");
            }
            builder.setNegativeButton(negativeLabelID, negativeListener);
        }

        if (dialogType == DialogType.TWO_CUSTOM_BUTTONS) {

            // The labels default to Yes and No when setPositiveButtonLabel or
            // setNegativeButtonLabel was not called.
            int positiveLabelID = R.string.word_yes;
            if (getArguments().containsKey("positiveLabel")) {
                positiveLabelID = getArguments().getInt("positiveLabel");
            }
            builder.setPositiveButton(positiveLabelID, positiveListener);

            int negativeLabelID = R.string.word_no;
            if (getArguments().containsKey("negativeLabel")) {
                negativeLabelID = getArguments().getInt("negativeLabel");
            }
            builder.setNegativeButton(negativeLabelID, negativeListener);
        }

        return builder.create();
    }

    /**
     * Each key is applied only when present, so unset values keep the builder's defaults. The
     * string title and message come after their resource forms and override them when both are
     * set.
     */
    protected void appendArgumentsToBuilder(final AlertDialog.Builder builder) {
        if (getArguments().containsKey("cancelableOnTouchOutisde")) {
            cancelableOnTouchOutside = getArguments().getBoolean("cancelableOnTouchOutisde");
        }
        if (getArguments().containsKey("cancelAll")) {
            cancelable = getArguments().getBoolean("cancelAll");
        }
        if (getArguments().containsKey("title")) {
            int title = getArguments().getInt("title");
            builder.setTitle(title);
        }
        if (getArguments().containsKey("message")) {
            int message = getArguments().getInt("message");
            builder.setMessage(message);
        }
        if (getArguments().containsKey("icon")) {
            int icon = getArguments().getInt("icon");
            builder.setIcon(icon);
        }
        if (getArguments().containsKey("titleString")) {
            String title = getArguments().getString("titleString");
            builder.setTitle(title);
        }
        if (getArguments().containsKey("messageString")) {
            String message = getArguments().getString("messageString");
            builder.setMessage(message);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies to the created Dialog the values that onCreateDialog copied from the arguments.
        getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutside);
        getDialog().setCancelable(cancelable);
    }

    /**
     * Implemented by the hosting activity. data is the value given to newInstance, except that a
     * positive tap with the checkbox ticked reports 1.
     */
    public interface Listener {
        void onAlertDialogPositiveButtonTapped(int alertId, int data);

        void onAlertDialogNegativeButtonTapped(int alertId, int data);
    }

    /**
     * Selects which buttons onCreateDialog adds; ONE_CUSTOM_BUTTON shows a single negative button,
     * and only ONE_OK_BUTTON_CHECKBOX adds the checkbox view.
     */
    public enum DialogType {
        ONE_OK_BUTTON,
        OK_CANCEL_BUTTONS,
        YES_NO_BUTTONS,
        ONE_OK_BUTTON_CHECKBOX,
        ONE_CUSTOM_BUTTON,
        TWO_CUSTOM_BUTTONS,
        ONE_CLOSE_BUTTON
    }
}
