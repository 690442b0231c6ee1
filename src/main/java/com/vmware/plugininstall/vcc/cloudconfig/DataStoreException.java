/*
 * Checked exception for data store failures that carries a message and the exception that caused
 * it.
 */
package com.vmware.plugininstall.vcc.cloudconfig;

public class DataStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataStoreException(String message, Exception e) {
		super(message, e);
	}
}
