// Stand-in for com.dropbox.client2.session.AccessTokenPair of the Dropbox v1 Android SDK (not served).
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
