/*
 * Describes one entry of the navigation drawer: its title text, an icon resource id, an optional
 * numeric counter, the fragment and tag it is tied to, whether it is selected, whether it needs a
 * vehicle connection, a subtitle and a list of sub-item strings. The constructors differ only in
 * which of these values they take. Every constructor except the no-argument one sets count to 0
 * and counter visibility, selection and the vehicle-connection flag to false.
 * NavigationDrawerListAdapter reads the icon, title, counter and selection from each item to draw
 * its row; the other values are only held and returned through getters and setters.
 */
package com.briratro.redbull.ui.navigationdrawer;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Wrapper class for the navigation drawer items
 */
public class NavigationDrawerItem {

	private String title;
	/**
	 * A drawable resource id; the list adapter passes it straight to ImageView.setImageResource.
	 */
	private int icon;
	private int count;
	private boolean isCounterVisible;
	private Fragment fragment;
	private String fragmentTag;
	private boolean selected;
	private boolean requiresVehicleConnection;
	/**
	 * No constructor sets this, so it stays null until setSubtitle is called.
	 */
	private String subtitle;
	private ArrayList<String> navigationItems; //used to store the different menu items

	/**
	 * Default
	 */
	public NavigationDrawerItem() {
		// Only the counter flag is set here. Title, fragment, tag, subtitle and navigationItems
		// stay null and icon and count stay 0, so setNavigationItems must be called before
		// hasNavigationItems.
		this.isCounterVisible = false;
	}

	/**
	 * No counter constructor
	 */
	public NavigationDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
		count = 0;
		isCounterVisible = false;
		selected = false;
		requiresVehicleConnection = false;
		// Each of these constructors creates a new, empty list, so hasNavigationItems returns
		// false until strings are added.
		navigationItems = new ArrayList<>();
	}

	/**
	 * No counter + Fragment constructor
	 *
	 * @param title
	 * @param icon
	 * @param fragment
	 * @param fragmentTag
	 */
	public NavigationDrawerItem(String title, int icon, Fragment fragment, String fragmentTag) {
		this.title = title;
		this.icon = icon;
		count = 0;
		isCounterVisible = false;
		this.fragment = fragment;
		this.fragmentTag = fragmentTag;
		selected = false;
		requiresVehicleConnection = false;
		navigationItems = new ArrayList<>();
	}

	/**
	 * No counter + Fragment constructor
	 *
	 * @param title
	 * @param icon
	 * @param fragment
	 * @param fragmentTag
	 * @param navigationItems
	 */
	public NavigationDrawerItem(String title, int icon, Fragment fragment, String fragmentTag,
                                ArrayList<String> navigationItems) {
		this.title = title;
		this.icon = icon;
		count = 0;
		isCounterVisible = false;
		this.fragment = fragment;
		this.fragmentTag = fragmentTag;
		selected = false;
		requiresVehicleConnection = false;
		// Keeps the caller's list reference as it is, without copying it, so later changes to that
		// list by the caller show up in this item. A null list here leaves the item in the same
		// state as the default constructor as far as hasNavigationItems is concerned.
		this.navigationItems = navigationItems;
	}

	/**
	 * No counter + Fragment constructor
	 *
	 * @param title
	 * @param icon
	 * @param fragment
	 * @param fragmentTag
	 * @param requiresVehicleConnection
	 */
	public NavigationDrawerItem(String title, int icon, Fragment fragment, String fragmentTag,
                                boolean requiresVehicleConnection) {
		this.title = title;
		this.icon = icon;
		count = 0;
		isCounterVisible = false;
		this.fragment = fragment;
		this.fragmentTag = fragmentTag;
		selected = false;
		// This is the only constructor that accepts the vehicle-connection flag; every other
		// constructor sets it to false.
		this.requiresVehicleConnection = requiresVehicleConnection;
		navigationItems = new ArrayList<>();
	}

	public String getTitle() {
		return this.title;
	}

	public int getIcon() {
		return this.icon;
	}

	/**
	 * Formats the count as decimal text, for example 12 becomes "12". The adapter uses this text
	 * for the counter label.
	 */
	public String getCountString() {
		return String.valueOf(this.count);
	}

	public int getCount() {
		return this.count;
	}

	/**
	 * The adapter shows the counter only when this returns true; the count value is kept either
	 * way.
	 */
	public boolean getCounterVisibility() {
		return this.isCounterVisible;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCounterVisibility(boolean isCounterVisible) {
		this.isCounterVisible = isCounterVisible;
	}

	public String getFragmentTag() {
		return this.fragmentTag;
	}

	public void setFragmentTag(String fragmentTag) {
		this.fragmentTag = fragmentTag;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isVehicleConnectionRequired() {
		return requiresVehicleConnection;
	}

	public void setRequiresVehicleConnection(boolean requiresVehicleConnection) {
		this.requiresVehicleConnection = requiresVehicleConnection;
	}

	public ArrayList<String> getNavigationItems() {
		return navigationItems;
	}

	public void setNavigationItems(ArrayList<String> navigationItems) {
		this.navigationItems = navigationItems;
	}

	/**
	 * True when the list holds at least one string, for example one sub-item gives size 1 > 0. The
	 * list must not be null.
	 */
	public boolean hasNavigationItems() {
		return navigationItems.size() > 0;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

}
