/*
 * Exposes plugin install, uninstall, status and update checks as JSON strings for the client UI,
 * built with Gson. Install and uninstall first require the caller to be an SSO administrator
 * through the authorization service. After that check they delegate to the Install service and the
 * registration service. The status methods map the Install service's numeric state to a status
 * word, plus localisation message keys and version fields. The class keeps no mutable state of its
 * own: progress lives in the injected Install instance, and each response is a new JsonObject.
 */
package com.vmware.plugininstall.vchs.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.vmware.plugininstall.CommonConstants;
import com.vmware.plugininstall.common.PostResponse;
import com.vmware.plugininstall.services.AuthorizationService;
import com.vmware.plugininstall.services.DownloadService;
import com.vmware.plugininstall.services.ExtensionConfig;
import com.vmware.plugininstall.services.ExtensionInfoProvider;
import com.vmware.plugininstall.services.Install;
import com.vmware.plugininstall.services.RegistrationService;
import com.vmware.plugininstall.vchs.VCHSWebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of WebService for vCHS Extension
 */
public class VCHSWebServiceImpl implements VCHSWebService {

   /*
    * Logger
    */
   private static final Logger _logger = LoggerFactory
         .getLogger(VCHSWebServiceImpl.class);

   /**
    * Property names shared by the JSON responses built below.
    */
   private static final String STATUS = "status";
   private static final String MESSAGE = "message";
   private static final String LUMESSAGE = "lastupdateinstallmessage";
   private static final String INSTALLERMESSAGE = "installersavailable";
   private static final String VERSION = "version";
   private static final String NEWVERSION = "newversion";
   private static final String STATE = "currentstate";
   private static final String TYPE = "installtype";

   /**
    * Constructor
    *
    * @param authorizationService
    * @param queryService
    * @param downloadService
    * @param lookupRegistrationService
    * @param installerService
    * @param extensionConfig
    */
   public VCHSWebServiceImpl(AuthorizationService authorizationService,
         ExtensionInfoProvider queryService, DownloadService downloadService,
         RegistrationService lookupRegistrationService,
         Install installerService, ExtensionConfig extensionConfig) {
      _idService = authorizationService;
      _queryService = queryService;
      _downloadService = downloadService;
      _lookupRegistrationService = lookupRegistrationService;
      _installerService = installerService;
      _extensionConfig = extensionConfig;
   }

   /**
    * The current state string is included whether or not permission is granted; building it calls
    * getState, which queries registration and can update the installer's cached state.
    */
   @Override
   public String hasPermissionToInstall() {
      JsonObject retObj = new JsonObject();

      if (_idService.isSsoAdministrator(_extensionConfig)) {
         retObj.addProperty(STATUS, true);
         retObj.addProperty(MESSAGE, "");
         retObj.addProperty(STATE, getStatusAsString());
         return retObj.toString();
      } else {
         retObj.addProperty(STATUS, false);
         retObj.addProperty(MESSAGE, "code.ssoadmin.required");
         retObj.addProperty(STATE, getStatusAsString());
         return retObj.toString();
      }
   }

   /**
    * Expects a body such as {"vmwareUserName":"u","vmwarePassword":"p"}. Malformed JSON, a
    * non-object body or a missing key is only logged, which leaves the credentials null and leads
    * to an invalid-credentials failure.
    */
   @Override
   public String install(String extensionEntity) {
      PostResponse finalResponse;

      if (!_idService.isSsoAdministrator(_extensionConfig)) {
         return failure("code.ssoadmin.required.or.relogin");
      }

      String vmwareUserName = null;
      String vmwarePswd = null;

      JsonParser parser = new JsonParser();
      JsonElement jsonElement = null;
      JsonObject jsonObj = null;

      try {
         // A malformed body throws JsonSyntaxException and leaves jsonElement null.
         jsonElement = parser.parse(extensionEntity);
      } catch (JsonSyntaxException je) {
         _logger.warn(_extensionConfig.getPluginPackageId()
               + " Problem in JSON parsing:" + je);
      }

      try {

         // A body that parses but is not an object, or lacks a key, throws here, and the catch
         // below leaves the credentials null.
         if (jsonElement != null)
            jsonObj = jsonElement.getAsJsonObject();

         if (jsonObj != null) {
            vmwareUserName = jsonObj.get("vmwareUserName")
                  .getAsString();
            vmwarePswd = jsonObj.get("vmwarePassword")
                  .getAsString();
         }

      } catch (Exception e) {
         _logger.warn(_extensionConfig.getPluginPackageId()
               + " Problem in extracting JSON Values:" + e);
      }

      try {
         /*
          * Check if username and password were supplied.
          */
         if (vmwareUserName == null || vmwareUserName.isEmpty()) {
            // Both credentials are checked before processInstall is called, so the worker thread
            // never starts with a missing or empty value.
            return failure("code.invalid.credentials");
         }

         if (vmwarePswd == null || vmwarePswd.isEmpty()) {
            return failure("code.invalid.credentials");
         }

         // A true response here means only that the background install started; progress must be
         // polled through getStatus.
         finalResponse = _installerService.processInstall(vmwareUserName,
               vmwarePswd);

         if (finalResponse.response)
            return success();
         else
            return failure(finalResponse.message);

      } catch (Exception ex) {
         _logger.warn(
             _extensionConfig.getPluginPackageId()
                     + ": Installation Failed.", ex);
         // Any exception from processInstall itself maps to the generic failed-install key.
         return failure("code.uninstalled.message.lastInsatllFailed");
      }
   }

