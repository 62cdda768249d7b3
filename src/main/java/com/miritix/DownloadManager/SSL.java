package com.miritix.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Checks the site's certificate against the trusted certificates before anything is sent to it.
 */
public class SSL {

	private Constants		constants;
	private Util			util;
	private SSLSocketFactory socket_factory = null;

	public SSL() {
		constants = new Constants();
		util = new Util();
	}

	/**
	 * Makes a TLS handshake with SSL_HOST on SSL_PORT, the certificate checked against the
	 * trust store (javax.net.ssl.trustStore, else the JDK's cacerts) and the host name. Returns
	 * false if the check fails.
	 */
	public boolean validateCertificate() {
		try {
			SSLSocket socket = (SSLSocket)getSSLSocketFactory().createSocket(constants.SSL_HOST, constants.SSL_PORT);
			try {
				SSLParameters parameters = socket.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(parameters);
				socket.startHandshake();
			} finally {
				socket.close();
			}
			return true;
		} catch (Exception e) {
			util.writeToFile("info.log", "Error in SSL.validateCertificate(): " + e.getMessage(), true);
			return false;
		}
	}

	/**
	 * Returns the socket factory that trusts the same certificates as the check.
	 */
	public SSLSocketFactory getSSLSocketFactory() throws Exception {
		if (socket_factory == null) {
			String trust_store = System.getProperty("javax.net.ssl.trustStore",
					System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
			KeyStore key_store = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream stream = new FileInputStream(trust_store);
			try {
				key_store.load(stream, constants.SSL_CACERTS_PASSWORD.toCharArray());
			} finally {
				stream.close();
			}
			TrustManagerFactory trust_managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust_managers.init(key_store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust_managers.getTrustManagers(), null);
			socket_factory = context.getSocketFactory();
		}
		return socket_factory;
	}
}
