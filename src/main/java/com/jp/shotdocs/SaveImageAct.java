/*
 * Shows a cropped image in a gesture view and saves it when the user taps Save. onCreate measures
 * the visible window frame, initResource wires the views with Save disabled, and getData reads the
 * extras and decodes the crop file. onClick checks the data folder, shows a progress dialog and
 * runs run() on a new thread. That thread writes the bitmap, adds a database entry, then messages
 * the main-thread handler, which broadcasts the switch to the home list. MainAct.mCanCLoseApp
 * stays false from the tap until a failure or the delayed cleanup sets it back to true.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.libs.gi.GestureImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;

/**
 * Implements Runnable so the activity itself is the body of the save thread started in onClick.
 */
public class SaveImageAct extends Activity implements View.OnClickListener,
		Runnable {
	private GestureImageView mImageView;
	private Button mButtonSave;

	/**
	 * The visible frame size from onCreate, passed to saveBitmapToSdcard in run(), with width and
	 * height swapped for landscape bitmaps.
	 */
	private int mScreenWidth, mScreenHeight;
	private String imagePath;
	/**
	 * Decoded in getData and read by the worker thread; recycled 500 ms after a successful save.
	 */
	private Bitmap bitmap;
	private DataSQLLib mDataSQLLib;
	private String activeColor;
	private boolean isDrawThreeLine = false;
	private boolean isRedSave;
	private boolean isGreenSave;
	private boolean isBlueSave;

	private ProgressDialog pdProgress;

	/**
	 * Starts as the crop file path from the extras; run() replaces it with the saved display path,
	 * which the handler broadcasts as "image_home".
	 */
	private String image_croped;
	private boolean isDetected = false;
	private boolean isAdjustCurve;

	/**
	 * Created on the main thread, so messages sent from the worker thread in run() are handled
	 * here, where the dialog and views can be touched. Message 1 tells of a failed save: Save is
	 * enabled again for another try.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pdProgress != null)
				pdProgress.dismiss();
			if (msg.what == 1) {
				MainAct.mCanCLoseApp = true;
				mButtonSave.setEnabled(true);
				return;
			}
			// Success path: the broadcast is sent first, and the images are freed only after a 500
			// ms delay.
			Intent intent = new Intent(
					ConfigLib.ACTION_CHANGE_MAIN);
			intent.putExtra("SCREEN", "HomeListAct");
			intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
			intent.putExtra("image_home", image_croped);
			sendBroadcast(intent);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					MainAct.mCanCLoseApp = true;
					recycle(mImageView);
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}, 500);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_image);
		mDataSQLLib = new DataSQLLib(this);

		Rect rectgle = new Rect();
		Window window = getWindow();
		// Fills rectgle with the part of the window not covered by system bars; this must happen
		// before initResource, which passes the size to the view.
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		mScreenWidth = rectgle.width();
		// rectgle.top is the height of notification bar.
		mScreenHeight = rectgle.height();

		// initResource must run first, because getData uses mImageView and mButtonSave.
		initResource();
		getData();
	}

	private void getData() {
		Bundle extras = getIntent().getExtras();
		// With no extras, Save is never enabled and bitmap stays null.
		if (extras != null) {
			activeColor = extras.getString(AdjustImageAct.ACTIVE_COLOR);
			isRedSave = extras.getBoolean(AdjustImageAct.POINT_RED_SAVE);
			isGreenSave = extras.getBoolean(AdjustImageAct.POINT_GREEN_SAVE);
			isBlueSave = extras.getBoolean(AdjustImageAct.POINT_BLUE_SAVE);
			isDrawThreeLine = extras.getBoolean(AdjustImageAct.DRAW_THREE_LINE,
					false);
			isDetected = extras.getBoolean(AdjustImageAct.CAN_DETECT, false);
			isAdjustCurve = extras.getBoolean(AdjustImageAct.ADJUST_CURVE,
					false);

			imagePath = extras.getString("image_adjust");
			image_croped = extras.getString("image_adjust_crop");
			if (image_croped != null) {
				File cropFile = new File(image_croped);
				if (cropFile.exists()) {
					try {
						// A null result leaves bitmap null, so a later tap on Save starts no
						// thread.
						bitmap = decodeFile(cropFile);

						mImageView.setImageBitmap(bitmap);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}

			// Save is enabled 400 ms later, whether or not the decode worked.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mButtonSave.setEnabled(true);
				}
			}, 400);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pdProgress != null) {
			pdProgress.dismiss();
			pdProgress.cancel();
			pdProgress = null;
		}

		// Closes only this screen's connection; run() opens and closes its own.
		mDataSQLLib.close();
	}

	private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Decodes at a power-of-two sample size while both halved sides stay at least 480 x 800.
	 * Example: 3264 x 2448 gives scale 2 and a 1632 x 1224 bitmap, since another halving would
	 * leave 612 below 800. Returns null if the file cannot be read.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Reads only outWidth and outHeight, without pixels, so the stream is opened again for
			// the real decode.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			// If the bounds cannot be read, outWidth is -1, the test fails at once and scale stays
			// 1.
			while (o.outWidth / scale / 2 >= 480
					&& o.outHeight / scale / 2 >= 800)
				scale *= 2;

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	private void initResource() {
		mImageView = (GestureImageView) findViewById(R.id.image_adjust_save);
		mImageView.setLayoutSize(mScreenWidth, mScreenHeight);
		mImageView.enableProcessTouch();
		GestureImageView.setIsProcessTouch(true);

		mButtonSave = (Button) findViewById(R.id.btn_Save);
		mButtonSave.setOnClickListener(this);
		// Stays disabled until getData's delayed enable.
		mButtonSave.setEnabled(false);
	}

	/**
	 * Packs the same values under the same keys that getData read, with "image_adjust" holding the
	 * uncropped path.
	 */
	public Intent getPathSelection() {

		Intent intent = new Intent();
		intent.putExtra("image_adjust", imagePath);
		intent.putExtra(AdjustImageAct.ACTIVE_COLOR, activeColor);
		intent.putExtra(AdjustImageAct.DRAW_THREE_LINE, isDrawThreeLine);
		intent.putExtra(AdjustImageAct.POINT_RED_SAVE, isRedSave);
		intent.putExtra(AdjustImageAct.POINT_GREEN_SAVE, isGreenSave);
		intent.putExtra(AdjustImageAct.POINT_BLUE_SAVE, isBlueSave);
		intent.putExtra(AdjustImageAct.ADJUST_CURVE, isAdjustCurve);
		intent.putExtra(AdjustImageAct.CAN_DETECT, isDetected);

		return intent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Save:
			// Disabled at once so a second tap cannot start a second save thread.
			mButtonSave.setEnabled(false);
			MainAct.mCanCLoseApp = false;
			// check sdcard avaiable
			String sdcardPath = Utility.checkDataFolder();
			// With no data folder, a toast is shown and both the button and the close flag are
			// restored.
			if (sdcardPath == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.sdcard_not_avaiable),
						Toast.LENGTH_SHORT).show();
				MainAct.mCanCLoseApp = true;
				mButtonSave.setEnabled(true);
				return;
			}

			if (bitmap != null) {
				if (pdProgress == null) {
					pdProgress = new ProgressDialog(SaveImageAct.this);
					// Not cancelable, so the user cannot dismiss it while the worker runs.
					pdProgress.setCanceledOnTouchOutside(false);
					pdProgress.setMessage(getString(R.string.saving));
					pdProgress.setCancelable(false);
					pdProgress.show();
				}
				Thread thread = new Thread(this);
				thread.start();
			}

			break;
		}

	}

	@Override
	public void run() {
		try {

			// With no crop path, nothing is written and success is still reported.
			if (image_croped != null) {
				// This value is the base name for both the saved file and the database entry.
				String fileName = String.valueOf(ViewModeAct.getCurrDate());
				String sdcardPath = ConfigLib.SDCARD_FOLDER + fileName;

				Utility utility = new Utility();
				// A taller bitmap gets width then height, otherwise they are swapped: on a 720 x
				// 1280 frame, 1224 x 1632 passes 720, 1280 and 1632 x 1224 passes 1280, 720. The
				// format follows the crop path's case-sensitive ".png" ending.
				if (bitmap.getHeight() > bitmap.getWidth()) {
					if (image_croped.endsWith(".png")) {
						utility.saveBitmapToSdcard(bitmap, sdcardPath,
								mScreenWidth, mScreenHeight, "PNG");
					} else {
						utility.saveBitmapToSdcard(bitmap, sdcardPath,
								mScreenWidth, mScreenHeight, "JPG");
					}
				} else {
					if (image_croped.endsWith(".png")) {
						utility.saveBitmapToSdcard(bitmap, sdcardPath,
								mScreenHeight, mScreenWidth, "PNG");
					} else {
						utility.saveBitmapToSdcard(bitmap, sdcardPath,
								mScreenHeight, mScreenWidth, "JPG");
					}
				}

				// From here on, this display path is what the handler broadcasts.
				image_croped = ConfigLib.SDCARD_FOLDER + fileName + "_display.JPGG";
				// code save sqllit

				File file = new File(image_croped);
				Date lastModDate = new Date(file
						.lastModified());
				long modifiedInMilisecond = file.lastModified();
				Time time = new Time(modifiedInMilisecond);
				// Date's yyyy-mm-dd becomes yy/mm/dd after the replace and substring(2), followed
				// by two spaces and the hh:mm part of Time's hh:mm:ss.
				String lastModifiedDate = lastModDate.toString().replace("-",
						"/");
				lastModifiedDate = lastModifiedDate.substring(2) + "  "
						+ time.toString().substring(0, 5);
				// The save's own connection: onDestroy closes the screen's, maybe while this runs.
				DataSQLLib data = new DataSQLLib(getApplicationContext());
				data.addEvent(fileName + "_display.JPGG", 0.0f, 0,
						lastModifiedDate, null, null, null, null, false);
				data.close();
			}
			handler.sendEmptyMessage(0);

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Takes the bitmap out of the view before recycling it, so the view no longer holds a recycled
	 * bitmap; other drawable types are left untouched.
	 */
	private void recycle(ImageView iv) {
		Drawable drawable = iv.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			iv.setImageBitmap(null);
			iv.setImageDrawable(null);
			iv.postInvalidate();
			if (bitmap != null)
				bitmap.recycle();
		}
	}
}
