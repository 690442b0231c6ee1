/*
 * Stand-in for the lookup service's ServiceEndpoint data object (vCenter's
 * SDK can't be had here).
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class ServiceEndpoint {

   public final String sslTrust;

   public final URI url;

   public final String protocol;

   public ServiceEndpoint(String sslTrust, URI url, String protocol) {
      this.sslTrust = sslTrust;
      this.url = url;
      this.protocol = protocol;
   }
}
