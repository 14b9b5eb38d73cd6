/*
 * Links the app to Dropbox through the client2 SDK. It runs sign-in on the shared static mApi and
 * keeps the access token pair in the "prefs" SharedPreferences file. It also checks which local
 * file names already exist in the app folder, and uploads images. Each upload passes through the
 * private uploadItem, which checks that the file opens, sends it with DropboxHelper and, while
 * Dropbox is the selected target, writes the upload time into that row's dropbox column through
 * DataSQLLib. The two public upload methods turn that result code into one OperationCallback call.
 */
package com.jp.shotdocs.libs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.jp.shotdocs.ImagesSelectionAct;
import com.jp.shotdocs.R;
import com.jp.shotdocs.ViewModeAct;
import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.utils.OperationCallback;
import com.quaravan.showlog.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class DropBoxLib {

	private Context mContext;
	/**
	 * Shared by every instance and by the search task; startAuth, finishAuth and doInBackground
	 * all call through it.
	 */
	public static DropboxAPI<AndroidAuthSession> mApi;
	AndroidAuthSession session;
	/* Dropbox folder searched for already uploaded files */
	private final String PHOTO_DIR = "/Apps/SHOT DOCS_Android/";
	final static private String APP_KEY = "DROPBOX_APP_KEY";
	final static private String APP_SECRET = "DROPBOX_APP_SECRET";
	final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private boolean mLoggedIn;

	private static final String TAG = "DropBoxLib";
	public static boolean sFlgAppDropbox = false;

	public DropBoxLib(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * With flgLogout true this only logs out; otherwise it starts the Dropbox sign-in flow, whose
	 * outcome finishAuth reads later.
	 */
	public void startAuth(boolean flgLogout) {

		if (flgLogout) {
			logOut();
		} else {
			LogUtils.d(mContext, TAG, "startAuthentication ");
			mApi.getSession().startAuthentication(mContext);
		}
	}

	public void logOut() {
		Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
		intent.putExtra("flg", true);
		intent.putExtra("SCREEN", "WebViewDropBoxAct");
		mContext.sendBroadcast(intent);
		// Clear our stored keys
		clearKeys();
		setLoggedIn(false);
	}

	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
	}

	/**
	 * Returns {key, secret} only when both are stored; if just one is present, the result is null.
	 */
	private String[] getKeys() {
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}

	public void storeKeys(String key, String secret) {
		// Save the access key for later
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		edit.commit();
	}

	/**
	 * Wipes the whole "prefs" file, not just the two token entries; the name read by
	 * getUserNameDropbox is kept in the default preferences and is not touched.
	 */
	private void clearKeys() {
		SharedPreferences prefs = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}

	/**
	 * With stored tokens the session is built already holding the access pair; otherwise it
	 * carries only the app key pair.
	 */
	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;

		String[] stored = getKeys();
		if (stored != null) {
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}

		return session;
	}

	/**
	 * Returns the account display name. It gives null when sign-in did not succeed, when
	 * finishAuthentication threw IllegalStateException, or when the account lookup failed; in that
	 * last case the tokens are already stored and the logged-in flag is set.
	 */
	public String finishAuth() {
		AndroidAuthSession session = mApi.getSession();
		String username = null;

		if (session.authenticationSuccessful()) {
			LogUtils.d(mContext, TAG, "authenticationSuccessful ");
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				TokenPair tokens = session.getAccessTokenPair();
				storeKeys(tokens.key, tokens.secret);
				setLoggedIn(true);

				try {
					username = mApi.accountInfo().displayName;
					LogUtils.d(mContext, TAG, "Username:  " + username);
				} catch (DropboxException e) {
				}

			} catch (IllegalStateException e) {
			}

		}
		return username;
	}

	/**
	 * Reads from the default preferences, a separate file from ACCOUNT_PREFS_NAME; null when no
	 * name has been saved.
	 */
	public static String getUserNameDropbox(Context context) {
		String name = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		name = prefs.getString("namedropbox", null);

		return name;
	}

	// Async Task of Dropbox
	public void filterUploadedFiled(Context context, List<String> lstFileName, boolean isSent) {
		// The search runs off the UI thread, and its results reach
		// ImagesSelectionAct.refreshGridView along with isSent.
		new DropBoxSearchAsyn(context, lstFileName, isSent).execute();
	}

	/**
	 * The dialog is shown at construction, so it must be created on the UI thread, and context
	 * must be an ImagesSelectionAct because onPostExecute casts it. A DropboxException (such as a
	 * name never uploaded) skips that name only.
	 */
	class DropBoxSearchAsyn extends AsyncTask<Void, Void, Void> {

		private List<String> lstFileName;
		private List<String> lstFileNameInDropBox;
		private Context context;
		private ProgressDialog mDialog;
		private boolean isSent;

		public DropBoxSearchAsyn(Context cont, List<String> listFileName, boolean bSent) {
			this.lstFileName = listFileName;
			this.lstFileNameInDropBox = new ArrayList<String>();
			this.context = cont;
			this.isSent = bSent;
			mDialog = new ProgressDialog(context);
			mDialog.setMessage(context.getString(R.string.reloading_file_tile));
			mDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			ImagesSelectionAct act = (ImagesSelectionAct) context;
			act.refreshGridView(lstFileNameInDropBox, isSent);
			mDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DropboxAPI.Entry existingEntry;
			for (String filename : lstFileName) {
				try {
					// Asks for metadata with a file limit of 1 and list set to true; an entry is
					// kept, under the name Dropbox reports, only if it exists and is not marked
					// deleted.
					existingEntry = mApi.metadata(PHOTO_DIR + filename, 1, null, // hash
							true, null); // rev
					if (existingEntry != null && !existingEntry.isDeleted) {
						lstFileNameInDropBox.add(existingEntry.fileName());
					}
				} catch (DropboxException e) {

				}
			}
			return null;
		}

	}

	/**
	 * Upload all files in the list item.
	 */
	public void uploadListItem(DataSQLLib dataSQLLib, ArrayList<ImagesSelectionAct.MyItem> lstItemsUpload, String preTitle,
			OperationCallback callback) {
		// Items are uploaded in order, and the loop stops at the first result other than 1, so
		// later items are not sent. With an empty list, result stays 0 and no callback fires.
		int result = 0;
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < lstItemsUpload.size(); i++) {
			ImagesSelectionAct.MyItem myItem = lstItemsUpload.get(i);
			String pathThump = myItem.getPath(); // thump file;
			/**
			 * Get real file name to upload: path of display file
			 */
			String fileFull = myItem.getPathFileUpload();
			// Rows are keyed by the display file's name, which comes from the thumbnail path:
			// x_thump.JPGG becomes x_display.JPGG.
			String fileDisplay = pathThump.replaceFirst("_thump.JPGG", "_display.JPGG");
			File file = new File(fileFull);
			File fdisplay = new File(fileDisplay);
			/**
			 * End get
			 */
			/**
			 * Build title.
			 */
			String filename = fdisplay.getName();
			int id = dataSQLLib.getEventId(filename);
			ArrayList<String> listResult = dataSQLLib.getItemByKey(id);
			// Column 1 of the row, read as a string, is parsed to give the title's date.
			String fileDate = listResult.get(1); // date stored in sqlite DB
			try {
				Date calDate = cal.getTime();
				Date current = Utility.parseDate(fileDate);
				// offset the seconds by the item index, starting from the
				// current system time
				current.setSeconds(i + calDate.getSeconds());
				// Date rolls seconds past 59 into the next minute, so with the clock at 58 s the
				// fourth item (i = 3) gets 61 s, one second into the next minute. The index keeps
				// items that share a stored date one second apart in their titles.
				String title = Utility.formatUploadFileName(current);
				String titleUpload = preTitle + title;
				/**
				 * End build title.
				 */

				/*
				 * Upload files to DropBox.
				 */
				result = uploadItem(dataSQLLib, file, fdisplay, titleUpload, true);
				if (result != 1) {
					break;
				}
			} catch (ParseException e) {
				result = -1;
				break;
			}
		}

		Log.e("DROPBOX", "DROPBOX result " + result);
		Log.e("DROPBOX", "DROPBOX target " + ImagesSelectionAct.getTargetUpload());
		// Callbacks fire only while Dropbox is the list screen's target: 1 is success, -1 error,
		// -2 storage limit, and -3 error carrying that code. Any other value, such as 0, reports
		// nothing.
		if (ImagesSelectionAct.DROPBOX == ImagesSelectionAct.getTargetUpload()) {

			if (1 == result)
				callback.onSuccess(ImagesSelectionAct.DROPBOX);
			else if (-1 == result)
				callback.onError(ImagesSelectionAct.DROPBOX);
			else if (-2 == result)
				callback.onErrorLimitStorage(ImagesSelectionAct.DROPBOX);
			else if (-3 == result)
				callback.onError(ImagesSelectionAct.DROPBOX, -3);

		}
	}

	/**
	 * Upload a only item.
	 */
	public void uploadItem(DataSQLLib dataSQLLib, File file, File fdisplay, String preTitle, OperationCallback callback) {
		// Single-item form: the seconds offset is fixed at 1, and the target comes from
		// ViewModeAct instead of ImagesSelectionAct.
		int result = -1;
		Calendar cal = Calendar.getInstance();

		/**
		 * Build title.
		 */
		String filename = fdisplay.getName();
		int id = dataSQLLib.getEventId(filename);
		// If Utility.parseDate rejects the stored value, the result is -1 and onError is called.
		String fileDate = dataSQLLib.getItemByKey(id).get(1); // date stored in sqlite DB
		Date calDate = cal.getTime();
		try {
			Date current = Utility.parseDate(fileDate);
			// offset the seconds starting from the current system time
			current.setSeconds(1 + calDate.getSeconds());
			String title = Utility.formatUploadFileName(current);
			String titleUpload = preTitle + title;
			/**
			 * End build title.
			 */

			/*
			 * Upload files.
			 */
			result = uploadItem(dataSQLLib, file, fdisplay, titleUpload, false);
		} catch (ParseException e) {
			result = -1;
		}

		Log.e("DROPBOX", "Upload done result " + result);
		Log.e("DROPBOX", "Upload target " + ViewModeAct.getTargetUpload());
		if (ImagesSelectionAct.DROPBOX == ViewModeAct.getTargetUpload()) {

			if (1 == result)
				callback.onSuccess(ImagesSelectionAct.DROPBOX);
			else if (-1 == result)
				callback.onError(ImagesSelectionAct.DROPBOX);
			else if (-2 == result)
				callback.onErrorLimitStorage(ImagesSelectionAct.DROPBOX);
			else if (-3 == result)
				callback.onError(ImagesSelectionAct.DROPBOX, -3);

		}
	}

	/**
	 * Returns 1 when the upload returned 0 and the target is 2, -1 when the file is missing or the
	 * upload failed, and 0 otherwise.
	 */
	private int uploadItem(DataSQLLib dataSQLLib, File file, File fdisplay, String titleUpload, boolean isFromList) {
		int result;
		Calendar cal = Calendar.getInstance();
		try {
			result = 0;
			Date current = cal.getTime();
			FileInputStream inputStream;

			// throws FileNotFoundException when the file is missing
			inputStream = new FileInputStream(file);
			// Opening and closing the stream only proves the file can be read; a
			// FileNotFoundException lands in the IOException catch as -1.
			inputStream.close();
			String path = titleUpload + ".JPG";

			// Only a return of 0 counts as success, and any other value gives -1; the remote name
			// is the title plus .JPG, not the local file name.
			int resultUpload = DropboxHelper.getInstance(mContext).uploadFile(file, path);
			Utility.formatUploadSaveSQLlite(current);
			if (resultUpload == 0) {
				// The upload time written to the dropbox column uses the pattern yy/MM/dd, then
				// two spaces, then HH:mm.
				SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd" + "  HH:mm");
				String uploadDate = df.format(cal.getTime());

				// The target is read after the upload, so if it is no longer Dropbox by then, the
				// file has been sent but no row is changed and 0 is returned.
				int target = 0;
				if (isFromList) {
					target = ImagesSelectionAct.getTargetUpload();
				} else {
					target = ViewModeAct.getTargetUpload();
				}
				if (ImagesSelectionAct.DROPBOX == target) {
					// With isProcessImg false and null strings, an update changes only filename
					// and dropbox; if no row has this name, addEvent inserts one.
					dataSQLLib.addEvent(fdisplay.getName(), 0, 0, null, uploadDate, null, null, null, false);
					result = 1;
				} else {
					result = 0;
				}
			} else {
				result = -1;
			}
		} catch (IOException e) {
			result = -1;
		}
		return result;
	}
}
