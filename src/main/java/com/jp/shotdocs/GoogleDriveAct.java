/*
 * Holds a web-based sign-in screen and a signed-in screen that swap layouts with setContentView;
 * onCreate sets no layout itself. openLoginned shows the stored "email" preference and a button
 * that clears credentials and switches to openLogin. openLogin loads an auth URL in a WebView and
 * lets the callback URL through. RetrieveAccessTokenTask's onPostExecute switches back to the
 * signed-in screen, and isLogin decides both transitions.
 */
package com.jp.shotdocs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GoogleDriveAct extends FragmentActivity {
	private SharedPreferences mPrefs;
	public static final int ACT_RESULT_AUTHENTICATE = 1;
	private TextView mEdtEmail;
	private TextView mBtnLogin;

	private ProgressBar mProgress;
	private WebView mWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void openLoginned() {
		setContentView(R.layout.google_drive);
		mEdtEmail = (TextView) findViewById(R.id.editUserName);

		mBtnLogin = (TextView) findViewById(R.id.logout_cancel);

		mBtnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					clearCredentials();
					openLogin();
				}

			}
		});
		// Reads the "email" key from mPrefs, falling back to an empty string when it is missing.
		mEdtEmail.setText(mPrefs.getString("email", ""));
		mBtnLogin.setText(R.string.setting_canceled);
	}

	private boolean isLogin() {
		// Returns true unconditionally, so the button always clears credentials and switches to
		// the login page, and onPostExecute always opens the signed-in screen.
		return true;
	}

	private void performApiCall() {
	}

	private void openLogin() {
		setContentView(R.layout.google_web);
		String mAuthUrl = "";
		mProgress = (ProgressBar) findViewById(R.id.progBar);

		mWebview = (WebView) findViewById(R.id.googleWebview);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = true;
				if (url.startsWith("x-oauthflow://callback")) {
					ret = false;
				} else {
					view.loadUrl(url);
				}
				return ret;
			}
		});
		mWebview.loadUrl(mAuthUrl);

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Uri uri = intent.getData();
	}

	private void clearCredentials() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(GoogleDriveAct.this);
		final SharedPreferences.Editor editor = prefs.edit();
	}

	class CustomeWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Above 80 percent the spinner hides and the WebView shows; at 80 or below the spinner
			// stays visible.
			if (newProgress > 80) {
				mProgress.setVisibility(View.INVISIBLE);
				mWebview.setVisibility(View.VISIBLE);
			} else {
				mProgress.setVisibility(View.VISIBLE);
			}
		}
	}

	class RetrieveAccessTokenTask extends AsyncTask<Uri, Integer, Integer> {

		private Context context;
		private SharedPreferences prefs;

		final String TAG = getClass().getName();

		@Override
		protected Integer doInBackground(Uri... params) {
			final Uri uri = params[0];

			// Returns -1 in every case, so the result == 1 branch in onPostExecute does not call
			// performApiCall.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == 1) {
				performApiCall();
			}

			// Switching layouts through openLoginned also re-finds the views, so the setText calls
			// below act on the new screen.
			if (isLogin()) {
				openLoginned();
				mBtnLogin.setText(R.string.setting_canceled);
				mEdtEmail.setText(prefs.getString("email", ""));
			}

			super.onPostExecute(result);
		}
	}

}
