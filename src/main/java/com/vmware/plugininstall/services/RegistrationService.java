package com.vmware.plugininstall.services;

import com.vmware.vim.vmomi.core.security.SignInfo;

import java.net.URI;

/**
 * Registers a plug-in package with the lookup service.
 */
public interface RegistrationService {

   /**
    * Registers the package at the given location with the given version.
    */
   void register(ExtensionConfig extconfig, URI location, SignInfo signingInfo,
            String version) throws Exception;

   /**
    * Removes every registration of the plug-in.
    */
   void unregister(ExtensionConfig extconfig, SignInfo signingInfo) throws Exception;
}
