// Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox v1 Android SDK (not
// served; the v1 API is retired): compile-only surface for DropBoxLib. Sign-in goes through
// dropbox-core-sdk's Auth (DropboxHelper), so the v1 steps refuse to run.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
	private final AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		this(appKeyPair, type, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public void startAuthentication(Context context) {
		throw new UnsupportedOperationException("Dropbox API v1 is retired");
	}

	public boolean authenticationSuccessful() {
		throw new UnsupportedOperationException("Dropbox API v1 is retired");
	}

	public void finishAuthentication() {
		throw new UnsupportedOperationException("Dropbox API v1 is retired");
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
