/*
 * Requests the offer list for the stored type. The parent class posts the result and converts each
 * returned payload bundle into an OVROffer.
 */
package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVROfferListCallback;
import com.lorletix.svclib.item.OVROffer;

public class OVROfferListTask extends OVRBundleAsyncTask {

	public OVROfferListTask(Handler resultsHandler, String type,
			OVROfferListCallback callback) {
		super(callback, resultsHandler, type, OVROffer.class);
	}

	@Override
	Bundle doInBackground(OVRServiceInterface service, Bundle callerInfo)
			throws RemoteException {
		// mType is passed through unchanged from the constructor.
		return service.getIAPOffers(mType, callerInfo);
	}
}
