/*
 * Tracks one process-wide connection state and tells registered Handlers of each change with an
 * empty message whose code names the transition. Connectivity broadcasts reach onReceive and drive
 * the network transitions, while the static connection callbacks move the state between
 * RECONNECTING, CONNECTED and DISCONNECTED. Every state change runs under the class lock and fans
 * out through notifyHandlers, which also takes the handler map's lock, so whenever both locks are
 * held the class lock comes first. Static helpers report the active network's type, subtype and
 * connectedness from ConnectivityManager.
 */
package com.velvoza.mipsdkmobile.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.Set;
import java.util.WeakHashMap;

public class ConnectivityStateReceiver extends BroadcastReceiver {

    /**
     * Starts as CONNECTED, so an early connected broadcast sends nothing, because
     * onNetworkAvailable acts only from DISCONNECTED.
     */
    private static ConnectionState state = ConnectionState.CONNECTED;

    private static final String TAG = ConnectivityStateReceiver.class.getName();

    // Registered handlers are weak keys, so registration does not keep them alive.
    private static WeakHashMap handlers = new WeakHashMap();

    public enum ConnectionState {
        DISCONNECTED,
        HAS_NETWORK,
        RECONNECTING,
        CONNECTED
    }

    /**
     * The active network can be null when there is no connection; callers check for that.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // -1 stands for no active network, since ConnectivityManager then returns null.
        return info != null ? info.getType() : -1;
    }

    public static int getNetworkSubtype(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    public static void addHandler(Handler handler) {
        synchronized (handlers) {
            // Adding the same handler twice keeps a single entry, so it still gets each message
            // once.
            handlers.put(handler, 0);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    // Sends the given message code to every registered handler.
    private static void notifyHandlers(int what) {
        synchronized (handlers) {
            // sendEmptyMessage only queues the message, so handler code runs later on its own
            // looper, not inside these locks.
            for (Handler handler : (Set<Handler>) handlers.keySet()) {
                handler.sendEmptyMessage(what);
            }
        }
    }

    public static synchronized void onNetworkAvailable() {
        if (state == ConnectionState.DISCONNECTED) {
            state = ConnectionState.HAS_NETWORK;
            notifyHandlers(1001);
        }
    }

    public static synchronized void onNetworkLost() {
        ConnectionState connectionState = state;
        ConnectionState disconnected = ConnectionState.DISCONNECTED;
        if (connectionState != disconnected) {
            state = disconnected;
            notifyHandlers(1000);
        }
    }

    public static synchronized void onConnected() {
        ConnectionState connectionState = state;
        ConnectionState connected = ConnectionState.CONNECTED;
        if (connectionState != connected) {
            state = connected;
            notifyHandlers(1003);
        }
    }

    public static synchronized void onConnectionLost() {
        // Unlike onNetworkLost, this skips no repeats: every call sends 1004, even when the state
        // is already DISCONNECTED.
        state = ConnectionState.DISCONNECTED;
        notifyHandlers(1004);
    }

    public static synchronized void onReconnecting() {
        // Only the step from HAS_NETWORK to RECONNECTING is taken; from any other state the call
        // is ignored.
        if (state == ConnectionState.HAS_NETWORK) {
            state = ConnectionState.RECONNECTING;
            notifyHandlers(1002);
        }
    }

    public static synchronized void onConnectionFailed() {
        onConnectionLost();
    }

    public static synchronized void onConnectionInterrupted() {
        // A live connection is dropped through onNetworkLost, so handlers get 1000 rather than
        // 1004.
        if (state == ConnectionState.CONNECTED) {
            onNetworkLost();
        }
    }

    public static synchronized void onConnectionClosed() {
        state = ConnectionState.DISCONNECTED;
        notifyHandlers(1005);
    }

    public static void removeHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    public static synchronized ConnectionState getConnectionState() {
        return state;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // The extra's presence alone counts as a loss, whatever the network info says.
            if (intent.hasExtra("otherNetwork")) {
                onNetworkLost();
            } else if (((NetworkInfo) intent.getParcelableExtra("networkInfo")).isConnected()) {
                onNetworkAvailable();
            } else {
                onNetworkLost();
            }
        }
    }
}
