package com.briratro.redbull.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.briratro.redbull.utilities.ui.DialogHelper;

/**
 * Base of every screen fragment: gives it a DialogHelper bound to the hosting activity, so its
 * dialogs are shown in the activity's fragment manager and their taps reach the activity and the
 * bus, and a way to rebuild the activity's options menu.
 */
public abstract class RedbullFragment extends Fragment {

    protected DialogHelper dialogHelper;

    /**
     * The helper is made here, before onCreate, because subclasses show dialogs from onCreate.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dialogHelper = new DialogHelper(getActivity());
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
