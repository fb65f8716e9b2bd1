/*
 * run first asks the content resolver for the file's display name and size, falling back to the
 * URI's last segment and -1, then requests a footage stream. With a VideoId it streams the file in
 * 64 KiB packets over HTTP or HTTPS to match the session. It then closes the transport and the
 * server's video channel and posts the result toast on the UI thread. Without a VideoId nothing is
 * sent and the failure toast is shown.
 */
package com.velvoza.mobile.upload;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.xpmobilesdk.communication.HttpTransport;
import com.velvoza.xpmobilesdk.communication.HttpsTransport;
import com.velvoza.xpmobilesdk.communication.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Uploads a chosen file (footage) to the server on a worker thread: RequestFootageStream with the
 * file's name and size gives a VideoId, the file goes in packets to /alias/Video/VideoId/ like the
 * pushed video, then the stream is closed. A toast tells how it ended.
 */
public class UploadTask extends Thread {
    private static final String TAG = "UploadTask";
    private final Activity activity;
    private final Uri uri;

    public UploadTask(Activity activity, Uri uri) {
        super("Upload footage");
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        MainApplication app = (MainApplication) activity.getApplication();
        boolean done = false;
        String name = uri.getLastPathSegment();
        long size = -1;
        // A missing column makes getColumnIndex return -1 and the read throw a RuntimeException,
        // caught below; anything read before that is kept.
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                size = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
            }
        } catch (RuntimeException e) {
            Logger.warn(TAG, "No name and size for " + uri, e);
        }
        // A null reply, or one without a VideoId, leaves done false, so only the failure toast
        // follows.
        HashMap<String, String> props = app.requestFootageStream(name, Long.toString(size), null);
        String videoId = props == null ? null : props.get("VideoId");
        if (videoId != null) {
            MainApplication.ConnectionSession session = app.getSession();
            String path = "/" + app.getServerAlias() + "/Video/" + videoId + "/";
            Transport transport = null;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                transport = session.isSecureConnection()
                        ? new HttpsTransport(session.getServerHost(), session.getServerPort(), path, app.getTrustManager())
                        : new HttpTransport<>(session.getServerHost(), session.getServerPort(), path);
                byte[] buffer = new byte[64 * 1024];
                int n;
                // Starts true so the loop runs; an empty file sends nothing and still counts as
                // done.
                done = true;
                // The loop stops at end of stream (-1) or at the first send that does not return
                // 0.
                while (done && (n = in.read(buffer)) > 0) {
                    // copyOf trims the last packet to the n bytes read, e.g. 10 KiB instead of the
                    // whole 64 KiB buffer.
                    done = transport.send(Arrays.copyOf(buffer, n)) == 0;
                }
            } catch (IOException e) {
                Logger.warn(TAG, "Upload of " + uri + " failed", e);
                done = false;
            } finally {
                try {
                    if (transport != null)
                        transport.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "Cannot close the upload connection", e);
                }
                // Once a VideoId exists, the server's stream is stopped whatever the outcome.
                app.stopVideoChannel(videoId);
            }
        }
        final int message = done ? R.string.upload_footage_done : R.string.upload_footage_failed;
        activity.runOnUiThread(() -> DialogUtils.makeToastFromResource(activity, message, Toast.LENGTH_LONG).show());
    }
}
