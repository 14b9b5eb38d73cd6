/*
 * Runs the camera screen that detects a document's four corners in the live preview and shoots it
 * once they hold still. The CameraView posts detected corner sets to CameraHandler, which steadies
 * them against the last frame and records a midpoint per frame. AutodetectTimerTask runs on a
 * Timer, drains those midpoints, and lights a 14-bar gauge; on the 14th good tick it calls
 * autoTakePicture. Accelerometer jumps, corner jumps and long runs of empty ticks restart
 * autofocus or reset the gauge. onResume builds the timer, wake lock, sensor and audio-service
 * binding, and onPause tears them down, so the two must stay paired.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.detector.DetectorUtilsLib;
import com.jp.shotdocs.libs.AppPreferencesLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.utils.ServiceAudio;
import com.jp.shotdocs.views.CameraDrawView;
import com.jp.shotdocs.views.CameraView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Hosted inside a MainAct parent activity (getParent), so service binding, service start and stop
 * go through the parent.
 */
public class CameraViewAct extends Activity implements View.OnClickListener,SensorEventListener,View.OnTouchListener{
	
	/**
	 * Four orientation quadrants, set by ProcessRotate and passed to CameraView when taking a
	 * picture; 0 is used only in mNumRotateTemp for an unknown orientation.
	 */
	public static final int MODE_ROTATE_PORTRAIT = 1;
	public static final int MODE_ROTATE_LANDSCAPE_REVERSE = 2;
	public static final int MODE_ROTATE_PORTRAIT_REVERSE = 3;
	public static final int MODE_ROTATE_LANDSCAPE_DEFAUFT = 4;
	/**
	 * Cancelled in onPause and replaced in onResume, because a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	private Timer timer = new Timer();
	/**
	 * Quadrant handed to TakePicture and TakePictureAuto; unlike mNumRotateTemp it keeps its last
	 * value when the orientation is unknown.
	 */
	public int mNumRotate =MODE_ROTATE_PORTRAIT;
	private Button btnShot;
	public Button btnChangeMode;
	private FrameLayout frCameraLayout;
	private CameraDrawView mCameraDraw;
	private SensorManager mSensorManager;
	private int mCurrentOrientation;
	private ProGreenAdapter mAdapterProGreen;
	private PowerManager.WakeLock wakeLock;
	public static ImageView imgViewShowAfterTake;
	private static boolean mNeedStop = false;
	private Sensor mAccel;
	private AutodetectTimerTask mAutodetectTimerTask;
	/**
	 * Static, so the chosen mode outlives this activity instance and is reused by the next one
	 * unless the intent supplies a non-zero mode.
	 */
	public static int cameraMode = ConfigLib.CAMERA_MODE_NORMAL;
	/**
	 * Quadrant the shot icon was last rotated to; ProcessRotate compares it with the new quadrant
	 * to pick the animation angles.
	 */
	private int mNumRotateBackStep = 1;
	float timestart = 0;
	RelativeLayout mLayoutPreview, mViewParent,
			mCameraBot, mLayoutCameraBG;
	LinearLayout mLayoutCameraText;
	RelativeLayout mViewCameraAfterTake;
	/**
	 * Created while the activity is constructed on the main thread, so its messages run on the UI
	 * thread, the same thread that runs the timer task's posted runnable; mListMidPoint and
	 * mLastFrame are therefore touched only there.
	 */
	private CameraHandler mHandler = new CameraHandler();
	/**
	 * Number of lit gauge bars, counting bar 0 which is shown from the start; ranges 1 to 14.
	 */
	private int mCountGreen = 1;
	ImageView mImgShot;
	ImageView mProGreen;
	private String mPathSource = ConfigLib.SDCARD_FOLDER + "image_temp.JPGG";
	private String mPathCrop = ConfigLib.SDCARD_FOLDER + "image_crop.JPGG";
	public CameraView mCameraView;
	GridView mLayoutGreen;
	private String mPathIntent = null;
	/**
	 * Holds the same Vector object received in the last accepted message, not a copy;
	 * checkCameraMoving clears it when the camera moves.
	 */
	private Vector<PointF> mLastFrame = null;
	/**
	 * One midpoint per accepted frame since the last timer tick; a non-empty list means the tick
	 * counts as good.
	 */
	private List<PointF> mListMidPoint = new ArrayList<PointF>();
	private int mCountFailFrame = 0;
	private int mCountFailTime = 0;
	private int mCountFailForFocus = 0;
	/**
	 * Consecutive good ticks; reaching 14 triggers the automatic shot and also blocks the mode
	 * switch button.
	 */
	private int mPower = 0;
	private float mLastX = 0;
	private float mLastY = 0;
	private float mLastZ = 0;
	private boolean mInvalidate = false;
	private boolean mInitialized = false;
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;
	Messenger mService = null;
	boolean mIsBound;
	private ServiceConnection mConnection = null;
	RelativeLayout rlManual;
	Timer timerManual = new Timer();
	public Boolean isShowingManual =  false ;
	public Boolean isAnimation = false ;
	public Boolean isPictureTaken = false;
	private int lastRotationDegree = 0;
	
	
	public Boolean isAllowBack = false;
	
