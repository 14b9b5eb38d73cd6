/*
 * Wraps the legacy android.hardware.Camera in a SurfaceView that opens and configures the camera a
 * short delay after each surface change. Every preview frame is kept in mBuffer and run through
 * one of two ImageDetectorLib instances, and the detected corner points are posted to a
 * CameraViewAct handler as message 1. A manual capture rotates the JPEG, saves it and broadcasts a
 * switch to the adjust screen. An automatic capture saves the rotated photo and then chains a
 * second task that maps the detected quadrilateral into photo coordinates, crops it with
 * perspective, saves the crop and broadcasts. Focus alternates between autofocus passes and
 * continuous focus modes, and the static flags mIsStopPreview and mFlgTakeNoFocus gate that work.
 */
package com.jp.shotdocs.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jp.shotdocs.AdjustImageAct;
import com.jp.shotdocs.CameraViewAct;
import com.jp.shotdocs.MainAct;
import com.jp.shotdocs.R;
import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.detector.CropPersectiveLib2;
import com.jp.shotdocs.detector.DetectorUtilsLib;
import com.jp.shotdocs.detector.ImageDetectorLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.models.ALineMod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The constructors need an Activity context, because init_view casts the context to Activity to
 * read the display metrics.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Holds the pending delayed open-and-configure task so that closeDriver can cancel it before
	 * it fires.
	 */
	buildCamera mBuildCamera = null;

	public Camera mCamera;
	/**
	 * The 320x240 defaults are replaced in init_view by the display size in pixels, which becomes
	 * the detectors' layout size and the divisor of the crop scale ratio.
	 */
	int mCamWidth = 320;
	int mCamHeight = 240;
	boolean mFinished;
	private List<ALineMod> mListLines = null;
	/**
	 * Cached by setParamCamera; getPic and ProcessTakeAutoAsy read the preview size from it, so
	 * they need the camera to have been configured first.
	 */
	private Camera.Parameters mParameters;
	public Bitmap mBitmapShowAftertake;
	public Context mContext;
	public CameraViewAct.CameraHandler mHandler = null;
	SurfaceHolder mHolder;
	public boolean mAutoFocus = true;
	/**
	 * Static, so it is shared by every instance; StopPreview and StartPreview keep it in step with
	 * the preview, and both focus methods do nothing while it is true.
	 */
	public static boolean mIsStopPreview = false;
	public boolean mFlgSensor = true;
	/**
	 * Static; within this class it is only cleared, by each capture and by closeDriver, which
	 * stops the focus methods and the retry timer from issuing more focus calls.
	 */
	public static boolean mFlgTakeNoFocus = true;
	int mLoopFocus = 0;
	/**
	 * True while a focus attempt is in flight; TakePicture defers the shot by 500 ms and
	 * TakePictureAuto takes no shot while it is set.
	 */
	public boolean mFocusing = false;
	public boolean isTake = false;
	public boolean mEnableTake = true;
	private String model;
	public ProgressDialog mProcessDialog;
	/**
	 * Compared with Build.MODEL; on these models each preview frame calls System.gc() on API 14
	 * and above, and a failed autofocus switches straight back to continuous focus instead of
	 * scheduling a retry.
	 */
	private final String[] SUPPORTED_DEVICES_LIST_S2 = { "GT-I9100", "GT-I9100G", "GT-I9210", "GT-I9210T",
			"SHV-E110S", "E120S", "SGH-i727R", "GT-I9100M", "SGH-I757M", "SGH-T989D", "GT-I9108", "GT-I9100P",
			"SGH-T989", "SGH-I777", "SGH-I927", "SCH-R760", "SC-02C" };
	private String DEVICE_SAMSUNG_S2 = "GT-I9100G";
	private String DEVICE_FUJITSU_F10D = "F-10D";
	/**
	 * Uptime in milliseconds of the last focus attempt; changeModeFocusAuto starts a new attempt
	 * only when more than 2000 ms have passed since it.
	 */
	float lastFocusTime = 0;

	private String SUPPORTED_DEVICES_F05D = "F-05D";
	Timer timerChangModeFocusConti;

	/**
	 * Set after an automatic capture finishes; from then on surfaceChanged builds no new camera
	 * task.
	 */
	boolean mIsTakeAuto = false;
	/**
	 * Set when Camera.open threw; setParamCamera skips all configuration while it is true.
	 */
	private boolean isErrorCamera = false;

	/**
	 * Assigned before each setParameters call in the fallback chain, so it names the last mode
	 * that was tried, whether or not the camera accepted it.
	 */
	public String modeFocus;

	/**
	 * Rotated full-size photo shared between the capture tasks; ProcessCropTakeAutoAsy reads its
	 * size for scaling and recycles it.
	 */
	public Bitmap bitmapTake = null;
	private boolean mTakeWhenFocusing = false;
	/**
	 * Photo scaled to the preview size with width and height swapped, for example 480x640 for a
	 * 640x480 preview; shown after an automatic capture.
	 */
	public Bitmap mTmpBitmap = null;

	public CameraView(Context context) {
		super(context);
		init_view(context);
	}

	/**
	 * The layout-inflation constructor blocks back presses; setParamCamera allows them again once
	 * the preview has started.
	 */
	public CameraView(Context context, AttributeSet attribs) {
		super(context, attribs);

		MainAct.mCanBackPress = false;
		init_view(context);

	}

	/**
	 * Requires an open camera; mCamera is null before buildCamera has run and after closeDriver.
	 */
	public void StopPreview() {
		mCamera.stopPreview();
		mIsStopPreview = true;
	}

	public void StartPreview() {
		mCamera.startPreview();
		mIsStopPreview = false;
	}

	public int getCamWidth() {
		return mCamWidth;
	}

	public int getCamHeight() {
		return mCamHeight;
	}

	/**
	 * Takes the window's display size as the camera layout size, so a 1080x1920 portrait screen
	 * gives mCamWidth 1080 and mCamHeight 1920. Both detectors are built with that size before any
	 * camera parameters exist, and setParamCamera later updates them. SURFACE_TYPE_PUSH_BUFFERS is
	 * the surface type that older platform versions require for camera preview.
	 */
	private void init_view(Context context) {
		mContext = context;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		mCamHeight = displaymetrics.heightPixels;
		mCamWidth = displaymetrics.widthPixels;
		mFinished = false;
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mDetector = new ImageDetectorLib(mCamWidth, mCamHeight);
		mDetectorDotNote = new ImageDetectorLib(mCamWidth, mCamHeight);
		model = Build.MODEL;
	}

	/**
	 * The handler receives message 1 carrying the detected points for a preview frame; while it is
	 * null, onPreviewFrame stores the frame but runs no detection.
	 */
	public void setCameraHandler(CameraViewAct.CameraHandler handler) {
		mHandler = handler;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing the camera and dropping the handler here means no frame is posted to a screen
		// that is going away.
		mFinished = true;
		closeDriver();
		this.destroyDrawingCache();
		mHandler = null;
	}

	@Override
	@SuppressLint("NewApi")
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Each surface change queues a fresh buildCamera task, which opens and configures the
		// camera on the UI thread once its sleep ends.
		mFocusing = false;
		if (!mIsTakeAuto) {
			// the camera is opened if needed and configured after a short delay
			mBuildCamera = new buildCamera(holder, format, w, h);
			mBuildCamera.execute();
			// On the first pass mCamera is still null here, so setParamCamera registers the
			// preview callback itself once the camera is open.
			if (mCamera != null) {
				mCamera.setPreviewCallback(this);
			}
		}
	}

	/**
	 * When Camera.open throws, an error dialog is shown whose OK button broadcasts
	 * ACTION_CHANGE_MAIN with BACK set to HomeListAct, and isErrorCamera makes the later
	 * configuration step a no-op.
	 */
	private void openCamera() {
		try {
			mCamera = Camera.open();
			isErrorCamera = false;
		} catch (Exception e1) {
			isErrorCamera = true;
			final Dialog dialog = Utility.showDialogMessage(mContext, R.string.camera_error_title,
					R.string.camera_error);
			dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent entryIntent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
					entryIntent.putExtra("BACK", "HomeListAct");
					mContext.sendBroadcast(entryIntent);
				}
			});
			dialog.show();
			return;
		}
		// Camera.open() returns null when the device has no back-facing camera; in that case the
		// call is repeated once.
		if (null == mCamera) {
			mCamera = Camera.open();
		} else {
			isErrorCamera = false;
		}
		// A camera service error releases the camera and broadcasts the same return to the home
		// list as the open-failure dialog.
		mCamera.setErrorCallback(new Camera.ErrorCallback() {

			@Override
			public void onError(int error, Camera camera) {
				closeDriver();
				Intent entryIntent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				entryIntent.putExtra("BACK", "HomeListAct");
				mContext.sendBroadcast(entryIntent);
			}
		});
	}

	/**
	 * Preview size is fixed at 640x480 whatever w and h are. The detectors get 640x480 as their
	 * source size and (h, w) as their layout size, matching the 90-degree display rotation in
	 * portrait. The parameters reach the camera only through the setParameters calls in the
	 * focus-mode chain, and the preview starts only after that chain has run.
	 */
	@SuppressLint("NewApi")
	private void setParamCamera(SurfaceHolder holder, int format, int w, int h) {
		if (!isErrorCamera) {
			mParameters = mCamera.getParameters();
			// Raises exposure compensation by two steps for the device groups those Utility checks
			// select.
			if (Utility.isSo04dDevices() || Utility.isSo03dDevices()) {
				mParameters.setExposureCompensation(2);
			}
			mParameters.setPreviewSize(640, 480);
			mParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			// Build.VERSION.SDK is the API level as a string; white-balance locking and metering
			// areas need API 14.
			if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
				if (!mParameters.isAutoWhiteBalanceLockSupported() || Utility.isF10dDevices()) {
				} else {
					mParameters.setAutoWhiteBalanceLock(true);
				}

				if (Build.VERSION.SDK_INT < 21) {
					if (mParameters.getMaxNumMeteringAreas() > 0) {
						List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
						// Camera.Area coordinates span -1000 to 1000 across the preview, so this
						// first area is a 200x200 square at the centre, about a tenth of each
						// axis. The second area is a 200x200 square in the top-right corner. Both
						// use the maximum weight of 1000.
						Rect areaRect1 = new Rect(-100, -100, 100, 100);
						meteringAreas.add(new Camera.Area(areaRect1, 1000));
						Rect areaRect2 = new Rect(800, -1000, 1000, -800);
						meteringAreas.add(new Camera.Area(areaRect2, 1000));
						mParameters.setMeteringAreas(meteringAreas);
					}
				}
			}

			// Picks the largest exact 4:3 picture size; see getMaxSizePic.
			List<Camera.Size> sizes = mParameters.getSupportedPictureSizes();
			int sizePic = getMaxSizePic(sizes);
			mParameters.setPictureSize(sizes.get(sizePic).width, sizes.get(sizePic).height);

			mParameters.setPictureFormat(ImageFormat.JPEG);
			mParameters.setJpegQuality(100);

			mDetector.updateSourceSize(640, 480);// 640 - 480
			mDetector.updateLayoutSize(h, w);
			mDetectorDotNote.updateSourceSize(640, 480);// 640 - 480
			mDetectorDotNote.updateLayoutSize(h, w);
			// The nested check repeats the outer one. On API 8 and above, the preview is turned 90
			// degrees through reflection unless the screen is landscape; older versions instead
			// get the orientation and rotation string parameters.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
					if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						setDisplayOrientation(mCamera, 90);
					}
				}
			} else {
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mParameters.set("orientation", "portrait");
					mParameters.set("rotation", 90);
				}
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mParameters.set("orientation", "landscape");
					mParameters.set("rotation", 90);
				}
			}

			if (mCamera != null) {
				try {
					mCamera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				mCamera.setPreviewCallback(CameraView.this);
				// try the focus modes from most to least preferred
				if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
					// A focus mode the camera rejects makes setParameters throw a
					// RuntimeException, and control falls to the next mode in the chain.
					try {
						mParameters.setFocusMode("continuous-picture");
						modeFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
						mCamera.setParameters(mParameters);
					} catch (Exception e) {
						try {
							mParameters.setFocusMode("continuous-video");
							modeFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

							mCamera.setParameters(mParameters);
						} catch (Exception e1) {
							try {
								mParameters.setFocusMode("macro");
								modeFocus = Camera.Parameters.FOCUS_MODE_MACRO;
								mCamera.setParameters(mParameters);
							} catch (Exception e2) {
								try {
									mParameters.setFocusMode("auto");
									modeFocus = Camera.Parameters.FOCUS_MODE_AUTO;
									mCamera.setParameters(mParameters);
								} catch (Exception e3) {

								}

							}
						}
					}
				} else {
					try {
						mParameters.setFocusMode("continuous-video");
						modeFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
						mCamera.setParameters(mParameters);

					} catch (Exception e) {
						try {
							mParameters.setFocusMode("macro");
							modeFocus = Camera.Parameters.FOCUS_MODE_MACRO;
							mCamera.setParameters(mParameters);
						} catch (Exception e1) {
							try {
								mParameters.setFocusMode("auto");
								modeFocus = Camera.Parameters.FOCUS_MODE_AUTO;
								mCamera.setParameters(mParameters);
							} catch (Exception e2) {
							}

						}

					}

				}

				// Below API 14 an explicit focus pass starts as soon as the preview runs; newer
				// versions rely on the continuous mode set above.
				mCamera.startPreview();
				if (Integer.parseInt(Build.VERSION.SDK) < 14) {
					try {
						changeModeFocusAuto();
					} catch (Exception e) {
						e.fillInStackTrace();
					}
				}

				MainAct.mCanBackPress = true;
			}
		}
	}

	/**
	 * Camera drivers list sizes in either ascending or descending order. Comparing the first and
	 * last widths decides which end the scan starts from, so the first exact 4:3 match found is
	 * the largest. For example, in [4000x3000, 3264x2448, ...] the check 4*3000/3 = 4000 matches
	 * at index 0. If no entry is 4:3, index 0 is returned, and an empty list throws.
	 */
	private int getMaxSizePic(List<Camera.Size> size) {
		int sizePic = 0;
		if (size.get(0).width > size.get(size.size() - 1).width) {
			for (int i = 0; i < size.size(); i++) {
				if ((4f * size.get(i).height / 3f) == size.get(i).width) {
					sizePic = i;
					break;
				}
			}
		} else {
			for (int i = size.size() - 1; i >= 0; i--) {
				if ((4f * size.get(i).height / 3f) == size.get(i).width) {
					sizePic = i;
					break;
				}
			}
		}
		return sizePic;
	}

	/**
	 * The raw frame is kept in mBuffer for getPic and for the automatic capture. Detection runs
	 * only when no earlier message 1 is still queued, so frames that arrive while the handler is
	 * busy are dropped instead of piling up. Camera mode 1 uses mDetector and any other mode uses
	 * mDetectorDotNote. Exceptions are printed and swallowed so that the preview keeps running.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		try {
			mBuffer = data;
			if (Arrays.asList(SUPPORTED_DEVICES_LIST_S2).contains(model)) {
				if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
					System.gc();
				}
			} else if (model.equals(SUPPORTED_DEVICES_F05D)) {
				System.gc();
			}

			synchronized (this) {
				if (mHandler != null) {
					if (!mHandler.hasMessages(1)) {
						Vector<PointF> points = null;
						if (CameraViewAct.cameraMode == 1) {
							points = mDetector.detectOnLastFrame(data);
						} else {
							points = mDetectorDotNote.detectOnLastFrame(data);
						}

						mHandler.sendMessage(mHandler.obtainMessage(1, points));

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
		}
	}

	/**
	 * Chooses the size whose height is closest to h. Among the sizes with that same height, it
	 * then takes the width closest to w and writes that width into the chosen Size object. For
	 * example, with w 800, h 480 and sizes 640x480, 800x480 and 1280x720, height 480 matches first
	 * on 640x480, the width differences are [160, 0], and the result becomes 800x480. A null list
	 * returns null.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// find the size whose height is closest to the target height
		for (Camera.Size size : sizes) {
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		List<Integer> list = new ArrayList<Integer>();
		for (Camera.Size size : sizes) {
			if (size.height == optimalSize.height) {
				list.add(size.width);
			}
		}
		List<Integer> listmin = new ArrayList<Integer>();
		for (Integer i : list) {
			listmin.add(Math.abs(i - w));
		}
		int minIndex = getMinValue((ArrayList<Integer>) listmin);
		optimalSize.width = list.get(minIndex);
		return optimalSize;
	}

	/**
	 * Returns the index of the first smallest value, so ties keep the earliest entry; an empty
	 * list throws.
	 */
	public int getMinValue(ArrayList<Integer> numbers) {
		int minSoFar = numbers.get(0);
		int count = 0;
		for (int a = 0; a < numbers.size(); a++) {
			if (numbers.get(a) < minSoFar) {
				minSoFar = numbers.get(a);
				count = a;
			}
		}
		return count;
	}

	public byte[] mBuffer;
	ImageDetectorLib mDetector;
	ImageDetectorLib mDetectorDotNote;

	/**
	 * Converts the last NV21 preview frame to a Bitmap by compressing it to JPEG at quality 100
	 * and decoding the result. The compress rectangle runs from (x, y) to the full preview width
	 * and height. At least one preview frame must have arrived, and setParamCamera must have run.
	 */
	public Bitmap getPic(int x, int y, int w, int h) {
		System.gc();
		Bitmap b;

		Camera.Size s = mParameters.getPreviewSize();

		YuvImage yuvimage = new YuvImage(mBuffer, ImageFormat.NV21, s.width, s.height, null);

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		yuvimage.compressToJpeg(new Rect(x, y, s.width, s.height), 100, outStream);

		b = BitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size());
		System.gc();
		return b;
	}

	/**
	 * Returns the point with the smallest DetectorUtilsLib distance to the anchor, keeping the
	 * first one on ties; an empty vector throws.
	 */
	private PointF findBestPoint(Vector<PointF> points, PointF anchor) {
		// linear search
		PointF result = points.get(0);
		float min = Float.MAX_VALUE;
		for (PointF p : points) {
			float d = (float) DetectorUtilsLib.getDistance(p, anchor);
			if (min > d) {
				min = d;
				result = p;
			}
		}
		return result;
	}

	/**
	 * The pending build task is cancelled first so that it cannot reopen the camera afterwards.
	 * The preview callback is removed before release so that no frame arrives for a released
	 * camera. Setting mCamera to null lets a later buildCamera pass open it again.
	 */
	public void closeDriver() {
		if (mBuildCamera != null) {
			mBuildCamera.cancel(true);
		}
		if (mCamera != null) {
			mFlgTakeNoFocus = false;
			mCamera.cancelAutoFocus();
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Called through reflection; any failure is ignored and leaves the preview unrotated.
	 */
	protected void setDisplayOrientation(Camera camera, int angle) {
		Method method;
		try {
			method = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
			if (method != null)
				method.invoke(camera, new Object[] { angle });
		} catch (Exception e1) {
		}
	}

	/**
	 * Runs Hough-line detection on the current preview frame and draws each result with at least
	 * four points as a closed quadrilateral 0-1-2-3-0. The colours go blue, green, red, with
	 * stroke widths 6, 4 and 2. The image is then saved as shotdoc_houghline/image.jpg on external
	 * storage.
	 */
	public Vector<Vector<PointF>> testHoughline() {
		Bitmap bitmap = getPic(0, 0, mCamHeight, mCamWidth);
		Vector<Vector<PointF>> result = null;
		if (CameraViewAct.cameraMode == 1) {
			result = mDetector.detectByHoughLine(bitmap);
		} else {
			result = mDetectorDotNote.detectByHoughLine(bitmap);
		}

		// draw lines
		// draw follow by blue-green-red

		Matrix matrix = new Matrix();
		matrix.setRotate(90);
		// The bitmap is rotated 90 degrees, then scaled so that its former height fills mCamWidth
		// and its former width fills mCamHeight. With a 640x480 frame on a 1080x1920 view, the
		// scale is 2.25 across and 3 down.
		matrix.postScale((float) mCamWidth / bitmap.getHeight(), (float) mCamHeight / bitmap.getWidth());
		Bitmap bitmapTemp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (bitmap != null) {
			bitmap.recycle();
		}
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotdoc_houghline";
		File f = new File(path);
		if (!f.exists() || !f.isDirectory())
			f.mkdir();
		Canvas canvas = new Canvas(bitmapTemp);
		Paint p = new Paint();
		p.setColor(Color.GREEN);
		int lw = 6;
		p.setStrokeWidth(lw);
		int[] color = { Color.BLUE, Color.GREEN, Color.RED };
		int i = 0;
		for (Vector<PointF> vector : result) {
			if (vector != null && vector.size() >= 4) {
				p.setColor(color[i++]);
				p.setStrokeWidth(lw);
				lw -= 2;
				// show line

				canvas.drawLine(vector.get(0).x, vector.get(0).y, vector.get(1).x, vector.get(1).y, p);
				canvas.drawLine(vector.get(1).x, vector.get(1).y, vector.get(2).x, vector.get(2).y, p);
				canvas.drawLine(vector.get(2).x, vector.get(2).y, vector.get(3).x, vector.get(3).y, p);
				canvas.drawLine(vector.get(0).x, vector.get(0).y, vector.get(3).x, vector.get(3).y, p);
			}
		}
		saveImage(bitmapTemp, path + "/image.jpg");

		return result;

	}

	/**
	 * Replaces any existing file with a JPEG at quality 95; a path that cannot be opened is only
	 * logged.
	 */
	public void saveImage(Bitmap bm, String file_path) {
		File file = new File(file_path);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream outputStream = new FileOutputStream(file);

			bm.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recreated on every capture call; the delayed retry in TakePicture and TakeWhenFocusing read
	 * whichever callbacks were set last.
	 */
	Camera.PictureCallback myPictureCallback_RAW;
	Camera.PictureCallback myPictureCallback_JPG;
	Camera.ShutterCallback myShutterCallback;

	/**
	 * Before the shot, this disables the button, stops further focus work, detaches the preview
	 * callback so mBuffer keeps the last frame, and clears the overlay. While a focus attempt is
	 * running, the capture is retried once after 500 ms on a timer thread. When mBuffer or camera
	 * is null and no focus is running, no picture is taken. The JPEG callback hands the data to
	 * ProcessTakeAsy.
	 */
	public void TakePicture(Camera camera, final int modeScreen, final String path,
			final ImageView imgViewShowAfterTake, final CameraDrawView mCameraDraw, final Button btnShot) {
		myShutterCallback = new Camera.ShutterCallback() {
			public void onShutter() {
			}
		};

		myPictureCallback_RAW = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
			}
		};

		myPictureCallback_JPG = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				ProcessTakeAsy processTakeAsy = new ProcessTakeAsy(modeScreen, path, data, imgViewShowAfterTake,
						mCameraDraw);
				processTakeAsy.execute();
			}
		};

		btnShot.setEnabled(false);
		mFlgTakeNoFocus = false;
		mCamera.setPreviewCallback(null);
		mCameraDraw.setPoints(null);
		mCameraDraw.postInvalidate();
		if (mBuffer == null || camera == null || mFocusing) {
			if (mFocusing) {
				// retry once focusing has had time to finish
				mTakeWhenFocusing = true;
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						if (mCamera != null) {
							mCamera.takePicture(myShutterCallback, null, myPictureCallback_JPG);
						}
					}
				}, 500);
			}

		} else {
			try {
				camera.takePicture(myShutterCallback, null, myPictureCallback_JPG);
			} catch (Exception e) {
				closeDriver();
				e.fillInStackTrace();
			}

		}
	}

	/**
	 * Polls mFocusing without pausing and takes the picture once it reads false.
	 */
	class TakeWhenFocusing extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			boolean isFocusing = true;
			while (isFocusing) {
				if (!mFocusing) {
					isFocusing = false;
					mCamera.takePicture(myShutterCallback, null, myPictureCallback_JPG);
				}
			}
			return null;
		}

	}

	/**
	 * Rotates by screen mode (portrait 0, reverse landscape 90, reverse portrait -180, default
	 * landscape -90), saves the result, and recycles both bitmaps on the UI thread.
	 */
	class SaveImgSourceAsytask extends AsyncTask<String, Void, Bitmap> {
		Bitmap bitmapTemp;
		int mModeScreen;
		Bitmap bitmap;
		String path;

		public SaveImgSourceAsytask(int modeScreen, Bitmap btm, String path) {
			mModeScreen = modeScreen;
			bitmap = btm;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Matrix matrix = new Matrix();
			switch (mModeScreen) {
			case CameraViewAct.MODE_ROTATE_PORTRAIT:
				matrix.setRotate(0);
				break;
			case CameraViewAct.MODE_ROTATE_LANDSCAPE_REVERSE:
				matrix.setRotate(90);
				break;
			case CameraViewAct.MODE_ROTATE_PORTRAIT_REVERSE:
				matrix.setRotate(-180);
				break;
			case CameraViewAct.MODE_ROTATE_LANDSCAPE_DEFAUFT:
				matrix.setRotate(-90);
				break;
			default:
				break;
			}
			bitmapTemp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			saveImage(bitmapTemp, path);
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			if (bitmapTemp != null) {
				bitmapTemp.recycle();
				bitmapTemp = null;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Shows a progress dialog and stops the preview, then decodes and rotates the JPEG off the UI
	 * thread and writes it to path. Afterwards it builds a thumbnail from the last preview frame
	 * and broadcasts SCREEN=AdjustImageAct with the saved path.
	 */
	class ProcessTakeAsy extends AsyncTask<String, Void, Bitmap> {
		int modeScreen;
		String path;
		/**
		 * This dialog field belongs to the task; the outer mProcessDialog is a separate field.
		 */
		ProgressDialog mProcessDialog;
		AdjustImageAct adjustImageAct = new AdjustImageAct();
		ImageDetectorLib imageDetectorLib = new ImageDetectorLib();
		byte[] jpegData;
		ImageView imgViewShowAfterTake;
		CameraDrawView mCameraDraw;

		public ProcessTakeAsy(int modeScreen, String path, byte[] jpegData, ImageView imgViewShowAfterTake,
				CameraDrawView mCameraDraw) {
			this.modeScreen = modeScreen;
			this.path = path;
			this.jpegData = jpegData;
			this.imgViewShowAfterTake = imgViewShowAfterTake;
			this.mCameraDraw = mCameraDraw;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				isTake = true;
				mProcessDialog = new ProgressDialog(mContext);
				mProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mProcessDialog.setMessage(getResources().getString(R.string.msg_proccessing));
				mProcessDialog.setCanceledOnTouchOutside(false);
				mProcessDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCamera.stopPreview();
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap mSource = adjustImageAct.decodeByteArray(jpegData);
			bitmapTake = null;

			// Rotation per screen mode: portrait 90, reverse landscape -180, reverse portrait -90,
			// and default landscape or any other mode 0.
			switch (modeScreen) {
			case CameraViewAct.MODE_ROTATE_PORTRAIT:
				bitmapTake = imageDetectorLib.rotateBitmap(mSource, 90);
				break;
			case CameraViewAct.MODE_ROTATE_LANDSCAPE_REVERSE:
				bitmapTake = imageDetectorLib.rotateBitmap(mSource, -180);
				break;
			case CameraViewAct.MODE_ROTATE_PORTRAIT_REVERSE:
				bitmapTake = imageDetectorLib.rotateBitmap(mSource, -90);
				break;
			case CameraViewAct.MODE_ROTATE_LANDSCAPE_DEFAUFT:
				bitmapTake = imageDetectorLib.rotateBitmap(mSource, 0);
				break;
			default:
				bitmapTake = imageDetectorLib.rotateBitmap(mSource, 0);
				break;
			}

			File file = new File(path);
			try {
				FileOutputStream outputStream = new FileOutputStream(file);
				mSource.recycle();

				bitmapTake.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
				bitmapTake.recycle();
				try {
					outputStream.close();
					System.gc();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			adjustImageAct = null;
			jpegData = null;
			try {
				mProcessDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCameraDraw.setPoints(null);
			mCameraDraw.postInvalidate();

			// getPic reads mBuffer, which still holds the last preview frame because the preview
			// callback was detached before capture.
			mBitmapShowAftertake = imageDetectorLib.rotateBitmap(CameraView.this.getPic(0, 0, 0, 0), 90);

			imgViewShowAfterTake.setImageBitmap(mBitmapShowAftertake);
			Intent entryIntent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			entryIntent.putExtra("SCREEN", "AdjustImageAct");
			entryIntent.putExtra("image_adjust", this.path);
			entryIntent.putExtra("adjust_from_camera", true);

			imageDetectorLib = null;

			mContext.sendBroadcast(entryIntent);
		}
	}

	/**
	 * No picture is taken when camera is null or a focus attempt is running. Otherwise focus work
	 * stops, the preview callback is detached and the shot is fired. Its JPEG callback stores a
	 * new ProcessTakeAutoAsy in processTakeAutoAsy and runs it.
	 */
	public void TakePictureAuto(Camera camera, final int modeScreen, final String path, final String pathCrop,
			final RelativeLayout mViewCameraAfterTake, final CameraDrawView mCameraDraw,
			final ImageView imgViewShowAfterTake, final Vector<PointF> mLastFrame, final MainAct mMainActivity) {
		myShutterCallback = new Camera.ShutterCallback() {
			public void onShutter() {
			}
		};

		myPictureCallback_RAW = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
			}
		};

		myPictureCallback_JPG = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				processTakeAutoAsy = new ProcessTakeAutoAsy(modeScreen, path, pathCrop, mViewCameraAfterTake,
						mCameraDraw, imgViewShowAfterTake, mLastFrame, mMainActivity, data);

				processTakeAutoAsy.execute();
			}
		};

		if (camera == null || mFocusing) {

		} else {
			try {
				mFlgTakeNoFocus = false;
				mCamera.setPreviewCallback(null);
				camera.takePicture(myShutterCallback, null, myPictureCallback_JPG);
			} catch (Exception e) {
				closeDriver();
				e.printStackTrace();
			}
		}
	}

	public ProcessTakeAutoAsy processTakeAutoAsy;

	/**
	 * The constructor runs detection again on the last preview frame with the detector for the
	 * current mode. It keeps the caller's mLastFrame only when that new detection finds no points,
	 * and camera mode 2 always uses portrait rotation.
	 */
	public class ProcessTakeAutoAsy extends AsyncTask<String, Void, Bitmap> {
		int modeScreen;
		String path;
		String pathCrop;
		RelativeLayout mViewCameraAfterTake;
		CameraDrawView mCameraDraw;
		ImageView imgViewShowAfterTake;
		AdjustImageAct adjustImageAct = new AdjustImageAct();
		ImageDetectorLib imageDetectorLib = new ImageDetectorLib();
		Vector<PointF> mLastFrame;
		MainAct mMainActivity;
		Vector<PointF> mFrameShow;
		Matrix matrix2;
		byte[] jpegData;

		public ProcessTakeAutoAsy(int modeScreen, String path, String pathCrop,
				RelativeLayout mViewCameraAfterTake, CameraDrawView mCameraDraw, ImageView imgViewShowAfterTake,
				Vector<PointF> mLastFrame, MainAct mMainActivity, byte[] jpegData) {
			this.mMainActivity = mMainActivity;
			this.jpegData = jpegData;
			if (CameraViewAct.cameraMode == 1) {
				this.mLastFrame = mDetector.detectOnLastFrame(mBuffer);
			} else {
				this.mLastFrame = mDetectorDotNote.detectOnLastFrame(mBuffer);
			}
			if (this.mLastFrame.size() == 0) {
				this.mLastFrame = mLastFrame;
			}
			this.imgViewShowAfterTake = imgViewShowAfterTake;
			this.mViewCameraAfterTake = mViewCameraAfterTake;
			if (2 == CameraViewAct.cameraMode) {
				this.modeScreen = CameraViewAct.MODE_ROTATE_PORTRAIT;
			} else {
				this.modeScreen = modeScreen;
			}
			this.path = path;
			this.pathCrop = pathCrop;
			this.mCameraDraw = mCameraDraw;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				System.gc();
				isTake = true;
				mProcessDialog = new ProgressDialog(mContext);
				mProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mProcessDialog.setMessage(getResources().getString(R.string.msg_proccessing));
				mProcessDialog.setCanceledOnTouchOutside(false);
				if (mProcessDialog != null) {
					mProcessDialog.show();
				}
				mCameraDraw.setPoints(null);
				mCameraDraw.postInvalidate();
				mFrameShow = new Vector<PointF>();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The after-capture overlay view is shown only when a frame was found.
			if (mLastFrame.size() > 0) {
				mViewCameraAfterTake.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The points are copied because ProcessCropTakeAutoAsy scales and rotates mLastFrame
			// in place; the copies stay in preview coordinates for the overlay.
			for (PointF m : mLastFrame) {
				PointF point = new PointF(m.x, m.y);
				mFrameShow.add(point);
			}
			// Dropping the handler stops onPreviewFrame from posting, and the MainAct line lists
			// are emptied before the red line is rebuilt later.
			mHandler = null;
			mAutoFocus = false;
			mMainActivity.mLineBlue.clear();
			mMainActivity.mLineGreen.clear();
			mMainActivity.mLineRed.clear();
			mCamera.stopPreview();
			Bitmap mSource = adjustImageAct.decodeByteArray(jpegData);
			bitmapTake = null;
			jpegData = null;

			// The photo is first rotated 90 degrees into bitmapTake; mTmpBitmap is that photo
			// shrunk to the preview size with its axes swapped.
			bitmapTake = imageDetectorLib.rotateBitmap(mSource, 90);
			Camera.Size s = mParameters.getPreviewSize();
			try {
				mTmpBitmap = Bitmap.createScaledBitmap(bitmapTake, s.height, s.width, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bitmap rotateSource = null;
			// matrix2 turns points about the centre of bitmapTake by the same angle that
			// rotateSource is turned. For plus or minus 90 degrees, it also shifts by |cx - cy| to
			// follow the swapped dimensions. For a 3000x4000 bitmapTake, cx is 1500, cy is 2000
			// and the shift is (500, -500), which moves the centre to (2000, 1500), the centre of
			// the 4000x3000 rotated bitmap.
			if (mLastFrame.size() > 0) {
				matrix2 = new Matrix();
				Matrix matrix1 = new Matrix();
				float mCenterX = bitmapTake.getWidth() / 2;
				float mCenterY = bitmapTake.getHeight() / 2;
				float mTran = Math.abs(mCenterX - mCenterY);
				switch (modeScreen) {
				case CameraViewAct.MODE_ROTATE_PORTRAIT:
					matrix1.setRotate(0);
					matrix2.setRotate(0, mCenterX, mCenterY);
					rotateSource = imageDetectorLib.rotateBitmap(bitmapTake, 0);
					break;
				case CameraViewAct.MODE_ROTATE_LANDSCAPE_REVERSE:
					matrix1.setRotate(90);
					matrix2.setRotate(90, mCenterX, mCenterY);
					matrix2.postTranslate(mTran, -mTran);
					rotateSource = imageDetectorLib.rotateBitmap(bitmapTake, 90);
					break;
				case CameraViewAct.MODE_ROTATE_PORTRAIT_REVERSE:
					matrix1.setRotate(-180);
					matrix2.setRotate(-180, mCenterX, mCenterY);
					rotateSource = imageDetectorLib.rotateBitmap(bitmapTake, -180);
					break;
				case CameraViewAct.MODE_ROTATE_LANDSCAPE_DEFAUFT:
					matrix1.setRotate(-90);
					matrix2.setRotate(-90, mCenterX, mCenterY);
					matrix2.postTranslate(mTran, -mTran);
					rotateSource = imageDetectorLib.rotateBitmap(bitmapTake, -90);
					break;
				default:

					matrix1.setRotate(0);
					matrix2.setRotate(0, mCenterX, mCenterY);
					rotateSource = imageDetectorLib.rotateBitmap(bitmapTake, 0);
					break;
				}

			}
			saveImage(rotateSource, path);
			return rotateSource;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Marks the automatic capture as done so that later surface changes build no camera
			// task. It then shows the preview-sized photo and the copied frame, and chains the
			// crop task with the rotated photo and matrix2.
			mIsTakeAuto = true;
			super.onPostExecute(result);

			adjustImageAct = null;
			imgViewShowAfterTake.setImageBitmap(mTmpBitmap);
			mCameraDraw.setPoints(mFrameShow);
			mCameraDraw.postInvalidate();

			try {
				if (mProcessDialog != null) {
					mProcessDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			imageDetectorLib = null;
			ProcessCropTakeAutoAsy processCropTakeAutoAsy = new ProcessCropTakeAutoAsy(path, pathCrop, mLastFrame,
					mMainActivity, result, matrix2);

			processCropTakeAutoAsy.execute();
		}
	}

	/**
	 * Returns deep copies with entries 2 and 3 swapped. This turns the corner order built below
	 * (top-left, top-right, bottom-left, bottom-right) into the ring order top-left, top-right,
	 * bottom-right, bottom-left. At least four points are required.
	 */
	private ArrayList<PointF> cloneList(List<PointF> points) {
		ArrayList<PointF> clone = new ArrayList<PointF>(points.size());
		for (PointF item : points)
			clone.add(new PointF(item.x, item.y));
		float temp = clone.get(2).x;
		clone.get(2).x = clone.get(3).x;
		clone.get(3).x = temp;

		temp = clone.get(2).y;
		clone.get(2).y = clone.get(3).y;
		clone.get(3).y = temp;
		return clone;
	}

	class ProcessCropTakeAutoAsy extends AsyncTask<String, Void, Bitmap> {
		String path;
		String pathCrop;
		Vector<PointF> mLastFrame;
		MainAct mMainActivity;
		ProgressDialog mProcessDialog;
		Bitmap bitmap;
		Matrix matrix2;

		public ProcessCropTakeAutoAsy(String path, String pathCrop, Vector<PointF> mLastFrame,
				MainAct mMainActivity, Bitmap bitmap, Matrix matrix2) {
			this.path = path;
			this.pathCrop = pathCrop;
			this.mLastFrame = mLastFrame;
			this.mMainActivity = mMainActivity;
			this.bitmap = bitmap;
			this.matrix2 = matrix2;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				mProcessDialog = new ProgressDialog(mContext);
				mProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mProcessDialog.setMessage(getResources().getString(R.string.adjusting));
				mProcessDialog.setCanceledOnTouchOutside(false);
				mProcessDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The points are in view coordinates, so they are scaled by the photo width over the
			// view width. A 3000-wide photo on a 1080-wide view gives about 2.78, moving (540,
			// 960) to about (1500, 2667). matrix2 then carries the points into the rotated
			// bitmap's frame.
			double ratio = (double) bitmapTake.getWidth() / mCamWidth;
			refixPointWithRatio(mLastFrame, ratio);
			rotatePointsWithMatrix(mLastFrame, matrix2);
			bitmapTake.recycle();
			CropPersectiveLib2 cropPersectiveLib2 = new CropPersectiveLib2();
			// The crop is taken from the rotated bitmap passed in from ProcessTakeAutoAsy, using
			// the transformed points, and saved to pathCrop at JPEG quality 95.
			Bitmap bmCropRotate = cropPersectiveLib2.cropPerspective(bitmap, mLastFrame, true);
			bitmap.recycle();
			File file = new File(pathCrop);
			try {
				FileOutputStream outputStream = new FileOutputStream(file);
				bmCropRotate.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);

				bmCropRotate.recycle();
				try {
					outputStream.close();
					System.gc();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// pick the frame point nearest to each image corner
			List<PointF> nearest = new ArrayList<PointF>();
			nearest.add(findBestPoint(mLastFrame, new PointF(0, 0)));
			nearest.add(findBestPoint(mLastFrame, new PointF(bitmapTake.getWidth(), 0)));
			nearest.add(findBestPoint(mLastFrame, new PointF(0, bitmapTake.getHeight())));
			nearest.add(findBestPoint(mLastFrame, new PointF(bitmapTake.getWidth(), bitmapTake.getHeight())));
			// The four nearest points, in ring order, are appended to both the line and the frame
			// list of MainAct's red line, and its save flags are cleared.
			ArrayList<PointF> outline = cloneList(nearest);
			for (PointF item : outline) {
				mMainActivity.mLineRed.mLine.add(item);
				mMainActivity.mLineRed.mLastFrame.add(item);
			}
			mMainActivity.mLineRed.isSave = false;
			mMainActivity.mLineRed.isSaveCurve = false;

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				mProcessDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sends the crop path as image_adjust and the uncropped path as image_source to
			// SaveImageCameraAutoAct.
			Intent entryIntent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			entryIntent.putExtra("SCREEN", "SaveImageCameraAutoAct");
			entryIntent.putExtra("image_adjust", pathCrop);
			entryIntent.putExtra("image_source", path);
			entryIntent.putExtra("adjust_from_camera", true);
			mContext.sendBroadcast(entryIntent);
		}

	}

	/**
	 * Scales each point in place; callers that still need the original coordinates must copy them
	 * first.
	 */
	private void refixPointWithRatio(List<PointF> des, final double ratio) {
		for (PointF pointF : des) {
			pointF.x = (float) (pointF.x * ratio);
			pointF.y = (float) (pointF.y * ratio);
		}
	}

	/**
	 * The delay runs off the UI thread, and opening and configuring happen in onPostExecute on the
	 * UI thread. cancel(true) from closeDriver interrupts the sleep, and a cancelled AsyncTask
	 * never reaches onPostExecute.
	 */
	private class buildCamera extends AsyncTask {

		private SurfaceHolder holder;
		private int format;
		private int w;
		private int h;

		public buildCamera(SurfaceHolder holder, int format, int w, int h) {
			this.holder = holder;
			this.format = format;
			this.w = w;
			this.h = h;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The devices those Utility checks select wait 350 ms; all others wait 700 ms.
				if (Utility.isSo04dDevices() || Utility.isSo03dDevices()) {
					Thread.sleep(350);
				} else {
					Thread.sleep(700);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(Object result) {
			// When the camera is not open yet, this pass opens it first; then the parameters are
			// applied. Nothing happens unless the view's left edge is at 0.
			int left = getLeft();
			if (left == 0 && holder != null) {
				if (mCamera == null) {
					openCamera();
				}
				setParamCamera(holder, format, w, h);
			}
		}
	}

	/**
	 * Starts a focus attempt only when taking is enabled, mFlgTakeNoFocus is set, the preview
	 * runs, and more than 2000 ms have passed since the last attempt. With the last attempt at
	 * 2500 and now at 5000, it proceeds; with the last at 3500, it only clears mFocusing. The
	 * F-10D model gets macro mode, API 14 and above gets continuous-picture, older versions get
	 * continuous-video, and macro is the fallback if setting fails.
	 */
	public void changeModeFocusAuto() {
		mFocusing = false;
		if (mEnableTake) {
			if (mFlgTakeNoFocus && !mIsStopPreview) {
				float now = SystemClock.uptimeMillis();
				if (now - lastFocusTime > 2000) {
					mFocusing = true;
					lastFocusTime = now;
					if (mCamera != null) {
						Camera.Parameters param = mCamera.getParameters();
						try {
							if (DEVICE_FUJITSU_F10D.equals(model)) {
								try {
									param.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
									mCamera.setParameters(param);
								} catch (Exception e1) {
									e1.printStackTrace();
									mFocusing = false;
								}
							} else if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
								param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
							} else {
								param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
							}
							Log.e("Qth", "check forcus - fail set FOCUS_MODE_CONTINUOUS_PICTURE (2) " + model);
							mCamera.setParameters(param);
						} catch (Exception e) {
							try {
								param.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
								mCamera.setParameters(param);
							} catch (Exception e1) {
								e1.printStackTrace();
								mFocusing = false;
							}
						}

						// Any running focus is cancelled before a new autoFocus is requested;
						// below API 21 the result arrives in callBack.
						mCamera.cancelAutoFocus();

						// on API 21+ autofocus is skipped and treated as focused
						if (Build.VERSION.SDK_INT < 21) {
							try {
								mCamera.autoFocus(callBack);
							} catch (Exception e) {
								e.fillInStackTrace();
								mFocusing = false;
							}
						} else {
							mAutoFocus = true;
							mFocusing = false;
						}

					}
				} else {
					mFocusing = false;
				}
			}
		}
	}

	/**
	 * Counts focus callbacks; on the 11th call the camera is reconnected and the count starts
	 * over.
	 */
	int countFocus = 0;
	/**
	 * On success, any pending switch timer is replaced and continuous focus returns after 100 ms
	 * on a timer thread. On failure, models in SUPPORTED_DEVICES_LIST_S2 switch back immediately.
	 * Other models schedule a retry after 2000 ms, at most three times while loopFocusFail goes 0,
	 * 1, 2, and each retry fires only if mFocusing and mFlgTakeNoFocus are both set by then.
	 */
	Camera.AutoFocusCallback callBack = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			countFocus++;
			mFocusing = false;
			if (countFocus > 10) try {
				countFocus = 0;
				mCamera.reconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAutoFocus = success;
			if (mAutoFocus) {
				loopFocusFail = 0;
				if (timerChangModeFocusConti != null) {
					timerChangModeFocusConti.cancel();

				}
				mFocusing = false;
				// change mode
				timerChangModeFocusConti = new Timer();
				timerChangModeFocusConti.schedule(new TimerTask() {
					@Override
					public void run() {
						changeModeFocusContinues();
					}
				}, 100);
			} else {
				if (Arrays.asList(SUPPORTED_DEVICES_LIST_S2).contains(model)) {
					changeModeFocusContinues();
					mFocusing = false;
					mAutoFocus = true;
				} else {
					if (loopFocusFail <= 2) {
						Timer ti = new Timer();
						ti.schedule(new TimerTask() {
							@Override
							public void run() {
								System.out.println("TestUser---------focus false, try");

								if (mCamera != null) {
									if (mFocusing)
										try {
											if (mFlgTakeNoFocus)
												mCamera.autoFocus(callBack);
										}catch (Exception e) {
											e.fillInStackTrace();
											mFocusing = false;
										}
								}
							}
						}, 2000);
						loopFocusFail++;
					}
				}

			}
		}
	};

	/**
	 * Reset only by a successful focus, so the three retries are shared by consecutive failures.
	 */
	int loopFocusFail = 0;

	/**
	 * Puts the camera back into continuous focus (continuous-picture on API 14 and above,
	 * continuous-video below), with macro as the fallback. It does nothing once capture has
	 * cleared mFlgTakeNoFocus or the preview is stopped, and it swallows any parameter error.
	 */
	public void changeModeFocusContinues() {
		if (mFlgTakeNoFocus && !mIsStopPreview) {
			if(mCamera != null){
				try {
					Camera.Parameters param = mCamera.getParameters();

					try {
						if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
							param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						} else {
							param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						}

						mCamera.setParameters(param);
					} catch (Exception e) {
						e.printStackTrace();
						param.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
						mCamera.setParameters(param);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mBitmapShowAftertake.recycle();

	}

	/**
	 * Packs the points into one x,y array, maps them with a single mapPoints call, and writes the
	 * results back in the same order. The points are changed in place; for example, a 90-degree
	 * rotation about the origin moves (1, 0) to (0, 1).
	 */
	public static void rotatePointsWithMatrix(Vector<PointF> points, Matrix matrix) {
		float[] data = new float[points.size() * 2];
		int index = 0;

		for (PointF point : points) {
			data[index++] = point.x;
			data[index++] = point.y;
		}
		matrix.mapPoints(data);
		index = 0;
		for (PointF point : points) {
			point.x = data[index++];
			point.y = data[index++];
		}
	}

	/**
	 * Restores per-frame detection after a capture has detached the preview callback; requires an
	 * open camera.
	 */
	public void reinitCallBack() {
		mCamera.setPreviewCallback(this);
	}
}
