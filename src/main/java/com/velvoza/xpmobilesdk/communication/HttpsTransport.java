/*
 * Builds https connections for HttpTransport and puts a TLS socket factory made from the given
 * trust manager on each one. CameraVideoStream also uses the static factory builder for its own
 * connections.
 */
package com.velvoza.xpmobilesdk.communication;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HttpTransport over https, checking the server with the channel's trust manager.
 */
public class HttpsTransport extends HttpTransport<HttpsURLConnection> {

    private final X509TrustManager trustManager;

    public HttpsTransport(String host, int port, String path, X509TrustManager trustManager) throws IOException {
        super("https", host, port, path);
        this.trustManager = trustManager;
    }

    @Override
    protected HttpsURLConnection open() throws IOException {
        // The https protocol fixed in the constructor makes the opened connection an
        // HttpsURLConnection.
        HttpsURLConnection c = super.open();
        // A null trust manager leaves the platform's default socket factory in place.
        if (trustManager != null) {
            c.setSSLSocketFactory(socketFactory(trustManager));
        }
        return c;
    }

    /**
     * Builds a new context and factory on every call, so each connection gets its own.
     */
    static javax.net.ssl.SSLSocketFactory socketFactory(X509TrustManager trustManager) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source keep the defaults; only the server check
            // is changed.
            context.init(null, new TrustManager[] { trustManager }, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Security setup failures are rethrown as IOException, so callers handle them with
            // network errors.
            throw new IOException(e);
        }
    }
}
