/*
 * Hosts a web sign-in page and waits for a bound service to report the signed-in account. onCreate
 * sets up the web view and binds GenerateCodeService through the application context; once
 * connected, the activity registers mServiceCallback with the service. After every page load,
 * injected JavaScript passes the page's code field to the Android interface, which raises the
 * shared processing flag and shows the progress bar. On success the account is stored under the
 * "email" preference, and both success and error clear the flag and broadcast a return to the
 * settings screen.
 */
package com.jp.shotdocs;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.utils.FunctionCallBack;
import com.jp.shotdocs.utils.GenerateCodeService;
import com.jp.shotdocs.utils.IGenerateCode;

import java.util.Timer;

public class GoogleDriveLogInAct extends FragmentActivity {
		
	private static final String TAG = "GoogleDriveLogInAct";
	/**
	 * Loaded as a javascript: URL after each page finishes; it reads the value of the element with
	 * id "code" and hands it to returnValue on the object registered under the name "Android".
	 */
	private final String JAVASCRIPT_GET_CODE_VALUE = "javascript:function getCode(){Android.returnValue(document.getElementById('code').value);} getCode();";
	private final String LOG_OUT = "https://accounts.google.com/o/logout";
	/**
	 * Static, so it is shared by every instance: set true once the page code is read, and set
	 * false by both service callbacks, goBackSettingScreen and onDestroy.
	 */
	public static boolean mIsProccessing = false;
	
	EditText txtCode;
	
	private WebView webView;
	private ProgressBar mProgressbar;
	private TextView mEdtEmail;
	private TextView mBtnLogin;
	private DataSQLLib mDataSQLLib;
	
	private Timer mTimer;
	private SharedPreferences mPrefs;
	
	private IGenerateCode mGenerateCodeService;
	
	/**
	 * Binding delivers the service as an IGenerateCode binder, which is kept in
	 * mGenerateCodeService and then used to register the result callback.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mGenerateCodeService = (IGenerateCode) service;
			GoogleDriveLogInAct.this.onServiceBound(mGenerateCodeService);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mGenerateCodeService = null;
			GoogleDriveLogInAct.this.onServiceUnbound(null);
		}
	};
	
	/**
	 * Both outcomes broadcast ACTION_CHANGE_MAIN with BACK=SettingAct; only success writes the
	 * account first, and commit() is synchronous, so the preference is stored before the broadcast
	 * goes out.
	 */
	private final FunctionCallBack mServiceCallback = new FunctionCallBack() {

		@Override
		public void onSuccess(final String account) {
			Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			intent.putExtra("BACK", "SettingAct");
			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("email", account);
			editor.commit();
			mIsProccessing = false;
			sendBroadcast(intent);
		}

		@Override
		public void onError(final String response) {
			Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			intent.putExtra("BACK", "SettingAct");
			mIsProccessing = false;
			sendBroadcast(intent);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTimer = new Timer();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mDataSQLLib = new DataSQLLib(GoogleDriveLogInAct.this);
		setContentView(R.layout.google_drive);
		// Replaces the google_drive layout just set with google_web; mProgressbar and webView are
		// looked up from that layout, so they exist only after this call.
		initializeGoogleDriveAuth();
		// Bound on the application context, so onDestroy must unbind on that same context;
		// BIND_AUTO_CREATE starts the service if it is not already running.
		getApplicationContext().bindService(new Intent(this, GenerateCodeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Sets up the web view used for the Google sign-in page and reads the
	 * returned code through the JavaScript interface.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeGoogleDriveAuth(){
		setContentView(R.layout.google_web);
		mProgressbar = (ProgressBar) findViewById(R.id.progBar);
		mProgressbar.setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.googleWebview);
		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(GoogleDriveLogInAct.this);
		// The name "Android" must match the object that JAVASCRIPT_GET_CODE_VALUE calls.
		webView.addJavascriptInterface(myJavaScriptInterface, "Android");
		webView.setWebChromeClient(new CustomeWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onStop sets webView to null, so pages that finish after the activity stops get
				// no script injection.
				if(webView != null){
					webView.loadUrl(JAVASCRIPT_GET_CODE_VALUE);
					mProgressbar.setVisibility(View.GONE);
				}
			}					    	
		});
	}
		
	/*
	 * Clear authenticated google account
	 */
	private void clearCredentials() {
	    final SharedPreferences.Editor editor = mPrefs.edit();
	    editor.remove("email"); //$NON-NLS-1$
	    editor.commit();
	}

	class CustomeWebChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
			if(newProgress > 90) {
				// Above 90% progress the bar is hidden but still takes up its space.
				mProgressbar.setVisibility(View.INVISIBLE);
			}else {
				// Progress of 90 or less, for example 50 at the start of a new load, shows the bar
				// again after an earlier page hid it.
				mProgressbar.setVisibility(View.VISIBLE);
			}		
		}
	}
	
	public class MyJavaScriptInterface
	{
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    MyJavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    /** Show a toast from the web page */
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	    
	    /**
	     * Reached from the web view's JavaScript, not the main thread, so the flag and progress
	     * bar are updated through runOnUiThread.
	     */
	    public void returnValue(final String value){
					runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								mIsProccessing = true;
								mProgressbar.setVisibility(View.VISIBLE);
							}
						});
				}			
	}
	
	/**
	 * Does the same work as mServiceCallback.onSuccess: stores the mail, clears the flag and
	 * broadcasts the return to SettingAct.
	 */
	public void goBackSettingScreen(final String mail){
		Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
		intent.putExtra("BACK", "SettingAct");
		final SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("email", mail);
		editor.commit();
		mIsProccessing = false;
		sendBroadcast(intent);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();        
	    getApplicationContext().unbindService(mServiceConnection);
	    mIsProccessing = false;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();	  
	    mTimer = new Timer();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    // onStart creates a new Timer, so mTimer is non-null only while the activity is started.
	    mTimer = null;
	    webView = null;
	}
	
	/**
	 * Registers mServiceCallback so the service's success or error reaches this activity.
	 */
	protected void onServiceBound(final IGenerateCode service) {
		service.bind(mServiceCallback);
	}
	
	protected void onServiceUnbound(final IGenerateCode service) {
		// onServiceDisconnected passes null, so in that case nothing is unregistered.
		if (service != null)
			service.unbind(mServiceCallback);
	}
}
