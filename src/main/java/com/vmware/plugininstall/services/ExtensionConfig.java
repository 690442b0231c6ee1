/*
 * Supplies, through getters only, the settings of one plug-in that the install, download,
 * registration and status services take as their config argument: package id and key, the
 * upgrade-play switch with its version and file, the download and update-check endpoints and key,
 * and the product names and versions those lookups send.
 */
package com.vmware.plugininstall.services;

/**
 * Configuration of a plug-in that is installed, updated and removed
 * through MyVMware and the lookup service.
 */
public interface ExtensionConfig {

   String getPluginPackageId();

   boolean useUpgradePlay();

   String getUpgradePlayVersion();

   String getUpgradePlayFile();

   String getLegacyVersion();

   String getDownloadUrl();

   String getMyVMwareDownloadKey();

   String getMyVMwareUpdateCheckUrl();

   String getExtensionShortName();

   String getExtensionDescriptionLabel();

   String getExtensionKey();

   String getDownloadURLCompatibleProductName();

   String getDownloadURLInstalledProductName();

   String getDownloadURLInstalledProductVersion();

   String getUpdateLookupBaseProductName();

   String getUpdateLookupBaseProductVersion();

   String getUpdateLookupCompatibleProductName();

   String getDownloadPackageFilePrefix();

   String getDownloadPackageFileSuffix();
}
