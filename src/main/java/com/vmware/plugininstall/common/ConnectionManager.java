package com.vmware.plugininstall.common;

import com.vmware.plugininstall.CommonConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP connection behind {@link CommonHttpProxyClient}: one request at a
 * time, directly or through a proxy. It keeps the session cookie that the
 * server set and sends it back with the following requests.
 */
public class ConnectionManager {

	private URL url;

	private Proxy proxy;

	private HttpURLConnection connection;

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private String cookie;

	private int statusCode = -1;

	private SSLSocketFactory sslSocketFactory;

	private HostnameVerifier hostnameVerifier;

	/**
	 * Prepares a new request.
	 * 
	 * @param strURL
	 *            the destination
	 * @param proxy
	 *            the proxy to go through, <code>null</code> to connect directly
	 */
	public void init(String strURL, Proxy proxy) throws IOException {
		close();
		this.url = new URL(strURL);
		this.proxy = proxy;
		this.parameters.clear();
		this.headers.clear();
		this.statusCode = -1;
	}

	public void addParameters(Map<String, String> requestParams) {
		parameters.putAll(requestParams);
	}

	public void addHeaders(Map<String, String> requestHeaders) {
		headers.putAll(requestHeaders);
	}

	/**
	 * Sends the request: a POST of the body as text/xml when one is given, a
	 * POST of the parameters as a form when there are any, a GET otherwise.
	 */
	public void connect(String requestBody) throws IOException {
		String body = requestBody;
		String contentType = CommonConstants.CONTENT_TYPE;
		if (body == null && !parameters.isEmpty()) {
			StringBuilder form = new StringBuilder();
			for (Entry<String, String> entry : parameters.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			body = form.toString();
			contentType = "application/x-www-form-urlencoded";
		}

		connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		if (connection instanceof HttpsURLConnection) {
			if (sslSocketFactory != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
			}
			if (hostnameVerifier != null) {
				((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
			}
		}
		if (body != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		for (Entry<String, String> entry : headers.entrySet()) {
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		}

		statusCode = connection.getResponseCode();
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.split(";", 2)[0];
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @return the session cookie (name=value) that the server set, or
	 *         <code>null</code>
	 */
	public String getCookie() {
		return cookie;
	}

	public InputStream getResponseBodyAsStream() throws IOException {
		InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return stream == null ? new ByteArrayInputStream(new byte[0]) : stream;
	}

	public byte[] getResponseBodyAsBytes() throws IOException {
		InputStream stream = getResponseBodyAsStream();
		try {
			return stream.readAllBytes();
		} finally {
			stream.close();
		}
	}

	/**
	 * @return the response in the charset that the server named, UTF-8 if it
	 *         named none
	 */
	public String getResponseBodyAsString() throws IOException {
		Charset charset = StandardCharsets.UTF_8;
		String type = connection.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			charset = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
		}
		return new String(getResponseBodyAsBytes(), charset);
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return sslSocketFactory;
	}

	public void setSSLSocketFactory(SSLSocketFactory factory) {
		this.sslSocketFactory = factory;
	}

	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

	public void setHostnameVerifier(HostnameVerifier verifier) {
		this.hostnameVerifier = verifier;
	}

	/**
	 * Closes the connection of the last request.
	 */
	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
