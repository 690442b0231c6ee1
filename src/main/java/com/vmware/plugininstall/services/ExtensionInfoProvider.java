/*
 * Reports, for one plug-in configuration, whether it is registered and deployed, its latest
 * registered version and its running version.
 */
package com.vmware.plugininstall.services;

import java.net.URISyntaxException;

/**
 * Registration and deployment state of a plug-in.
 */
public interface ExtensionInfoProvider {

   boolean isRegistered(ExtensionConfig extConfig) throws URISyntaxException;

   boolean isPluginDeployed(ExtensionConfig extConfig) throws Exception;

   String getLatestRegisteredVersion(ExtensionConfig extConfig);

   String getRunningVersion(ExtensionConfig extConfig) throws Exception;
}
