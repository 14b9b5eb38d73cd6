/*
 * Shows the settings screen and routes its rows. onCreate wires the rows to onClick and loads the
 * sound toggle, shooting mode label and app version from preferences. onResume refreshes the
 * Evernote, Dropbox, Google Drive and shooting mode labels each time the screen returns. Most rows
 * do not open screens themselves; they broadcast ConfigLib.ACTION_CHANGE_MAIN with a SCREEN extra
 * naming the target, and the login rows first need an active network. Dropbox login spans two
 * calls: onClick starts authentication and sets needUpdateDropboxSetting, and the next onResume
 * completes it. The static dropBoxLib and the MainAct flags are state shared with other screens.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.AppPreferencesLib;
import com.jp.shotdocs.libs.DropBoxLib;
import com.jp.shotdocs.libs.DropboxHelper;
import com.jp.shotdocs.libs.GoogleDriveHelper;
import com.jp.shotdocs.libs.Utility;
import com.quaravan.showlog.ShowLog;

/**
 * Screen for set setting such as set evernote, dropbox,...
 */
public class SettingAct extends Activity implements View.OnClickListener {

	// text view user name
	private TextView mtextEverynote;

	// text view user names
	private TextView mtextDropbox;

	// text view user names
	private TextView mtextGoogleDrive;

	private TextView mtextShootingMode;

	private ToggleButton mToggleButton;

	private boolean mIsTouch = false;
	// max length of the user name text views
	private static final int TEXTVIEW_MAX_LENGTH = 14;

	boolean needUpdateDropboxSetting = false;

	public static DropBoxLib dropBoxLib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Static and replaced on every creation. The Dropbox login thread in WebViewDropBoxAct
		// calls finishAuth on this instance, so a SettingAct must have been created before that
		// thread runs.
		dropBoxLib = new DropBoxLib(this);

		mtextEverynote = (TextView) findViewById(R.id.txt_info_evernote);

		mtextDropbox = (TextView) findViewById(R.id.txt_info_dropbox);

		mtextGoogleDrive = (TextView) findViewById(R.id.txt_info_google);

		// btn evernote

		RelativeLayout LnEvernote = (RelativeLayout) findViewById(R.id.btn_setting_evernote);
		LnEvernote.setOnClickListener(this);

		// btn dropbox

		RelativeLayout LnDropbox = (RelativeLayout) findViewById(R.id.btn_setting_dropbox);
		LnDropbox.setOnClickListener(this);

		RelativeLayout LnGoogle = (RelativeLayout) findViewById(R.id.btn_setting_google);
		LnGoogle.setOnClickListener(this);

		LinearLayout LnCopyright = (LinearLayout) findViewById(R.id.btn_setting_copyright);
		LnCopyright.setOnClickListener(this);

		// btn privacy policy
		findViewById(R.id.btn_setting_policy).setOnClickListener(this);

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();

		// The "sound" key defaults to true when absent, and the toggle's checked state simply
		// mirrors the stored value; onClick writes it back under the same key.
		Boolean mute = preferences.getBoolean("sound", true);
		

		mToggleButton = (ToggleButton) findViewById(R.id.toggleButton);

		if (mute) {
			mToggleButton.setChecked(true);
		} else {
			mToggleButton.setChecked(false);
		}

		mToggleButton.setOnClickListener(this);

		Boolean shooting_mode = preferences.getBoolean(
				ConfigLib.SHOOTING_MODE, true);

		/*
		 * if shooting mode == true then shooting mode is normal even if
		 * shooting mode == false then shooting mode is shot doc note mode
		 * 
		 * shooting mode default is normal
		 */

		RelativeLayout LnShooting = (RelativeLayout) findViewById(R.id.btn_setting_shooting);
		mtextShootingMode = (TextView) findViewById(R.id.txt_info_shooting);
		if (shooting_mode) {
			mtextShootingMode.setText(R.string.btn_normal_setting);
		} else {
			mtextShootingMode.setText(R.string.btn_shot_docs_note_setting);
		}

		LnShooting.setOnClickListener(this);

