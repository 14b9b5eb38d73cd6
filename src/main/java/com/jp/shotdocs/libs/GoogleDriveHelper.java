/*
 * Signs a user in to Google with profile, email and Drive file access, and uploads local images
 * into a Drive folder titled by appFolderName, creating that folder when a title search finds
 * nothing. The constructor builds an auto-managed GoogleApiClient, and every connection callback
 * sets isReady. Each upload method runs an AsyncTask that polls isReady through
 * waitClientConnectOK, resolves the folder, writes each image through uploadFile with blocking
 * await calls, then stops auto-management and disconnects on the UI thread. Results reach an
 * UploadGoogleDriveListener on the UI thread. Static helpers keep the signed-in email, and an
 * instance helper keeps a folder id, in the default SharedPreferences.
 */
package com.jp.shotdocs.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.jp.shotdocs.ImagesSelectionAct;
import com.quaravan.showlog.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GoogleDriveHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public static final int RC_SIGN_IN = 1200;
	final int RESOLVE_CONNECTION_REQUEST_CODE = 10300;
	/**
	 * State codes that uploadFile returns and that are passed to
	 * UploadGoogleDriveListener.onFinish.
	 */
	public static final int UPLOAD_STATE_SUCCESSFUL = 0;
	public static final int UPLOAD_STATE_ERROR = 1;

	/**
	 * Preference keys in the default SharedPreferences; hasSignIn treats any stored email under
	 * this key as signed in.
	 */
	public final static String KEY_GOOGLE_EMAIL = "email";
	public final static String KEY_APP_FOLDERID = "app_folder_id";
	private GoogleSignInOptions gso;
	private GoogleApiClient mGoogleApiClient;
	private FragmentActivity _context;
	private String appFolderName = "SHOT DOCS_Android";
	/**
	 * Overwritten at the start of every upload run by the folder lookup or creation, so it holds
	 * the folder of the most recent run.
	 */
	private DriveId appFolderId = null;
	/**
	 * Set by onConnected, onConnectionSuspended and onConnectionFailed alike, so it only means the
	 * client has reported back; waitClientConnectOK checks isConnected separately.
	 */
	boolean isReady = false;
	GoogleDriveHelper instance;

	public GoogleDriveHelper(FragmentActivity activity) {

		_context = activity;
		gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope(Scopes.PROFILE))
				.requestScopes(Drive.SCOPE_FILE).requestEmail().build();

		// enableAutoManage ties connecting and disconnecting to the activity's lifecycle and
		// routes unresolved failures to this object's onConnectionFailed; this object is also the
		// connection callback.
		mGoogleApiClient = new GoogleApiClient.Builder(_context)
				.enableAutoManage(activity, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso).addApi(Drive.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

	}

	/**
	 * Drive name is preTitle + formatted record date + ".JPG". Any exception is logged and an empty
	 * string is returned.
	 */
	public static String getFileNameInDrive(String preTitle, DataSQLLib dataSQLLib, File fileDB) {
		// Stays empty if any lookup, parse or format step below throws.
		String filenameDrive = "";
		try {
			String filename = fileDB.getName();
			int id = dataSQLLib.getEventId(filename);
			String fileDate = dataSQLLib.getItemByKey(id).get(1);
			Date current = Utility.parseDate(fileDate);
			Calendar cal = Calendar.getInstance();
			// Keeps the record's date and time but takes the seconds from the current clock, e.g.
			// a record at 10:15 formatted at second 42 becomes 10:15:42.
			current.setSeconds(cal.getTime().getSeconds());
			String title = Utility.formatUploadFileName(current);
			filenameDrive = preTitle  + title + ".JPG";
		} catch (Exception e) {
			Log.e("TrungTT", "Error create filename:" + e.toString());
		}
		return filenameDrive;
	}

	public GoogleApiClient getGoogleClient() {
		return mGoogleApiClient;
	}

	/**
	 * Uploads the items in list order on a background thread and reports once, on the UI thread,
	 * through listener. Only an exception stops the loop. A non-success upload skips the DB update
	 * for that item and marks the batch as failed.
	 */
	public void uploadListFileCallBack( final DataSQLLib dataSQLLib,
									   final ArrayList<ImagesSelectionAct.MyItem> lstItemsUpload, final String preTitle, final UploadGoogleDriveListener listener) {
		new AsyncTask<Void, Void, Void>() {
			private boolean hasError = false;
			private void raiseError(){
				if (listener != null) {
					listener.onFinish(UPLOAD_STATE_ERROR);
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				// Blocks this worker thread for at most about 10 seconds; a timeout or a failed
				// connection skips all uploads and the disconnect.
				boolean connectOK = waitClientConnectOK(10);
				if (!connectOK) {
					hasError = true;
				} else {
					appFolderId = existFolderName(appFolderName);
					
					if (appFolderId != null) {
						Log.d("TrungTT","found folder id:"+appFolderId.toString());
					} else {
						Log.d("TrungTT","not found folder,create it.");
						appFolderId = createFolderName(appFolderName);
					}

					if (appFolderId != null) {
						// Taken once before the loop, so all items share one base second; Date
						// normalizes overflow, e.g. base 58 with i = 3 sets 61 seconds, which
						// rolls to second 01 of the next minute.
						Calendar cal = Calendar.getInstance();
						for(int i = 0; i < lstItemsUpload.size(); i++){
							try {
								ImagesSelectionAct.MyItem myItem = lstItemsUpload.get(i);
								String pathThump = myItem.getPath();
								String fileFull = myItem.getPathFileUpload();
								// The display-size file is derived from the thumbnail path by
								// swapping the suffix; it is both the file uploaded and the name
								// used for the database lookups, while fileFull is only logged.
								String fileDisplay = pathThump.replaceFirst("_thump.JPGG", "_display.JPGG");

								Log("fileContentUpload:"+fileFull);
								Log("fileContentDisplay:"+fileDisplay);

								File fileContentDisplay = new File(fileDisplay);
								String filename = fileContentDisplay.getName();
								int id = dataSQLLib.getEventId(filename);
								ArrayList<String> listResult = dataSQLLib.getItemByKey(id);
								// Index 1 of the database row is read as the record's date string.
								String fileDate = listResult.get(1);
								Date current = Utility.parseDate(fileDate);
								Date calDate = cal.getTime();
								// offset by index so each uploaded file gets a distinct name
								current.setSeconds(calDate.getSeconds() + i);
								String title = Utility.formatUploadFileName(current);

								 String fileInDrive = preTitle + title + ".JPG";
								
								// Fresh contents for each file, because createFile consumes the
								// contents it is given.
								DriveApi.DriveContentsResult result=  Drive.DriveApi.newDriveContents(getGoogleClient()).await();
								int uploadState = uploadFile( fileContentDisplay, fileInDrive, appFolderId, result);
								// The upload date is written only for files Drive accepted; failed
								// ones keep their old record but let the loop go on.
								if(uploadState == UPLOAD_STATE_SUCCESSFUL ){
									updateDB(dataSQLLib, fileContentDisplay);
								} else {
									hasError = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log("error:"+e.toString());
								hasError = true;
								break;
							}
						}
					} else {
						hasError = true;
					}

					if (getGoogleClient() != null) {
						// Posted to the UI thread because doInBackground runs on a worker; after
						// this the client is no longer managed or connected.
						_context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getGoogleClient().stopAutoManage(_context);
								getGoogleClient().disconnect();
							}
						});
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Reports exactly once per run, on the UI thread, whatever happened in
				// doInBackground.
				if (listener != null) {
					if(hasError){
						listener.onFinish(UPLOAD_STATE_ERROR);
					}else{
						listener.onFinish(UPLOAD_STATE_SUCCESSFUL);
					}
				}
			}
		}.execute();
	}
	/**
	 * Uploads one file under filenameInDrive with the same connect, folder and disconnect steps as
	 * the list upload, but writes nothing to the database.
	 */
	public void uploadFileCallBack(final File fileUpload, final String filenameInDrive, final UploadGoogleDriveListener listener) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			private boolean hasError = false;
			// Only records the failure; onPostExecute turns it into a single ERROR report.
			private void raiseError(){
				hasError = true;
			}
			@Override
			protected Void doInBackground(Void... params) {
				boolean connectOK = waitClientConnectOK(10);
				if (!connectOK) {
					raiseError();
				} else {
					appFolderId = existFolderName(appFolderName);
					
					if (appFolderId != null) {
						Log.d("TrungTT","found folder id:"+appFolderId.toString());
					} else {
						Log.d("TrungTT","not found folder,create it.");
						appFolderId = createFolderName(appFolderName);
					}

					if (appFolderId != null) {
						DriveApi.DriveContentsResult result=  Drive.DriveApi.newDriveContents(getGoogleClient()).await();
						if (uploadFile(fileUpload, filenameInDrive, appFolderId, result) != UPLOAD_STATE_SUCCESSFUL) {
							raiseError();
						}
					} else {
						raiseError();
					}

					if (getGoogleClient() != null) {
						_context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getGoogleClient().stopAutoManage(_context);
								getGoogleClient().disconnect();
							}
						});
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (listener != null) {
					listener.onFinish(hasError ? UPLOAD_STATE_ERROR : UPLOAD_STATE_SUCCESSFUL);
				}
			}
		};
		task.execute();
	}

	/**
	 * Records the current time, formatted like "24/03/05  14:07", as the upload date for the
	 * file's name; nothing is written when the helper or its database is null or closed.
	 */
	public void updateDB(DataSQLLib dataSQLLib, File fileDB){
		Calendar cal = Calendar.getInstance();
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd  HH:mm");
		String uploadDate = df.format(cal.getTime());

		if( dataSQLLib!= null && dataSQLLib.db != null && dataSQLLib.db.isOpen() ){
			String fileName = fileDB.getName();
			dataSQLLib.addEvent(fileName,
					0.0f,
					0,
					null,
					null,
					null,
					uploadDate,
					null,
					false);
		}
	}
	/**
	 * Polls every 200 ms until a callback sets isReady, giving up once more than delaySecond ×
	 * 1000 ms have passed (10 gives about 50 polls). An interrupt also returns false. It returns
	 * true only when the client actually reports connected, so a failure callback ends the wait
	 * early with false.
	 */
	public boolean waitClientConnectOK(int delaySecond){
		boolean retVal = false;
		long start = System.currentTimeMillis();

		while (!isReady) {
			try {
				Thread.sleep(200);
				long end = System.currentTimeMillis();
				if(end - start > delaySecond*1000){
					Log("wait GoogleClient connect timeout "+delaySecond+" seconds.");
					return retVal;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return retVal;
			}

		}
		if(isReady){
			if(getGoogleClient().isConnected()){
				retVal = true;
			}
		}
		return retVal;
	}

	private void uploadFileIntoFolder(final File fileUpload , final String folderName, DriveApi.DriveContentsResult result){
	}
	private void uploadFile(final File fileUpload , DriveApi.DriveContentsResult result){
	}
	
	/**
	 * Always creates the file in the Drive root. Decodes the image, re-encodes it as PNG (the
	 * quality value does not affect PNG) and writes those bytes into the contents. An undecodable
	 * file yields a null bitmap, whose exception is caught and returns ERROR.
	 */
	private int uploadFile(final File fileUpload , final String filename, DriveApi.DriveContentsResult result){
		int retVal = UPLOAD_STATE_ERROR;
		try {
			final DriveContents driveContents = result.getDriveContents();

			// Write the bitmap data from it.
			OutputStream outputStream = driveContents.getOutputStream();
			Bitmap bitmap = BitmapFactory.decodeFile(fileUpload.getAbsolutePath());
			ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
			try {
				outputStream.write(bitmapStream.toByteArray());
			} catch (IOException e) {
				// A failed write is only logged; the file is still created with whatever was
				// written.
				Log.i("TrungTT", "Unable to write file contents.");
			}

			MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setMimeType("image/jpeg").setTitle(filename).build();
			DriveFolder.DriveFileResult _result;
			// await blocks, so this method must run off the UI thread, as the AsyncTasks above do.
			_result = Drive.DriveApi.getRootFolder(getGoogleClient()).createFile(getGoogleClient(), metadataChangeSet, driveContents).await();
			if (_result.getStatus().isSuccess()) {
				Log.i("TrungTT", "upload done.");
				retVal = UPLOAD_STATE_SUCCESSFUL;
			} else {
				Log.i("TrungTT", "upload fails....");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TrungTT", "upload fails...." + e.toString());
		}

		return retVal;
	}
	/**
	 * Same as the overload above, but creates inside folderId's folder, falling back to the root
	 * when folderId is null.
	 */
	private int uploadFile(final File fileUpload , final String filename, final DriveId folderId, DriveApi.DriveContentsResult result){
		// Returns SUCCESSFUL only when createFile reports success; every exception path keeps the
		// ERROR start value.
		int retVal = UPLOAD_STATE_ERROR;
        try {
            final DriveContents driveContents = result.getDriveContents();

            // Write the bitmap data from it.
            OutputStream outputStream = driveContents.getOutputStream();
            Bitmap bitmap = BitmapFactory.decodeFile(fileUpload.getAbsolutePath());
            ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
            try {
                outputStream.write(bitmapStream.toByteArray());
            } catch (IOException e) {
                Log.i("TrungTT", "Unable to write file contents.");
            }

            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder().setMimeType("image/jpeg").setTitle(filename).build();
            DriveFolder.DriveFileResult _result;
            // The contents and metadata are the same either way; only the parent folder changes.
            if(folderId != null){
                DriveFolder folder = folderId.asDriveFolder();
                _result = folder.createFile(getGoogleClient(), metadataChangeSet,
                        driveContents).await();
            } else {
                _result = Drive.DriveApi.getRootFolder(getGoogleClient()).createFile(getGoogleClient(), metadataChangeSet, driveContents).await();
            }
            if (_result.getStatus().isSuccess()) {
                Log.i("TrungTT", "upload done.");
                retVal = UPLOAD_STATE_SUCCESSFUL;
            } else {
                Log.i("TrungTT", "upload fails....");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TrungTT", "upload fails...." + e.toString());
        }

        return retVal;
    }
	
	public static boolean hasSignIn(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String email = prefs.getString(KEY_GOOGLE_EMAIL, null);
		return ( email != null) ;
	}
	public static String getEmail(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String email = prefs.getString(KEY_GOOGLE_EMAIL, null);
		return email;
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		LogUtils.i(_context, "TrungTT", "GoogleApiClient connected");
		Log("GoogleApiClient connected");
		// Lets waitClientConnectOK stop polling; it then confirms the connection with isConnected.
		isReady = true;
    }
	@Override
	public void onConnectionSuspended(int cause) {
    	LogUtils.i(_context, "TrungTT", "GoogleApiClient connection suspended");
		Log("GoogleApiClient connection suspended");
		// Also ends the wait, but waitClientConnectOK then returns false unless the client is
		// connected again.
		isReady = true;
    }
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		LogUtils.i(_context, "TrungTT", "GoogleApiClient onConnectionFailed");
		// Ends the wait so an upload fails at once instead of waiting out the timeout.
		isReady = true;
	}


	public static void saveMailAddress(Context context , String mailaddress){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(KEY_GOOGLE_EMAIL, mailaddress);
        // commit writes synchronously, so hasSignIn and getEmail see the change immediately.
        edit.commit();
	}
	public void saveAppFolderId(String folderId){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(KEY_APP_FOLDERID, folderId);
        edit.commit();
	}
	public String getKeyAppFolderid(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
		// Returns an empty string when no id was saved; the upload methods do not read this value
		// and look the folder up by title instead.
		String folderId = pref.getString(KEY_APP_FOLDERID, "");
		return folderId;
	}
	public static void clearMailAddress(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor edit = pref.edit();
	    edit.remove(KEY_GOOGLE_EMAIL);
	    edit.commit();
	}

	private DriveId existFolderName( String foldername){
		DriveId _retID = null;
		try {
			///Check if exist folder name
			Query _query = new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, appFolderName)).addFilter(Filters.eq(SearchableField.TRASHED, false)).build();
			final DriveApi.MetadataBufferResult metadataBufferResult_exist = Drive.DriveApi.query(getGoogleClient(), _query).await();
			if (metadataBufferResult_exist.getStatus().isSuccess()) {
				int count = metadataBufferResult_exist.getMetadataBuffer().getCount();
				if (count > 0) { // The folder is exist!!! get its driveId
					_retID = metadataBufferResult_exist.getMetadataBuffer().get(0).getDriveId();
					Log("found folder:["+foldername+"] driveId:"+_retID.toString());
				} else {
					_retID = null;
					Log("not found folder,count zero:["+foldername+"]");
				}
			}else{
				_retID = null;
				Log("status fails...");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log("status fails..."+e.toString());
		}
		return _retID;
	}
	/**
	 * Creates the folder in the Drive root. Returns null when Drive reports a failure.
	 */
	private DriveId createFolderName( String folderName){
		MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(folderName).build();
		// Blocks until Drive answers, so it must run on a worker thread.
		DriveFolder.DriveFolderResult _result = Drive.DriveApi.getRootFolder(getGoogleClient()).createFolder(getGoogleClient(), changeSet).await();
		if (!_result.getStatus().isSuccess()) {
			return null;
		}
		return _result.getDriveFolder().getDriveId();
	}
	private void Log(String msg){
		Log.d("TrungTT", msg);
	}
	/**
	 * Implemented by callers; onFinish receives UPLOAD_STATE_SUCCESSFUL or UPLOAD_STATE_ERROR on
	 * the UI thread.
	 */
	public interface UploadGoogleDriveListener{
		void onFinish(int state);
	}
}
