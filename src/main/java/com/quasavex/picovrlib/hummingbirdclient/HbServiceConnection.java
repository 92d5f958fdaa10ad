/*
 * Mirrors the controller service's binding into static fields of HbClientActivity, storing the
 * AIDL interface and setting hbServiceBound on connect and clearing both on disconnect. Each
 * change is then announced as a broadcast of the matching action and as a call on the registered
 * BindCallback, after the fields are updated, so listeners that read them see the new state.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;

/**
 * The connection to the controller service: keeps its interface in HbClientActivity, broadcasts
 * the bind state (HbClientReceiver hands it to Unity) and tells the registered BindCallback.
 */
public class HbServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(HbClientActivity.TAG, "HummingBirdAIDLService connected.");
        // asInterface wraps the raw binder in the AIDL interface that callers reach through
        // msHbService.
        HbClientActivity.msHbService = HummingBirdAIDLService.Stub.asInterface(service);
        HbClientActivity.hbServiceBound = true;
        notifyBindState(true, HbClientActivity.ACION_BLE_HBSERVICE_BINDED);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(HbClientActivity.TAG, "HummingBirdAIDLService disconnected.");
        HbClientActivity.msHbService = null;
        HbClientActivity.hbServiceBound = false;
        notifyBindState(false, HbClientActivity.ACION_BLE_HBSERVICE_UNBINDED);
    }

    /**
     * Either listener may be absent: a null context skips only the broadcast, and a null callback
     * skips only the call.
     */
    private void notifyBindState(boolean isBound, String action) {
        if (HbClientActivity.mContext != null) {
            HbClientActivity.mContext.sendBroadcast(new Intent(action));
        }
        if (HbClientActivity.bindCallback != null) {
            HbClientActivity.bindCallback.bindCallBack(isBound);
        }
    }
}
