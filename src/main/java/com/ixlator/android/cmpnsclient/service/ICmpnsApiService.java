/*
 * Defines the calls into the push-client service and carries them across processes. A caller turns
 * a binder into this interface with asInterface; in another process it gets a Proxy, which writes
 * the interface token and each argument into a Parcel, sends it under a transaction code and reads
 * the reply. On the service side Stub.onTransact checks the token, reads the arguments in the same
 * order, calls the implementing method and writes the result. Each proxy write must stay in step
 * with its stub read, and a nullable Parcelable travels behind a leading 0 or 1 flag.
 */
package com.ixlator.android.cmpnsclient.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixlator.android.cmpnsclient.data.CallDetails;
import com.ixlator.android.cmpnsclient.data.LoginResponse;

/**
 * The binder interface of CmpnsService (written as the aidl tool would generate it): set-up,
 * token and status, login to the push server, keep-alive, app closed, logoff and call info.
 */
public interface ICmpnsApiService extends IInterface {

    void init(C2DMServiceConfiguration configuration) throws RemoteException;

    void initUrl(C2DMServiceConfiguration configuration) throws RemoteException;

    String getToken() throws RemoteException;

    void ready(String cmpnsMessageInJson) throws RemoteException;

    C2DMServiceStatus getStatus() throws RemoteException;

    void logoff() throws RemoteException;

    void appClosed(String token, String sipUserName, String domainName) throws RemoteException;

    void keepAlive(String token, String sipUserName, String domainName) throws RemoteException;

    LoginResponse login(String appName, String osVersion, String deviceRegistrationId, String sipUsername,
        String sipAuthname, String sipPassword, String sipDomainName, String sipSoftswitchAddress,
        int sipSoftswitchPort, String sipTransportType) throws RemoteException;

    CallDetails[] getCallInfo(String token, String encUserName) throws RemoteException;

    /**
     * Base class the service extends; it is both the local object and the binder that remote calls
     * arrive at.
     */
    abstract class Stub extends Binder implements ICmpnsApiService {

