/*
 * Stand-in for the Web Client's SSO admin service (SSO is not rebuilt here):
 * the role check against the administrators of the SsoService.
 */
package com.vmware.vise.vim.security.sso;

import com.vmware.vim.binding.sso.PrincipalId;

public class SsoAdminService {

   private final SsoService ssoService;

   SsoAdminService(SsoService ssoService) {
      this.ssoService = ssoService;
   }

   public RoleManagementService getRoleManagementService() {
      return new RoleManagementService();
   }

   public class RoleManagementService {

      public boolean hasAdministratorRole(PrincipalId principal) {
         return principal != null
               && ssoService.isAdministrator(principal.getName() + "@" + principal.getDomain());
      }
   }
}
