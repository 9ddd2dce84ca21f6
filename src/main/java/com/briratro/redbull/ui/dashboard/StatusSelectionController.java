/*
 * Shows a list dialog of driver status choices. The constructor keeps a context, a support
 * fragment manager and a list of integer status codes. showStatusDialogFragment turns each code
 * into display text through UIUtils and shows it in a ListDialogFragment titled with the
 * status-change string.
 */
package com.briratro.redbull.ui.dashboard;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.briratro.redbull.R;
import com.briratro.redbull.utilities.UIUtils;
import com.briratro.redbull.utilities.ui.ListDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class StatusSelectionController {

    private List<Integer> statuses;
    private Context context;
    private FragmentManager fm;

    public StatusSelectionController(Context context,
                                     FragmentManager fm,
                                     List<Integer> statuses) {
        this.statuses = statuses;
        this.fm = fm;
        this.context = context;

        // Fields are set before these checks, and a null statuses list is accepted here and
        // handled when the dialog is requested.
        if(context == null) {
            throw new RuntimeException(StatusSelectionController.class.getName() + ": Context cannot be null");
        }
        if(fm == null) {
            throw new RuntimeException(StatusSelectionController.class.getName()
                    + ": FragmentManager v4 cannot be null");
        }
    }

    public void showStatusDialogFragment() {
        // A null or empty list silently shows no dialog.
        if(statuses != null && statuses.size() > 0) {
            CharSequence[] csList = convertStatusCodesIntegerListToCharSequence(statuses, context);
            showStatusChangeDialogFragment(csList);
        }
    }

    private void showStatusChangeDialogFragment(CharSequence[] items) {
        DialogFragment newFragment = ListDialogFragment.newInstance(items,
                context.getString(R.string.driver_status_change_dialog_title));
        // Any later lookup of this dialog through the fragment manager must use this exact tag
        // text.
        newFragment.show(fm, "ListDialogFragment.LIST_DIALOG_FRAGMENT_TAG");
    }

    public static CharSequence[] convertStatusCodesIntegerListToCharSequence(
            List<Integer> availableStatusList, Context context) {

        List<String> statusesCodesAsStrings = new ArrayList<>();
        // Output keeps input order, so a picked item's index in the dialog matches its index in
        // the status list.
        for (Integer statusCode : availableStatusList) {
            String statusCodeText = UIUtils.statusCodeToString(context, statusCode);
            statusesCodesAsStrings.add(statusCodeText);
        }

        return statusesCodesAsStrings.toArray(new CharSequence[statusesCodesAsStrings.size()]);
    }
}