        /**
         * Interface token that every proxy call writes and enforceInterface checks; both processes
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.ixlator.android.cmpnsclient.service.ICmpnsApiService";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, and getCallInfo must stay the
         * highest because onTransact's range check and its default branch rely on that. Both
         * processes must agree on every number.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_initUrl = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getToken = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_ready = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_logoff = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_appClosed = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_keepAlive = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getCallInfo = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it in its own
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's own object when it runs in this process, else a proxy over the binder.
         */
        public static ICmpnsApiService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICmpnsApiService) {
                return (ICmpnsApiService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered before the token check, since it does
            // not come through Proxy.start.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface go to Binder's default handling.
            if (code < TRANSACTION_init || code > TRANSACTION_getCallInfo) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_init:
                    // Reads the flag that writeParcelable wrote: 0 gives a null configuration, and
                    // any other value means the object follows.
                    init(data.readInt() != 0 ? C2DMServiceConfiguration.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_initUrl:
                    initUrl(data.readInt() != 0 ? C2DMServiceConfiguration.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getToken: {
                    String token = getToken();
                    reply.writeNoException();
                    reply.writeString(token);
                    return true;
                }
                case TRANSACTION_ready:
                    ready(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getStatus: {
                    C2DMServiceStatus status = getStatus();
                    // writeNoException comes first because the proxy calls readException before it
                    // reads the result.
                    reply.writeNoException();
                    writeParcelable(reply, status);
                    return true;
                }
                case TRANSACTION_logoff:
                    logoff();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_appClosed:
                    appClosed(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_keepAlive:
                    keepAlive(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_login: {
                    // Reads the ten arguments in the order Proxy.login writes them; the port is
                    // the only int, ninth in line.
                    LoginResponse response = login(data.readString(), data.readString(), data.readString(),
                        data.readString(), data.readString(), data.readString(), data.readString(),
                        data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    writeParcelable(reply, response);
                    return true;
                }
                // Only getCallInfo reaches this branch, because the range check above admits no
                // other code.
                default: {
                    CallDetails[] details = getCallInfo(data.readString(), data.readString());
                    reply.writeNoException();
                    // writeTypedArray writes the length, or -1 for a null array, and
                    // createTypedArray on the proxy side turns -1 back into null.
                    reply.writeTypedArray(details, 0);
                    return true;
                }
            }
        }

        /**
         * Writes 0 for null, else 1 followed by the object's own fields; readers test the int
         * before they call a CREATOR.
         */
        static void writeParcelable(Parcel parcel, android.os.Parcelable value) {
            if (value == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            }
        }

        /**
         * Client side used when the service runs in another process; it holds the remote binder
         * and builds one Parcel per call.
         */
        private static class Proxy implements ICmpnsApiService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends data and returns the reply after readException has rethrown any exception the
             * service reported. data is always recycled here, and the reply is recycled here when
             * a RemoteException is thrown; on success the caller owns the reply and must recycle
             * it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags of 0 make this a two-way call that blocks until the service replies.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            /**
             * Every call starts with the interface token that Stub.onTransact enforces.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void init(C2DMServiceConfiguration configuration) throws RemoteException {
                Parcel data = start();
                writeParcelable(data, configuration);
                // The reply carries only the exception status, so it is recycled at once.
                call(TRANSACTION_init, data).recycle();
            }

            @Override
            public void initUrl(C2DMServiceConfiguration configuration) throws RemoteException {
                Parcel data = start();
                writeParcelable(data, configuration);
                call(TRANSACTION_initUrl, data).recycle();
            }

            @Override
            public String getToken() throws RemoteException {
                Parcel reply = call(TRANSACTION_getToken, start());
                String token = reply.readString();
                reply.recycle();
                return token;
            }

            @Override
            public void ready(String cmpnsMessageInJson) throws RemoteException {
                Parcel data = start();
                data.writeString(cmpnsMessageInJson);
                call(TRANSACTION_ready, data).recycle();
            }

            @Override
            public C2DMServiceStatus getStatus() throws RemoteException {
                Parcel reply = call(TRANSACTION_getStatus, start());
                // Mirrors the stub's writeParcelable: the flag decides whether a status follows.
                C2DMServiceStatus status = reply.readInt() != 0 ? C2DMServiceStatus.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return status;
            }

            @Override
            public void logoff() throws RemoteException {
                // Sends nothing but the interface token.
                call(TRANSACTION_logoff, start()).recycle();
            }

            @Override
            public void appClosed(String token, String sipUserName, String domainName) throws RemoteException {
                Parcel data = start();
                // Same order as the stub's three readString calls: token, user name, domain.
                data.writeString(token);
                data.writeString(sipUserName);
                data.writeString(domainName);
                call(TRANSACTION_appClosed, data).recycle();
            }

            @Override
            public void keepAlive(String token, String sipUserName, String domainName) throws RemoteException {
                Parcel data = start();
                data.writeString(token);
                data.writeString(sipUserName);
                data.writeString(domainName);
                call(TRANSACTION_keepAlive, data).recycle();
            }

            @Override
            public LoginResponse login(String appName, String osVersion, String deviceRegistrationId, String sipUsername,
                String sipAuthname, String sipPassword, String sipDomainName, String sipSoftswitchAddress,
                int sipSoftswitchPort, String sipTransportType) throws RemoteException {
                Parcel data = start();
                data.writeString(appName);
                data.writeString(osVersion);
                data.writeString(deviceRegistrationId);
                data.writeString(sipUsername);
                data.writeString(sipAuthname);
                data.writeString(sipPassword);
                data.writeString(sipDomainName);
                data.writeString(sipSoftswitchAddress);
                // The port goes as an int in ninth place, to match the stub's readInt.
                data.writeInt(sipSoftswitchPort);
                data.writeString(sipTransportType);
                Parcel reply = call(TRANSACTION_login, data);
                LoginResponse response = reply.readInt() != 0 ? LoginResponse.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return response;
            }

            @Override
            public CallDetails[] getCallInfo(String token, String encUserName) throws RemoteException {
                Parcel data = start();
                data.writeString(token);
                data.writeString(encUserName);
                Parcel reply = call(TRANSACTION_getCallInfo, data);
                // A null array from the service comes back as null here.
                CallDetails[] details = reply.createTypedArray(CallDetails.CREATOR);
                reply.recycle();
                return details;
            }
        }
    }
}
