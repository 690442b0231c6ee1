package com.vmware.plugininstall.common;

/**
 * Where a package can be downloaded from, and its version
 */
public class DownloadInfo {
	public String url;

	public String version;
}
