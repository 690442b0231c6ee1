package com.vmware.plugininstall.common;

import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to generate Hash value for given client input string using MD5
 * algorithm with secret key.
 * 
 */
public class AuthHashGenUtil {
	private static final Logger logger = LoggerFactory.getLogger(AuthHashGenUtil.class);
	
	/*
	 * Utility Method to convert each byte of given byte array into its
	 * equivalent HEX representation.
	 */
	private static void byte2hex(byte b, StringBuffer buf) {
        char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        int high = ((b & 0xf0) >> 4);
        int low = (b & 0x0f);
        buf.append(hexChars[high]);
        buf.append(hexChars[low]);
    }

	/**
	 * Utility Method to Convert given byte array into a string of character
	 * array equivalent to HEX representation.
	 * 
	 * @param block
	 * @return
	 */
	public static String toHexString(byte[] block) {
		StringBuffer buf = new StringBuffer();
		int len = block.length;
		for (int i = 0; i < len; i++) {
			byte2hex(block[i], buf);
		}
		return buf.toString();
	}

	/**
	 * 
	 * This method accepts plug-in module identifier and client unique
	 * identifier along with secret key. These values appended in a particular
	 * order and form simple string for which hash value is generated using MD5
	 * algorithm.
	 * 
	 * @param moduleUID
	 * @param clientUID
	 * @param secretKey
	 * @return
	 * @throws Exception
	 */
	public static String computeHash(String moduleUID, String clientUID, String secretKey) throws Exception {
		StringBuffer localSB = new StringBuffer();
		localSB.append(moduleUID);
		localSB.append(secretKey);
		localSB.append(clientUID);
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] resultBytes = md.digest(localSB.toString().getBytes());
		String finalHash = toHexString(resultBytes);
		return (null == finalHash) ? null : finalHash.toLowerCase();
	}

	/**
	 * 
	 * Utility method to check whether computed hash value and input hash string
	 * passed from client is equal or not.
	 * 
	 * @param computedHashString
	 * @param inputHashString
	 * @return
	 */
	public static boolean isHashEquals(String computedHashString, String inputHashString) {
		if (logger.isDebugEnabled()) {
			logger.debug("Computed Hash value and input encoded string values are equal........");
		}
		return computedHashString.equals(inputHashString);
	}

}
