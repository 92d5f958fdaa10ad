/*
 * Binder interface to a controller service: it scans for, connects and disconnects a device, reads
 * its motion and key data, and runs an upgrade from a file. Stub is the service side; its
 * onTransact checks the token once, then dispatches by code, grouping the methods by reply type.
 * Proxy is the client side; a private transact helper writes the token and arguments, checks for a
 * remote exception and hands the open reply to small readers that take one value and recycle it.
 * Both sides must keep the same codes and the same argument order.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The controller service's interface.
 */
public interface HummingBirdAIDLService extends IInterface {

    /**
     * The flag crosses the binder as an int, 1 for true and 0 for false.
     */
    void scanBleDevice(boolean scanEnable) throws RemoteException;

    void connectHummingBird(String deviceMac) throws RemoteException;

    void disconnectHummingBird() throws RemoteException;

    void resetHBSensor() throws RemoteException;

    String getConnectDeviceMac() throws RemoteException;

    int getConnectionState() throws RemoteException;

    float[] getAcceleration() throws RemoteException;

    float[] getAngularVelocity() throws RemoteException;

    float[] getHBSensorState() throws RemoteException;

    int[] getHBKeyEvent() throws RemoteException;

    /**
     * The arguments travel as a String followed by an int flag, the order in which the Stub reads
     * them.
     */
    void setBinPath(String binPath, boolean forceUpgrade) throws RemoteException;

    String getBLEImageType() throws RemoteException;

    long getBLEVersion() throws RemoteException;

    String getFileImageType() throws RemoteException;

    long getFileVersion() throws RemoteException;

    /**
     * Returned over the binder as an int, where nonzero means true.
     */
    boolean startUpgrade() throws RemoteException;

    String getHBServiceVersion() throws RemoteException;

    int getHBServiceVersionCode() throws RemoteException;


