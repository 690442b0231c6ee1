/*
 * Exercises CloudConfigureImpl against a store file in a per-test temporary folder: the settings
 * singleton is pointed at that file before each test and four objects are added, then each test
 * reads, queries, removes or fails to add objects and checks the outcome both through the API and
 * in the file itself. One test also checks that settings reach the properties file at
 * SETTINGS_FILE_PATH.
 */
package com.vmware.plugininstall.vcc.cloudconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.plugininstall.vcc.cloudconfig.adaptors.VCCStoreConfigSettings;
import com.vmware.plugininstall.vcc.cloudconfig.impl.CloudConfigureImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cloud-config store, through CloudConfigureImpl and the settings that
 * name its file.
 */
class CloudConfigureTest {

   @TempDir
   Path dir;

   private Path store;

   private CloudConfigure cloudConfigure;

   @BeforeEach
   void pointTheStoreAtAFile() throws Exception {
      // The settings instance is shared across tests, so the file key is reset before every new
      // CloudConfigureImpl is made.
      store = dir.resolve("clouds.xml");
      VCCStoreConfigSettings.getInstance().setSetting(VCCStoreConfigSettings.CLOUD_CONFIG_FILE_KEY, store.toString());
      cloudConfigure = new CloudConfigureImpl();
      // Two cloud objects for one user named east and west, a cloud named east for a second user,
      // and an org named east for the first user, so type, user and attributes each set one object
      // apart.
      cloudConfigure.addStoreObject(new StoreObject(Collections.singletonMap("name", "east"),
            "<cloud><url>https://east.example</url></cloud>", "alice", "cloud"));
      cloudConfigure.addStoreObject(new StoreObject(Collections.singletonMap("name", "west"),
            "<cloud><url>https://west.example</url></cloud>", "alice", "cloud"));
      cloudConfigure.addStoreObject(new StoreObject(Collections.singletonMap("name", "east"),
            "<cloud/>", "bob", "cloud"));
      cloudConfigure.addStoreObject(new StoreObject(Collections.singletonMap("name", "east"),
            "<org/>", "alice", "org"));
   }

   /**
    * Maps objects to user/name in the order returned, so the assertions also fix that order, which
    * follows the order of adding.
    */
   private static List<String> users(List<StoreObject> objects) {
      return objects.stream().map(o -> o.getUser() + "/" + o.getAttributes().get("name")).collect(Collectors.toList());
   }

   @Test
   void getsObjectsByTypeUserAndAttributesWithTheirXmlPayload() throws Exception {
      // By type alone all three cloud objects come back; adding the user drops the second user's
      // one.
      assertEquals(List.of("alice/east", "alice/west", "bob/east"), users(cloudConfigure.getStoreObjects("cloud")));
      assertEquals(List.of("alice/east", "alice/west"), users(cloudConfigure.getStoreObjects("alice", "cloud")));

      // The attribute map narrows to the single west object, whose payload comes back as the same
      // XML string it was added with.
      List<StoreObject> found = cloudConfigure.getStoreObjects("alice", "cloud", Map.of("name", "west"));
      assertEquals(List.of("alice/west"), users(found));
      assertEquals("<cloud><url>https://west.example</url></cloud>", found.get(0).getPayload());
      assertEquals("cloud", found.get(0).getDataType());

      // PayloadXMLAdaptor stores the payload as parsed elements under payload rather than as
      // escaped text, which is what lets XPath look inside it.
      String file = Files.readString(store);
      assertTrue(file.contains("<payload><cloud><url>https://west.example</url></cloud></payload>"), file);
   }

   @Test
   void queriesWithTheCallersXPath() {
      // The XPath runs over the file's own layout of StoreObjects, StoreObject and payload,
      // matching only the object whose url element equals the given text.
      List<StoreObject> found = cloudConfigure.queryStore("/StoreObjects/StoreObject[payload/cloud/url='https://east.example']");
      assertEquals(List.of("alice/east"), users(found));
      // A malformed expression is expected to give null rather than an exception.
      assertNull(cloudConfigure.queryStore("/StoreObjects/StoreObject["));
   }

   @Test
   void removesOnlyThatObject() throws Exception {
      // Removal matches on attributes, user and data type, so the payload may be null; the second
      // user's east and the org named east stay.
      cloudConfigure.removeStoreObject(new StoreObject(Collections.singletonMap("name", "east"), null, "alice", "cloud"));

      assertEquals(List.of("alice/west", "bob/east"), users(cloudConfigure.getStoreObjects("cloud")));
      assertEquals(1, cloudConfigure.getStoreObjects("org").size());
   }

   @Test
   void aFailedAddLeavesTheStoreAsItWas() throws Exception {
      // A payload that is not XML fails in PayloadXMLAdaptor.marshal; the store is expected to
      // raise DataStoreException and leave the file exactly as it was.
      String file = Files.readString(store);
      assertThrows(DataStoreException.class, () -> cloudConfigure.addStoreObject(
            new StoreObject(Collections.singletonMap("name", "north"), "not xml", "alice", "cloud")));
      assertEquals(file, Files.readString(store));

      // A truncated store file also fails the add, and the file is expected not to be rewritten.
      Files.writeString(store, "<StoreObjects><StoreObject dataType='cloud'>");
      assertThrows(DataStoreException.class, () -> cloudConfigure.addStoreObject(
            new StoreObject(Collections.singletonMap("name", "north"), "<cloud/>", "alice", "cloud")));
      assertEquals("<StoreObjects><StoreObject dataType='cloud'>", Files.readString(store));
   }

   @Test
   void answersTheStoreFilesModificationTime() throws Exception {
      File file = store.toFile();
      // setLastModified takes milliseconds since the epoch, and the store is expected to report
      // the file's time unchanged.
      assertTrue(file.setLastModified(1_000_000_000_000L));
      assertEquals(1_000_000_000_000L, cloudConfigure.getStoreLastModificationTime());
   }

   @Test
   void keepsSettingsInCloudconfigProperties() throws Exception {
      // saved reads the properties file again on each call, so these assertions check what reached
      // disk, not only memory; clearing removes the key from both.
      VCCStoreConfigSettings settings = VCCStoreConfigSettings.getInstance();
      settings.setSetting("vcc.test.setting", "on");
      assertEquals("on", settings.getSetting("vcc.test.setting"));
      assertEquals("on", saved().getProperty("vcc.test.setting"));

      settings.clearSetting("vcc.test.setting");
      assertNull(settings.getSetting("vcc.test.setting"));
      assertNull(saved().getProperty("vcc.test.setting"));
   }

   private static Properties saved() throws Exception {
      Properties saved = new Properties();
      try (InputStream in = new FileInputStream(VCCStoreConfigSettings.SETTINGS_FILE_PATH)) {
         saved.load(in);
      }
      return saved;
   }
}
