/*
 * Stand-in for vmomi's SignInfoImpl (vCenter's SDK can't be had here): the
 * holder-of-key private key and the SSO token of the signer.
 */
package com.vmware.vim.vmomi.core.security.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.security.PrivateKey;

public class SignInfoImpl implements SignInfo {

   private final PrivateKey privateKey;

   private final SamlToken token;

   public SignInfoImpl(PrivateKey privateKey, SamlToken token) {
      this.privateKey = privateKey;
      this.token = token;
   }
}
