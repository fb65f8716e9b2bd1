/*
 * Downloads one URL to a file and returns the stored file's absolute path, or null on failure. In
 * cache mode it writes to a temporary file in the app cache directory and then renames it to the
 * destination. Otherwise it writes straight to the destination, which must not exist yet. An
 * optional X509TrustManager replaces the default certificate checks for the HTTPS connection, and
 * the copy loop stops when the calling thread is interrupted.
 */
package com.velvoza.mobile.network;

import android.content.Context;

import com.velvoza.mobile.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FileDownloader {

    private long startTime; //used for logging
    
    private Context context;
    private X509TrustManager trustManager;
    private File outputFile;
    private String url;
    private String destination;
    private boolean useCache;
    private boolean quiet = false; //prevents log info for download
    
    public FileDownloader(Context context, String url, String destination, X509TrustManager trustManager, boolean useCache) {
        this.url = url;
        this.trustManager = trustManager;
        this.context = context;
        this.destination = destination;
        this.useCache = useCache;
    }
    
    /**
     * Downloads file from the initially set url and stores it at the destination path. 
     * Returns the absolute path of the stored file or null if there's error.
     * @return {@link String} absolute path of the stored file
     */
    public String download() {
        
        try {
            startTime = System.currentTimeMillis();
            if(this.useCache)
            {
                // The icon_ prefix and .png suffix name only the temporary file; the final name
                // comes from destination.
                outputFile = File.createTempFile("icon_", ".png", context.getCacheDir());
            }
            else
            {
                outputFile = new File(destination);
                // createNewFile returns false when the destination already exists, so this mode
                // never overwrites an existing file.
                if(!outputFile.createNewFile())
                {
                    return null;
                }
            }
            URLConnection conn = new URL(url).openConnection();
            
            // The trust manager is applied only if an SSLContext can be built. If getInstance or
            // init throws, the connection keeps the platform's default SSL settings.
            if (trustManager != null) {
                
                SSLContext sslContext = null;
            
                try {

                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[] {trustManager}, null);
                    
                }
                catch(Exception ex) {
                    sslContext = null;
                }

                if(sslContext != null) {
                    
                    // The cast requires an https url. For any other scheme it throws
                    // ClassCastException, which the outer catch turns into a null result after
                    // deleting the empty output file.
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory()); 
                }
            }
            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedInputStream inputBuffer = new BufferedInputStream(is, 10 * 1024);
            FileOutputStream outputBuffer = new FileOutputStream(outputFile);
            
            byte[] b = new byte[10*1024];
            int count;
            
            // read returns -1 at end of stream. The interrupt check lets a cancelled download stop
            // between chunks of up to 10 KB.
            while((count=inputBuffer.read(b)) > 0 && !isInterrupted2()) {

                outputBuffer.write(b, 0, count);
            }

            outputBuffer.flush();

            outputBuffer.close();
            inputBuffer.close();     
            if(this.useCache) {
                File newFile = new File(destination);
                // renameTo can fail, for example across file systems or into a missing directory.
                // The temporary file is then deleted and null is returned.
                if(outputFile.renameTo(newFile))
                {
                    if(!this.quiet)
                        Logger.debug("FileDownloader", "Download completed. File stored to " + destination);
                    return newFile.getAbsolutePath();
                }
                else
                {
                    if(!this.quiet)
                        Logger.error("FileDownloader", "Failed to copy downloaded file to " + newFile.getAbsolutePath());
                    //cleanup some resources;
                    outputFile.delete();
                    return null;
                }
            } else {
                if(!this.quiet)
                    Logger.debug("FileDownloader", "Download completed for file " + destination +
                            ". Size = " + (outputFile.length() / 1024) + " KBs. Downloading finished for " + (System.currentTimeMillis() - startTime) + " ms");
                return outputFile.getAbsolutePath();
            }
        } catch (final Exception e) {
            // Any failure, such as no network or a malformed URL, deletes whatever was already
            // written.
            if(!this.quiet)
                Logger.error("FileDownloader", "Counld not download file" + destination, e);
            if(outputFile!=null && outputFile.exists())
                outputFile.delete();
            return null;
        } 
        finally {
            
            // Runs on every exit path. If the thread was interrupted, the working file is deleted
            // when it still exists.
            if(isInterrupted2()) {
                
                if(outputFile!=null && outputFile.exists())
                    outputFile.delete();
            }
        }
    }
    
    /**
     * Reads the flag without clearing it, unlike Thread.interrupted(), so the finally block sees
     * the same state as the copy loop.
     */
    private boolean isInterrupted2() {
        return Thread.currentThread().isInterrupted();
    }
}
