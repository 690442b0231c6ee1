package com.vmware.plugininstall.common;

import com.vmware.plugininstall.CommonConstants;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.stereotype.Component;

/**
 * Util file with different necessary methods
 * 
 */
@Component
public final class CommonUtils {
	/**
	 * Returns the base URL string from the specified URL string.
	 * 
	 * @param url
	 *            the complete URL.
	 * @return a <code>String</code> representation of the base URL of the
	 *         specified URL.
	 */
	public static String getBaseUrlString(String url) {
		// Construct the base URL for http/https URL
		URI uri = URI.create(url);
		String scheme = uri.getScheme();
		if (scheme == null) {
			// Assume the https scheme if this is a relative URL
			uri = URI.create(CommonConstants.HTTPS_PROTOCOL
					+ CommonConstants.URL_SEPARATOR + url);
			scheme = uri.getScheme();
		}

		final String baseUrl = getBaseUrlString(scheme,
								  uri.getHost(),
								  getPort(uri));
		return baseUrl;
	}
	
	/**
	 * Returns the default port for the specified URI, if no port is explicitly
	 * specified.
	 * 
	 * @param uri
	 *            the URI to return the default port for.
	 * @return the specified URI's port, or the corresponding port for the
	 *         scheme.
	 */
	public static int getPort(URI uri) {
		String scheme = uri.getScheme();
		int port = uri.getPort();
		if (port < 0) {
			// No port explicitly set, determine port to use from scheme
			if (CommonConstants.HTTPS_PROTOCOL
					.equals(scheme)) {
				port = CommonConstants.DEFAULT_HTTPS_PORT;
			} else if (CommonConstants.HTTP_PROTOCOL
					.equals(scheme)) {
				port = CommonConstants.DEFAULT_HTTP_PORT;
			}
		}
		return port;
	}

	/**
	 * Returns the default port for the specified URL String, if no port is
	 * explicitly specified.
	 * 
	 * @param url
	 *            the URl to return the default port for.
	 * @return the specified URL's port, or the corresponding port for the
	 *         scheme.
	 */
	public static int getPort(String url)
			throws URISyntaxException {
		URI uri = new URI(url);

		return getPort(uri);
	}

	/**
	 * Constructs the base URL string from the specified URL components.
	 * 
	 * @param scheme
	 *            the scheme.
	 * @param host
	 *            the host.
	 * @param port
	 *            the port.
	 * @return a <code>String</code> representation of the base URL specified by
	 *         the given information.
	 */
	public static String getBaseUrlString(String scheme,
			String host, int port) {
		StringBuffer sb = new StringBuffer(scheme);
		sb.append(CommonConstants.URL_SEPARATOR);
		sb.append(host);
		if ((scheme.equals(CommonConstants.HTTP_PROTOCOL) && (port != CommonConstants.DEFAULT_HTTP_PORT)) || (scheme
				.equals(CommonConstants.HTTPS_PROTOCOL) && (port != CommonConstants.DEFAULT_HTTPS_PORT))) {
			sb.append(':');
			sb.append(port);
		}
		return String.valueOf(sb);
	}

	private static int parseIntSafely(String integer) {
		int result = 0;
		try {
			result = Integer.parseInt(integer);
		} catch (Exception e) {
			// ignore
		}

		return result;
	}
	
	 /**               
     * Returns the user name of a subject                                   
     * @param subject                                                    
     * @return user name                                                
     */                                                                 
    public static String getUserName(String subject) {                           
            return subject.split("#")[0];                                                   
    }                  
    /**                                                                    
     * Returns the client id of a subject                                   
     * @param subject                                                    
     * @return ServiceId/ClientId                                                 
     */   
    public static String getClientId(String subject) {
            return subject.split("#")[1];
    }
}
