/*
 * Runs the plug-in's REST services end to end over HTTP on localhost. Each test starts a host with
 * chosen deployed packages and settings, and optionally a download server offering one package
 * file and version, then drives the services through per-user sessions with Basic authorization.
 * Install runs in the background, so tests poll /services/status until it moves on. Every server
 * started is stopped after the test, and java.io.tmpdir is restored because the install test
 * redirects it.
 */
package com.vmware.plugininstall.vchs.mvc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import myvmware.MyVMwareServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import webclient.WebClientHost;

/**
 * The plug-in's REST services over HTTP, through the Web Client stand-in, the
 * plug-in's own Spring context and the MyVMware stand-in, all on localhost.
 */
@Timeout(120)
class ServicesTest {

   /**
    * The only user listed as SSO administrator on every host these tests start; any other name is
    * a plain user.
    */
   private static final String ADMIN = "administrator@vsphere.local";

   /**
    * The JSON body of /services/installer; tests replace its user name or password to make bad
    * credentials.
    */
   private static final String CREDENTIALS = "{\"vmwareUserName\":\"user@example.com\",\"vmwarePassword\":\"secret\"}";

   private static final String SUCCESS = "{\"status\":\"success\",\"message\":\"success\"}";

   /**
    * Captured at class load so stopServers can restore the temporary folder that the install test
    * changes.
    */
   private static final String TMPDIR = System.getProperty("java.io.tmpdir");

   @TempDir
   Path dir;

   /**
    * Stop actions of every server a test started, run in order after it.
    */
   private final List<AutoCloseable> started = new ArrayList<AutoCloseable>();

   @AfterEach
   void stopServers() throws Exception {
      for (AutoCloseable server : started) {
         server.close();
      }
      System.setProperty("java.io.tmpdir", TMPDIR);
   }

   /**
    * Starts a download server with one account matching CREDENTIALS, the same download key the
    * host is given, and the given file offered under one product name and version.
    */
   private MyVMwareServer myVMware(Path packageFile, String version) throws Exception {
      Properties settings = new Properties();
      settings.setProperty("download.key", "test-key");
      settings.setProperty("accounts", "user@example.com:secret");
      settings.setProperty("product.name", "hybrid-cloud-plugin-1");
      settings.setProperty("product.version", version);
      settings.setProperty("product.file", packageFile.toString());
      MyVMwareServer server = new MyVMwareServer(settings);
      server.start();
      started.add(server::stop);
      return server;
   }

   /**
    * A host with the NGC and the given packages deployed, pointed at MyVMware
    * if given, with more settings as name, value pairs.
    */
   private WebClientHost host(String deployed, MyVMwareServer myVMware, String... settings) throws Exception {
      Properties properties = new Properties();
      properties.setProperty("host.sso.administrators", ADMIN);
      // The host client package at 5.5.0 is always deployed; deployed appends more as comma-led
      // name:version entries, such as ,com.vmware.vcim:1.0.0.
      properties.setProperty("host.deployed.packages", "com.vmware.vsphere.client:5.5.0" + deployed);
      // Without a download server no download URL, update-check URL or key is set, so anything
      // that needs one fails.
      if (myVMware != null) {
         String url = "http://localhost:" + myVMware.getPort();
         properties.setProperty("vchs.myvmware.com.url", url + "/downloadurl");
         properties.setProperty("vchs.myvmware.com.update.check.url", url + "/updatelookup");
         properties.setProperty("vchs.myvmware.com.key", "test-key");
      }
      // settings alternates names and values, so it must have an even length.
      for (int i = 0; i < settings.length; i += 2) {
         properties.setProperty(settings[i], settings[i + 1]);
      }
      WebClientHost host = new WebClientHost(properties);
      host.start();
      started.add(host::stop);
      return host;
   }

   /**
    * A browser session of a signed-in user.
    */
   private static class Session {
      /**
       * A cookie manager per session keeps the cookie the host sets, so several requests belong to
       * one login.
       */
      private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

      private final String base;

      private final String authorization;