   /**
    * The installer state is reset only after unregister succeeds; if it throws, the cached state
    * is kept and the exception's message is returned as the failure message.
    */
   @Override
   public String uninstall() {
      try {
         if (!_idService.isSsoAdministrator(_extensionConfig)) {
            return failure("code.ssoadmin.required");
         }
         _lookupRegistrationService.unregister(_extensionConfig, null);
         _installerService.resetState();
      } catch (final Exception e) {
         _logger.debug(_extensionConfig.getPluginPackageId()
               + ": Unregister Extension Failed.", e);
         return failure(e.getMessage());
      }

      return success();
   }

   @Override
   public String status() {
      JsonObject retObj = new JsonObject();

      retObj.addProperty("status", "busy");
      retObj.addProperty("message", "Downloading...");
      return retObj.toString();
   }

   /**
    * Calls getState once and builds the matching response; getState may itself clear a message or
    * change the cached state.
    */
   @Override
   public String getStatus() {
      int state = _installerService.getState();

      switch (state) {
      case CommonConstants.UNINSTALLED:
         return uninstalled(_installerService.getErrorMessage());
      case CommonConstants.DOWNLOADING:
         return downloading();
      case CommonConstants.REQUIRERESTART:
         return restartRequired();
      case CommonConstants.UPTODATE:
         return uptodate();
      case CommonConstants.UPDATEAVAILABLE:
         return updateAvailable(_installerService.getErrorMessage());
      default:
         return unknown();
      }
   }

   /**
    * Uses the same status words as the STATUS values in getStatus responses, for embedding in
    * other responses.
    */
   public String getStatusAsString() {
      int state = _installerService.getState();

      switch (state) {
      case CommonConstants.UNINSTALLED:
         return "uninstalled";
      case CommonConstants.DOWNLOADING:
         return "downloading";
      case CommonConstants.REQUIRERESTART:
         return "reqrestart";
      case CommonConstants.UPTODATE:
         return "uptodate";
      case CommonConstants.UPDATEAVAILABLE:
         return "update available";
      default:
         return "unknown";
      }
   }

   /**
    * Reports true when the running version equals or contains the configured legacy version, for
    * example a running version of 5.5.1 with a legacy value of 5.5. A failed lookup leaves
    * runningVersion null and reports false.
    */
   @Override
   public String isProductLegacyVersionRunning() {
      String runningVersion = null;

      try {
         runningVersion = _queryService.getRunningVersion(_extensionConfig);

      } catch (Exception de) {
         _logger.warn(_extensionConfig.getPluginPackageId()
            + ": Could not find running VCIM version.");
      }

      JsonObject retObj = new JsonObject();

      if (runningVersion == null) {
         retObj.addProperty(STATUS, false);
         retObj.addProperty(MESSAGE, "");
         retObj.addProperty(STATE, getStatusAsString());
      } else if (runningVersion.equals(_extensionConfig.getLegacyVersion())
            || runningVersion.contains(_extensionConfig.getLegacyVersion())) {
         retObj.addProperty(STATUS, true);
         retObj.addProperty(MESSAGE, "");
         retObj.addProperty(STATE, getStatusAsString());
      } else {
         retObj.addProperty(STATUS, false);
         retObj.addProperty(MESSAGE, "");
         retObj.addProperty(STATE, getStatusAsString());
      }
      return retObj.toString();
   }

    @Override
    public String checkUpdate() {
       boolean isUpdate = _downloadService.isNewerVersionAvailable(_extensionConfig,
           _queryService.getLatestRegisteredVersion(_extensionConfig));

       JsonObject json = new JsonObject();
       if (isUpdate) {
          json.addProperty(STATUS, true);
          json.addProperty(MESSAGE, "");
       } else {
          json.addProperty(STATUS, false);
          json.addProperty(MESSAGE, "");
       }

       return json.toString();
    }

