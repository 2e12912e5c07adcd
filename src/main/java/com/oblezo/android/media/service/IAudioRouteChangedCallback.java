/*
 * Sends a single int audio route from one process to another as a one-way Binder call. Callers get
 * an instance through Stub.asInterface, which returns the local Stub object when the binder lives
 * in the same process and otherwise wraps it in a Proxy. The Proxy writes the interface token and
 * the int into a Parcel and sends it as a oneway transaction. On the receiving side,
 * Stub.onTransact checks the token, reads the int back and calls the implementer's
 * AudioRouteChangeWrapperCallback, with no reply written.
 */
package com.oblezo.android.media.service;

/**
 * Callback to notify when an AudioRoute has changed.
 */
public interface IAudioRouteChangedCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IAudioRouteChangedCallback
    {
        /**
         * The Proxy writes this token before any arguments and onTransact checks it with
         * enforceInterface, so both sides must use the identical string or the call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.oblezo.android.media.service.IAudioRouteChangedCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it, so same-process callers call it directly with no Parcel work.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.oblezo.android.media.service.IAudioRouteChangedCallback interface,
         * generating a proxy if needed.
         */
        public static IAudioRouteChangedCallback asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before calling through it.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IAudioRouteChangedCallback))) {
                return ((IAudioRouteChangedCallback)iin);
            }
            return new IAudioRouteChangedCallback.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /**
         * The Proxy sends this code and onTransact switches on it, so both must agree on the
         * value.
         */
        static final int TRANSACTION_AudioRouteChangeWrapperCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            	case INTERFACE_TRANSACTION:
            	{
            		reply.writeString(DESCRIPTOR);
            		return true;
            	}
                case TRANSACTION_AudioRouteChangeWrapperCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int currentAudioRoute;
                    currentAudioRoute = data.readInt();
                    this.AudioRouteChangeWrapperCallback(currentAudioRoute);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements IAudioRouteChangedCallback
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override
			public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                						return DESCRIPTOR;
            					}
            
            public void AudioRouteChangeWrapperCallback(int currentAURoute)throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    							_data.writeInt(currentAURoute);                
                    							// The reply Parcel is null and FLAG_ONEWAY is set,
                    							// so transact returns without waiting for the
                    							// handler, and exceptions thrown by the remote
                    							// implementation do not come back to this caller.
                    							mRemote.transact(Stub.TRANSACTION_AudioRouteChangeWrapperCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }
    }
    public void AudioRouteChangeWrapperCallback(int currentAudioRoute) throws android.os.RemoteException;
}
