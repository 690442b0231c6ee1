/*
 * Stand-in for the vSphere Web Client SDK's FileUtil (the SDK can't be had
 * here): the members that the plug-in calls.
 */
package com.vmware.vise.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

   /**
    * Writes everything the stream holds to the file, replacing its content.
    */
   public static void writeFile(InputStream in, File file) throws IOException {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }
}
