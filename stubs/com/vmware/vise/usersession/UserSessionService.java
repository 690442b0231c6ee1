/*
 * Stand-in for the Web Client's UserSessionService (the Web Client can't be
 * had here): the user session of the request being served, one for each
 * HTTP session.
 */
package com.vmware.vise.usersession;

import com.vmware.vise.util.session.SessionUtil;

public class UserSessionService {

   public UserSession getUserSession() {
      UserSession session = new UserSession();
      session.clientId = SessionUtil.getHttpSession().getId();
      return session;
   }
}
