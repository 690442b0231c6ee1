/*
 * Talks to two remote XML services over HTTP through the configured proxy. An update lookup
 * service reports the newest available version, and a download URL service takes user credentials
 * plus a hash and returns a download URL and a compatible version. getLatestVersion feeds
 * isNewerVersionAvailable and isRevisionUpdate, which compare that version with the running one.
 * The URL from getDownloadInfo is then passed to downloadPackage, which streams it into a temp
 * file and returns a file URI. In upgrade-play mode no network call is made: the version comes
 * from configuration, getDownloadInfo returns empty info and downloadPackage returns null.
 */
package com.vmware.plugininstall.services.impl;

import com.vmware.plugininstall.common.AuthHashGenUtil;
import com.vmware.plugininstall.common.CommonHttpProxyClient;
import com.vmware.plugininstall.common.DownloadInfo;
import com.vmware.plugininstall.common.XMLUtils;
import com.vmware.plugininstall.services.DownloadService;
import com.vmware.plugininstall.services.ExtensionConfig;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.vim.commons.SslUtil;
import com.vmware.vise.vim.extension.VcExtensionUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URI;
import java.net.URLDecoder;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.SAXException;

/**
 * This is the implementation of the DownloadService.
 *
 * getDownloadInfo/isNewerVersionAvailable/downloadPackage
 * methods are part of the update workflow.
 */
public class MyVMwareDownloadServiceImpl implements DownloadService  {
   private static final Logger _logger =
      LoggerFactory.getLogger(RegistrationServiceImpl.class);

   @Autowired
   private final ConfigurationService _confgurationService;

