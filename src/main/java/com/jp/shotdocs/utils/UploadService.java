/*
 * Runs image uploads to two remote targets from a bound Android service and passes each result to
 * one client callback. A client binds, gets the LocalBinder, calls bind with its callback, then
 * starts a list or single-item upload. Each upload also starts the service by intent so it keeps
 * running after the client unbinds. List uploads first re-render each item's display image, then
 * hand the list to the target library under a per-item timeout. The shared mLoading flag lets only
 * the first of the timer or the library callback report, and every result is posted to the main
 * thread, stops the service and reaches the callback if one is still bound.
 */
package com.jp.shotdocs.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.jp.shotdocs.ImagesSelectionAct;
import com.jp.shotdocs.ViewModeAct;
import com.jp.shotdocs.libs.ApplyAdjustForImg;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.DropBoxLib;
import com.jp.shotdocs.libs.EvernoteLib;
import com.jp.shotdocs.libs.Utility;
import com.quaravan.showlog.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UploadService extends Service{
	private static String TAG = UploadService.class.getSimpleName();
	private final LocalBinder mBinder = new LocalBinder();
	/**
	 * Created in onCreate, which Android runs on the main thread, so the Runnables the result
	 * helpers post to it run there, whichever thread the library or the Timer reports from.
	 */
	private Handler mHandler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed while started; the
		// upload methods start it and the result helpers call stopSelf.
		return START_STICKY;
	}
	
	/**
	 * Called from the upload runnable before the list goes to a target library. For each item it
	 * swaps the first "_thump.JPGG" in the path for "_display.JPGG" (a path without it is used
	 * unchanged), adjusts that image through ApplyAdjustForImg, saves the bitmap under the display
	 * file's name and stores the saved path on the item.
	 */
	private void updateImageBeforeUpload(ArrayList<ImagesSelectionAct.MyItem> lstItemsUpload, Context context, DataSQLLib dataSQLLib){
		// Loop for update image before upload server
		File fileDisplay;
		String pathFImg;
		ApplyAdjustForImg adjustForImg;
		Bitmap bitmap;
		String pathFileUpload;
		for (ImagesSelectionAct.MyItem myItem : lstItemsUpload) {
			pathFImg = myItem.getPath().replaceFirst("_thump.JPGG", "_display.JPGG");
			fileDisplay = new File(pathFImg);
			adjustForImg = new ApplyAdjustForImg(pathFImg, context, dataSQLLib);
			// process image
			bitmap = adjustForImg.AdjustImg();
			// Save image after process
			pathFileUpload = Utility.saveImage(bitmap, fileDisplay.getName());
			// Set path to upload
			myItem.setPathFileUpload(pathFileUpload);
			LogUtils.d(UploadService.this, "updateImageBeforeUpload==", "===pathFileUpload==="+pathFileUpload);
		}
	}
	
	public class LocalBinder extends Binder implements IUploadService{
		/**
		 * True from the start of a list upload until its first result or its timeout; each list
		 * callback checks it so only one result per list upload is reported.
		 */
		private boolean mLoading;
		private IUploadService.Callback mCallback;
		/**
		 * Timeout task for the latest list upload; a new list upload cancels the old Timer so only
		 * one timeout is pending.
		 */
		private Timer mTimer;
		
		/**
		 * The upload methods call mCallback without a null check, so bind must be called before
		 * any upload starts.
		 */
		@Override
		public void bind(Callback callback) {
			// Reports at once whether a list upload is still running; its result then comes to
			// this callback.
			this.mCallback = callback;
			this.mCallback.onCheckStatus(mLoading);
		}

		@Override
		public void unbind(Callback callback) {
			// Clears only the current callback, so a late unbind from an earlier client does not
			// drop a newer one.
			if (mCallback == callback) {
				mCallback = null;
			}
		}

		@Override
		public synchronized void uploadListItemEvernote(final Context context, final DataSQLLib dataSQLLib, final EvernoteLib evernoteLib,
				final ArrayList<ImagesSelectionAct.MyItem> lstItemsUpload, final String preTitle) {
			// Set before onCheckStatus so a client that binds during the upload is told it is
			// still running.
			mLoading = true;
			mCallback.onCheckStatus(true);
			// Makes the service a started one, so it outlives unbinding until a result helper
			// calls stopSelf.
			startService(new Intent(UploadService.this, UploadService.class));
			if (mTimer != null) {
				mTimer.cancel();
			}
			// The timeout is one minute per item: 3 items give 60*1000*3 = 180000 ms. An empty
			// list gives 0, so the task runs at once and reports an error unless a result already
			// came. The error type it passes is the target constant itself.
			mTimer = new Timer();
			// Report an error if the upload is still running after the timeout
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Stays silent if a result already cleared mLoading or the selected target has
					// changed.
					if (mLoading && ImagesSelectionAct.EVERNOTE == ImagesSelectionAct.getTargetUpload()) {
						mLoading = false;
						LocalBinder.this.onError(ImagesSelectionAct.EVERNOTE);
					}
				}
			}, 60*1000*lstItemsUpload.size());
			Async.execute(new Runnable() {
				@Override
				public void run() {
					// Runs before uploadListItem in the same runnable, so each item has its upload
					// path set by the time the list is handed over.
					updateImageBeforeUpload(lstItemsUpload, context, dataSQLLib);
					evernoteLib.uploadListItem(dataSQLLib ,lstItemsUpload, preTitle, new OperationCallback() {
						
						@Override
						public void onSuccess(int uploadtarget) {
							// Whichever of this callback and the timer clears mLoading first wins;
							// the other then finds it false and does nothing. A result for a
							// target that is no longer selected still clears mLoading but is not
							// forwarded.
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.EVERNOTE == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onSuccess(uploadtarget);
								}
								LogUtils.d(UploadService.this, "uploadListItemEvernote==", "onSuccess");
							}
						}
						
						@Override
						public void onErrorLimitStorage(int uploadtarget) {
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.EVERNOTE == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onErrorLimitStorage(uploadtarget);
								}
								LogUtils.d(UploadService.this, "uploadListItemEvernote==", "onErrorLimitStorage");
							}
						}
						
						@Override
						public void onError(int errorType) {
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.EVERNOTE == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onError(errorType);
								}
								
								LogUtils.d(UploadService.this, "uploadListItemEvernote==", "onError==="+errorType);
							}
						}
						
						@Override
						public void onError(int errorType, int errorCode) {
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.EVERNOTE == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onError(errorType, errorCode);
								}
							}
							// Unlike the other callbacks here, this log is written even when the
							// result is ignored.
							LogUtils.d(UploadService.this, "uploadListItemEvernote==", "onError===errorType==="+errorType+"==errorCode=="+errorCode);
						}
					});
				}
			});
		}

		/**
		 * Same flow as the Evernote list upload, but the timeout is 30 s per item (4 items give
		 * 120000 ms) and nothing is logged.
		 */
		@Override
		public synchronized void uploadListItemDropBox(final Context context, final DataSQLLib dataSQLLib, final DropBoxLib dropBoxLib,
				final ArrayList<ImagesSelectionAct.MyItem> lstItemsUpload, final String preTitle) {
			mLoading = true;
			mCallback.onCheckStatus(true);
			startService(new Intent(UploadService.this, UploadService.class));
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			// Report an error if the upload is still running after the timeout
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (mLoading && ImagesSelectionAct.DROPBOX == ImagesSelectionAct.getTargetUpload()) {
						mLoading = false;
						LocalBinder.this.onError(ImagesSelectionAct.DROPBOX);
					}
				}
			}, 30*1000*lstItemsUpload.size());
			Async.execute(new Runnable() {
				@Override
				public void run() {
					updateImageBeforeUpload(lstItemsUpload, context, dataSQLLib);
					dropBoxLib.uploadListItem(dataSQLLib, lstItemsUpload,preTitle, new OperationCallback() {
						
						@Override
						public void onSuccess(int uploadtarget) {
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.DROPBOX == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onSuccess(uploadtarget);
								}
							}
						}
						
						@Override
						public void onErrorLimitStorage(int uploadtarget) {
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.DROPBOX == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onErrorLimitStorage(uploadtarget);
								}
							}
						}
						
						@Override
						public void onError(int errorType) {
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.DROPBOX == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onError(errorType);
								}
							}
						}
						
						@Override
						public void onError(int errorType, int errorCode) {
							if (mLoading) {
								mLoading = false;
								if (ImagesSelectionAct.DROPBOX == ImagesSelectionAct.getTargetUpload()) {
									LocalBinder.this.onError(errorType, errorCode);
								}
							}
						}
					});
				}
			});
		}

		/**
		 * Single-item uploads set no timeout, do not touch mLoading and are not synchronized, so
		 * several can run at once and each forwards its own result. Results are forwarded only
		 * while ViewModeAct's target still matches.
		 */
		@Override
		public void uploadItemEvernote(final DataSQLLib dataSQLLib, final EvernoteLib evernoteLib, final File file, final File fdisplay, final String preTitle) {
			mCallback.onCheckStatus(true);
			startService(new Intent(UploadService.this, UploadService.class));
			Async.execute(new Runnable() {
				
				@Override
				public void run() {
					evernoteLib.uploadItem(dataSQLLib, file, fdisplay, preTitle, new OperationCallback() {
						
						@Override
						public void onSuccess(int uploadtarget) {
							if (ImagesSelectionAct.EVERNOTE == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onSuccess(uploadtarget);
								LogUtils.d(UploadService.this, "uploadItem==", "onSuccess=="+file.getAbsolutePath()+"==name==="+file.getName());
							}
							
						}
						
						@Override
						public void onErrorLimitStorage(int uploadtarget) {
							if (ImagesSelectionAct.EVERNOTE == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onErrorLimitStorage(uploadtarget);
								LogUtils.d(UploadService.this, "uploadItem==", "onErrorLimitStorage=errorType=="+uploadtarget+"====path==="+file.getAbsolutePath()+"==name==="+file.getName());
							}
						}
						
						@Override
						public void onError(int errorType) {
							if (ImagesSelectionAct.EVERNOTE == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onError(errorType);
								LogUtils.d(UploadService.this, "uploadItem==", "onErrorLimitStorage==errorType=="+errorType+"====path==="+file.getAbsolutePath()+"==name==="+file.getName());
							}
						}
						
						@Override
						public void onError(int errorType, int errorCode) {
							if (ImagesSelectionAct.EVERNOTE == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onError(errorType, errorCode);
							}
							LogUtils.d(UploadService.this, "uploadItem==", "onErrorLimitStorage==errorType=="+errorType+"====path==="+file.getAbsolutePath()+"==name==="+file.getName());
						}
					});
				}
			} );
		}

		/**
		 * Same as uploadItemEvernote for the other target, without logging.
		 */
		@Override
		public void uploadItemDropBox(final DataSQLLib dataSQLLib, final DropBoxLib dropBoxLib, final File file, final File fDisplay, final String preTitle) {
			mCallback.onCheckStatus(true);
			startService(new Intent(UploadService.this, UploadService.class));
			Async.execute(new Runnable() {
				
				@Override
				public void run() {
					dropBoxLib.uploadItem(dataSQLLib, file, fDisplay, preTitle, new OperationCallback() {
						
						@Override
						public void onSuccess(int uploadtarget) {
							if (ImagesSelectionAct.DROPBOX == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onSuccess(uploadtarget);
							}
						}
						
						@Override
						public void onErrorLimitStorage(int uploadtarget) {
							if (ImagesSelectionAct.DROPBOX == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onErrorLimitStorage(uploadtarget);
							}
						}
						
						@Override
						public void onError(int errorType) {
							if (ImagesSelectionAct.DROPBOX == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onError(errorType);
							}
						}
						
						@Override
						public void onError(int errorType, int errorCode) {
							if (ImagesSelectionAct.DROPBOX == ViewModeAct.getTargetUpload()) {
								LocalBinder.this.onError(errorType, errorCode);
							}
						}
					});
				}
			} );
		}
		
		/**
		 * Each result helper posts to the main-thread handler, so stopSelf and the client callback
		 * run there. stopSelf runs even with no callback bound; the result is then dropped and
		 * mLoading keeps its value.
		 */
		protected void onError(final int errorType, final int errorCode){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf();
					if (mCallback != null) {
						mLoading = false;
						mCallback.onError(errorType, errorCode);
					}
				}
			});
		}
		
		/**
		 * Same main-thread delivery as the two-argument onError, with only an error type.
		 */
		protected void onError(final int errorType){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf();
					if (mCallback != null) {
						mLoading = false;
						mCallback.onError(errorType);
					}
				}
			});
		}
		
		/**
		 * Delivered like the error helpers, but to onErrorLimitStorage.
		 */
		protected void onErrorLimitStorage(final int errorType){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf();
					if (mCallback != null) {
						mLoading = false;
						mCallback.onErrorLimitStorage(errorType);
					}
				}
			});
		}
		
		/**
		 * Delivered like the error helpers; clears mLoading before the callback sees the success.
		 */
		protected void onSuccess(final int uploadtarget){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf();
					if (mCallback != null) {
						mLoading = false;
						mCallback.onSuccess(uploadtarget);
					}
				}
			});
		}
		
	}

}
