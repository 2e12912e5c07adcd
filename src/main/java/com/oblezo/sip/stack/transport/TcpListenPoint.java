/*
 * TCP listen point wrapping a ServerSocket; the constructor starts a TcpWaitConnectionThread for
 * this listen point only when TcpTransport accepts incoming connections, otherwise that field
 * stays null.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * @see ListenPoint
 * 
 */
public class TcpListenPoint extends ListenPoint {

    ServerSocket serverSocket;

    TcpWaitConnectionThread tcpWaitConnectionThread;

    @Override
    public Transport getTransport() {
        return Transport.TCP;
    }

    @Override
    public Object getSocket() {
        return serverSocket;
    }

    TcpListenPoint(InetAddress localHost, int localPort, ServerSocket serverSocket) {
        this.localHost = localHost;
        this.localPort = localPort;
        this.serverSocket = serverSocket;
        if (TcpTransport.getAcceptIncomingConnection()) {
            tcpWaitConnectionThread = new TcpWaitConnectionThread(this);
            tcpWaitConnectionThread.start();
        }
    }

}
