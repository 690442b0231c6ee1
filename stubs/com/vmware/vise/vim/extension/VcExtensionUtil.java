/*
 * Stand-in for the vSphere Web Client SDK's VcExtensionUtil (the SDK can't be
 * had here): the HTTP proxy that the Web Client's settings name.
 */
package com.vmware.vise.vim.extension;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class VcExtensionUtil {

   /**
    * @return the proxy of the settings http.proxy.host and http.proxy.port,
    *         null when no proxy is set
    */
   public static Proxy getHttpProxy(ConfigurationService configurationService) {
      String host = configurationService.getProperty("http.proxy.host");
      if (host == null || host.isEmpty()) {
         return null;
      }
      String port = configurationService.getProperty("http.proxy.port");
      return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host,
            port == null ? 80 : Integer.parseInt(port)));
   }
}
