package com.jp.shotdocs.utils;

/**
 * Holds the application key that will be used to access the cloud servers.
 */
public class ClientCredentials {

	/**
	 * A compile-time constant, so classes compiled against it inline this value.
	 */
	final static public String KEY = "YOUR_API_KEY";

	/**
	 * Credentials check; currently performs no validation.
	 */
	public static void errorIfNotSpecified() {
	}
}
