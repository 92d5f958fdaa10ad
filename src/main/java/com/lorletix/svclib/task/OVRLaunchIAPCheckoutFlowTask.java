/*
 * Gets a checkout intent from the service, attaches a result receiver, and starts the intent as an
 * activity from the stored context. The outcome arrives later through the receiver, which reports
 * either an error or the entitlement list to the callback. If no activity can handle the intent,
 * error code 4 is posted instead.
 */
package com.lorletix.svclib.task;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.item.OVREntitlement;
import com.lorletix.svclib.util.Util;

public class OVRLaunchIAPCheckoutFlowTask extends OVRAsyncTask<Intent> {
	private final Context mContext;
	private final String mItemSKU;

	public OVRLaunchIAPCheckoutFlowTask(Context context, Handler resultsHandler,
			String itemSKU, OVREntitlementListCallback callback) {
		super(callback, resultsHandler, null);
		mContext = context;
		mItemSKU = itemSKU;
	}

	@Override
	Intent doInBackground(OVRServiceInterface service, Bundle callerInfo)
			throws RemoteException {
		// Built on the results handler, so onReceiveResult runs on that handler's thread, the same
		// thread where the other callback results arrive.
		ResultReceiver resultReceiver = new ResultReceiver(mResultsHandler) {
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);

				if (Util.isServiceError(resultData)) {
					mCallback.onError(Util.getServiceErrorCode(resultData));
				} else {
					mCallback.onSuccess(Util.extractPayloadList(resultData, OVREntitlement.class));
				}
			}
		};

		Intent checkOutFlowIntent = service.getIAPCheckoutFlowIntent(mItemSKU, callerInfo);
		// NEW_TASK lets the activity start from a context that need not be an activity.
		checkOutFlowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The receiver travels inside the intent under the key result_receiver, so the checkout
		// flow can report back through it.
		checkOutFlowIntent.putExtra("result_receiver", resultReceiver);
		return checkOutFlowIntent;
	}

	@Override
	void onPostExecute(Intent result) {
		try {
			// This already runs on the results handler, because execute posts onPostExecute there.
			mContext.startActivity(result);
		} catch (ActivityNotFoundException exception) {
			mResultsHandler.post(createNewExceptionRunnable(4));
		}
	}
}
