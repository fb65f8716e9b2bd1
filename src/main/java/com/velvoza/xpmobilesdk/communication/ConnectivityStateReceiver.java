package com.velvoza.xpmobilesdk.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.WeakHashMap;

public class ConnectivityStateReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectivityStateReceiver.class
			.getName();

	private static WeakHashMap<Handler, Integer> listeners = new WeakHashMap<Handler, Integer>();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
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

	private static ConnectionState state = ConnectionState.CONNECTED;

	public static synchronized ConnectionState getState() {
		return state;
	}

	public static synchronized void startReconnecting() {
		if (state != ConnectionState.HAS_NETWORK) {
			return;
		}

		state = ConnectionState.RECONNECTING;
		notifyListeners(1002);
	}

	public static synchronized void setConnected() {
		if (state == ConnectionState.CONNECTED) {
			return;
		}

		state = ConnectionState.CONNECTED;
		notifyListeners(1003);
	}

	public static synchronized void setDisconnected() {
		state = ConnectionState.DISCONNECTED;
		notifyListeners(1004);
	}

	public static synchronized void disconnect() {
		setDisconnected();
	}

	public static synchronized void disconnectIfConnected() {
		if (state == ConnectionState.CONNECTED) {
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
		return getActiveNetworkInfo(context).getSubtype();
	}

	public static int getNetworkType(Context context) {
		return getActiveNetworkInfo(context).getType();
	}

	public static synchronized void onNetworkAvailable() {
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
		state = ConnectionState.DISCONNECTED;
		notifyListeners(1005);
	}
}
