/*
 * Stand-in for the service app's auto-connect service: on a start command with "AutoConnect" it
 * scans for "ScanTimeMs", connects to the controller found, and broadcasts the outcome (1
 * connected, 0 not) with "UnityObjName" and "AutoConnectState".
 */
package com.quasavex.hummingbirdsvc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;

public class AutoConnectService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HummingBirdControllerService.ControllerBinder service = HummingBirdControllerService.sBinder;
        int state = 0;
        if (service != null && intent.getBooleanExtra("AutoConnect", false) && intent.getIntExtra("ScanTimeMs", 0) > 0) {
            service.scanBleDevice(true);
            service.connectHummingBird(service.controller.mac);
            service.scanBleDevice(false);
            state = service.getConnectionState() == HummingBirdControllerService.STATE_CONNECTED ? 1 : 0;
        }
        sendBroadcast(new Intent(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE)
                .putExtra("UnityObjName", intent.getStringExtra("UnityObjName"))
                .putExtra("AutoConnectState", state));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
