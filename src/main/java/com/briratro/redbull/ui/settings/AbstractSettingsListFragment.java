/*
 * Base list screen for settings: subclasses supply the items through retrieveSettings and persist
 * edits through saveSettings, while this class shows the items in a list and opens the editor
 * dialog that matches each item's type. Edits come back as EventBus events, so the fragment
 * registers in onResume. Each handler updates the adapter item with the same title, passes the new
 * text and value to saveSettings, then redraws the list. The adapter is built in onCreate and
 * attached in onViewCreated, so both must have run before clicks or events arrive.
 */
package com.briratro.redbull.ui.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.SettingsChangedEvent;
import com.briratro.redbull.eventbus.SettingsTextDialogEvent;
import com.briratro.redbull.eventbus.TimePickerFragmentTimeSetEvent;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.SettingsItem;
import com.briratro.redbull.model.SettingsMultipleItem;
import com.briratro.redbull.ui.RedbullFragment;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.SettingsMultipleTextDialogFragment;
import com.briratro.redbull.utilities.ui.TimePickerFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class AbstractSettingsListFragment extends  RedbullFragment {
	protected ListView listView;

	protected SettingsListAdapter listAdapter;
	protected DriverManager driverManager;

	@Override
	public void onCreate(Bundle aSavedState) {
		super.onCreate(aSavedState);
		// Without an attached activity no adapter is built and listAdapter stays null.
		if (getActivity() != null) {
			driverManager = DriverManager.getInstance();

			listAdapter = new SettingsListAdapter(getActivity(), retrieveSettings());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering the screen to the EventBus
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View rootView = inflater.inflate(R.layout.abstract_settings_list_fragment, container, false);

		listView = (ListView) rootView.findViewById(R.id.abstractSettingsList);

		return rootView;
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		
		// The adapter from onCreate can only be attached here, because listView exists only after
		// onCreateView has inflated the layout.
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new SettingsClickListener());
    }

	private class SettingsClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Showing the correct UI based on the SettingsItem Type

			SettingsItem item = (SettingsItem) listAdapter.getItem(position);

			// Read-only rows never reach this listener because the adapter reports them as
			// disabled. Types other than the three handled below do nothing on click.
			if (item.getType() == SettingsItem.PreferenceType.SETTINGS_TYPE_TEXT) {

				// Showing a simple EditText Dialog
				UIUtils.showEditTextDialogFragment(getFragmentManager(), item.getTitle(), item.getValue(), "");

			} else if (item.getType() == SettingsItem.PreferenceType.SETTINGS_TYPE_MULTIPLE) {

				// Showing the SettingsMultipleTextDialogFragment

				SettingsMultipleItem multipleTextItem = (SettingsMultipleItem) item;

				showMultipleTextDialogFragment(multipleTextItem);

			} else if (item.getType() == SettingsItem.PreferenceType.SETTINGS_TYPE_TIME_PICKER) {
				showTimePickerDialogFragment(item);
			}
		}
	}

	private void showTimePickerDialogFragment(SettingsItem item) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("SettingsMultipleTextDialogFragment.SETTINGS_MULTIPLE_TEXT_DIALOG_FRAGMENT_TAG");

		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		DialogFragment newFragment = TimePickerFragment.newInstance(item.getTitle(), item.getHour(), item.getMinute());
		newFragment.show(ft, "dialog");
	}

	/**
	 * Shows a SettingsMultipleTextDialogFragment
	 * 
	 * @param multipleItem the item whose options are shown
	 */
	private void showMultipleTextDialogFragment(SettingsMultipleItem multipleItem) {
		// Any fragment already under that tag is removed in the same transaction, and the back
		// stack entry lets Back dismiss the new dialog.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("SettingsMultipleTextDialogFragment.SETTINGS_MULTIPLE_TEXT_DIALOG_FRAGMENT_TAG");

		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		DialogFragment newFragment = SettingsMultipleTextDialogFragment.newInstance(multipleItem);
		newFragment.show(ft, "dialog");
	}

	@SuppressWarnings("unchecked")
	private void processEvent(String title, String text, String value) {

		// The first item whose title equals the given title is updated, so titles serve as keys
		// among the adapter's items.
		SettingsItem item = listAdapter.findItemWithTitle(title);

		item.setValue(value);
		item.setText(text);

		if (item.isTypeMultipleText()) {
			SettingsMultipleItem multipleItem = (SettingsMultipleItem) item;
			// For multiple-choice items the value holds the chosen option's id, so it must parse
			// as a decimal int or parseInt throws NumberFormatException.
			multipleItem.setSelectedMultipleItemId(Integer.parseInt(value));
		}

		// Delegating the save to the derived fragment class
		saveSettings(title, text, value);

		listAdapter.notifyDataSetChanged();
	}

	
	/*
	 * Updates the settings list.
	 */
	public void updateList() {
		// Replaces the adapter's items with a fresh list from the subclass, and the adapter
		// redraws itself.
		listAdapter.setSettingsItems(retrieveSettings());
	}

	/**
	 * Saves a changed settings item
	 * 
	 * @param title
	 *            the title of the item being updated
	 * @param text
	 *            the description of the item being updated
	 * @param value
	 *            the value field of the item being updated
	 * 
	 */
	protected abstract void saveSettings(String title, String text, String value);

	/**
	 * Builds the items shown in the list; it is called in onCreate and again by updateList.
	 */
	protected abstract ArrayList<SettingsItem> retrieveSettings();

	@SuppressWarnings("unchecked")
	public void onEvent(TimePickerFragmentTimeSetEvent event) {
		
		SettingsItem item = listAdapter.findItemWithTitle(event.getTitle());

		// Hour and minute are kept apart from the formatted value because
		// showTimePickerDialogFragment reads them to preset the picker when it is reopened.
		item.setHour(event.getHour());
		item.setMinute(event.getMinute());

		// Setting the new value
		item.setValue(UIUtils.formatTime(event.getHour(), event.getMinute(), true));
		
		// Making the description the same as the value
		item.setText(item.getValue());

		// Saving it
		saveSettings(item.getTitle(), item.getText(), item.getValue());
		
		listAdapter.notifyDataSetChanged();
	}

	public void onEvent(SettingsTextDialogEvent event) {
		// A text dialog result carries only a value, so that value becomes both the item's text
		// and its value.
		processEvent(event.getTitle(), event.getValue(), event.getValue());
	}

	public void onEvent(SettingsChangedEvent event) {
		processEvent(event.getItem().getTitle(), event.getItem().getText(), event.getItem().getValue());
	}
}
