// Stand-in for com.dropbox.client2.session.AppKeyPair of the Dropbox v1 Android SDK (not served).
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
