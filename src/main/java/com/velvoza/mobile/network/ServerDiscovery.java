/*
 * startScan replaces any running scan with a new socket and a worker thread. The worker sends the
 * probe to every target, then listens until the time is up or stopScan runs. stopScan clears
 * scanning and closes the socket, which unblocks a waiting receive, and the worker then ends
 * without logging. Each answer is parsed into a ServerInfo and passed to the listener only the
 * first time its server id is seen during that scan.
 */
package com.velvoza.mobile.network;

import android.content.Context;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds servers on the local network: a UDP probe "VELVOZA_DISCOVER" goes to the addresses of
 * R.string.discovery_addresses on port R.integer.discovery_port (or the setting DiscoveryPort), and each server answers with JSON
 * {"UDN", "ServerName", "Connections": [urls]}. A scan listens for 5 seconds; each server is
 * reported once, on the scanning thread.
 */
public class ServerDiscovery {
    private static final String TAG = "ServerDiscovery";
    private static final int SCAN_MILLIS = 5000;

    public interface ServerDiscoveryListener {
        void onServerFound(ServerInfo server);
    }

    private ServerDiscoveryListener listener;
    /**
     * Volatile because the worker reads it while another thread may clear it through stopScan.
     */
    private volatile boolean scanning;
    private DatagramSocket socket;

    public void setListener(ServerDiscoveryListener listener) {
        this.listener = listener;
    }

    public boolean isScanning() {
        return scanning;
    }

    public synchronized void startScan(Context context) {
        // Ends any earlier scan first, so at most one discovery socket is open.
        stopScan();
        // Targets are comma-separated and trimmed before lookup, so "a, b" yields "a" and "b".
        final String[] targets = context.getString(R.string.discovery_addresses).split(",");
        final int port = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .getInt("DiscoveryPort", context.getResources().getInteger(R.integer.discovery_port));
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // Each receive waits at most 500 ms, so the loop checks scanning and the deadline at
            // least twice a second.
            socket.setSoTimeout(500);
        } catch (SocketException e) {
            Logger.warn(TAG, "Cannot open the discovery socket: " + e);
            return;
        }
        scanning = true;
        // The worker keeps its own reference, since a later startScan or stopScan may replace or
        // clear the socket field.
        final DatagramSocket s = socket;
        new Thread("ServerDiscovery") {
            @Override
            public void run() {
                Set<String> seen = new HashSet<String>();
                try {
                    byte[] probe = "VELVOZA_DISCOVER".getBytes("UTF-8");
                    for (String target : targets) {
                        try {
                            // A target that fails to resolve or send is logged and skipped; the
                            // remaining targets are still probed.
                            s.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(target.trim()), port));
                        } catch (java.io.IOException e) {
                            Logger.warn(TAG, "No probe to " + target + ": " + e); // e.g. no broadcast route
                        }
                    }
                    long end = System.currentTimeMillis() + SCAN_MILLIS;
                    // Answers longer than 8192 bytes are cut off, fail to parse and are dropped.
                    byte[] buf = new byte[8192];
                    while (scanning && System.currentTimeMillis() < end) {
                        DatagramPacket answer = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(answer);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        ServerInfo server = parse(new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
                        // seen.add returns false for a server id already reported, so repeated
                        // answers from one server, e.g. to several probes, reach the listener
                        // once.
                        if (server != null && seen.add(server.getServerId()) && listener != null) {
                            listener.onServerFound(server);
                        }
                    }
                } catch (Exception e) {
                    // After stopScan, the exception comes from the closed socket and is expected,
                    // so it is logged only while scanning is still set.
                    if (scanning) Logger.warn(TAG, "Discovery failed: " + e);
                } finally {
                    synchronized (ServerDiscovery.this) {
                        // Only the scan that still owns the socket clears the flag, so an older
                        // worker finishing late cannot mark a newer scan as stopped.
                        if (socket == s) scanning = false;
                    }
                    s.close();
                }
            }
        }.start();
    }

    public synchronized void stopScan() {
        scanning = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Any missing key or non-JSON text returns null. The ServerInfo takes its name and UDN from
     * the answer and fixed values for its other fields. Its connection methods come from the
     * Connections URLs.
     */
    private static ServerInfo parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONArray array = json.getJSONArray("Connections");
            List<String> urls = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) urls.add(array.getString(i));
            ServerInfo server = new ServerInfo(-1, json.getString("ServerName"), "", "", "", 4, "", json.getString("UDN"),
                    null, "", "", 0, "");
            server.setConnectionMethods(ServerInfo.parseAddresses(urls));
            return server;
        } catch (Exception e) {
            Logger.warn(TAG, "Unreadable discovery answer: " + text);
            return null;
        }
    }
}
