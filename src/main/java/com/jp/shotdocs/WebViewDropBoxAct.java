/*
 * Runs Dropbox login or logout inside a WebView, chosen by the "flg" extra. In login mode it loads
 * the given "url", and a progress listener and MyWebViewClient drive the spinner and
 * mFlagCheckKeyBack. When a page whose URL starts with "db" finishes, its OAuth query parameters
 * go into AuthActivity.result, and a background thread finishes authentication and stores the user
 * name. In logout mode it shows the stored name, and the button loads the Dropbox logout page,
 * then unlinks the account and clears the name. Both paths end by broadcasting ACTION_CHANGE_MAIN
 * with BACK set to SettingAct, which the static mIsCancel suppresses once the activity is
 * destroyed.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;
import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.DropBoxLib;
import com.jp.shotdocs.libs.DropboxHelper;
import com.quaravan.showlog.LogUtils;

/**
 * Dropbox login and logout by WebView. <br>
 */
public class WebViewDropBoxAct extends Activity{
	public static Intent lastResult;
	public static final String KEY_URL = "url";
	
	/**
	 * Use activity in this class.<br>
	 */
	final Activity activity = this;
	
	/**
	 * Progress bar<br>
	 */
	private ProgressBar mProgressBar;
	
	/**
	 * Mark login.<br>.
	 * true  -> logined<br>.
	 * false -> nologin<br>
	 */
	private boolean mAuthorized;
	
	/**
	 * Mark redirect to the "db" scheme.<br>
	 */
	private boolean mRedirectScheme;
	
	/**
	 * Progress dialog.<br>
	 */
	private ProgressDialog mProcessDialog;
	
	/**
	 * Flag check key back.<br>
	 */
	private int mFlagCheckKeyBack;
	
	/**
	 * Dropbox LOG_OUT.<br>
	 */
	private static String LOG_OUT = "https://www.dropbox.com/logout";
	
	// value  Can back screen
	/**
	 * can back.<br>
	 */
	private int CAN_BACK = 1;
	
	/**
	 * Can't back.<br>
	 */
	private int CAN_NOT_BACK = 0;
	
	/**
	 * Set when the activity is destroyed.<br>
	 */
	private static boolean mIsCancel = false;
	
	/**
	 * name activity to write log
	 */
	private static String TAG = "WebViewDropBoxAct";
	
	// webview dropbox
	private WebView webView;
	private LinearLayout lnlWeb;
	
