/*
 * Holds five pieces of navigation drawer screen state and writes them into an Android Parcel so
 * they survive activity recreation: the selected drawer option, the selected status-log navigation
 * position, whether the progress dialog is visible and its message id, and whether the drawer is
 * open. writeToParcel and the Parcel constructor must handle the same fields in the same order,
 * because a Parcel is read back by position. The framework rebuilds instances through CREATOR,
 * which calls the Parcel constructor.
 */
package com.briratro.redbull.ui.navigationdrawer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the different activity states
 * Used also for Activity recreation
 */
public class NavigationDrawerActivityStateHolder implements Parcelable {

	/**
	 * Every field starts at 0 or false, so the no-argument constructor gives a holder with nothing
	 * selected, no dialog and the drawer closed.
	 */
	private int drawerSelectedOption = 0;
	private int statusLogSelectedNavigationItemPosition = 0;
	private boolean progressDialogVisible = false;
	private int progressDialogMessageId = 0;
	private boolean navigationDrawerOpened = false;


	/**
	 * Default constructor
	 */
	public NavigationDrawerActivityStateHolder() {
	}

	/**
	 * Creates a state holder with the given drawer option selected
	 *
	 * @param drawerSelectedOption
	 */
	public NavigationDrawerActivityStateHolder(int drawerSelectedOption) {
		this.drawerSelectedOption = drawerSelectedOption;
	}

	/**
	 * Reads int, int, byte, int, byte in exactly the order writeToParcel writes them. Adding a
	 * field means changing both methods at the same position. A boolean is true only when its byte
	 * is 1; any other byte reads as false.
	 */
	public NavigationDrawerActivityStateHolder(Parcel parcel) {
		drawerSelectedOption = parcel.readInt();
		statusLogSelectedNavigationItemPosition = parcel.readInt();
		progressDialogVisible = parcel.readByte() == 1;
		progressDialogMessageId = parcel.readInt();
		navigationDrawerOpened = parcel.readByte() == 1;
	}

	public int getStatusLogSelectedNavigationItemPosition() {
		return statusLogSelectedNavigationItemPosition;
	}

	public void setStatusLogSelectedNavigationItemPosition(int statusLogSelectedNavigationItemPosition) {
		this.statusLogSelectedNavigationItemPosition = statusLogSelectedNavigationItemPosition;
	}

	public int getDrawerSelectedOption() {
		return drawerSelectedOption;
	}

	public void setDrawerSelectedOption(int drawerSelectedOption) {
		this.drawerSelectedOption = drawerSelectedOption;
	}

	public int getProgressDialogMessageId() {
		return progressDialogMessageId;
	}

	public boolean isProgressDialogVisible() {
		return progressDialogVisible;
	}

	public void setProgressDialogMessageId(int progressDialogMessageId) {
		this.progressDialogMessageId = progressDialogMessageId;
	}

	public void setProgressDialogVisible(boolean progressDialogVisible) {
		this.progressDialogVisible = progressDialogVisible;
	}

	/**
	 * Sets the NavigationDrawer opened state
	 *
	 * @param navigationDrawerOpened
	 */
	public void setNavigationDrawerOpened(boolean navigationDrawerOpened) {
		this.navigationDrawerOpened = navigationDrawerOpened;
	}

	/**
	 * Returns the NavigationDrawer opened state
	 */
	public boolean isNavigationDrawerOpened() {
		return navigationDrawerOpened;
	}

	/*
	 * PARCELABLE IMPLEMENTATION
	 */

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no special contents flag is reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(drawerSelectedOption);
		parcel.writeInt(statusLogSelectedNavigationItemPosition);
		// Booleans travel as a byte, 1 for true and 0 for false, which matches the readByte() == 1
		// test in the Parcel constructor.
		parcel.writeByte(progressDialogVisible ? (byte) 1 : (byte) 0);
		parcel.writeInt(progressDialogMessageId);
		parcel.writeByte(navigationDrawerOpened ? (byte) 1 : (byte) 0);
	}

	/**
	 * Parcelable needs a public static field with exactly this name. newArray returns an array of
	 * the requested size whose slots are all null.
	 */
	public static final Parcelable.Creator<NavigationDrawerActivityStateHolder> CREATOR = new Parcelable.Creator<NavigationDrawerActivityStateHolder>() {
		public NavigationDrawerActivityStateHolder createFromParcel(Parcel parcel) {
			return new NavigationDrawerActivityStateHolder(parcel);
		}

		public NavigationDrawerActivityStateHolder[] newArray(int size) {
			return new NavigationDrawerActivityStateHolder[size];
		}
	};
}
