/*
 * Reports three int audio route values and a Bluetooth device name across processes through a
 * one-way Binder call. Stub.asInterface returns the local Stub for a same-process binder and
 * otherwise a Proxy. The Proxy writes the interface token, then the headset, speaker and Bluetooth
 * ints, then the name, and sends them as a oneway transaction. Stub.onTransact verifies the token,
 * reads the four values back in that same order and passes them to AudioRoutesWrapperCallback.
 */
package com.oblezo.android.media.service;

/**
 * Callback to notify to user on a change in audio routes.
 */
public interface IAudioRoutesCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IAudioRoutesCallback
    {
        /**
         * The Proxy writes this token and onTransact enforces it, so a peer using a different
         * string has its transaction rejected before any argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.oblezo.android.media.service.IAudioRoutesCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.oblezo.android.media.service.IAudioRoutesCallback interface,
         * generating a proxy if needed.
         */
        public static IAudioRoutesCallback asInterface(android.os.IBinder obj)
        {
            // A null binder gives null instead of a Proxy, so callers must check the result.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IAudioRoutesCallback))) {
                return ((IAudioRoutesCallback)iin);
            }
            return new IAudioRoutesCallback.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /**
         * Transaction code shared by the Proxy and onTransact; both must use the same value.
         */
        static final int TRANSACTION_AudioRoutesWrapperCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            	case INTERFACE_TRANSACTION:
            	{
            		reply.writeString(DESCRIPTOR);
            		return true;
            	}
                case TRANSACTION_AudioRoutesWrapperCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int headsetAudioRoute;
                    int speakerAudioRoute;
                    int bluetoothAudioRoute;
                    java.lang.String bluetoothDeviceName;
                    // Parcel values carry no field names, so these reads must follow the Proxy's
                    // write order exactly; swapping two readInt calls would silently swap the
                    // headset and speaker values.
                    headsetAudioRoute = data.readInt();
                    speakerAudioRoute = data.readInt();
                    bluetoothAudioRoute = data.readInt();
                    // If the sender passed a null name, readString returns null, so the handler
                    // can receive a null bluetoothDeviceName.
                    bluetoothDeviceName = data.readString();
                    this.AudioRoutesWrapperCallback(headsetAudioRoute, speakerAudioRoute, bluetoothAudioRoute, bluetoothDeviceName);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements IAudioRoutesCallback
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
            
            public void AudioRoutesWrapperCallback(int headsetAudioRoute, int speakerAudioRoute, int bluetoothAudioRoute, java.lang.String bluetoothDeviceName)throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    							_data.writeInt(headsetAudioRoute);                
                    							_data.writeInt(speakerAudioRoute);    
                    							_data.writeInt(bluetoothAudioRoute);                
                    							_data.writeString(bluetoothDeviceName);                
                    							// With a null reply and FLAG_ONEWAY, transact does
                    							// not wait for the handler, and remote exceptions
                    							// are not reported back here.
                    							mRemote.transact(Stub.TRANSACTION_AudioRoutesWrapperCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // The finally block returns the Parcel to the pool even when transact throws,
                    // and _data must not be touched after this.
                    _data.recycle();
                }
            }
        }
    }
    public void AudioRoutesWrapperCallback(int headsetAudioRoute, int speakerAudioRoute, int bluetoothAudioRoute, java.lang.String bluetoothDeviceName) throws android.os.RemoteException;
}
