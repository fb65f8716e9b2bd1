/*
 * Implementers get one call per lookup and must check the error or the JSON to tell success from
 * failure.
 */
package com.velvoza.mobile.cloud;

import com.velvoza.xpmobilesdk.ErrorInfo;

import org.json.JSONObject;

/**
 * The push gateway's answer about one server: its JSON ("Connections", "UDN", "ServerName") or,
 * when the lookup failed, an error with the gateway's code. Called on the UI thread.
 */
public interface PushRegistrationCallback {
    void onResult(JSONObject serverInfo, ErrorInfo error);
}
