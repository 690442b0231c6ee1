/*
 * Serves the /services REST endpoints by forwarding each request to one VCHSWebService and
 * returning its String result as the response body. The /test endpoint returns a fixed string
 * without touching the service, so it can show that the web layer is reachable. Any exception that
 * escapes a handler goes to handleDataAccessException, which logs it at debug level and answers
 * HTTP 500 with a one-entry map holding the exception message.
 */
package com.vmware.plugininstall.vchs.mvc.impl;

import com.vmware.plugininstall.vchs.VCHSWebService;
import com.vmware.plugininstall.vchs.mvc.ServiceController;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/services")
/**
 * The Spring Controller for whole vCIM. All of this functions are exposed out
 * for REST Service.
 */
public class VCHSServiceController implements ServiceController {

    /**
     * Static logger shared by all instances; only the exception handler writes to it.
     */
    private static final Log _logger = LogFactory.getLog(VCHSServiceController.class);

    /**
     * The service that every endpoint except test() calls for its result.
     */
    @Autowired
    private final VCHSWebService _productInstallerWebService;

    /**
     * Lets the service be passed in directly rather than injected by the container.
     */
    public VCHSServiceController(VCHSWebService service) {
        _productInstallerWebService = service;
    }

    /**
     * Leaves the service null, so any endpoint that delegates throws NullPointerException, which
     * the exception handler turns into a 500.
     */
    public VCHSServiceController() {
        _productInstallerWebService = null;

    }

    @Override
    @RequestMapping(value = "/checkpermission", method = RequestMethod.GET)
    public
    @ResponseBody
    String checkpermission() throws Exception {
        return _productInstallerWebService.hasPermissionToInstall();
    }

    @Override
    @RequestMapping(value = "/installer", method = RequestMethod.POST)
    public
    @ResponseBody
    String install(@RequestBody String hostName) throws Exception {
        // The raw body is passed on unchanged; for example, a body of "host1" reaches the service
        // as "host1".
        return _productInstallerWebService.install(hostName);
    }

    @Override
    @RequestMapping(value="/uninstall", method=RequestMethod.POST)
    public
    @ResponseBody
    String uninstall(@RequestBody(required = false) String globalState)
            throws Exception {
        return _productInstallerWebService.uninstall();
    }


    @Override
    @RequestMapping(value="/teststatus", method=RequestMethod.GET)
    public
    @ResponseBody
    String status() throws Exception {
        // Serves /teststatus, whereas getStatus() below serves /status; each calls a different
        // service method.
        return _productInstallerWebService.status();
    }


    @Override
    @RequestMapping(value="/status", method=RequestMethod.GET)
    public
    @ResponseBody
    String getStatus() throws Exception {
        return _productInstallerWebService.getStatus();
    }

    @Override
    @RequestMapping(value="/checkoldversion", method=RequestMethod.GET)
    public
    @ResponseBody
    String hasOldVcimVersion() throws Exception {
        // Whether a legacy version is running comes back as the service's String answer, not a
        // boolean.
        return _productInstallerWebService.isProductLegacyVersionRunning();
    }

    @Override
    @RequestMapping(value = "/checkupdate", method = RequestMethod.GET)
    public
    @ResponseBody
    String checkUpdate() throws Exception {
        return _productInstallerWebService.checkUpdate();
    }


    @Override
    @RequestMapping(value = "/test", method = RequestMethod.GET)
    public @ResponseBody
    String test() throws Exception {
        // Fixed reply; it succeeds even when the service is null.
        return "I am working fine !!!";
    }
    @Override
    @ExceptionHandler(Exception.class)
    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    public
    @ResponseBody
    Map<String, String> handleDataAccessException(
            Exception exception
    ) {
        // Logged only at debug level, so the stack trace appears only when debug logging is on for
        // this class.
        _logger.debug("com.vmware.vcim: Product Plugin Installation Failure due to unknown error !!!", exception);

        // singletonMap builds an immutable one-entry map. An exception with message "denied"
        // yields {message=denied}, and a null message gives the key a null value.
        return Collections.singletonMap("message", exception.getMessage());

    }

}
