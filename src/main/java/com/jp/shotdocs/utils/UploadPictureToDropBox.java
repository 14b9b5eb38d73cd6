package com.jp.shotdocs.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.jp.shotdocs.R;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;

/**
 * Handle upload to Dropbox server
 */
public class UploadPictureToDropBox extends AsyncTask<Void, Long, Integer> {

	/**
	 * Every upload goes into this fixed Dropbox folder.
	 */
	private final String PHOTO_DIR = "/Apps/SHOT DOCS_Android/";
	private String pre = "Untitled_";
	private DropboxAPI<?> mApi;
	private String mErrorMsg;
	private DataSQLLib mDataSQLLib;
	private File mFile;
	private Context mContext;
	private File mFileDisplay;
	private DropboxAPI.UploadRequest mRequest;
	private final ProgressDialog mDialog;
	private Calendar cal;
	private Dialog mDialogSC;
	private boolean mViewMode;

	/******
	 * @param context
	 * @param api
	 * @param file
	 */
	public UploadPictureToDropBox(Context context, DataSQLLib dbSQLLib, DropboxAPI<?> api, File file, File fDisplay, String preTitle,
			boolean isViewMode) {
		mContext = context;
		mDataSQLLib = dbSQLLib;
		mFileDisplay = fDisplay;
		mApi = api;
		mFile = file;
		// The timestamp for the file name is taken at construction, not when the upload runs.
		cal = Calendar.getInstance();
		pre = preTitle;
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getString(R.string.uploading_file_tile));
		mDialog.setCancelable(false);
		// Shown from the constructor, so the task must be created on the UI thread; onPostExecute
		// dismisses it.
		mDialog.show();
		mViewMode = isViewMode;
	}

	@Override
	protected Integer doInBackground(Void... params) {

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
			Date current = cal.getTime();
			String title = Utility.formatUploadFileName(current);
			String fileName = pre + title;
			// For example, prefix "Doc_" gives "/Apps/SHOT DOCS_Android/Doc_" plus the formatted
			// time plus ".JPG".
			String path = PHOTO_DIR + fileName + ".JPG";
			mRequest = mApi.putFileRequest(path, fis, mFile.length(), null, null);
			String dropboxUpLoad = Utility.formatUploadSaveSQLlite(current);
			// Only a non-null request counts as success; a null one falls through to -1.
			if (mRequest != null) {
				mRequest.upload();

				Date date = new Date(mFileDisplay.lastModified());
				// hh is the 12-hour hour, so 14:05 is shown as 02:05.
				String titleDisplay= DateFormat.format("yy/MM/dd hh:mm", date).toString();
				// The name recorded is mFileDisplay's, not the uploaded file's; the Dropbox time
				// goes in the fifth argument.
				mDataSQLLib.addEvent(mFileDisplay.getName(), 0.0f, 0,
						titleDisplay, dropboxUpLoad, null, null, null, false);
				return 1;
			}

		} catch (DropboxUnlinkedException e) {
			// This session wasn't authenticated properly or user unlinked
			mErrorMsg = "This app wasn't authenticated properly.";
		} catch (DropboxFileSizeException e) {
			// File size too big to upload via the API
			mErrorMsg = "This file is too big to upload";
		} catch (DropboxPartialFileException e) {
			// We canceled the operation
			mErrorMsg = "Upload canceled";
		} catch (DropboxServerException e) {
			// Server-side exception. These are examples of what could happen,
			// but we don't do anything special with them here.
			if (e.error == DropboxServerException._401_UNAUTHORIZED) {
				// Unauthorized, so we should unlink them. You may want to
				// automatically log the user out in this case.
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
				// Not allowed to access this
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {
				// path not found (or if it was the thumbnail, can't be
				// thumbnailed)
			} else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
				// user is over quota
				return -2;
			} else {
				// Something else
			}
			// This gets the Dropbox error, translated into the user's
			// language
			mErrorMsg = e.body.userError;
			// Falls back to the raw server error when no translated message is present.
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}
		} catch (DropboxIOException e) {
			// Happens all the time, probably want to retry automatically.
			mErrorMsg = "Network error.  Try again.";
		} catch (DropboxParseException e) {
			// Probably due to Dropbox server restarting, should retry
			mErrorMsg = "Dropbox error.  Try again.";
		} catch (DropboxException e) {
			// Unknown error
			mErrorMsg = "Unknown error.  Try again.";
		} catch (FileNotFoundException e) {

		}
		// Every failure except an over-quota 507 (-2) returns -1; the text stays in mErrorMsg.
		return -1;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {

	}

	@Override
	protected void onPostExecute(Integer result) {
		// Dismissed whatever the result; no result code is shown to the user here.
		mDialog.dismiss();
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
