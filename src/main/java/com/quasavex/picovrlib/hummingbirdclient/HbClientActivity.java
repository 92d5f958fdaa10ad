/*
 * Gives Unity one static entry point to an external controller service, and all state is held in
 * static fields shared across the process. bindHbService or startPico2Service stores a context in
 * mContext and binds through the single shared serviceConnection. The wrappers then reach the
 * service through msHbService, but only while msHbService is non-null and hbServiceBound is true.
 * When that check fails, or a RemoteException is thrown, each wrapper logs or prints the error and
 * returns a fixed fallback value instead of throwing. Other helpers check whether a service is
 * running or installed, launch the service package's activity or the home screen, and change the
 * music volume.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static, so the state belongs to the process rather than to one activity
 * instance, and the lifecycle overrides only record the application context.
 */
public class HbClientActivity extends Activity {
    public final static String TAG = "HbClientActivity";
    public final static String HB_SERVICE_PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
    public final static String HB_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    public final static String AUTO_CONNECT_SERVICE_CLASS_NAME = "com.quasavex.hummingbirdsvc.AutoConnectService";

    public final static String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public final static String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";

    public final static String ACTION_HB_SERVICE = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
    public final static String ACTION_AUTO_CONNECT_SERVICE = "com.quasavex.hummingbirdsvc.AutoConnectService";
    /**
     * Service proxy read by every wrapper below; a call reaches the service only when this is
     * non-null and hbServiceBound is true at the same time.
     */
    public static HummingBirdAIDLService msHbService;
    /**
     * Stored by bindHbService and startPico2Service. autoConnectHbController skips all work while
     * it is null, and startLauncher uses it without a check, so one of the bind methods must run
     * before either of them.
     */
    public static Context mContext;
    public static Context msAppContext;
    /**
     * Codes sent as strings to Unity's callbackControllerServiceState. isHbServiceExisted sends 2
     * in platform mode 0 when the service activity could not be started, and sends 0 in any other
     * mode. HbClientReceiver sends 1 when the service-created broadcast arrives in mode 0.
     */
    public static final int HB_NOT_INSTALLED_ON_PHONE = 2;
    public static final int HB_NOTRUN_TRY_START_ON_PHONE = 1;
    public static final int HB_NOTRUN_NOTPHONE = 0;
    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";

    /**
     * Created on the first volume call from the context passed then, and reused for later calls.
     */
    private static AudioManager audioManager = null;
    /**
     * Written here only by unbindHbService, which sets it to false; it also stops a second unbind
     * from reaching unbindService again.
     */
    static boolean hbServiceBound = false;
    /**
     * Stays -1 until setPlatformType is called; only the value 0 changes behaviour, both in
     * isHbServiceExisted and in HbClientReceiver's service-created branch.
     */
    public static int platformTypeMode = -1;
    static BindCallback bindCallback = null;

    public static void setPlatformType(int mode) {
        Log.d(TAG, "platformTypeMode = " + mode);
        platformTypeMode = mode;
    }

    /**
     * Asks the AutoConnectService to scan for a controller and connect to it.
     * Extras sent:
     * "AutoConnect" - always true here.
     * "ScanTimeMs" - scan time in milliseconds.
     * "UnityObjName" - the Unity object that receives the auto connect state.
     */
    public static void autoConnectHbController(int timeMs, String unityObjName) {
        Intent intent;
        Log.d(TAG, "Auto connect Hb controller begin");
        // With no stored context the request is dropped, and only the opening log line is written.
        if (mContext != null) {
            Log.d(TAG, "mContext is not null.");
            intent = new Intent(ACTION_AUTO_CONNECT_SERVICE);
            intent.setPackage(HB_SERVICE_PACKAGE_NAME);
            intent.putExtra("AutoConnect", true);
            intent.putExtra("ScanTimeMs", timeMs);
            intent.putExtra("UnityObjName", unityObjName);
            // The intent is sent only when AutoConnectService already appears among running
            // services; otherwise nothing is started and the call has no effect.
            if (isAutoConnectServiceExisted(mContext)) {
                // the service is running, so startService delivers onStartCommand.
                Log.d(TAG, "AutoConnectService exists, invoke onStartCommand");
                mContext.startService(intent);
            }
        }
    }

