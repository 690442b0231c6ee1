/*
 * Stand-in for MyVMware (a vendor server that can't be had here): one small
 * HTTP server on localhost, with its own settings file, that answers the
 * vCHS plug-in's requests.
 *
 * POST /downloadurl     the download URL service: checks the account, its
 *                       password and the encodedString hash (MD5 of "ZIP",
 *                       the download key and the password, as the plug-in
 *                       computes it), and answers the
 *                       URL-encoded downloadUrl of the package on this server
 *                       with the compatibleProductVersion, or responseCode
 *                       WSC-BIZ-001 for bad credentials
 * POST /updatelookup    the update lookup: the version of the product asked
 *                       for, or an ErrorCode
 * /download/NAME        the package file
 *
 * Settings: port (0: a free port), download.key, accounts (user:password,
 * comma separated), product.name, product.version, product.file. They are
 * read at each request.
 */
package myvmware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.plugininstall.common.AuthHashGenUtil;
import com.vmware.plugininstall.common.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyVMwareServer {

   private static final String BAD_CREDENTIALS = "WSC-BIZ-001";

   private final Properties settings;

   private final HttpServer server;

   private final ExecutorService executor = Executors.newCachedThreadPool();

   public MyVMwareServer(Properties settings) throws IOException {
      this.settings = settings;
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
            Integer.parseInt(settings.getProperty("port", "0"))), 0);
      server.createContext("/downloadurl", exchange -> answer(exchange, () -> downloadUrl(request(exchange))));
      server.createContext("/updatelookup", exchange -> answer(exchange, () -> updateLookup(request(exchange))));
      server.createContext("/download/", this::download);
      server.setExecutor(executor);
   }

   public Properties getSettings() {
      return settings;
   }

   public void start() {
      server.start();
   }

   public void stop() {
      server.stop(0);
      executor.shutdownNow();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   private String downloadUrl(String request) throws Exception {
      String user = XMLUtils.getValueOfTag(request, "userId");
      String password = XMLUtils.getValueOfTag(request, "passwd");
      String expectedHash = AuthHashGenUtil.computeHash("ZIP", password, settings.getProperty("download.key"));
      if (user == null || password == null || !Arrays.asList(settings.getProperty("accounts", "").split(","))
            .contains(user + ":" + password) || !expectedHash.equals(XMLUtils.getValueOfTag(request, "encodedString"))) {
         return "<DownloadUrlResponse><responseCode>" + BAD_CREDENTIALS + "</responseCode></DownloadUrlResponse>";
      }
      if (!settings.getProperty("product.name").equals(XMLUtils.getValueOfTag(request, "compatibleProductName"))) {
         return "<DownloadUrlResponse><responseCode>unknown product</responseCode></DownloadUrlResponse>";
      }
      String url = "http://localhost:" + getPort() + "/download/" + packageFile().getFileName();
      return "<DownloadUrlResponse><downloadUrl>" + URLEncoder.encode(url, "UTF-8")
            + "</downloadUrl><compatibleProductVersion>" + settings.getProperty("product.version")
            + "</compatibleProductVersion></DownloadUrlResponse>";
   }

   private String updateLookup(String request) throws Exception {
      if (!settings.getProperty("product.name").equals(XMLUtils.getValueOfTag(request, "CompatibleProductName"))) {
         return "<ProductsLookupResponse><ErrorCode>unknown product</ErrorCode></ProductsLookupResponse>";
      }
      return "<ProductsLookupResponse><version>" + settings.getProperty("product.version")
            + "</version></ProductsLookupResponse>";
   }

   private void download(HttpExchange exchange) throws IOException {
      Path file = packageFile();
      if (!exchange.getRequestURI().getPath().equals("/download/" + file.getFileName())) {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
         return;
      }
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type", "application/zip");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   private Path packageFile() {
      return Paths.get(settings.getProperty("product.file"));
   }

   private static String request(HttpExchange exchange) throws IOException {
      try (InputStream in = exchange.getRequestBody()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private interface Answer {
      String get() throws Exception;
   }

   private static void answer(HttpExchange exchange, Answer answer) throws IOException {
      int status = 200;
      String body;
      try {
         body = answer.get();
      } catch (Exception e) {
         status = 500;
         body = "<Error>" + e + "</Error>";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   /**
    * Starts the server with the settings file that the first argument names
    * (stubs/myvmware.properties by default) and serves until stopped.
    */
   public static void main(String[] args) throws Exception {
      Properties settings = new Properties();
      try (Reader in = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "stubs/myvmware.properties"))) {
         settings.load(in);
      }
      MyVMwareServer server = new MyVMwareServer(settings);
      server.start();
      System.out.println("MyVMware stand-in serving http://localhost:" + server.getPort());
   }
}
