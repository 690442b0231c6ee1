/*
 * Stand-in for the vSphere Web Client's ConfigurationService (the Web Client
 * can't be had here): the settings of its webclient.properties.
 */
package com.vmware.vise.util.client.configuration;

import java.util.Properties;

public class ConfigurationService {

   private final Properties properties;

   public ConfigurationService(Properties properties) {
      this.properties = properties;
   }

   /**
    * @return the setting, null if it is not set
    */
   public String getProperty(String key) {
      return properties.getProperty(key);
   }
}
