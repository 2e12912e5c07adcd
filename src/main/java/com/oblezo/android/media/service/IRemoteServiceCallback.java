/*
 * Tells another process, through a one-way Binder call, that a channel is not active, passing its
 * id and a flag. Stub.asInterface returns the local Stub for a same-process binder and otherwise a
 * Proxy. The Proxy writes the interface token, the channel id and the flag encoded as an int, then
 * sends a oneway transaction. Stub.onTransact checks the token, reads the id and the flag back in
 * that order and calls channelNotActive.
 */
package com.oblezo.android.media.service;

/**
 * Callback to notify when a channel is not in an Active state.
 */
public interface IRemoteServiceCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IRemoteServiceCallback
    {
        /**
         * This token is written by the Proxy and checked by enforceInterface, so a mismatched
         * string makes the receiver reject the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.oblezo.android.media.service.IRemoteServiceCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.oblezo.android.media.service.IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(android.os.IBinder obj)
        {
            // A null binder returns null, so callers must check the result before calling
            // channelNotActive.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteServiceCallback))) {
                return ((IRemoteServiceCallback)iin);
            }
            return new IRemoteServiceCallback.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /**
         * Both the Proxy and onTransact use this code, so they must agree on its value.
         */
        static final int TRANSACTION_channelNotActive = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            	case INTERFACE_TRANSACTION:
            	{
            		reply.writeString(DESCRIPTOR);
            		return true;
            	}
                case TRANSACTION_channelNotActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int channelId;
                    boolean isLocalNotRemote;
                    channelId = data.readInt();
                    // The flag arrives as an int, and any nonzero value counts as true; with the
                    // Proxy's encoding, 1 gives true and 0 gives false.
                    isLocalNotRemote = (0!=data.readInt());
                    this.channelNotActive(channelId, isLocalNotRemote);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements IRemoteServiceCallback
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
            
            public void channelNotActive(int channelId, boolean isLocalNotRemote)throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    							_data.writeInt(channelId);                
                    							// Parcel is written here with an int for the
                    							// boolean, 1 for true and 0 for false, which matches
                    							// the nonzero test in onTransact.
                    							_data.writeInt(((isLocalNotRemote)?(1):(0)));                
                    							// The call is oneway with no reply, so it returns at
                    							// once and any exception in the remote handler does
                    							// not reach the caller.
                    							mRemote.transact(Stub.TRANSACTION_channelNotActive, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }
    }
    public void channelNotActive(int channelId, boolean isLocalNotRemote) throws android.os.RemoteException;
}
