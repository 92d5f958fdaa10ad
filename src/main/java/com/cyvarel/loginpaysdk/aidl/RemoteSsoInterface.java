/*
 * Defines a Binder IPC contract of four no-argument getters (one int, three Strings), plus the
 * Stub/Proxy pair that carries it between processes. A service subclasses Stub and implements the
 * getters. onTransact checks the interface token, calls the getter matching the transaction code
 * and writes the result into the reply. A client wraps the service's IBinder with asInterface. In
 * the same process that returns the Stub itself; otherwise it returns a Proxy that turns each call
 * into a transaction. DESCRIPTOR and the transaction codes must match on both sides for calls to
 * reach the right getter.
 */
package com.cyvarel.loginpaysdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * User Center 客户端的 SSO 服务接口
 */
public interface RemoteSsoInterface extends IInterface {

    int getClientType() throws RemoteException;

    String getPackageName() throws RemoteException;

    String getActivityName() throws RemoteException;

    /**
     * @return "token&scope"
     */
    String getUserToken() throws RemoteException;


    abstract class Stub extends Binder implements RemoteSsoInterface {
        /**
         * Interface token that Proxy writes first in every request and that enforceInterface
         * checks. If the two sides use different strings, the check fails with a SecurityException
         * before any getter runs.
         */
        private static final String DESCRIPTOR = "com.cyvarel.loginpaysdk.aidl.RemoteSsoInterface";
        /**
         * Transaction codes are part of the wire format. Proxy sends them and onTransact
         * dispatches on them, so renumbering only one side routes calls to the wrong getter.
         */
        static final int TRANSACTION_getClientType = 1;
        static final int TRANSACTION_getPackageName = 2;
        static final int TRANSACTION_getActivityName = 3;
        static final int TRANSACTION_getUserToken = 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can return it directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static RemoteSsoInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface gives non-null only for a Binder living in this process;
                // such calls skip parceling entirely. For a remote binder, a new Proxy is built on
                // each asInterface call.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof RemoteSsoInterface)
                        ? (RemoteSsoInterface) iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getClientType: {
                    // Rejects a request whose leading token is not DESCRIPTOR before the getter is
                    // invoked.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getClientType();
                    // The status must be written before the value, because Proxy calls
                    // readException before reading the result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPackageName:
                case TRANSACTION_getActivityName:
                case TRANSACTION_getUserToken: {
                    data.enforceInterface(DESCRIPTOR);
                    // The three String getters share one reply layout and differ only in the
                    // getter chosen. For example, code 3 reaches getActivityName.
                    String _result = code == TRANSACTION_getPackageName ? getPackageName()
                            : code == TRANSACTION_getActivityName ? getActivityName() : getUserToken();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Answers the framework's descriptor query. There is no token check here because
                // this request carries none.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    // Codes this interface does not define fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements RemoteSsoInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public int getClientType() throws RemoteException {
                // Both parcels come from a pool, so the finally block recycles them even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getClientType, _data, _reply, 0);
                    // Rethrows any exception the service wrote in place of writeNoException; only
                    // after that is the int read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPackageName() throws RemoteException {
                return readString(TRANSACTION_getPackageName);
            }

            @Override
            public String getActivityName() throws RemoteException {
                return readString(TRANSACTION_getActivityName);
            }

            @Override
            public String getUserToken() throws RemoteException {
                return readString(TRANSACTION_getUserToken);
            }

            /**
             * Shared by the three String getters: the same token, an empty request and a String
             * reply, with only the transaction code differing.
             */
            private String readString(int transaction) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(transaction, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
