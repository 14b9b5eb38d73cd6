// Stand-in for com.dropbox.client2.session.Session of the Dropbox v1 Android SDK (not served):
// compile-only surface for DropBoxLib.
package com.dropbox.client2.session;

public interface Session {
	enum AccessType {
		APP_FOLDER
	}
}
