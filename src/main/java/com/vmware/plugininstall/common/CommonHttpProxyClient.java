package com.vmware.plugininstall.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common HTTP client for making GET/POST request through a proxy server. It
 * provides the similar interface in HttpClient so that it can be used by the
 * users seamlessly.
 * 
 * @see com.vmware.vise.util.http.HttpClient
 *
 */
public class CommonHttpProxyClient {

	private static final Log logger = LogFactory
			.getLog(CommonHttpClient.class);

	private ConnectionManager connectionManager;

	/**
	 * Creates a new instance of the HTTP proxy client.
	 */
	public CommonHttpProxyClient() {
		connectionManager = new ConnectionManager();
	}

	/**
	 * @return the cookie sent by the server to indicate a valid session, or
	 *         <code>null</code> if the session has not been initiated yet.
	 */
	public String getCookie() {
		return connectionManager.getCookie();
	}

	/**
	 * Determines whether a cookie has been received from the server or not.
	 * This could be used as a relatively inexpensive check for a valid session.
	 * @return <code>true</code> if a cookie is set (session initiated);
	 *         <code>false</code> if no cookie is set.
	 */
	public boolean isSessionInitiated() {
		return getCookie() != null;
	}

	/**
	 * Execute HTTP GET/POST method
	 * 
	 * @param strURL
	 *            proxy connection URL. This proxy will eventually connect to
	 *            the actual data source/API provider
	 * @param requestParams
	 *            request parameters to be POSTED to destination server
	 * @param headers
	 *            HTTP headers if needed
	 */
	public String executeMethod(String strURL,
			Map<String, String> requestParams, Map<String, String> headers) {
		try {
			connect(strURL, requestParams, headers, null, null);
			return connectionManager.getResponseBodyAsString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			connectionManager.close();
		}
	}

	public String executeMethod(String strURL,
			Map<String, String> requestParams, Map<String, String> headers,
			Proxy proxy, String requestBody) {
		String resultStr = null;
		try {
			connect(strURL, requestParams, headers, proxy, requestBody);
			byte[] responseBody = connectionManager.getResponseBodyAsBytes();
			resultStr = new String(responseBody);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			connectionManager.close();
		}

		return resultStr;
	}
	/**
	 * Execute HTTP GET/POST method
	 * 
	 * @param strURL
	 *            proxy connection URL. This proxy will eventually connect to
	 *            the actual data source/API provider
	 * @param requestParams
	 *            request parameters to be POSTED to destination server
	 * @param headers
	 *            HTTP headers if needed
	 * @return response body as bytes
	 */
	public byte[] executeMethodResponseAsBytes(String strURL,
			Map<String, String> requestParams, Map<String, String> headers) {
		try {
			connect(strURL, requestParams, headers, null, null);
			return connectionManager.getResponseBodyAsBytes();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			connectionManager.close();
		}
	}

	/**
	 * Execute HTTP GET/POST method
	 * 
	 * @param strURL
	 *            proxy connection URL. This proxy will eventually connect to
	 *            the actual data source/API provider
	 * @param requestParams
	 *            request parameters to be POSTED to destination server
	 * @param headers
	 *            HTTP headers if needed
	 * @return response as stream
	 * @throws IOException
	 */
	public InputStream executeMethodResponseAsStream(String strURL,
			Map<String, String> requestParams, Map<String, String> headers,
			Proxy proxy) throws IOException {
		connect(strURL, requestParams, headers, proxy, null);
		InputStream targetStream = connectionManager.getResponseBodyAsStream();
		return new AutoDisconnectStream(targetStream, connectionManager);
	}

	/**
	 * @return the last status code.
	 */
	public int getStatusCode() {
		int statusCode = connectionManager.getStatusCode();
		return statusCode;
	}

	/**
	 * Returns the SSL socket factory that will be used for validating the certificate during secure connection.
	 * @see #setSSLSocketFactory(Object)
	 */
	public Object getSSLSocketFactory() {
		if (this.connectionManager != null) {
			return connectionManager.getSSLSocketFactory();
		}
		return null;
	}
	/**
	 * Sets the SSL socket factory that will be used for validating the certificate during secure connection.
	 * @param factory the server certificate validator (verifier) that will be used to create the sockets.
	 * @see #getSSLSocketFactory()
	 */
	public void setSSLSocketFactory(Object factory) {
		if (this.connectionManager != null) {
			if (factory instanceof SSLSocketFactory) {
				this.connectionManager.setSSLSocketFactory((SSLSocketFactory)factory);
			}
		}
	}

	/**
	 * Returns the hostname verifier for validating the server host names of secure connections.
	 * @see #setHostnameVerifier(Object)
	 * @return the {@link HostnameVerifier} instance that is used during a secure connection or <code>null</code> if such
	 *         a verifier is not present
	 */
	public Object getHostnameVerifier() {
		if (this.connectionManager != null) {
			return connectionManager.getHostnameVerifier();
		}		
		return null;
	}

	/**
	 * Sets the new hostname verifier that will be used to validate the server host names during secure connections.
	 * @param verifier the hostname verifier to set.
	 * @see #getHostnameVerifier()
	 */
	public void setHostnameVerifier(Object verifier) {
		if (this.connectionManager != null) {
			if (verifier instanceof HostnameVerifier) {
				this.connectionManager.setHostnameVerifier((HostnameVerifier)verifier);
			}
		}
	}
	
	/**
	 * Execute HTTP GET/POST method
	 * 
	 * @param strURL
	 *            proxy connection URL. This proxy will eventually connect to
	 *            the actual data source/API provider
	 * @param requestParams
	 *            request parameters to be POSTED to destination server
	 * @param headers
	 *            HTTP headers if needed
	 * @param requestBody
	 */
	private void connect(String strURL, Map<String, String> requestParams,
			Map<String, String> headers, Proxy proxy, String requestBody) throws IOException {
		// init the connection
		connectionManager.init(strURL, proxy);

		// Put the request parameter
		if (requestParams != null) {
			connectionManager.addParameters(requestParams);
		}

		// Put headers
		if (headers != null) {
			connectionManager.addHeaders(headers);
		}

		// connect to the data
		connectionManager.connect(requestBody);
	}


	/**
	 * 
	 * This is just a simple wrapper for InputStream that added coupling
	 * between InputStream and ConnectionManager.
	 * 
	 * When the stream is closed, the underlying connection should also be
	 * closed.
	 * 
	 */
	private static class AutoDisconnectStream extends InputStream {

		private InputStream _actualStream;
		private ConnectionManager _connectionManager;

		public AutoDisconnectStream(InputStream actualStream,
				ConnectionManager connectionManager) {
			this._actualStream = actualStream;
			this._connectionManager = connectionManager;
		}

		@Override
		public int available() throws IOException {
			return _actualStream.available();
		}

		@Override
		public void close() throws IOException {
			_actualStream.close();
			_connectionManager.close();
		}

		@Override
		public void mark(int readLimit) {
			_actualStream.mark(readLimit);
		}

		@Override
		public boolean markSupported() {
			return _actualStream.markSupported();
		}

		@Override
		public int read() throws IOException {
			return _actualStream.read();
		}

		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			return _actualStream.read(buffer, offset, length);
		}

		public int read(byte[] buffer) throws IOException {
			return _actualStream.read(buffer);
		}

		@Override
		public void reset() throws IOException {
			_actualStream.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return _actualStream.skip(n);
		}
	}

}
