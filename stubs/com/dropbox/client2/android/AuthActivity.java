// Stand-in for com.dropbox.client2.android.AuthActivity of the Dropbox v1 Android SDK (not served):
// compile-only, the static result that WebViewDropBoxAct fills for DropBoxLib.finishAuth.
package com.dropbox.client2.android;

import android.content.Intent;

public class AuthActivity {
	public static Intent result;
}
