/*
 * Supplies the vCHS plugin's install and update settings: some getters read a ConfigurationService
 * property on each call, others return fixed constants. When it is built, the configuration looks
 * up the installed web client package through the ExtensionService and caches its version,
 * rewritten as major.minor.0.revision. Both product-version getters return a system-property
 * override if one is set, else that cached value, else a fixed default. Errors while listing
 * plugin packages are logged at debug level and leave the cache null, so the defaults apply.
 */
package com.vmware.plugininstall.vchs.impl;

import com.vmware.plugininstall.services.ExtensionConfig;
import com.vmware.plugininstall.vchs.VCHSConstants;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of ExtensionConfig for vCHS
 */
public class VCHSConfiguration implements ExtensionConfig {

   /*
    * System property that overrides the MyVMWare version of NGC.
    */
   private static final String USE_VERSION = "com.vmware.vchs.myvmware.useversion";

   /*
    * PackageId of NGC plugin which is the client.
    */
   final static String NGC_PACKAGE_ID = "com.vmware.vsphere.client";

   /**
    * Source of every property read below; it is assigned in the constructor and also marked for
    * Spring field injection.
    */
   @Autowired
   private ConfigurationService configurationService;

   /**
    * Needed only while the constructor computes the cached client version.
    */
   private ExtensionService extensionService;

   public VCHSConfiguration(final ConfigurationService configService, final ExtensionService extensionService) {
      this.configurationService = configService;
      this.extensionService = extensionService;
      // Runs once, after both services are assigned; the version getters never query the
      // ExtensionService again, so the value stays as it was at construction.
      ngcVersion = getMyVMWareVersionOfNGC();
   }

    @Override
    public String getPluginPackageId() {
        return VCHSConstants.PRODUCT_EXTENSION_NAME;
    }

    public String getVCHSWindowsFilePath() {
       return configurationService.getProperty(
                VCHSConstants.WEBCLIENT_PROPERTY_WINDOWS_DIR_PATH);
    }

    public String getVCHSLinuxFilePath() {
       return configurationService.getProperty(
                VCHSConstants.WEBCLIENT_PROPERTY_LINUX_DIR_PATH);
    }

    @Override
    public boolean useUpgradePlay() {
       // Only presence counts: any value, even an empty one, turns the upgrade play on.
       return configurationService.getProperty(
             VCHSConstants.WEBCLIENT_PROPERTY_UPGRADE_PLAY) != null;
    }

    @Override
    public String getUpgradePlayVersion() {
       return configurationService.getProperty(
             VCHSConstants.WEBCLIENT_PROPERTY_UPGRADE_PLAY_VERSION);
    }

    @Override
    public String getUpgradePlayFile() {
       return configurationService.getProperty(
             VCHSConstants.WEBCLIENT_PROPERTY_UPGRADE_PLAY_FILE);
    }

   @Override
   public String getLegacyVersion() {
      return VCHSConstants.OLD_VCIM_VERSION;
   }

   @Override
   public String getDownloadUrl() {
       return configurationService.getProperty(
             VCHSConstants.WEBCLIENT_PROPERTY_MYVMWARE_URL);
   }

    @Override
    public String getMyVMwareDownloadKey() {
        return configurationService.getProperty(
                VCHSConstants.WEBCLIENT_PROPERTY_MYVMWARE_KEY);
    }

    @Override
    public String getMyVMwareUpdateCheckUrl() {
        return configurationService.getProperty(
               VCHSConstants.WEBCLIENT_PROPERTY_MYVMWARE_UPDATE_CHECK_URL);
     }

   @Override
   public String getExtensionShortName() {
      return VCHSConstants.EXTENSION_NAME;
   }

   @Override
   public String getExtensionDescriptionLabel() {
      return VCHSConstants.EXTENSION_DESCRIPTION_LABEL;
   }

   @Override
   public String getExtensionKey() {
      return VCHSConstants.PRODUCT_EXTENSION_NAME;
   }

