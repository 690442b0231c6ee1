/*
 * Stand-in for the Web Client SDK's SsoUtil (SSO is not rebuilt here).
 */
package com.vmware.vise.vim.security.sso;

import com.vmware.vim.sso.client.SamlToken;

public class SsoUtil {

   /**
    * @return the admin service, for a signed-in user only
    * @throws IllegalStateException if there is no token
    */
   public static SsoAdminService getAdminService(String serverInfo,
         SsoService ssoService, SamlToken samlToken) {
      if (samlToken == null) {
         throw new IllegalStateException("not signed in to " + serverInfo);
      }
      return new SsoAdminService(ssoService);
   }
}
