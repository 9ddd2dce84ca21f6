/*
 * Shows a dialog that lets the user pick one option of a settings item from a radio group, then
 * reports the choice on the event bus. The item arrives serialized in the fragment arguments.
 * onCreateDialog inflates the layout and keeps the radio group. onCreateView then reads the item
 * and fills that group with one button per option. The save listener writes the checked button id
 * and its option text back into the item and posts it as a SettingsChangedEvent.
 */
package com.briratro.redbull.utilities.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.SettingsChangedEvent;
import com.briratro.redbull.model.MultipleItem;
import com.briratro.redbull.model.SettingsMultipleItem;

import de.greenrobot.event.EventBus;

public class SettingsMultipleTextDialogFragment extends DialogFragment {
	public static final String SETTINGS_MULTIPLE_TEXT_DIALOG_FRAGMENT_TAG =
			"SettingsMultipleTextDialogFragment.SETTINGS_MULTIPLE_TEXT_DIALOG_FRAGMENT_TAG";
	
	/**
	 * Set in onCreateDialog, then filled by createMultipleChoiceRadioButtons and read by the save
	 * listener, so it depends on onCreateDialog running first.
	 */
	private RadioGroup radioGroup;
	/**
	 * Read from the arguments in initViews and changed in place on save before being posted.
	 */
	private SettingsMultipleItem multipleItem;

	public static SettingsMultipleTextDialogFragment newInstance(SettingsMultipleItem multipleItem) {
		Bundle bundle = new Bundle();
		// The key must match the one initViews checks, or the dialog opens with no options and no
		// title.
		bundle.putSerializable("multipleItem", multipleItem);
		SettingsMultipleTextDialogFragment fragment = new SettingsMultipleTextDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View root = inflater.inflate(R.layout.settings_multiple_text_dialog_fragment, null);

			radioGroup = (RadioGroup) root.findViewById(R.id.settingsMultipleTextRadioGroup);

			builder.setView(root);
			builder.setPositiveButton(R.string.word_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Button ids equal option ids, so this is the chosen option's id, or -1 when
					// nothing is checked.
					int radioChecked = radioGroup.getCheckedRadioButtonId();
					// For options with ids 3 and 7 where 7 is picked, the value becomes "7" and
					// the text becomes option 7's value.
					multipleItem.setValue(String.valueOf(radioChecked));
					multipleItem.setText(findRadioButtonValue(radioChecked));
					EventBus.getDefault().post(new SettingsChangedEvent(multipleItem));
					dismiss();
				}

			}).setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dismiss();
				}
			});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(savedInstanceState);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initViews();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void initViews() {
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("multipleItem")) {
			multipleItem = (SettingsMultipleItem) arguments.getSerializable("multipleItem");
			// Passing the currently selected id makes the matching button start checked.
			createMultipleChoiceRadioButtons(multipleItem.getSelectedMultipleItemId());
			getDialog().setTitle(multipleItem.getTitle());
		}
	}

	private String findRadioButtonValue(int radioButtonId) {
		for (MultipleItem item : multipleItem.getMultipleOptions()) {
			if (item.getId() == radioButtonId)
				return item.getValue();
		}
		// Reached when no option has the given id, for example the -1 of an empty selection, so
		// the item's text is set to null.
		return null;
	}

	private void createMultipleChoiceRadioButtons(int selectedItemId) {
		for (MultipleItem radioItem : multipleItem.getMultipleOptions()) {
			if (getActivity() != null) {
				RadioButton radioButton = new RadioButton(getActivity());
				radioButton.setText(radioItem.getValue());
				// Using the option id as the view id lets the save listener map the checked id
				// straight back to an option.
				radioButton.setId(radioItem.getId());
				if (radioItem.getId() == selectedItemId) {
					radioButton.setChecked(true);
				}
				radioGroup.addView(radioButton);
			}
		}
	}
}
