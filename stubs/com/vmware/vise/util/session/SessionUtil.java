/*
 * Stand-in for the vSphere Web Client SDK's SessionUtil (the SDK can't be had
 * here): the HTTP session of the request being served.
 */
package com.vmware.vise.util.session;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionUtil {

   public static HttpSession getHttpSession() {
      return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
            .getRequest().getSession(true);
   }
}
