/*
 * Publishes an extension to the lookup service and removes it again. register builds a form with a
 * fixed service type, owner and vendor, one http endpoint at the package location and the
 * extension key as product id, then registers it with the given signing info. unregister finds
 * services of that type whose product id equals the plugin package id and removes each one. Lookup
 * failures in both methods are wrapped in a plain Exception.
 */
package com.vmware.plugininstall.services.impl;

import com.vmware.plugininstall.common.LookUpServiceUtils;
import com.vmware.plugininstall.services.ExtensionConfig;
import com.vmware.plugininstall.services.RegistrationService;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.security.sso.SsoService;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides functionality to register the given extension service
 * to the lookup service.
 */

public class RegistrationServiceImpl implements RegistrationService {
   private static final Logger _logger =
      LoggerFactory.getLogger(RegistrationServiceImpl.class);

   @Autowired
   private final LookupService _lookupService;

   private final SsoService _ssoService;

   public RegistrationServiceImpl(LookupService lookupService,
                                  SsoService ssoService) {
      this._lookupService = lookupService;
      this._ssoService = ssoService;
   }

   /**
    * {@inheritDoc}
    */
   public void register(ExtensionConfig extconfig, URI location, SignInfo signingInfo,
            String version) throws Exception {
      //If using upgradePlayFile, register that file with its configured version

      if (extconfig.useUpgradePlay()) {
         version = extconfig.getUpgradePlayVersion();
         try {
            if (System.getProperty("os.name").contains("Windows")) {
                String modifiedFilePathAndName = extconfig.getUpgradePlayFile().replace("\\", "/");
                location = new URI("file", "", "/" + modifiedFilePathAndName, null, null);
            } else {
                location = new URI("file", "", extconfig.getUpgradePlayFile(), null, null);
            }
         } catch (URISyntaxException e1) {
            _logger.warn(extconfig.getPluginPackageId() + ": register, problem with the file.", e1);
            throw new Exception(e1);
         }
      }

      URI serviceTypeUri = null ;
      try {
         serviceTypeUri = new URI("vsphere-client-serenity");
      } catch (URISyntaxException e) {
         _logger.warn("Problem creating Extension Type URI " + extconfig.getPluginPackageId(), e);
         throw new Exception(e);
      }
      String ownerId = "Example Vendor Corp.";
      String serviceName = extconfig.getExtensionShortName();
      String serviceDescription = extconfig.getExtensionDescriptionLabel();
      ServiceEndpoint[] endpoints = new ServiceEndpoint[] {
         new ServiceEndpoint(null, location, "http")
      };
      // The product id stored here is the extension key, while isRegistered and unregister compare
      // product ids against the plugin package id. Whether a registered service is found again
      // depends on those two configured values.
      String productId = extconfig.getExtensionKey();
      String vendor = "Example Vendor Corp.";

      ServiceRegistrationForm form = new ServiceRegistrationForm(
         version, serviceTypeUri, ownerId, serviceName,
         serviceDescription, endpoints, productId, vendor);

      try {
         this._lookupService.register(form, signingInfo);
      } catch (Throwable ex) {
         _logger.warn("Problem in registration of "
               + extconfig.getPluginPackageId(), ex);
         throw new Exception(ex);
      }

      // Registration goes ahead with a null location, but the success message is logged only for a
      // non-null one.
      if (location != null) {
         _logger.debug(extconfig.getPluginPackageId()
                       + ": Successfully registered the plugin, " + location.getPath());
      }
   }

   /**
    * {@inheritDoc}
    */
   public void unregister(ExtensionConfig extconfig, SignInfo signingInfo) throws Exception {

      // The session token and holder-of-key private key are fetched on every call, though they are
      // used only to build default signing info when none is passed.
      SamlToken samlToken = VimSessionUtil.getSsoToken();
      PrivateKey hokPrivateKey = _ssoService.getHokPrivateKey();

      if (signingInfo == null) {
         signingInfo = new SignInfoImpl(hokPrivateKey, samlToken);
      }

      try {
         Service[] services = LookUpServiceUtils.findSerinityTypeServices(_lookupService);
         if (services != null) {
            // Every matching service is unregistered, so duplicate registrations are all removed.
            // A failure on one stops the loop with the earlier ones already gone, and is rethrown
            // wrapped in Exception.
            for (Service service : services) {
               if (extconfig.getPluginPackageId().equals(service.getProductId())) {
                  this._lookupService.unregister(service.serviceId, signingInfo);
               }
            }
         }
      } catch (Throwable ex) {
         _logger.debug("Problem in unregistration of "
               + extconfig.getPluginPackageId(), ex);
         throw new Exception(ex);
      }

   }
}