   /**
    * A null error message becomes an empty string, so the message property is always present.
    */
   private String uninstalled(String errorMessage) {
      JsonObject retObj = new JsonObject();

      retObj.addProperty(STATUS, "uninstalled");

      if (errorMessage != null)
         retObj.addProperty(MESSAGE, errorMessage);
      else
         retObj.addProperty(MESSAGE, "");

      return retObj.toString();
   }

   /**
    * The install type is updateinstall only when both a registered and a downloadable version are
    * known; a null registered version gives freshinstall.
    */
   private String restartRequired() {
      JsonObject retObj = new JsonObject();

      retObj.addProperty(STATUS, "reqrestart");
      retObj.addProperty(MESSAGE, "code.reqrestart.message");

      String regver = _queryService.getLatestRegisteredVersion(_extensionConfig);
      String downver = _downloadService.getLatestVersion(_extensionConfig);

      if (regver != null && downver != null)
            retObj.addProperty(TYPE, "updateinstall");
      else
            retObj.addProperty(TYPE, "freshinstall");

      return retObj.toString();
   }

   /**
    * Uses the same install-type rule as restartRequired, so the UI can label the download in
    * progress.
    */
   private String downloading() {
      JsonObject retObj = new JsonObject();

      retObj.addProperty(STATUS, "downloading");
      retObj.addProperty(MESSAGE, "code.downloading.message");

      String regver = _queryService.getLatestRegisteredVersion(_extensionConfig);
      String downver = _downloadService.getLatestVersion(_extensionConfig);

      if (regver != null && downver != null)
            retObj.addProperty(TYPE, "updateinstall");
      else
            retObj.addProperty(TYPE, "freshinstall");

      return retObj.toString();
   }

   /**
    * Reports the latest registered version as the installed one.
    */
   private String uptodate() {
      JsonObject retObj = new JsonObject();

      retObj.addProperty(STATUS, "uptodate");
      retObj.addProperty(MESSAGE, "code.uptodate.message");
      retObj.addProperty(VERSION,
            _queryService.getLatestRegisteredVersion(_extensionConfig));

      return retObj.toString();
   }

   /**
    * The installers-available flag is added only for a revision update and is otherwise absent,
    * not false. The last-update message carries the key from a failed attempt, or an empty string.
    */
   private String updateAvailable(final String errorMessage) {
      JsonObject retObj = new JsonObject();

      retObj.addProperty(STATUS, "update available");

      final String registeredVersion = _queryService.getLatestRegisteredVersion(_extensionConfig);

      if (_downloadService.isRevisionUpdate(_extensionConfig, registeredVersion))
            retObj.addProperty(INSTALLERMESSAGE, true);

      retObj.addProperty(MESSAGE,
            "code.updateavailable.message");
      retObj.addProperty(VERSION, _queryService.getLatestRegisteredVersion(_extensionConfig));
      retObj.addProperty(NEWVERSION, _downloadService.getLatestVersion(_extensionConfig));
      /*
       * If last install/update attempt failed.
       */
      if (errorMessage != null)
         retObj.addProperty(LUMESSAGE, errorMessage);
      else
         retObj.addProperty(LUMESSAGE, "");

      return retObj.toString();
   }

   private String unknown() {
      JsonObject retObj = new JsonObject();
      retObj.addProperty(STATUS, "unknown");
      retObj.addProperty(MESSAGE, "code.unknown.message");

      return retObj.toString();
   }

   /**
    * Success responses use the same status and message keys as failure, so the client can check
    * one property.
    */
   private String success() {
      JsonObject retObj = new JsonObject();

      retObj.addProperty(STATUS, "success");
      retObj.addProperty(MESSAGE, "success");
      return retObj.toString();
   }

   /**
    * The message is normally a localisation key for the client to resolve.
    */
   private String failure(final String message) {
      JsonObject retObj = new JsonObject();

      retObj.addProperty(STATUS, "failure");
      retObj.addProperty(MESSAGE, message);

      return retObj.toString();
   }

   /**
    * All six collaborators are set once through the constructor and shared by every request.
    */
   @Autowired
   private final AuthorizationService            _idService;

   private final ExtensionInfoProvider                _queryService;

   private final DownloadService                   _downloadService;

   private final RegistrationService            _lookupRegistrationService;

   private final Install             _installerService;

   private final ExtensionConfig                  _extensionConfig;

}
