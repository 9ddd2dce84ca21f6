/*
 * Adapter that shows SettingsItem rows as a title and a value text, greying out and disabling
 * read-only rows. The caller supplies the item list and can swap it through setSettingsItems. The
 * settings fragment also uses findItemWithTitle to find the row that an edit event refers to.
 */
package com.briratro.redbull.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.model.SettingsItem;

import java.util.ArrayList;

import org.springframework.util.StringUtils;

public class SettingsListAdapter extends BaseAdapter {

	private ArrayList<SettingsItem> settingsItems;
	private Context context;

	public SettingsListAdapter(Context context, ArrayList<SettingsItem> settingsItems) {
		super();
		this.context = context;
		this.settingsItems = settingsItems;
	}

	public void setSettingsItems(ArrayList<SettingsItem> settingsItems) {
		this.settingsItems = settingsItems;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return settingsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return settingsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when the list is replaced.
		return position;
	}

	public SettingsItem findItemWithTitle(String title) {
		for (SettingsItem item : settingsItems) {
			// Returns the first item with an equal title, or null when none matches. Every item
			// must have a non-null title.
			if (item.getTitle().equals(title)) {
				return item;
			}
		}

		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingsItem item = settingsItems.get(position);

		return getTextTypeView(item, convertView);
	}

	private View getTextTypeView(SettingsItem item, View convertView) {
		
		// Inflating the item view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a fresh row rather than using convertView, and the colours and
		// enabled state are set on both branches below.
		View view = inflater.inflate(R.layout.settings_list_item, null);

		// Setting the title
		TextView titleTextView = (TextView) view.findViewById(R.id.settingsTitleTextView);
		titleTextView.setTypeface(RedbullApplication.getRobotoLight());
		titleTextView.setText(item.getTitle());

		// Setting the description
		TextView valueTextView = (TextView) view.findViewById(R.id.settingsValueTextView);
		// StringUtils.hasText is false for null, empty or whitespace-only text, so a text of "  "
		// shows the placeholder.
		valueTextView.setTypeface(RedbullApplication.getRobotoLight());

		// If the text on the valueTextView is empty, then set the place holder,
		// otherwise put the text;
		valueTextView.setText(StringUtils.hasText(item.getText()) ? item.getText() : item.getPlaceholder());

		// Disabling the item if the item is ReadOnly
		if (item.isReadOnly()) {
			titleTextView.setTextColor(context.getResources().getColor(R.color.readOnlyTextColor));
			valueTextView.setTextColor(context.getResources().getColor(R.color.readOnlyTextColor));

			view.setEnabled(false);
		} else {
			titleTextView.setTextColor(Color.WHITE);
			valueTextView.setTextColor(Color.WHITE);

			view.setEnabled(true);
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		SettingsItem item = (SettingsItem) getItem(position);

		// Disabled positions get no clicks from ListView, so the settings fragment never opens an
		// editor for a read-only item.
		return !item.isReadOnly();
	}
}
