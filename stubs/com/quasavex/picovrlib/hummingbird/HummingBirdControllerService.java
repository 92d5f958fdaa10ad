/*
 * Stand-in for the controller service of the service app (com.quasavex.hummingbirdsvc) and, in
 * Controller, for the BLE controller itself. Scanning finds the controller; connecting and
 * disconnecting change its state; readings come from the controller's state; the firmware file
 * given to setBinPath is a properties text (image_type, version), and an upgrade broadcasts its
 * progress, then success or failure. Each event is broadcast with the actions HbClientReceiver
 * listens for.
 */
package com.quasavex.picovrlib.hummingbird;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class HummingBirdControllerService extends Service {

    public static final String VERSION = "2.1.0";
    public static final int VERSION_CODE = 210;
    /** BluetoothProfile.STATE_DISCONNECTED and STATE_CONNECTED. */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 2;

    /** The binder that the host registers for the service; the host makes one per device. */
    public static ControllerBinder sBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return sBinder;
    }

    /** The controller in range: its address, its firmware and what its sensors and keys read. */
    public static class Controller {
        public final String mac = "C0:FF:EE:00:12:34";
        public final int rssi = -58;
        float[] acceleration = {0f, 0f, 9.8f};
        float[] angularVelocity = {0f, 0f, 0f};
        float[] orientation = {0f, 0f, 0f, 1f};
        int[] keys = new int[6];
        String imageType = "A";
        long firmwareVersion = 1;

        /** The user holds a key down: home, app, click, volume up, volume down, trigger. */
        public synchronized void press(int key) {
            keys[key] = 1;
        }

        /** The user moves the controller. */
        public synchronized void move(float[] acceleration, float[] angularVelocity, float[] orientation) {
            this.acceleration = acceleration.clone();
            this.angularVelocity = angularVelocity.clone();
            this.orientation = orientation.clone();
        }
    }

    public static class ControllerBinder extends HummingBirdAIDLService.Stub {

        public final Controller controller = new Controller();
        private final Context mContext;
        private boolean mConnected;
        private String mBinPath;
        private boolean mForceUpgrade;

        public ControllerBinder(Context context) {
            mContext = context.getApplicationContext();
        }

        private void broadcast(Intent intent) {
            mContext.sendBroadcast(intent);
        }

        @Override
        public void scanBleDevice(boolean scanEnable) {
            if (scanEnable) {
                broadcast(new Intent(HbClientReceiver.ACION_BLE_DEVICE_INFO)
                        .putExtra("DeviceMac", controller.mac).putExtra("DeviceRssi", controller.rssi));
            }
        }

        @Override
        public synchronized void connectHummingBird(String deviceMac) {
            if (!controller.mac.equalsIgnoreCase(deviceMac)) {
                broadcast(new Intent(HbClientReceiver.ACTION_BLE_TIMEOUT));
            } else if (!mConnected) {
                mConnected = true;
                broadcast(new Intent(HbClientReceiver.ACTION_BLEPICO_CONNECTED));
            }
        }

        @Override
        public synchronized void disconnectHummingBird() {
            if (mConnected) {
                mConnected = false;
                broadcast(new Intent(HbClientReceiver.ACTION_BLEPICO_DISCONNECTED));
            }
        }

        @Override
        public void resetHBSensor() {
            synchronized (controller) {
                controller.orientation = new float[]{0f, 0f, 0f, 1f};
            }
        }

        @Override
        public synchronized String getConnectDeviceMac() {
            return mConnected ? controller.mac : "";
        }

        @Override
        public synchronized int getConnectionState() {
            return mConnected ? STATE_CONNECTED : STATE_DISCONNECTED;
        }

        @Override
        public float[] getAcceleration() {
            synchronized (controller) {
                return getConnectionState() == STATE_CONNECTED ? controller.acceleration.clone() : new float[3];
            }
        }

        @Override
        public float[] getAngularVelocity() {
            synchronized (controller) {
                return getConnectionState() == STATE_CONNECTED ? controller.angularVelocity.clone() : new float[3];
            }
        }

        @Override
        public float[] getHBSensorState() {
            synchronized (controller) {
                return getConnectionState() == STATE_CONNECTED ? controller.orientation.clone() : new float[4];
            }
        }

        @Override
        public int[] getHBKeyEvent() {
            synchronized (controller) {
                return getConnectionState() == STATE_CONNECTED ? controller.keys.clone() : new int[6];
            }
        }

        @Override
        public synchronized void setBinPath(String binPath, boolean forceUpgrade) {
            mBinPath = binPath;
            mForceUpgrade = forceUpgrade;
        }

        /** The firmware file given to setBinPath, or null when there is none. */
        private Properties firmwareFile() {
            if (mBinPath == null) {
                return null;
            }
            Properties firmware = new Properties();
            try (FileInputStream in = new FileInputStream(mBinPath)) {
                firmware.load(in);
                return firmware;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public synchronized String getFileImageType() {
            Properties firmware = firmwareFile();
            return firmware == null ? "" : firmware.getProperty("image_type", "");
        }

        @Override
        public synchronized long getFileVersion() {
            Properties firmware = firmwareFile();
            return firmware == null ? 0 : Long.parseLong(firmware.getProperty("version", "0"));
        }

        @Override
        public synchronized String getBLEImageType() {
            return mConnected ? controller.imageType : "";
        }

        @Override
        public synchronized long getBLEVersion() {
            return mConnected ? controller.firmwareVersion : 0;
        }

        /**
         * Writes the firmware file to the controller. False when there is no file; otherwise the
         * progress is broadcast, then success, or failure when the controller is not connected or
         * the file is not newer and the upgrade not forced.
         */
        @Override
        public synchronized boolean startUpgrade() {
            if (firmwareFile() == null) {
                return false;
            }
            long version = getFileVersion();
            if (!mConnected || (!mForceUpgrade && version <= controller.firmwareVersion)) {
                broadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_FAILED));
                return true;
            }
            for (int progress = 25; progress <= 100; progress += 25) {
                broadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_UPGRADE_PROGRES).putExtra("progress", progress));
            }
            controller.imageType = getFileImageType();
            controller.firmwareVersion = version;
            broadcast(new Intent(HbClientReceiver.ACION_BLE_OTA_SUCCESS));
            return true;
        }

        @Override
        public String getHBServiceVersion() {
            return VERSION;
        }

        @Override
        public int getHBServiceVersionCode() {
            return VERSION_CODE;
        }
    }
}