	/**
	 * Uptime in milliseconds of the last accelerometer sample that was processed, used to throttle
	 * samples to one per second.
	 */
	float lastSensorTime = 0;
	/**
	 * Raw quadrant from the latest orientation, or 0 when the orientation is unknown.
	 */
	private int mNumRotateTemp = 1;
	OrientationEventListener mOrientationEvent;
	RelativeLayout rlCameraRotateArea;
	boolean isReady = true;
	private Interpolator accelerator = new AccelerateInterpolator();
	private Interpolator decelerator = new DecelerateInterpolator();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameraview);
		// Null when the activity is not embedded; autoTakePicture passes this value on to
		// CameraView.
		mMainActivity = (MainAct) getParent();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		btnShot = (Button) findViewById(R.id.camera_btn_take);
		btnShot.setOnClickListener(this);
		btnShot.setEnabled(false);
		mLayoutCameraBG = (RelativeLayout) findViewById(R.id.camera_layout_bg);
		mLayoutCameraText = (LinearLayout) findViewById(R.id.camera_layout_text);
		mViewParent = (RelativeLayout) this.findViewById(R.id.viewparent);
		mImgShot = (ImageView) findViewById(R.id.camera_img_take);
		imgViewShowAfterTake = (ImageView) findViewById(R.id.imgshowaftertake);
		mViewCameraAfterTake = (RelativeLayout) findViewById(R.id.camera_view_layout_bg);
		mLayoutPreview = (RelativeLayout) findViewById(R.id.camera_view_layout_preview);
		mCameraBot = (RelativeLayout) findViewById(R.id.cameraview_bot);
		mCameraView = (CameraView) findViewById(R.id.camera);
		btnChangeMode = (Button) findViewById(R.id.camera_btn_changemode);
		btnChangeMode.setOnClickListener(this);
		// The touch listener only swaps the button's pressed and released images, so it is
		// installed only on devices matched by Utility.isF05dDevices.
		if (Utility.isF05dDevices()) {
			btnChangeMode.setOnTouchListener(this);
		}
		rlCameraRotateArea = (RelativeLayout) findViewById(R.id.camera_rotate_area);
		frCameraLayout = (FrameLayout) findViewById(R.id.frame_camera_layout_bg);
		mCameraDraw = (CameraDrawView) findViewById(R.id.camera_draw);
		mLayoutGreen = (GridView) findViewById(R.id.camera_pro_green_gridview);
		
		// getExtras() must be non-null here; the path is returned unchanged by getPathIntent.
		mPathIntent = getIntent().getExtras().getString("image_home");
		// deleteImageTemp runs synchronously, so the old adjusted images are gone before the
		// layout is used.
		deleteImageTemp();
		
		// mService stays null until the parent's bind completes; every send elsewhere checks both
		// mIsBound and mService for that reason.
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// This is called when the connection with the service has been
				// established; talk to it through a Messenger.
				mService = new Messenger(service);
				try {
					Message msg = Message.obtain(null,
							ServiceAudio.MSG_REGISTER_CLIENT);
					mService.send(msg);
				} catch (RemoteException e) {
					// In this case the service has crashed before we could
					// even do anything with it
				}
			}
			public void onServiceDisconnected(ComponentName className) {
				// This is called when the connection with the service has been
				// unexpectedly disconnected -- that is, its process crashed.
				mService = null;
			}
		};
		
		
		// Enabled in onResume and disabled in onPause, so orientation updates arrive only while
		// the screen is in front.
		mOrientationEvent = new OrientationEventListener(this) {
			
			// listen to the orientation and rotate the shot indicator accordingly
			@Override
			public void onOrientationChanged(int orientation) {
				mCurrentOrientation = orientation;
				// dont process once the taking picture phase has begun
				if (!mCameraView.isTake) {
					ProcessRotate(orientation);
				}
			}
		};
		
		// Starts with autofocus enabled and no focus in progress, the state the timer task needs
		// before it counts good ticks.
		mCameraView.mAutoFocus = true;
		mCameraView.mFocusing = false;

	}

	/**
	 * Restarts autofocus when the device has moved. Samples are dropped while taking is disabled
	 * or if less than 1000 ms passed since the last processed one. The first sample only seeds the
	 * baseline, so its deltas are zero. Any axis that changed by more than 1 m/s² gets a new
	 * baseline, and if no focus is in progress one autofocus pass is started and marked as
	 * running.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (mCameraView.mEnableTake == false) {
			return;
		}
		// A float cannot hold every millisecond of a long uptime exactly, so the one-second check
		// is approximate.
		float now = SystemClock.uptimeMillis();
		if (now - lastSensorTime <= 1000) {
			return;
		}
		lastSensorTime = now;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (mInitialized == false) {
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mInitialized = true;
		}

		float deltaX = Math.abs(mLastX - x);
		float deltaY = Math.abs(mLastY - y);
		float deltaZ = Math.abs(mLastZ - z);
		int movedAxis = 0;
		// Only the axis that moved gets a new baseline, so slow drift on one axis can add up over
		// several samples until it passes 1; for example 0.6 and then 0.6 more gives 1.2.
		if (deltaX > 1) {
			movedAxis = 1;
			mLastX = x;
		}
		if (deltaY > 1) {
			movedAxis = 2;
			mLastY = y;
		}
		if (deltaZ > 1) {
			movedAxis = 3;
			mLastZ = z;
		}
		// movedAxis only serves as a flag; its value 1 to 3 names the last axis that passed the
		// threshold.
		if (movedAxis > 0) {
			if (mCameraView.mFocusing == false) {
				mCameraView.mFocusing = true;
				mCameraView.changeModeFocusAuto();

			}
		}
	}		

	//process for get the new orientation (handle both orientation and rotation)
	protected void ProcessRotate(int orientation) {
		// Maps degrees to a quadrant: 0 to 45 and above 315 is portrait, 45 to 135 landscape
		// reverse, 135 to 225 portrait reverse, 225 to 315 landscape default. The exact values 0,
		// 45, 135, 225 and 315 match no range and keep the previous quadrant. For example 100
		// degrees gives quadrant 2.
		if ((orientation < 45 && orientation > 0) || orientation > 315) {
			mNumRotateTemp = MODE_ROTATE_PORTRAIT;
			mNumRotate = MODE_ROTATE_PORTRAIT;
		}

		if (orientation > 45 && orientation < 135) {
			mNumRotateTemp = MODE_ROTATE_LANDSCAPE_REVERSE;
			mNumRotate = MODE_ROTATE_LANDSCAPE_REVERSE;
		}
		if (orientation > 135 && orientation < 225) {
			mNumRotateTemp = MODE_ROTATE_PORTRAIT_REVERSE;
			mNumRotate = MODE_ROTATE_PORTRAIT_REVERSE;
		}
		if (orientation > 225 && orientation < 315) {
			mNumRotateTemp = MODE_ROTATE_LANDSCAPE_DEFAUFT;
			mNumRotate = MODE_ROTATE_LANDSCAPE_DEFAUFT;
		}
		// The unknown value from OrientationEventListener is negative; 0 matches none of the pairs
		// below, so the icon is not rotated and mNumRotate keeps its last quadrant.
		if (orientation < 0) {
			mNumRotateTemp = 0;
		}
		// Each pair checks previous quadrant and new quadrant and runs one rotation of the shot
		// icon. For example, from portrait, turning to 100 degrees runs RotateShot(0, -90);
		// turning on to 180 degrees then runs RotateShot(-90, -180). Updating mNumRotateBackStep
		// first makes each pair fire once per change.
		if (mNumRotateTemp == MODE_ROTATE_PORTRAIT && mNumRotateBackStep == MODE_ROTATE_LANDSCAPE_REVERSE) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(-90, 0);
		}
		if (mNumRotateTemp == MODE_ROTATE_LANDSCAPE_REVERSE && mNumRotateBackStep == MODE_ROTATE_PORTRAIT_REVERSE) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(180, 270);
		}
		if (mNumRotateTemp == MODE_ROTATE_PORTRAIT_REVERSE && mNumRotateBackStep == MODE_ROTATE_LANDSCAPE_DEFAUFT) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(90, 180);
		}
		if (mNumRotateTemp == MODE_ROTATE_LANDSCAPE_DEFAUFT && mNumRotateBackStep == MODE_ROTATE_PORTRAIT) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(0, 90);
		}
		if (mNumRotateTemp == MODE_ROTATE_LANDSCAPE_REVERSE && mNumRotateBackStep == MODE_ROTATE_PORTRAIT) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(0, -90);
		}
		if (mNumRotateTemp == MODE_ROTATE_PORTRAIT_REVERSE && mNumRotateBackStep == MODE_ROTATE_LANDSCAPE_REVERSE) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(-90, -180);
		}
		if (mNumRotateTemp == MODE_ROTATE_LANDSCAPE_DEFAUFT && mNumRotateBackStep == MODE_ROTATE_PORTRAIT_REVERSE) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(-180, -270);
		}
		if (mNumRotateTemp == MODE_ROTATE_PORTRAIT && mNumRotateBackStep == MODE_ROTATE_LANDSCAPE_DEFAUFT) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(-270, -360);
		}
		// Opposite-quadrant jumps, such as portrait to portrait reverse, rotate by a half turn in
		// one step.
		if (mNumRotateTemp == MODE_ROTATE_PORTRAIT_REVERSE && mNumRotateBackStep == MODE_ROTATE_PORTRAIT) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(0, -180);
		}
		if (mNumRotateTemp == MODE_ROTATE_PORTRAIT && mNumRotateBackStep == MODE_ROTATE_PORTRAIT_REVERSE) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(-180, 0);
		}
		if (mNumRotateTemp == MODE_ROTATE_LANDSCAPE_DEFAUFT && mNumRotateBackStep == MODE_ROTATE_LANDSCAPE_REVERSE) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(-90, -270);
		}
		if (mNumRotateTemp == MODE_ROTATE_LANDSCAPE_REVERSE && mNumRotateBackStep == MODE_ROTATE_LANDSCAPE_DEFAUFT) {
			mNumRotateBackStep = mNumRotateTemp;
			RotateShot(90, -90);
		}
	}

	/**
	 * Returns a new Intent that carries back the "image_home" path read in onCreate, which may be
	 * null.
	 */
	public Intent getPathIntent() {
		Intent intent = new Intent();
		intent.putExtra("image_home", mPathIntent);
		return intent;
	}

	/**
	 * Animates the shot icon about its centre in 100 ms and keeps the end angle because fillAfter
	 * is set. In normal mode the end angle is stored; in the other mode the requested angles are
	 * replaced so the icon turns from the stored angle back to 0 and the stored angle is reset to
	 * 0.
	 */
	private void RotateShot(int angleStart, int angleEnd) {
		if (ConfigLib.CAMERA_MODE_NORMAL == cameraMode) {
			lastRotationDegree = angleEnd;
		} else {
			angleStart = lastRotationDegree;
			lastRotationDegree = 0;
			angleEnd = 0;
		}
		Animation animation = new RotateAnimation(angleStart, angleEnd,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		animation.setFillAfter(true);
		animation.setDuration(100);
		mImgShot.startAnimation(animation);
	}

	/**
	 * Builds, without starting, a 500 ms rotation about the view's centre that keeps its end
	 * angle.
	 */
	private Animation RotateGreenLayout(int angleStart, int angleEnd) {
		Animation animation = new RotateAnimation(angleStart, angleEnd,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		animation.setFillAfter(true);
		animation.setDuration(500);

		return animation;
	}

	/**
	 * While the first-run manual is shown, any click, including a click on the manual itself, only
	 * dismisses it and does nothing else.
	 */
	public void onClick(View v) {
		
		if(isShowingManual){
			
			isShowingManual = false;
			timerManual.cancel();
			animationFadeOut(rlManual);
		}else{
			switch (v.getId()) {
			case R.id.camera_btn_take:
				// A shot needs no running mode switch, a non-null preview buffer and camera, and
				// taking enabled; mEnableTake is cleared before TakePicture so neither another
				// click nor the timer task can start a second shot.
				if(isAnimation == false){
	
					if (mCameraView.mBuffer != null && mCameraView.mCamera != null) {
	
						mPathSource = ConfigLib.SDCARD_FOLDER + "image_temp.JPGG";
						
						mPathCrop = ConfigLib.SDCARD_FOLDER + "image_crop.JPGG";
						
						if (mCameraView.mEnableTake == true) {
							btnShot.setEnabled(false);
							resetProcessGreen();
							mCameraView.mEnableTake = false;
							
							// The shot button is passed along to TakePicture, which receives
							// everything it needs to handle the taken image.
							mCameraView.TakePicture(
									mCameraView.mCamera,
									mNumRotate,
									mPathSource,
									imgViewShowAfterTake,
									mCameraDraw, btnShot);
							
							isPictureTaken = true;
						}
					}
				}
				break;
	
			case R.id.camera_btn_changemode:
				
				// A mode switch is refused once a picture was taken or when mPower has reached 14,
				// the point at which the automatic shot fires.
				if(isPictureTaken == false){
					if(mPower < 14){
						isAnimation = true;
						int timeDelay = 50;
						if(Utility.isF05dDevices()){
							timeDelay = 150;
						}
						resetProcessGreen();
						btnChangeMode.setEnabled(false);
						 // Freezes the current preview frame in imgViewShowAfterTake so the screen
						 // is not blank while the preview is stopped; the frame is recycled when
						 // the switch finishes.
						 setImgBackCamera();
	
						// Preview stops after 25 ms and the fade-out starts after 50 ms, or 150 ms
						// on F05d devices, so the frozen frame is in place first. Failures to stop
						// are printed and ignored.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								try {
									
									mCameraView.mCamera.stopPreview();
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}, 25);
						
						// process switch mode
						
						new Handler().postDelayed(new Runnable() {
							public void run() {
								animationSwitchModeFadeOut(rlCameraRotateArea);
							}
						}, timeDelay);
					}
					

				}
				
				break;
			}
		}


	}

	/**
	 * Re-creates the gauge adapter and hides lit bars every time focus changes, whether gained or
	 * lost, and clears the drawn corners.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		mLayoutCameraBG.postInvalidate();
		// For example, with a background width of 720 this gives 360 + 34 = 394.
		mWidthLayoutGreen = mLayoutCameraBG.getWidth() / 2 + mLayoutCameraBG.getWidth() / 21;
		RelativeLayout.LayoutParams paramsLayoutGreen = new RelativeLayout.LayoutParams(mWidthLayoutGreen, mLayoutCameraBG.getWidth() / 15 + 10 + mWidthLayoutGreen / 15);
		paramsLayoutGreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,14);
		mAdapterProGreen = new ProGreenAdapter();

		mLayoutGreen.setAdapter(mAdapterProGreen);
		
		mLayoutGreen.setEnabled(false);
		resetProcessGreen();

		mCameraDraw.setPoints(null);
		mCameraDraw.invalidate();
		super.onWindowFocusChanged(hasFocus);
	}

	private void addGreenLine(boolean countGreen, int wlayoutgreen) {
		int w = mWidthLayoutGreen / 21;
		for (int i = 0; i < 14; i++) {
			ImageView proGreen = new ImageView(this);
			proGreen.setBackgroundResource(R.drawable.camera_aim_greenline);
			TableLayout.LayoutParams paramsImg = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
			paramsImg.setMargins(0, w / 4, 10, w / 4);
			proGreen.setLayoutParams(paramsImg);
			mLayoutGreen.addView(proGreen, i);
		}
	}

	/**
	 * Moves the gauge one step up (flg true) or down (flg false). Counts above 13 leave it
	 * unchanged, so once 14 bars are lit further calls do nothing.
	 */
	public void ProcessGreen(boolean flg) {
		// MSG_PLAY_SOUND is sent on any call made while the count is 8, before the count changes. It is
		// sent only if the "sound" preference is true (the default) and the service is connected.
		if (mCountGreen == 8){
			SharedPreferences settingLock = PreferenceManager.getDefaultSharedPreferences(this);
			boolean mute = settingLock.getBoolean("sound", true);
			if (mute && mIsBound && mService != null) {
				try {
					Message msg = Message.obtain(null,
							ServiceAudio.MSG_PLAY_SOUND,1 , 0);
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (mCountGreen <= 13) {
			if (flg == true) {
				mCountGreen++;
				// After the increment, bars 1 to mCountGreen - 1 are shown; from a count of 1 a
				// call makes it 2 and shows bar 1, and bar 0 stays as the adapter set it.
				for (int i = 1; i < mCountGreen; i++) {
					View v = mLayoutGreen.getChildAt(i);
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
				}

			} else {
				// Decreasing stops at 1, so bar 0 is never hidden; from 5 the count becomes 4 and
				// bars 4 to 13 are hidden.
				if (mCountGreen > 1) {
					mCountGreen--;
					for (int i = mCountGreen; i <= 13; i++) {
						View v = mLayoutGreen.getChildAt(i);

						if (v != null) {
							v.setVisibility(View.INVISIBLE);
						}
					}
				}
			}

		}

	}

	/**
	 * Stops any gauge sound, resets the good-tick, gauge and failed-frame counters, and hides bars
	 * 1 to 13 so only bar 0 stays visible.
	 */
	public void resetProcessGreen() {
		if (mIsBound && mService != null) {
			try {
				Message msg = Message.obtain(null,
						ServiceAudio.MSG_STOP_SOUND,1 , 0);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mPower = 0;
		mCountGreen = 1;
		mCountFailFrame = 0;

		for (int i = 1; i <= 13; i++) {
			View view = mLayoutGreen.getChildAt(i);
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	private MainAct mMainActivity;
	private int mWidthLayoutGreen;

	/**
	 * Called from the timer task after it has cleared mEnableTake, so no second shot can begin.
	 */
	private void autoTakePicture() {
		isPictureTaken = true;
		
		resetProcessGreen();
		
		// The overlay layouts are hidden before the shot; the delayed check below shows them again
		// only when the view is focusing at that point.
		mCameraBot.setVisibility(View.INVISIBLE);
		mLayoutCameraBG.setVisibility(View.INVISIBLE);
		mLayoutCameraText.setVisibility(View.INVISIBLE);
		
		// Uses the last accepted corner set (mLastFrame) and the current quadrant for the
		// automatic shot.
		mCameraView.TakePictureAuto(mCameraView.mCamera,
				mNumRotate, mPathSource, mPathCrop,
				mViewCameraAfterTake, mCameraDraw,
				imgViewShowAfterTake, mLastFrame,
				mMainActivity);
		
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				
				
				// If 500 ms later a focus run is marked as in progress, the overlays are shown
				// again, taking is re-enabled and autofocus restarts; otherwise the screen is left
				// as the shot left it.
				if (mCameraView.mFocusing) {
					mCameraBot.setVisibility(View.VISIBLE);
					mLayoutCameraBG.setVisibility(View.VISIBLE);
					mLayoutCameraText.setVisibility(View.VISIBLE);
					isPictureTaken = false;
					mCameraView.mEnableTake = true;
					mCameraView.changeModeFocusAuto();
				}
			}
		}, 500);
		
				
	}

	/**
	 * Interleaves points into x, y pairs; two points (1,2) and (3,4) give [1, 2, 3, 4], and an
	 * empty array gives an empty result.
	 */
	private float[] pointF2FloatArray(PointF[] points) {
		int i = 0;
		float[] result = new float[points.length * 2];
		for (PointF pointF : points) {
			result[i++] = pointF.x;
			result[i++] = pointF.y;
		}
		return result;
	}

	Bitmap mBitmapShowAfterTake;

	/**
	 * Any failure, such as no frame being available, is printed and leaves the image view as it
	 * was.
	 */
	public void setImgBackCamera() {
		try {
			// Bitmap.createBitmap with a 90-degree matrix swaps width and height, so a 640x480
			// frame becomes 480x640.
			Bitmap bitmap = mCameraView.getPic(0, 0, 0, 0);
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			mBitmapShowAfterTake = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			imgViewShowAfterTake.setImageBitmap(mBitmapShowAfterTake);
			// The source frame is recycled only after the rotated copy is set on the view.
			bitmap.recycle();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases everything the activity and its CameraView still hold: wake lock, timer task,
	 * progress dialog, camera driver and every cached bitmap.
	 */
	protected void onDestroy() {
		super.onDestroy();

		// Checking isHeld avoids releasing a lock that onPause already released.
		if (wakeLock != null) {
			synchronized (wakeLock) {
				try {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (mAutodetectTimerTask != null) {
			mAutodetectTimerTask.cancel();
		}
		if (mCameraView.mProcessDialog != null) {
			mCameraView.mProcessDialog.cancel();
		}
		mCameraView.mProcessDialog = null;

		// closeDriver is also called in onPause; here it runs without checking for an open camera.
		mCameraView.closeDriver();

		if (mCameraView.bitmapTake != null
				&& !mCameraView.bitmapTake.isRecycled()) {
			mCameraView.bitmapTake.recycle();
		}
		// Once this is null, mHandler can no longer be passed to the camera view.
		mHandler = null;

		imgViewShowAfterTake.setImageBitmap(null);

		if (mBitmapShowAfterTake != null && !mBitmapShowAfterTake.isRecycled()) {
			mBitmapShowAfterTake.recycle();
		}
		if (mCameraView.mBitmapShowAftertake != null
				&& !mCameraView.mBitmapShowAftertake.isRecycled()) {
			mCameraView.mBitmapShowAftertake.recycle();
		}
		if (mCameraView.mTmpBitmap != null) {
			mCameraView.mTmpBitmap.recycle();
		}
		recycle(imgViewShowAfterTake);
		System.gc();
	}

	/**
	 * Detaches the image from the view before recycling it, so the view never draws a recycled
	 * bitmap; drawables that are not BitmapDrawable are left alone.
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
	 * Stops detection and frees the camera, sensor, timer and audio service; onResume has to
	 * rebuild each of these.
	 */
	protected void onPause() {

		// No isHeld check here; a release that throws is caught and printed.
		if (wakeLock != null) {
			synchronized (wakeLock) {
				try {
					wakeLock.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onPause();
		resetProcessGreen();
		// The camera is closed only when one is open.
		if (mCameraView.mCamera != null) {
			mCameraView.closeDriver();
		}
		if (mCameraView.processTakeAutoAsy != null) {
			mCameraView.processTakeAutoAsy.cancel(true);
			mCameraView.mProcessDialog.dismiss();
		}
		if (mAutodetectTimerTask != null) {
			mAutodetectTimerTask.cancel();

		}
		mSensorManager.unregisterListener(this);
	
		// Shrinks and hides the preview view; onResume's delayed layout task gives it full size
		// again.
		RelativeLayout.LayoutParams paramsCamera = new RelativeLayout.LayoutParams(10,
				10);
		mCameraView.setLayoutParams(paramsCamera);
		mCameraView.setVisibility(View.GONE);
		// Cancelling the Timer also stops the autodetect task and the delayed layout task if still
		// pending.
		timer.cancel();
		try {
			// Errors from unbinding or stopping the service are ignored so the rest of pause still
			// runs.
			doUnbindService();
			stopService(new Intent(getParent(), ServiceAudio.class));
		} catch (Throwable t) {
		}
		mOrientationEvent.disable();
	
	}

	/*
	 * Compares the new quadrangle with the last frame. Returns true if the
	 * camera moved; otherwise the new points are snapped to the last frame.
	 */
	private boolean checkCameraMoving(Vector<PointF> points) {
		// Expects at least four points, in top-left, top-right, bottom-right, bottom-left order;
		// mLastFrame must follow the same order.
		PointF topLeft = points.get(0);
		PointF topRight = points.get(1);
		PointF botRight = points.get(2);
		PointF botLeft = points.get(3);
		boolean isCameraMoving = false;
		int sumDefault = 0;
		// The allowed drift is the sum of the four corner distances. With a camera width of 640
		// the limit is 32 in normal mode and 64 in the other mode.
		if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL){
			sumDefault = mCameraView.getCamWidth()/20;
		} else {
			sumDefault = mCameraView.getCamWidth()/10;
		}
		// With no previous frame, or one just cleared, the points are accepted as they are and
		// become the new baseline.
		if (mLastFrame != null && mLastFrame.size() != 0) {
			PointF lastTopLeft = mLastFrame.get(0);
			PointF lastTopRight = mLastFrame.get(1);
			PointF lastBotRight = mLastFrame.get(2);
			PointF lastBotLeft = mLastFrame.get(3);

			double topleftd = DetectorUtilsLib.getDistance(lastTopLeft, topLeft);
			double toprightd = DetectorUtilsLib.getDistance(lastTopRight, topRight);
			double botleftd = DetectorUtilsLib.getDistance(lastBotLeft, botLeft);
			double botrightd = DetectorUtilsLib.getDistance(lastBotRight, botRight);
			double sum = topleftd + toprightd + botleftd + botrightd;
			// Clearing mLastFrame makes the next frame pass unchanged, so after a move one frame
			// is dropped and the following one becomes the new reference.
			if (sum > sumDefault) {
				isCameraMoving = true;
				mLastFrame.clear();
			} else {
				// Small jitter is removed by overwriting the incoming points in place with the
				// last frame's coordinates, so the drawn quadrangle stays still.
				topLeft.x = lastTopLeft.x;
				topLeft.y = lastTopLeft.y;
				topRight.x = lastTopRight.x;
				topRight.y = lastTopRight.y;
				botLeft.x = lastBotLeft.x;
				botLeft.y = lastBotLeft.y;
				botRight.x = lastBotRight.x;
				botRight.y = lastBotRight.y;
			}
		}
		return isCameraMoving;
	}

	// deep copy of the frame's points
	private ArrayList<PointF> cloneList(Vector<PointF> lastFrame) {
		ArrayList<PointF> clone = new ArrayList<PointF>(lastFrame.size());
		for (PointF item : lastFrame) {
			clone.add(new PointF(item.x, item.y));
		}
		return clone;
	}

	// removes the temporary adjusted images (runs on the calling thread)
	private void deleteImageTemp() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					String path = ConfigLib.pathImageAdjust + ".JPGG";
					File fileAdjust = new File(path);
					fileAdjust.delete();
					File fileAdjustCurve = new File(ConfigLib.pathImageAdjustCurve + ".JPGG");
					fileAdjustCurve.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.run();
	}

	// last frame rotated by 90 degrees
	private PointF[] getRealLastFrame(float[] data) {
		// data must have room for two floats per point in mLastFrame.
		Matrix matrix = new Matrix();
		matrix.setRotate(90);
		PointF[] points = new PointF[mLastFrame.size()];
		mLastFrame.toArray(points);
		points = ApplyMatrixToPoints(points, matrix, data);
		return points;
	}

	// maps the points through the matrix, using data as the coordinate buffer
	private PointF[] ApplyMatrixToPoints(PointF[] points, Matrix matrix, float[] data) {
		// Overwrites the first 2 * points.length entries of data. setRotate(90) maps (x, y) to
		// (-y, x), so (10, 20) becomes (-20, 10).
		PointF[] result = new PointF[points.length];
		int k = 0;
		for (int i = 0; i < points.length; i++) {
			data[k++] = points[i].x;
			data[k++] = points[i].y;
		}
		matrix.mapPoints(data);
		k = 0;
		for (int i = 0; i < points.length; i++) {
			result[i] = new PointF();
			result[i].x = data[k++];
			result[i].y = data[k++];
		}
		return result;
	}

	// thread handler update new frame from camera
	public class CameraHandler extends Handler {

		/**
		 * Accepts the first frame. When the camera moved, it starts one autofocus run (unless one
		 * is in progress), empties the gauge and the collected midpoints, and rejects the frame.
		 */
		private boolean checkFrame(Vector<PointF> points) {
			if (mLastFrame == null) {
				return true;
			}
			if (checkCameraMoving(points)) {
				if (!mCameraView.mFocusing) {
					mCameraView.mFocusing = true;
					resetProcessGreen();
					mCameraView.changeModeFocusAuto();
					mPower = 0;
					mListMidPoint.clear();
				}
				return false;
			} else {
				return true;
			}
		}

		/*
		 * Receives the detected quadrangle points (what == 1) and passes them
		 * to the draw view, or a debug bitmap (what == 3) for the draw view.
		 */
		public void handleMessage(Message msg) {
			// While taking is disabled, for example during a shot, every message is ignored,
			// including debug bitmaps.
			if (mCameraView.mEnableTake == false){
				return;
			}
			switch (msg.what) {
		
			case 1:
				@SuppressWarnings("unchecked")
				Vector<PointF> points = (Vector<PointF>) (msg.obj);
				
				// An empty corner list enables the manual shot button.
				if (points.size() == 0) {
					btnShot.setEnabled(true);
				}
				

				// Only four-point results with autofocus enabled are used; other non-empty counts
				// are treated as failed frames.
				if (points != null && points.size() == 4) {
					if (mCameraView.mAutoFocus) {
						mCameraDraw.setCameraSize(mCameraView.getCamWidth(),mCameraView.getCamHeight());
						// A rejected frame is neither recorded nor drawn, so it does not count
						// toward the next tick.
						if (!checkFrame(points)) {
							break;
						}
						// The midpoint is what the timer task counts; the points become mLastFrame
						// only after they may have been snapped by checkCameraMoving.
						mListMidPoint.add(DetectorUtilsLib.getMidPoint(points));
						mCameraDraw.setPoints(points);
						mLastFrame = points;
					}

				} else {
					// Reset to 0 on every timer tick, so it counts failed frames within one tick.
					mCountFailFrame++;
				}
				break;

			// Code 3 carries a bitmap that the draw view shows as its debug layer.
			case 3:
				Bitmap bm = (Bitmap) (msg.obj);
				mCameraDraw.setDebugBitmap(bm);
				mCameraDraw.postInvalidate();
				break;
			}
			super.handleMessage(msg);
		}
	}

	// Adapter for the grid view of green laser lines on the camera screen
	class ProGreenAdapter extends BaseAdapter
	{

		/**
		 * Always 14 bars, matching the 14 good ticks needed for an automatic shot.
		 */
		public int getCount()
		{
			return 14;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		public View getItemView(int position)
		{
			return getView(position, null, null);
		}

		/**
		 * Inflates a new item on every call, ignoring convertView; the drawable depends on
		 * cameraMode, so notifyDataSetChanged after a mode switch refreshes every bar.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.item_gause, null);
			ImageView gauge = (ImageView) v.findViewById(R.id.imgGauseItem);
			gauge.setBackgroundResource(R.drawable.camera_aim_greenline);
			if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
				gauge.setBackgroundResource(R.drawable.camera_aim_greenline);
			} else {
				gauge.setBackgroundResource(R.drawable.camera_aim_greenline_shotdoc);
			}
			// Only bar 0 starts visible; ProcessGreen shows the others as ticks succeed.
			if (position != 0){
				v.setVisibility(View.INVISIBLE);
			}
			return v;
		}

	}

	/**
	 * Scheduled every 180 ms in normal mode and every 300 ms otherwise. Each tick counts as good
	 * when at least one frame was accepted since the last tick, and at the end the per-tick frame
	 * list and failed-frame count are cleared.
	 */
	class AutodetectTimerTask extends TimerTask{

		/**
		 * Ticks are skipped while the manual overlay or a mode switch is showing, and while taking
		 * is disabled.
		 */
		public void run () {
			
			// These checks run on the Timer thread; the work below is posted to the UI thread.
			if(isShowingManual || isAnimation){
				return;
			}
			if(mCameraView.mEnableTake == false){
				return;
			}
			

			// Runs on the UI thread, where CameraHandler fills mListMidPoint.
			runOnUiThread(new Runnable() {

				public void run() {
					// A tick with frames but a focus run in progress does not advance the gauge;
					// it counts only toward the focus limits.
					if(mListMidPoint.size() > 0){
						if (mCameraView.mAutoFocus
								&& !mCameraView.mFocusing) {
							ProcessGreen(true);
							mPower++;
							// mPower reaches 14 after 14 good ticks with no reset, about 14 × 180
							// = 2520 ms in normal mode. mLastFrame must be non-empty, so a frame
							// rejected as camera movement just before blocks the shot.
							if (mPower == 14 && mCameraView.mEnableTake == true && mLastFrame.size() > 0) {
								mCameraView.mEnableTake = false;
								autoTakePicture();
							}
							mCountFailTime = 0;
							mCountFailForFocus = 0;
						} else {
							mCountFailForFocus++;
						}
					} else {
						// Empty ticks count toward both the gauge reset and a new focus attempt.
						mCountFailTime++;
						mCountFailForFocus++;
					}
					
					
					// Limits in ticks. In the non-normal mode the gauge-reset limit depends on the
					// device model, matched against ConfigLib constants, and is 5 for models not
					// listed.
					int maxFail_1 = 30;
					int maxFail_2 = 60;
					int maxFailTime = 6;
					if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
						maxFail_1 = 30;
						maxFail_2 = 60;
						maxFailTime = 6;
					} else {
						maxFail_1 = 30;
						maxFail_2 = 60;
						maxFailTime = 6;
						// Samsung models are matched with equals, the others with endsWith.
						String manufacturer = Build.MANUFACTURER;
						String model = Build.MODEL;
						if (manufacturer.equals("samsung")) {
							if(model.equals(ConfigLib.DEVICE_SAMSUNG_S3)){
								maxFailTime = 4;
							} else if(model.equals(ConfigLib.DEVICE_SAMSUNG_S2)){
								maxFailTime = 5;
							}
						} else if (model.endsWith(ConfigLib.DEVICE_SONY_ACRO_SO_03D)){
							maxFailTime = 6;
						} else if (model.endsWith(ConfigLib.DEVICE_SONY_ACRO_LT26_W)){
							maxFailTime = 6;
						} else if (model.endsWith(ConfigLib.DEVICE_SONY_GX_SO_04D)){
							maxFailTime = 6;
						} else if (model.endsWith(ConfigLib.DEVICE_ARROWF_05D)){
							maxFailTime = 6;
						}else {
							maxFailTime = 5;
						}
					}
					
					// After 31 focus-failing ticks with no focus in progress, autofocus restarts;
					// at 180 ms a tick that is about 5.6 seconds.
					if (mCountFailForFocus > maxFail_1 && !mCameraView.mFocusing) {
						mCameraView.mFocusing = true;

						mCameraView.changeModeFocusAuto();
						mCountFailForFocus = 0;

					}
	
					// After 61 ticks autofocus restarts even while a focus run is marked in
					// progress.
					if (mCountFailForFocus > maxFail_2) {
						mCameraView.mFocusing = true;
						mCameraView.changeModeFocusAuto();
						mCountFailForFocus = 0;
					}
	
					// For example, 6 empty ticks in a row at 180 ms, about 1080 ms, empty the
					// gauge; one good tick in between resets the count.
					if (mCountFailTime >= maxFailTime) {
						mCountFailTime = 0;
						mPower = 0;
						resetProcessGreen();
					}
	
					// Clearing every tick means each tick judges only the frames that arrived
					// since the previous one.
					mCountFailFrame = 0;
					mListMidPoint.clear();
				}
			});
		}
	}

	/*
	 * show camera layout
	 */
	public void showCamera() {
		// Made hidden in onPause and shown again in onResume.
		mCameraView.setVisibility(View.VISIBLE);
	}

	/*
	 * builds the camera error dialog
	 */
	public static Dialog showErrorDialogCamera(Context context, int title,
			int message) {
		// title and message are not read; the text comes from the dialog layout. The dialog has no
		// title bar, cannot be cancelled, and is returned unshown.
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_dialog_error_camera);
		dialog.setCancelable(false);
		return dialog;
	}

	// Service
	void doBindService() {
		// Binds through the parent activity; the connection reports back through mConnection.
		getParent().bindService(new Intent(this, ServiceAudio.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Set as soon as binding is requested, before onServiceConnected runs, so mService may
		// still be null.
		mIsBound = true;
	}

	/**
	 * MSG_UNREGISTER_CLIENT is sent before unbinding, and only if the service is actually connected.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null,
							ServiceAudio.MSG_UNREGISTER_CLIENT);
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}

			// Detach our existing connection.
			getParent().unbindService(mConnection);
			// Clearing the flag makes a second call do nothing.
			mIsBound = false;
		}
	}

	// switches the shooting mode with a flip animation of the rotate area
	private void flipit() {
		// Turns rlCameraRotateArea edge-on around the Y axis, switches mode while it is edge-on,
		// then turns it back flat. Normal mode turns 0 to 90 and then -90 to 0; the other mode
		// uses the opposite signs.
		float visToInvisFrom;
		float visToInvisTo;
		float invisToVisFrom;
		float invisToVisTo;
		if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
			visToInvisFrom = 0;
			visToInvisTo = 90;
			invisToVisFrom = -90;
			invisToVisTo = 0;
		} else {
			visToInvisFrom = 0;
			visToInvisTo = -90;
			invisToVisFrom = 90;
			invisToVisTo = 0;
		}
		ObjectAnimator visToInvis = ObjectAnimator.ofFloat(rlCameraRotateArea, "rotationY",
				new float[] { visToInvisFrom, visToInvisTo });
		final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(rlCameraRotateArea, "rotationY",
				new float[] { invisToVisFrom, invisToVisTo });
		// Each half lasts 150 ms, or 100 ms on F05d devices; the first half accelerates, the
		// second decelerates.
		int timeAnimation = 150;
		if (Utility.isF05dDevices()) {
			timeAnimation = 100;
		}
		visToInvis.setDuration(timeAnimation);
		visToInvis.setInterpolator(accelerator);
		invisToVis.setDuration(timeAnimation);
		invisToVis.setInterpolator(decelerator);
		visToInvis.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// Preview stops as the first half starts; errors are printed and ignored.
				try {
					mCameraView.StopPreview();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationEnd(Animator anim) {
				// Switching toggles between normal and SHOCNOTE mode; any non-normal mode goes
				// back to normal.
				if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
					cameraMode = ConfigLib.CAMERA_MODE_SHOCNOTE;
					mLayoutCameraText.setBackgroundResource(R.drawable.camera_aim_texten_shotdoc);
					mLayoutCameraBG.setBackgroundResource(R.drawable.camera_aim_frame_shotdoc);
					RotateShot(lastRotationDegree, 0);
				} else {
					cameraMode = ConfigLib.CAMERA_MODE_NORMAL;
					mLayoutCameraText.setBackgroundResource(R.drawable.camera_aim_texten);
					mLayoutCameraBG.setBackgroundResource(R.drawable.camera_aim_frame);
					ProcessRotate(mCurrentOrientation);
				}
				// The gauge is redrawn with the new mode's bar drawable, and the second half of
				// the flip starts before the gauge is reset.
				mAdapterProGreen.notifyDataSetChanged();
				rlCameraRotateArea.setVisibility(View.GONE);
				invisToVis.start();
				rlCameraRotateArea.setVisibility(View.VISIBLE);
				resetProcessGreen();
			}
		});
		invisToVis.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// After 10 ms the preview and frame callback restart and isAnimation clears; 300
				// ms later the frozen frame is recycled and the switch button is enabled again.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									mCameraView.mCamera.startPreview();
									mCameraView.reinitCallBack();
									mCameraView.changeModeFocusAuto();
									isAnimation = false;
								} catch (Throwable e) {
									e.printStackTrace();
								}
								new Handler().postDelayed(new Runnable() {
									public void run() {
										recycle(imgViewShowAfterTake);
										btnChangeMode.setEnabled(true);
										btnChangeMode.requestFocus();
									}
								}, 300);
							}
						});
						btnChangeMode.setBackgroundResource(R.drawable.btn_camera_switch);
						btnChangeMode.setText(R.string.btn_switch_mode);
					}
				}, 10);
			}
		});
		visToInvis.start();
	}

	@Override
	protected void onResume() {
		// Every step here undoes a step of onPause, so the two must stay in step.
		super.onResume();
		isAllowBack = false;
		mCameraBot.setVisibility(View.VISIBLE);
		mLayoutCameraBG.setVisibility(View.VISIBLE);
		mLayoutCameraText.setVisibility(View.VISIBLE);
		mCameraView.mAutoFocus = true;
		mCameraView.mFocusing = false;
		this.isPictureTaken = false;
		// A new FULL_WAKE_LOCK is acquired on each resume and released in onPause.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager
				.newWakeLock(PowerManager.FULL_WAKE_LOCK,
						"CameraViewAct");
		wakeLock.acquire();
		
		// SENSOR_DELAY_UI only sets the delivery rate; onSensorChanged further limits work to one
		// sample per second.
		mSensorManager.registerListener(this, mAccel,SensorManager.SENSOR_DELAY_UI);
		// A new Timer is required because onPause cancelled the old one.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					public void run() {
						mCameraBot.setVisibility(View.VISIBLE);
						mLayoutCameraBG.setVisibility(View.VISIBLE);
						mLayoutCameraText.setVisibility(View.VISIBLE);
						mLayoutCameraBG.postInvalidate();
						// Runs 200 ms after resume so the layouts already have their measured
						// widths.
						mWidthLayoutGreen = mLayoutCameraBG.getWidth() / 2 + mLayoutCameraBG.getWidth() / 21;
						RelativeLayout.LayoutParams paramsLayoutGreen = new RelativeLayout.LayoutParams(mWidthLayoutGreen, mLayoutCameraBG.getWidth() / 15 + 10 + mWidthLayoutGreen / 15);
						paramsLayoutGreen.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,14);
						mAdapterProGreen = new ProGreenAdapter();

						mLayoutGreen.setAdapter(mAdapterProGreen);
						mLayoutGreen.setEnabled(false);

						Display display = getWindowManager().getDefaultDisplay();
						int width = display.getWidth();
						int height = display.getHeight();
						// The preview, draw view and frozen-frame view share one 3:4 size, width
						// by width * 4 / 3; a 720-pixel-wide display gives 720 by 960.
						RelativeLayout.LayoutParams paramsCamera = new RelativeLayout.LayoutParams(width, width * 4/3);
						paramsCamera.addRule(RelativeLayout.ABOVE,R.id.camera_layout_text);

						mCameraView.setLayoutParams(paramsCamera);
						mCameraDraw.setLayoutParams(paramsCamera);
						imgViewShowAfterTake.setLayoutParams(paramsCamera);

						new FrameLayout.LayoutParams(mLayoutCameraText.getWidth(),
								width * 4 / 3 - (width - mLayoutCameraText.getWidth()) / 2);
						RelativeLayout.LayoutParams frParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						frParams.addRule(RelativeLayout.ABOVE,R.id.camera_layout_text);
						frParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						frParams.setMargins(0, 0, 0, (width - mLayoutCameraText.getWidth())/4);
					}
				});
			}
		}, 200);


		// Starts in portrait until the orientation listener reports otherwise.
		mNumRotateTemp = MODE_ROTATE_PORTRAIT;
		mNumRotate = MODE_ROTATE_PORTRAIT;

		mCameraView.mEnableTake = true;
		mCameraView.setVisibility(View.VISIBLE);
		mCameraView.setCameraHandler(mHandler);
		mAutodetectTimerTask = new AutodetectTimerTask();
		
		// The tick period is fixed when the task is scheduled, so after a mode switch it keeps the
		// rate of the mode active at resume.
		if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
			timer.schedule(mAutodetectTimerTask, 0, 180);
		} else {
			timer.schedule(mAutodetectTimerTask, 0, 300);
		}

		mCountFailFrame = 0;
		mCountFailTime = 0;
		mCountFailForFocus = 0;
		mPower = 0;
		mCameraDraw.setPoints(null);
		mCameraDraw.postInvalidate();
		mCameraView.isTake = false;
		CameraView.mFlgTakeNoFocus = true;

		mOrientationEvent.enable();
		
		initLayoutCamera();
		
		// The audio service is started and bound through the parent; onPause unbinds and stops it.
		getParent().startService(new Intent(this, ServiceAudio.class));
		doBindService();
		isAnimation = false;
		// isAllowBack becomes true only one second after resume.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				isAllowBack = true;
			}
		}, 1000);
	}
	
	
	
	public void initLayoutCamera(){
		// The manual overlay is shown once: the flag is cleared right away, and timerManual fades
		// it out after 8000 ms unless a click dismisses it first.
		rlManual = (RelativeLayout) findViewById(R.id.dialog_manual);
		AppPreferencesLib preferenceInstance = new AppPreferencesLib(this);
		Boolean isFirstTimeManual = preferenceInstance.getFirstTimeManual();
		if(isFirstTimeManual){
			rlManual.setVisibility(View.VISIBLE);
			isShowingManual = true;
			preferenceInstance.setFirstTimeManual(false);
			timerManual.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							rlManual.setEnabled(false);
							animationFadeOut(rlManual);
						}
					});
				}
			}, 8000);
		}
		// init listener Dismiss Layout manual
		rlManual.setOnClickListener(this);
		// read the shooting mode passed in the intent
		try {
			// A mode of 0 keeps the current static cameraMode. The extra is removed afterwards so
			// a later resume keeps a mode the user switched to; a missing extras bundle throws and
			// is ignored.
			int mode = getIntent().getExtras().getInt(ConfigLib.SHOOTING_MODE);
			if (mode != 0) {
				cameraMode = mode;
			}
			getIntent().removeExtra(ConfigLib.SHOOTING_MODE);
		} catch (Throwable t) {
		}
		 if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
			 mLayoutCameraText.setBackgroundResource(R.drawable.camera_aim_texten);
			 mLayoutCameraBG.setBackgroundResource(R.drawable.camera_aim_frame);
		 } else {
			 mLayoutCameraText.setBackgroundResource(R.drawable.camera_aim_texten_shotdoc);
			 mLayoutCameraBG.setBackgroundResource(R.drawable.camera_aim_frame_shotdoc);
		 }
	}
	
	private void animationFadeOut(View mView){
		if(mView!=null){
			// 2000 ms fade from opaque to clear.
			Animation mAnimation = new AlphaAnimation(1, 0); 
			mAnimation.setDuration(2000); // animation time
			mView.startAnimation(mAnimation);
			// Hides rlManual and clears isShowingManual whatever view was passed.
			rlManual.setVisibility(View.GONE);
			isShowingManual = false;
		}
	}
	
	/**
	 * Fades the view out over 500 ms and, when the fade ends, switches mode, swaps the overlay
	 * drawables and starts the fade-in.
	 */
	private void animationSwitchModeFadeOut(View mView){
		if(mView!=null){
			Animation mAnimation = new AlphaAnimation(1, 0); 
			mAnimation.setDuration(500); 
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mCameraView.mAutoFocus = true;
					mCameraView.mFocusing = false;
					// Entering the non-normal mode turns the shot icon from its stored angle back
					// to 0; returning to normal reapplies the current orientation through
					// ProcessRotate.
					if (cameraMode == ConfigLib.CAMERA_MODE_NORMAL) {
						cameraMode = ConfigLib.CAMERA_MODE_SHOCNOTE;
						mLayoutCameraText.setBackgroundResource(R.drawable.camera_aim_texten_shotdoc);
						mLayoutCameraBG.setBackgroundResource(R.drawable.camera_aim_frame_shotdoc);
						RotateShot(lastRotationDegree, 0);
					} else {
						cameraMode = ConfigLib.CAMERA_MODE_NORMAL;
						mLayoutCameraText.setBackgroundResource(R.drawable.camera_aim_texten);
						mLayoutCameraBG.setBackgroundResource(R.drawable.camera_aim_frame);
						ProcessRotate(mCurrentOrientation);
					}
				
					
					// The gauge is re-inflated with the new mode's drawable before the area fades
					// back in and the gauge is reset.
					mAdapterProGreen.notifyDataSetChanged();
					rlCameraRotateArea.setVisibility(View.GONE);
					animationSwitchModeFadeIn(rlCameraRotateArea);
					rlCameraRotateArea.setVisibility(View.VISIBLE);
					resetProcessGreen();
				}
			});
			mView.startAnimation(mAnimation);
		}
	}
	
	
	/**
	 * Fades the view back in over 500 ms, then restarts the preview and re-enables the switch
	 * button.
	 */
	private void animationSwitchModeFadeIn(View mView){
		if(mView!=null){
			Animation mAnimation = new AlphaAnimation(0, 1); 
			mAnimation.setDuration(500); 
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mCameraView.mAutoFocus = true;
					mCameraView.mFocusing = false;
					// The button is enabled again 200 ms after the preview restarts, or 500 ms on
					// S2d devices, and the frozen frame is recycled at that moment.
					int timeDelay = 200;
					if(Utility.isS2dDevices()){
						timeDelay = 500;
					}
					final int recycleDelay = timeDelay;
					new Handler().postDelayed(new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										mCameraView.StartPreview();
										mCameraView.reinitCallBack();
										isAnimation = false;
									} catch (Throwable e) {
										e.printStackTrace();
									}
									new Handler().postDelayed(new Runnable() {
								        public void run() {           
								        	recycle(imgViewShowAfterTake);
								        	btnChangeMode.setEnabled(true);
								        	btnChangeMode.requestFocus();
								        }
								    }, recycleDelay);
								}
							});
							// F05d devices get the released image used by onTouch instead of the
							// normal switch drawable.
							if(!Utility.isF05dDevices()){
								btnChangeMode.setBackgroundResource(
			    					R.drawable.btn_camera_switch);
							}else{
								btnChangeMode.setBackgroundResource(
				    					R.drawable.btn_switch_off);
							}
							
							btnChangeMode.setText(R.string.btn_switch_mode);

							rlCameraRotateArea.clearAnimation();
						}
					}, 10);
				}
			});
			mView.startAnimation(mAnimation);
		}
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    // Only called on F05d devices, where the listener is installed; shows the pressed image on
	    // ACTION_DOWN and the released image on ACTION_UP.
	    if (v == btnChangeMode) {
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_UP:
	        	btnChangeMode.setBackgroundResource(
	        			R.drawable.btn_switch_off);
	            break;

	        case MotionEvent.ACTION_DOWN:
	        	btnChangeMode.setBackgroundResource(
	        			R.drawable.btn_switch_on);
	            break;
	        
	        }
	    }
	    // Returning false leaves the event to the button, so onClick still fires.
	    return false;
	}
	
	/**
	 * Draws the source into a new bitmap of the same size and config through a color matrix; the
	 * source is not changed.
	 */
	public Bitmap getBetterBitmapFilter(Bitmap bitmapOriginal) {
		Bitmap alteredBitmap = Bitmap.createBitmap(bitmapOriginal.getWidth(), 
				bitmapOriginal.getHeight(), bitmapOriginal.getConfig());
		Canvas canvas = new Canvas(alteredBitmap);

		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		float contrast = 0;
		float brightness = -1;
		// Every color channel becomes 0 × value + (-1), which clamps to 0, while alpha is copied,
		// so each pixel turns black and keeps its alpha.
		cm.set(new float[] 
		{ contrast, 0, 0, 0, brightness,

			0, contrast, 0, 0, brightness, 

			0, 0, contrast, 0, brightness,

			0, 0, 0, 1, 0 });
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		Matrix matrix = new Matrix();

		canvas.drawBitmap(bitmapOriginal, matrix, paint);
		return alteredBitmap;
	}

	/**
	 * Required by SensorEventListener; accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
}
