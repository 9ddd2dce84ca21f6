/*
 * Subclasses can rely on dialogHelper from onAttach onward. Bus cleanup runs in onDestroy, so a
 * fragment that stayed registered through onPause stops receiving events only once it is
 * destroyed.
 */
package com.briratro.redbull.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.briratro.redbull.utilities.ui.DialogHelper;

import de.greenrobot.event.EventBus;

/**
 * Base of every screen fragment: gives it a DialogHelper bound to the hosting activity, so its
 * dialogs are shown in the activity's fragment manager and their taps reach the activity and the
 * bus, and a way to rebuild the activity's options menu. The fragments register on the bus when
 * resumed and stay on it while paused; a destroyed fragment is taken off it here.
 */
public abstract class RedbullFragment extends Fragment {

    protected DialogHelper dialogHelper;

    /**
     * The helper is made here, before onCreate, because subclasses show dialogs from onCreate.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity is set once super.onAttach has returned, so the helper is bound to the
        // current host. Each new attach replaces any earlier helper.
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering only when registered lets fragments that never joined the bus pass through
        // here as well.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Asks the hosting activity to recreate its options menu; does nothing while detached.
     */
    public void invalidateOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }
}
