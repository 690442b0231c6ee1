/*
 * Runs the common package's HTTP clients against a server on the loopback interface that echoes
 * each request's method, Content-Type, Cookie header and body, then checks the URL and user-id
 * helpers, the auth hash and XMLUtils. The server starts once for the class and every answer sets
 * the same session cookie, so within a test the order of calls decides which cookie a request
 * carries.
 */
package com.vmware.plugininstall.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * The library calls of the common package: HTTP clients against a server on
 * localhost, URL and subject helpers, the auth hash and the XML reader.
 */
class CommonLibraryTest {

   private static HttpServer server;

   private static String url;

   /**
    * Answers "METHOD content-type cookie|body", sets a session cookie; 404
    * under /missing.
    */
   @BeforeAll
   static void startServer() throws Exception {
      // Port 0 lets the system pick a free port, read back at the end of setup; backlog 0 takes
      // the system default.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
         String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         // getFirst gives null for an absent header and concatenation writes it as the text null,
         // so a bare GET echoes as GET null null| .
         byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
               + " " + exchange.getRequestHeaders().getFirst("Cookie") + "|" + body).getBytes(StandardCharsets.UTF_8);
         // Every answer, 404s included, sets this cookie, and its Path attribute shows which
         // clients keep only the name=value part.
         exchange.getResponseHeaders().add("Set-Cookie", "SESSION=s1; Path=/");
         // The status depends on the path alone, so /missing still carries the echoed body, with
         // its length declared exactly.
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
         }
      });
      server.start();
      url = "http://localhost:" + server.getAddress().getPort();
   }

   @AfterAll
   static void stopServer() {
      server.stop(0);
   }

   @Test
   void proxyClientPostsXmlGetsAndKeepsTheSessionCookie() throws Exception {
      CommonHttpProxyClient client = new CommonHttpProxyClient();
      assertFalse(client.isSessionInitiated());

      // A body makes this a POST with CommonConstants.CONTENT_TYPE, expected to be text/xml, and
      // no cookie yet; ConnectionManager then keeps Set-Cookie only up to its first semicolon, so
      // SESSION=s1; Path=/ becomes SESSION=s1.
      assertEquals("POST text/xml null|<a>1</a>", client.executeMethod(url + "/post", null, null, null, "<a>1</a>"));
      assertEquals(200, client.getStatusCode());
      assertEquals("SESSION=s1", client.getCookie());
      assertTrue(client.isSessionInitiated());

      // No body and no parameters gives a GET, now carrying the kept cookie.
      assertEquals("GET null SESSION=s1|", client.executeMethod(url + "/get", null, null));
      // Parameters without a body give a form POST; URLEncoder writes the space in b c as +,
      // giving a=b+c.
      assertEquals("POST application/x-www-form-urlencoded SESSION=s1|a=b+c",
            new String(client.executeMethodResponseAsBytes(url + "/form", Map.of("a", "b c"), null)));
      try (InputStream in = client.executeMethodResponseAsStream(url + "/stream", null, null, null)) {
         assertEquals("GET null SESSION=s1|", new String(in.readAllBytes()));
      }

      // On 404 the body is read from the error stream, so the echo is still returned and the
      // status is read separately.
      assertEquals("GET null SESSION=s1|", client.executeMethod(url + "/missing", null, null));
      assertEquals(404, client.getStatusCode());
      // Nothing listens on port 0, and the client is expected to surface the failure as a
      // RuntimeException.
      assertThrows(RuntimeException.class, () -> client.executeMethod("http://localhost:0/", null, null));
   }

   @Test
   void httpClientPostsAndAnswersAsStringBytesAndStream() throws Exception {
      CommonHttpClient client = new CommonHttpClient();

      // This client is expected to add a UTF-8 charset to the XML content type.
      assertEquals("POST text/xml; charset=UTF-8 null|<p/>", client.executeMethod(url + "/post", null, null, "<p/>"));
      assertEquals(200, client.getStatusCode());
      // This client is expected to send the cookie back in versioned form with $Version and $Path,
      // and to POST even without a body.
      String cookie = "$Version=0; SESSION=s1; $Path=/";
      assertEquals("POST null " + cookie + "|", new String(client.executeMethodResponseAsBytes(url + "/bytes", null, null)));
      try (InputStream in = client.executeMethodResponseAsStream(url + "/stream", null, null, null)) {
         assertEquals("POST null " + cookie + "|", new String(in.readAllBytes()));
      }
   }

   @Test
   void commonUtilsBaseUrlPortAndSubject() throws Exception {
      // The default port 443 is dropped while 8080 is kept, path and query are cut, and a URL
      // without a scheme is expected to become https.
      assertEquals("https://vc.example", CommonUtils.getBaseUrlString("https://vc.example:443/vsphere-client"));
      assertEquals("http://vc.example:8080", CommonUtils.getBaseUrlString("http://vc.example:8080/a?b=c"));
      assertEquals("https://vc.example", CommonUtils.getBaseUrlString("vc.example/vsphere-client"));
      // Without an explicit port the scheme's default is expected: 80 for http, 443 for https.
      assertEquals(80, CommonUtils.getPort("http://vc.example/"));
      assertEquals(443, CommonUtils.getPort("https://vc.example/"));
      assertEquals(9443, CommonUtils.getPort("https://vc.example:9443/"));

      // The user name and the client id are the parts before and after #.
      assertEquals("alice", CommonUtils.getUserName("alice#client-7"));
      assertEquals("client-7", CommonUtils.getClientId("alice#client-7"));
   }

   @Test
   void authHashIsTheMd5OfModuleKeyAndClient() throws Exception {
      // Pins the digest for one fixed set of three inputs, so any change in how they are combined
      // fails here.
      assertEquals("bd492f8962652af496a452f9576e798f", AuthHashGenUtil.computeHash("ZIP", "secret", "local-download-key"));
      assertTrue(AuthHashGenUtil.isHashEquals("bd82", "bd82"));
   }

   @Test
   void xmlUtilsReadsTheFirstTagInAnyNamespace() throws Exception {
      // The default namespace urn:x puts both elements in a namespace; the * wildcard still
      // matches them and only the first match's text is returned, so 9 is never read.
      String xml = "<r xmlns=\"urn:x\"><version>1.0.2</version><version>9</version></r>";
      assertEquals("1.0.2", XMLUtils.getValueOfTag(xml, "version"));
      // A tag that does not occur gives null rather than an exception.
      assertNull(XMLUtils.getValueOfTag(xml, "ErrorCode"));
      // The disallow-doctype-decl feature refuses any DOCTYPE, so even an empty internal subset
      // fails with SAXException.
      assertThrows(SAXException.class, () -> XMLUtils.getValueOfTag("<!DOCTYPE r []><r/>", "r"));
   }
}
