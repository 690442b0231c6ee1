/*
 * Stand-in for the SSO client's PrincipalId (vCenter's SDK can't be had
 * here): a user, name and domain.
 */
package com.vmware.vim.sso;

public class PrincipalId {

   private final String name;

   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }
}
