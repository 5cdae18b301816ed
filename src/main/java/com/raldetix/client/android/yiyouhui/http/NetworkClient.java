/*
 * Wraps one unconnected Socket for host and port and connects it lazily on the first
 * getOutputStream or getInputStream call, using connectTimeout in milliseconds, where 0 waits
 * without limit. setConnectTimeout therefore only takes effect before the first stream call, while
 * setReadTimeout goes straight to the socket and applies to later reads.
 */
package com.raldetix.client.android.yiyouhui.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * A plain TCP connection to host:port. The socket connects on the first stream request, so the
 * timeouts set after construction apply to it.
 */
public class NetworkClient {
	private final Socket socket = new Socket();
	private final String host;
	private final int port;
	private int connectTimeout = 0;

	public NetworkClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	public void setReadTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	private void connect() throws IOException {
		// Later stream calls reuse the existing connection instead of connecting again.
		if (!socket.isConnected()) {
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
		}
	}

	public OutputStream getOutputStream() throws IOException {
		connect();
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return socket.getInputStream();
	}
}
