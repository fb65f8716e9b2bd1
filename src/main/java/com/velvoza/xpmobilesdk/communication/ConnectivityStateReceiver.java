/*
 * Tracks one process-wide connection state and sends each change as an empty Handler message to
 * every registered handler. onReceive turns Android connectivity broadcasts into onNetworkLost or
 * onNetworkAvailable; the rest of the SDK drives the other transitions through the static setters
 * and their alias names. Every transition is a static synchronized method and calls
 * notifyListeners, which also locks the listener map, so the class lock is always taken before the
 * map lock. A full cycle runs CONNECTED, DISCONNECTED (1000), HAS_NETWORK (1001), RECONNECTING
 * (1002), CONNECTED (1003).
 */
package com.velvoza.xpmobilesdk.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.WeakHashMap;

public class ConnectivityStateReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectivityStateReceiver.class
			.getName();

	/**
	 * Handlers are held weakly, so one no longer referenced elsewhere drops out without
	 * removeListener. The Integer value is never read, and adding a handler twice keeps one entry.
	 */
	private static WeakHashMap<Handler, Integer> listeners = new WeakHashMap<Handler, Integer>();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Any broadcast carrying EXTRA_OTHER_NETWORK_INFO is treated as a loss, whatever the
			// main network reports.
			if (intent.hasExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)) {
				onNetworkLost();
			}
			else {
				NetworkInfo netInfo = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				if (netInfo.isConnected()) {
					onNetworkAvailable();
				} else {
					onNetworkLost();
				}
			}
		}
	}

	public enum ConnectionState {
		DISCONNECTED, HAS_NETWORK, RECONNECTING, CONNECTED
	};

	public static void addListener(Handler handler) {
		synchronized (listeners) {
			listeners.put(handler, 0);
		}
	}

	public static void removeListener(Handler handler) {
		synchronized (listeners) {
			listeners.remove(handler);
		}
	}

	private static void notifyListeners(int msg) {
		synchronized (listeners) {
			for (Handler handler : listeners.keySet()) {
				handler.sendEmptyMessage(msg);
			}
		}
	}

	/**
	 * Starts as CONNECTED, so the first loss sends 1000 before any connect has been reported.
	 */
	private static ConnectionState state = ConnectionState.CONNECTED;

	public static synchronized ConnectionState getState() {
		return state;
	}

	public static synchronized void startReconnecting() {
		// Only HAS_NETWORK may move to RECONNECTING; from any other state the call does nothing
		// and sends no message.
		if (state != ConnectionState.HAS_NETWORK) {
			return;
		}

		state = ConnectionState.RECONNECTING;
		notifyListeners(1002);
	}

	public static synchronized void setConnected() {
		// Repeated calls while connected send 1003 once; from any other state, including
		// DISCONNECTED, the state jumps straight to CONNECTED.
		if (state == ConnectionState.CONNECTED) {
			return;
		}

		state = ConnectionState.CONNECTED;
		notifyListeners(1003);
	}

	public static synchronized void setDisconnected() {
		// Unlike onNetworkLost, this sends 1004 even when the state is already DISCONNECTED.
		state = ConnectionState.DISCONNECTED;
		notifyListeners(1004);
	}

	public static synchronized void disconnect() {
		setDisconnected();
	}

	public static synchronized void disconnectIfConnected() {
		if (state == ConnectionState.CONNECTED) {
			// Only a CONNECTED state is brought down, and through onNetworkLost, so listeners get
			// 1000, not 1004.
			onNetworkLost();
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context)
	{
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		return (networkInfo == null) ? false : networkInfo
				.isConnected();
	}

	public static int getNetworkSubtype(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		// With no active network the subtype is NETWORK_TYPE_UNKNOWN and getNetworkType gives -1,
		// so callers can tell no network from a known one.
		return (networkInfo == null) ? TelephonyManager.NETWORK_TYPE_UNKNOWN : networkInfo.getSubtype();
	}

	public static int getNetworkType(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		return (networkInfo == null) ? -1 : networkInfo.getType();
	}

	public static synchronized void onNetworkAvailable() {
		// Only DISCONNECTED moves to HAS_NETWORK; a network-up event while RECONNECTING or
		// CONNECTED is ignored.
		if (state == ConnectionState.DISCONNECTED) {
			state = ConnectionState.HAS_NETWORK;
			notifyListeners(1001);
		}
	}

	public static synchronized void onNetworkLost() {
		if (state == ConnectionState.DISCONNECTED) {
			return;
		}

		state = ConnectionState.DISCONNECTED;
		notifyListeners(1000);
	}

	public static synchronized void reset() {
		// Ends in the same DISCONNECTED state as setDisconnected, but sends 1005 instead of 1004.
		state = ConnectionState.DISCONNECTED;
		notifyListeners(1005);
	}

	// The names callers use for the steps above (some come from the mipsdkmobile copy).

	public static void registerHandler(Handler handler) {
		// All three register names and all three unregister names below forward to addListener and
		// removeListener.
		addListener(handler);
	}

	public static void addHandler(Handler handler) {
		addListener(handler);
	}

	public static void register(Handler handler) {
		addListener(handler);
	}

	public static void unregisterHandler(Handler handler) {
		removeListener(handler);
	}

	public static void removeHandler(Handler handler) {
		removeListener(handler);
	}

	public static void unregister(Handler handler) {
		removeListener(handler);
	}

	public static boolean isNetworkAvailable(Context context) {
		return isNetworkConnected(context);
	}

	/** The server answered (again): 1003. */
	public static void onConnected() {
		setConnected();
	}

	/** A connect attempt failed: 1004. */
	public static void onConnectionFailed() {
		setDisconnected();
	}

	/** The connection was ended for good (wrong credentials, server refused, …): 1005. */
	public static void onConnectionStopped() {
		reset();
	}

	/** The network is back but the server did not answer: reconnect (1002). */
	public static void onServerUnreachable() {
		startReconnecting();
	}

	/** The server can't be logged in to again without the user: 1004. */
	public static void onNoCredentials() {
		setDisconnected();
	}

	/** A request found the server gone: 1000, then the owner checks the network again. */
	public static void notifyConnectionLost() {
		onNetworkLost();
	}

	/** Asks for a new check of a lost connection: 1001 when the state is DISCONNECTED. */
	public static void checkConnectivity() {
		onNetworkAvailable();
	}

	/** The server stopped answering although the network is up: 1000 when connected. */
	public static void refreshConnectivity() {
		disconnectIfConnected();
	}

	/** The session is no longer valid on the server: treat it as lost so it gets reconnected. */
	public static void triggerReconnect() {
		disconnectIfConnected();
	}
}
