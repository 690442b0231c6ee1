/*
 * Stand-in for the Web Client's SSO service (SSO, a sign-in service, is not
 * rebuilt here): the SSO domain, the administrators that the host's settings
 * list, and a holder-of-key key pair generated at start.
 */
package com.vmware.vise.vim.security.sso;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Set;

public class SsoService {

   private final String domain;

   private final Set<String> administrators;

   private final PrivateKey hokPrivateKey;

   /**
    * @param administrators the administrators, as name@domain
    */
   public SsoService(String domain, Set<String> administrators) throws NoSuchAlgorithmException {
      this.domain = domain;
      this.administrators = administrators;
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      this.hokPrivateKey = generator.generateKeyPair().getPrivate();
   }

   /**
    * @return the SSO domain
    */
   public String getServerInfo() {
      return domain;
   }

   public PrivateKey getHokPrivateKey() {
      return hokPrivateKey;
   }

   boolean isAdministrator(String user) {
      return administrators.contains(user);
   }
}
