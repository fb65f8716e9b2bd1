/*
 * Sends each packet as its own POST on a fresh connection that replaces the previous one. It keeps
 * that connection so getInputStream() can read the reply afterwards. A reply must be read before
 * the next send, which disconnects the previous connection. send, getInputStream and close are
 * synchronized on the transport. Subclasses change only how a connection is opened.
 */
package com.velvoza.xpmobilesdk.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts each packet to http://host:port/path and keeps the reply of the last one.
 * T is the kind of connection it opens (HttpsTransport opens HttpsURLConnection).
 */
public class HttpTransport<T extends HttpURLConnection> implements Transport {

    protected final URL url;
    private int readTimeout = 12000;
    private int connectTimeout = 10000;
    /**
     * Connection of the last send; null before the first send and after close().
     */
    private T connection;

    public HttpTransport(String host, int port, String path) throws IOException {
        this("http", host, port, path);
    }

    protected HttpTransport(String protocol, String host, int port, String path) throws IOException {
        this.url = new URL(protocol, host, port, path);
    }

    public void setReadTimeout(int ms) {
        this.readTimeout = ms;
    }

    public void setConnectTimeout(int ms) {
        this.connectTimeout = ms;
    }

    @SuppressWarnings("unchecked")
    protected T open() throws IOException {
        // The cast is unchecked: the URL's protocol decides the actual class, so T has to match
        // it.
        return (T) url.openConnection();
    }

    @Override
    public synchronized int send(byte[] data) {
        try {
            if (connection != null) {
                // Disconnecting here drops any unread reply of the previous packet.
                connection.disconnect();
            }
            connection = open();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length mode sends a Content-Length and streams the body without buffering it.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int code = connection.getResponseCode();
            // Maps 200 to 0 and returns any other HTTP status as it is.
            return code == HttpURLConnection.HTTP_OK ? 0 : code;
        } catch (IOException e) {
            // Any I/O failure, timeouts included, comes back as the code 9997 instead of an
            // exception.
            return 9997;
        }
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (connection == null) {
            throw new IOException("Nothing sent");
        }
        // Throws when no send has run since construction or since close().
        return connection.getInputStream();
    }

    @Override
    public synchronized void close() throws IOException {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
