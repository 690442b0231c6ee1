/*
 * Stand-in for the vSphere Web Client SDK's Version (the SDK can't be had
 * here): a dotted version of numbers, "major.minor.revision[.more]".
 */
package com.vmware.vise.util;

public class Version implements Comparable<Version> {

   public final int major;

   public final int minor;

   public final int revision;

   private final int[] parts;

   /**
    * @throws NumberFormatException if a part is not a number
    */
   public Version(String version) {
      String[] texts = version.trim().split("\\.");
      parts = new int[Math.max(3, texts.length)];
      for (int i = 0; i < texts.length; i++) {
         parts[i] = Integer.parseInt(texts[i]);
      }
      major = parts[0];
      minor = parts[1];
      revision = parts[2];
   }

   @Override
   public int compareTo(Version other) {
      for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
         int mine = i < parts.length ? parts[i] : 0;
         int theirs = i < other.parts.length ? other.parts[i] : 0;
         if (mine != theirs) {
            return Integer.compare(mine, theirs);
         }
      }
      return 0;
   }
}
