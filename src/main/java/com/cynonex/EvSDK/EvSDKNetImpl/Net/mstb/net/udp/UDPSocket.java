/*
 * Extends the platform datagram socket with two helpers. recvMsg blocks for one datagram and
 * copies the sender's address into a caller array as NUL-terminated text. sendMsg resolves the
 * host and sends the first nLen bytes. Both print errors rather than throw.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class UDPSocket extends DatagramSocket
{
	public UDPSocket() throws SocketException {
        super();
    }
	
    public UDPSocket(int port) throws SocketException {
        super(port);
    }

    public UDPSocket(int port, InetAddress laddr) throws SocketException { 
        super(port,laddr);
    }

    public UDPSocket(DatagramSocketImpl sockimpl) {
        super(sockimpl);
    }

    public UDPSocket(SocketAddress bindaddr) throws SocketException {
        super(bindaddr);
    }

	public int recvMsg(byte[] pRecv, char[] pRemoteAddr) {
		DatagramPacket pack = new DatagramPacket(pRecv, pRecv.length);
		try {
			receive(pack);
			char[] addr = pack.getAddress().getHostAddress().toCharArray();
			System.arraycopy(addr, 0, pRemoteAddr, 0, addr.length);
			pRemoteAddr[addr.length] = '\0';
			return pack.getLength();
		} catch (IOException e) {
			e.printStackTrace(); 
		}
		return 0;
	}
	
	/**
	 * The return is 0 whether or not the send worked. A failed host lookup or send is only
	 * printed, so callers cannot detect lost packets from it.
	 */
	public int sendMsg(String remoteIP, int remotePort, byte[] pMsg, int nLen) {
		try {
			InetAddress.getByName(remoteIP);
			DatagramPacket pack = new DatagramPacket(pMsg, nLen, InetAddress.getByName(remoteIP), remotePort);
			send(pack);
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return 0;
	}
}
