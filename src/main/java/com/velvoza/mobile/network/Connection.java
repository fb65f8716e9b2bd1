/*
 * Contract for a request/response link: add headers, send text, read the reply as a stream, then
 * close it.
 */
package com.velvoza.mobile.network;

import java.io.IOException;
import java.io.InputStream;

public interface Connection {

	public void addHeader(String name, String value);
	public int sendText(String entity);
	public InputStream getResponseStream() throws IOException;
	public void setPersistent(boolean value);
	public boolean isOpen();
	public void close() throws IOException;
}
