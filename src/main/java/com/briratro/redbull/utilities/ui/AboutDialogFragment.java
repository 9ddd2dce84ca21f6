/*
 * An About dialog that shows the installed app version. Its OK button dismisses the fragment, and
 * a second button opens the privacy policy page through the system view handler. show() is
 * overridden so that showing after the state is saved fails quietly. When no activity is attached,
 * the base default dialog is used instead.
 */
package com.briratro.redbull.utilities.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratro.redbull.R;
import com.briratro.redbull.logging.FMLogger;

/**
 * Dialog that displays application information such as package version and Terms, Conditions, Privacy.
 */
public class AboutDialogFragment extends DialogFragment {

    /**
     * Tag meant to be passed to show(); the class itself never reads it.
     */
    public static final String ABOUT_DIALOG_FRAGMENT_TAG = "AboutDialogFragment.ABOUT_DIALOG_FRAGMENT_TAG";

    private TextView versionTextView;

    /**
     * Returns a new instance of this dialog fragment
     */
    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    /**
     * Default constructor
     */
    public AboutDialogFragment() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * Trying to show a dialog after the bundle state has been saved throws an
     * IllegalStateException, which is ignored here.
     * {@inheritDoc}
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Returns 0 when the transaction could not be committed, otherwise the id the base class
        // returns.
        int index = 0;
        try {
            index = super.show(transaction, tag);
        } catch (IllegalStateException exc) {
        }
        return index;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog;
        // Without an attached activity there is no context for the builder or the inflater, so the
        // base DialogFragment dialog is returned instead.
        if (getActivity() != null) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The parent is null because an AlertDialog view has no container yet; the lint
            // warning for this is suppressed above.
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.about_dialog_fragment, null);


            try {
                // The version name is read for this app's own package. If the package cannot be
                // found, the text view keeps its layout default and only an error is logged.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                versionTextView = (TextView) rootView.findViewById(R.id.aboutVersionTextView);
                versionTextView.setText(version);
            } catch (PackageManager.NameNotFoundException nnfExc) {
                FMLogger.getInstance().error("Package name is not defined");
            }

            builder.setView(rootView);

            // Dismisses the fragment rather than only the dialog, so the fragment is also removed
            // from its manager.
            builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AboutDialogFragment.this.dismiss();
                }
            })

                    .setNegativeButton(R.string.about_terms_and_privacy_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Hands the privacy policy page to whichever installed app handles
                            // ACTION_VIEW for that address.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://privacy.example/privacy/PrivacyPolicy.html"));
                            startActivity(intent);
                        }
                    });

            // Create the AlertDialog object and return it
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        return dialog;
    }

    /**
     * Delegates to the base class; the dialog's content comes from onCreateDialog.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