    // starts or stops scanning for BLE devices.
    public static void scanHbDevice(boolean scanEnable) {
        // Same guard as every wrapper: without both a proxy and the bound flag the call is skipped
        // and logged, and a RemoteException is printed and swallowed.
        if (msHbService != null && hbServiceBound) {
            try {
                Log.i(TAG, "Scanning Hummingbird devices.");
                msHbService.scanBleDevice(scanEnable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.i(TAG, "Can not scan cause HbService not binded.");
    }

    // connects the controller with the given device MAC.
    public static void connectHbController(String DeviceMac) {
        if (msHbService != null && hbServiceBound) {
            try {
                Log.i(TAG, "Connecting Hummingbird Controller.");
                msHbService.connectHummingBird(DeviceMac);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.i(TAG, "Can not connect cause HbService not binded.");
    }

    public static void disconnectHbController() {
        if (msHbService != null && hbServiceBound) {
            try {
                Log.i(TAG, "Disconnecting Hummingbird Controller.");
                msHbService.disconnectHummingBird();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not disconnect cause HbService not binded.");
        }
    }

    public static void resetHbSensorState() {
        if (msHbService != null && hbServiceBound) {
            try {
                msHbService.resetHBSensor();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset cause HbService not binded.");
        }
    }

    public static String getConnectedDeviceMac() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getConnectDeviceMac();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, "Can not get devicemac cause HbService not binded.");
        // "N/A" is returned both when the service is unbound and when the remote call throws, so
        // callers cannot tell these two cases apart.
        return "N/A";
    }

    // return the connect state.
    public static int getHbConnectionState() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getConnectionState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate cause HbService not binded.");
        }
        // -1 stands for an unknown state, both when the service is unbound and after a
        // RemoteException.
        return -1;
    }

    // x,y,z axis value.
    public static float[] getHbAcceleration() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getAcceleration();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, "Can not get acc cause HbService not binded.");
        // On failure a new zero vector for x, y and z is returned, so callers always get three
        // elements from this fallback path.
        return new float[]{0, 0, 0};
    }

    public static float[] getHbAngularVelocity() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getAngularVelocity();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get gyro cause HbService not binded.");
        }
        return new float[]{0, 0, 0};
    }

    // returns the controller sensor state as a JSON array.
    public static String getHBSensorState() {
        // Stays null when the service is unbound or after either exception, so callers must handle
        // null rather than an empty JSON array.
        String sensorState = null;
        if (msHbService != null && hbServiceBound) {
            try {
                float[] sensorStateArray = msHbService.getHBSensorState();

                JSONArray jsonarray = new JSONArray();
                // Each float widens to double and becomes one JSON number, in order, so 0.1f is
                // written as 0.10000000149011612. put throws JSONException for NaN or infinite
                // values, which leaves the result null.
                for (float value : sensorStateArray) {
                    jsonarray.put(value);
                }
                sensorState = jsonarray.toString();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sensorState;
    }

    // returns the key events as a JSON array.
    public static String getHBKeyEvent() {
        String keyEvent = null;
        if (msHbService != null && hbServiceBound) {
            try {
                // Int values go through put(int), which cannot throw, so only RemoteException is
                // caught. For example {0, 1, 0} becomes "[0,1,0]".
                int[] keyEventArray = msHbService.getHBKeyEvent();
                JSONArray jsonarray = new JSONArray();
                for (int value : keyEventArray) {
                    jsonarray.put(value);
                }
                keyEvent = jsonarray.toString();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return keyEvent;
    }

    /**
     * Only forwards the path and the force flag. Nothing is returned, and when the service is
     * unbound the request is dropped with only a log line.
     */
    public static void setBinPath(String BinPath, boolean t_forceUpgrade) {
        if (msHbService != null && hbServiceBound) {
            try {
                msHbService.setBinPath(BinPath, t_forceUpgrade);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, " setBinPath HbService not binded.");
    }

    public static String getBLEImageType() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getBLEImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, " getBLEImageType HbService not binded.");
        // Fallback is null here, while getFileImageType falls back to "no"; callers comparing the
        // two must handle both values.
        return null;
    }

    public static long getBLEVersion() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getBLEVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, "getBLEVersion  HbService not binded.");
        // 0 is returned when unbound or after a RemoteException, so it cannot be told apart from a
        // real version value of 0.
        return 0;
    }

    public static String getFileImageType() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getFileImageType();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, " getFileImageType HbService not binded.");
        // Fallback string "no", unlike the null returned by getBLEImageType.
        return "no";
    }

    public static long getFileVersion() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getFileVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, "getFileVersion  HbService not binded.");
        return 0;
    }

    public static boolean startUpgrade() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.startUpgrade();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else
            Log.d(TAG, " startUpgrade HbService not binded.");
        // false covers both the unbound case and a RemoteException, as well as a false reply from
        // the service.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the application context, which outlives this activity; it is separate from
        // mContext, which the bind methods set.
        msAppContext = getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static boolean isControllerServiceInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // A NameNotFoundException means the package is not installed. The GET_ACTIVITIES flag
            // only changes the detail returned, not whether the lookup succeeds.
            pm.getPackageInfo(HB_SERVICE_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean startControllerService(Context context) {
        boolean startResult = false;
        try {
            // The installed check runs twice, once for this log line and once for the condition
            // below.
            Log.d(TAG, "start service when it is installed. isControllerServiceInstalled = " + isControllerServiceInstalled(context));
            if (isControllerServiceInstalled(context)) {
                Intent intent = new Intent();
                // Starts an activity in the service package by explicit class name.
                // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an
                // Activity.
                intent.setClassName(HB_SERVICE_PACKAGE_NAME, "com.quasavex.hummingbirdsvc.TranslucentActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // true only means the start request was issued without an exception. Any
                // exception, such as ActivityNotFoundException, is logged and leaves the result
                // false.
                startResult = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e.getMessage());
        }
        return startResult;
    }

    //start launcher
    public static void startLauncher() {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
        // Builds a HOME intent, copies it with the home-key extra added, and starts the copy
        // through mContext, which must already be set by a bind call.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        /* Send 'home' intent */
        Intent fromAppIntent = new Intent(intent);
        fromAppIntent.putExtra(EXTRA_FROM_HOME_KEY, true);
        mContext.startActivity(fromAppIntent);
    }

    /**
     * One connection object is shared by both bind methods and by unbindHbService, so unbinding
     * releases whichever binding used it.
     */
    private static ServiceConnection serviceConnection = new HbServiceConnection();

    /**
     * Binds HummingBirdControllerService in this app by explicit component, while bindHbService
     * binds by action inside the external package. Both store the context and use the same
     * connection.
     */
    public static void startPico2Service(Context context) {
        HbClientActivity.mContext = context;
        Intent serviceIntent = new Intent(context, HummingBirdControllerService.class);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // checks whether the controller service is running; if not, reports the state to Unity.
    public static boolean isHbServiceExisted(Context context) {
        // The service counts as existing only when a running service matches both the class name
        // and the package name.
        boolean isServiceExisted = HbClientActivity.isServiceExisted(context, HB_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
        if (!isServiceExisted) {
            // In mode 0 it first tries to start the service activity and sends 2 only if that
            // attempt fails. Any other mode sends 0 without trying. No message is sent when the
            // receiver holds no Unity object name.
            if (platformTypeMode == 0) {
                if (!startControllerService(context)
                        && HbClientReceiver.unityObjectName != null
                        && !HbClientReceiver.unityObjectName.equals("")) {
                    UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState", "" + HB_NOT_INSTALLED_ON_PHONE);
                }
            } else if (HbClientReceiver.unityObjectName != null
                    && !HbClientReceiver.unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState", "" + HB_NOTRUN_NOTPHONE);
            }
        }
        // Returns the result of the check made before any start attempt, so it stays false even
        // when startControllerService succeeds.
        return isServiceExisted;
    }

    public static boolean isAutoConnectServiceExisted(Context context) {
        Log.d(TAG, "isAutoConnectServiceExisted");
        return HbClientActivity.isServiceExisted(context, AUTO_CONNECT_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
    }

    // bind HummingBirdAIDLService.
    public static void bindHbService(Context context) {
        HbClientActivity.mContext = context;
        // Setting the package on the action intent makes it specific enough for bindService, which
        // rejects implicit service intents on newer Android.
        Intent serviceIntent = new Intent(ACTION_HB_SERVICE);
        serviceIntent.setPackage(HB_SERVICE_PACKAGE_NAME);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind HummingBirdAIDLService.");
    }

    // unbind HummingBirdAIDLService .
    public static void unbindHbService(Context context) {
        // The flag check keeps a repeat call, or a call before any bind, away from unbindService,
        // which throws IllegalArgumentException for a connection that is not registered.
        if (hbServiceBound) {
            context.unbindService(serviceConnection);
            hbServiceBound = false;

            Log.d(TAG, "Unbind HummingBirdAIDLService.");
        } else
            Log.d(TAG, "HummingBirdAIDLService already unbinded.");
    }

    public static boolean isServiceExisted(Context context, String className, String packageName) {
        boolean isExisted = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list is scanned in order and the scan stops at the first entry whose class and
        // package both match; an empty list gives false.
        List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(Integer.MAX_VALUE);
        if (serviceInfos.size() > 0) {
            for (int i = 0; i < serviceInfos.size(); i++) {
                ComponentName serviceName = serviceInfos.get(i).service;
                if (serviceName.getClassName().equals(className)
                        && serviceName.getPackageName().equals(packageName)) {
                    isExisted = true;
                    Log.d(TAG, "HB Service Class Name=" + serviceName.getClassName());
                    Log.d(TAG, "HB Service Package Name=" + serviceName.getPackageName());
                    break;
                }
            }
        }
        return isExisted;
    }

    public static void turnUpVolume(Context context) {
        // Later calls reuse the manager created from the first context and ignore the context
        // passed to them.
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Up ");
            // Raises the music stream by one step and plays the feedback sound.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC
                    , AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else Log.d(TAG, "  AudioManager is NULL.");
    }

    public static void turnDownVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Down ");
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC
                    , AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else Log.d(TAG, "  AudioManager is NULL.");
    }

    public static String getHBServiceVersion() {
        // null when unbound or after a RemoteException.
        String t_HbServiceVer = null;
        if (msHbService != null && hbServiceBound) {
            try {
                t_HbServiceVer = msHbService.getHBServiceVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return t_HbServiceVer;
    }

    public static int getHBServiceVersionCode() {
        // 0 when unbound or after a RemoteException.
        int t_HbServiceVerCode = 0;
        if (msHbService != null && hbServiceBound) {
            try {
                t_HbServiceVerCode = msHbService.getHBServiceVersionCode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return t_HbServiceVerCode;
    }

    public static void registerBindCallback(
            BindCallback callback) {
        // Replaces any earlier callback, since only one is held.
        bindCallback = callback;
        Log.i(TAG, "register bind callback");
    }
}
