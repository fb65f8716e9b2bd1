/*
 * Reads one server video stream on its own thread. run() opens a GET on the address built in the
 * constructor and reads FrameMessage2 messages until the reply ends, a stop, or an error.
 * deliver() hands each message to the StringCallback and then to every registered MessageCallback.
 * In pull mode each GET yields one reply, and the loop repeats after the frame interval; otherwise
 * one reply carries the whole stream. stopStream() and the reader thread share the volatile
 * stopped flag and the current connection. The owner gets onString(videoId) only when the stream
 * ends without stopStream().
 */
package com.velvoza.xpmobilesdk.communication;

import com.velvoza.xpmobilesdk.Logger;
import com.velvoza.xpmobilesdk.callbacks.MessageCallback;
import com.velvoza.xpmobilesdk.callbacks.StringCallback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

/**
 * Receives the frames of one stream that the server set up (RequestStream gave its VideoId).
 * It opens GET {protocol}://host:port/{alias}/Video/{VideoId}/ and reads FrameMessage2 messages
 * from the reply until the server ends it or stopStream() is called. Each message goes to the
 * StringCallback (onStringMessage) and to every MessageCallback; when the stream ends by itself,
 * onString(videoId) tells the owner.
 */
public class CameraVideoStream extends Thread {

    private static final String TAG = "CameraVideoStream";

    private final String videoId;
    /**
     * Null when the constructor could not build the address; run() then ends at once through its
     * I/O error path.
     */
    private final URL url;
    private final boolean pull;
    private final String streamType;
    /**
     * Frames per second for pull mode; zero or less falls back to 125 ms between requests.
     * Example: fps 4 gives 1000 / 4 = 250 ms, and fps 3 gives 333 ms after truncation.
     */
    private final float fps;
    private final boolean extendedResampling;
    private final X509TrustManager trustManager;
    private final StringCallback callback;
    /**
     * Copy-on-write, so deliver() can iterate on the stream thread while other threads add or
     * replace callbacks without locking.
     */
    private final List<MessageCallback> messageCallbacks = new CopyOnWriteArrayList<MessageCallback>();
    /**
     * Volatile because stopStream() sets it from another thread, and run() checks it between
     * requests and before each frame.
     */
    private volatile boolean stopped = false;
    /**
     * Latest opened connection, published so stopStream() can disconnect it and unblock a waiting
     * read; null before the first request.
     */
    private volatile HttpURLConnection connection;

    public CameraVideoStream(String videoId, String host, int port, String alias, String protocol, boolean pull,
                             String streamType, float fps, boolean extendedResampling,
                             X509TrustManager trustManager, StringCallback callback) {
        this.videoId = videoId;
        URL u = null;
        try {
            // MalformedURLException is an IOException, so a bad protocol leaves url null instead
            // of failing construction.
            u = new URL(protocol, host, port, "/" + alias + "/Video/" + videoId + "/");
        } catch (IOException e) {
            Logger.debug(TAG, "Bad stream address", e);
        }
        this.url = u;
        this.pull = pull;
        this.streamType = streamType;
        this.fps = fps;
        this.extendedResampling = extendedResampling;
        this.trustManager = trustManager;
        this.callback = callback;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getStreamType() {
        return streamType;
    }

    /** Replaces the message callbacks with this one. */
    public void setMessageCallback(MessageCallback messageCallback) {
        // Clearing first means a null argument leaves no message callbacks at all.
        messageCallbacks.clear();
        if (messageCallback != null) {
            messageCallbacks.add(messageCallback);
        }
    }

    /** The view that shows the frames (null: none). */
    public void setImageView(MessageCallback view) {
        setMessageCallback(view);
    }

    public void addMessageCallback(MessageCallback messageCallback) {
        if (messageCallback != null) {
            messageCallbacks.add(messageCallback);
        }
    }

    /** Ends the stream; the owner is not called back. */
    public void stopStream() {
        // The flag is set before the disconnect, so the reader sees stopped when the closed
        // connection throws. It then skips logging, the connectivity drop and the owner's
        // callback.
        stopped = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
        // The interrupt cuts short the pull-mode sleep, which then ends through
        // InterruptedException.
        interrupt();
    }

    @Override
    public void run() {
        // In pull mode each GET returns one frame, sent at the stream's frame rate.
        long interval = fps > 0 ? (long) (1000 / fps) : 125;
        try {
            if (url == null) {
                throw new IOException("No address");
            }
            do {
                // Each pass opens a new connection; in pull mode one pass fetches one reply.
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                if (c instanceof HttpsURLConnection && trustManager != null) {
                    ((HttpsURLConnection) c).setSSLSocketFactory(HttpsTransport.socketFactory(trustManager));
                }
                c.setConnectTimeout(10000);
                c.setReadTimeout(12000);
                c.setRequestProperty("Accept", "application/octet-stream");
                if (pull) {
                    c.setRequestProperty("Delivery", "Pull");
                }
                // The connection is published before stopped is checked. A stopStream() that lands
                // between the two lines still finds this connection and disconnects it.
                connection = c;
                if (stopped) {
                    break;
                }
                // Any status other than 200 ends the loop without an exception, so the owner is
                // still told through onString unless stopped.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.debug(TAG, "Stream " + videoId + " answered " + c.getResponseCode());
                    break;
                }
                InputStream in = new BufferedInputStream(c.getInputStream());
                FrameMessage2 frame;
                // read() returns null at the end of the reply. stopped is checked before each
                // read, so a stop ends the loop after the current frame at most.
                while (!stopped && (frame = FrameMessage2.read(videoId, in)) != null) {
                    deliver(frame);
                }
                in.close();
                c.disconnect();
                // The pause is only taken between pull requests and is skipped once stopped.
                if (pull && !stopped) {
                    Thread.sleep(interval);
                }
            } while (pull && !stopped);
        } catch (IOException e) {
            // An IOException after stopStream() is the expected result of the disconnect and is
            // ignored.
            if (!stopped) {
                Logger.debug(TAG, "Stream " + videoId + " ended: " + e);
                // the link broke or the server went away: as a request that can't reach it
                ConnectivityStateReceiver.disconnectIfConnected();
            }
        } catch (InterruptedException e) {
            // stopped
        }
        // Reached after a normal end, a non-200 reply or an I/O error, and skipped whenever
        // stopStream() has set the flag.
        if (!stopped && callback != null) {
            callback.onString(videoId);
        }
    }

    private void deliver(FrameMessage2 frame) {
        // The owner's callback gets each frame before the message callbacks, all on the stream
        // thread.
        if (callback != null) {
            callback.onStringMessage(videoId, frame);
        }
        for (MessageCallback m : messageCallbacks) {
            m.onMessage(frame);
        }
    }
}
