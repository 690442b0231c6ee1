package com.vmware.plugininstall.services;

import com.vmware.plugininstall.common.PostResponse;

/**
 * Install workflow of a plug-in and its state.
 */
public interface Install {

   /**
    * Starts installing in the background with the given MyVMware credentials.
    */
   PostResponse processInstall(String username, String password) throws Exception;

   void resetState();

   int getState();

   String getErrorMessage();

   /**
    * False before any install and true once a background install has failed.
    */
   boolean hasFailed();
}
