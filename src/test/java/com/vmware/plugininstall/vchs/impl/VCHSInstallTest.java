/*
 * Builds VCHSInstall from real service implementations with empty configuration, binds a signed-in
 * user's request to the test thread, and checks that a background install without a download URL
 * ends failed with the expected message key.
 */
package com.vmware.plugininstall.vchs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.plugininstall.services.impl.ExtensionInfoProviderImpl;
import com.vmware.plugininstall.services.impl.MyVMwareDownloadServiceImpl;
import com.vmware.plugininstall.services.impl.RegistrationServiceImpl;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.security.sso.SsoService;

import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * VCHSInstall as the plug-in's Spring context joins it, outside a request to
 * the REST services.
 */
@Timeout(60)
class VCHSInstallTest {

   @AfterEach
   void leaveTheRequest() {
      // The request is held per thread, so resetting it keeps it from reaching later tests run on
      // the same thread.
      RequestContextHolder.resetRequestAttributes();
   }

   @Test
   void hasFailedOnlyAfterAFailedInstall() throws Exception {
      // the request of a signed-in user, as the host hands it to the plug-in
      HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> method.getName().equals("getId") ? "s1" : null);
      // The request proxy answers every call with the session proxy, whose getId gives s1 and
      // whose other methods give null, so the install finds a session for the user.
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes((HttpServletRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> session)));
      // no MyVMware URL is set: the install fails
      ConfigurationService settings = new ConfigurationService(new Properties());
      // No deployed packages, an empty lookup service and an SSO domain without administrators.
      ExtensionService extensions = new ExtensionService(new PluginPackageInfo[0]);
      LookupService lookup = new LookupService();
      SsoService sso = new SsoService("vsphere.local", Set.of());
      VCHSInstall install = new VCHSInstall(new UserSessionService(), sso, new RegistrationServiceImpl(lookup, sso),
            new ExtensionInfoProviderImpl(lookup, extensions), new MyVMwareDownloadServiceImpl(settings),
            new VCHSConfiguration(settings, extensions));

      // Nothing has run yet, so hasFailed starts false.
      assertFalse(install.hasFailed());
      install.processInstall("user@example.com", "secret");
      // processInstall returns before the work ends; polling every 10 ms for up to 2000 rounds
      // waits at most about 20 seconds for an error message, inside the class's 60-second timeout.
      for (int i = 0; i < 2000 && install.getErrorMessage() == null; i++) {
         Thread.sleep(10);
      }
      // The failure is reported as a message key, and only then does hasFailed turn true.
      assertEquals("code.uninstalled.message.lastInsatllFailed", install.getErrorMessage());
      assertTrue(install.hasFailed());
   }
}
