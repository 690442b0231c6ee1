/*
 * Stand-in for the vSphere Web Client SDK's StringUtil (the SDK can't be had
 * here): the members that the plug-in calls.
 */
package com.vmware.vise.util;

public class StringUtil {

   public static boolean isNullOrEmpty(String value) {
      return value == null || value.isEmpty();
   }
}
