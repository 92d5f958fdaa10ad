/*
 * Defines a Binder interface with one call that sends an integer type and a string and gets a
 * string back. Stub is the receiving side: it unpacks incoming transactions and calls the concrete
 * send. asInterface gives callers either the in-process implementation or a Proxy that packs the
 * same arguments into a Parcel and transacts with the remote binder. Proxy and Stub must write and
 * read the token, the int and the string in the same order, or the call fails.
 */
package com.htc.viveport.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Channel extends IInterface {

    String send(int type, String messageContent) throws RemoteException;


    abstract class Stub extends Binder implements Channel {
        /**
         * Written by the proxy and checked by the stub on every send transaction, so both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.htc.viveport.internal.Channel";
        static final int TRANSACTION_send = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static Channel asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                // A non-null local interface means the binder lives in this process, so calls go
                // straight to it without parceling.
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof Channel)
                        ? (Channel)iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;
            String _result;
            switch(code) {
                case TRANSACTION_send: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    _result = send(_arg0, _arg1);
                    // The reply must start with the no-exception marker, because Proxy.send calls
                    // readException before it reads the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                default: {
                    result = super.onTransact(code, data, reply, flags);
                }
            }

            return result;
        }

        private static class Proxy implements Channel
        {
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
            public String send(int type, String messageContent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(messageContent);
                    this.mRemote.transact(TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Parcels come from a shared pool, so both are recycled in finally even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

        }
    }
}
