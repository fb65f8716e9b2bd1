/*
 * Fetches a server's record from the push gateway by the server's id over a blocking HTTP GET.
 * lookup runs on the calling thread and returns the parsed JSON body for both success and error
 * statuses. fetchServer runs lookup on a new thread and posts the JSON, plus an ErrorInfo, to the
 * callback on the main thread. The gateway base URL comes from shared preferences and falls back
 * to a string resource, so the preference overrides the built-in address.
 */
package com.velvoza.mobile.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.ErrorInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Looks a server up at the push gateway (setting PushGatewayUrl, else R.string.push_gateway_url) by
 * the server's id:
 * GET {gateway}/api/v1/servers/{serverId}?appId={appUuid}. The gateway answers the server's JSON
 * or {"ErrorCode": n} (21 unknown id, 10/13/14/27 no configuration, 24 feature off).
 */
public class PushRegistrar {
    private static final String TAG = "PushRegistrar";

    public static void fetchServer(final Context context, final String appUuid, final String serverId,
                                   final PushRegistrationCallback callback) {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread calls fetchServer.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread("Push gateway lookup") {
            @Override
            public void run() {
                JSONObject json = null;
                ErrorInfo error = null;
                try {
                    json = lookup(context, appUuid, serverId);
                    // A gateway error still hands the JSON to the callback, together with an
                    // ErrorInfo carrying the code and any ErrorString.
                    if (json.optInt("ErrorCode", 0) != 0) {
                        error = new ErrorInfo(json.optInt("ErrorCode"), json.optString("ErrorString", null));
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "Lookup of " + serverId + " failed: " + e);
                    // Code 1 marks a local failure, such as the network, an unreadable body or a
                    // null id; the JSON is then null.
                    error = new ErrorInfo(1, e.toString());
                }
                // Final copies so the posted Runnable can capture the results.
                final JSONObject result = json;
                final ErrorInfo failure = error;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, failure);
                    }
                });
            }
        }.start();
    }

    /** The gateway's JSON answer for the server with this id; the caller's thread waits for it. */
    public static JSONObject lookup(Context context, String appUuid, String serverId) throws Exception {
        String base = context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
                .getString("PushGatewayUrl", context.getString(R.string.push_gateway_url));
        // Both values are URL-encoded; a null appUuid is sent as an empty appId, while a null
        // serverId throws NullPointerException.
        URL url = new URL(base + "/api/v1/servers/" + URLEncoder.encode(serverId, "UTF-8")
                + "?appId=" + URLEncoder.encode(appUuid == null ? "" : appUuid, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // Up to 10 s to connect and 12 s to read, all spent on the calling thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(12000);
            // Statuses of 400 and above read the error stream, so the gateway's {"ErrorCode": n}
            // body is still parsed. A missing error stream leaves the body empty, and the JSON
            // parse then throws.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // A body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Runs on both success and exception, so each lookup releases its connection.
            conn.disconnect();
        }
    }
}