   /**
    * The configuration service is the only state kept. Each network method asks it for the HTTP
    * proxy at call time, so the proxy is read per call rather than cached here.
    */
   public MyVMwareDownloadServiceImpl(ConfigurationService confgurationService) {
      this._confgurationService = confgurationService;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public DownloadInfo getDownloadInfo(ExtensionConfig extconfig, String userId,
      String password, String downloadUrlServiceUrl) throws Exception{

      // In upgrade-play mode the caller gets a non-null DownloadInfo whose url and version are
      // both null, so callers must check the fields, not the reference.
      DownloadInfo info = null;
      if (extconfig.useUpgradePlay()) {
         info = new DownloadInfo();
         info.url = null;
         info.version = null;
         return info;
      }

      String inputXML = null;

      String downloadURL = null;
      String compatibleVersion = null;
      String downloadURL_Decoded = null;

      info = new DownloadInfo();

      _logger.debug(extconfig.getPluginPackageId() + ":  Creating RestTemplate for: " + " User- "+
                userId + ", URL- " + downloadUrlServiceUrl.toString());

      String requestTemplate =
         "<DownloadUrlMessage xmlns="+"\""+"http://www.vmware.com/it/mw/DownloadUrlService"+"\">"+
         "   <sourceTool><SOURCETOOL></sourceTool>"+
         "  <userId><USERID></userId>"+
         "  <passwd><PASSWORD></passwd>"+
         "  <encodedString><ENCODEDSTRING></encodedString>"+
         "  <installedProductVersion><INSTALLEDPRODUCTVERSION></installedProductVersion>"+
         "   <installedProductName><INSTALLEDPRODUCTNAME></installedProductName>"+
         "   <compatibleProductName><COMPATIBLEPRODUCTNAME></compatibleProductName>"+
         "   <languageCode>en</languageCode>"+
         "</DownloadUrlMessage>";

      // Each placeholder occurs once in the template and is filled in order. userId and password
      // are escaped before the later placeholders are replaced, so a user id typed as "<PASSWORD>"
      // becomes "&lt;PASSWORD&gt;" and is not matched again. A null userId or password makes
      // String.replace throw NullPointerException.
      inputXML = requestTemplate.replace("<SOURCETOOL>", "ZIP");
      inputXML = inputXML.replace("<USERID>", escapeXml(userId));
      inputXML = inputXML.replace("<PASSWORD>", escapeXml(password));

      // The encoded string is a hash of the fixed source tool value "ZIP", the password and the
      // configured download key.
      String myvmdownloadAuthString = AuthHashGenUtil.computeHash("ZIP",password,
                                                 extconfig.getMyVMwareDownloadKey());
      inputXML = inputXML.replace("<ENCODEDSTRING>", myvmdownloadAuthString);

      inputXML = inputXML.replace("<INSTALLEDPRODUCTVERSION>",
                            extconfig.getDownloadURLInstalledProductVersion());

      inputXML = inputXML.replace("<INSTALLEDPRODUCTNAME>",
                            extconfig.getDownloadURLInstalledProductName());

      inputXML = inputXML.replace("<COMPATIBLEPRODUCTNAME>",
                            extconfig.getDownloadURLCompatibleProductName());

      String responseBody = null;

      // A failed POST is logged and rethrown unchanged, so the caller sees the original exception
      // type.
      Proxy httpProxy = VcExtensionUtil.getHttpProxy(_confgurationService);
      try {
         CommonHttpProxyClient httpProxyClient = new CommonHttpProxyClient();

         responseBody = httpProxyClient.executeMethod (downloadUrlServiceUrl,
                  null, null, httpProxy, inputXML);

      } catch (Exception exception) {
         _logger.error(extconfig.getPluginPackageId() +
               ": talking with myVMware download service failed", exception);
         throw exception;
      }

      _logger.debug("Got response from:" + extconfig.getDownloadUrl()
               + "\n" + responseBody);


      /*
       * This code is given here as an example for parsing purposes. It
       * should be commented/removed or enhanced as per the integrator's needs.
       * Relevant classes from XMLUtils are imported to help with the parsing.
       */
      try {
         // A reply lacking either downloadUrl or compatibleProductVersion becomes an Exception
         // whose message is the reply's responseCode. The generic catch below logs that exception
         // and rethrows it.
         if (responseBody != null) {
            downloadURL =
               XMLUtils.getValueOfTag(responseBody, "downloadUrl");
            compatibleVersion =
               XMLUtils.getValueOfTag(responseBody, "compatibleProductVersion");

            if ((downloadURL == null) || (compatibleVersion == null)) {
               String errorCode =
                  XMLUtils.getValueOfTag(responseBody, "responseCode");

               throw new Exception(errorCode);
            }
         }

         // Nulls reach this check only when the reply body itself was null, since a non-null body
         // lacking either tag has already thrown above.
         if ((downloadURL == null) || (compatibleVersion == null)) {
            _logger.error(extconfig.getPluginPackageId() +
                       ": could not get Download URL from myVMware download service ");
            throw new Exception("could not get Download URL from myVMware download service");
         }

         _logger.debug(extconfig.getPluginPackageId() + " Encoded Download URL is:"
                   + downloadURL);

         // The service returns the URL percent-encoded, so "a%2Fb%20c" decodes to "a/b c".
         // URLDecoder also turns '+' into a space.
         downloadURL_Decoded = URLDecoder.decode(downloadURL, "UTF-8");

         _logger.debug(extconfig.getPluginPackageId() + " Download URL is:"
                   + downloadURL_Decoded);
      } catch (UnsupportedEncodingException unsupportedEncodingException) {
         _logger.error(extconfig.getPluginPackageId() + ": URL decode failed",
                    unsupportedEncodingException);
         throw unsupportedEncodingException;
      } catch (ParserConfigurationException parseException) {
         _logger.error(extconfig.getPluginPackageId() +
                    ": parsing myVMware download service response failed",
                    parseException);
         throw parseException;
      } catch (SAXException saxException) {
         _logger.error(extconfig.getPluginPackageId() + ": Invalid myVMware download service response",
                    saxException);
         throw saxException;
      } catch (IOException ioException) {
         _logger.error(extconfig.getPluginPackageId() +
                    ": Problem with connection while contacting myVMware download service",
                    ioException);
         throw ioException;
      } catch (Exception exception) {
         _logger.error(extconfig.getPluginPackageId() +
                    ": Unknown problem contacting myVMware download service ", exception);
            throw exception;
      }
      info.url = downloadURL_Decoded;
      info.version = compatibleVersion;

      return info;
   }

   /**
    * Escapes XML special characters so a value can be placed inside an element.
    */
   private static String escapeXml(String value) {
      if (value == null) {
         return null;
      }
      // The ampersand must be replaced first, or the entities made by later steps would be escaped
      // again: "<" would end as "&amp;lt;" instead of "&lt;".
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public URI downloadPackage(ExtensionConfig extConfig, String url, String protocol) throws Exception {

      // No download is needed in this mode, because the registration service builds the location
      // from the configured upgrade-play file instead.
      if (extConfig.useUpgradePlay()) {
         return null;
      }

      File file = null;
      InputStream inputStream = null;
      URI uri = null;
      Proxy httpProxy = VcExtensionUtil.getHttpProxy(_confgurationService);

      try {
         // The package goes to a new, uniquely named file in the JVM temp directory, using the
         // configured prefix and suffix. The file is kept because the returned URI points at it.
         file = File.createTempFile(extConfig.getDownloadPackageFilePrefix(),
                                    extConfig.getDownloadPackageFileSuffix(),
                                     new File(System.getProperty("java.io.tmpdir")));
      } catch (IOException e) {
         _logger.error(extConfig.getPluginPackageId() + ": Creating Temp File Failed.", e);
         throw e;
      }

      try {
         // The client is limited to the caller's protocol. On an SSL handshake failure, and only
         // when a protocol was given, one retry is made with a client built with an extra TLSv1
         // argument. With a null or empty protocol the handshake exception is rethrown.
         // SSLHandshakeException is an IOException, so its catch has to come before the general
         // IOException catch.
         HttpClient httpClient = SslUtil.getHttpClient(new String[] { protocol });
         inputStream =
            httpClient.executeMethodResponseAsStream(url, null, null, httpProxy);
      } catch (SSLHandshakeException sslhsException) {
         if (!StringUtil.isNullOrEmpty(protocol)) {
            _logger.debug("SSL handshake exception is detected {"
                           + sslhsException.getMessage() + "}, "
                           + "trying explicitly using TLSv1 protocol.");
            String[] tlsv1Protocol = new String[] { "TLSv1" };
            HttpClient httpClient =
               SslUtil.getHttpClient(new String[] { protocol }, tlsv1Protocol);
            try {
               inputStream =
                  httpClient.executeMethodResponseAsStream(url,
                                                           null, null, httpProxy);
            } catch (IOException e) {
               _logger.error(extConfig.getPluginPackageId() +
                                 ": Retrying Downloading Package Failed.", e);
               throw e;
            }
         } else {
            throw sslhsException;
         }
      } catch (IOException e) {
         _logger.error(extConfig.getPluginPackageId() + ": Downloading Package Failed.", e);
         throw e;
      }
      try {
         // The finally block closes the stream whether writing succeeds or fails.
         FileUtil.writeFile(inputStream, file);
         String filePathAndName = file.getAbsolutePath();

         // create URI must start with file:/// on windows
         if (System.getProperty("os.name").contains("Windows")) {
            String modifiedFilePathAndName = filePathAndName.replace("\\", "/");
            uri = new URI("file", "", "/" + modifiedFilePathAndName, null, null);
         } else {
            uri = new URI("file", "", filePathAndName, null, null);
         }
         _logger.debug(extConfig.getPluginPackageId() + ": Registered file name:" + filePathAndName);
      } catch (IOException e1) {
         _logger.error(extConfig.getPluginPackageId() + ": Writing Zip File Failed.", e1);
         throw e1;
      } finally {
         if (inputStream != null)
            inputStream.close();
      }

      return uri;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isNewerVersionAvailable(ExtensionConfig extConfig, String currentRunningVersion) {

      // Any failure in getLatestVersion yields null, and a null running version does too, so this
      // returns false instead of throwing. For example, running 6.5.0 against available 6.5.1
      // gives a positive compareTo and returns true.
      String latestVersion = this.getLatestVersion(extConfig);
      if (latestVersion == null || (currentRunningVersion == null)) {
         return false;
      }

      Version runningVersion = new Version(currentRunningVersion);
      Version availableVersion = new Version(latestVersion);
      int versionDiff = availableVersion.compareTo(runningVersion);

      if ((versionDiff == 0) || (versionDiff < 0)) {
         return false;    //either installed version is higher, or equal
      } else if (versionDiff > 0) {
         return true;    //running version is lower than latest available version
      }

      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getLatestVersion(ExtensionConfig extConfig) {
      // The configured upgrade-play version is reported without a network call, so update checks
      // compare against it.
      if (extConfig.useUpgradePlay()) {
         return extConfig.getUpgradePlayVersion();
      }

      String myVMwareUpdateLookupServiceURL =
         extConfig.getMyVMwareUpdateCheckUrl();
      CommonHttpProxyClient httpProxyClient = null;
      String inputXML = null;

      // RequestId is fixed, and the timestamp, compatible version and last-sync fields are sent
      // empty. Only the base product version, base product name and compatible product name come
      // from configuration.
      String requestBody =
         "<ProductsLookupRequest xmlns="+"\""+"http://productlookup.generic.com/types"+"\">"+
         "   <RequestId>1001</RequestId>"+
         "   <RequestTimeStamp></RequestTimeStamp>"+
         "   <ProductVersion><PRODUCTVERSION></ProductVersion>"+
         "   <ProductName><PRODUCTNAME></ProductName>"+
         "   <CompatibleProductVersion></CompatibleProductVersion>"+
         "   <CompatibleProductName><COMPATIBLEPRODUCTNAME></CompatibleProductName>"+
         "   <LastSyncDate></LastSyncDate>"+
      "   </ProductsLookupRequest>";

      inputXML = requestBody.replace("<PRODUCTVERSION>",
                                       extConfig.getUpdateLookupBaseProductVersion());

      inputXML = inputXML.replace("<PRODUCTNAME>",
                                    extConfig.getUpdateLookupBaseProductName());

      inputXML = inputXML.replace("<COMPATIBLEPRODUCTNAME>",
                                     extConfig.getUpdateLookupCompatibleProductName());

      String responseBody = null;
      String latestVersion = null;

      Proxy httpProxy = VcExtensionUtil.getHttpProxy(_confgurationService);
      // Unlike getDownloadInfo, every failure here is logged and turned into a null return, so
      // callers treat an unreachable service as no update available.
      try {
         httpProxyClient = new CommonHttpProxyClient();

         responseBody = httpProxyClient.executeMethod (myVMwareUpdateLookupServiceURL,
               null, null, httpProxy, inputXML);

      } catch (Exception exception) {
         _logger.error(extConfig.getPluginPackageId() +
            ": talking with myVMware update lookup service failed", exception);
         return null;
      }

      _logger.debug("Got response from:" + extConfig.getMyVMwareUpdateCheckUrl()
               + "\n" + responseBody);

      /*
       * This code is given here as an example for parsing purposes. It
       * should be commented/removed or enhanced as per the integrator's needs.
       * Relevant classes from XMLUtils are imported to help with the parsing.
       */
      try {
         // The reply's version tag is taken as the latest version; when it is absent, the
         // ErrorCode tag is logged instead. A null body skips this block and null is returned.
         if (responseBody != null) {
            latestVersion =
               XMLUtils.getValueOfTag(responseBody, "version");

            if (latestVersion == null) {
              String errorCode =
                 XMLUtils.getValueOfTag(responseBody, "ErrorCode");

              _logger.error(extConfig.getPluginPackageId() + " got error code:" + errorCode
                  + " from myVMware update lookup service");
              return null;
            }
         }

         _logger.debug(extConfig.getPluginPackageId() + " available version is:"
                  + latestVersion);

      } catch (Exception exception) {
         _logger.error(extConfig.getPluginPackageId() +
                    ": problem contacting myVMware update lookup service or parsing the response ",
                    exception);
         return null;
      }

      return latestVersion;
   }

   /**
    * Only a higher revision within the same major and minor numbers counts. Running fields 1.2.3
    * against available 1.2.5 give true, while 1.3.0 gives false although it is newer.
    */
   @Override
   public boolean isRevisionUpdate(ExtensionConfig extConfig, String currentRunningVersion) {
      String latestVersion = this.getLatestVersion(extConfig);
      if ((latestVersion == null) || (currentRunningVersion == null)) {
         return false;
      }

      Version runningVersion = new Version(currentRunningVersion);
      Version availableVersion = new Version(latestVersion);

      if ((availableVersion.major == runningVersion.major) &&
            (availableVersion.minor == runningVersion.minor) &&
            (availableVersion.revision > runningVersion.revision)) {
         return true;
      } else {
         return false;
      }
   }
}
