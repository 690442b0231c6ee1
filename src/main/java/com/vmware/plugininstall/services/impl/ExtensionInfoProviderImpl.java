package com.vmware.plugininstall.services.impl;

import com.vmware.plugininstall.common.LookUpServiceUtils;
import com.vmware.plugininstall.services.ExtensionConfig;
import com.vmware.plugininstall.services.ExtensionInfoProvider;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.vim.lookup.LookupService;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides data-oriented utility methods that can be used by
 * other Services.
 */
public class ExtensionInfoProviderImpl implements ExtensionInfoProvider{
   private static final Logger _logger = LoggerFactory.getLogger(AuthorizationServiceImpl.class);

   @Autowired
   private final LookupService _lookupService;

   private final ExtensionService _extensionService;

   public ExtensionInfoProviderImpl (LookupService lookupService, ExtensionService extensionService) {
      this._lookupService = lookupService;
      this._extensionService = extensionService;
   }

   /**
    * Checks if the plugin is registered with the Lookup Service.
    *
    * @return true if the plugin is registered with the Lookup Service.
    */
   public boolean isRegistered(ExtensionConfig extConfig) throws URISyntaxException{
      // Stays false unless a match returns early. Any failure during the lookup below is logged
      // and also gives false.
      boolean isRegistered = false;

      try {
         Service[] services = LookUpServiceUtils.findSerinityTypeServices(_lookupService);

         if (services == null) {
            return false;
         } else {

            // A plugin counts as registered when any service's product id exactly equals the
            // config's plugin package id. The first match returns at once.
            for (Service service : services) {
               if (extConfig.getPluginPackageId().equals(service.getProductId())) {
                  return true;
               }
            }

         }
      } catch (Throwable e) {
         // Every Throwable, errors included, is logged only at debug level, so callers see any
         // failure as "not registered".
         _logger.debug(extConfig.getPluginPackageId() +
                   "Problem finding the service ", e);
      }
      return isRegistered;
   }

   /**
    * Checks if the plugin is deployed on the vCenter Server.
    * Returns true if the plugin is deployed.
    * False otherwise.
    *
    * @return true if the plugin is deployed.
    */
   public boolean isPluginDeployed(ExtensionConfig extConfig) throws Exception {
      boolean result = false;
      PluginPackageInfo[] pluginList =
         _extensionService.getAllPluginPackageInfos();
      // A null plugin list is treated as not deployed.
      if (pluginList == null) {
         result = false;
      } else {
         for (PluginPackageInfo pluginPackageInfo : pluginList) {
            // Exact, case-sensitive match on the package id. The first match returns at once.
            if (pluginPackageInfo.getId().equals(extConfig.getPluginPackageId())) {
               return true;
            }
         }
      }

      return result;
   }

   /**
    * If the plugin is in the Lookup Service, it is assumed to be
    * registered and value of latest version is returned.
    *
    * @return Latest Version. Null if would not be able to find the
    *         version of the plugin or Plugin is not registered.
    */
   public String getLatestRegisteredVersion(ExtensionConfig loacalExtConfig) {
      String latestVersion = null;
      Service[] services = null;

      boolean isRegistered = false;

      try {
         // The Lookup Service is queried twice: once here to check registration, then again below
         // to collect versions.
         isRegistered = isRegistered(loacalExtConfig);
      } catch (URISyntaxException e) {
         //A malformed url is treated as not registered
         return null;
      }
      if (!isRegistered) {
         return null;
      }

      try {
         services = LookUpServiceUtils.findSerinityTypeServices(_lookupService);
         if (services != null) {
            List<Version> allVersions = new ArrayList<Version>();

            for (Service service : services) {
               if (service.getProductId().equals(loacalExtConfig.getPluginPackageId())) {
                  // Each version string is parsed as an OSGi Version, e.g. "1.2.3" gives major 1,
                  // minor 2, micro 3. A string that does not parse throws, and the catch below
                  // turns that into null.
                  Version currentVersion = new Version(service.version);
                  allVersions.add(currentVersion);
               }

            }

            // Descending order puts the highest version first, compared per numeric segment rather
            // than as text, e.g. 1.10.0 before 1.2.0.
            Collections.sort(allVersions, Collections.reverseOrder());

            // If no service matched in this second query, the list is empty and get(0) throws; the
            // catch below then returns null.
            Version latesVersion = allVersions.get(0);

            latestVersion = latesVersion.toString();
         }

      } catch (Throwable e) {
         _logger.debug(loacalExtConfig.getPluginPackageId() +
                   "Problem finding the service ", e);
         return null;
      }
      return latestVersion;
   }

   /**
    * @return Version of the plugin thats running currently
    *       Null if plugin is not installed (i.e. not deployed on the vCenter Server)
    */
   public String getRunningVersion(ExtensionConfig extConfig) throws Exception{

      String result = null;

      PluginPackageInfo[] pluginList =
         _extensionService.getAllPluginPackageInfos();
      if (pluginList == null) {
         // A null plugin list means "not installed", so the result is null.
         result = null;
      } else {
         for (PluginPackageInfo pluginPackageInfo : pluginList) {
            if (pluginPackageInfo.getId().equals(extConfig.getPluginPackageId())) {
               return pluginPackageInfo.getVersion();
            }
        }

      }


      return result;
   }
}
