/*
 * Forwards controller broadcasts to Unity by calling methods on a named Unity object through
 * UnitySendMessage. startReceiver records the object name and registers one shared receiver
 * instance on the activity, but only once. stopReceiver clears the name and unregisters that
 * instance. onReceive matches the action and sends a string code, and most branches do so only
 * when the stored name is non-null and non-empty. A separate OnBootReceiver is registered on the
 * application context with its own flag, and stopping it also turns off BLE scanning through
 * HbClientActivity.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.unity3d.player.UnityPlayer;

public class HbClientReceiver extends BroadcastReceiver{

	public static final String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
	public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
	public final static String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
	public final static String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
	
	public static final String ACION_BLE_OTA_UPGRADE_PROGRES = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";
	public static final String ACION_BLE_OTA_FAILED = "com.quasavex.wing.ble.updatefailed";
	public static final String ACION_BLE_OTA_SUCCESS = "com.quasavex.wing.ble.broadcast.ota.success";
	public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
	public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";
    public final static String ACION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public final static String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE = "com.quasavex.hummingbird.notifyAutoConnectState";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT = "android.intent.pvrcon.disconnect";
	/**
	 * A single shared instance lets stopReceiver unregister the same object that startReceiver
	 * registered, and receiverRegistered prevents registering it twice.
	 */
	private static HbClientReceiver receiver = new HbClientReceiver();
	private static boolean receiverRegistered = false;
	private static Activity activity = null;
    /**
     * Target object for most Unity callbacks; HbClientActivity.isHbServiceExisted also reads it. A
     * null or empty value makes those callbacks be skipped.
     */
    static String unityObjectName = "";
	
	/**
	 * Registered on the application context rather than an activity, so it outlives any single
	 * activity, and it must be unregistered through the application context too.
	 */
	private static OnBootReceiver bootReceiver = new OnBootReceiver();
	private static boolean bootReceiverRegistered = false;  
	public static void startOnBootReceiver(Context context) {
	    if (!bootReceiverRegistered) {
	    	Log.d("HbClientReceiver", "startOnBootReceiver " + context.getApplicationContext());
	        IntentFilter filters = new IntentFilter();
	        filters.addAction(ACION_BLE_DEVICE_INFO);
			filters.addAction(ACTION_BLEPICO_CONNECTED);
			filters.addAction(ACTION_BLEPICO_DISCONNECTED);
			filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filters.addAction(ACION_BLE_DEVICE_INFO);
			context.getApplicationContext().registerReceiver(bootReceiver, filters);
	        bootReceiverRegistered = true;  
	    }
	}
	
	public static void stopOnBootReceiver(Activity activity) {
		if (bootReceiverRegistered) {
			Log.d("HbClientReceiver", "stopOnBootReceiver " + activity.getApplicationContext());
			// Turns off BLE scanning through the service wrapper before unregistering; if the
			// service is unbound this does nothing but log.
			HbClientActivity.scanHbDevice(false);
			activity.getApplicationContext().unregisterReceiver(bootReceiver);
			bootReceiverRegistered = false;
		}
	}
    public static void startReceiver(Activity activity, String gameObjectName) {
        if(gameObjectName == null)
            Log.i("dev_user","startReceivernull");
        else
        HbClientReceiver.activity = activity;
        // The name is stored even when it is null, which turns off the name-checked callbacks
        // until a later call gives a real name.
        unityObjectName = gameObjectName;
            
        // Filters are built only on the first registration. Later calls just update the stored
        // name and activity and do not register again.
        if (!receiverRegistered) {
            IntentFilter filters = new IntentFilter();
            filters.addAction(ACTION_BLE_TIMEOUT);
            filters.addAction(ACION_BLE_DEVICE_INFO);
            filters.addAction(ACTION_BLEPICO_CONNECTED);
            filters.addAction(ACTION_BLEPICO_DISCONNECTED);
            filters.addAction(ACION_BLE_HBSERVICE_BINDED);
            filters.addAction(ACION_BLE_HBSERVICE_UNBINDED);
            filters.addAction(ACION_BLE_OTA_UPGRADE_PROGRES);
            filters.addAction(ACION_BLE_OTA_FAILED);
            filters.addAction(ACION_BLE_OTA_SUCCESS);
            filters.addAction(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
            filters.addAction(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
            filters.addAction(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);
                    
            // Registered on the given activity, so stopReceiver must receive that same activity;
            // otherwise unregisterReceiver throws IllegalArgumentException.
            activity.registerReceiver(receiver, filters);
            receiverRegistered = true;
        }
        
    }
    
    public static void stopReceiver(Activity activity) {
        if (receiverRegistered) {
            // The name is cleared first, so any branch that checks the name skips
            // UnitySendMessage.
            unityObjectName = null;
            activity.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }
    
    //  auto connect state
	public void notifyUnityConnectState(String gameObjectName, int hbAutoConnectState) {    
	    // The name checked here comes from the caller; onReceive passes the one carried in the
	    // intent, not the stored unityObjectName.
	    if (gameObjectName != null && !gameObjectName.equals("")) {
            Log.w("HbClientReceiver", "AutoConnectState = " + hbAutoConnectState);
            UnityPlayer.UnitySendMessage(gameObjectName, "setHbAutoConnectState", 
                                         Integer.toString(hbAutoConnectState));
	    }else {
            Log.w("HbClientReceiver", "Invalid Unity object name.");
	    }
	}
    
    @Override
            public void onReceive(Context context, Intent intent) {
        // setHbControllerConnectState receives "1" for ACTION_BLEPICO_CONNECTED, "0" for
        // ACTION_BLEPICO_DISCONNECTED and "2" for ACTION_BLE_TIMEOUT.
        if (intent.getAction().equals(ACTION_BLEPICO_CONNECTED)) {
            if (unityObjectName != null &&!unityObjectName.equals("")){
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState", "1");
            }
            else
                Log.d("HbClientReceiver", "connect unityObjectName == null");
        } else if (intent.getAction().equals(ACTION_BLEPICO_DISCONNECTED)) {
        	if (unityObjectName != null && !unityObjectName.equals("")){
            	UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState", "0");
            }else
            	Log.d("HbClientReceiver", "disconnect unityObjectName == null");

        } else if (intent.getAction().equals(ACION_BLE_DEVICE_INFO)) {
            // The MAC and RSSI are joined with a colon, so AA:BB:CC:DD:EE:FF with -60 gives
            // "AA:BB:CC:DD:EE:FF:-60", and Unity must split at the last colon. RSSI falls back to
            // 0 when the extra is absent.
            String mac = intent.getStringExtra("DeviceMac");
            int rssi = intent.getIntExtra("DeviceRssi", 0);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerMac", mac + ':' + rssi);
              }
            else
                Log.d("HbClientReceiver", "DeviceMac unityObjectName == null");
        } else if (intent.getAction().equals(ACION_BLE_HBSERVICE_BINDED)) {
            // setHbServiceBindState gets "1" for the bound broadcast and "0" for the unbound one.
            if(unityObjectName!=null&&!unityObjectName.equals(""))
            UnityPlayer.UnitySendMessage(unityObjectName,"setHbServiceBindState", "1");
            else
            Log.d("HbClientReceiver", "bindHB unityObjectName == null");
        }else if (intent.getAction().equals(ACION_BLE_HBSERVICE_UNBINDED)) {
            if(unityObjectName!=null&&!unityObjectName.equals(""))
            UnityPlayer.UnitySendMessage(unityObjectName,"setHbServiceBindState", "0");
            else
            Log.d("HbClientReceiver", "unbindHB unityObjectName == null");
        }else if (intent.getAction().equals(ACION_BLE_OTA_UPGRADE_PROGRES)) {
            // Progress falls back to 0 when the extra is missing and is sent as a decimal string.
            int progress = intent.getIntExtra("progress", 0);
            if(unityObjectName!=null&&!unityObjectName.equals(""))
            UnityPlayer.UnitySendMessage( unityObjectName,
                                           "setupdateProgress", "" + progress);
          }else if (intent.getAction().equals(ACION_BLE_OTA_SUCCESS)) {
            // Success and failure both send an empty argument, so only the method name tells them
            // apart.
            if(unityObjectName!=null&&!unityObjectName.equals(""))
            UnityPlayer.UnitySendMessage( unityObjectName,
                                           "setupdateSuccess", "");
            
          }else if (intent.getAction().equals(ACION_BLE_OTA_FAILED)) {
            if(unityObjectName!=null&&!unityObjectName.equals(""))
            UnityPlayer.UnitySendMessage( unityObjectName,
                                           "setupdateFailed", "");
            
          } else if (intent.getAction().equals(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE)) {
            // The target object comes from the intent extra, and the state falls back to -1 if
            // that extra is missing.
            String unityObjName = intent.getStringExtra("UnityObjName");
            int autoConnectState = intent.getIntExtra("AutoConnectState", -1);

            Log.d("HbClientReceiver", "Notify the autoConnectState to Unity : " + autoConnectState);
            notifyUnityConnectState(unityObjName, autoConnectState);

          } else if (intent.getAction().equals(ACTION_BLE_TIMEOUT)) {
              if(unityObjectName!=null&&!unityObjectName.equals(""))
                  UnityPlayer.UnitySendMessage( unityObjectName,
                                               "setHbControllerConnectState", "2");
              
         }else if (intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) {
             
             // Only platform mode 0 sends code 1 here; other modes ignore this broadcast.
             if (HbClientActivity.platformTypeMode == 0) {
                 if (unityObjectName!=null
                     && !unityObjectName.equals("")) {
                     UnityPlayer.UnitySendMessage(unityObjectName, "callbackControllerServiceState", "" + HbClientActivity.HB_NOTRUN_TRY_START_ON_PHONE);
                 }
             }
         } else if (intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT)) {
             
             Log.d("HbClientReceiver", "android.intent.pvrcon.disconnect");
             // Acts on the service directly instead of notifying Unity, and does nothing beyond a
             // log line when the service is unbound.
             HbClientActivity.disconnectHbController();
         }
    }
}
