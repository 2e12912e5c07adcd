/*
 * Timer job driving CRLF keep-alive for one TcpConnection in two phases, sending a ping and then
 * waiting for a pong. In the sending phase each run sends a ping and returns the pong wait; if
 * that wait is not positive it returns the ping interval instead and stays in the sending phase.
 * In the waiting phase a run reports pongTimeout to the connection and returns 0.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

public class TcpKeepAliveCRLFJob extends MVTimerJob {
    private TcpConnection tcpConnection;

    /**
     * Set only when a ping went out with a positive pong wait and never reset, so the next run
     * always ends in pongTimeout.
     */
    private boolean pingWasSend;

    public TcpKeepAliveCRLFJob(TcpConnection con) {
        super(false, true);
        tcpConnection = con;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TcpKeepAliveCRLFJob ");
        if (pingWasSend) {
            sb.append(" wait pong ");
        } else {
            sb.append(" before send ping ");
        }
        if (isCancelled()) {
            sb.append(" canceled");
        } else {
            sb.append(" time: " + leftoverTime());
        }

        return sb.toString();
    }

    @Override
    public long process() {
        long ms;
        if (!pingWasSend) {
            tcpConnection.sendPing();
            ms = TcpTransport.getCRLFKeepAliveWaitPongMs();
            if (ms > 0) {
                pingWasSend = true;
            } else {
                ms = TcpTransport.getCRLFKeepAliveSendPingMs();
            }
        } else {
            tcpConnection.pongTimeout();
            ms = 0; //cancelled by timeout
        }
        return ms;
    }
}
