package com.briratro.redbull.utilities;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Basic async task that can be used with a progress dialog
 *
 */
public class ProgressDialogAsyncTask<Params, Progress, Result> extends SupportAsyncTask<Params, Progress, Result> {

    private ProgressDialog progressDialog;
    protected Context context;

    /**
     * Constructor with no progress dialog.
     */
    public ProgressDialogAsyncTask(Context context) {
        super();

        this.context = context;
        this.progressDialog = null;
    }

    /**
     * Constructor with message String.
     *
     * @param progressMessage                   Message String
     */
    public ProgressDialogAsyncTask(Context context, String progressMessage) {
        super();

        this.context = context;

        // With a null context or message, no dialog is made, and onFinished skips the dismissal.
        if (this.context != null && progressMessage != null) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(progressMessage);
            // Together with the next line, this stops the user from cancelling the dialog, so the
            // task alone ends it.
            progressDialog.setCanceledOnTouchOutside(false); // ignores touches outside the progressDialog
            progressDialog.setCancelable(false); // disables back button when progressDialog is shown
            progressDialog.show();
        }
    }

    /**
     * Constructor with message String resource
     *
     * @param progressMessageResourceId                   Message String resource id
     */
    public ProgressDialogAsyncTask(Context context, int progressMessageResourceId) {
        // getString is called only when the context is non-null, so a null context falls through
        // to the no-dialog path.
        this(context,
                context == null ? null : context.getString(progressMessageResourceId)
        );
    }

    @Override
    protected Result doExecuteInBackground(Params... params) throws Exception {
        return super.doInBackground(params);
    }

    @Override
    protected void onResult(Result result) {
        // subclasses to implement
    }

    @Override
    protected void onFinished(boolean success) {
        // The dialog is dismissed before the superclass callback runs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onFinished(success);
    }
}
