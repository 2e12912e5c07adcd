/*
 * Carries a per-channel QoS score between processes through a one-way Binder call.
 * Stub.asInterface gives the local Stub for a same-process binder and a Proxy otherwise. The Proxy
 * writes the interface token, the channel and the score into a Parcel and sends them as a oneway
 * transaction. Stub.onTransact checks the token, reads the two ints in the same order and passes
 * them to QoSReportWrapperCallback.
 */
package com.oblezo.android.media.service;

/**
 * QoS callback interface for reporting QoS score
 */
public interface IQosCallback extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IQosCallback
    {
        /**
         * The Proxy writes this token and onTransact enforces it, so both sides must use the
         * identical string.
         */
        private static final java.lang.String DESCRIPTOR = "com.oblezo.android.media.service.IQosCallback";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.oblezo.android.media.service.IQosCallback interface,
         * generating a proxy if needed.
         */
        public static IQosCallback asInterface(android.os.IBinder obj)
        {
            // A null binder returns null, not a Proxy; callers must check before use.
            if ((obj==null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IQosCallback))) {
                return ((IQosCallback)iin);
            }
            return new IQosCallback.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /**
         * The Proxy sends this code and onTransact matches on it, so the two must agree.
         */
        static final int TRANSACTION_QoSReportWrapperCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            	case INTERFACE_TRANSACTION:
            	{
            		reply.writeString(DESCRIPTOR);
            		return true;
            	}
                case TRANSACTION_QoSReportWrapperCallback:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int channel;
                    int QoSScore;
                    // The channel is read before the score because the Proxy writes them in that
                    // order; reversing either side would swap the two values without any error.
                    channel = data.readInt();
                    QoSScore = data.readInt();
                    this.QoSReportWrapperCallback(channel, QoSScore);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements IQosCallback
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
            
            public void QoSReportWrapperCallback(int channel, int QoSScore)throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    							_data.writeInt(channel);                
                    							_data.writeInt(QoSScore);                
                    							// FLAG_ONEWAY with a null reply means the call
                    							// returns without waiting, and failures inside the
                    							// remote handler are not seen by this caller.
                    							mRemote.transact(Stub.TRANSACTION_QoSReportWrapperCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    // The Parcel is recycled on every path, including when transact throws.
                    _data.recycle();
                }
            }
        }
    }
    public void QoSReportWrapperCallback(int channel, int QoSScore) throws android.os.RemoteException;
}
