/*
 * Shows the splash layout and runs SplashLoadTask, which keeps the splash up for at least
 * MIN_SPLASH_INTERVAL before opening LoginActivity and finishing. onDestroy cancels the task,
 * which interrupts its sleep and stops the move to login.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.pelvivio.aps.onsite.R;

/**
 * The activity for splash screen.
 * 
 */
public class SplashActivity extends BaseOnSiteActivity {

	private SplashLoadTask loadTask;
	/**
	 * Minimum splash time in milliseconds, measured from onPreExecute.
	 */
	private static final long MIN_SPLASH_INTERVAL = 1400L;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_layout);

		loadTask = new SplashLoadTask();
		loadTask.execute();
	}

	@Override
	protected boolean isLoginRequired() {
		// The splash leads to login itself, so it is shown without a session.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the sleep in doInBackground.
		loadTask.cancel(true);
	}

	private class SplashLoadTask extends AsyncTask<Void, Void, Boolean> {

		private long startTime;

		@Override
		protected Boolean doInBackground(final Void... params) {
			// Sleeps only for the rest of the interval. For example, 200 ms already elapsed gives
			// a 1200 ms sleep.
			final long elapsedTime = SystemClock.elapsedRealtime() - startTime;
			if (elapsedTime < MIN_SPLASH_INTERVAL) {
				try {
					Thread.sleep(MIN_SPLASH_INTERVAL - elapsedTime);
				} catch (InterruptedException e) {
					// Interrupted when the task is cancelled
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = SystemClock.elapsedRealtime();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// A false result, from an interrupted sleep, skips opening the login screen.
			if (result) {
				final Intent intent = new Intent(SplashActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