   /*
    * cached ngc version in local state
    */
   private String ngcVersion;

   @Override
   public String getDownloadURLCompatibleProductName() {
      return VCHSConstants.DOWNLOADURL_COMPATIBLE_PRODUCT_NAME;
   }

   @Override
   public String getDownloadURLInstalledProductName() {
      return VCHSConstants.DOWNLOADURL_INSTALLED_PRODUCT_NAME;
   }

   // Returns MyVMWare version of NGC (major.minor.0.revision)
   @Override
   public String getDownloadURLInstalledProductVersion() {
      String use = System.getProperty(USE_VERSION);
      if (StringUtil.isNullOrEmpty(use)) {
         if (ngcVersion == null) {
            // Reached when the client package was missing or could not be listed, giving 5.5.0.2.
            return VCHSConstants.DOWNLOADURL_INSTALLED_PRODUCT_VERSION;
         } else {
            return ngcVersion;
         }
      }
      return use;
   }

   // As of now, MyVMWare download install and check update
   // have same product info.
   @Override
   public String getUpdateLookupBaseProductName() {
      return VCHSConstants.UPDATE_LOOKUP_BASE_PRODUCT_NAME;
   }

   // Returns MyVMWare version of NGC (major.minor.0.revision)
   @Override
   public String getUpdateLookupBaseProductVersion() {
      // Same precedence as the download version (override, then cached client version, then
      // constant), with the update-lookup default as the fallback.
      String use = System.getProperty(USE_VERSION);
      if (StringUtil.isNullOrEmpty(use)) {
         if (ngcVersion == null) {
            return VCHSConstants.UPDATE_LOOKUP_BASE_PRODUCT_VERSION;
         } else {
            return ngcVersion;
         }
      }
      return use;
   }

   @Override
   public String getUpdateLookupCompatibleProductName() {
      return VCHSConstants.UPDATE_LOOKUP_COMPATIBLE_PRODUCT_NAME;
   }

   @Override
   public String getDownloadPackageFilePrefix() {
      return VCHSConstants.DOWNLOAD_PACKAGE_FILE_PREFIX;
   }

   @Override
   public String getDownloadPackageFileSuffix() {
      return VCHSConstants.DOWNLOAD_PACKAGE_FILE_SUFFIX;
   }

   /*
    * Logger
    */
   private static final Logger _logger = LoggerFactory
         .getLogger(VCHSConfiguration.class);

   /**
    * Scans the packages in order and returns the first whose id equals packageId exactly; it
    * returns null when none match or when listing or comparing throws.
    */
   private PluginPackageInfo getPluginPackageInfo(String packageId) {
      try {
         for (PluginPackageInfo pluginPackage : this.extensionService
               .getPluginPackageInfos()) {
            if (pluginPackage.getId().equals(packageId)) {
               return pluginPackage;
            }
         }
      } catch (Exception e) {
         _logger.debug("Error when fetching plugin packages", e);
      }
      return null;
   }

   private String getNGCVersion() {
      PluginPackageInfo pluginPackageInfo = getPluginPackageInfo(NGC_PACKAGE_ID);
      if (pluginPackageInfo == null) {
         // With no client package, null is passed up and the constructor caches null.
         return null;
      }
      String version = pluginPackageInfo.getVersion();
      return version;
   }

   // Returns MyVMWare version of NGC (major.minor.0.revision)
   private String getMyVMWareVersionOfNGC() {
      String version = getNGCVersion();
      if (version == null) {
         return null;
      }
      // Only the major, minor and revision fields are kept, and the third part is always written
      // as 0: fields 5, 5 and 1234 give 5.5.0.1234.
      Version ver = new Version(version);
      StringBuffer sb = new StringBuffer().append(ver.major).append('.')
            .append(ver.minor).append('.').append('0').append('.')
            .append(ver.revision);
      return sb.toString();
   }
}
