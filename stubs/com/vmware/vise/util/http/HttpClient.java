/*
 * Stand-in for the vSphere Web Client SDK's HttpClient interface (the SDK
 * can't be had here): the members that the plug-in's CommonHttpClient
 * implements.
 */
package com.vmware.vise.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Map;

public interface HttpClient {

   String executeMethod(String strURL, Map<String, String> requestParams,
         Map<String, String> headers);

   InputStream executeMethodResponseAsStream(String url,
         Map<String, String> requestParams, Map<String, String> headers,
         Proxy proxy) throws IOException;

   int getStatusCode();

   Object getSSLSocketFactory();

   void setSSLSocketFactory(Object factory);

   Object getHostnameVerifier();

   void setHostnameVerifier(Object verifier);
}
