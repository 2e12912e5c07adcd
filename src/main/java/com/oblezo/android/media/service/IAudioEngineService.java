/*
 * Defines the voice-engine calls made on the service across a Binder and carries out both ends of
 * the marshalling. Proxy turns each method into one transaction: it writes the interface token and
 * the arguments into a Parcel, blocks in transact, then reads the exception status, the result and
 * any out parameter. Stub.onTransact reads the same values in the same order and calls the
 * implementing subclass. Both sides tie each method to one fixed code, and a nullable parcelable
 * travels behind a 1/0 presence marker. Any change to a method's arguments, their order or its
 * code must be made in all three places together.
 */
package com.oblezo.android.media.service;

/**
 * Binder interface of AudioEngineService, written by hand in the form aidl generates (aidl cannot express the two
 * setVolume overloads). A caller in the service's process gets the Stub itself; another process gets the Proxy,
 * which parcels each call. MVRTCPStatistics in getNetworkStatistics is an out parameter.
 */
public interface IAudioEngineService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IAudioEngineService
    {
        /**
         * Every Proxy call writes this token first and every onTransact case checks it. A peer
         * built with a different string has its calls rejected, so changing it breaks clients that
         * are already built.
         */
        private static final java.lang.String DESCRIPTOR = "com.oblezo.android.media.service.IAudioEngineService";
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR. That lets queryLocalInterface in asInterface
            // find it, so callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an IAudioEngineService interface, generating a proxy if needed.
         */
        public static IAudioEngineService asInterface(android.os.IBinder obj)
        {
            // A null binder, for example before the service is bound, gives a null interface, so
            // callers must check the result.
            if ((obj==null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process and was attached under
            // this descriptor. Calls then go straight to the object and arguments pass by
            // reference.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IAudioEngineService))) {
                return ((IAudioEngineService)iin);
            }
            // Any other binder is wrapped, so every call on the result becomes a blocking
            // transaction that can throw RemoteException.
            return new IAudioEngineService.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            // The stub is its own binder, whereas the Proxy hands back the remote one.
            return this;
        }
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are matched by number alone: the Proxy
         * sends them and onTransact switches on them. The trailing number in each name is the
         * offset. Renumbering a code, or inserting one in the middle, makes a peer built with the
         * old table run a different method, so a new call would take the next free offset, 48.
         */
        static final int TRANSACTION_getOpusCodecConfiguration_0 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isFilePlaying_1 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isLoudspeaker_2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_changeVolume_3 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getCurrentAudioRoute_4 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getMaxVolume_5 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getMinVolume_6 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        /**
         * The reply to this code carries both the int result and the filled MVRTCPStatistics.
         */
        static final int TRANSACTION_getNetworkStatistics_7 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getVolume_8 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_playDtmf_9 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_registerAudioRouteChangeWrapperCallback_10 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_registerAudioRoutesCallback_11 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_registerQoSReportCallback_12 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_removeQoSReportCallback_13 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_sendDtmf_14 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_setAudioRoute_15 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_setCodecControl_16 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_setEncryption_17 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_setHold_18 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setLocalSRTP_19 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_setLogLevel_20 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_setLoudspeaker_21 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_setMute_22 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_setRemoteSRTP_23 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_setUseIncomingRTP_24 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
        /**
         * The two setVolume overloads share a name but not a code: 25 is the two-int form
         * (channel, volume) and 26 the one-int form. The code alone decides which one onTransact
         * calls.
         */
        static final int TRANSACTION_setVolume_25 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_setVolume_26 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_startChannel_27 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_startPlayFile_28 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_stopChannel_29 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_stopLocalSRTP_30 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_stopPlayFile_31 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_stopRemoteSRTP_32 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_unregisterAudioRouteChangeWrapperCallback_33 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_unregisterAudioRoutesCallback_34 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_useCodecISAC_35 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
        /**
         * From offset 36 on the methods return void, so their replies hold only the exception
         * status.
         */
        static final int TRANSACTION_addToConference_36 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_removeFromConference_37 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_setAGCStatus_38 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_setChannelNotActive_39 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_setECStatus_40 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_setNSStatus_41 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_setOpusCodecConfiguration_42 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_setSilkCodecConfiguration_43 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_setSilkNBPayloadType_44 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 44);
        static final int TRANSACTION_setSilkWBPayloadType_45 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 45);
        static final int TRANSACTION_setTOS_46 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 46);
        /**
         * This is the last code in use; the switch in onTransact has one case for each offset from
         * 0 to 47.
         */
        static final int TRANSACTION_setVADStatus_47 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 47);

        /**
         * Server side of every call. The case for the code checks the token, reads the arguments
         * in the order the Proxy wrote them, calls the implementation, then writes the exception
         * status and any result. Returning true tells the Binder the code was handled. A
         * RuntimeException thrown by the implementation is written back by the Binder framework
         * and rethrown by the Proxy's readException.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                // This is the framework's own descriptor query. It carries no token, so it is
                // answered without enforceInterface.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getOpusCodecConfiguration_0:
                {
                    // enforceInterface consumes the token and throws SecurityException when it is
                    // not DESCRIPTOR, so a parcel meant for another interface never gets as far as
                    // its arguments.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    OpusCodecConfiguration _result = this.getOpusCodecConfiguration(_arg0);
                    reply.writeNoException();
                    // A parcelable result goes out behind a marker: 1 followed by the object, or 0
                    // alone for null. The Proxy reads the marker first.
                    if ((_result!=null)) { reply.writeInt(1); _result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_isFilePlaying_1:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isFilePlaying();
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_isLoudspeaker_2:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isLoudspeaker();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_changeVolume_3:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The single int is passed through unchanged; its meaning is set by the
                    // implementation.
                    int _result = this.changeVolume(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentAudioRoute_4:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Calls without arguments read nothing after the token.
                    int _result = this.getCurrentAudioRoute();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMaxVolume_5:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMaxVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMinVolume_6:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMinVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getNetworkStatistics_7:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // This is an out parameter, so nothing for it is read from data. A fresh
                    // object is made here, filled by the implementation and written after the
                    // result, so the caller's original contents never reach the service.
                    MVRTCPStatistics _arg1 = new MVRTCPStatistics();
                    int _result = this.getNetworkStatistics(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // _arg1 was created just above and cannot be null, so the marker written here
                    // is always 1.
                    if ((_arg1!=null)) { reply.writeInt(1); _arg1.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_getVolume_8:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.getVolume(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_playDtmf_9:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Event first, then length, matching the Proxy's write order.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.playDtmf(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerAudioRouteChangeWrapperCallback_10:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the caller's callback binder, and asInterface wraps
                    // it in that callback's proxy. When the caller shares this process the object
                    // itself comes back, and a null binder gives null.
                    IAudioRouteChangedCallback _arg0 = IAudioRouteChangedCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.registerAudioRouteChangeWrapperCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerAudioRoutesCallback_11:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The routes callback is unwrapped the same way.
                    IAudioRoutesCallback _arg0 = IAudioRoutesCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.registerAudioRoutesCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerQoSReportCallback_12:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder comes first and the channel int second, exactly as the
                    // Proxy writes them.
                    IQosCallback _arg0 = IQosCallback.Stub.asInterface(data.readStrongBinder());
                    int _arg1 = data.readInt();
                    int _result = this.registerQoSReportCallback(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_removeQoSReportCallback_13:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Only a channel is read here; no binder is sent to remove a QoS callback.
                    int _arg0 = data.readInt();
                    int _result = this.removeQoSReportCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendDtmf_14:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // Any nonzero int reads as true, so only 0 gives false.
                    boolean _arg2 = (0!=data.readInt());
                    int _result = this.sendDtmf(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAudioRoute_15:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The route int is forwarded unchanged.
                    int _arg0 = data.readInt();
                    int _result = this.setAudioRoute(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCodecControl_16:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Channel first, then a 1/0 flag.
                    boolean _arg1 = (0!=data.readInt());
                    int _result = this.setCodecControl(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setEncryption_17:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The single boolean arrives as 1 or 0.
                    boolean _arg0 = (0!=data.readInt());
                    int _result = this.setEncryption(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setHold_18:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Channel first, then the hold flag as 1 or 0.
                    boolean _arg1 = (0!=data.readInt());
                    int _result = this.setHold(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setLocalSRTP_19:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The presence marker decides whether an MVSRTPParams is built from the
                    // parcel; a marker of 0 passes null to the implementation.
                    MVSRTPParams _arg1 = ((0!=data.readInt())?(MVSRTPParams.CREATOR.createFromParcel(data)):(null));
                    int _result = this.setLocalSRTP(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setLogLevel_20:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // One int in and one int result out.
                    int _arg0 = data.readInt();
                    int _result = this.setLogLevel(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setLoudspeaker_21:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // One 1/0 flag in and an int result out.
                    boolean _arg0 = (0!=data.readInt());
                    int _result = this.setLoudspeaker(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setMute_22:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Channel first, then the mute flag.
                    boolean _arg1 = (0!=data.readInt());
                    int _result = this.setMute(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setRemoteSRTP_23:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Same marker rule as the setLocalSRTP case; only the code differs.
                    MVSRTPParams _arg1 = ((0!=data.readInt())?(MVSRTPParams.CREATOR.createFromParcel(data)):(null));
                    int _result = this.setRemoteSRTP(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setUseIncomingRTP_24:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Channel first, then a 1/0 flag.
                    boolean _arg1 = (0!=data.readInt());
                    int _result = this.setUseIncomingRTP(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setVolume_25:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    // Two-int overload: channel is read first, then volume.
                    int _result = this.setVolume(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setVolume_26:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // One-int overload. It shares its name with the case above, and only the code
                    // tells the two apart.
                    int _result = this.setVolume(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startChannel_27:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Nine values are read in the Proxy's order: a string, four ints, a boolean,
                    // two ints and a boolean. The string may be null, since readString returns
                    // null for a string written as null.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    boolean _arg5 = (0!=data.readInt());
                    int _arg6 = data.readInt();
                    int _arg7 = data.readInt();
                    boolean _arg8 = (0!=data.readInt());
                    int _result = this.startChannel(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startPlayFile_28:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Three strings and an int are read in the Proxy's order; any of the strings
                    // may arrive as null.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    int _result = this.startPlayFile(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopChannel_29:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The same channel-only layout serves stopChannel and both SRTP stops.
                    int _arg0 = data.readInt();
                    int _result = this.stopChannel(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopLocalSRTP_30:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.stopLocalSRTP(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopPlayFile_31:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // There is no argument; only the token precedes the call.
                    int _result = this.stopPlayFile();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopRemoteSRTP_32:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.stopRemoteSRTP(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unregisterAudioRouteChangeWrapperCallback_33:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // No argument is read, so the call names no callback.
                    int _result = this.unregisterAudioRouteChangeWrapperCallback();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unregisterAudioRoutesCallback_34:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.unregisterAudioRoutesCallback();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_useCodecISAC_35:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The single flag arrives as 1 or 0.
                    boolean _arg0 = (0!=data.readInt());
                    int _result = this.useCodecISAC(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_addToConference_36:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Void call: only the exception status is written back, and the Proxy reads
                    // nothing more.
                    this.addToConference(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeFromConference_37:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Like the case above, it reads one channel and writes no result.
                    this.removeFromConference(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAGCStatus_38:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    int _arg1 = data.readInt();
                    // The flag comes first, then the mode int; there is no result.
                    this.setAGCStatus(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setChannelNotActive_39:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The callback binder is unwrapped like the other callbacks, and null stays
                    // null.
                    IRemoteServiceCallback _arg1 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setChannelNotActive(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setECStatus_40:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    // Four values are read: the flag, then three ints in the Proxy's order.
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    this.setECStatus(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setNSStatus_41:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    // The flag comes first, then the mode; there is no result.
                    int _arg1 = data.readInt();
                    this.setNSStatus(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOpusCodecConfiguration_42:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // When the marker is 0 the configuration is passed on as null.
                    OpusCodecConfiguration _arg0 = ((0!=data.readInt())?(OpusCodecConfiguration.CREATOR.createFromParcel(data)):(null));
                    this.setOpusCodecConfiguration(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSilkCodecConfiguration_43:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same marker rule for the SILK configuration.
                    SilkCodecConfiguration _arg0 = ((0!=data.readInt())?(SilkCodecConfiguration.CREATOR.createFromParcel(data)):(null));
                    this.setSilkCodecConfiguration(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSilkNBPayloadType_44:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // One payload type int; the WB case below has the same layout under its own
                    // code.
                    int _arg0 = data.readInt();
                    this.setSilkNBPayloadType(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSilkWBPayloadType_45:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setSilkWBPayloadType(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTOS_46:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag comes first, then the DSCP int.
                    boolean _arg0 = (0!=data.readInt());
                    int _arg1 = data.readInt();
                    this.setTOS(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVADStatus_47:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The values are channel, enable, mode and disableDTX, in the Proxy's order.
                    int _arg0 = data.readInt();
                    boolean _arg1 = (0!=data.readInt());
                    int _arg2 = data.readInt();
                    boolean _arg3 = (0!=data.readInt());
                    this.setVADStatus(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside this switch go to Binder's default handling, which covers the
            // framework's own codes and returns false for any other.
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * Client side used when the binder lives in another process. Each method builds its own
         * request and reply parcels and blocks for one transaction, so every call costs a round
         * trip.
         */
        private static class Proxy implements IAudioEngineService
        {
            /**
             * Every call is sent through this remote binder; asBinder also returns it.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                // Returns the remote binder, so callers can pass it on or compare it with others.
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                // Gives the descriptor without a transaction.
                return DESCRIPTOR;
            }
            @Override public OpusCodecConfiguration getOpusCodecConfiguration(int channel) throws android.os.RemoteException
            {
                // Both parcels come from the pool and go back to it in finally.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                OpusCodecConfiguration _result;
                try {
                    // The token must come first, because onTransact checks it before reading any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // Flags 0 make the call two-way: the thread blocks until onTransact has
                    // written the reply. A dead or unreachable service surfaces as
                    // RemoteException.
                    mRemote.transact(Stub.TRANSACTION_getOpusCodecConfiguration_0, _data, _reply, 0);
                    // readException has to be read first. It consumes the status written by
                    // writeNoException, and when the service side failed it rethrows that
                    // exception here instead of reading a result.
                    _reply.readException();
                    // A marker of 0 gives null; 1 builds a new OpusCodecConfiguration from the
                    // reply.
                    _result = ((0!=_reply.readInt())?(OpusCodecConfiguration.CREATOR.createFromParcel(_reply)):(null));
                }
                finally {
                    // Recycling in finally returns both parcels even when transact or
                    // readException throws; the result was already copied into a local.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean isFilePlaying() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isFilePlaying_1, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int from the reply is true.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean isLoudspeaker() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isLoudspeaker_2, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int changeVolume(int percentage) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument named percentage is written as the one int that onTransact
                    // passes to changeVolume.
                    _data.writeInt(percentage);
                    mRemote.transact(Stub.TRANSACTION_changeVolume_3, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int getCurrentAudioRoute() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request holds only the token; the reply holds the status and one int.
                    mRemote.transact(Stub.TRANSACTION_getCurrentAudioRoute_4, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int getMaxVolume() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same token-only request as getMinVolume below.
                    mRemote.transact(Stub.TRANSACTION_getMaxVolume_5, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int getMinVolume() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMinVolume_6, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int getNetworkStatistics(int channel, MVRTCPStatistics stat) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // Nothing of stat is sent; it is only an out parameter filled from the reply.
                    mRemote.transact(Stub.TRANSACTION_getNetworkStatistics_7, _data, _reply, 0);
                    _reply.readException();
                    // The result comes before the marker, matching the order onTransact writes
                    // them.
                    _result = _reply.readInt();
                    if ((0!=_reply.readInt())) {
                        // readFromParcel overwrites the caller's object in place. The stub always
                        // sends marker 1, so stat must be non-null.
                        stat.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int getVolume(int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The channel is sent even though getVolume's result is one int.
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_getVolume_8, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int playDtmf(int event, int lengthMS) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(event);
                    // Event first, then length, as onTransact reads them.
                    _data.writeInt(lengthMS);
                    mRemote.transact(Stub.TRANSACTION_playDtmf_9, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback crosses as its binder, which lets the service call back into
                    // this process; a null callback sends a null binder.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_registerAudioRouteChangeWrapperCallback_10, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same binder passing for the routes callback.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_registerAudioRoutesCallback_11, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int registerQoSReportCallback(IQosCallback callback, int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Binder first, then channel. Writing these in the other order would make
                    // onTransact read the wrong values.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_registerQoSReportCallback_12, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int removeQoSReportCallback(int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the channel is sent; no binder identifies the callback to remove.
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_removeQoSReportCallback_13, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int sendDtmf(int channel, int event, boolean ext_dtmf_txmode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(event);
                    // The flag goes out as 1 or 0, and any nonzero value reads back as true.
                    _data.writeInt(((ext_dtmf_txmode)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_sendDtmf_14, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setAudioRoute(int auRouteSelected) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The route int is sent unchanged.
                    _data.writeInt(auRouteSelected);
                    mRemote.transact(Stub.TRANSACTION_setAudioRoute_15, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setCodecControl(int channel, boolean lowbitrate) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // Channel first, then the flag as 1 or 0.
                    _data.writeInt(((lowbitrate)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setCodecControl_16, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setEncryption(boolean enabled) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single flag is written as 1 or 0.
                    _data.writeInt(((enabled)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setEncryption_17, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setHold(int channel, boolean onHold) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // Channel first, then the flag.
                    _data.writeInt(((onHold)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setHold_18, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setLocalSRTP(int channel, MVSRTPParams sRTPparams) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // The marker is written first: 1 followed by the params, or 0 alone for null.
                    // onTransact reads the same marker.
                    if ((sRTPparams!=null)) { _data.writeInt(1); sRTPparams.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_setLocalSRTP_19, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setLogLevel(int loglevel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One int in and one int result out.
                    _data.writeInt(loglevel);
                    mRemote.transact(Stub.TRANSACTION_setLogLevel_20, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setLoudspeaker(boolean onHold) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // onHold is sent as 1 or 0 and read by the setLoudspeaker case.
                    _data.writeInt(((onHold)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setLoudspeaker_21, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setMute(int channel, boolean enable) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // Channel first, then the flag.
                    _data.writeInt(((enable)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setMute_22, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setRemoteSRTP(int channel, MVSRTPParams sRTPparams) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // Same marker layout as setLocalSRTP, under code 23.
                    if ((sRTPparams!=null)) { _data.writeInt(1); sRTPparams.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_setRemoteSRTP_23, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setUseIncomingRTP(int channel, boolean bUseIncomingRTP) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // Channel first, then the flag.
                    _data.writeInt(((bUseIncomingRTP)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setUseIncomingRTP_24, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setVolume(int channel, int volumepercent) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(volumepercent);
                    // Code 25 selects the two-int overload on the service side.
                    mRemote.transact(Stub.TRANSACTION_setVolume_25, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int setVolume(int percentage) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(percentage);
                    // Code 26 selects the one-int overload.
                    mRemote.transact(Stub.TRANSACTION_setVolume_26, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int startChannel(String destinationIpAddress, int localRtpPort, int remoteRtpPort, int codecType, int txPt, boolean sendDtmf, int dtmfPt, int pTime, boolean enableCng) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Nine values are written in fixed order. onTransact reads them back by
                    // position, so only order and type matter, never the parameter names.
                    _data.writeString(destinationIpAddress);
                    _data.writeInt(localRtpPort);
                    _data.writeInt(remoteRtpPort);
                    _data.writeInt(codecType);
                    _data.writeInt(txPt);
                    _data.writeInt(((sendDtmf)?(1):(0)));
                    _data.writeInt(dtmfPt);
                    _data.writeInt(pTime);
                    _data.writeInt(((enableCng)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_startChannel_27, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int startPlayFile(String file, String format, String callingApp, int repeat) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Null strings are allowed and arrive as null.
                    _data.writeString(file);
                    _data.writeString(format);
                    _data.writeString(callingApp);
                    _data.writeInt(repeat);
                    mRemote.transact(Stub.TRANSACTION_startPlayFile_28, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int stopChannel(int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request holds the token and the channel; the reply holds the status and
                    // an int.
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_stopChannel_29, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int stopLocalSRTP(int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same channel-only request as stopRemoteSRTP.
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_stopLocalSRTP_30, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int stopPlayFile() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request carries only the token.
                    mRemote.transact(Stub.TRANSACTION_stopPlayFile_31, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int stopRemoteSRTP(int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The channel is written after the token.
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_stopRemoteSRTP_32, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int unregisterAudioRouteChangeWrapperCallback() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request carries only the token.
                    mRemote.transact(Stub.TRANSACTION_unregisterAudioRouteChangeWrapperCallback_33, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int unregisterAudioRoutesCallback() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request carries only the token.
                    mRemote.transact(Stub.TRANSACTION_unregisterAudioRoutesCallback_34, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public int useCodecISAC(boolean enable) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single flag is written as 1 or 0.
                    _data.writeInt(((enable)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_useCodecISAC_35, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void addToConference(int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // There is no result to read, but the reply still carries the exception
                    // status, so a service failure is rethrown here.
                    mRemote.transact(Stub.TRANSACTION_addToConference_36, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void removeFromConference(int channel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // The channel is written after the token; the reply carries only the status.
                    mRemote.transact(Stub.TRANSACTION_removeFromConference_37, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setAGCStatus(boolean enable, int mode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enable)?(1):(0)));
                    _data.writeInt(mode);
                    // The flag is written, then the mode; there is no result.
                    mRemote.transact(Stub.TRANSACTION_setAGCStatus_38, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setChannelNotActive(int time, IRemoteServiceCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(time);
                    // Only the callback's binder is sent, and onTransact wraps it as an
                    // IRemoteServiceCallback. The callback is written after the time int.
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_setChannelNotActive_39, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setECStatus(boolean enable, int mode, int AESmode, int AESattn) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enable)?(1):(0)));
                    _data.writeInt(mode);
                    _data.writeInt(AESmode);
                    _data.writeInt(AESattn);
                    // The flag is written, then three ints; there is no result.
                    mRemote.transact(Stub.TRANSACTION_setECStatus_40, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setNSStatus(boolean enable, int mode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enable)?(1):(0)));
                    _data.writeInt(mode);
                    // The flag is written, then the mode.
                    mRemote.transact(Stub.TRANSACTION_setNSStatus_41, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setOpusCodecConfiguration(OpusCodecConfiguration conf) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The marker is written, then the configuration; a null conf sends only 0.
                    if ((conf!=null)) { _data.writeInt(1); conf.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_setOpusCodecConfiguration_42, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setSilkCodecConfiguration(SilkCodecConfiguration silkParams) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same marker rule for the SILK configuration.
                    if ((silkParams!=null)) { _data.writeInt(1); silkParams.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(Stub.TRANSACTION_setSilkCodecConfiguration_43, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setSilkNBPayloadType(int payloadType) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(payloadType);
                    // One int; setSilkWBPayloadType below uses the same layout.
                    mRemote.transact(Stub.TRANSACTION_setSilkNBPayloadType_44, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setSilkWBPayloadType(int payloadType) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(payloadType);
                    // The payload type is written after the token.
                    mRemote.transact(Stub.TRANSACTION_setSilkWBPayloadType_45, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setTOS(boolean enable, int DSCPValue) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enable)?(1):(0)));
                    _data.writeInt(DSCPValue);
                    // The flag is written, then the DSCP int.
                    mRemote.transact(Stub.TRANSACTION_setTOS_46, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setVADStatus(int channel, boolean enable, int mode, boolean disableDTX) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(((enable)?(1):(0)));
                    _data.writeInt(mode);
                    _data.writeInt(((disableDTX)?(1):(0)));
                    // Four values are written, channel first, then the flags and the mode in
                    // order.
                    mRemote.transact(Stub.TRANSACTION_setVADStatus_47, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
    /**
     * Both the service's Stub subclass and Proxy implement these methods. Through Proxy each one
     * blocks for one transaction and throws RemoteException when the transport fails. This one
     * returns null when the service side returns null.
     */
    public OpusCodecConfiguration getOpusCodecConfiguration(int channel) throws android.os.RemoteException;
    public boolean isFilePlaying() throws android.os.RemoteException;
    public boolean isLoudspeaker() throws android.os.RemoteException;
    /**
     * The single int is passed through to the service unchanged.
     */
    public int changeVolume(int percentage) throws android.os.RemoteException;
    public int getCurrentAudioRoute() throws android.os.RemoteException;
    public int getMaxVolume() throws android.os.RemoteException;
    public int getMinVolume() throws android.os.RemoteException;
    /**
     * stat is an out parameter. Across processes it is overwritten from the reply; in the same
     * process the implementation receives the caller's object itself.
     */
    public int getNetworkStatistics(int channel, MVRTCPStatistics stat) throws android.os.RemoteException;
    public int getVolume(int channel) throws android.os.RemoteException;
    public int playDtmf(int event, int lengthMS) throws android.os.RemoteException;
    /**
     * The callback crosses as a binder and may be null.
     */
    public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws android.os.RemoteException;
    public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws android.os.RemoteException;
    /**
     * The channel travels after the callback binder.
     */
    public int registerQoSReportCallback(IQosCallback callback, int channel) throws android.os.RemoteException;
    public int removeQoSReportCallback(int channel) throws android.os.RemoteException;
    /**
     * ext_dtmf_txmode crosses as 1 or 0.
     */
    public int sendDtmf(int channel, int event, boolean ext_dtmf_txmode) throws android.os.RemoteException;
    public int setAudioRoute(int auRouteSelected) throws android.os.RemoteException;
    public int setCodecControl(int channel, boolean lowbitrate) throws android.os.RemoteException;
    public int setEncryption(boolean enabled) throws android.os.RemoteException;
    public int setHold(int channel, boolean onHold) throws android.os.RemoteException;
    /**
     * sRTPparams may be null and is sent behind a presence marker.
     */
    public int setLocalSRTP(int channel, MVSRTPParams sRTPparams) throws android.os.RemoteException;
    public int setLogLevel(int loglevel) throws android.os.RemoteException;
    /**
     * onHold crosses as 1 or 0.
     */
    public int setLoudspeaker(boolean onHold) throws android.os.RemoteException;
    public int setMute(int channel, boolean enable) throws android.os.RemoteException;
    public int setRemoteSRTP(int channel, MVSRTPParams sRTPparams) throws android.os.RemoteException;
    public int setUseIncomingRTP(int channel, boolean bUseIncomingRTP) throws android.os.RemoteException;
    /**
     * This overload is sent under code 25; the one-int form below uses 26.
     */
    public int setVolume(int channel, int volumepercent) throws android.os.RemoteException;
    public int setVolume(int percentage) throws android.os.RemoteException;
    /**
     * Arguments are matched by position, not by name.
     */
    public int startChannel(String destinationIpAddress, int localRtpPort, int remoteRtpPort, int codecType, int txPt, boolean sendDtmf, int dtmfPt, int pTime, boolean enableCng) throws android.os.RemoteException;
    /**
     * Any of the three strings may be null.
     */
    public int startPlayFile(String file, String format, String callingApp, int repeat) throws android.os.RemoteException;
    public int stopChannel(int channel) throws android.os.RemoteException;
    public int stopLocalSRTP(int channel) throws android.os.RemoteException;
    public int stopPlayFile() throws android.os.RemoteException;
    public int stopRemoteSRTP(int channel) throws android.os.RemoteException;
    public int unregisterAudioRouteChangeWrapperCallback() throws android.os.RemoteException;
    public int unregisterAudioRoutesCallback() throws android.os.RemoteException;
    public int useCodecISAC(boolean enable) throws android.os.RemoteException;
    /**
     * Void methods from here on still wait for the reply and rethrow service exceptions.
     */
    public void addToConference(int channel) throws android.os.RemoteException;
    public void removeFromConference(int channel) throws android.os.RemoteException;
    public void setAGCStatus(boolean enable, int mode) throws android.os.RemoteException;
    /**
     * callback crosses as a binder; null is allowed.
     */
    public void setChannelNotActive(int time, IRemoteServiceCallback callback) throws android.os.RemoteException;
    public void setECStatus(boolean enable, int mode, int AESmode, int AESattn) throws android.os.RemoteException;
    public void setNSStatus(boolean enable, int mode) throws android.os.RemoteException;
    /**
     * conf may be null and is sent behind a presence marker.
     */
    public void setOpusCodecConfiguration(OpusCodecConfiguration conf) throws android.os.RemoteException;
    public void setSilkCodecConfiguration(SilkCodecConfiguration silkParams) throws android.os.RemoteException;
    public void setSilkNBPayloadType(int payloadType) throws android.os.RemoteException;
    public void setSilkWBPayloadType(int payloadType) throws android.os.RemoteException;
    public void setTOS(boolean enable, int DSCPValue) throws android.os.RemoteException;
    /**
     * Four values are sent, with channel first.
     */
    public void setVADStatus(int channel, boolean enable, int mode, boolean disableDTX) throws android.os.RemoteException;
}
