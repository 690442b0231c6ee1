/*
 * Holds the fixed names, configuration property keys and MyVMware product identifiers for the vCHS
 * plugin installer, grouped as keys to look up in configuration and literal values returned as
 * they are.
 */
package com.vmware.plugininstall.vchs;

/**
 * Constants used for VCHS plugin
 */
public class VCHSConstants {

   /**
    * Legacy version of vCHS plugin in extension registry
    */
   public static final String OLD_VCIM_VERSION = "1.0.0".intern();

   /**
    * Same value as EXTENSION_KEY; the configuration returns it both as the plugin package id and
    * as the extension key.
    */
   public static final String PRODUCT_EXTENSION_NAME = "com.vmware.vcim";

   /*
    * Local zip directories and deploy version properties.
    */
   public static final String WEBCLIENT_PROPERTY_WINDOWS_DIR_PATH = "vchs.windows.zip.dir.path";
   /**
    * The values of these keys give the local directories of the plugin zip for each operating
    * system; the keys themselves are only names to look up.
    */
   public static final String WEBCLIENT_PROPERTY_LINUX_DIR_PATH = "vchs.linux.zip.dir.path";
   public static final String WEBCLIENT_PROPERTY_VCHS_VERSION = "vchs.deploy.version";

   /*
    * vCHS MyVMWare.com properties to download and check vCHS plugin update
    */
   public static final String WEBCLIENT_PROPERTY_MYVMWARE_URL
      = "vchs.myvmware.com.url";
   public static final String WEBCLIENT_PROPERTY_MYVMWARE_UPDATE_CHECK_URL
      = "vchs.myvmware.com.update.check.url";
   public static final String WEBCLIENT_PROPERTY_MYVMWARE_KEY
      = "vchs.myvmware.com.key";
   public static final String WEBCLIENT_PROPERTY_UPGRADE_PLAY
      = "vchs.upgrade.play";
   public static final String WEBCLIENT_PROPERTY_UPGRADE_PLAY_VERSION
      = "vchs.upgrade.play.version";
   public static final String WEBCLIENT_PROPERTY_UPGRADE_PLAY_FILE
      = "vchs.upgrade.play.file";

   /*
    * Public attributes for config service
    */
   public static final String EXTENSION_KEY          = "com.vmware.vcim";
   /**
    * Returned as the extension's short name, and equal to the description label below.
    */
   public static final String EXTENSION_NAME         = "vCHS Plugin";
   public static final String EXTENSION_VERSION      = "1.0.1.0";

   /*
    * Public attributes for myvmware.com download and update service
    */
   public static final String EXTENSION_DESCRIPTION_LABEL = "vCHS Plugin";
   public static final String EXTENSION_DESCRIPTION_SUMMARY = "Manage inventories of vCHS through vSphere Web Client plugin";

   public static final String EXTENSION_TYPE = "vsphere-client-serenity";
   public static final String EXTENSION_SERVER_TYPE = "http";

   /**
    * Fallback installed-product version, used only when no override property is set and the client
    * package version could not be read.
    */
   public static final String DOWNLOADURL_INSTALLED_PRODUCT_VERSION = "5.5.0.2";
   public static final String DOWNLOADURL_INSTALLED_PRODUCT_NAME = "vcenter-server";
   public static final String DOWNLOADURL_COMPATIBLE_PRODUCT_NAME = "hybrid-cloud-plugin-1";

   /**
    * Same fallback for update lookups; it must stay in step with the download version, since both
    * describe the same installed product.
    */
   public static final String UPDATE_LOOKUP_BASE_PRODUCT_VERSION = "5.5.0.2";
   public static final String UPDATE_LOOKUP_BASE_PRODUCT_NAME = "vcenter-server";
   public static final String UPDATE_LOOKUP_COMPATIBLE_PRODUCT_NAME = "hybrid-cloud-plugin-1";

   /**
    * The prefix and the suffix together give downloaded package files names that start with
    * vchs-pckg and end in .zip.
    */
   public static final String DOWNLOAD_PACKAGE_FILE_PREFIX = "vchs-pckg";
   public static final String DOWNLOAD_PACKAGE_FILE_SUFFIX = ".zip";

}
