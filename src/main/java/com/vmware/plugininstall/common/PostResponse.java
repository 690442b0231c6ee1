package com.vmware.plugininstall.common;

/**
 * Outcome of a request: whether it succeeded, and a message if it did not
 */
public class PostResponse {
	public boolean response;

	public String message;
}
