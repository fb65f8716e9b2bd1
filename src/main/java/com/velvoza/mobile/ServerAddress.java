package com.velvoza.mobile;

/**
 * Ports start at -1, which buildUrl rejects as unset.
 */
public class ServerAddress {
	private String host = null;
    private int httpPort = -1;
    private int httpsPort = -1;
      
	public ServerAddress(String host, int httpPort, int httpsPort) {
		this.host = host;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
	}
	
	/**
	 * Gets the host address
	 * @return The host address
	 */
	public String getHost()
	{
		return host;
	}
	
	/**
	 * Set the http port
	 * @param port The http port
	 */
	public void setHttpPort(int port)
	{
		httpPort = port;
	}
	
	/**
	 * Gets the http port
	 * @return The http port
	 */
	public int getHttpPort()
	{
		return httpPort;
	}
	
	/**
	 * Gets the https port
	 * @return The https port
	 */
	public int getHttpsPort()
	{
		return httpsPort;
	}
	
	/**
	 * Set the https port
	 * @param port The https port
	 */
	public void setHttpsPort(int port)
	{
		httpsPort = port;
	}
	
	/**
	 * Build a URL from the supplied host address and port.
	 * @param https Whether the URL should begin with 'https' and use https port.
	 * @return A whole URL as a string
	 */
	public String buildUrl(Boolean https)
	{		
		if (https) {
			if (httpsPort <= 0 || httpsPort > 65535)
				return null;
			return "https://" + host + ":" + httpsPort + "/";
		} else {
			if (httpPort <= 0 || httpPort > 65535)
				return null;
			return "http://" + host + ":" + httpPort + "/";
		}
	}
	
    @Override
    public String toString() {
		if(host != null)
			return host;
		return "(null)";
	}
}
