/*
 * Stand-in for the vSphere Web Client, the host that loads the vCHS plug-in
 * (the Web Client can't be had here). It does the host's part and no more:
 * it reads a webclient.properties, creates the host's services (settings,
 * deployed plug-in packages, lookup registrations in memory, SSO, user
 * sessions) and serves the plug-in's own Spring context through Spring's
 * DispatcherServlet on embedded Jetty, on localhost, under
 * /vsphere-client/vchs/rest.
 *
 * Sign-in is not rebuilt: the user is the name of the request's HTTP Basic
 * authorization, with no password check, and stays signed in for the HTTP
 * session.
 *
 * Its own settings in webclient.properties: host.port (0: a free port),
 * host.sso.domain, host.sso.administrators (name@domain, comma separated),
 * host.deployed.packages (id:version, comma separated).
 */
package webclient;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.security.sso.SsoService;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class WebClientHost {

   private final Server server;

   private final ServerConnector connector;

   private final LookupService lookupService = new LookupService();

   public WebClientHost(Properties settings) throws Exception {
      String domain = settings.getProperty("host.sso.domain", "vsphere.local");
      Set<String> administrators = new HashSet<String>(list(settings.getProperty("host.sso.administrators")));
      List<PluginPackageInfo> packages = new ArrayList<PluginPackageInfo>();
      for (String deployed : list(settings.getProperty("host.deployed.packages"))) {
         String[] idAndVersion = deployed.split(":", 2);
         packages.add(new PluginPackageInfo(idAndVersion[0], idAndVersion[1]));
      }

      GenericApplicationContext hostContext = new GenericApplicationContext();
      ConfigurableListableBeanFactory beans = hostContext.getBeanFactory();
      beans.registerSingleton("configurationService", new ConfigurationService(settings));
      beans.registerSingleton("extensionService",
            new ExtensionService(packages.toArray(new PluginPackageInfo[0])));
      beans.registerSingleton("lookupService", lookupService);
      beans.registerSingleton("ssoService", new SsoService(domain, administrators));
      beans.registerSingleton("userSessionService", new UserSessionService());
      hostContext.refresh();

      XmlWebApplicationContext pluginContext = new XmlWebApplicationContext();
      pluginContext.setParent(hostContext);
      pluginContext.setConfigLocation("classpath:META-INF/spring/bundle-context.xml");

      ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
      handler.setContextPath("/vsphere-client/vchs");
      handler.addFilter(new FilterHolder(new SignIn(domain)), "/*", EnumSet.of(DispatcherType.REQUEST));
      handler.addServlet(new ServletHolder(new DispatcherServlet(pluginContext)), "/rest/*");

      server = new Server();
      connector = new ServerConnector(server);
      connector.setHost("localhost");
      connector.setPort(Integer.parseInt(settings.getProperty("host.port", "0")));
      server.addConnector(connector);
      server.setHandler(handler);
   }

   public void start() throws Exception {
      server.start();
   }

   public void stop() throws Exception {
      server.stop();
   }

   public int getPort() {
      return connector.getLocalPort();
   }

   public LookupService getLookupService() {
      return lookupService;
   }

   private static List<String> list(String value) {
      List<String> items = new ArrayList<String>();
      for (String item : (value == null ? "" : value).split(",")) {
         if (!item.trim().isEmpty()) {
            items.add(item.trim());
         }
      }
      return items;
   }

   /**
    * The SSO sign-in: the HTTP Basic name becomes the token of the session.
    */
   private static class SignIn implements Filter {

      private final String domain;

      SignIn(String domain) {
         this.domain = domain;
      }

      @Override
      public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
         String authorization = ((HttpServletRequest) request).getHeader("Authorization");
         if (authorization != null && authorization.startsWith("Basic ")) {
            String user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                  StandardCharsets.UTF_8).split(":", 2)[0];
            String[] nameAndDomain = user.contains("@") ? user.split("@", 2) : new String[] { user, domain };
            ((HttpServletRequest) request).getSession(true).setAttribute(VimSessionUtil.SSO_TOKEN,
                  new SamlToken(new PrincipalId(nameAndDomain[0], nameAndDomain[1])));
         }
         chain.doFilter(request, response);
      }

      @Override
      public void init(FilterConfig filterConfig) {
      }

      @Override
      public void destroy() {
      }
   }

   /**
    * Starts the host with the settings file that the first argument names
    * (stubs/webclient.properties by default) and serves until stopped.
    */
   public static void main(String[] args) throws Exception {
      Properties settings = new Properties();
      try (Reader in = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "stubs/webclient.properties"))) {
         settings.load(in);
      }
      WebClientHost host = new WebClientHost(settings);
      host.start();
      System.out.println("vSphere Web Client stand-in serving http://localhost:" + host.getPort()
            + "/vsphere-client/vchs/rest/services/test");
      host.server.join();
   }
}
