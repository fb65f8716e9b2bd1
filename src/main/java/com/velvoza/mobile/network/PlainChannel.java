/*
 * sendText and getResponseStream are synchronized on the channel and share one socket. The first
 * send opens it, later sends reuse it, and a socket error closes and drops it so the next send
 * reconnects. Callers read each reply from getResponseStream after a successful send.
 */
package com.velvoza.mobile.network;

import com.velvoza.mobile.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Transport over one plain TCP socket, used when auto scaling is off: each command is the XML text
 * followed by ServerConnection.lineBreak, and replies arrive on the same socket, each ended by the
 * same separator. The socket is opened with the first command and kept until close. A raw socket
 * carries no HTTP headers, so addHeader has nothing to set.
 */
public class PlainChannel implements Connection {
	private static final String tag = "PlainChannel";
	private final String host;
	private final int port;
	private Socket socket;
	private boolean persistent = true;

	public PlainChannel(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void addHeader(String name, String value) {
	}

	/**
	 * Returns 0 when the text is sent, 1000 when the connect times out and 9997 on any other
	 * socket error, the codes HttpConnection uses.
	 */
	public synchronized int sendText(String entity) {
		try {
			// A fresh socket opens on the first send and after closeQuietly or close; otherwise
			// the open socket is reused.
			if (socket == null || socket.isClosed()) {
				socket = new Socket();
				// The connect gets 10 s. After that, reads on the reply stream give up after 12 s
				// without data, and TCP_NODELAY sends each short command at once instead of
				// holding it back to batch.
				socket.connect(new InetSocketAddress(host, port), 10000);
				socket.setSoTimeout(12000);
				socket.setTcpNoDelay(true);
			}
			OutputStream out = socket.getOutputStream();
			// The separator is appended before encoding, so a command "<x/>" goes out as its UTF-8
			// bytes followed by the lineBreak characters.
			out.write((entity + String.copyValueOf(ServerConnection.lineBreak)).getBytes("UTF-8"));
			out.flush();
			return 0;
		} catch (java.net.SocketTimeoutException e) {
			Logger.error(tag, "Connect timeout to " + host + ":" + port);
			return 1000;
		} catch (IOException e) {
			Logger.error(tag, "Socket error: " + e.getMessage());
			// Dropping the broken socket makes the next sendText reconnect instead of writing into
			// it again.
			closeQuietly();
			return 9997;
		}
	}

	public synchronized InputStream getResponseStream() {
		try {
			// Null before the first send and after close, so a command must be sent before a reply
			// can be read.
			return socket != null && !socket.isClosed() ? socket.getInputStream() : null;
		} catch (IOException e) {
			return null;
		}
	}

	public void setPersistent(boolean value) {
		persistent = value;
	}

	/** True until close; the socket itself opens with the first command. */
	public boolean isOpen() {
		// A socket not yet opened counts as open.
		return socket == null || !socket.isClosed();
	}

	public synchronized void close() throws IOException {
		if (socket != null) socket.close();
	}

	private void closeQuietly() {
		try {
			close();
		} catch (IOException e) {
		}
		// Cleared even when close fails, so the next send always starts over.
		socket = null;
	}
}
