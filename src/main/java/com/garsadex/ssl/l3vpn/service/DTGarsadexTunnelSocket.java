/*
 * Probes whether the UDP tunnel to the server works by sending one query datagram that carries a
 * magic string and the VPN host, then waiting briefly for one reply. The probe counts as healthy
 * only when the reply text is exactly "0". Any lookup, send, receive or timeout error is logged
 * and reported as false, and the socket is closed on every path.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 告诉服务端UDP通道是否正常
 * 
 */
public class DTGarsadexTunnelSocket {

	private final static String TAG = "DTGarsadexTunnelSocket";
	private static final String DEST_IP = "1.1.1.1";
	private static final int DATA_LEN = 128;
	private static final int DEST_PORT = 1111;
	private static final String SF_ACK_ONLINE = "0";
	private static final String SF_SEND_MAGIC = "SFL3VPN";

	private static final String VPN_QUERY_REQUEST = "sfminiconnect://sslvpnclient/vpn_query?";
	private static final int DEFAULT_TIMEOUT = 300;

	/**
	 * 探测本地到服务端的Tunnel通道
	 */
	public static boolean detectTunnel(String vpnHost) {
		boolean stableStatus = false;
		DatagramSocket udpSocket = null;
		byte[] receiveBuff = new byte[DATA_LEN];
		try {
			udpSocket = new DatagramSocket();

			byte[] sendMessagebytes = getSendMessage(vpnHost);
			// The destination address is read from the system property garsadex.tunnel.ip and
			// falls back to DEST_IP; the port is always DEST_PORT.
			DatagramPacket sendPacket = new DatagramPacket(sendMessagebytes, sendMessagebytes.length,
					InetAddress.getByName(System.getProperty("garsadex.tunnel.ip", DEST_IP)), DEST_PORT);

			DatagramPacket receivePacket = new DatagramPacket(receiveBuff, receiveBuff.length);
			// With a 300 ms timeout, a missing reply makes receive throw, which the catch below
			// turns into a false result.
			udpSocket.setSoTimeout(DEFAULT_TIMEOUT);

			udpSocket.send(sendPacket);
			udpSocket.receive(receivePacket);

			// Only the received bytes, from offset to length, are decoded, using the platform
			// default charset.
			String receiveMessage = new String(receivePacket.getData(), receivePacket.getOffset(),
					receivePacket.getLength());
			if (!TextUtils.isEmpty(receiveMessage) && SF_ACK_ONLINE.equals(receiveMessage)) {
				stableStatus = true;
			}
		} catch (Exception e) {
			Log.error(TAG, "UDP send or receive error", e.getMessage());
		} finally {
			if (udpSocket != null) {
				udpSocket.close();
			}
		}

		return stableStatus;
	}

	private static byte[] getSendMessage(String vpnHost) {
		String sendMessage = String.format(VPN_QUERY_REQUEST + "magic=%s&vpnhost=%s", SF_SEND_MAGIC, vpnHost);
		return sendMessage.getBytes();
	}
}
