/*
 * Keeps one binding to the platform service and runs requests against it on a fixed pool of ten
 * threads. Each request goes through startTask. A pool thread calls connect, then waits on mLock
 * for up to one second while the status is CONNECTING. It then either executes the task with the
 * bound interface or posts error code 4 to the task's callback on the main thread. mLock guards
 * the connection status, and setConnectionStatus wakes waiting threads when the status settles at
 * CONNECTED or NOT_CONNECTED; the service connection callbacks set the interface and the status
 * that those threads read.
 */
package com.lorletix.svclib;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVRCallback;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.callback.OVROfferListCallback;
import com.lorletix.svclib.task.OVRAsyncTask;
import com.lorletix.svclib.task.OVREntitlementListTask;
import com.lorletix.svclib.task.OVRLaunchIAPCheckoutFlowTask;
import com.lorletix.svclib.task.OVROfferListTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OVRServiceManager {

    private static final long SERVICE_CONNECTION_TIMEOUT_MILLIS = 1000;
    private static final int NUMBER_OF_THREADS_IN_POOL = 10;

    private static final String TAG = OVRServiceManager.class.getSimpleName();

    /**
     * connect returns at once while a binding is in progress or live, so concurrent tasks share
     * one binding. Only a service with a verified signature is bound; otherwise the callback
     * receives error 4 on the main thread. That callback is null when called from
     * connectInBackground.
     */
    private void connect(final OVRCallback callback) {
        synchronized (mLock) {
            ConnectionStatus connectionStatus = getConnectionStatus();
            if (connectionStatus == ConnectionStatus.CONNECTING || connectionStatus == ConnectionStatus.CONNECTED) {
                return;
            }

            if (OVR.getServiceAvailability(mContext.getPackageManager()) == OVR.ServiceState.SIGNATURE_VERIFIED) {
                // A binding left from a service that died is released before a new one replaces it.
                disconnect();
                setConnectionStatus(ConnectionStatus.CONNECTING);
            } else {
                Log.e(TAG, "Failed verifying service, connection aborted.");
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onError(4);
                    }
                });
                return;
            }
        }

        // The connection object is built outside the lock; the status is already CONNECTING, so
        // other threads entering connect in the meantime return early.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Service connected.");
                mServiceInterface = OVRServiceInterface.Stub.asInterface(service);
                setConnectionStatus(ConnectionStatus.CONNECTED);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "Service disconnected.");
                mServiceInterface = null;
                setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
            }
        };

        // A false return means no callback will arrive, so the status is set to NOT_CONNECTED
        // here, which also wakes threads waiting in startTask.
        if (!mContext.bindService(OVR.getServiceIntent(), mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.d(TAG, "Service connection failed.");
            mServiceConnection = null;
            setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
        }
    }

    /**
     * Returns the list of owned IAP products (from app owners) by the requesting user.
     */
    public void getIAPEntitlements(String applicationId, OVREntitlementListCallback callback) {
        startTask(new OVREntitlementListTask(mMainThreadHandler, applicationId, callback));
    }

    /**
     * Returns the list of Offers by this app owner.
     */
    public void getIAPOffers(String applicationId, OVROfferListCallback callback) {
        startTask(new OVROfferListTask(mMainThreadHandler, applicationId, callback));
    }

    public void launchIAPCheckoutFlow(final String iapSku, final OVREntitlementListCallback callback) {
        startTask(new OVRLaunchIAPCheckoutFlowTask(mContext, mMainThreadHandler, iapSku, callback));
    }

    private enum ConnectionStatus {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Starting at NOT_CONNECTED lets the first connect call go ahead.
     */
    private ConnectionStatus mConnectionStatus = ConnectionStatus.NOT_CONNECTED;
    private final Object mLock = new Object();
    private final Context mContext;
    private final Handler mMainThreadHandler;
    private OVRServiceInterface mServiceInterface;
    private ServiceConnection mServiceConnection;
    /**
     * With ten threads, up to ten tasks can wait for the connection at once; further tasks queue
     * in the executor.
     */
    private ExecutorService mThreadPool;

    public OVRServiceManager(Context context) {
        // The binding is tied to the application context rather than the Context that was passed
        // in.
        mContext = context.getApplicationContext();
        // Error callbacks are posted through this handler, so they run on the main looper's
        // thread.
        mMainThreadHandler = new Handler(context.getMainLooper());
        mThreadPool = Executors.newFixedThreadPool(NUMBER_OF_THREADS_IN_POOL);
    }

    public void connectInBackground() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                connect(null);
            }
        });
    }

    /**
     * Called by OVR.disconnect and by connect before rebinding. When mServiceConnection is null,
     * nothing is unbound, but the fields and status are still reset, and setting NOT_CONNECTED
     * notifies any waiters.
     */
    public void disconnect() {
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = null;
        mServiceInterface = null;
        setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
    }

    private ConnectionStatus getConnectionStatus() {
        synchronized (mLock) {
            return mConnectionStatus;
        }
    }

    private void setConnectionStatus(ConnectionStatus connectionStatus) {
        synchronized (mLock) {
            mConnectionStatus = connectionStatus;
            // CONNECTING does not notify, because waiters are waiting for it to end.
            if (connectionStatus == ConnectionStatus.CONNECTED || connectionStatus == ConnectionStatus.NOT_CONNECTED) {
                mLock.notifyAll();
            }
        }
    }

    private void startTask(final OVRAsyncTask ovrAsyncTask) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                connect(ovrAsyncTask.getCallback());

                // The check and the wait sit under the same lock as setConnectionStatus, so a
                // notify cannot slip in between them, and wait releases the lock while it blocks.
                // If binding completes after 300 ms, the waiter wakes then. If it takes longer
                // than 1000 ms, the status is still CONNECTING and the task gets error 4.
                synchronized (mLock) {
                    if (getConnectionStatus() == ConnectionStatus.CONNECTING) {
                        try {
                            mLock.wait(SERVICE_CONNECTION_TIMEOUT_MILLIS);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "There was an error connecting to the service.", e);
                        }
                    }
                }

                // Any status other than CONNECTED after the wait leads to error 4: NOT_CONNECTED
                // after a failed bind, or CONNECTING after a timeout or an interrupt.
                if (getConnectionStatus() == ConnectionStatus.CONNECTED) {
                    ovrAsyncTask.execute(mServiceInterface);
                } else {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ovrAsyncTask.getCallback().onError(4);
                        }
                    });
                }
            }
        });
    }
}
