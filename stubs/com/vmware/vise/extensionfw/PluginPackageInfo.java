/*
 * Stand-in for the Web Client's PluginPackageInfo (the Web Client can't be
 * had here): a deployed plug-in package.
 */
package com.vmware.vise.extensionfw;

public class PluginPackageInfo {

   private final String id;

   private final String version;

   public PluginPackageInfo(String id, String version) {
      this.id = id;
      this.version = version;
   }

   public String getId() {
      return id;
   }

   public String getVersion() {
      return version;
   }
}
