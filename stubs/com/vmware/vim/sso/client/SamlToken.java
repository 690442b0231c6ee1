/*
 * Stand-in for the SSO client's SamlToken (SSO can't be had here): the token
 * of a signed-in user, naming its subject.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

public class SamlToken {

   private final PrincipalId subject;

   public SamlToken(PrincipalId subject) {
      this.subject = subject;
   }

   public PrincipalId getSubject() {
      return subject;
   }
}
