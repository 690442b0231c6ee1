/*
 * Tracks one plugin install at a time for this server and reports its progress. processInstall
 * records the requesting session, reads the download URL and builds signing info from the caller's
 * SSO token and holder-of-key private key, then starts a background thread. That thread downloads
 * and registers the package and moves _currentState to REQUIRERESTART, or back to UNINSTALLED with
 * a message key. getState later reconciles that in-memory state with what the query and download
 * services report about registration, deployment and newer versions. The three volatile fields are
 * shared between request threads and the worker thread, and resetState clears all of them.
 */
package com.vmware.plugininstall.vchs.impl;

import com.vmware.plugininstall.CommonConstants;
import com.vmware.plugininstall.common.DownloadInfo;
import com.vmware.plugininstall.common.PostResponse;
import com.vmware.plugininstall.services.DownloadService;
import com.vmware.plugininstall.services.ExtensionConfig;
import com.vmware.plugininstall.services.ExtensionInfoProvider;
import com.vmware.plugininstall.services.Install;
import com.vmware.plugininstall.services.RegistrationService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of Install for vCHS
 */
public class VCHSInstall implements Install {

   /*
    * Logger
    */
   private static final Log _logger = LogFactory.getLog(VCHSInstall.class);

   /*
    * -1 => uninstalled. 0 => installing. 2 => installed successfully
    * (requires client admin to restart client, or restart webclient to
    * fully find newly installed vCHS plugin). 3 => installed.
    * 4 => update available.
    */
   private volatile int _currentState           = CommonConstants.UNINSTALLED;

   /*
    * client-id of session which issued last install request.
    */
   private volatile String _currentSessionId       = null;

   /*
    * Contains error messages from last install/update attempt.
    */
   private volatile String _lastInstallMessage     = null;

   /**
    * Stores the collaborators used by both the request thread and the install worker thread.
    */
   public VCHSInstall(UserSessionService userSessionService,
         SsoService ssoService, RegistrationService registrationService,
         ExtensionInfoProvider queryService, DownloadService downloadService,
         ExtensionConfig extensionConfig) {
      _userSessionService = userSessionService;
      _ssoService = ssoService;
      _lookupRegistrationService = registrationService;
      _queryService = queryService;
      _downloadService = downloadService;
      _extensionConfig = extensionConfig;
   }

   /**
    * Returns as soon as the worker thread is started, so the response flag is set to true here and
    * the real outcome is read later through getState, getErrorMessage and hasFailed. Because of
    * synchronized, overlapping install requests enter this method one at a time, but only while
    * each one starts its thread.
    */
   @Override
   public synchronized PostResponse processInstall(final String username,
         final String password) throws Exception {
      final PostResponse finalResponse = new PostResponse();
      finalResponse.response = true;

      /*
       * Remember the session which issued this install request.
       */
      _currentSessionId = _userSessionService.getUserSession().clientId;

      final String url = _extensionConfig.getDownloadUrl();

      // The token and key are read on the request thread and captured in the signing info that the
      // worker passes to registration.
      final SamlToken samlToken = VimSessionUtil.getSsoToken();
      final PrivateKey privateKey = _ssoService.getHokPrivateKey();
      final SignInfoImpl signInfoImpl = new SignInfoImpl(privateKey, samlToken);

      Thread th = new Thread(new Runnable() {
         @Override
         public void run() {

            try {
               /*
                * Started installing.
                */
               _currentState = CommonConstants.DOWNLOADING;
               // Clearing the key here makes hasFailed report false while this attempt is running.
               _lastInstallMessage = null;

               // The credentials only go to the download info lookup; the package is then fetched
               // from the URL it returns, and its version is passed on to registration.
               final DownloadInfo downloadInfo = _downloadService
                     .getDownloadInfo(_extensionConfig, username, password, url);
               final URI localPath = _downloadService.downloadPackage(_extensionConfig, downloadInfo.url, null);
               _lookupRegistrationService.register(_extensionConfig,
                     localPath, signInfoImpl, downloadInfo.version);

               /*
                * We successfully installed it.
                */
               _currentState = CommonConstants.REQUIRERESTART;

            } catch (final Exception ex) {
               // Any failure in the lookup, download or registration puts the state back to
               // uninstalled so that the client can offer to install again.
               _currentState = CommonConstants.UNINSTALLED;

               final String msg = ex.getMessage();
               // An exception without a message is logged and given the generic failed-install
               // key.
               if (msg == null) {
                  _logger.error(
                      _extensionConfig
                              .getPluginPackageId()
                              + " myVMware Download Service Error Code:"
                              + msg, ex);

                  _lastInstallMessage = "code.uninstalled.message.lastInsatllFailed";
                  return;
               }

               final String intmsg = msg.intern();
               // A message identical to the WSC_BIZ_001 constant gets the invalid-credentials key
               // instead of the generic one.
               if (intmsg == CommonConstants.WSC_BIZ_001) {
                  _logger.error(
                      _extensionConfig.getPluginPackageId()
                              + " myVMware Download Service Error Code:"
                              + intmsg, ex);

                  _lastInstallMessage = "code.invalid.credentials";
                  return;
               }

               _lastInstallMessage = "code.uninstalled.message.lastInsatllFailed";

               _logger.error(
                   _extensionConfig.getPluginPackageId()
                           + ": Processing Install Extension Failed.", ex);

               // These writes go into the response object that was returned when the thread was
               // started.
               finalResponse.response = false;
               finalResponse.message = "code.uninstalled.message.lastInsatllFailed";
            }
         }
      });

      th.start();

      return finalResponse;
   }

