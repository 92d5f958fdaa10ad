/*
 * Turns a service result bundle into the callback outcome. An error result goes to onError;
 * otherwise the payloads become instances of the given class and go to onSuccess.
 */
package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;

import com.lorletix.svclib.callback.OVRCallback;
import com.lorletix.svclib.util.Util;

public abstract class OVRBundleAsyncTask extends OVRAsyncTask<Bundle> {

	/**
	 * The payload element type. It needs a public constructor taking a Bundle, or the extracted
	 * list is null.
	 */
	private final Class mClass;
	
	public OVRBundleAsyncTask(OVRCallback callback, Handler resultsHandler,
			String type, Class listClass) {
		super(callback, resultsHandler, type);
		mClass = listClass;
	}

	@Override
	void onPostExecute(Bundle result) {
		if (Util.isServiceError(result)) {
			mCallback.onError(Util.getServiceErrorCode(result));
		} else { 
			mCallback.onSuccess(Util.extractPayloadList(result, mClass));
		}
	}
}
