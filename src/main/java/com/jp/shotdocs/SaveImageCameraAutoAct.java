/*
 * Shows a cropped document photo and lets the user switch between a straight crop and a
 * curve-corrected crop, then save, save and retake, readjust, or retake. The screen runs inside a
 * parent MainAct and moves between screens by broadcasting ACTION_CHANGE_MAIN intents with extras,
 * not by starting activities. bitmap and mAjustBitmap hold the two crops, and
 * isAdjustFromCameraAutoCurve picks which one is shown and saved. A save runs run() on a worker
 * thread, which sends a message to handler; handler broadcasts the next screen and recycles both
 * bitmaps 500 ms later. The top and bottom bars hide by themselves 4 s after they were last shown,
 * or when the image is tapped.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.detector.CropPersectiveLib2;
import com.jp.shotdocs.detector.ImageDetectorLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.libs.gi.GestureImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implements Runnable so that run(), the save body, can be started with new Thread(this) from
 * onClick.
 */
public class SaveImageCameraAutoAct extends Activity implements View.OnClickListener,Runnable{
	private  Button mBtnAdjustLeft;
	private  Button mBtnAdjustRight;
	private  Button mButtonReadjust;
	private  Button mButtonSaveFromCamera;
	private  Button mButtonSaveAndRetake;
	private  Button mButtonRetake;
	
	/**
	 * Straight crop decoded from imagePath; mAjustBitmap holds the curve crop, read from
	 * imagePathCurve or built by AdjustCurveTask.
	 */
	private  Bitmap bitmap = null;
	private  Bitmap mAjustBitmap = null;
	private RelativeLayout mLnlHeader;
	private  RelativeLayout mRelBooterLayout;
	private  GestureImageView mImageView;
	private  ImageView mImageViewAdjustLeft;
	private  ImageView mImageViewAdjustRight;
	private  RelativeLayout mRetakeLayout;
	private  boolean mFlgVisibleHeader = true;
	/**
	 * AdjustCurveTask adds ".JPGG" to this base path, but the bytes it writes are PNG.
	 */
	private  String pathImageAdjustCurve = ConfigLib.SDCARD_FOLDER + "adjust_curve";
	
