/*
 * Shows either a signed-in account screen with a logout button or a web sign-in flow for Evernote,
 * chosen by whether EvernoteLib holds a non-blank username. When signed out, onCreate prepares the
 * WebView and session, then onResume schedules a timer task that fetches the authentication link
 * off the UI thread and loads it on the UI thread. CustomWebClient watches each finished page; a
 * URL starting with the library's callback scheme is handed to completeAuth, and the outcome
 * broadcasts ACTION_CHANGE_MAIN with BACK=SettingAct to return to settings. CustomeWebChromeClient
 * toggles the spinner and the WebView using mAuthorized. Logout loads the logout page and, once it
 * finishes, clears the stored login unless the activity was already destroyed.
 */
package com.jp.shotdocs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.EvernoteLib;
import com.jp.shotdocs.utils.Async;
import com.jp.shotdocs.utils.OperationCallback;
import com.quaravan.showlog.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class EvernoteLoginAct extends Activity {
	private final static String TAG = "EvernoteLoginAct";
	private WebView mWebview;
	private Activity activity = this;
	/**
	 * Set to true once a callback URL has been passed to completeAuth, so that the progress
	 * handler keeps the WebView hidden from then on; initWebview resets it to false.
	 */
	private boolean mAuthorized;
	private ProgressBar mProgress;
	private EvernoteLib mEvernote;
	private TextView mBtnLogout;
	private TextView mTxtUsername;
	/**
	 * Static, so every instance of this activity shares it. onCreate clears it and onDestroy sets
	 * it, so a logout page that finishes after the screen is gone does not log out or broadcast.
	 */
	private static boolean mIsCancel = false;

	private LinearLayout mFrmInfo;
	/**
	 * onResume schedules the link fetch on this timer and onDestroy cancels it, which discards a
	 * task that has not yet run.
	 */
	private Timer mTimer = new Timer();
	private static String LOG_OUT = "https://www.evernote.com/Logout.action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEvernote = new EvernoteLib(this);
		mIsCancel = false;
		// A non-blank stored username selects the account screen; otherwise the sign-in WebView is
		// built.
		if (isLogin()) {
			setContentView(R.layout.google_drive);
			mProgress = (ProgressBar) findViewById(R.id.progBarLogout);
			mProgress.setVisibility(View.GONE);
			mBtnLogout = (TextView) findViewById(R.id.logout_cancel);
			mBtnLogout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cleared while the logout page loads and set back to true when that page
					// finishes.
					MainAct.mCanBackPress = false;
					mProgress.setVisibility(View.VISIBLE);
					mBtnLogout.setEnabled(false);
					mWebview = (WebView) findViewById(R.id.webview);
					mWebview.loadUrl(LOG_OUT);

					mWebview.setWebViewClient(new WebViewClient() {

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							MainAct.mCanBackPress = true;
							// Skipped when onDestroy has already run, so a destroyed screen
							// neither clears the login nor sends the broadcast.
							if (!mIsCancel) {
								LogUtils.d(activity, TAG, LOG_OUT);
								mEvernote.logoutEvernote();
								Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
								intent.putExtra("BACK", "SettingAct");
								sendBroadcast(intent);
							}
						}
					});
				}
			});
			mTxtUsername = (TextView) findViewById(R.id.editUserName);
			mTxtUsername.setText(mEvernote.getUsername());
		} else {
			setContentView(R.layout.evernote_login);

			mWebview = (WebView) findViewById(R.id.webview_evernote);
			mProgress = (ProgressBar) findViewById(R.id.progBar);
			mFrmInfo = (LinearLayout) findViewById(R.id.frmInfo);
			// Clearing form data and turning off password and form saving keeps typed credentials
			// from being stored by the WebView.
			mWebview.clearFormData();
			mWebview.getSettings().setSavePassword(false);
			mWebview.getSettings().setSaveFormData(false);

			initWebview();
			// The session is set up here, before onResume's timer task calls
			// getAuthenticationLink.
			mEvernote.setupSession();
			// The WebView stays hidden behind the spinner until the chrome client reports progress
			// above 80.
			mWebview.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mFrmInfo.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		if (!isLogin()) {
			// Runs on the Timer's own thread after 400 ms, so getAuthenticationLink does not block
			// the UI thread; every WebView call is posted back with runOnUiThread.
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					final String pathURI = mEvernote.getAuthenticationLink();
					if (pathURI != null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mWebview.loadUrl(pathURI);
								mFrmInfo.setVisibility(View.INVISIBLE);
							}
						});
					} else {
						// With no authentication link, the home page is loaded and the main screen
						// is sent back to settings.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mWebview.loadUrl("https://www.evernote.com");
								Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
								intent.putExtra("BACK", "SettingAct");
								sendBroadcast(intent);
							}
						});
					}

				}
			}, 400);
		}
		super.onResume();
	}

	private boolean isLogin() {
		String username = mEvernote.getUsername();
		// A username that is only whitespace counts as signed out, e.g. "  " trims to length 0.
		return (username != null && username.trim().length() != 0);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initWebview() {
		// Each fresh sign-in flow starts unauthorized, so pages are shown again once they load.
		mAuthorized = false;
		mWebview.setVerticalScrollBarEnabled(false);
		mWebview.setHorizontalScrollBarEnabled(false);
		WebSettings setting = mWebview.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setUseWideViewPort(false);
		setting.setSupportZoom(false);
		mWebview.setWebViewClient(new CustomWebClient());
		mWebview.setWebChromeClient(new CustomeWebChromeClient());
		mWebview.clearFormData();

		// Passing true also clears the cache files on disk, not only the in-memory cache.
		mWebview.clearCache(true);
		mWebview.clearView();

	}

	/**
	 * Sends ACTION_CHANGE_MAIN with BACK=SettingAct, the same broadcast other paths in this class
	 * build inline.
	 */
	private void backToSetting() {
		Log.d("TrungTT", "back...");
		Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
		intent.putExtra("BACK", "SettingAct");
		sendBroadcast(intent);
	}

	/**
	 * Sends a POST to the logout URL through Async and reports 100 on success, or -100 when the
	 * URI is malformed or the request fails.
	 */
	private void requestLogOut(final OperationCallback callback) {
		Async.execute(new Runnable() {

			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost request = new HttpPost();
				try {
					request.setURI(new URI(LOG_OUT));
					client.execute(request);
					callback.onSuccess(100);
				} catch (URISyntaxException e) {
					callback.onError(-100);
				} catch (ClientProtocolException e) {
					callback.onError(-100);
				} catch (IOException e) {
					callback.onError(-100);
				}

			}

		});
	}

	/**
	 * POSTs to the given URL through Async, concatenates the response body line by line and logs
	 * it. Success (100) only means some response arrived: the status code is not checked, and a
	 * read error part-way through the body is swallowed and still reported as success. Any
	 * exception before that reports -100.
	 */
	private void checkWebAvaible(final String pathURI, final OperationCallback callback) {
		Async.execute(new Runnable() {

			@Override
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost request = new HttpPost();
					request.setURI(new URI(pathURI));
					HttpResponse response = client.execute(request);
					InputStream in = response.getEntity().getContent();
					String s = "";
					String line = "";
					BufferedReader rd = new BufferedReader(new InputStreamReader(in));
					try {
						while ((line = rd.readLine()) != null) {
							s = s + line;
						}
					} catch (IOException e) {
					}
					LogUtils.d(activity, TAG, "checkWebAvaible=----s---=" + s + "====line===" + line);
					callback.onSuccess(100);
				} catch (final URISyntaxException e) {
					LogUtils.d(activity, TAG, "checkWebAvaible=--URISyntaxException--e---=" + e.toString());
					callback.onError(-100);
				} catch (final IllegalStateException e) {
					LogUtils.d(activity, TAG, "checkWebAvaible=--IllegalStateException--e---=" + e.toString());
					callback.onError(-100);
				} catch (final IOException e) {
					LogUtils.d(activity, TAG, "checkWebAvaible=--Exception--e---=" + e.toString());
					callback.onError(-100);
				} catch (Exception e) {
					LogUtils.d(activity, TAG, "checkWebAvaible=--Exception--e---=" + e.toString());
					callback.onError(-100);
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		mTimer.cancel();
		// Marks this screen as gone for the logout page's finish handler.
		mIsCancel = true;
		if (mWebview != null) {
			mWebview.stopLoading();
		}
		super.onDestroy();
	}

	class CustomWebClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			LogUtils.d(activity, TAG, "onPageFinished=" + url);
			MainAct.mCanBackPress = true;
			// A finished page whose URL starts with the callback scheme carries the authorization
			// result.
			if ((url.startsWith(mEvernote.getCallbackScheme())) && (url != null)) {
				Log.d("TrungTT", "done auth.");
				// Both success and the one-argument error return to settings; the other error
				// callbacks only log.
				mEvernote.completeAuth(Uri.parse(url), new OperationCallback() {

					@Override
					public void onSuccess(int type) {
						LogUtils.d(activity, TAG, "onPageFinished=--onSuccess=" + type);
						backToSetting();
					}

					@Override
					public void onErrorLimitStorage(int errorType) {
						LogUtils.d(activity, TAG, "onPageFinished=--onErrorLimitStorage=" + errorType);
					}

					@Override
					public void onError(int errorType) {
						LogUtils.d(activity, TAG, "onPageFinished=-------=" + errorType);
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								backToSetting();
							}
						});
					}

					@Override
					public void onError(int errorType, int errorCode) {
						LogUtils.d(activity, TAG, "onPageFinished=-------=" + errorType + "=======" + errorCode);
					}

				});

				// Hides the callback page; mAuthorized keeps the progress handler from showing it
				// again.
				mWebview.setVisibility(View.INVISIBLE);
				mAuthorized = true;
			}
			view.requestFocus(View.FOCUS_DOWN);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtils.d(activity, TAG, "onReceivedError=---errorCode----=" + errorCode + "===description====" + description + "===failingUrl===" + failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			LogUtils.d(activity, TAG, "onReceivedError=---handler----=" + handler + "===error====" + error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For a non-callback URL, the page is loaded into this view and the same URL is also
			// requested by checkWebAvaible. If that probe fails, the main screen is sent back to
			// settings.
			if (!url.startsWith(mEvernote.getCallbackScheme()) && (url != null)) {
				view.loadUrl(url);
				checkWebAvaible(url, new OperationCallback() {

					@Override
					public void onSuccess(int type) {
						LogUtils.d(activity, TAG, "onSuccess=---type----=" + type);
					}

					@Override
					public void onError(int errorType) {
						LogUtils.d(activity, TAG, "shouldOverrideUrlLoading=-------=" + errorType);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
								intent.putExtra("BACK", "SettingAct");
								sendBroadcast(intent);
							}
						});
					}

					@Override
					public void onErrorLimitStorage(int errorType) {
						LogUtils.d(activity, TAG, "shouldOverrideUrlLoading=--onErrorLimitStorage=" + errorType);
					}

					@Override
					public void onError(int errorType, int errorCode) {
						LogUtils.d(activity, TAG, "shouldOverrideUrlLoading=-------=" + errorType + "=======" + errorCode);
					}

				});
			} else if (url != null) {
				// Callback URLs are loaded as well, so onPageFinished sees them and completes the
				// authorization.
				view.loadUrl(url);
				LogUtils.d(activity, TAG, "shouldOverrideUrlLoading=----loadUrl---=" + url);
			}
			// Returning true stops the WebView from loading the URL itself, because both branches
			// above already load it explicitly.
			return true;
		}

	}

	class CustomeWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Above 80 percent the page counts as ready, e.g. progress 85 hides the spinner and
			// shows the WebView unless authorization is done.
			if (newProgress > 80) {
				mProgress.setVisibility(View.INVISIBLE);
				if (!mAuthorized) {
					mWebview.setVisibility(View.VISIBLE);
				} else {
					mWebview.setVisibility(View.INVISIBLE);
				}
			} else {
				mProgress.setVisibility(View.VISIBLE);
			}
		}
	}

}
