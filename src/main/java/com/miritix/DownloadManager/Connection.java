/*
 * Opens HTTP and HTTPS connections to a URL and reports which proxy the platform picks for one.
 * For an https URL, the SSL helper must validate the server certificate before its socket factory
 * is installed as the JVM-wide default and the connection is opened. Every connection gets the
 * application user agent. Failures are logged through Util and come back as null, so callers must
 * check the result.
 */
package com.miritix.DownloadManager;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class Connection {
	public DownloadManager app;

	private Constants	  constants;
	private Util		  util;

	public Connection(DownloadManager app) {
		this.app = app;

		util = new Util();
		constants = new Constants();
	}

	/**
	 * A malformed URL string is logged and gives null rather than throwing, just like a failure
	 * inside the URL overload.
	 */
	public HttpURLConnection getConnection(String url_string) {
		HttpURLConnection connection = null;

		try {
			connection = getConnection(new URL(url_string));
		} catch (Exception e) {
			util.writeToFile("info.log", "Error in Connection.getConnection(): " + e.getMessage(), true);
		}

		return connection;
	}

	public HttpURLConnection getConnection(URL url) {
		HttpURLConnection connection = null;

		try {
			if (url.getProtocol().equalsIgnoreCase("https")) {
				SSL ssl = new SSL();

				// make sure the server certificate is valid
				if (ssl.validateCertificate() == false) {
					// Throwing here drops into the catch below, so a failed certificate check
					// returns null without opening any connection.
					throw new Exception(constants.ERROR_SECURE_CONNECTION);
				}

				// setDefaultSSLSocketFactory is static, so this factory also applies to HTTPS
				// connections opened anywhere else in the JVM after this call.
				HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSSLSocketFactory());
				connection = (HttpsURLConnection)url.openConnection();
			} else {
				connection = (HttpURLConnection)url.openConnection();
			}

			// openConnection does not contact the server yet, so request headers can still be set
			// here.
			connection.setRequestProperty("USER-AGENT", constants.APP_USER_AGENT);
		} catch (Exception e) {
			util.writeToFile("info.log", "Error in Connection.getConnection(): " + e.getMessage(), true);
		}

		return connection;
	}
	
	public void setSystemProxy(URL url)
	{
		try
		{
			// System proxy lookup is switched on before select is called, and switched back off
			// whenever the selector returns an entry with no usable host, such as a direct
			// connection.
			System.setProperty("java.net.useSystemProxies", "true");
			List proxies = ProxySelector.getDefault().select(url.toURI());

			for (Iterator iter = proxies.iterator(); iter.hasNext();)
			{
			    Proxy proxy = (Proxy) iter.next();
					util.writeToFile("util.log", "proxy hostname: " + proxy.type(), true);

			    InetSocketAddress addr = (InetSocketAddress) proxy.address();

			    if(addr == null  ||  addr.getHostName() == null  ||  addr.getHostName().isEmpty())
			    {
			    	util.writeToFile("util.log", "no proxy", true);
			    	System.setProperty("java.net.useSystemProxies", "false");
			    }
			    else
			    {
					util.writeToFile("util.log", "proxy hostname: " + addr.getHostName(), true);
					util.writeToFile("util.log", "proxy port: " + addr.getPort(), true);
			    }
			}
		}
		catch(Exception e)
		{
			util.writeToFile("proxy.log", "Error in Connection.setSystemProxy(): " + e.getMessage(), true);
		}
	}
}
