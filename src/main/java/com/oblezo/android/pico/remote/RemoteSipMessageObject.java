/*
 * Holds the fields parsed from one remote SIP message, plus the enums for the answer and request
 * kinds. Only the fields that the message type uses are ever set.
 */
package com.oblezo.android.pico.remote;

/**
 * This is the object that will hold all the data from the message
 *
 */
public class RemoteSipMessageObject
{
    public RemoteSipMessageObject()
    {
    }

    /**
     * Stores the values as given; nothing is checked for null or for a match with the message
     * type.
     */
    public RemoteSipMessageObject(RemoteClientManager.RemoteSipMessageType mssageType, String phoneNumber, RemoteSipResponseType responseType,
                                  RemoteSipRequestType requestType)
    {
        this.mssageType = mssageType;
        this.phoneNumber = phoneNumber;
        this.responseType = responseType;
        this.requestType = requestType;
    }

    /**
     * Names are sent as header values and parsed with valueOf, so both ends must share them.
     */
    public enum RemoteSipResponseType
    {
        ACCEPT,
        REJECT,
        ACCEPT_WITH_VIDEO,
    }

    public enum RemoteSipRequestType
    {
        WITHOUT_VIDEO,
        WITH_VIDEO,
    }

    /**
     * The parser always sets this when it returns an object, and the action switch branches on it.
     */
    private RemoteClientManager.RemoteSipMessageType mssageType;
    private String phoneNumber;
    private RemoteSipResponseType responseType;
    private RemoteSipRequestType requestType;

    public RemoteClientManager.RemoteSipMessageType getMssageType() {
        return mssageType;
    }
    public void setMssageType(RemoteClientManager.RemoteSipMessageType mssageType) {
        this.mssageType = mssageType;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public RemoteSipResponseType getResponseType() {
        return responseType;
    }
    /**
     * Writes responseType, which getResponseType reads.
     */
    public void setResultType(RemoteSipResponseType responseType) {
        this.responseType = responseType;
    }
    /**
     * Returns requestType, which stays null unless the message was an incoming request.
     */
    public RemoteSipRequestType getRequestTypeType() {
        return requestType;
    }
    public void setRequestType(RemoteSipRequestType requestType) {
        this.requestType = requestType;
    }
}