	private  boolean isAdjustFromCameraAutoCurve;
	private  String imagePath;
	private  String imagePathCurve;
	private  DataSQLLib mDataSQLLib;
	private  boolean isSave;
	private  String imagePathFull;
	private MainAct mMainActivity;
	private  boolean isReadjust = false;
	private  boolean isBack = false;
	private  boolean isRetake;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Starts true, so onClick ignores taps until the delayed runnable in getData clears it. Each
	 * action that leaves the screen sets it true again, which blocks double taps.
	 */
	private  boolean isClick = true;
	private  ProgressDialog pdProgress;
	/**
	 * Four corner points copied from the parent's line. AdjustCurveTask uses indices 0 and 1 as
	 * the top edge, then adds 3 and 2 after it.
	 */
	private  PointF[] mLastFrame = null;
	private  List<PointF> mCurveFrame = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_image_camera_auto);
		  // The screen size is measured before initResource, which passes it to
		  // GestureImageView.setLayoutSize.
		  Rect rectgle= new Rect();
	      Window window= this.getWindow();
	      window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
	      mScreenWidth = rectgle.width();
	      mScreenHeight = rectgle.height();
		mDataSQLLib = new DataSQLLib(SaveImageCameraAutoAct.this);
		// Cast to MainAct, whose mLineRed lists are read and cleared throughout this screen.
		mMainActivity = (MainAct) getParent();
		// initResource must run before getData, because getData touches the views it looks up.
		initResource();
		getData();
	}
	
	private void getData() {
		Bundle extras = getIntent().getExtras();
		// With no extras nothing is loaded and isClick stays true, so onClick ignores every tap.
		if (extras!= null) {
			isAdjustFromCameraAutoCurve = extras.getBoolean("adjust_from_camera_auto_curve");
			imagePath = extras.getString("image_adjust");
			imagePathCurve = extras.getString("image_adjust_curve");
			imagePathFull = extras.getString("image_source");
			// Only the presence of "BACK" matters, not its value. On a return the crops are
			// decoded at once on the UI thread instead of in LoadImageTask.
			String keyBack = extras.getString("BACK");
			if (keyBack != null) {
				isBack = true;
			}
			if (!isBack) {
				if (imagePath != null) {
					new LoadImageTask().execute(imagePath);
				}
			} else {
				mAjustBitmap = decodeFile(imagePathCurve);
				bitmap = decodeFile(imagePath);
				if (isAdjustFromCameraAutoCurve) {
					mImageView.setImageBitmap(mAjustBitmap);
				} else {
					mImageView.setImageBitmap(bitmap);
				}
			}
			// The marker image beside the active mode's button is shown and the other is hidden.
			if (isAdjustFromCameraAutoCurve) {
				mImageViewAdjustLeft.setVisibility(View.INVISIBLE);
				mImageViewAdjustRight.setVisibility(View.VISIBLE);
			} else {
				mImageViewAdjustLeft.setVisibility(View.VISIBLE);
				mImageViewAdjustRight.setVisibility(View.INVISIBLE);
			}
			mButtonSaveAndRetake.setVisibility(View.VISIBLE);
			mButtonSaveFromCamera.setVisibility(View.VISIBLE);
			mLastFrame = new PointF[4];
			// Copies the parent's current corner points for a later curve adjustment.
			mMainActivity.mLineRed.mLastFrame.toArray(mLastFrame);
			// The buttons are enabled and taps accepted only after 400 ms.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					enableButton();
					isClick = false;
				}
			}, 400);
		}
	}

	/**
	 * Reads only the image bounds first, then picks a power-of-two sample size. Example: for
	 * 3264x2448, 1632 >= 480 and 1224 >= 800 give scale 2; then 612 < 800 stops it, so the image
	 * decodes at 1632x1224. Exceptions are caught and return null, but an OutOfMemoryError is an
	 * Error and reaches the caller.
	 */
	private Bitmap decodeFile(String path) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, o);
			int scale = 1;

			// halve the sample size while the image stays at least 480x800
			while (((o.outWidth / scale / 2) >= 480)
					&& ((o.outHeight / scale / 2) >= 800))
			{
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			bitmap = BitmapFactory.decodeFile(path, o2);
			// A null decode is tried once more with the same options.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(path, o2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private void initResource() {
		  mLnlHeader = (RelativeLayout) findViewById(R.id.rl_topbar);
		  mRelBooterLayout = (RelativeLayout) findViewById(R.id.rl_botbar);
		  mRetakeLayout = (RelativeLayout) findViewById(R.id.layout_retake);
		  // Tapping the retake layout is handled in onClick like the retake button itself.
		  mRetakeLayout.setOnClickListener(this);
		  mImageView = (GestureImageView) findViewById(R.id.image_adjust_save);
		  mImageView.setLayoutSize(mScreenWidth, mScreenHeight);
		  mImageView.enableProcessTouch();
		  GestureImageView.setIsProcessTouch(true);
		  // Tapping the image shows or hides the bars.
		  mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VisibleHeaderBooter();
			}
		});
		  mBtnAdjustLeft = (Button) findViewById(R.id.btn_adjust_left);
		  mBtnAdjustLeft.setOnClickListener(SaveImageCameraAutoAct.this);
		  mBtnAdjustRight = (Button) findViewById(R.id.btn_adjust_right);
		  mBtnAdjustRight.setOnClickListener(this);
		  mButtonReadjust = (Button) findViewById(R.id.btn_readjust);
		  mButtonReadjust.setOnClickListener(this);
		  mButtonSaveFromCamera = (Button) findViewById(R.id.btn_save_camera);
		  mButtonSaveFromCamera.setOnClickListener(this);
		  mButtonSaveAndRetake = (Button) findViewById(R.id.btn_save_retake);
		  mButtonSaveAndRetake.setOnClickListener(this);
		  // Starts in straight-crop mode: the left button is disabled because that mode is already
		  // active.
		  mBtnAdjustRight.setEnabled(true);
		  mBtnAdjustLeft.setEnabled(false);
		  mImageViewAdjustLeft = (ImageView) findViewById(R.id.image_adjust_left);
		  mImageViewAdjustRight = (ImageView) findViewById(R.id.image_adjust_right);
		  mButtonRetake = (Button) findViewById(R.id.btn_retake);
		  mButtonRetake.setOnClickListener(this);
		  // Starts the first timer that hides the bars.
		  myHandler.postDelayed(myRunnable, 4000);
	}
	
	/**
	 * Called when the bars hide, so the hidden buttons cannot take taps.
	 */
	private void disableButton() {
		mRetakeLayout.setEnabled(false);
		mBtnAdjustLeft.setEnabled(false);
		mBtnAdjustRight.setEnabled(false);
		mButtonReadjust.setEnabled(false);
		mButtonSaveFromCamera.setEnabled(false);
		mButtonSaveAndRetake.setEnabled(false);
		mButtonRetake.setEnabled(false);
	}
	
	/**
	 * Also clears any pressed state, such as the one the retake layout puts on mButtonRetake.
	 */
	private void enableButton() {
		mBtnAdjustLeft.setEnabled(true);
		mBtnAdjustRight.setEnabled(true);
		mButtonReadjust.setEnabled(true);
		mButtonSaveFromCamera.setEnabled(true);
		mButtonSaveAndRetake.setEnabled(true);
		mButtonRetake.setEnabled(true);
		mRetakeLayout.setEnabled(true);
		mButtonReadjust.setPressed(false);
		mButtonSaveFromCamera.setPressed(false);
		mButtonSaveAndRetake.setPressed(false);
		mButtonRetake.setPressed(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The save thread opens its own DataSQLLib, so closing this one does not affect a save in
		// progress.
		mDataSQLLib.close();
		// A readjust keeps the parent's line lists for the adjust screen; any other exit clears
		// them so the next capture starts empty.
		if (!isReadjust) {
			mMainActivity.mLineRed.mLine.clear();
			mMainActivity.mLineRed.mLineCurve.clear();
		}
		// While a save is running the worker still reads the bitmaps, so they are left for
		// handler's delayed cleanup.
		if (!isSave) {
			recycle(mImageView);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (mAjustBitmap != null) {
				mAjustBitmap.recycle();
				mAjustBitmap = null;
			}
		}
		if (pdProgress != null) {
			pdProgress.dismiss();
			pdProgress.cancel();
			pdProgress = null;
		}
		// Removes the pending hide so it cannot run on a destroyed screen.
		myHandler.removeCallbacks(myRunnable);
		moveTaskToBack(true);
		System.gc();
	}

	/**
	 * Hiding slides the header up and the footer down and stops the timer. Showing re-arms the 4 s
	 * timer, whose runnable calls this method again to hide the bars.
	 */
	private void VisibleHeaderBooter() {
		mLnlHeader.clearAnimation();
		mRelBooterLayout.clearAnimation();
		if (mFlgVisibleHeader) {

			disableButton();
			mLnlHeader.setAnimation(outTopAnimation());
			mLnlHeader.setVisibility(View.INVISIBLE);
			mRelBooterLayout.setAnimation(outBotAnimation());
			mRelBooterLayout.setVisibility(View.INVISIBLE);
			mFlgVisibleHeader = false;
			myHandler.removeCallbacks(myRunnable);
		} else {
			enableButton();
			mLnlHeader.setVisibility(View.VISIBLE);
			mRelBooterLayout.setVisibility(View.VISIBLE);
			mFlgVisibleHeader = true;
			myHandler.removeCallbacks(myRunnable);
			myHandler.postDelayed(myRunnable, 4000);
		}
	}
	private  Handler myHandler = new Handler();

	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			VisibleHeaderBooter();
		}
	};
	/**
	 * Moves the view by one full parent height downward over 700 ms, speeding up as it goes;
	 * outTopAnimation does the same upward.
	 */
	private Animation outBotAnimation() {
		Animation outBot = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		outBot.setDuration(700);
		outBot.setInterpolator(new AccelerateInterpolator());
		return outBot;
	}

	private static Animation outTopAnimation() {
		Animation outTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, -1.0f);
		outTop.setDuration(700);
		outTop.setInterpolator(new AccelerateInterpolator());
		return outTop;
	}
	public void getPathSelection() {

	}

	/**
	 * Every branch runs only while isClick is false.
	 */
	@Override
	public void onClick(View v) {
		if (!isClick) {
			switch (v.getId()) {
			// isRetake makes handler send the user back to the camera after saving instead of to
			// the home list.
			case R.id.btn_save_retake:
				isClick = true;
				isRetake = true;
				if (bitmap != null) {
					if(pdProgress == null) {
						pdProgress = new ProgressDialog(SaveImageCameraAutoAct.this);
						pdProgress.setCanceledOnTouchOutside(false);
					}
					pdProgress.setMessage(getString(R.string.saving));
					pdProgress.show();
					// isSave tells onDestroy to leave the bitmaps for the save.
					isSave = true;
					Thread thread = new Thread(this);
					thread.start();
				}
				break;
			case R.id.btn_save_camera:
			case R.id.btn_Save:
				isClick = true;
				// A null result means there is no storage folder, so isClick is reset and the user
				// can try again.
				if (Utility.checkDataFolder() == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.sdcard_not_avaiable), Toast.LENGTH_SHORT).show();
					isClick = false;
					return;
				}
				if (bitmap != null) {
					if (pdProgress == null) {
						pdProgress = new ProgressDialog(SaveImageCameraAutoAct.this);
						pdProgress.setCanceledOnTouchOutside(false);
					}
					pdProgress.setMessage(getString(R.string.saving));
					pdProgress.show();
					isSave = true;
					Thread thread = new Thread(this);
					thread.start();
				}
				break;
			// Shows the straight crop, resets zoom and pan, and swaps which adjust button is
			// enabled.
			case R.id.btn_adjust_left:
				isAdjustFromCameraAutoCurve = false;
				mImageView.setImageBitmap(bitmap);
				mImageView.reset();
				mImageViewAdjustLeft.setVisibility(View.VISIBLE);
				mImageViewAdjustRight.setVisibility(View.INVISIBLE);
				mBtnAdjustRight.setEnabled(true);
				mBtnAdjustLeft.setEnabled(false);
				break;
			case R.id.btn_adjust_right:
				isAdjustFromCameraAutoCurve = true;
				// The curve crop is built only once; after that the cached mAjustBitmap is shown.
				if (mAjustBitmap == null) {
					if (pdProgress == null) {
						pdProgress = new ProgressDialog(SaveImageCameraAutoAct.this);
						pdProgress.setCanceledOnTouchOutside(false);
						pdProgress.setCancelable(false);
					}
					// A dialog that is still showing is cancelled before it is reused.
					if (pdProgress.isShowing()) {
						pdProgress.cancel();
					}
					pdProgress.setMessage(getResources().getString(R.string.msg_proccessing));
					pdProgress.show();
					new AdjustCurveTask().execute("");
				} else {
					mImageView.setImageBitmap(mAjustBitmap);
					mImageView.reset();
				}
				mImageViewAdjustLeft.setVisibility(View.INVISIBLE);
				mImageViewAdjustRight.setVisibility(View.VISIBLE);
				mBtnAdjustRight.setEnabled(false);
				mBtnAdjustLeft.setEnabled(true);
				break;
			case R.id.btn_readjust:
				isClick = true;
				// isReadjust keeps the parent's line lists through onDestroy. The paths and the
				// current mode go back to the adjust screen.
				isReadjust = true;
				final Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("SCREEN", "AdjustImageCameraAutoAct");
				intent.putExtra("image_adjust", imagePath);
				intent.putExtra("image_adjust_curve", imagePathCurve);
				intent.putExtra("image_source", imagePathFull);
				intent.putExtra("adjust_from_camera_auto", true);
				intent.putExtra("adjust_from_camera_auto_curve", isAdjustFromCameraAutoCurve);
				sendBroadcast(intent);
				break;
			case R.id.btn_retake:
			case R.id.layout_retake:
				// A tap on the larger layout also shows the button as pressed.
				if (v.getId() == R.id.layout_retake) {
					mButtonRetake.setPressed(true);
				}
				isClick = true;
				final Intent backIntent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				backIntent.putExtra("BACK", "");
				sendBroadcast(backIntent);
				mMainActivity.mLineRed.mLine.clear();
				mMainActivity.mLineRed.mLineCurve.clear();
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * Decodes the full-resolution source without sampling and detects points along the top edge
	 * between corners 0 and 1. It builds an outline of corner 0, the detected points, then corners
	 * 1, 3 and 2, and crops the source to that outline. The outline is also stored in the parent's
	 * mLineCurve so a readjust can show it.
	 */
	class AdjustCurveTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = BitmapFactory.decodeFile(imagePathFull);
			ImageDetectorLib detector = new ImageDetectorLib(bm.getWidth(),
					bm.getHeight());
			List<PointF> outline = new ArrayList<PointF>();
			// Holds only the detected top-edge points. It is filled on the background thread.
			mCurveFrame = new ArrayList<PointF>();
			outline.add(mLastFrame[0]);
			PointF topleft = new PointF(mLastFrame[0].x, mLastFrame[0].y);
			PointF topright = new PointF(mLastFrame[1].x, mLastFrame[1].y);
			detector.setDesHeight(800);
			Vector<PointF> result = detector.detectPointsInTopline(bm,
					topleft, topright);
			
			PointF[] curve = new PointF[result.size()];
			result.toArray(curve);
			
			for (PointF pointF : curve) {
				outline.add(pointF);
				mCurveFrame.add(pointF);
			}
			outline.add(mLastFrame[1]);
			outline.add(mLastFrame[3]);
			outline.add(mLastFrame[2]);

			mMainActivity.mLineRed.mLineCurve = outline;

			CropPersectiveLib2 cropLib = new CropPersectiveLib2();
			Bitmap bmResult = cropLib.cropPerspective(bm, outline, false);
			// Writes the result to disk as well as returning it.
			saveBitmapToSdcard(bmResult, pathImageAdjustCurve+".JPGG");
			bm.recycle();
			return bmResult;
		}

		/**
		 * Runs on the UI thread. The dialog is hidden rather than dismissed so it can be shown
		 * again.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			mAjustBitmap = result;
			if (pdProgress != null) {
				pdProgress.hide();
			}
			mImageView.setImageBitmap(mAjustBitmap);
			mImageView.reset();
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs on the worker thread. Any exception sends message 1; success, or a null imagePath with
	 * nothing saved, sends 0.
	 */
	@Override
	public void run() {
		try {
			// Set false while saving and set true again by handler: at once when the save fails,
			// otherwise in its delayed cleanup.
			MainAct.mCanCLoseApp = false;
			if (imagePath != null) {
				// curDate is both the base file name and the database key.
				long curDate = ViewModeAct.getCurrDate();
				String path = ConfigLib.SDCARD_FOLDER+curDate;
				Bitmap bm ;
				if (isAdjustFromCameraAutoCurve) {
					bm = mAjustBitmap;
				} else {
					bm = bitmap;
				}
				Utility utility = new Utility();
				// Portrait bitmaps get the screen size as width and height, and landscape ones get
				// the two swapped. The format follows imagePath's extension: ".png" gives PNG,
				// anything else JPG.
				if (bm.getHeight()>bm.getWidth()) {
					if(imagePath.endsWith(".png")) {
						utility.saveBitmapToSdcard(bm, path,mScreenWidth, mScreenHeight,"PNG");
					} else {
						utility.saveBitmapToSdcard(bm, path,mScreenWidth, mScreenHeight,"JPG");
					}
				} else {
					
					if(imagePath.endsWith(".png")) {
						utility.saveBitmapToSdcard(bm, path,mScreenHeight, mScreenWidth,"PNG");
					} else {
						utility.saveBitmapToSdcard(bm, path,mScreenHeight, mScreenWidth,"JPG");
					}
				}
				// imagePath now points at the "_display.JPGG" file for curDate, and handler
				// broadcasts it as image_home.
				imagePath = ConfigLib.SDCARD_FOLDER+curDate+"_display.JPGG";
				File file = new File(imagePath);
				Date date =new Date(file.lastModified());
				Time time = new Time(file.lastModified());
				String dateText = date.toString().replace("-", "/");
				// Date text "yyyy-mm-dd" becomes "yyyy/mm/dd", and substring(2) drops the century.
				// The first five characters of the time give hours and minutes.
				String modifiedText=dateText.substring(2)+"  "+ time.toString().substring(0,5);
				// The save's own connection: onDestroy closes the screen's, maybe while this runs.
				DataSQLLib data = new DataSQLLib(getApplicationContext());
				data.addEvent(curDate+"_display.JPGG", 0, 0, modifiedText, null, null, null, null, false);
				data.close();
			}
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
	 * bitmap. Only a BitmapDrawable is handled.
	 */
	private void recycle(ImageView iv) {
		Drawable d = iv.getDrawable();
		if (d instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			iv.setImageBitmap(null);
			iv.setImageDrawable(null);
			iv.postInvalidate();
			if (b != null) {
				b.recycle();
			}
		}
	}

	/**
	 * Errors are only printed. For PNG the quality value 95 has no effect.
	 */
	private void saveBitmapToSdcard(Bitmap mBitmap, String path) {
		File file = new File(path);
		OutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 95, outStream);
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Created on the UI thread, so handleMessage runs there. Message 0 means saved and 1 means
	 * failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdProgress != null)
				pdProgress.dismiss();
			// A failed save (what 1) leaves the screen as it was, so the user can try again.
			if (msg.what == 1) {
				isClick = false;
				isRetake = false;
				MainAct.mCanCLoseApp = true;
				Toast.makeText(getApplicationContext(), getString(R.string.sdcard_not_avaiable), Toast.LENGTH_SHORT).show();
				return;
			}
			// A retake returns to the camera; a plain save opens the home list with its progress
			// dialog.
			if (isRetake) {
				Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("BACK", "");
				intent.putExtra("image_home", imagePath);
				sendBroadcast(intent);
			} else {
				final Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("SCREEN", "HomeListAct");
				intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
				intent.putExtra("image_home", imagePath);
				sendBroadcast(intent);
			}
			// clear data and view
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Waits 500 ms after the broadcast before recycling, then allows the app to
					// close again.
					recycle(mImageView);
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					if (mAjustBitmap != null) {
						mAjustBitmap.recycle();
						mAjustBitmap = null;
					}
					MainAct.mCanCLoseApp = true;
				}
			}, 500);
		}
	};
	/**
	 * Decodes the straight crop, and the curve crop if its file exists. Both are set on the fields
	 * before onPostExecute shows the one for the current mode.
	 */
	class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {
		private int mRetry = 0;

		@Override
		protected Bitmap doInBackground(String... params) {
			// This increment comes before the loop, so mRetry goes 1 to 5 and a missing decode is
			// tried at most four times.
			mRetry++;
			String path = params[0];
			File file = new File(path);
			Bitmap bm = null;
			if (file.exists()) {
				while (bm == null && mRetry < 5) {
					try {
						mRetry++;
						bm = decodeFile(path);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
			if (imagePathCurve != null) {
				File fileCurve = new File(imagePathCurve);
				if (fileCurve.exists()) {
					try {
						mAjustBitmap = decodeFile(imagePathCurve);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						System.gc();
						// After an OutOfMemoryError a garbage collection is requested and the
						// decode is tried once more.
						mAjustBitmap = decodeFile(imagePathCurve);
					}
				}
			}
			return bm;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			// A null means the straight crop could not be loaded, so the user is sent back to the
			// camera.
			if (result == null) {
				final Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("BACK", "CameraViewAct");
				sendBroadcast(intent);
			} else {
				bitmap = result;
				if (isAdjustFromCameraAutoCurve) {
					mImageView.setImageBitmap(mAjustBitmap);
				} else {
					mImageView.setImageBitmap(bitmap);
				}
				mImageView.reset();
				super.onPostExecute(result);
			}
		}
	}
}
