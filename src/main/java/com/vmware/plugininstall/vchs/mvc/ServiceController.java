/*
 * Declares the REST contract under /services for checking install permission, installing,
 * uninstalling, reporting status, detecting an old or newer version and answering a simple probe.
 * Every endpoint returns a plain String that is written straight into the response body. One
 * exception handler maps any Exception thrown by these endpoints to HTTP 500 with a string map as
 * the body.
 */
package com.vmware.plugininstall.vchs.mvc;

import java.util.Map;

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
public interface ServiceController {

    /**
     * Asks whether the current caller may install; the answer is returned as text, not as a
     * boolean.
     */
    @RequestMapping(value = "/checkpermission", method = RequestMethod.GET)
    public
    @ResponseBody
    String checkpermission() throws Exception;

    /**
     * The whole request body is bound as the host name string. The body is required, so Spring
     * rejects a POST with no body before this method runs.
     */
    @RequestMapping(value = "/installer", method = RequestMethod.POST)
    public
    @ResponseBody
    String install(@RequestBody String hostName) throws Exception;

    /**
     * The body is optional here, so globalState is null when the client posts nothing.
     */
    @RequestMapping(value="/uninstall", method=RequestMethod.POST)
    public
    @ResponseBody
    String uninstall(@RequestBody(required = false) String globalState)
            throws Exception;


    /**
     * Kept separate from /status; the two paths map to different methods.
     */
    @RequestMapping(value="/teststatus", method=RequestMethod.GET)
    public
    @ResponseBody
    String status() throws Exception;

    @RequestMapping(value="/status", method=RequestMethod.GET)
    public
    @ResponseBody
    String getStatus() throws Exception;


    @RequestMapping(value="/checkoldversion", method=RequestMethod.GET)
    public
    @ResponseBody
    String hasOldVcimVersion() throws Exception;

    @RequestMapping(value = "/checkupdate", method = RequestMethod.GET)
    public
    @ResponseBody
    String checkUpdate() throws Exception;

    @RequestMapping(value = "/test", method = RequestMethod.GET)
    public @ResponseBody
    String test() throws Exception;

    /**
     * Catches any Exception from this controller's handlers and answers 500 with a key/value body.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    public
    Map<String, String> handleDataAccessException(
            Exception exception
    );

}
