/*
 * Asks for one line of text in a dialog that cannot be cancelled, and reports the answer over the
 * default EventBus instead of through a callback. The caller fills an
 * EditTextDialogFragmentParams, and newInstance copies it into the argument Bundle. onCreateDialog
 * rebuilds the whole dialog from that Bundle every time it runs. The only other state is the typed
 * text, which onSaveInstanceState stores under TEXT and onCreateDialog puts back.
 */
package com.briratro.redbull.utilities.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.briratro.redbull.eventbus.EditTextDialogFragmentButtonTappedEvent;

import de.greenrobot.event.EventBus;

/**
 * Dialog with a message and one text field. The positive button posts an
 * EditTextDialogFragmentButtonTappedEvent with the entered text, the negative button one without
 * text; both carry the dialog id from the params. It cannot be cancelled, so one of the two always
 * arrives.
 */
public class EditTextDialogFragment extends DialogFragment {

    /**
     * Bundle keys: TEXT is used in the saved instance state, the rest in the arguments.
     */
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String PLACEHOLDER = "placeholder";
    private static final String POSITIVE_BUTTON = "positiveButtonStringId";
    private static final String NEGATIVE_BUTTON = "negativeButtonStringId";
    private static final String TEXT = "text";

    /**
     * Made again in every onCreateDialog and read by the positive button and onSaveInstanceState;
     * null until a dialog has been built.
     */
    private EditText editText;

    /**
     * Only the params' values are copied, so changing the params object afterwards does not change
     * the dialog. An id left unset is stored, and later posted, as 0.
     */
    public static EditTextDialogFragment newInstance(EditTextDialogFragmentParams params) {
        Bundle args = new Bundle();
        args.putInt(ID, params.id);
        args.putString(TITLE, params.title);
        args.putString(MESSAGE, params.message);
        args.putString(PLACEHOLDER, params.placeholder);
        args.putInt(POSITIVE_BUTTON, params.positiveButtonStringId);
        args.putInt(NEGATIVE_BUTTON, params.negativeButtonStringId);
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(args);
        // A non-cancelable fragment also ignores back and taps outside, so the two buttons are the
        // only way to close it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Read once and captured final by both listeners, so every event carries the id this
        // dialog was built with.
        final int id = args.getInt(ID);

        editText = new EditText(getActivity());
        editText.setHint(args.getString(PLACEHOLDER));
        // When the dialog is recreated, for example on rotation, the text typed so far comes back
        // from what onSaveInstanceState stored. On a first show the field holds only the hint.
        if (savedInstanceState != null) {
            editText.setText(savedInstanceState.getString(TEXT));
        }
        // 16 dp converted to pixels for the screen density, for example 32 px at a density of 2.0.
        // It is used only as the left and right inset.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(TITLE));
        builder.setMessage(args.getString(MESSAGE));
        FrameLayout container = new FrameLayout(getActivity());
        container.setPadding(padding, 0, padding, 0);
        container.addView(editText);
        builder.setView(container);
        builder.setPositiveButton(args.getInt(POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read when the button is tapped, so it is whatever the field holds at
                // that moment.
                EventBus.getDefault().post(EditTextDialogFragmentButtonTappedEvent.createPositiveButtonTapped(id,
                        editText.getText().toString()));
            }
        });
        builder.setNegativeButton(args.getInt(NEGATIVE_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative event carries only the id; the typed text is dropped.
                EventBus.getDefault().post(EditTextDialogFragmentButtonTappedEvent.createFalseButtonTapped(id));
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Covers a save that happens before onCreateDialog has made the field.
        if (editText != null) {
            outState.putString(TEXT, editText.getText().toString());
        }
    }

    /**
     * What the dialog shows: its id (used in the tap events), title, message, the field's hint and
     * the two button labels.
     */
    public static class EditTextDialogFragmentParams {
        private int id;
        private String title;
        private String message;
        private String placeholder;
        private int positiveButtonStringId;
        private int negativeButtonStringId;

        public EditTextDialogFragmentParams() {
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public void setPositiveButtonStringId(int positiveButtonStringId) {
            this.positiveButtonStringId = positiveButtonStringId;
        }

        public void setNegativeButtonStringId(int negativeButtonStringId) {
            this.negativeButtonStringId = negativeButtonStringId;
        }
    }
}
