package com.vmware.plugininstall.services.impl;

import com.vmware.plugininstall.services.AuthorizationService;
import com.vmware.plugininstall.services.ExtensionConfig;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides utility methods that provide details of identity provider
 * and the session accessed by the extension service to the extension developer
 * using the extension service.
 */
public class AuthorizationServiceImpl implements AuthorizationService {
   private static final Logger _logger = LoggerFactory.getLogger(AuthorizationServiceImpl.class);

   @Autowired
   private final SsoService _ssoService;

   public AuthorizationServiceImpl(SsoService ssoService) {
      this._ssoService = ssoService;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isSsoAdministrator(ExtensionConfig extconfig) {

      boolean isSsoAdministrator = false;

      ClassLoader oldClassLoader = null;
      ClassLoader newClassLoader = SsoAdminService.class.getClassLoader();
      try {
         // Change the thread context class loader to the one for SsoAdminService
         // while talking to the SSO admin service.
         oldClassLoader = Thread.currentThread().getContextClassLoader();
         Thread.currentThread().setContextClassLoader(newClassLoader);

         // Get SsoAdminService
         SamlToken samlToken = VimSessionUtil.getSsoToken();
         SsoAdminService ssoAdminSvc = SsoUtil.getAdminService(_ssoService.getServerInfo(),
                                                                _ssoService, samlToken);

         PrincipalId principalId = this.getLoginUserPrincipalId();

         isSsoAdministrator = ssoAdminSvc.getRoleManagementService().hasAdministratorRole(principalId);
      } catch (Exception ex) {
         _logger.warn(extconfig.getPluginPackageId() +
                       " User does not have right roles to install Plugin " + ex);
         /* fall through if exception thrown */
      } finally {
         Thread.currentThread().setContextClassLoader(oldClassLoader);
      }
      return isSsoAdministrator;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public PrincipalId getLoginUserPrincipalId() {

      SamlToken samlToken = VimSessionUtil.getSsoToken(SessionUtil.getHttpSession());
      if (samlToken == null) {
         return null;
      }

      com.vmware.vim.sso.PrincipalId ssoPrincipalId = samlToken.getSubject();
      if (ssoPrincipalId == null) {
         return null;
      }

      // Convert com.vmware.vim.sso.PrincipalId to com.vmware.vim.binding.sso.PrincipalId
      PrincipalId principalId = new PrincipalId(ssoPrincipalId.getName(), ssoPrincipalId.getDomain());

      return principalId;
   }
}
