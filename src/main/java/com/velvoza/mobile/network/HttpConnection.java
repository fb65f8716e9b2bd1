/*
 * Sends requests to one host over HTTP with the Apache HttpClient and exposes the reply as an
 * InputStream. A caller adds headers, sends text or bytes by POST (or issues a GET), reads the
 * reply with getResponseStream, then calls close. Only the last response is kept: each new request
 * first drains the previous one, and the stream read from it is cached until the next request or
 * close. The send methods report network failures as int codes (0 on success), while a non-200
 * status surfaces as an undeclared IOException from the read step. Subclasses change the host
 * scheme, supply a connection manager and rebuild the client.
 */
package com.velvoza.mobile.network;

import android.util.Log;

import com.velvoza.mobile.Logger;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnection implements Connection {

	/**
	 * Protected so HttpsConnection can switch the scheme and install a connection manager before
	 * rebuilding the client.
	 */
	protected HttpHost host = null;
	protected HttpParams params = null; 
	protected ClientConnectionManager connectionManager = null;
	
	private final String textContentType = "text/xml";
	private final String imageContentType = "image/jpeg";
	private final String octetContentType = "application/octet";
	private final String jsonContentType = "application/json";
	
	// Response type: 0 - XML, 1 - image/binary data, 2 - raw octet-stream data
	private int responseType = 0;
	private HttpClient client = null;
	private HttpPost post = null;
	private String url = null;
	private HttpResponse response = null;
	private InputStream stream = null;
	/**
	 * When true, close leaves the connection manager running.
	 */
	private boolean persistent = false;
	private boolean silent = false;
	/**
	 * Custom headers kept across requests and applied to every POST after the content-type
	 * defaults.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	protected String tag = HttpConnection.class.getSimpleName(); 
	
	public HttpConnection(String server, int port, String xmlUrl, int type) {
		responseType = type;

		url = xmlUrl;

		this.host = new HttpHost(server, port, "http");
		this.params = new BasicHttpParams();

		// Waits up to 10 s to connect and 12 s between bytes of a reply. TCP no-delay sends small
		// requests without Nagle buffering.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 12000);
		HttpConnectionParams.setTcpNoDelay(params, true);
		// connectionManager is still null here, so a default client is built; HttpsConnection
		// builds a second one after setting its manager.
		createClient();		
	}
	
	/**
	 * Creates HttpClient instance
	 */
	protected void createClient() {
		if (connectionManager == null) {
			// Without a supplied manager, DefaultHttpClient creates its own default one from
			// params.
			this.client = new DefaultHttpClient(params);
		}
		else {
			this.client = new DefaultHttpClient(connectionManager, params);
		}
	}
	
    /**
     * Executes HttpGet using the initially set urlString in HttpConnection constructor.
     * @return {@link InputStream} of http reponse.
     */
	public synchronized InputStream executeGet() {
        try {
            // Stop anything from the previous usage.
            resetResponse();
            
            HttpGet get = new HttpGet(url);
            this.response = client.execute(host, get);
            
            // GET replies skip the content-type check. A non-200 status makes readResponse throw
            // an IOException, which the catch below logs, so the method returns null.
            return readResponse(false);

        } catch (ConnectTimeoutException e) {
            Log.e(tag, "Connection  Timeout!", e);
            
            // Only a connect timeout calls ConnectivityStateReceiver.disconnectIfConnected; other
            // IO errors are just logged.
            ConnectivityStateReceiver.disconnectIfConnected();
            
        } catch(OutOfMemoryError e) {
            Logger.verbose(tag, "Out of memory while sending request!", e);
        }
        catch (IOException e) {
            Log.e(tag, "Exception while sending request!: ", e);
        }
        // Reached only after a caught failure. resetResponse cleared stream first, so this returns
        // null.
        return this.stream;
    }

    /**
     * Execute HttpPost with the specified entity and url.
     * @param data - HttpEntity that contains the data to be sent.
     * @return 0 if no errors
     */
    protected synchronized int executePost(HttpEntity data) throws IOException {
        // IOExceptions not caught below, such as an SSL handshake failure, leave this method and
        // are mapped to codes by sendEntity.
        try {
        	resetResponse();
        	
        	// The request is kept in post so close can abort it while it is still running.
        	this.post = new HttpPost(url);
        	this.post.setEntity(data);

        	// Type 0 sends and accepts XML, type 2 marks the body as an octet stream, and type 1
        	// adds no content headers.
        	if (responseType == 0) {
        		this.post.setHeader("Content-type", textContentType);
        		this.post.setHeader("Accept", textContentType);
        	}
        	else if (responseType == 2) {
        		
        		this.post.setHeader("Content-type", "application/octet-stream");
        	}
        	
        	// Custom headers are set last, so a header with the same name, such as Content-type,
        	// replaces the default above.
        	for (Map.Entry<String, String> entry : headers.entrySet()) {
        		
        		Logger.debug(tag, "Adding custom header: " + entry.getKey() + ":" + entry.getValue());
        		
        		this.post.setHeader(entry.getKey(), entry.getValue());
        	}
            
        	this.response = client.execute(host, this.post);
      
            // 0 means the request completed, whatever the HTTP status; readResponse checks the
            // status later.
            return 0; 
        } 
		catch (SocketTimeoutException ex) {

			Log.e(tag, "Socket Timeout Exception " + ex.getMessage());
			return 9997;
		} 
		catch (HttpHostConnectException connectionException) {

			// Caught ahead of SocketException, of which HttpHostConnectException is a subclass.
			Log.d(tag, "Host Connection Exception - " + connectionException.getMessage());
			return 9997;
		} 
		catch (SocketException sex) {
		}  
        catch (ConnectTimeoutException e) {
            
            Log.e(tag, "Connection  Timeout!", e);
 
            // With silent set, the timeout still returns 1000 but skips
            // ConnectivityStateReceiver.disconnectIfConnected().
            if(!this.silent) {
            	
                ConnectivityStateReceiver.disconnectIfConnected();
            }
            // 1000 marks a connect timeout, distinct from the 9997 used for the other failures
            // here.
            return 1000;
            
        } catch(OutOfMemoryError e) {

            Logger.verbose(tag, "Out of memory while sending request!", e);
            return 9997;
        }
        
        // The SocketException catch falls through to here without logging.
        return 9997;
    }
    
    private void resetResponse() throws IOException {
        
        // Clearing stream makes readResponse fetch the new entity's content instead of returning
        // the old stream.
        stream = null;
        
        if(response != null) {
                        
            // consumeContent reads the rest of the old entity so its connection is released for
            // the next request.
            if(response.getEntity() != null)
                response.getEntity().consumeContent();
        }
    }
    /**
     * Sends the HttpEntity.
     * @param entity
     * @return 0 on success or an error code.
     */
    protected int sendEntity(HttpEntity entity) {

       try 
       {
           // Any IOException that executePost lets through becomes code 9997; unchecked exceptions
           // still propagate.
           return executePost(entity);
       } 
		catch (IOException io) {

			Log.e(tag, "Exception while sending request!: ", io);
			return 9997;

        } 
    }

    /**
     * Sends the string entity followed by a line break.
     * @param entity
     * @return 0 on success or an error code.
     */
    @Override
    public int sendText(String entity) {
        
    	try {
    		
    		// ServerConnection.lineBreak is appended to every text body, and the whole body is
    		// encoded as UTF-8.
    		return sendEntity(new StringEntity(entity + String.copyValueOf(ServerConnection.lineBreak), "UTF-8"));
    		
    	} catch (java.nio.charset.UnsupportedCharsetException e) {
    		
    		Logger.error(tag, "Enconding is not supported!", e);
    		return 9997;
    	} 
 
    }
    
    /**
     * Sends the data as bytes.
     * @param data the data to be sent
     * @return 0 on success or an error code.
     */
    public int sendBytes(byte[]data){

    	ByteArrayEntity entity = new ByteArrayEntity(data);
		return sendEntity(entity);
    }
    
    /**
     * Returns the InputStream from the last HttpResponse.
     * @return {@link InputStream}
     */
    @Override
    public InputStream getResponseStream() {

        
        // Unlike executeGet, this path checks the Content-Type against responseType.
        return readResponse(true);
    }

    private InputStream readResponse(boolean shouldCheckContentType) {
    	
    	if (this.response == null) {
    	    
            Logger.debug(tag, "No response!!!");
            return null;
        }
    	
    	StatusLine statusLine = this.response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        
        // Any status other than 200 is treated as a failure, including other 2xx codes such as
        // 204.
        if(statusCode != HttpStatus.SC_OK) {
        
        	String message = "Connection refused: "+ statusCode+ ", "+ statusLine.getReasonPhrase()+".";
        	Logger.error(tag, message);
        	// Thrown undeclared; callers catching IOException still receive it
            throw HttpConnection.<RuntimeException>rethrow(new IOException(message));
        } 
	    
	    try {
            
        	HttpEntity entity = this.response.getEntity();
	        if (entity == null)
	        {
	            return null;
	        }
	        Header contentType = entity.getContentType();
	        boolean isContentTypeCorrect = true;
	        if (shouldCheckContentType) {
	
	            isContentTypeCorrect = isAcceptedContentType(contentType);
	        }    
	        if (isContentTypeCorrect) {
	            
	            // The content is fetched once and reused, so repeated calls after one request
	            // return the same stream; a non-repeatable entity could not supply its content
	            // twice.
	            if (this.stream == null)
	                stream = entity.getContent();

	            return this.stream;
	        }
	        Log.e(tag, "Content type is not correct '"+ contentType+ "'!");
	        // With a wrong content type, the body is read as text only for the log, and null is
	        // returned.
	        String error = EntityUtils.toString(entity);
	        Log.e(tag, "Content type is not correct!\nReceived error: "+ error);
	    } 
	    catch (IOException ioex) {
	        Log.e(tag, "Exception while consuming response!", ioex);
	    } catch (IllegalStateException e) {
	        Log.e(tag, "IllegalException while consuming response!", e);
	    }
	    
     return null;
    }

    /**
     * 
     * @param contentType
     *         Content-type http header
     * @return true if the responseType is XML and contentType.getValue() is "text/xml" or
     *         if the responseType is image and contentType.getValue() is image/jpeg or 
     *         application/octet or application/json.   
     */
    private boolean isAcceptedContentType(Header contentType) {

        // A reply without a Content-Type header is rejected.
        if(contentType == null)
            return false;
    	   
    	String contentTypeText = contentType.getValue();
    	
    	switch(this.responseType) {
    	
    	case 0:
    		// Prefix match, so "text/xml; charset=utf-8" passes for type 0.
    		return contentTypeText.startsWith(textContentType);
    		
    	case 1:
    		return contentTypeText.startsWith(imageContentType) 
				|| contentTypeText.startsWith(octetContentType) 
				|| contentTypeText.startsWith(jsonContentType);    		
    	}
    	
    	// Types other than 0 and 1 have no accepted content type.
    	return false;
    }
    
    @Override
    public void setPersistent(boolean value) 
    {
    	this.persistent = value;
    }

    @Override
    public void close() 
    {
        // Stop anything from the previous usage.
    	if(this.post != null) {
    	
    		// close is not synchronized, so it can run while a send is in progress; abort
    		// interrupts that request.
    		post.abort();
    		post = null;
    	}
    	
        try {
        	if( this.stream != null) {
        		this.stream.close();
        	}
		} catch (IOException ex) {
		}
		finally {
			
		    this.stream = null;
        }
      
	    if (connectionManager != null) {
    		
	    	// A persistent connection keeps its manager running, but the reference is dropped
	    	// either way.
	    	if (false == this.persistent) {
	    		connectionManager.shutdown();	
	    	}    		
    		connectionManager = null;
    	}
    	
    	response = null;
    }
    
    @Override
    public void addHeader(String key, String value) {
    	headers.put(key, value);
    }

	@Override
	public boolean isOpen() {
		// Reports open whether or not close has been called.
		return true;
	}

	/**
	 * The cast to T is unchecked and erased, so the checked exception is thrown without being
	 * declared. The RuntimeException return type only lets callers write throw rethrow(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
