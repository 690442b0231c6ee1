/*
 * Stand-in for the lookup service's ServiceRegistrationForm data object
 * (vCenter's SDK can't be had here). The seventh argument is the product id
 * that the registered Service reports.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class ServiceRegistrationForm {

   public final String version;

   public final URI type;

   public final String ownerId;

   public final String serviceName;

   public final String description;

   public final ServiceEndpoint[] endpoints;

   public final String productId;

   public final String vendor;

   public ServiceRegistrationForm(String version, URI type, String ownerId,
         String serviceName, String description, ServiceEndpoint[] endpoints,
         String productId, String vendor) {
      this.version = version;
      this.type = type;
      this.ownerId = ownerId;
      this.serviceName = serviceName;
      this.description = description;
      this.endpoints = endpoints;
      this.productId = productId;
      this.vendor = vendor;
   }
}
