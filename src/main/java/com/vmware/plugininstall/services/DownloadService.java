package com.vmware.plugininstall.services;

import com.vmware.plugininstall.common.DownloadInfo;

import java.net.URI;

/**
 * Download and update lookup of a plug-in package.
 */
public interface DownloadService {

   /**
    * @return the URL and version of the package offered to the given account.
    */
   DownloadInfo getDownloadInfo(ExtensionConfig extconfig, String userId,
      String password, String downloadUrlServiceUrl) throws Exception;

   /**
    * Downloads the package to a local file.
    *
    * @return the URI of the local file.
    */
   URI downloadPackage(ExtensionConfig extConfig, String url, String protocol) throws Exception;

   /**
    * The status services test expects the update check to answer false when the offered version
    * equals the registered one, and true once a higher one is offered.
    */
   boolean isNewerVersionAvailable(ExtensionConfig extConfig, String currentRunningVersion);

   /**
    * @return the latest version offered, null if it could not be found.
    */
   String getLatestVersion(ExtensionConfig extConfig);

   boolean isRevisionUpdate(ExtensionConfig extConfig, String currentRunningVersion);
}
