/*
 * Defines the shared flow for one service request. execute calls the subclass's doInBackground on
 * the calling thread, passing a fresh caller-info bundle. It then posts onPostExecute with the
 * result to the results handler. A RemoteException instead posts a runnable that reports error
 * code 1 to the callback.
 */
package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVRCallback;
import com.lorletix.svclib.util.Util;

public abstract class OVRAsyncTask<T> {

	private static final String TAG = OVRAsyncTask.class.getSimpleName();

	protected final OVRCallback mCallback;
	protected final Handler mResultsHandler;
	protected final String mType;

	/**
	 * The callback is required because every outcome reaches it. The handler and type are stored
	 * as given, and type may be null, as the checkout task passes.
	 */
	public OVRAsyncTask(OVRCallback callback, Handler resultsHandler,
			String type) {
		if (callback == null) {
			throw new IllegalArgumentException(
					"The callback cannot be null.");
		}

		mCallback = callback;
		mResultsHandler = resultsHandler;
		mType = type;
	}

	/**
	 * Wraps an error code in a runnable so a failure can be posted to the results handler and
	 * reach the callback on the same thread as a normal result.
	 */
	protected Runnable createNewExceptionRunnable(final int errorCode) {
		return new Runnable() {
			@Override
			public void run() {
				mCallback.onError(errorCode);
			}
		};
	}

	abstract T doInBackground(OVRServiceInterface service, Bundle callerInfo)
			throws RemoteException;

	/**
	 * Only the result handling is deferred to the handler; the service call itself blocks the
	 * caller's thread.
	 */
	public final void execute(OVRServiceInterface service) {
		if (service == null) {
			throw new IllegalArgumentException(
					"The ServiceInterface must not be null");
		}

		// Each execution gets a new caller-info bundle carrying the SDK version.
		Bundle arguments = Util.generateArgsBundle();

		try {
			// The result is held in a final local so the posted runnable can hand it to
			// onPostExecute later.
			final T result = doInBackground(service, arguments);
			mResultsHandler.post(new Runnable() {
				@Override
				public void run() {
					onPostExecute(result);
				}
			});
		} catch (RemoteException exception) {
			Log.e(TAG, "Error calling doInBackground()", exception);
			mResultsHandler
					.post(createNewExceptionRunnable(1));
		}
	}

	public OVRCallback getCallback() {
		return mCallback;
	}

	abstract void onPostExecute(T result);
}
