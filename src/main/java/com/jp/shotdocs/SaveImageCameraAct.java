/*
 * Camera-flow variant of the save screen, with two actions: save and go to the home list, or save
 * and return to the camera. getData decodes the crop into the gesture view and enables both
 * buttons after 400 ms. A bottom bar holding the buttons hides itself 4 s after start through
 * myHandler and myRunnable, and tapping the image toggles it. A save starts only while the bar is
 * visible. It runs run() on a worker thread, which writes the image and a database entry and then
 * messages the handler. The handler picks the target screen from isRetake. isSave tells onDestroy
 * whether the handler, not onDestroy, frees the bitmap.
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
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.libs.gi.GestureImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Date;
import java.sql.Time;
import java.util.Timer;
import java.util.TimerTask;

public class SaveImageCameraAct extends Activity implements View.OnClickListener,
		Runnable {

	private GestureImageView mImageView;
	private Button mButtonSaveFromCamera, mButtonSaveAndRetake;

	private int mScreenWidth, mScreenHeight;
	private Bitmap bitmap;
	private DataSQLLib mDataSQLLib;
	private String activeColor;
	private boolean isDrawThreeLine = false;
	/**
	 * isRetake is set by the retake button and read by the handler; isSave is set before a save
	 * thread starts so onDestroy leaves the bitmap to that flow.
	 */
	private boolean isRetake, isSave;
	private String imagePath;
	private boolean isAdjustFromCamera;
	private boolean isDetected;
	private RelativeLayout mRelBooterLayout;
	private boolean isAdjustCurve;

	private ProgressDialog pdProgress;

	private String image_croped;
	private boolean isRedSave;
	private boolean isGreenSave;
	private boolean isBlueSave;

	// set visible header
	private boolean mFlgVisibleHeader = true;

	// time set time for booter
	private IncrementTask mTaskTimer;
	private Timer mTimer;
	private final int mCountTimer = 1;

	// start thead and handler timer
	private Handler myHandler = new Handler();
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			VisibleHeaderBooter();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_image_camera);
		mDataSQLLib = new DataSQLLib(this);

		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		mScreenWidth = rectgle.width();
		// rectgle.top is the height of notification bar.
		mScreenHeight = rectgle.height();

		initResource();
		getData();
	}

	private void getData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			activeColor = extras.getString(AdjustImageAct.ACTIVE_COLOR);
			isRedSave = extras.getBoolean(AdjustImageAct.POINT_RED_SAVE);
			isGreenSave = extras.getBoolean(AdjustImageAct.POINT_GREEN_SAVE);
			isBlueSave = extras.getBoolean(AdjustImageAct.POINT_BLUE_SAVE);
			// Only carried through to getPathSelection.
			isAdjustFromCamera = extras
					.getBoolean("adjust_from_camera", false);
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
						bitmap = decodeFile(cropFile);

						// decode exif image
						ExifInterface ei = new ExifInterface(image_croped);
						mImageView.setImageBitmap(bitmap);

						// Removes adjust.JPGG from the data folder once the crop is on screen.
						String adjustPath = ConfigLib.SDCARD_FOLDER + "adjust.JPGG";
						if (adjustPath != null) {
							File adjustFile = new File(adjustPath);
							if (adjustFile.exists()) {
								adjustFile.delete();
							}
						}

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			mButtonSaveAndRetake.setVisibility(View.VISIBLE);
			mButtonSaveFromCamera.setVisibility(View.VISIBLE);
			// Enabled 400 ms later, whether or not the decode worked.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					enableButton();
				}
			}, 400);
		}
	}

	private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * Same sampling as the other save screen. Example: 3264 x 2448 decodes at scale 2 to 1632 x
	 * 1224. Returns null if the file cannot be read.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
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
		// Tapping the image shows or hides the bottom bar.
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VisibleHeaderBooter();
			}
		});

		mRelBooterLayout = (RelativeLayout) findViewById(R.id.rl_botbar);
		mButtonSaveFromCamera = (Button) findViewById(R.id.btn_save_camera);
		mButtonSaveFromCamera.setOnClickListener(this);

		mButtonSaveAndRetake = (Button) findViewById(R.id.btn_save_retake);
		mButtonSaveAndRetake.setOnClickListener(this);

		// Disabled until getData's delayed enable.
		disableButton();

		// start time for visible booter
		myHandler.postDelayed(myRunnable, 4000);

	}

	private void disableButton() {
		mButtonSaveFromCamera.setEnabled(false);
		mButtonSaveAndRetake.setEnabled(false);
	}

	private void enableButton() {

		// Clears any pressed state before the buttons become usable again.
		mButtonSaveFromCamera.setPressed(false);
		mButtonSaveAndRetake.setPressed(false);

		mButtonSaveFromCamera.setEnabled(true);
		mButtonSaveAndRetake.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDataSQLLib.close();
		// Recycles only if no save was started; after a save, the handler frees the bitmap 500 ms
		// after its broadcast.
		if (!isSave) {
			recycle(mImageView);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		if (pdProgress != null) {
			pdProgress.dismiss();
			pdProgress.cancel();
			pdProgress = null;
		}

		// Drops a pending hide so it cannot run against a destroyed screen.
		myHandler.removeCallbacks(myRunnable);

	}

	private void TimerCount() {
	}

	/**
	 * Toggles the bar. Hiding disables the buttons, plays the slide-out, makes the bar invisible
	 * and cancels the pending hide. Showing enables the buttons, makes the bar visible and
	 * restarts the 4 s hide timer, so each show gets its own full 4 s.
	 */
	private void VisibleHeaderBooter() {
		// clean animation
		mRelBooterLayout.clearAnimation();
		if (mFlgVisibleHeader) {
			// disbale buttons
			disableButton();

			// start animation out bottom bar
			mRelBooterLayout.setAnimation(outBotAnimation());
			mRelBooterLayout.setVisibility(View.INVISIBLE);
			mFlgVisibleHeader = false;

			myHandler.removeCallbacks(myRunnable);
		} else {
			enableButton();

			// show bottom bar
			mRelBooterLayout.setVisibility(View.VISIBLE);
			mFlgVisibleHeader = true;
			myHandler.removeCallbacks(myRunnable);
			// restart timer to hide bottom bar
			myHandler.postDelayed(myRunnable, 4000);
		}

	}

	/**
	 * Moves the bar from its place down by one parent height (Y 0.0 to 1.0, relative to the
	 * parent) over 700 ms, speeding up as it goes.
	 */
	private Animation outBotAnimation() {
		TranslateAnimation outBot = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		outBot.setDuration(700);
		outBot.setInterpolator(new AccelerateInterpolator());
		return outBot;
	}

	public Intent getPathSelection() {
		TimerCount();

		Intent intent = new Intent();
		intent.putExtra("image_adjust", imagePath);
		intent.putExtra(AdjustImageAct.ACTIVE_COLOR, activeColor);
		intent.putExtra(AdjustImageAct.ADJUST_CURVE, isAdjustCurve);
		intent.putExtra("adjust_from_camera", isAdjustFromCamera);
		intent.putExtra(AdjustImageAct.DRAW_THREE_LINE, isDrawThreeLine);
		intent.putExtra(AdjustImageAct.CAN_DETECT, isDetected);
		intent.putExtra(AdjustImageAct.POINT_RED_SAVE, isRedSave);
		intent.putExtra(AdjustImageAct.POINT_GREEN_SAVE, isGreenSave);
		intent.putExtra(AdjustImageAct.POINT_BLUE_SAVE, isBlueSave);

		return intent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save_retake:
			disableButton();
			// Tells the handler to broadcast the camera screen instead of the home list.
			isRetake = true;

			// check sdcard avaiable
			String sdcardPath = Utility.checkDataFolder();
			if (sdcardPath == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.sdcard_not_avaiable),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Requires a decoded bitmap and a visible bar; otherwise no thread starts.
			if (bitmap != null && mRelBooterLayout.getVisibility() == View.VISIBLE) {
				if (pdProgress == null) {
					pdProgress = new ProgressDialog(SaveImageCameraAct.this);
					pdProgress.setCanceledOnTouchOutside(false);
					pdProgress.setMessage(getString(R.string.saving));
					pdProgress.show();
				}
				// Set before the thread starts so onDestroy will not recycle the bitmap that the
				// worker reads.
				isSave = true;
				Thread thread = new Thread(this);
				thread.start();
			}
			break;
		case R.id.btn_save_camera:
			disableButton();

			// check sdcard Available
			String path = Utility.checkDataFolder();
			if (path == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.sdcard_not_avaiable),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Same test as for retake; this path keeps isRetake as it was.
			if (bitmap != null && mRelBooterLayout.getVisibility() == View.VISIBLE) {
				if (pdProgress == null) {
					pdProgress = new ProgressDialog(SaveImageCameraAct.this);
					pdProgress.setCanceledOnTouchOutside(false);
					pdProgress.setMessage(getString(R.string.saving));
					pdProgress.setCancelable(false);
					pdProgress.show();
				}
				isSave = true;
				Thread thread = new Thread(this);
				thread.start();
			}
			break;
		}
	}

	/**
	 * Checks no message code. Whatever it receives, it dismisses the dialog and broadcasts
	 * "CameraViewAct" for a retake or "HomeListAct" otherwise. 500 ms later it frees the images
	 * and sets the close flag to true.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (pdProgress != null)
				pdProgress.dismiss();
			if (isRetake) {
				Intent intent = new Intent(
						ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("SCREEN", "CameraViewAct");
				intent.putExtra("image_home", image_croped);
				sendBroadcast(intent);

			} else {
				Intent intent = new Intent(
						ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("SCREEN", "HomeListAct");
				intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
				intent.putExtra("image_home", image_croped);
				sendBroadcast(intent);
			}

			new Handler().postDelayed(new Runnable() {
				public void run() {
					recycle(mImageView);
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					MainAct.mCanCLoseApp = true;
				}
			}, 500);
		};
	};

	@Override
	public void run() {
		// Set on the worker thread, so closing is blocked from the start of the save until the
		// handler's delayed cleanup.
		MainAct.mCanCLoseApp = false;
		if (image_croped != null) {
			String fileName = String.valueOf(ViewModeAct.getCurrDate());
			String sdcardPath = ConfigLib.SDCARD_FOLDER + fileName;

			Utility utility = new Utility();
			// Same orientation swap as the other save screen: a taller bitmap passes width then
			// height. The PNG or JPG choice follows the crop path's ".png" ending.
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
			Date lastModDate = new Date(file.lastModified());
			long modifiedInMilisecond = file.lastModified();
			Time time = new Time(modifiedInMilisecond);
			// yyyy-mm-dd becomes yy/mm/dd after substring(2), then two spaces and hh:mm are
			// appended.
			String lastModifiedDate = lastModDate.toString().replace("-", "/");
			lastModifiedDate = lastModifiedDate.substring(2) + "  "
					+ time.toString().substring(0, 5);
			// The save's own connection: onDestroy closes the screen's, maybe while this runs.
			DataSQLLib data = new DataSQLLib(getApplicationContext());
			data.addEvent(fileName + "_display.JPGG", 0.0f, 0,
					lastModifiedDate, null, null, null, null, false);
			data.close();
		}
		// Reached only if every step above completes; an exception ends the thread without
		// messaging the handler.
		handler.sendEmptyMessage(0);

	}

	/**
	 * Each timer run posts to a Handler made on the thread that built the task. Once counter
	 * reaches 3000, every later run toggles the bar.
	 */
	class IncrementTask extends TimerTask {
		WeakReference<TextView> mRef;
		int counter = 0;
		Handler handler = new Handler();

		public IncrementTask() {
		}

		@Override
		public void run() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (counter >= 3000) {
						VisibleHeaderBooter();
					}
					counter++;
				}
			});
		}
	}

	/**
	 * Detaches the bitmap from the view before recycling it; other drawable types are left
	 * untouched.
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
