/*
 * Stand-in for the Web Client's ExtensionService (the Web Client can't be had
 * here): the plug-in packages deployed in it.
 */
package com.vmware.vise.extensionfw;

public class ExtensionService {

   private final PluginPackageInfo[] packages;

   public ExtensionService(PluginPackageInfo[] packages) {
      this.packages = packages;
   }

   public PluginPackageInfo[] getAllPluginPackageInfos() {
      return packages.clone();
   }

   public PluginPackageInfo[] getPluginPackageInfos() {
      return packages.clone();
   }
}
