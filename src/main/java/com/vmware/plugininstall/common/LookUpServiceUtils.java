package com.vmware.plugininstall.common;

import com.vmware.plugininstall.CommonConstants;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vise.vim.lookup.LookupService;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Queries of the lookup service
 */
public class LookUpServiceUtils {

	/**
	 * @return the services registered with the lookup service under the
	 *         type of Web Client plug-ins (vsphere-client-serenity)
	 */
	public static Service[] findSerinityTypeServices(LookupService lookupService)
			throws URISyntaxException {
		return lookupService.find(new URI(CommonConstants.EXTENSION_TYPE));
	}
}
