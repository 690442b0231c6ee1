/*
 * Stand-in for vCenter's lookup service as the Web Client SDK reaches it (it
 * can't be had here): the registrations, held in memory.
 */
package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LookupService {

   private final Map<String, Service> services = new LinkedHashMap<String, Service>();

   /**
    * @return the id of the new registration
    */
   public synchronized String register(ServiceRegistrationForm form, SignInfo signInfo) {
      if (signInfo == null) {
         throw new IllegalArgumentException("registration is not signed");
      }
      String serviceId = UUID.randomUUID().toString();
      services.put(serviceId, new Service(serviceId, form));
      return serviceId;
   }

   public synchronized void unregister(String serviceId, SignInfo signInfo) {
      if (signInfo == null) {
         throw new IllegalArgumentException("unregistration is not signed");
      }
      if (services.remove(serviceId) == null) {
         throw new IllegalArgumentException("no service " + serviceId);
      }
   }

   /**
    * @return the services registered with the given type
    */
   public synchronized Service[] find(URI serviceType) {
      List<Service> found = new ArrayList<Service>();
      for (Service service : services.values()) {
         if (service.type.equals(serviceType)) {
            found.add(service);
         }
      }
      return found.toArray(new Service[0]);
   }
}
