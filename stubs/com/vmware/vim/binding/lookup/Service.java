/*
 * Stand-in for the lookup service's Service data object (vCenter's SDK can't
 * be had here): a registration.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class Service {

   public final String serviceId;

   public final String version;

   public final URI type;

   public final ServiceEndpoint[] endpoints;

   private final String productId;

   public Service(String serviceId, ServiceRegistrationForm form) {
      this.serviceId = serviceId;
      this.version = form.version;
      this.type = form.type;
      this.endpoints = form.endpoints;
      this.productId = form.productId;
   }

   public String getProductId() {
      return productId;
   }
}