	// logout dropbox
	private LinearLayout lnlLogout;
	private RelativeLayout mBtnLogout;
	private TextView textView;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set title bar, title content, webView.<br>
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_webview);
		webView = (WebView) findViewById(R.id.webview_dropbox);

		// Form data is cleared, and the WebView is told not to save passwords or form data, so
		// what the user types on the login page is not kept by the WebView.
		webView.clearFormData();
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		
		lnlWeb = (LinearLayout) findViewById(R.id.dropbox_webview);
		
		// views in dropbox logout layout
		lnlLogout = (LinearLayout) findViewById(R.id.dropbox_include_logout);
		textView = (TextView) findViewById(R.id.dropbox_logout_username);
		
		
		mProgressBar = (ProgressBar) findViewById(R.id.progBar);
		mProgressBar.setVisibility(View.VISIBLE);
		
		// url
		final Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras. "flg" true, as sent by SettingAct for a linked
		// account, selects the logout view, and "url" is only loaded in login mode.
		boolean flgLogout = bundle.getBoolean("flg", false);		
		String mUrl = bundle.getString("url");
		
		LogUtils.d(activity, TAG, mUrl);
		
		// Static, so it is reset here after a previous instance's onDestroy left it true.
		mIsCancel = false;
		
		if (!flgLogout){
			lnlLogout.setVisibility(View.GONE);
			lnlWeb.setVisibility(View.VISIBLE);
			// Progress above 80 counts as loaded: the spinner hides, the page shows and back is
			// allowed. A "db" redirect seen earlier overrides this, keeping the page hidden, the
			// spinner up and back blocked. setProgress uses the Activity range 0 to 10000, so
			// progress 85 becomes 8500.
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					WebViewDropBoxAct.this.setTitle("Loading...");
					WebViewDropBoxAct.this.setProgress(progress * 100);
					
					if (progress > 80) {
						// Hide progressbar
						mProgressBar.setVisibility(View.INVISIBLE);
						if (!mAuthorized) {
							// show web view
							webView.setVisibility(View.VISIBLE);
							
							mFlagCheckKeyBack = CAN_BACK;
						} else {//authorized
							// hide webview
							webView.setVisibility(View.INVISIBLE);
						}
						
						if (mRedirectScheme) {
							// hide webview
							webView.setVisibility(View.INVISIBLE);
							
							mFlagCheckKeyBack = CAN_NOT_BACK;
							mProgressBar.setVisibility(View.VISIBLE);
						}
					} else {
						// show progressbar
						mFlagCheckKeyBack = CAN_NOT_BACK;
						mProgressBar.setVisibility(View.VISIBLE);
						
					}
				}
			});
			
			// JavaScript is enabled only in login mode, together with the client that watches for
			// the "db" redirect.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new MyWebViewClient());
			
			mAuthorized = false;
			webView.loadUrl(mUrl);
			webView.requestFocus();
			
		}else{
			textView.setText(DropBoxLib.getUserNameDropbox(WebViewDropBoxAct.this));
			mFlagCheckKeyBack = CAN_BACK;
			lnlLogout.setVisibility(View.VISIBLE);
			lnlWeb.setVisibility(View.GONE);
		}
		
		// The listener is set in both modes, but the button lives in the logout layout, which
		// login mode hides.
		mBtnLogout = (RelativeLayout) findViewById(R.id.dropbox_logout_cancel);
		mBtnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back in MainAct is blocked and the button disabled while the logout page loads;
				// back is released again only from onPageFinished below.
				MainAct.mCanBackPress = false;
				mBtnLogout.setEnabled(false);
				webView.loadUrl(LOG_OUT);
				webView.setVisibility(View.GONE);
				final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progBarLogout);
				progressBar.setVisibility(View.VISIBLE);
				// This client replaces any earlier one, so the "db" handling of MyWebViewClient no
				// longer applies. When the logout page finishes, the account is unlinked and
				// "namedropbox" is removed. Unless the activity is already destroyed, SettingAct
				// is then requested through the BACK extra.
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						MainAct.mCanBackPress = true;
						super.onPageFinished(view, url);
						// clear
						DropboxHelper.getInstance(WebViewDropBoxAct.this).unlinkAccount();
						
						/* Save preferences */
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WebViewDropBoxAct.this);

						SharedPreferences.Editor editor = preferences.edit();
						editor.remove("namedropbox");
						editor.commit();
						
						if (!mIsCancel){
							final Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
							intent.putExtra("BACK", "SettingAct");

							sendBroadcast(intent);
							LogUtils.d(activity, TAG, "Logout");
						}
					}
				});
				
			}
		});
		
	} // end onCreate
	@Override
	protected void onDestroy() {
		// Because the flag is static, it silences the auth handler and the logout callback once
		// this screen is torn down; stopLoading halts any page still in flight.
		mIsCancel = true;
		if (webView != null){
			webView.stopLoading();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// mFlagCheckKeyBack starts at 0, which is CAN_NOT_BACK. The logout view allows back at
		// once; the web view ignores it until a page passes 80 or a non-"db" link is followed.
		if (mFlagCheckKeyBack == CAN_BACK) {
			// Only reached when back is allowed; the broadcast carries WebViewDropBoxAct false
			// before the default back handling finishes the activity.
			final Intent intentBc = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			intentBc.putExtra("WebViewDropBoxAct", false);
			sendBroadcast(intentBc);
			super.onBackPressed();
		}
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Every link is loaded in this same view, and true is returned so the WebView does not
		 * pass it to another app. A URL starting with "db" marks the redirect and blocks back; any
		 * other link allows back.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.substring(0, 2).equals("db")) {
				mRedirectScheme = true;
				mProgressBar.setVisibility(View.VISIBLE);

				mFlagCheckKeyBack = CAN_NOT_BACK;

				LogUtils.d(getApplicationContext(), "LoanNT", "process bar 1");
			} else {
				mProgressBar.setVisibility(View.VISIBLE);

				mFlagCheckKeyBack = CAN_BACK;

				LogUtils.d(getApplicationContext(), "LoanNT", "process bar 2");
			}

			view.loadUrl(url);

			return true;
		} // end shouldOverrideUrlLoading

		/**
		 * Held on the client instance, so values from an earlier "db" page stay until the next one
		 * overwrites them.
		 */
		String token = null;
		String secret = null;
		String uid = null;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			final String textDB = url.substring(0, 2);
			LogUtils.d(activity, TAG, url);

			// Only a URL starting with "db" is treated as the login result.
			if (textDB.equals("db")) {
				final Uri uri = Uri.parse(url);
				// getQueryParameter throws UnsupportedOperationException for a non-hierarchical
				// URI; that case is logged, and the fields keep their earlier values.
				try{
					token = uri.getQueryParameter("oauth_token");
					secret = uri.getQueryParameter("oauth_token_secret");
					uid = uri.getQueryParameter("uid");
					
					LogUtils.d(activity, TAG, "uid=" + uid);
				}catch (UnsupportedOperationException e) {
					LogUtils.d(activity, TAG, "error login" + e.toString());
				}
				
				// AuthActivity.result is replaced before the check. A result lacking any of the
				// three parameters leaves it an empty intent and returns without starting the
				// thread, while a query of ?oauth_token=a&oauth_token_secret=b&uid=7 fills all
				// three extras.
				AuthActivity.result = new Intent();

				if (token != null && !token.equals("") && secret != null
						&& !secret.equals("") && uid != null
						&& !uid.equals("")) {
					AuthActivity.result.putExtra("ACCESS_TOKEN", token);
					AuthActivity.result.putExtra("ACCESS_SECRET", secret);
					AuthActivity.result.putExtra("UID", uid);

					LogUtils.d(activity, TAG,
							"AuthActivity.result=" + AuthActivity.result.toString());
				} else {
					return;
				}

				// finishAuth runs off the UI thread on the static SettingAct.dropBoxLib. A
				// non-null user name is stored under "namedropbox", which the logout view reads
				// through DropBoxLib. Success and failure each post a message, and the activity
				// finishes either way.
				final Thread mThreadAuth = new Thread(new Runnable() {

					@Override
					public void run() {
						String username = SettingAct.dropBoxLib.finishAuth();
						LogUtils.d(activity, TAG, "username=" + username);
						if (username != null) {
							/* Save preferences */
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WebViewDropBoxAct.this);

							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("namedropbox", username);
							editor.commit();

							final Message message = new Message();
							message.obj = "Valid";
							authResultHandler.sendMessage(message);

							
						}  else {

							final Message message = new Message();
							message.obj = "Fail";
							authResultHandler.sendMessage(message);
							
						}
						
						WebViewDropBoxAct.this.finish();
					}
				});
				mThreadAuth.start();

			}

		} // end onPageFinished

	} // end MyWebViewClient

	
	/**
	 * Create Handler for Thread.
	 */
	Handler authResultHandler = new Handler() {

		// Created on the UI thread as a field, so messages from the auth thread land on the main
		// thread. msg.obj is not read: "Valid" and "Fail" both request SettingAct through the BACK
		// extra, unless the activity has been destroyed.
		@Override
		public void handleMessage(Message msg) {
			if (!mIsCancel) {

				final Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("BACK", "SettingAct");

				sendBroadcast(intent);
			}
		} // handleMessage
	};
}
