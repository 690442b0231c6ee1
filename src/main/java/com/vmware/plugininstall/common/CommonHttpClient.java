/*
 * Sends XML or form POST requests through an Apache Commons HttpClient 3 client behind the
 * HttpClient interface. Each public executeMethod variant builds a PostMethod and passes it to
 * initMethod, which copies the parameters and headers, remembers the method and registers an https
 * socket factory. It then passes the method to execute, which stores the status code; the body is
 * read before the connection is released, and failures are rethrown as RuntimeException. Cookies,
 * statusCode, _recentMethod and the socket factory are shared across calls on one instance, so
 * getStatusCode and getRecentMethod describe only the latest call.
 */
package com.vmware.plugininstall.common;

import com.vmware.plugininstall.CommonConstants;
import com.vmware.vise.util.http.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common HTTP client for making POST requests
 *
 */
public class CommonHttpClient implements HttpClient {
	/**
	 * Its HttpState keeps cookies between calls, which is what isSessionInitiated inspects.
	 */
	private org.apache.commons.httpclient.HttpClient client;

	/**
	 * Stays -1 until a request returns a status; execute resets it first, so a request that throws
	 * leaves -1.
	 */
	private int statusCode = -1;

	/**
	 * Stays null until setSSLSocketFactory supplies one or the first https URL creates a default;
	 * after that the same factory is reused for every https registration.
	 */
	private ProtocolSocketFactory sslSocketFactory = null;

	/**
	 * By the time an executeMethod variant returns, this method's connection has already been
	 * released.
	 */
	private PostMethod _recentMethod;

	private static final Log logger = LogFactory.getLog(CommonHttpClient.class);

	/**
	 * Used only as the body type of the payload variant; a request with no payload gets no such
	 * entity.
	 */
	private static final String CONTENT_TYPE = "text/xml";
	
	public CommonHttpClient() {
		// create the client
		client = new org.apache.commons.httpclient.HttpClient();

		// Set how (in millis) long the system will wait to attain the
		// connection from the connection pool.
		client.getParams().setConnectionManagerTimeout(300000);

	}

	/**
	 * True once any server response has left at least one cookie in the client state; a null or
	 * empty array gives false.
	 */
	public boolean isSessionInitiated() {
		Cookie cookies[] = client.getState().getCookies();
		return (cookies != null && cookies.length > 0);
	}

	public String executeMethod(String url, Map<String, String> requestParams,
			Map<String, String> headers, String payload) {
		// Create the method
		PostMethod method = new PostMethod(url);
		StringRequestEntity requestEntity = null;
		// Put the request parameter
		try {
			// The Java platform guarantees UTF-8, so this catch does not run in practice.
			requestEntity = new StringRequestEntity(
					payload, CONTENT_TYPE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		method.setRequestEntity(requestEntity);

		initMethod(method, url, requestParams, headers);

		try {
			execute(method);
			return method.getResponseBodyAsString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on success and failure alike, after the body has already been read into a
			// String.
			method.releaseConnection();
		}
	}

	/**
	 * With no request entity, the request body is built from requestParams as form fields.
	 */
	public byte[] executeMethodResponseAsBytes(String url,
			Map<String, String> requestParams, Map<String, String> headers) {
		// Create the method
		PostMethod method = new PostMethod(url);

		initMethod(method, url, requestParams, headers);

		try {
			execute(method);
			return method.getResponseBody();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * The whole body is buffered in memory, so the returned stream holds no network connection and
	 * closing it is optional.
	 */
	@Override
	public InputStream executeMethodResponseAsStream(String url,
			Map<String, String> requestParams, Map<String, String> headers,
			Proxy proxy) {
		// Create the method
		PostMethod method = new PostMethod(url);

		initMethod(method, url, requestParams, headers);

		try {
			execute(method);
			// read before the connection is released in finally
			return new ByteArrayInputStream(method.getResponseBody());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Gives the status of the latest request on this instance, or -1 if none has completed.
	 */
	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public Object getSSLSocketFactory() {
		return sslSocketFactory;
	}

	@Override
	public void setSSLSocketFactory(Object factory) {
		// A value of any other type, null included, is ignored and the previous factory is kept.
		if (factory instanceof ProtocolSocketFactory) {
			sslSocketFactory = (ProtocolSocketFactory) factory;
		}
	}

	@Override
	public Object getHostnameVerifier() {
		// Always null; this client keeps no hostname verifier.
		return null;
	}

	@Override
	public void setHostnameVerifier(Object verifier) {
		// NOT SUPPORT
	}

	public PostMethod getRecentMethod() {
		return _recentMethod;
	}

	private void initMethod(PostMethod method, String url,
			Map<String, String> requestParams, Map<String, String> headers) {
		// Put the request parameter
		if (requestParams != null) {
			// Raw iterators with casts: each key and value is cast to String before being set.
			Iterator<?> iter = requestParams.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<?, ?> entry = (Entry<?, ?>) iter.next();
				method.setParameter((String) entry.getKey(),
						(String) entry.getValue());
			}
		}

		// Put headers
		if (headers != null) {
			Iterator<?> iter = headers.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<?, ?> entry = (Entry<?, ?>) iter.next();
				method.setRequestHeader((String) entry.getKey(),
						(String) entry.getValue());
			}
		}
		
		// Recorded before the URL is parsed, so the method is kept even when parsing fails below.
		_recentMethod = method;

		// Register protocol
		try {
			URL destinationUrl = new URL(url);
			String protocol = destinationUrl.getProtocol();
			if (protocol.equals(CommonConstants.HTTPS_PROTOCOL)) {
				if (sslSocketFactory == null) {
					// Certificate-validating factory unless the caller set its own
					sslSocketFactory = new SSLProtocolSocketFactory();
				}
				// Protocol.registerProtocol is static, so this replaces the https handler for
				// every Commons HttpClient in the JVM, and it runs again on each https call.
				Protocol.registerProtocol(
						CommonConstants.HTTPS_PROTOCOL,
						new Protocol(CommonConstants.HTTPS_PROTOCOL,
								sslSocketFactory, CommonConstants.DEFAULT_HTTPS_PORT));
			}
		} catch (Exception e) {
			// ignore
		}
	}

	private void execute(PostMethod method) throws Exception {
		statusCode = -1;
		try {
			this.statusCode = client
					.executeMethod(method);

			// A non-200 status is only logged; the body of, say, a 404 is still returned, so
			// callers must check getStatusCode.
			if (this.statusCode != HttpStatus.SC_OK) {
				if (logger.isWarnEnabled())
					logger.warn("Execute method failed: "
							+ method.getStatusLine());
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * This overload always returns null and sends nothing.
	 */
	@Override
	public String executeMethod(String strURL, Map<String, String> requestParams,
			Map<String, String> headers) {
		//Not In Use Here
		return null;
	}
}