    abstract class Stub extends Binder implements HummingBirdAIDLService {
        /**
         * Written first in every request and checked by enforceInterface; both sides must use the
         * same text.
         */
        private static final String DESCRIPTOR = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
        /**
         * The codes run from 1 to 18 with no gaps. onTransact's range check uses the first and the
         * last, so a new method needs the next code and a new upper bound there.
         */
        static final int TRANSACTION_scanBleDevice = 1;
        static final int TRANSACTION_connectHummingBird = 2;
        static final int TRANSACTION_disconnectHummingBird = 3;
        static final int TRANSACTION_resetHBSensor = 4;
        static final int TRANSACTION_getConnectDeviceMac = 5;
        static final int TRANSACTION_getConnectionState = 6;
        static final int TRANSACTION_getAcceleration = 7;
        static final int TRANSACTION_getAngularVelocity = 8;
        static final int TRANSACTION_getHBSensorState = 9;
        static final int TRANSACTION_getHBKeyEvent = 10;
        static final int TRANSACTION_setBinPath = 11;
        static final int TRANSACTION_getBLEImageType = 12;
        static final int TRANSACTION_getBLEVersion = 13;
        static final int TRANSACTION_getFileImageType = 14;
        static final int TRANSACTION_getFileVersion = 15;
        static final int TRANSACTION_startUpgrade = 16;
        static final int TRANSACTION_getHBServiceVersion = 17;
        static final int TRANSACTION_getHBServiceVersionCode = 18;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static HummingBirdAIDLService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A binder from this process returns its own Stub, so calls skip parceling; any
                // other binder is wrapped in a Proxy.
                return (iin != null && iin instanceof HummingBirdAIDLService)
                        ? (HummingBirdAIDLService) iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Handled before the range check, because INTERFACE_TRANSACTION lies outside 1 to 18
            // and needs no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside the table goes to Binder's own handling instead of the switch.
            if (code < TRANSACTION_scanBleDevice || code > TRANSACTION_getHBServiceVersionCode) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once here for every code in range, so no case reads data before the token is
            // verified.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_scanBleDevice:
                    // Any nonzero int reads as true, matching the Proxy's 1 or 0.
                    scanBleDevice(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_connectHummingBird:
                    connectHummingBird(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_disconnectHummingBird:
                    disconnectHummingBird();
                    reply.writeNoException();
                    break;
                case TRANSACTION_resetHBSensor:
                    resetHBSensor();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setBinPath:
                    // The String is read before the int, so the Proxy must write binPath first:
                    // setBinPath("p", true) sends the token, then "p", then 1.
                    setBinPath(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_getConnectDeviceMac:
                case TRANSACTION_getBLEImageType:
                case TRANSACTION_getFileImageType:
                case TRANSACTION_getHBServiceVersion: {
                    // The four methods with String replies share this branch; the nested choice
                    // falls to getHBServiceVersion when no other code matches.
                    String _result = code == TRANSACTION_getConnectDeviceMac ? getConnectDeviceMac()
                            : code == TRANSACTION_getBLEImageType ? getBLEImageType()
                            : code == TRANSACTION_getFileImageType ? getFileImageType() : getHBServiceVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case TRANSACTION_getConnectionState:
                case TRANSACTION_getHBServiceVersionCode:
                case TRANSACTION_startUpgrade: {
                    // startUpgrade's boolean is sent as 1 or 0 so it can share the int reply with
                    // the other two methods.
                    int _result = code == TRANSACTION_getConnectionState ? getConnectionState()
                            : code == TRANSACTION_getHBServiceVersionCode ? getHBServiceVersionCode()
                            : (startUpgrade() ? 1 : 0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getBLEVersion:
                case TRANSACTION_getFileVersion: {
                    // The two version getters each reply with a single long.
                    long _result = code == TRANSACTION_getBLEVersion ? getBLEVersion() : getFileVersion();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    break;
                }
                case TRANSACTION_getHBKeyEvent: {
                    int[] _result = getHBKeyEvent();
                    reply.writeNoException();
                    // writeIntArray also handles a null array, which the Proxy's createIntArray
                    // reads back as null.
                    reply.writeIntArray(_result);
                    break;
                }
                default: {
                    // Only getAcceleration, getAngularVelocity and getHBSensorState reach this
                    // branch, since every other code from 1 to 18 has its own case; the nested
                    // choice falls to getHBSensorState.
                    float[] _result = code == TRANSACTION_getAcceleration ? getAcceleration()
                            : code == TRANSACTION_getAngularVelocity ? getAngularVelocity() : getHBSensorState();
                    reply.writeNoException();
                    reply.writeFloatArray(_result);
                    break;
                }
            }
            // Every in-range code gets an answer, so the transaction is reported as handled.
            return true;
        }

        private static class Proxy implements HummingBirdAIDLService {
            /**
             * The service's binder; every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not part of the interface; it returns the same text the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            /**
             * Sends the transaction with each argument in order, a String (null too) or a Boolean;
             * the reply is read by the caller, then recycled.
             */
            private Parcel transact(int code, Object... args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first so that the Stub's enforceInterface can check it before
                    // reading any arguments.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Boolean) {
                            // A Boolean is written as an int, 1 or 0, matching the Stub's
                            // readInt() != 0.
                            _data.writeInt((Boolean) arg ? 1 : 0);
                        } else {
                            // Anything else is cast to String. A null is written as a null string,
                            // while any other type throws ClassCastException, which is caught
                            // below.
                            _data.writeString((String) arg);
                        }
                    }
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply, before any result is
                    // read.
                    _reply.readException();
                    // The reply is handed back still open; the caller reads its value and must
                    // recycle it.
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the caller never receives the reply, so it is recycled here
                    // before the exception is rethrown.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is not needed after transact, so it is recycled on every
                    // path.
                    _data.recycle();
                }
            }

            private void call(int code, Object... args) throws RemoteException {
                // Void methods have no result, so the reply is recycled as soon as the exception
                // check passes.
                transact(code, args).recycle();
            }

            private String readString(int code) throws RemoteException {
                // Only methods without arguments read a value, so no arguments are passed.
                Parcel _reply = transact(code);
                try {
                    return _reply.readString();
                } finally {
                    // Recycled even when reading the String throws.
                    _reply.recycle();
                }
            }

            private int readInt(int code) throws RemoteException {
                Parcel _reply = transact(code);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            private long readLong(int code) throws RemoteException {
                Parcel _reply = transact(code);
                try {
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                }
            }

            private float[] readFloats(int code) throws RemoteException {
                Parcel _reply = transact(code);
                try {
                    // createFloatArray reads the length the Stub wrote and returns null when the
                    // Stub wrote a null array.
                    return _reply.createFloatArray();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void scanBleDevice(boolean scanEnable) throws RemoteException {
                call(TRANSACTION_scanBleDevice, scanEnable);
            }

            @Override
            public void connectHummingBird(String deviceMac) throws RemoteException {
                // A null deviceMac is allowed; it is sent as a null string.
                call(TRANSACTION_connectHummingBird, deviceMac);
            }

            @Override
            public void disconnectHummingBird() throws RemoteException {
                // There are no arguments, so only the token is written.
                call(TRANSACTION_disconnectHummingBird);
            }

            @Override
            public void resetHBSensor() throws RemoteException {
                call(TRANSACTION_resetHBSensor);
            }

            @Override
            public void setBinPath(String binPath, boolean forceUpgrade) throws RemoteException {
                // binPath goes before forceUpgrade, the order in which onTransact reads them.
                call(TRANSACTION_setBinPath, binPath, forceUpgrade);
            }

            @Override
            public String getConnectDeviceMac() throws RemoteException {
                return readString(TRANSACTION_getConnectDeviceMac);
            }

            @Override
            public String getBLEImageType() throws RemoteException {
                return readString(TRANSACTION_getBLEImageType);
            }

            @Override
            public String getFileImageType() throws RemoteException {
                return readString(TRANSACTION_getFileImageType);
            }

            @Override
            public String getHBServiceVersion() throws RemoteException {
                return readString(TRANSACTION_getHBServiceVersion);
            }

            @Override
            public int getConnectionState() throws RemoteException {
                return readInt(TRANSACTION_getConnectionState);
            }

            @Override
            public int getHBServiceVersionCode() throws RemoteException {
                return readInt(TRANSACTION_getHBServiceVersionCode);
            }

            @Override
            public boolean startUpgrade() throws RemoteException {
                // Any nonzero reply counts as true.
                return readInt(TRANSACTION_startUpgrade) != 0;
            }

            @Override
            public long getBLEVersion() throws RemoteException {
                // Reads the single long the Stub writes for getBLEVersion.
                return readLong(TRANSACTION_getBLEVersion);
            }

            @Override
            public long getFileVersion() throws RemoteException {
                return readLong(TRANSACTION_getFileVersion);
            }

            @Override
            public float[] getAcceleration() throws RemoteException {
                return readFloats(TRANSACTION_getAcceleration);
            }

            @Override
            public float[] getAngularVelocity() throws RemoteException {
                return readFloats(TRANSACTION_getAngularVelocity);
            }

            @Override
            public float[] getHBSensorState() throws RemoteException {
                return readFloats(TRANSACTION_getHBSensorState);
            }

            @Override
            public int[] getHBKeyEvent() throws RemoteException {
                // No helper reads int arrays, so this method recycles its reply itself.
                Parcel _reply = transact(TRANSACTION_getHBKeyEvent);
                try {
                    return _reply.createIntArray();
                } finally {
                    _reply.recycle();
                }
            }
        }
    }
}
