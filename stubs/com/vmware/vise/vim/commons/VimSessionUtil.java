/*
 * Stand-in for the vSphere Web Client SDK's VimSessionUtil (the SDK can't be
 * had here): the SSO token that the host's sign-in left in the HTTP session.
 */
package com.vmware.vise.vim.commons;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;

import javax.servlet.http.HttpSession;

public class VimSessionUtil {

   /**
    * The session attribute under which the host keeps the user's token.
    */
   public static final String SSO_TOKEN = "ssoToken";

   public static SamlToken getSsoToken() {
      return getSsoToken(SessionUtil.getHttpSession());
   }

   public static SamlToken getSsoToken(HttpSession session) {
      return (SamlToken) session.getAttribute(SSO_TOKEN);
   }
}
