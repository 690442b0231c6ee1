/*
 * Holds the shared constants of the plug-in installer: property key names for extension
 * registration, fixed extension and protocol values, download-portal settings, numeric plug-in
 * states, error codes and two XML request templates. Every member is public static final, so
 * callers such as CommonHttpClient read them through the class name, and the Spring component
 * instance adds no state of its own. The templates carry upper-case tags such as <USERID> inside
 * their elements, and these tags are swapped for real values before a template is sent.
 */
package com.vmware.plugininstall;

import org.springframework.stereotype.Component;

@Component
public class CommonConstants {
	/*****************************************************
	 *********** Plug-in related Constants ***************
	 *****************************************************/

	public static final String EXTENSION_KEY = "EXTENSION_KEY";
	/**
	 * From EXTENSION_KEY through EXTENSION_THUMBPRINT, each value is spelled exactly like the
	 * constant's own name, so these hold key names rather than the extension's data.
	 */
	public static final String EXTENSION_DESCRIPTION_LABEL = "EXTENSION_DESCRIPTION_LABEL";
	public static final String EXTENSION_DESCRIPTION_SUMMARY = "EXTENSION_DESCRIPTION_SUMMARY";
	public static final String EXTENSION_CONFIGURATION_URI = "EXTENSION_CONFIGURATION_URI";

	public static final String EXTENSION_ADMIN_EMAIL = "EXTENSION_ADMIN_EMAIL";
	public static final String EXTENSION_VERSION = "EXTENSION_VERSION";
	public static final String EXTENSION_NAME = "EXTENSION_NAME";
	public static final String EXTENSION_URL = "EXTENSION_URL";
	public static final String EXTENSION_THUMBPRINT = "EXTENSION_THUMBPRINT";

	/**
	 * Unlike the keys above, these three are the values themselves; EXTENSION_SERVER_TYPE has the
	 * same text as HTTP_PROTOCOL.
	 */
	public static final String EXTENSION_TYPE = "vsphere-client-serenity";
	public static final String EXTENSION_COMPANY = "Example Vendor";
	public static final String EXTENSION_SERVER_TYPE = "http";
	
	//SSL support
	public static final String HTTPS_PROTOCOL = "https";

	//URL support
	public static final String HTTP_PROTOCOL = "http";
	public static final String URL_SEPARATOR = "://";
	
	// Port Number
	public static final int DEFAULT_HTTPS_PORT = 443; 
	/**
	 * CommonHttpClient registers the https scheme with DEFAULT_HTTPS_PORT, so an https URL that
	 * names no port connects on 443.
	 */
	public static final int DEFAULT_HTTP_PORT = 80;
	
	/*******************************************************
	 ************ Download portal Constants ****************
	 *******************************************************/

	// Plug-in zip file name
	public static final String PLUGIN_ZIP_FILE = "vchsplugin.zip";

	public static final String EULA = "eula";

	// properties to decide proxy server is required or not
	public static final String USEPROXY = "useProxy";

	// Download portal credentials
	public static final String MYVMWARE_USERNAME = "vmwareUserName";
	/**
	 * The values are property names under which the portal user name and password are stored, not
	 * the credentials themselves.
	 */
	public static final String MYVMWARE_PASSWORD = "vmwarePassword";

	/*****************************************
	 ************* Plug-in Status ************
	 ****************************************/
	public static final int UNINSTALLED = -1;
	/**
	 * States are plain ints compared by exact value; UNINSTALLED is the only negative one and
	 * ERROR sits far above the rest.
	 */
	public static final int DOWNLOADING = 0;
	public static final int REQUIRERESTART = 2;
	public static final int UPTODATE = 3;
	public static final int UPDATEAVAILABLE = 4;
	public static final int ERROR = 999;

	/*******************************************
	 ********* Other System Constants **********
	 ******************************************/

	public static final String CONTENT_TYPE = "text/xml";

	/**
	 * Constants used in the New Error Code Schema
	 */
	//Authorization related error codes
	public static final String SVC_AUTH_001 = "SVC_AUTH_001".intern();