		// The version label is only changed for a non-empty versionName; any lookup exception is
		// swallowed, leaving the layout's own text in place.
		try {
			String version = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			if (version != null && !version.equals("")) {
				TextView txtVersion = (TextView) findViewById(R.id.title_setting_version);
				txtVersion.setText("Version " + version);
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared on every return to this screen; the Google row sets it true just before
		// launching GoogleActivity.
		MainAct.hasNewFlow = false;

		AppPreferencesLib appPreferencesLib = new AppPreferencesLib(
				getApplicationContext());
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// An empty name means no Evernote account and shows btn_no_setting. Names over 14
		// characters are cut: a 17-character name keeps its first 14 characters followed by "...",
		// while a name of exactly 14 is shown whole. The Dropbox and Google labels use the same
		// rule, but treat null, not empty, as no account.
		String nameEvernote = appPreferencesLib.getEvernoteUsername();

		// add data to text view.
		if (!nameEvernote.equals("")) {
			if (nameEvernote.length() > TEXTVIEW_MAX_LENGTH) {
				mtextEverynote.setText(nameEvernote.substring(0,
						TEXTVIEW_MAX_LENGTH) + "...");
			} else {
				mtextEverynote.setText(nameEvernote);
			}
		} else {
			mtextEverynote.setText(R.string.btn_no_setting);
		}

		// Re-read here as well as in onCreate so the label reflects a change made in
		// ShootingModeAct when that screen returns.
		Boolean shooting_mode = preferences.getBoolean(
				ConfigLib.SHOOTING_MODE, true);

		/*
		 * if shooting mode == true then shooting mode is normal even if
		 * shooting mode == false then shooting mode is shot doc note mode
		 * 
		 * shooting mode default is normal
		 */
		if (shooting_mode) {
			mtextShootingMode.setText(R.string.btn_normal_setting);
		} else {
			mtextShootingMode.setText(R.string.btn_shot_docs_note_setting);
		}

		// onClick sets this flag after starting Dropbox authentication. On the next resume the
		// helper completes it, and the label is refreshed only from its callback. The flag is
		// cleared at once so later resumes just read the stored name.
		if (needUpdateDropboxSetting) {
			// get user name to pref if login success
			DropboxHelper.getInstance(this).completeAuthentication(
					new DropboxHelper.CompletedDropboxAuthListener() {

						@Override
						public void onAuthCompleted() {
							checkDropboxSetting();
						}
					});

			needUpdateDropboxSetting = false;
		} else {
			checkDropboxSetting();
		}

		checkGoogleDriveSetting();
	}

	private void checkGoogleDriveSetting() {
		String nameGoogle = GoogleDriveHelper.getEmail(SettingAct.this);
		if (nameGoogle != null) {
			if (nameGoogle.length() > TEXTVIEW_MAX_LENGTH) {
				mtextGoogleDrive.setText(nameGoogle.substring(0,
						TEXTVIEW_MAX_LENGTH) + "...");
			} else {
				mtextGoogleDrive.setText(nameGoogle);
			}
		} else {
			mtextGoogleDrive.setText(R.string.btn_no_setting);
		}
	}

	private void checkDropboxSetting() {
		String nameDropbox = DropboxHelper.getInstance(SettingAct.this)
				.getUserName();
		// add data to text view.
		if (nameDropbox != null) {
			if (nameDropbox.length() > TEXTVIEW_MAX_LENGTH) {
				mtextDropbox.setText(nameDropbox.substring(0,
						TEXTVIEW_MAX_LENGTH) + "...");
			} else {
				mtextDropbox.setText(nameDropbox);
			}
		} else {
			mtextDropbox.setText(R.string.btn_no_setting);
		}
		return;
	}

	// check network is connect.
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

	@Override
	public void onClick(View v) {
		final Intent myIntent = new Intent(
				ConfigLib.ACTION_CHANGE_MAIN);
		switch (v.getId()) {
		// DROPBOX_OPEN_FLAG is set before either branch. A linked account sends flg true with
		// SCREEN WebViewDropBoxAct, which makes that screen show its logout view. Otherwise a new
		// authentication starts, and needUpdateDropboxSetting lets onResume finish it.
		case R.id.btn_setting_dropbox:
			// when dropbox.
			ConfigLib.DROPBOX_OPEN_FLAG = 1;

			if (DropboxHelper.getInstance(SettingAct.this).isAcountEnable()) {
				Intent in = new Intent(
						ConfigLib.ACTION_CHANGE_MAIN);
				in.putExtra("flg", true);
				in.putExtra("SCREEN", "WebViewDropBoxAct");
				sendBroadcast(in);
				break;
			}

			if (isNetworkConnected()) {
				// authentication with Dropbox
				DropboxHelper.getInstance(SettingAct.this).authentication();
				needUpdateDropboxSetting = true;
			} else {
				Utility.showDialogMessage(SettingAct.this,
						R.string.title_setting_login_error,
						R.string.login_error_dropbox_message).show();
			}
			break;
		case R.id.btn_showlog:
			ShowLog showLog = new ShowLog(SettingAct.this);
			showLog.show();
			break;
		case R.id.btn_setting_evernote:
			if (isNetworkConnected()) {
				final Intent intent = new Intent(
						ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("SCREEN", "EvernoteLoginAct");
				sendBroadcast(intent);
			} else {
				Utility.showDialogMessage(SettingAct.this,
						R.string.title_setting_login_error,
						R.string.login_error_evernote_message).show();
			}
			break;
		// GoogleActivity is started through MainAct.instance rather than this activity, with
		// hasNewFlow set true first; onResume here clears it again.
		case R.id.btn_setting_google:
			if (isNetworkConnected()) {
				Intent in = new Intent(SettingAct.this, GoogleActivity.class);
				MainAct.hasNewFlow = true;
				MainAct.instance.startActivity(in);
			} else {
				Utility.showDialogMessage(SettingAct.this,
						R.string.title_setting_login_error,
						R.string.login_error_googledrive_message).show();
			}
			break;
		// A ToggleButton flips its checked state before the listener runs, so the value saved is
		// the state the user just chose; commit writes it synchronously.
		case R.id.toggleButton:
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			if (mToggleButton.isChecked()) {
				editor.putBoolean("sound", true);
			} else {
				editor.putBoolean("sound", false);
			}
			editor.commit();
			

			break;

		// This row only requests ShootingModeAct; the mode itself is stored there, and the label
		// here is refreshed in onResume.
		case R.id.btn_setting_shooting:
			// click by user

			final Intent intent = new Intent(
					ConfigLib.ACTION_CHANGE_MAIN);
			intent.putExtra("SCREEN", "ShootingModeAct");

			sendBroadcast(intent);

			break;

		case R.id.btn_setting_copyright:
			final Intent copyrightIntent = new Intent(
					ConfigLib.ACTION_CHANGE_MAIN);
			copyrightIntent.putExtra("SCREEN", "CopyRightAct");

			sendBroadcast(copyrightIntent);

			break;

		case R.id.btn_setting_policy:
			// view privacy policy
			final String url = getString(R.string.policy_url);
			// mCanCLoseApp is set false before the external viewer for the policy URL is opened.
			MainAct.mCanCLoseApp = false;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