      Session(WebClientHost host, String user) {
         base = "http://localhost:" + host.getPort() + "/vsphere-client/vchs/rest";
         // The password part is the same for every user, so the tests tell users apart by name
         // alone.
         authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":any").getBytes(StandardCharsets.UTF_8));
      }

      HttpResponse<String> send(String path, String body) throws Exception {
         HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", authorization);
         // With a body the request is a JSON POST; without one it is a GET.
         if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
         }
         return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
      }

      JsonObject json(String path, String body) throws Exception {
         HttpResponse<String> response = send(path, body);
         // Any status but 200 fails, with the response body as the message.
         assertEquals(200, response.statusCode(), response.body());
         return JsonParser.parseString(response.body()).getAsJsonObject();
      }

      JsonObject get(String path) throws Exception {
         return json(path, null);
      }

      /**
       * Polls /services/status until it answers as expected, a bounded number of times.
       */
      JsonObject statusWhen(Predicate<JsonObject> expected) throws Exception {
         // Up to 2000 polls 10 ms apart, about 20 seconds, inside the class timeout; on giving up,
         // the latest status goes into the error.
         for (int i = 0; i < 2000; i++) {
            JsonObject status = get("/services/status");
            if (expected.test(status)) {
               return status;
            }
            Thread.sleep(10);
         }
         throw new AssertionError("status never came: " + get("/services/status"));
      }
   }

   private static String status(JsonObject json) {
      return json.get("status").getAsString();
   }

   /**
    * Lists what the host's lookup service holds under the plug-in type.
    */
   private static Service[] registered(WebClientHost host) {
      return host.getLookupService().find(URI.create("vsphere-client-serenity"));
   }

   private static void register(WebClientHost host, String version) {
      // Registers product com.vmware.vcim at the given version with no endpoints and an empty
      // signature, as an earlier install would leave it.
      host.getLookupService().register(new ServiceRegistrationForm(version, URI.create("vsphere-client-serenity"),
            "Example Vendor Corp.", "vCHS Plugin", "vCHS Plugin", new ServiceEndpoint[0], "com.vmware.vcim",
            "Example Vendor Corp."), new SignInfo() {
            });
   }

   @Test
   void testAndTeststatusGiveTheirFixedAnswers() throws Exception {
      // test and teststatus answer the same text whatever the user or state.
      Session anyone = new Session(host("", null), "bob");
      assertEquals("I am working fine !!!", anyone.send("/services/test", null).body());
      assertEquals("{\"status\":\"busy\",\"message\":\"Downloading...\"}", anyone.get("/services/teststatus").toString());
   }

   @Test
   void checkpermissionAnswersWhetherTheUserIsAnSsoAdministrator() throws Exception {
      // Only the configured administrator gets true; others get the required-role key, and with
      // nothing installed the state stays uninstalled.
      WebClientHost host = host("", null);
      assertEquals("{\"status\":true,\"message\":\"\",\"currentstate\":\"uninstalled\"}",
            new Session(host, ADMIN).get("/services/checkpermission").toString());
      assertEquals("{\"status\":false,\"message\":\"code.ssoadmin.required\",\"currentstate\":\"uninstalled\"}",
            new Session(host, "bob").get("/services/checkpermission").toString());
   }

   @Test
   void statusIsUninstalledWhileNothingIsInstalled() throws Exception {
      assertEquals("{\"status\":\"uninstalled\",\"message\":\"\"}",
            new Session(host("", null), ADMIN).get("/services/status").toString());
   }

   @Test
   void checkoldversionTellsWhetherTheLegacyVersionIsDeployed() throws Exception {
      assertTrue(new Session(host(",com.vmware.vcim:1.0.0", null), "bob").get("/services/checkoldversion")
            .get("status").getAsBoolean());
      assertEquals("{\"status\":false,\"message\":\"\",\"currentstate\":\"uninstalled\"}",
            new Session(host(",com.vmware.vcim:1.0.1.0", null), "bob").get("/services/checkoldversion").toString());
   }

   @Test
   void uninstallUnregistersForAnAdministratorOnly() throws Exception {
      WebClientHost host = host("", null);
      register(host, "1.0.1.0");
      Session admin = new Session(host, ADMIN);

      // A non-administrator's POST is refused with a message key, yet still answered with 200.
      assertEquals("{\"status\":\"failure\",\"message\":\"code.ssoadmin.required\"}",
            new Session(host, "bob").json("/services/uninstall", "").toString());
      // a plain GET, as a page on another site can make the browser send, changes nothing
      assertEquals(405, admin.send("/services/uninstall", null).statusCode());
      assertEquals(1, registered(host).length);

      // The administrator's POST removes the registration made above.
      assertEquals(SUCCESS, admin.json("/services/uninstall", "").toString());
      assertEquals(0, registered(host).length);
   }

   @Test
   void anErrorInAHandlerAnswers500WithItsMessage() throws Exception {
      // An empty body to installer cannot be bound, and the service is expected to answer 500 with
      // the binding error's message in JSON.
      HttpResponse<String> response = new Session(host("", null), ADMIN).send("/services/installer", "");
      assertEquals(500, response.statusCode());
      assertTrue(JsonParser.parseString(response.body()).getAsJsonObject().get("message").getAsString()
            .startsWith("Required request body is missing"), response.body());
   }

   @Test
   void installDownloadsThePackageAndRegistersIt() throws Exception {
      Path pipe = dir.resolve("vchsplugin.zip");
      // A named pipe as the offered file blocks the server's read until the test writes it,
      // holding the install in its downloading state; this needs mkfifo.
      assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
      // A temporary folder whose name has a space checks that the local package path survives as a
      // file URI.
      System.setProperty("java.io.tmpdir", Files.createDirectory(dir.resolve("temp folder")).toString());
      WebClientHost host = host("", myVMware(pipe, "1.0.1.0"));
      Session admin = new Session(host, ADMIN);

      assertEquals(SUCCESS, admin.json("/services/installer", CREDENTIALS).toString());
      // the download waits on the package pipe until the test writes it
      assertEquals("downloading", status(admin.statusWhen(s -> !status(s).equals("uninstalled"))));
      byte[] packageBytes = Files.readAllBytes(Paths.get("stubs/vchsplugin.zip"));
      Files.write(pipe, packageBytes);

      // Once the write ends the download completes and registration follows, after which the state
      // asks for a restart.
      assertEquals("reqrestart", status(admin.statusWhen(s -> !status(s).equals("downloading"))));
      // Exactly one registration, under com.vmware.vcim and the offered version, whose endpoint is
      // a file URI to a vchs-pckg…zip in the redirected temporary folder holding the written
      // bytes.
      Service[] services = registered(host);
      assertEquals(1, services.length);
      assertEquals("com.vmware.vcim", services[0].getProductId());
      assertEquals("1.0.1.0", services[0].version);
      URI location = services[0].endpoints[0].url;
      assertEquals("file", location.getScheme());
      assertEquals(dir.resolve("temp folder"), Paths.get(location).getParent());
      assertTrue(Paths.get(location).getFileName().toString().matches("vchs-pckg.*\\.zip"), location.toString());
      assertArrayEquals(packageBytes, Files.readAllBytes(Paths.get(location)));
      // The downloaded file is removed once checked.
      Files.delete(Paths.get(location));
   }

   @Test
   void installRefusesBadCredentialsAndNonAdministrators() throws Exception {
      Path packageFile = Files.write(dir.resolve("vchsplugin.zip"), new byte[] { 1 });
      WebClientHost host = host("", myVMware(packageFile, "1.0.1.0"));
      Session admin = new Session(host, ADMIN);

      // A wrong password still starts the install, so installer answers success; the failure shows
      // only later in status, with a non-empty message.
      assertEquals(SUCCESS, admin.json("/services/installer", CREDENTIALS.replace("secret", "wrong")).toString());
      assertEquals("{\"status\":\"uninstalled\",\"message\":\"code.invalid.credentials\"}",
            admin.statusWhen(s -> status(s).equals("uninstalled") && !s.get("message").getAsString().isEmpty()).toString());

      // An empty user name is refused at once, before anything starts.
      assertEquals("{\"status\":\"failure\",\"message\":\"code.invalid.credentials\"}",
            admin.json("/services/installer", CREDENTIALS.replace("user@example.com", "")).toString());
      // A non-administrator gets a key asking for the role or a new login.
      assertEquals("{\"status\":\"failure\",\"message\":\"code.ssoadmin.required.or.relogin\"}",
            new Session(host, "bob").json("/services/installer", CREDENTIALS).toString());
      // None of the three attempts registers anything.
      assertEquals(0, registered(host).length);
   }

   @Test
   void checkupdateAndStatusFollowTheVersionMyVMwareOffers() throws Exception {
      MyVMwareServer myVMware = myVMware(Files.write(dir.resolve("p.zip"), new byte[] { 1 }), "1.0.1.0");
      WebClientHost host = host(",com.vmware.vcim:1.0.1.0", myVMware);
      register(host, "1.0.1.0");
      Session session = new Session(host, "bob");

      assertEquals("{\"status\":false,\"message\":\"\"}", session.get("/services/checkupdate").toString());
      assertEquals("{\"status\":\"uptodate\",\"message\":\"code.uptodate.message\",\"version\":\"1.0.1.0\"}",
            session.get("/services/status").toString());

      // The running server's settings change in place, so its next lookup offers 1.0.2.0.
      myVMware.getSettings().setProperty("product.version", "1.0.2.0");
      assertEquals("{\"status\":true,\"message\":\"\"}", session.get("/services/checkupdate").toString());
      // Status from a fresh session reports both the running version and the offered one.
      JsonObject status = new Session(host, "carol").get("/services/status");
      assertEquals("update available", status(status));
      assertEquals("1.0.1.0", status.get("version").getAsString());
      assertEquals("1.0.2.0", status.get("newversion").getAsString());
   }

   @Test
   void upgradePlayRegistersTheLocalFileWithoutAskingMyVMware() throws Exception {
      // A file name with a space checks the encoding of the registered URI.
      Path file = Files.write(dir.resolve("play file.zip"), new byte[] { 1 });
      // no MyVMware URLs are set: asking it would fail the install
      WebClientHost host = host("", null, "vchs.upgrade.play", "true", "vchs.upgrade.play.version", "1.0.3.0",
            "vchs.upgrade.play.file", file.toString());
      Session admin = new Session(host, ADMIN);

      // statusWhen also stops on uninstalled with a message, so a failed install shows as a
      // mismatched status rather than a timeout.
      assertEquals(SUCCESS, admin.json("/services/installer", CREDENTIALS).toString());
      assertEquals("reqrestart", status(admin.statusWhen(s -> status(s).equals("reqrestart")
            || status(s).equals("uninstalled") && !s.get("message").getAsString().isEmpty())));
      Service[] services = registered(host);
      assertEquals(1, services.length);
      assertEquals("1.0.3.0", services[0].version);
      assertEquals(file.toUri(), Paths.get(services[0].endpoints[0].url).toUri());
   }
}