	/**
	 * The JVM already interns string literals, so intern() returns the literal's own instance and
	 * these codes compare equal with == as well as with equals.
	 */
	public static final String SVC_AUTH_002 = "SVC_AUTH_002".intern();

	public static final String SVC_AUTH_003 = "SVC_AUTH_003".intern();

	public static final String SVC_AUTH_004 = "SVC_AUTH_004".intern();

	//Business logic related error codes
	public static final String SVC_BIZ_001 = "SVC_BIZ_001".intern();
	public static final String SVC_BIZ_002 = "SVC_BIZ_002".intern();
	public static final String SVC_BIZ_003 = "SVC_BIZ_003".intern();
	public static final String SVC_BIZ_004 = "SVC_BIZ_004".intern();
	public static final String SVC_BIZ_005 = "SVC_BIZ_005".intern();
	
	
	//System related error codes
	public static final String SVC_SYS_001 = "SVC_SYS_001".intern();
	public static final String SVC_SYS_002 = "SVC_SYS_002".intern();
	public static final String SVC_SYS_003 = "SVC_SYS_003".intern();
	public static final String SVC_SYS_005 = "SVC_SYS_005".intern();
	public static final String SVC_SYS_006 = "SVC_SYS_006".intern();
	public static final String SVC_SYS_007 = "SVC_SYS_007".intern();
	
	//Repository Related error codes
	public static final String SVC_REPO_001 = "SVC_REPO_001".intern();
	public static final String SVC_REPO_002 = "SVC_REPO_002".intern();
	public static final String SVC_REPO_003 = "SVC_REPO_003".intern();
	public static final String SVC_REPO_004 = "SVC_REPO_004".intern();
	/**
	 * WSC_BIZ_001 below differs from the other codes: its value uses hyphens, "WSC-BIZ-001",
	 * although its name uses underscores.
	 */
	public static final String SVC_REPO_005 = "SVC_REPO_005".intern();

	//Other Connectivity related error Codes
	public static final String WSC_BIZ_001 = "WSC-BIZ-001".intern();

	
	//Request payload templates; the upper-case tags are placeholders
	public static final String XML_DOWNLOAD_URL_REQUEST_PAYLOAD = 
		    "<DownloadUrlMessage xmlns=\"http://www.vendor.example/it/mw/DownloadUrlService\">"
		    +"   <sourceTool><SOURCETOOL></sourceTool>"
		    + "  <userId><USERID></userId>"
		    + "  <passwd><PASSWORD></passwd>"
		    + "  <encodedString><ENCODEDSTRING></encodedString>"
		    + "  <installedProductVersion><INSTALLEDPRODUCTVERSION></installedProductVersion> "  
		    + "  <installedProductName><INSTALLEDPRODUCTNAME></installedProductName> "  
		    + "  <compatibleProductName><COMPATIBLEPRODUCTNAME></compatibleProductName> "  
		    + "  <languageCode>en</languageCode>"    
		    + "</DownloadUrlMessage>";
	
	/**
	 * Only the tags PRODUCTVERSION, PRODUCTNAME and COMPATIBLEPRODUCTNAME are placeholders;
	 * RequestId is fixed in the text and the timestamp, compatible-version and last-sync elements
	 * go out empty, just as the download template above always sends languageCode en.
	 */
	public static final String XML_UPDATE_CHECK_REQUEST_PAYLOAD = 
			"<ProductsLookupRequest xmlns=\"http://productlookup.generic.com/types\">"
			+ "   <RequestId>1001</RequestId>"
			+ "   <RequestTimeStamp></RequestTimeStamp>"
			+ "   <ProductVersion><PRODUCTVERSION></ProductVersion>"
			+ "   <ProductName><PRODUCTNAME></ProductName>"  
			+ "   <CompatibleProductVersion></CompatibleProductVersion>"  
			+ "   <CompatibleProductName><COMPATIBLEPRODUCTNAME></CompatibleProductName>"
			+ "   <LastSyncDate></LastSyncDate>"  
			+ "   </ProductsLookupRequest>";
	
	
}
