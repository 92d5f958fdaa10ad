/*
 * Requests the entitlement list for the stored type. The parent class posts the result and
 * converts each returned payload bundle into an OVREntitlement.
 */
package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.item.OVREntitlement;

public class OVREntitlementListTask extends OVRBundleAsyncTask {

	public OVREntitlementListTask(Handler resultsHandler, String type,
			OVREntitlementListCallback callback) {
		super(callback, resultsHandler, type, OVREntitlement.class);
	}

	@Override
	Bundle doInBackground(OVRServiceInterface service, Bundle callerInfo)
			throws RemoteException {
		// mType is passed through unchanged from the constructor.
		return service.getIAPEntitlements(mType, callerInfo);
	}
}
