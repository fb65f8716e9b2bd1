package com.velvoza.mobile.addressbook;

import android.content.Context;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.xpmobilesdk.ErrorInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the current addresses of a server added by its id, at the push gateway
 * (R.string.push_gateway_url): GET {gateway}/api/v1/servers/{serverId}?appId={appUuid} answers
 * JSON {"Connections": [urls], "IsAlive": bool} or {"ErrorCode": n, "IsAlive": bool}.
 */
public class AddressBookService {
    private static final String TAG = "AddressBookService";

    /** Returns null when the gateway cannot be reached at all. */
    public static AddressBookResult lookup(String appUuid, ServerInfo server) {
        Context context = MainApplication.getAppContext();
        HttpURLConnection conn = null;
        try {
            String url = context.getString(R.string.push_gateway_url) + "/api/v1/servers/"
                    + URLEncoder.encode(server.getServerId(), "UTF-8")
                    + "?appId=" + URLEncoder.encode(appUuid == null ? "" : appUuid, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(12000);
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            boolean alive = json.optBoolean("IsAlive", false);
            int errorCode = json.optInt("ErrorCode", 0);
            JSONArray connections = json.optJSONArray("Connections");
            if (errorCode != 0 || connections == null) {
                return new AddressBookResult(null, new ErrorInfo(errorCode), errorCode, alive);
            }
            List<String> addresses = new ArrayList<String>();
            for (int i = 0; i < connections.length(); i++) addresses.add(connections.getString(i));
            return new AddressBookResult(addresses, null, 0, alive);
        } catch (Exception e) {
            Logger.warn(TAG, "Address book lookup failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
