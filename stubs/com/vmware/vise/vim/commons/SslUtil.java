/*
 * Stand-in for the vSphere Web Client SDK's SslUtil (the SDK can't be had
 * here): it hands out the plug-in's own implementation of the SDK's
 * HttpClient, which downloads over http and https.
 */
package com.vmware.vise.vim.commons;

import com.vmware.plugininstall.common.CommonHttpClient;
import com.vmware.vise.util.http.HttpClient;

public class SslUtil {

   public static HttpClient getHttpClient(String[] protocols) {
      return new CommonHttpClient();
   }

   public static HttpClient getHttpClient(String[] protocols, String[] sslProtocols) {
      return new CommonHttpClient();
   }
}
