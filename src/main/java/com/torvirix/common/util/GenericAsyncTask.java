/*
 * Runs a TaskHandler's work on a new plain thread. execute shows the optional progress bar and
 * calls onPreExecute on the calling thread. The new thread runs doInBackground, and the result is
 * posted through the Activity's runOnUiThread, which hides the bar and calls onPostExecute.
 */
package com.torvirix.common.util;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

public class GenericAsyncTask<R> {

	// I N N E R   T Y P E S --------------------------------------------------
	public interface TaskHandler<R> {
		void onPreExecute();
		R doInBackground();
		void onPostExecute(R result);
	}

	// D A T A ----------------------------------------------------------------
	private Activity mActivity;
	private ProgressBar mpbar;
	private TaskHandler<R> mhandler;

	// M E T H O D S ----------------------------------------------------------
	public GenericAsyncTask(Activity activity, ProgressBar pbar, TaskHandler<R> handler) {
		mActivity = activity;
		mpbar = pbar;
		mhandler = handler;
	}

	private void onPreExecute() {
		if (mpbar != null) {
			mpbar.setVisibility(View.VISIBLE);
		}

		mhandler.onPreExecute();
	}

	private void onPostExecute(R result) {
		if (mpbar != null) {
			mpbar.setVisibility(View.GONE);
		}

		mhandler.onPostExecute(result);
	}

	/**
	 * Call this from the UI thread, because the bar is changed here directly. If doInBackground
	 * throws, the stack trace is printed, the bar is not hidden and onPostExecute is not called.
	 */
	public void execute() {
		onPreExecute();

		Thread thread = new Thread (
				new Runnable() {
					@Override
					public void run() {
						try {
							final R result = mhandler.doInBackground();
							mActivity.runOnUiThread (
									new Runnable() {
										@Override
										public void run() {
											onPostExecute(result);
										}
									});
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

		thread.start();
	}

}
