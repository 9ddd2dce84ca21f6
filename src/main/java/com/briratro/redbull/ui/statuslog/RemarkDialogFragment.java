/*
 * Shows a dialog where the driver edits a status remark, capped at 150 characters, or 135 when the
 * waiting-time variant is requested. newInstance puts the initial text and the waiting-time flag
 * in the arguments. onCreateDialog inflates the layout and keeps the edit and counter views in
 * fields. onCreateView runs afterwards and reads the arguments to set the title, the length filter
 * and the live counter. Saving posts a RemarkChangedEvent with the text on the default EventBus
 * and closes the dialog; a driver-status update closes it when the driver is driving.
 */
package com.briratro.redbull.ui.statuslog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.RemarkChangedEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;

import de.greenrobot.event.EventBus;

import org.springframework.util.StringUtils;

@SuppressLint("InflateParams")
public class RemarkDialogFragment extends DialogFragment {

	/**
	 * Argument keys: newInstance stores the initial remark and the waiting-time flag under them,
	 * and onCreateView reads both back.
	 */
	public static final String REMARK_VALUE = "RemarkDialogFragment.REMARK_VALUE";
	public static final String REMARK_WAITING_TIME = "RemarkDialogFragment.REMARK_WAITING_TIME";
	public static final String REMARK_DIALOG_FRAGMENT_TAG = "RemarkDialogFragment.REMARK_DIALOG_FRAGMENT_TAG";

	/**
	 * Character limit applied to the remark. initViews replaces it with the 135 limit when the
	 * waiting-time flag is set, and the counter shows it as the denominator.
	 */
	private int maxRemarkCount = 150;
	private int maxRemarkCountWithWaitingTime = 135;

	private EditText remarkEditTextView;
	private TextView remarkCountTextView;

	public static RemarkDialogFragment newInstance(String remarkValue, boolean remarkWaitingTime) {
		RemarkDialogFragment frag = new RemarkDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(REMARK_WAITING_TIME, remarkWaitingTime);
		args.putString(REMARK_VALUE, remarkValue);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Wraps the normal show. If committing the transaction throws IllegalStateException, the
	 * dialog stays unshown and 0 is returned in place of the back-stack id.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		try {
			return super.show(transaction, tag);
		} catch (IllegalStateException e) {
			return 0;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// recupero i parametri
		boolean remarkWaitingTime = false;
		String remarkValue = null;
		
		// Missing arguments or keys keep the defaults: no waiting time, and a null initial remark,
		// which setText shows as an empty field.
		Bundle extras = getArguments();
		if(extras != null) {
			if (extras.containsKey(REMARK_WAITING_TIME))
				remarkWaitingTime = extras.getBoolean(REMARK_WAITING_TIME);
			if (extras.containsKey(REMARK_VALUE))
				remarkValue = extras.getString(REMARK_VALUE);
		}
		
		// setto titolo
		setupTitle(remarkWaitingTime);
		
		// init delle views
		initViews(remarkWaitingTime, remarkValue);
		
		// The dialog already holds the layout inflated in onCreateDialog, so no separate view is
		// built here and the base implementation is returned.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * The title is the base string, followed by a space and the waiting-time string when the flag
	 * is true.
	 */
	private void setupTitle(boolean remarkWaitingTime) {
		String originalTitle = getString(R.string.remark_dialog_fragment_title);
		StringBuilder sb = new StringBuilder();
		sb.append(originalTitle);
		if(remarkWaitingTime) {
			sb.append(" ");
			sb.append(getString(R.string.remark_dialog_fragment_waiting_time));
		}
		
		getDialog().setTitle(sb.toString());
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// With no attached activity the plain base dialog is returned and the view fields stay
		// null.
		if(getActivity() == null)
			return super.onCreateDialog(savedInstanceState);
			
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());		
		View rootView = inflater.inflate(R.layout.remark_dialog_fragment, null);
		remarkEditTextView = (EditText) rootView.findViewById(R.id.remarkEditText);
		remarkCountTextView = (TextView) rootView.findViewById(R.id.remarkCountTextView);

		adb.setView(rootView);

		// Save logs the remark, posts it as a RemarkChangedEvent and closes the dialog; cancel
		// only closes it.
		adb.setPositiveButton(R.string.word_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FMLogger.getInstance().infoUI("Driver added remark to status: " + remarkEditTextView.getText().toString());
						RemarkChangedEvent remarkChangedEvent = new RemarkChangedEvent(remarkEditTextView.getText().toString());
						EventBus.getDefault().post(remarkChangedEvent);
						dismiss();
					}
				}).setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				});

		return adb.create();
	}
	
	/**
	 * Needs the view fields that onCreateDialog sets. The filter is installed before the text, so
	 * an initial remark longer than the limit is cut to it. For example, a 140-character remark in
	 * the waiting-time variant keeps 135 characters.
	 */
	public void initViews(boolean remarkWaitingTime, String remarkValue){
		if(remarkWaitingTime) {
			maxRemarkCount = maxRemarkCountWithWaitingTime;
		}
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(maxRemarkCount);
		remarkEditTextView.setFilters(filters);
		remarkEditTextView.setText(remarkValue);
		
		// text change listener
		remarkEditTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateRemarkCountTextView();
				AlertDialog d = (AlertDialog) getDialog();
				// Save is enabled only when the text contains a non-whitespace character, so
				// clearing the field or typing only spaces disables it.
				d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(StringUtils.hasText(s.toString()));
			}
		});
		// The watcher is registered after setText, so the initial text never triggers it; this
		// call draws the first counter value.
		updateRemarkCountTextView();		
	}
	
	private void updateRemarkCountTextView() {
		// Shows used versus allowed characters, for example 42/150, or 42/135 in the waiting-time
		// variant.
		remarkCountTextView.setText(remarkEditTextView.getText().length() + "/" + String.valueOf(maxRemarkCount));
	}

	/**
	 * Called on the main thread for EventBusCodes posts while this object is registered with
	 * EventBus. Only UPDATE_DRIVER_STATUS is handled, and each time it looks up the active
	 * driver's current status code.
	 */
	public void onEventMainThread(EventBusCodes event) {
		switch (event.getTaskIdentifier()) {
		case EventBusCodes.UPDATE_DRIVER_STATUS:
			if(DriverManager.getInstance().getCurrentStatusCode(ActiveDrivers.getInstance().getDriver().getId())==ClassConstants.STATUS_CODE_DRIVING){
				// close the dialog when the driver's current status code is 2
				dismiss();	
			}
			break;
		default:
			break;
		}
	}
}