   @Override
   public void resetState() {
      // Clears the cached state, the owning session and the last message together, so the next
      // getState call starts from uninstalled.
      _currentState = CommonConstants.UNINSTALLED;
      _currentSessionId = null;
      _lastInstallMessage = null;
   }

   /**
    * The order of checks decides the state reported. An active download wins first, then a pending
    * restart but only for the session that installed, then registration, then update and
    * deployment checks. Example: session A finishes installing and session B polls; B skips
    * REQUIRERESTART, and if the extension is registered, deployed and not outdated, B becomes the
    * current session and UPTODATE is returned.
    */
   @Override
   public int getState() {
      try {
         final boolean isVCHSInstalled = _queryService
               .isRegistered(_extensionConfig);
         String currentSession = _userSessionService.getUserSession().clientId;

         // A failure message is shown only to the session that issued the install; another
         // session's poll drops it.
         if (_lastInstallMessage != null) {

            /*
             * If _lastInstallMessage inherited from different session, then
             * clear it.
             */
            if (!_currentSessionId.equals(currentSession)) {
               _lastInstallMessage = null;
            }
         }

         if (_currentState == CommonConstants.DOWNLOADING)
        return _currentState;

         /*
          * If this session installed vCHS successfully.
          */
         if (_currentState == CommonConstants.REQUIRERESTART) {
            if (_currentSessionId.equals(currentSession))
                  return _currentState;
         }

         // Not being registered overrides any cached state except an active download or a restart
         // pending for this session.
         if (!isVCHSInstalled) {
            _currentState = CommonConstants.UNINSTALLED;
            return _currentState;
         }
         boolean updateAvailable = _downloadService.isNewerVersionAvailable(
               _extensionConfig,
               _queryService.getLatestRegisteredVersion(_extensionConfig));
         boolean isVCHSDeployed = _queryService
               .isPluginDeployed(_extensionConfig);

         // A registered extension that is not deployed and has no update falls through and returns
         // the cached state unchanged.
         if (isVCHSInstalled && isVCHSDeployed && !updateAvailable) {
            _currentSessionId = currentSession;
            _currentState = CommonConstants.UPTODATE;
            return _currentState;
         }

         if (updateAvailable) {
            _currentState = CommonConstants.UPDATEAVAILABLE;
            return _currentState;
         }

      } catch (final URISyntaxException ex) {
         // Lookup failures are logged at debug level and leave the cached state as it was.
         _logger.debug(_extensionConfig.getPluginPackageId()
               + " Problem finding VCHS Installed or Not.");
      } catch (final Exception ex) {
         _logger.debug(_extensionConfig.getPluginPackageId()
             + " Problem finding VCHS Running or Not.");
      }

      return _currentState;
   }

   @Override
   public String getErrorMessage() {
      // Returns a localisation key, or null when no attempt has failed since the last clear.
      return _lastInstallMessage;
   }

   @Override
   public boolean hasFailed() {
       // Stays true until a new install starts, resetState runs, or getState drops the message for
       // a different session.
       return _lastInstallMessage != null;
   }

   /**
    * All six services are injected once through the constructor and never replaced.
    */
   @Autowired
   private final UserSessionService           _userSessionService;

   private final SsoService                   _ssoService;

   private final RegistrationService          _lookupRegistrationService;

   private final ExtensionInfoProvider        _queryService;

   private final DownloadService              _downloadService;

   private final ExtensionConfig              _extensionConfig;

}
