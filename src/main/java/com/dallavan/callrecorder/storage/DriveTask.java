/*
 * AsyncTask base that connects a Drive API client with file and app-folder scopes, runs the
 * subclass's runTask on the background thread only while connected, then disconnects.
 * doInBackground blocks on a one-count latch released by either the connected or the failed
 * callback, so it continues on whichever comes first.
 */
package com.dallavan.callrecorder.storage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class DriveTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private GoogleApiClient mClient;
	
	public DriveTask(Context context) {
	    mClient = new GoogleApiClient.Builder(context)
	        .addApi(Drive.API)
	        .addScope(Drive.SCOPE_FILE)
	        .addScope(Drive.SCOPE_APPFOLDER)
	        .build();
	}
	
	@Override
	protected final Result doInBackground(Params... params) {
		Result res = null;

		AppLog.logWithTag("TAG", "in background");
		
		// A suspended connection does not release the latch; only connect success or failure does.
		CountDownLatch latch = new CountDownLatch(1);
		mClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				latch.countDown();
			}

			@Override
			public void onConnectionSuspended(int cause) {
			}
		});
		
		mClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

			@Override
			public void onConnectionFailed(ConnectionResult result) {
				latch.countDown();
			}
			
		});
		
		mClient.connect();
		try {
			latch.await();
		} catch (InterruptedException e) {
			// When the thread is interrupted while waiting, runTask is skipped and the result is
			// null.
			return null;
		}
		
		// After a failed connection isConnected is false, so runTask is skipped and null is
		// returned.
		if (mClient.isConnected()) {
			try {
				res = runTask(params);
			} finally {
				// Disconnects even when runTask throws.
				mClient.disconnect();
			}
		}
		
		return res;
	}

	/**
	 * Override this instead of doInBackground() to run the task.
	 */
	protected abstract Result runTask(Params... params);

	protected GoogleApiClient getClient() {
		return mClient;
	}

}
