/*
 * Shows a dialog of on/off switches, one per prompt in a serialized prompt list, and posts each
 * prompt's state when saved. onCreateDialog inflates the layout and keeps its container.
 * onCreateView then reads the list and builds one row per prompt, with a label on the left and a
 * switch on the right. A shared listener writes "1" or "0" into the matching prompt whenever a
 * switch changes. On save, each prompt is copied into a new SettingsItem that carries the list's
 * title and is posted as a SettingsChangedEvent. Each prompt's text must parse as an int, because
 * it serves as the switch's view id.
 */
package com.briratro.redbull.utilities.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.SettingsChangedEvent;
import com.briratro.redbull.model.PromptsListItem;
import com.briratro.redbull.model.SettingsItem;

import de.greenrobot.event.EventBus;

public class SettingsPromptsDialogFragment extends DialogFragment {
	public static final String SETTINGS_PROMPTS_DIALOG_FRAGMENT_TAG =
			"SettingsPromptsDialogFragment.SETTINGS_PROMPTS_DIALOG_FRAGMENT_TAG";
	
	/**
	 * Container that receives one row per prompt; set in onCreateDialog and filled from
	 * onCreateView.
	 */
	private LinearLayout promptsLayout;
	/**
	 * One listener shared by every switch; it tells them apart by view id.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	private PromptsListItem multipleItemList;

	public static SettingsPromptsDialogFragment newInstance(PromptsListItem multipleItems) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("multipleItemList", multipleItems);
		SettingsPromptsDialogFragment fragment = new SettingsPromptsDialogFragment();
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
			View root = inflater.inflate(R.layout.settings_prompts_dialog_fragment, null);

			promptsLayout = (LinearLayout) root.findViewById(R.id.settingsPromptsLayout);

			builder.setView(root);
			builder.setPositiveButton(R.string.word_save, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Posts one event per prompt, so a list of three prompts produces three
					// events.
					for (SettingsItem promptItem : multipleItemList.prompts) {
						// The copy replaces the prompt's own title with the list's title and keeps
						// the value the switches last wrote.
						EventBus.getDefault().post(new SettingsChangedEvent(new SettingsItem(promptItem.getText(),
								multipleItemList.getTitle(), promptItem.getValue(), promptItem.getType(),
								promptItem.getPlaceholder(), promptItem.isReadOnly())));
						dismiss();
					}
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
		if (arguments != null && arguments.containsKey("multipleItemList")) {
			multipleItemList = (PromptsListItem) arguments.getSerializable("multipleItemList");
			onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					for (SettingsItem item : multipleItemList.prompts) {
						// Maps a switch back to its prompt by parsing the prompt's text, the same
						// number addCompatSwitch used as the view id; text that is not a number
						// throws NumberFormatException.
						if (Integer.parseInt(item.getText()) == buttonView.getId()) {
							item.setValue(isChecked ? "1" : "0");
						}
					}
				}
			};
			createMultiplePrompts(multipleItemList, onCheckedChangeListener);
			getDialog().setTitle(multipleItemList.getTitle());
		}
	}

	private void createMultiplePrompts(PromptsListItem multipleItemList,
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		if (getActivity() != null) {
			for (SettingsItem promptItem : multipleItemList.prompts) {

				RelativeLayout promptLayout = new RelativeLayout(getActivity());
				// The same dimension resource gives the padding on all four sides of each row.
				int paddingValue = getActivity().getResources().getDimensionPixelSize(R.dimen.settings_top_bottom_margin);
				promptLayout.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
				addTitle(promptLayout, promptItem);
				addCompatSwitch(promptLayout, promptItem, onCheckedChangeListener);
				promptsLayout.addView(promptLayout);
			}
		}
	}

	private void addTitle(RelativeLayout promptLayout, SettingsItem promptItem) {
		TextView label = new TextView(getActivity());
		label.setText(promptItem.getTitle());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Keeps the label from running under the switch, which addCompatSwitch gives this same id.
		params.addRule(RelativeLayout.LEFT_OF, Integer.parseInt(promptItem.getText()));
		label.setLayoutParams(params);
		promptLayout.addView(label);
	}

	private void addCompatSwitch(RelativeLayout promptLayout, SettingsItem promptItem,
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		CompoundButton compoundButton;
		// Switch is only used from API 14 up, and older devices get a ToggleButton; both are
		// CompoundButtons, so the listener works for either.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			compoundButton = new Switch(getActivity());
		} else {
			compoundButton  = new ToggleButton(getActivity());
		}
		// Runs before the listener is attached, so this call does not touch the prompt's value.
		compoundButton.setChecked(promptItem.isReadOnly());

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		compoundButton.setLayoutParams(params2);
		// This id must match the LEFT_OF rule in addTitle and the lookup in the listener.
		compoundButton.setId(Integer.parseInt(promptItem.getText()));
		promptLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		compoundButton.setOnCheckedChangeListener(onCheckedChangeListener);
		// Runs after the listener is attached, so if the state changes here, the listener writes
		// "1" or "0" back into the prompt; a value of "1" means on and anything else means off.
		compoundButton.setChecked(promptItem.getValue().equals("1"));
		promptLayout.addView(compoundButton);
	}
}
