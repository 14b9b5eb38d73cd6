/*
 * Bound service whose binder holds one result callback and delivers success or error notices on
 * the main thread, stopping the service just before each notice is handed over.
 */
package com.jp.shotdocs.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class GenerateCodeService extends Service {
	private static String TAG = "UploadService";

	private Handler mHandler;

	private final LocalBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so anything posted here runs on the main looper rather
		// than on the caller's thread.
		mHandler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder implements IGenerateCode {

		/**
		 * Holds only one callback at a time; a second bind replaces the first.
		 */
		private FunctionCallBack mCallback;

		@Override
		public void bind(FunctionCallBack callback) {
			mCallback = callback;
		}

		@Override
		public void unbind(FunctionCallBack callback) {

			// The identity check keeps an older client from clearing a newer client's callback.
			if (mCallback == callback) {
				mCallback = null;
			}
		}

		/**
		 * Notify completed with failed
		 */
		protected void onError(final String error) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The service stops before the callback runs, and a callback unbound before
					// this point receives nothing.
					stopSelf();
					if (mCallback != null) {
						mCallback.onError(error);
					}
				}
			});
		}

		/**
		 * Notify completed with success
		 */
		protected void onSuccess(final String path) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stopSelf();
					if (mCallback != null) {
						mCallback.onSuccess(path);
					}
				}
			});
		}
	}
}
