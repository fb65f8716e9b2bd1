/*
 * Runs a blocking gateway lookup for a server's id and turns the JSON into an AddressBookResult:
 * connection URLs on success, otherwise the error code, with the alive flag carried in both cases.
 */
package com.velvoza.mobile.addressbook;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.cloud.PushRegistrar;
import com.velvoza.xpmobilesdk.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the current addresses of a server added by its id, at the push gateway (PushRegistrar.lookup):
 * JSON {"Connections": [urls], "IsAlive": bool} or {"ErrorCode": n, "IsAlive": bool}.
 */
public class AddressBookService {
    private static final String TAG = "AddressBookService";

    /** Returns null when the gateway cannot be reached at all. */
    public static AddressBookResult lookup(String appUuid, ServerInfo server) {
        try {
            // Blocks the calling thread for up to the gateway's connect and read timeouts.
            JSONObject json = PushRegistrar.lookup(MainApplication.getAppContext(), appUuid, server.getServerId());
            boolean alive = json.optBoolean("IsAlive", false);
            int errorCode = json.optInt("ErrorCode", 0);
            JSONArray connections = json.optJSONArray("Connections");
            // A reply with ErrorCode 0 but no Connections array still counts as a failure, with an
            // ErrorInfo built from code 0.
            if (errorCode != 0 || connections == null) {
                return new AddressBookResult(null, new ErrorInfo(errorCode), errorCode, alive);
            }
            List<String> addresses = new ArrayList<String>();
            // An element that cannot be read throws into the catch, so the whole lookup returns
            // null rather than a partial list.
            for (int i = 0; i < connections.length(); i++) addresses.add(connections.getString(i));
            return new AddressBookResult(addresses, null, 0, alive);
        } catch (Exception e) {
            Logger.warn(TAG, "Address book lookup failed: " + e);
            // Null also covers a null server id, a body that is not JSON, and a call from the main
            // thread.
            return null;
        }
    }
}
