/*
 * The constructor starts the worker at once, so callers poll isRunning and, once it is false, read
 * getResponse or getLastError. The worker builds an ordered list of URLs from the server's
 * addresses and tries them one by one; only an address that cannot be reached makes it move on.
 * The volatile fields carry the results from the worker to the polling thread. Because response is
 * written before running turns false, a null response after the run means no address succeeded.
 */
package com.velvoza.mobile.network;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.xpmobilesdk.CommunicationChannel;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.crypto.SecureChannel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects to a server on its own thread: it sends Connect to each of the server's addresses in
 * turn (https first for a secure server) until one answers. The answering address gives the
 * response: the Connect answer, the address reached, a channel for the SDK requests and a
 * ServerConnection sharing that channel's key exchange. When no address answers, getLastError
 * tells why (code 2 when no address could be tried at all).
 */
public class LoginAttempt {
	private static final String TAG = "LoginAttempt";
	private final MainApplication app;
	private final ServerInfo server;
	private volatile LoginResponse response;
	private volatile ErrorInfo lastError;
	private volatile boolean running = true;
	private volatile String serverId = "";

	public class LoginResponse {
		private final Command loginCommand;
		private final String connectionInfo;
		private final CommunicationChannel channel;
		private final ServerConnection serverConnection;

		LoginResponse(Command loginCommand, String connectionInfo, CommunicationChannel channel, ServerConnection serverConnection) {
			this.loginCommand = loginCommand;
			this.connectionInfo = connectionInfo;
			this.channel = channel;
			this.serverConnection = serverConnection;
		}

		public Command getLoginCommand() {
			return loginCommand;
		}

		/** The URL of the address that answered, e.g. "https://host:8082/". */
		public String getConnectionInfo() {
			return connectionInfo;
		}

		public CommunicationChannel getChannel() {
			return channel;
		}

		public ServerConnection getServerConnection() {
			return serverConnection;
		}
	}

	public LoginAttempt(MainApplication app, ServerInfo server) {
		this.app = app;
		this.server = server;
		new Thread("LoginAttempt " + server.getName()) {
			@Override
			public void run() {
				try {
					attempt();
				} finally {
					// Set in finally so pollers stop waiting even when attempt throws.
					running = false;
				}
			}
		}.start();
	}

	private void attempt() {
		String alias = app.getString(R.string.communication_alias);
		List<String> urls = new ArrayList<String>();
		// Each address adds its two URLs side by side, preferred scheme first. For example, a
		// secure server with addresses A and B is tried as A-https, A-http, B-https, B-http. A
		// null from buildUrl drops just that scheme.
		for (ServerAddress address : server.getConnectionMethods()) {
			String https = address.buildUrl(true);
			String http = address.buildUrl(false);
			if (server.isSecure()) {
				if (https != null) urls.add(https);
				if (http != null) urls.add(http);
			} else {
				if (http != null) urls.add(http);
				if (https != null) urls.add(https);
			}
		}
		// Nothing to try, so the run ends with code 2 and no response.
		if (urls.isEmpty()) {
			lastError = new ErrorInfo(2, "The server has no address");
			return;
		}
		for (String url : urls) {
			try {
				URL u = new URL(url);
				boolean secure = "https".equals(u.getProtocol());
				// The channel and the ServerConnection built below share one key exchange object,
				// so both use the same keys.
				SecureChannel keyExchange = new SecureChannel();
				CommunicationChannel channel = new CommunicationChannel(u.getHost(), u.getPort(), alias, secure, keyExchange);
				channel.addHeader("MobileClientVersion", app.getString(R.string.app_version));
				Command connect = channel.connect();
				int code = connect.getErrorCode();
				// Only timeout and network errors count as an unreachable address. Any other
				// result, including an error the server itself returns, ends the search with that
				// Connect answer as the response.
				if (code == CommunicationChannel.ERROR_TIMEOUT || code == CommunicationChannel.ERROR_NETWORK) {
					Logger.debug(TAG, url + " not reached (" + code + ")");
					// Each failure overwrites lastError, so after the loop it describes the last
					// address tried.
					lastError = new ErrorInfo(2, connect.getErrorString());
					continue;
				}
				// serverId keeps its previous value, empty at first, when the answer has no
				// parameters or no ServerId.
				String id = connect.getOutputParams() == null ? null : connect.getOutputParams().get("ServerId");
				if (id != null) serverId = id;
				// The ServerConnection addresses the server root ("/") with the same scheme, host
				// and port as the answering URL.
				ServerConnection serverConnection = new ServerConnection(app, new URL(u.getProtocol(), u.getHost(), u.getPort(), "/"),
						server, channel.getCommandPath(), keyExchange);
				response = new LoginResponse(connect, url, channel, serverConnection);
				return;
			} catch (java.io.IOException e) {
				Logger.warn(TAG, "Bad address " + url + ": " + e);
				lastError = new ErrorInfo(2, e.toString());
			}
		}
	}

	public LoginResponse getResponse() {
		return response;
	}

	public ErrorInfo getLastError() {
		return lastError;
	}

	public boolean isRunning() {
		return running;
	}

	/** The server's GUID from the Connect answer ("ServerId"); empty when it sent none. */
	public String getServerId() {
		return serverId;
	}
}
