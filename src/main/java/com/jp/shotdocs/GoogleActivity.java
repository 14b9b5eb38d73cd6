/*
 * Signs in to Google with profile, email and Drive file scopes, or signs out. onCreate builds the
 * API client, shows the stored email if GoogleDriveHelper reports a sign-in, and otherwise
 * launches the sign-in intent at once. onActivityResult stores the returned email and finishes.
 * The button signs out when a client exists, clearing the stored email and finishing. Each exit
 * path stops auto-management, disconnects and nulls the client.
 */
package com.jp.shotdocs;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.jp.shotdocs.libs.GoogleDriveHelper;

public class GoogleActivity extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request code for the sign-in intent, matched in onActivityResult.
	 */
	public static final int RC_SIGN_IN = 1200;
	GoogleSignInOptions gso;
	TextView mBtnLogin;
	TextView mEdtEmail;
	GoogleApiClient mGoogleApiClient;

	Handler handler = new Handler();
	/**
	 * Request code for the connection-resolution screen; onActivityResult only acts on RC_SIGN_IN.
	 */
	final int RESOLVE_CONNECTION_REQUEST_CODE = 10300;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_drive);
		mBtnLogin = (TextView) findViewById(R.id.logout_cancel);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null client means an earlier sign-out or sign-in already tore it down, so the
				// click rebuilds it instead.
				if (mGoogleApiClient != null) {
					signOut();
				}
				else {
					initGoogleClient();
				}
			}
		});
		mEdtEmail = (TextView) findViewById(R.id.editUserName);
		
		initGoogleClient();

		if (GoogleDriveHelper.hasSignIn(this)) {
			mEdtEmail.setText(GoogleDriveHelper.getEmail(this));
			Log.d("TrungTT", "has signin..");
		} else {
			signIn();
		}
	}

	private void initGoogleClient() {
		// The null check prevents building a second client, because only one client can be
		// auto-managed with the same id on an activity.
		if (mGoogleApiClient == null) {
			gso = new GoogleSignInOptions.Builder(
					GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestScopes(new Scope(Scopes.PROFILE))
					.requestScopes(Drive.SCOPE_FILE)
					.requestEmail()
					.build();
	
			// enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
			// sends unresolved failures to onConnectionFailed.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.enableAutoManage(this, this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.addApi(Drive.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}

	}

	public void signOut() {
		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						// The stored email is cleared only on success; a failed sign-out leaves
						// the screen open and the data unchanged.
						if (status.isSuccess()) {
							GoogleDriveHelper.clearMailAddress(GoogleActivity.this);
							Log.d("TrungTT", "sign out done.");
							// Teardown and finish run 200 ms later on the handler; onDestroy
							// removes the runnable if it is still pending.
							handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    mGoogleApiClient.stopAutoManage(GoogleActivity.this);
                                    mGoogleApiClient.disconnect();
                                    mGoogleApiClient = null;
                                    finish();
                                }
                            }, 200);

						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending runnables keeps the delayed sign-out teardown from using a client that
		// is already disconnected and set to null below.
		handler.removeCallbacksAndMessages(null);
		if (mGoogleApiClient != null) {
			mGoogleApiClient.stopAutoManage(this);
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d("TrungTT", "GoogleApiClient connected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("TrungTT", "GoogleApiClient connection suspended");

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("TrungTT", "GoogleApiClient onConnectionFailed");

		// Called whenever the API client fails to connect.

		if (!result.hasResolution()) {
			// show the localized error dialog.
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,
					0).show();
			return;
		}

		// With a resolution available, the system resolution screen is started; its result returns
		// under RESOLVE_CONNECTION_REQUEST_CODE.
		try {
			result.startResolutionForResult(this,
					RESOLVE_CONNECTION_REQUEST_CODE);
		} catch (IntentSender.SendIntentException e) {
		}
	}

	public void signIn() {
		Log.d("TrungTT", "sign in.");
		Intent signInIntent = Auth.GoogleSignInApi
				.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi
					.getSignInResultFromIntent(data);
			// A failed or cancelled sign-in just closes the screen without storing anything.
			if (result.isSuccess()) {
				Log.d("TrungTT", "sign in result");
				GoogleSignInAccount acct = result.getSignInAccount();
				mEdtEmail.setText(acct.getEmail());
				GoogleDriveHelper.saveMailAddress(this, acct.getEmail());

                // The client is torn down before finishing, in the same way the sign-out path
                // does.
                mGoogleApiClient.stopAutoManage(this);
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
                finish();
			} else {
				Log.d("TrungTT", "sign out..");
				finish();
			}
		}
	}

}
