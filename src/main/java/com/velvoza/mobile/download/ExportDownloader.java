/*
 * Runs off the UI thread. It builds the export's full URL from the current session and saves the
 * file under the app's external Downloads folder. It then posts a toast back to the UI thread with
 * the saved path or a failure message. Nothing is fetched when there is no session or the export
 * has no Link.
 */
package com.velvoza.mobile.download;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.network.FileDownloader;
import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.io.File;

/**
 * Downloads one export of an investigation from its server "Link" into the app's download folder
 * and tells the user where it went, or that it failed.
 */
public class ExportDownloader extends Thread {

    private final Activity activity;
    private final ConfigItem export;

    public ExportDownloader(Activity activity, ConfigItem export) {
        super("Download export");
        this.activity = activity;
        this.export = export;
    }

    @Override
    public void run() {
        MainApplication app = (MainApplication) activity.getApplication();
        MainApplication.ConnectionSession session = app.getSession();
        String link = export.getProperty("Link");
        String path = null;
        // Either missing value leaves path null, which the toast below reports as a failure.
        if (session != null && link != null) {
            // The server name is the server's URL (scheme, host and port); the link is its path.
            String url = session.getServerName() + link;
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The file name joins the export's uuid and name, e.g. uuid "9f2" and name "case.zip"
            // give "9f2_case.zip", so two exports with the same name but different uuids get
            // different files.
            String destination = new File(dir, export.getUuid() + "_" + export.getName()).getPath();
            // The trust manager is passed only for a secure session; download() yields the saved
            // path, or null when the download fails.
            path = new FileDownloader(activity, url, destination, session.isSecureConnection() ? app.getTrustManager() : null, false).download();
        }
        // Copied into a final local so the Runnable can read it.
        final String result = path;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.makeToast(activity, result != null ? activity.getString(R.string.export_download_done, result)
                        : activity.getString(R.string.export_download_failed), Toast.LENGTH_LONG).show();
            }
        });
    }
}
