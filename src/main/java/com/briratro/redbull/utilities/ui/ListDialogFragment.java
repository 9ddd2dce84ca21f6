/*
 * Shows a titled list built from its arguments and reports the result over the default EventBus:
 * either the tapped item's position or a cancel event. Neither event carries an id, so a
 * subscriber cannot tell which list dialog answered.
 */
package com.briratro.redbull.utilities.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.briratro.redbull.eventbus.DialogFragmentItemClickedEvent;
import com.briratro.redbull.eventbus.ListDialogFragmentCancelEvent;

import de.greenrobot.event.EventBus;

/**
 * A titled list of choices. The index of the chosen item is posted as a
 * DialogFragmentItemClickedEvent; a cancel posts a ListDialogFragmentCancelEvent.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String ITEMS = "items";
    private static final String TITLE = "title";

    public static DialogFragment newInstance(CharSequence[] items, String title) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequenceArray(ITEMS, items);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE));
        builder.setItems(getArguments().getCharSequenceArray(ITEMS), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the zero-based position in the items array, for example 1 for the
                // second entry. Tapping an item closes the dialog, but that is a dismiss, not a
                // cancel.
                EventBus.getDefault().post(new DialogFragmentItemClickedEvent(which));
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EventBus.getDefault().post(new ListDialogFragmentCancelEvent());
    }
}
