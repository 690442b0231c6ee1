/*
 * Stand-in for the Web Client's UserSession (the Web Client can't be had
 * here).
 */
package com.vmware.vise.usersession;

public class UserSession {

   /**
    * The id of the client, one for each HTTP session.
    */
   public String clientId;
}
