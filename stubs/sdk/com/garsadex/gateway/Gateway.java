/*
 * Stand-in for the VPN gateway (the server of the VPN client SDK), which can't be had here. It runs
 * inside the app beside the SDK stand-in: its host, accounts and login result come from the data file
 * named by the system property garsadex.gateway.file (default stubs/vpn-gateway.properties), and while
 * a tunnel is up it answers the tunnel probe (UDP port 1111 on this machine's loopback address).
 */
package com.garsadex.gateway;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.garsadex.bugreport.logger.Log;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class Gateway {
	private static final String TAG = "Gateway";
	/** The port the tunnel probe (DTGarsadexTunnelSocket) sends to. */
	private static final int PROBE_PORT = 1111;
	private static Gateway instance;
	private final Properties data = new Properties();
	private final Random random;
	private int sessions;
	private DatagramSocket probeSocket;

	private Gateway() {
		String file = System.getProperty("garsadex.gateway.file", "stubs/vpn-gateway.properties");
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			data.load(in);
		} catch (Exception e) {
			Log.error(TAG, "no gateway data in %s: %s", file, e);
		}
		random = new Random(Long.parseLong(data.getProperty("randcode.seed", "0")));
	}

	public static synchronized Gateway getInstance() {
		if (instance == null) {
			instance = new Gateway();
		}
		return instance;
	}

	public String host() {
		return data.getProperty("host");
	}

	/** Whether a login to this URL reaches this gateway. */
	public boolean serves(URL url) {
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		return url.getHost().equals(host()) && String.valueOf(port).equals(data.getProperty("port"));
	}

	public boolean hasUser(String user) {
		return data.getProperty("account." + user) != null;
	}

	public boolean checkPassword(String user, String password) {
		return hasUser(user) && data.getProperty("account." + user).equals(password);
	}

	/** A new session's twfid. */
	public synchronized String newTwfid(String user) {
		return String.format("%08x%08x", user.hashCode(), ++sessions);
	}

	/** The properties (result.*.key) a login hands to the SDK. */
	public Map<String, String> loginResult() {
		Map<String, String> result = new HashMap<>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("result.")) {
				result.put(key, data.getProperty(key));
			}
		}
		return result;
	}

	/** A new code for the word check, which the gateway also writes to its log. */
	public synchronized String newRandCode() {
		String code = String.format("%04d", random.nextInt(10000));
		Log.debug(TAG, "rand code: %s", code);
		return code;
	}

	public Bitmap codeImage(String code) {
		Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(28);
		canvas.drawText(code, 20, 30, paint);
		return bitmap;
	}

	/** While the tunnel is up the probe answer runs: "0" for a probe of this gateway's host, else "1". */
	public synchronized void setTunnelUp(boolean up) {
		if (up && probeSocket == null) {
			try {
				final DatagramSocket socket = new DatagramSocket(PROBE_PORT, InetAddress.getLoopbackAddress());
				probeSocket = socket;
				Thread thread = new Thread(() -> answer(socket), "GatewayProbe");
				thread.setDaemon(true);
				thread.start();
			} catch (Exception e) {
				Log.error(TAG, "probe answer can't start: %s", e);
			}
		} else if (!up && probeSocket != null) {
			probeSocket.close();
			probeSocket = null;
		}
	}

	private void answer(DatagramSocket socket) {
		String expected = "sfminiconnect://sslvpnclient/vpn_query?magic=SFL3VPN&vpnhost=" + host();
		byte[] buffer = new byte[512];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				byte[] reply = (expected.equals(probe) ? "0" : "1").getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		} catch (Exception e) {
			Log.info(TAG, "probe answer stopped");
		}
	}
}
