package com.vmware.plugininstall.vchs;

/**
 * Interface for vCHS Plugin Web Service APIs
 */
public interface VCHSWebService {

   /**
    * @return Json string indicating if the user has permission to install
    *         in json format
    */
   String hasPermissionToInstall();

   /**
    * Starts installing the plugin with the MyVMware credentials given in
    * the json entity.
    */
   String install(String extensionEntity);

   /**
    * Unregisters the plugin.
    */
   String uninstall();

   /**
    * Returns a busy status.
    */
   String status();

   /**
    * Returns the current install status in json format.
    */
   String getStatus();

   /**
    * Use when you need to find out if product legacy vCHS (web client plugin) is running
    */
   String isProductLegacyVersionRunning();

   /**
    * Check if install vCHS plugin is the latest version online
    */
   String checkUpdate();
}
