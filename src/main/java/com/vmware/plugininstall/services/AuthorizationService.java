package com.vmware.plugininstall.services;

import com.vmware.vim.binding.sso.PrincipalId;

/**
 * Details of the signed-in user and its rights.
 */
public interface AuthorizationService {

   /**
    * @return true if the signed-in user has the SSO administrator role.
    */
   boolean isSsoAdministrator(ExtensionConfig extconfig);

   /**
    * @return the principal of the signed-in user, null if there is none.
    */
   PrincipalId getLoginUserPrincipalId();
}
