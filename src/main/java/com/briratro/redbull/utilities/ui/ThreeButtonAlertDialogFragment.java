/*
 * Builds an alert dialog with positive and negative buttons and an optional neutral one. Each
 * button posts a ThreeButtonAlertDialogButtonClickedEvent that carries the alert id and which
 * button was clicked. Callers create the fragment with newInstance, then set button title resource
 * ids and the cancelable flag, all of which are stored in the arguments. When the dialog is built,
 * appendArgumentsToBuilder copies the arguments into fields, and only then does
 * setupButtonsOfBuilder add buttons that use those fields.
 */
package com.briratro.redbull.utilities.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.briratro.redbull.eventbus.ThreeButtonAlertDialogButtonClickedEvent;
import com.briratro.redbull.ui.AlertDialogFragment;

import de.greenrobot.event.EventBus;

public class ThreeButtonAlertDialogFragment extends AlertDialogFragment {

	/**
	 * Resource ids copied from the arguments in appendArgumentsToBuilder; each stays 0 if its
	 * setter was never called.
	 */
	private int positiveButtonTitleId;
	private int negativeButtonTitleId;
	private int neutralButtonTitleId;
	/**
	 * Lets event receivers tell this alert apart from others that post the same event type.
	 */
	private int alertId;

	/**
	 * Creates the arguments bundle that the setters below write into, so those setters need an
	 * instance made here.
	 */
	public static ThreeButtonAlertDialogFragment newInstance(int alertId, boolean cancelable) {
		ThreeButtonAlertDialogFragment frag = new ThreeButtonAlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", alertId);
		frag.setArguments(args);
		return frag;
	}

	public void setPositiveButtonTitleId(int positiveButtonTitleId) {
		getArguments().putInt("positiveButtonTitleId", positiveButtonTitleId);
	}

	public void setNegativeButtonTitleId(int negativeButtonTitleId) {
		getArguments().putInt("negativeButtonTitleId", negativeButtonTitleId);
	}

	public void setNeutralButtonTitleId(int neutralButtonTitleId) {
		getArguments().putInt("neutralButtonTitleId", neutralButtonTitleId);
	}

	@Override
	public void setCancelable(boolean cancelable) {
		// Records the flag and passes it to the parent; appendArgumentsToBuilder applies it to the builder.
		super.setCancelable(cancelable);
		getArguments().putBoolean("cancelable", cancelable);
	}

	@Override
	protected void appendArgumentsToBuilder(AlertDialog.Builder builder) {
		super.appendArgumentsToBuilder(builder);
		if (getArguments().containsKey("positiveButtonTitleId")) {
			positiveButtonTitleId = getArguments().getInt("positiveButtonTitleId");
		}
		if(getArguments().containsKey("negativeButtonTitleId")) {
			negativeButtonTitleId = getArguments().getInt("negativeButtonTitleId");
		}
		if(getArguments().containsKey("neutralButtonTitleId")){
			neutralButtonTitleId = getArguments().getInt("neutralButtonTitleId");
		}

		if (getArguments().containsKey("cancelable")) {
			boolean cancelable = getArguments().getBoolean("cancelable");
			builder.setCancelable(cancelable);
		}
		// The id is read at build time and then captured by every button listener.
		alertId = getArguments().getInt("id");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Must run before setupButtonsOfBuilder, because the button titles come from the fields it
		// fills.
		appendArgumentsToBuilder(builder);
		setupButtonsOfBuilder(builder);
		return builder.create();
	}

	private void setupButtonsOfBuilder(AlertDialog.Builder builder) {
		setupPositiveButtonOfBuilder(builder);
		setupNegativeButtonOfBuilder(builder);

		// The neutral button is added only if setNeutralButtonTitleId was called; the positive and
		// negative buttons are always added.
		if(getArguments().containsKey("neutralButtonTitleId")){
			setupNeutralButtonOfBuilder(builder);
		}
	}

	private void setupNeutralButtonOfBuilder(AlertDialog.Builder builder) {
		DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int whichButton) {
				EventBus.getDefault().post(new ThreeButtonAlertDialogButtonClickedEvent(alertId, ThreeButtonAlertDialogButtonClickedEvent.ThreeButtonClickedType.NEUTRAL));
			}
		};
		builder.setNeutralButton(neutralButtonTitleId, neutralListener);
	}

	private void setupNegativeButtonOfBuilder(AlertDialog.Builder builder) {
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int whichButton) {
				EventBus.getDefault().post(new ThreeButtonAlertDialogButtonClickedEvent(alertId, ThreeButtonAlertDialogButtonClickedEvent.ThreeButtonClickedType.NEGATIVE));
			}
		};
		builder.setNegativeButton(negativeButtonTitleId, negativeListener);
	}

	private void setupPositiveButtonOfBuilder(AlertDialog.Builder builder) {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int whichButton) {
				EventBus.getDefault().post(new ThreeButtonAlertDialogButtonClickedEvent(alertId, ThreeButtonAlertDialogButtonClickedEvent.ThreeButtonClickedType.POSITIVE));
			}
		};
		builder.setPositiveButton(positiveButtonTitleId, positiveListener);
	}

}
