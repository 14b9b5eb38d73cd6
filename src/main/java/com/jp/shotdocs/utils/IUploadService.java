package com.jp.shotdocs.utils;

import android.content.Context;

import com.jp.shotdocs.ImagesSelectionAct;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.DropBoxLib;
import com.jp.shotdocs.libs.EvernoteLib;

import java.io.File;
import java.util.ArrayList;

/**
 * Binder contract for uploads; results come back through Callback as the upload target and error codes.
 */
public interface IUploadService {
	public void bind(Callback callback);

	public void unbind(Callback callback);

	public void uploadListItemEvernote(Context context, DataSQLLib dbSQLLib, EvernoteLib evernoteLib,
			ArrayList<ImagesSelectionAct.MyItem> lstItem, String preTextTitle);

	/**
	 * Same parameters as the Evernote list upload, with a DropBoxLib in place of the EvernoteLib.
	 */
	public void uploadListItemDropBox(final Context context, final DataSQLLib dbSQLLib, final DropBoxLib lib,
			final ArrayList<ImagesSelectionAct.MyItem> lstItem, final String preTextTitle);

	/**
	 * Single-file variants take both the file to send and the file whose name is recorded.
	 */
	public void uploadItemEvernote(DataSQLLib dbSQLLib, EvernoteLib evernoteLib, File file, File fileDisplay,
			String preTextTitle);

	public void uploadItemDropBox(DataSQLLib dbSQLLib, DropBoxLib lib, File file, File fileDisplay,
			String preTextTitle);

	/**
	 * Listener for success on upload's completion
	 */
	public interface Callback {
		/**
		 * Called when the upload has completed successfully
		 */
		void onSuccess(int type);

		void onErrorLimitStorage(int type);
		
		void onCheckStatus(boolean canCont);

		void onError(int type);
		
		/**
		 * Carries an error code together with the type, unlike the single-argument onError.
		 */
		void onError(int type,int errorCode);
	}
}
