/*
 * Wraps Android's AsyncTask so that subclasses write doExecuteInBackground and onResult, and
 * thrown exceptions are routed to onException on the callback thread instead of escaping the
 * worker. After a completed run or a cancellation, onFinished is called with a success flag.
 */
package com.briratro.redbull.utilities;

import android.os.AsyncTask;
import android.util.Log;

public abstract class SupportAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	private Exception exception;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected final Result doInBackground(Params... params) {
		Result result = null;
		try {
			result = doExecuteInBackground(params);
		} catch (Exception e) {
			exception = e;
		}
		return result;
	}

	@Override
	protected final void onPostExecute(Result result) {
		boolean wasSuccessful = (exception == null);
		try {
			if (wasSuccessful) {
				onResult(result);
			} else {
				onException(exception);
			}
		} finally {
			onFinished(wasSuccessful);
		}
	}

	protected void onException(Exception exception) {
		Log.e("Redbull", exception.getMessage() != null ? exception.getMessage() : "");
	}

	@Override
	protected void onCancelled() {
		onFinished(false);
	}

	protected void onFinished(boolean wasSuccessful) { }
	
	protected abstract Result doExecuteInBackground(Params... params) throws Exception;
	
	protected abstract void onResult(Result result);

	public boolean isRunning() {
		return this.getStatus() == Status.RUNNING;
	}

	public boolean isPending() {
		return this.getStatus() == Status.PENDING;
	}

	public boolean isFinished() {
		return this.getStatus() == Status.FINISHED;
	}
}
