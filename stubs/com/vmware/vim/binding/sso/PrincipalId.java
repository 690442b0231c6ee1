/*
 * Stand-in for the SSO binding's PrincipalId (vCenter's SDK can't be had
 * here): a user, name and domain.
 */
package com.vmware.vim.binding.sso;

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
