/*
 * Shows a progress dialog for one file and turns progress updates into a percentage.
 * doInBackground returns false at once, so onPostExecute only dismisses the dialog.
 */
package com.jp.shotdocs.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evernote.client.oauth.android.EvernoteSession;
import com.jp.shotdocs.ImagesSelectionAct;
import com.jp.shotdocs.libs.EvernoteLib;

import java.io.File;

/**
 * Handle upload to GoogleDrive server
 */
public class UploadPictureToGoogleDrive extends AsyncTask<Void, Long, Boolean> {
	private final String CLASS = "UploadPictureToGoogleDrive";
	private String mErrorMsg;
	private long mFileLen;
	private File mFile;
	private Context mContext;
	private final ProgressDialog mDialog;
	private ImagesSelectionAct.MyItem uploadItem;

	/******
	 * @param context
	 * @param session
	 * @param file
	 */
	public UploadPictureToGoogleDrive(final Context context, EvernoteLib evernoteLib, EvernoteSession session,
			File file, ImagesSelectionAct.MyItem item) {

		// Toasts use the application context, while the dialog below is built with the passed
		// context, since a dialog needs a window-bearing context.
		mContext = context.getApplicationContext();
		// Read once here and used as the denominator for the progress percentage.
		mFileLen = file.length();
		mFile = file;
		uploadItem = item;
		mDialog = new ProgressDialog(context);
		mDialog.setMessage("Uploading.\ufffdPlease wait ... ");
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent: 335 bytes sent of 1000 gives 33.5 + 0.5 = 34.0, which
		// truncates to 34.
		int percent = (int) (100.0 * progress[0] / mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();
		if (result) {

		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
