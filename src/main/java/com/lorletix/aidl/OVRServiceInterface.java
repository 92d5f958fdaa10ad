/*
 * Binder interface to a platform service that answers entitlement and in-app purchase queries
 * across processes. Stub is the service side: onTransact checks the interface token, reads the
 * arguments, calls the abstract method and writes the reply. Proxy is the client side, writing the
 * same token and arguments in the same order and reading the reply back. asInterface returns the
 * object itself when the binder is local, and a Proxy otherwise.
 */
package com.lorletix.aidl;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The platform service's interface.
 */
public interface OVRServiceInterface extends IInterface {

    /**
     * @return the ordinal of a {@link RemoteConstants.EntitlementResult}
     */
    int isAppEntitled() throws RemoteException;

    Bundle getIAPEntitlements(String type, Bundle callerInfo) throws RemoteException;

    Bundle getIAPOffers(String type, Bundle callerInfo) throws RemoteException;

    Intent getIAPCheckoutFlowIntent(String sku, Bundle callerInfo) throws RemoteException;


    abstract class Stub extends Binder implements OVRServiceInterface {
        private static final String DESCRIPTOR = "com.lorletix.aidl.OVRServiceInterface";
        /**
         * These codes must match on both sides; a client and a service built with different
         * numbers would run the wrong method.
         */
        static final int TRANSACTION_isAppEntitled = 1;
        static final int TRANSACTION_getIAPEntitlements = 2;
        static final int TRANSACTION_getIAPOffers = 3;
        static final int TRANSACTION_getIAPCheckoutFlowIntent = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static OVRServiceInterface asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy.
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface finds the Stub attached in its constructor when the service
                // and the caller share a process, so calls skip parceling.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof OVRServiceInterface)
                        ? (OVRServiceInterface) iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_isAppEntitled: {
                    // enforceInterface throws SecurityException when the token the caller wrote
                    // differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = isAppEntitled();
                    // The no-exception header must come before the result, because the Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getIAPEntitlements:
                case TRANSACTION_getIAPOffers:
                // These three methods share one wire layout: a String and a nullable Bundle in,
                // one Parcelable out. The code picks which method runs.
                case TRANSACTION_getIAPCheckoutFlowIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _arg1 = data.readTypedObject(Bundle.CREATOR);
                    Parcelable _result = code == TRANSACTION_getIAPEntitlements ? getIAPEntitlements(_arg0, _arg1)
                            : code == TRANSACTION_getIAPOffers ? getIAPOffers(_arg0, _arg1)
                            : getIAPCheckoutFlowIntent(_arg0, _arg1);
                    reply.writeNoException();
                    // writeTypedObject writes a null marker when the method returns null, and the
                    // Proxy's readTypedObject turns that back into null.
                    reply.writeTypedObject(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    // Answers the descriptor query without checking a token, as Binder expects for
                    // this code.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements OVRServiceInterface {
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
            public int isAppEntitled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a blocking two-way call, so the thread waits for the
                    // service's reply.
                    this.mRemote.transact(TRANSACTION_isAppEntitled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getIAPEntitlements(String type, Bundle callerInfo) throws RemoteException {
                return call(TRANSACTION_getIAPEntitlements, type, callerInfo, Bundle.CREATOR);
            }

            @Override
            public Bundle getIAPOffers(String type, Bundle callerInfo) throws RemoteException {
                return call(TRANSACTION_getIAPOffers, type, callerInfo, Bundle.CREATOR);
            }

            @Override
            public Intent getIAPCheckoutFlowIntent(String sku, Bundle callerInfo) throws RemoteException {
                return call(TRANSACTION_getIAPCheckoutFlowIntent, sku, callerInfo, Intent.CREATOR);
            }

            /**
             * Shared by the three String-plus-Bundle calls; the creator decides whether the reply
             * is read as a Bundle or as an Intent.
             */
            private <T> T call(int transaction, String arg, Bundle callerInfo, Parcelable.Creator<T> creator)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(arg);
                    // A null callerInfo is sent as a null marker and reaches the Stub as null.
                    _data.writeTypedObject(callerInfo, 0);
                    this.mRemote.transact(transaction, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readTypedObject(creator);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
