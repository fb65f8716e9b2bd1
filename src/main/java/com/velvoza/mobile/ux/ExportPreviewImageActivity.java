/*
 * Shows one exported still image fetched from the server, with the camera name and the start time
 * of the export as captions. onCreate reads the intent extras, formats the time, and builds an
 * optional TLS context. It then hands the preview link to loadImage. loadImage downloads and
 * decodes the bitmap on a worker thread and passes it to the image view on the UI thread. The
 * bitmap's size is kept in imageWidth and imageHeight, which onLayoutChange reads to size the
 * viewport whenever the content view's bounds change; both stay 0 until an image has been decoded.
 */
package com.velvoza.mobile.ux;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ExportPreviewImageActivity extends BaseActivity implements OnLayoutChangeListener {

    private CustomImageView imageView = null;

    /**
     * Written by the download thread after decoding and read by onLayoutChange on the UI thread; 0
     * means no image yet.
     */
    protected int imageWidth = 0;

    protected int imageHeight = 0;

    private static final String TAG = ExportPreviewImageActivity.class.getSimpleName();

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // prevent screen recording/capture
        if (!getMainApp().isEmulator()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.export_image_preview);

        View rootView = getWindow().findViewById(android.R.id.content);
        // Listening on the content root means the viewport is recomputed on every bounds change,
        // such as a rotation, and not only once.
        rootView.addOnLayoutChangeListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.exportPreview_Title));

        Bundle extras = getIntent().getExtras();

        String cameraName = extras.getString("CameraName");
        String previewLink = extras.getString("PreviewLink");

        TextView imageTitle = (TextView) this.findViewById(R.id.image_Title);
        if(imageTitle != null) imageTitle.setText(cameraName);

        TextView imageTime = (TextView) this.findViewById(R.id.image_Time);
        // A missing StartTime defaults to 0, which leaves the time caption empty.
        long startTime = extras.getLong("StartTime", 0L);

        if(startTime != 0L && imageTime != null)
        {
            StringBuffer sb = new StringBuffer();

            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(startTime);

            // The default zone's offset is taken at midnight of the start date, added to the UTC
            // instant, and the sum is formatted as UTC, so the text shows local wall-clock time.
            // For example, in a UTC+2 zone the offset is 7,200,000 ms and a 10:00 UTC start is
            // shown as 12:00.
            long offset = TimeZone.getDefault().getOffset(GregorianCalendar.AD, 
                    calendar.get(Calendar.YEAR), 
                    calendar.get(Calendar.MONTH), 
                    calendar.get(Calendar.DAY_OF_MONTH), 
                    calendar.get(Calendar.DAY_OF_WEEK), 0);

            TimeZone tz = TimeZone.getTimeZone("UTC");


            Date date = new Date(startTime + offset);
            DateFormat df = android.text.format.DateFormat.getDateFormat(this);
            df.setTimeZone(tz);

            // The date part uses the device's locale date format, and the time part below uses the
            // JVM default time format, giving text such as "date - time".
            sb = df.format(date, sb, new FieldPosition(0));

            sb.append(" - ");
            df = DateFormat.getTimeInstance();
            df.setTimeZone(tz);
            sb = df.format(date, sb, new FieldPosition(0));

            String timeText = sb.toString();

            imageTime.setText(timeText);
        }

        imageView = (CustomImageView) this.findViewById(R.id.imageView1);

        SSLContext sslContext = null;
        // A TLS context is built only for secure sessions and uses the application's trust manager
        // as its sole TrustManager. Exceptions here are only logged, and loadImage is called
        // either way.
        if(getMainApp().getSession().isSecureConnection()) {
            try {
                sslContext = SSLContext.getInstance( "TLS" );
                sslContext.init( null, new TrustManager[] {getMainApp().getTrustManager()}, null );
            }
            catch(Exception e) {
                Logger.warn(TAG, "Exception while initializing Trusted SSLContext...", e);
            }
        }

        loadImage(previewLink, sslContext);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = this.getMenuInflater();
        // Reuses the settings page menu, whose help item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_settingspage, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home)
        {
            finish();
        }
        else if(itemId == R.id.item_milestone)
        {
            getMainApp().openHelp();
        }

        // Every item reports as handled, including ids that match neither branch.
        return true;
    }

    private void loadImage(final String link, final SSLContext sslContext)
    {
        // Network I/O and decoding run off the main thread. Each view change goes back through
        // runOnUiThread because views may only be touched on the UI thread.
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                if(link != null && !"".equals(link))
                {
                    MainApplication.ConnectionSession session = getMainApp().getSession();
                    // Without a session the thread ends silently, with no toast.
                    if(session == null)
                        return;

                    StringBuilder url;

                    if(session.isSecureConnection()) {
                        url = new StringBuilder("https://");
                    }
                    else {
                        url = new StringBuilder("http://");
                    }

                    final View donutLayer = findViewById(R.id.donut_layer);

                    try {
                        url.append(session.getServerName()).append(link.substring(0, link.lastIndexOf('/') + 1)).append(URLEncoder.encode(link.substring(link.lastIndexOf('/') + 1),"UTF-8"));
                        URL imageUrl = new URL(url.toString());

                        URLConnection connection = imageUrl.openConnection();

                        // The cast holds because a secure session produced an https URL above.
                        if(session.isSecureConnection() && sslContext != null) {
                            ((HttpsURLConnection)connection).setSSLSocketFactory(sslContext.getSocketFactory());
                        }

                        InputStream content = (InputStream)connection.getContent();

                        // decodeStream returns null when the bytes are not a decodable image,
                        // which leads to the error toast below.
                        Bitmap bm = BitmapFactory.decodeStream(content);

                        if (bm != null) {

                            // Set on this thread before the UI post, so a later layout change can
                            // pass the real size to setViewport.
                            imageWidth = bm.getWidth();
                            imageHeight = bm.getHeight();

                            // wrap the image dimensions in a frame header for the image view
                            FrameMessage2 fm = new FrameMessage2(null);
                            // The bitmap size fills all four header dimensions.
                            FrameMessage2.FrameHeader fh = fm.new FrameHeader(imageWidth, imageHeight, imageWidth, imageHeight);

                            final FrameMessage2.FrameHeader frameHeader = fh;
                            final Bitmap bitmap = bm;
                            // The bitmap reaches the view and the loading layer is hidden in one
                            // UI-thread step.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    imageView.setFrame(bitmap, frameHeader);
                                    donutLayer.setVisibility(View.GONE);
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    DialogUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorURL,
                                            android.widget.Toast.LENGTH_SHORT).show();
                                    donutLayer.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (MalformedURLException e) {
                        // MalformedURLException extends IOException, so it has to be caught first.
                        // Both handlers show the same URL error toast and hide the loading layer.
                        Logger.warn(TAG, "URL is not correct.", e);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                DialogUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorURL,
                                        android.widget.Toast.LENGTH_SHORT).show();
                                donutLayer.setVisibility(View.GONE);
                            }
                        });
                    } catch (IOException e) {
                        Logger.warn(TAG, "Exception while creating thumbnail.", e);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                DialogUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorURL,
                                        android.widget.Toast.LENGTH_SHORT).show();
                                donutLayer.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                else
                {
                    // A null or empty link never reaches the network and only shows the image link
                    // error.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            DialogUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorImageLink,
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        // The thread is started without being kept, so nothing joins or cancels it when the
        // activity finishes.
        thread.start();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Passes the image size and the content view's new size. For example, a 1920x1080 image in
        // a 1080x1920 portrait layout gives (1920, 1080, 1080, 1920), and the image size is (0, 0)
        // if layout happens before decoding finishes.
        imageView.setViewport(imageWidth, imageHeight, (right-left), (bottom-top));

    }

}
