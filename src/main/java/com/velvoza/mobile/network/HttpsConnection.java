/*
 * Variant of HttpConnection that talks HTTPS. It points the host at the https scheme on the same
 * port, registers the platform's default SSLSocketFactory for that port in a thread-safe
 * connection manager, and rebuilds the client on that manager. Send failures are mapped to
 * SSL-specific codes.
 */
package com.velvoza.mobile.network;

import com.velvoza.mobile.Logger;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class HttpsConnection extends HttpConnection{
	
	public HttpsConnection(String server, int port, String xmlDir,
			int type) {
		super(server, port, xmlDir, type);
		
		tag = HttpsConnection.class.getSimpleName();
		
		this.host = new HttpHost(server, port, "https");
		
		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		
		SchemeRegistry schemeReg = new SchemeRegistry();
		schemeReg.register(new Scheme("https", sslFactory, port));

		connectionManager = new ThreadSafeClientConnManager(params, schemeReg);
		
		// Replaces the default client that the superclass constructor built before
		// connectionManager was set.
		createClient();
	}
	
	@Override
	protected int sendEntity(HttpEntity data)
	{
		try {
			
			return this.executePost(data);
		}
		catch (Exception se) {
			
			// Every exception, checked or not, becomes a code. The checks run in order and later
			// matches win: 9998 by default, 1010 or 1011 for a handshake failure, 1014 for a
			// certificate not yet valid or expired, then 1011 or 1012 from the cause's message.
			// For example, an expired certificate whose cause message is "Rejected!" ends as 1011.
			Throwable cause = se.getCause();
			Logger.warn(tag, "Exception while sending request!: "+ se.getMessage());
			int error = 9998; 
			
			if(se instanceof SSLHandshakeException) {
				
				if("Rejected!".equals(se.getMessage())) {
					error = 1011;
				}
				else {
					error = 1010;
				}
			}
			
			if((cause instanceof CertificateNotYetValidException)
					|| (cause instanceof CertificateExpiredException)) {
				
				error = 1014;
			}
			
			if(cause instanceof CertificateException) {
				
				if("Rejected!".equals(cause.getMessage())){
					
					error = 1011;
				}
				else if("Invalid certificate!".equals(cause.getMessage())) {
					
					error = 1012;
				}					
			}
			return error; 
		}		
	}
}
