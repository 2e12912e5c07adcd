package com.ixlator.android.media.auxiliary;

public interface ExternalTransportWrapperCallbackAC {
    /**
     * SendPacket with external transport (possible to send generic packet (not RTP))
     * @param channelId - This argument is ignored in this case.
     * @param byteArray - The packet from the user
     * @param packetLength - Byte array data length
     */
    public void SendPacketWrapperCallback(int channelId, byte[] byteArray, int packetLength);

    /**
     * Send RTCP packet with external transport (possible to send generic packet (not RTP))
     * @param channelId - This argument is ignored in this case.
     * @param byteArray - The packet from the user
     * @param packetLength - Byte array data length
     */
    public void SendRTCPPacketWrapperCallback(int channelId, byte[] byteArray, int packetLength);
}
