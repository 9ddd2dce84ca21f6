/*
 * Shows a dialog with one text field for editing a titled setting value and posts the entered text
 * on the event bus when saved. newInstance stores the title, value and placeholder as arguments.
 * onCreateDialog inflates the field, and onCreateView copies the arguments into the field, its
 * hint and the dialog title. Save posts the title together with the current text as a
 * SettingsTextDialogEvent.
 */
package com.briratro.redbull.utilities.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.SettingsTextDialogEvent;

import de.greenrobot.event.EventBus;

public class SettingsTextDialogFragment extends DialogFragment {
	public static final String SETTINGS_TEXT_DIALOG_FRAGMENT_TAG =
			"SettingsTextDialogFragment.SETTINGS_TEXT_DIALOG_FRAGMENT_TAG";
	
	private EditText valueEditText;
	private String title;
	private String value;
	private String placeholder;

	public static SettingsTextDialogFragment newInstance(String title, String value, String placeholder) {
		Bundle bundle = new Bundle();
		// Null title, value and placeholder become empty strings, so each key is always present in
		// the arguments.
		if (title == null) {
			title = "";
		}
		bundle.putString("title", title);

		if (value == null) {
			value = "";
		}
		bundle.putString("value", value);

		if (placeholder == null) {
			placeholder = "";
		}
		bundle.putString("placeholder", placeholder);

		SettingsTextDialogFragment fragment = new SettingsTextDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int show(FragmentTransaction fragmentTransaction, String tag) {
		// An IllegalStateException while showing is swallowed and 0 is returned instead of the
		// transaction id, so callers get no dialog and no exception.
		try {
			return super.show(fragmentTransaction, tag);
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View root = inflater.inflate(R.layout.settings_text_dialog_fragment, null);

			valueEditText = (EditText) root.findViewById(R.id.settingsTextValueTextView);

			builder.setView(root);
			builder.setPositiveButton(R.string.word_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Posts whatever the field holds at the time of the click, which may be empty.
					String textAndValue = valueEditText.getText().toString();
					// The title travels with the text so that receivers can tell which setting was
					// edited.
					EventBus.getDefault().post(new SettingsTextDialogEvent(title, textAndValue));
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Needs onCreateDialog to have run already, because loadArguments uses valueEditText and
		// getDialog().
		loadArguments();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void loadArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey("value")) {
				value = arguments.getString("value");
				valueEditText.setText(value);
			}
			if (arguments.containsKey("title")) {
				title = arguments.getString("title");
				getDialog().setTitle(title);
			}
			if (arguments.containsKey("placeholder")) {
				placeholder = arguments.getString("placeholder");
				valueEditText.setHint(placeholder);
			}
		}
	}
}
