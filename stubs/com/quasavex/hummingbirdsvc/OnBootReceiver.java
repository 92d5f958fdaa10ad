/*
 * Stand-in for the service app's receiver that keeps the controller connected: on Bluetooth
 * turned on, or the controller disconnected, it scans; on a controller found it connects to it;
 * once connected it stops scanning. It drives the controller service's stand-in.
 */
package com.quasavex.hummingbirdsvc;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HummingBirdControllerService.ControllerBinder service = HummingBirdControllerService.sBinder;
        String action = intent.getAction();
        if (service == null || action == null) {
            return;
        }
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                service.scanBleDevice(true);
            }
        } else if (action.equals(HbClientReceiver.ACTION_BLEPICO_DISCONNECTED)) {
            service.scanBleDevice(true);
        } else if (action.equals(HbClientReceiver.ACION_BLE_DEVICE_INFO)) {
            if (service.getConnectionState() != HummingBirdControllerService.STATE_CONNECTED) {
                service.connectHummingBird(intent.getStringExtra("DeviceMac"));
            }
        } else if (action.equals(HbClientReceiver.ACTION_BLEPICO_CONNECTED)) {
            service.scanBleDevice(false);
        }
    }
}
