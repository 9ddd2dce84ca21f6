/*
 * Shows an indeterminate progress dialog with the processing message that the user cannot close,
 * so it stays up until the code that showed it dismisses it.
 */
package com.briratro.redbull.utilities.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.briratro.redbull.R;

/**
 * Indeterminate "processing" dialog that the driver cannot dismiss; it is removed by whoever
 * showed it, found again by its tag ("ProgressDialogFragment.FRAGMENT_TAG").
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Blocks closing with the back button; setCanceledOnTouchOutside below blocks taps outside
        // the dialog.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.word_processing));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
