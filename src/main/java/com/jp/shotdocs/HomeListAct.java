/*
 * Shows the app's saved documents as a thumbnail list beside a zoomable main image, plus an info
 * web panel, and moves to other screens by broadcasting ConfigLib.ACTION_CHANGE_MAIN with a
 * "SCREEN" extra. onCreate builds the cache, database helper and viewer; each onResume then calls
 * initResource, which must run before anything touches mListView, mWebview or layoutInfo, because
 * it looks them up and reloads the file list from DataSQLLib. ImageAdapter shares the activity's
 * mListFile object, so an edit through the adapter also changes the list the activity reads. The
 * static selectedImagePath ties list highlighting, the main image and the delete flow together.
 * Tapping a row selects it, double-tapping opens the viewer screen, and a long press deletes the
 * row's files and database row.
 */
package com.jp.shotdocs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.libs.gi.GestureImageView;
import com.jp.shotdocs.models.DialogHowToUse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class HomeListAct extends Activity implements OnClickListener {

	/**
	 * Request codes checked in onActivityResult; SELECT_PICTURE re-launches the picker after a
	 * rejected pick.
	 */
	public static final int		RECIEVE_PICTURE				= 2;
	public static final int		SELECT_PICTURE				= 1;
	/**
	 * Preference key recording that the one-time data folder delete in onCreate succeeded.
	 */
	public static final String	DELETE_SDCARD_FOLDER_FLAG	= "Delete_sdcard_folder_flag";
	/**
	 * Duration in milliseconds of every fade built by the animation helpers below.
	 */
	public static final int		TIME_RUN_ANIMATION			= 800;
	/**
	 * Static flag that is true while a how-to or browser dialog is up; while it is set, the
	 * settings button, hiding the info panel and link handling in IntroWebClient are all blocked.
	 */
	public static boolean		isShowInfo					= false;
	@SuppressWarnings("unused")
	private static final String	TAG							= HomeListAct.class.getSimpleName();

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_list);

		// Static, so it counts onCreate calls over the whole process, not per instance; the
		// unsupported-device check below runs only when it is 1.
		mAccessHomeListAcntCount++;
		
		isShowInfo = false;
		
		mImageView = (GestureImageView) findViewById(R.id.main_img_view);

		// Must exist before onResume, because initResource clears it and the adapter reads it.
		mCache = new HashMap<Integer, SoftReference<Bitmap>>();

		mDataSQLLib = new DataSQLLib(this);

		// Lets the FLAG_NEW_SCREEN branch in onResume show the first item only once per instance.
		mCanRunTop = true;

		((Button) findViewById(R.id.btn_setting)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_galery)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_info)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_camera)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_check)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.layout_info)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.logo)).setOnClickListener(this);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.main_popup);
		mRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRelativeLayout.setVisibility(View.GONE);
			}
		});
		mImageView.reset();
		mImageView.setClickable(true);
		mImageView.enableProcessTouch();
		GestureImageView.setIsProcessTouch(true);

		// getPreferences is private to this activity, unlike the default shared preferences used
		// elsewhere in the file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean isSdCardDeleted = prefs.getBoolean(DELETE_SDCARD_FOLDER_FLAG, false);
		// The flag is written only when the delete reports success, so a failed delete is tried
		// again on the next onCreate.
		if (!isSdCardDeleted) {
			boolean isDeleted = Utility.deleteDataFolder();
			if (isDeleted) {

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(DELETE_SDCARD_FOLDER_FLAG, true);
				editor.commit();
			}
		}
		
		boolean isShowedMessage = prefs.getBoolean("Show_Unsupported_Devices", false);
		// Checked only on the first onCreate of the process and only while the stored flag is
		// still false.
		if (!isShowedMessage && mAccessHomeListAcntCount == 1) {
			if (!Utility.isSupportedDevices()) 
				Utility.showDialogMessageNotSupport(this, R.string.unsupported_devices_message, R.string.unsupported_devices_title).show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Every navigation branch sets isButonClick before broadcasting; onResume clears it after
		// one second, and until then main-image taps and info-link dialogs are ignored.
		switch (v.getId()) {
			case R.id.btn_setting:
				// Blocked while a dialog has set isShowInfo.
				if (!isShowInfo) {
					isButonClick = true;
					Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
					intent.putExtra("SCREEN", "SettingAct");
					sendBroadcast(intent);
				}

				break;
			case R.id.layout_info:
			case R.id.btn_info:
				// Toggles the info panel: the first branch shows it, the else branch hides it.
				loadWebview();
				if (!mViewWebInfo) {
					// Delayed so the scroll reset runs after the panel has been made visible.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							mWebview.scrollTo(0, 0);
						}
					}, 100);

					layoutInfo.clearAnimation();
					layoutInfo.setAnimation(animationFadeIn());
					layoutInfo.setVisibility(View.VISIBLE);
					mViewWebInfo = true;

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

					String firstStartInfo = preferences.getString("firststartinfo", null);

					// The "firststartinfo" key is absent only on the first opening ever, so the
					// how-to dialog appears once; isShowInfo is set before it is shown.
					if (firstStartInfo == null) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("firststartinfo", "false");
						editor.commit();
						isShowInfo = true;
						DialogHowToUse dialog = new DialogHowToUse(this, android.R.style.Theme_Translucent_NoTitleBar);

						dialog.setCancelable(true);
						dialog.setLanguage(getApplicationContext().getResources().getConfiguration().locale.getLanguage());
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}

				} else {
					// While the how-to dialog has isShowInfo set, the panel stays open.
					if (!isShowInfo) {

						layoutInfo.clearAnimation();
						layoutInfo.setAnimation(animationFadeOut());
						layoutInfo.setVisibility(View.INVISIBLE);
						mViewWebInfo = false;
					}
				}

				break;

			case R.id.logo:
				// smoothScrollToPositionFromTop needs API 11; older devices use the plain scroll,
				// which only makes position 0 visible.
				if (Build.VERSION.SDK_INT >= 11) {
					mListView.smoothScrollToPositionFromTop(0, 0);
				} else {
					mListView.smoothScrollToPosition(0);
				}

				break;

			case R.id.btn_galery:
				// isImageClick is set by a main-image tap and blocks the gallery button once set.
				if (!isImageClick) {
					isButonClick = true;
					Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
					intent.putExtra("SCREEN", "ImportImageAct");
					intent.putExtra("TYPE_ANIMATION", ConfigLib.KEY_DONT_ANIMATION);
					sendBroadcast(intent);
				}
				break;
			case R.id.btn_camera:
				isButonClick = true;
				Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				// A Throwable while reading preferences is swallowed, and the intent is then sent
				// without a shooting-mode extra.
				try {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

					Boolean mShootingMode = true;
					// The default true selects CAMERA_MODE_NORMAL when the preference was never
					// saved.
					mShootingMode = preferences.getBoolean(ConfigLib.SHOOTING_MODE, true);
					if (mShootingMode) {
						intent.putExtra(ConfigLib.SHOOTING_MODE, ConfigLib.CAMERA_MODE_NORMAL);
					} else {
						intent.putExtra(ConfigLib.SHOOTING_MODE, ConfigLib.CAMERA_MODE_SHOCNOTE);
					}
				} catch (Throwable t) {

				}

				intent.putExtra("SCREEN", "CameraViewAct");
				sendBroadcast(intent);
				break;
			case R.id.btn_check:
				isButonClick = true;
				intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("SCREEN", "ImagesSelectionAct");
				intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
				sendBroadcast(intent);
				break;
			default:
				break;
		}

	}

	/**
	 * Check webview is visible or not. If webview is visible then we must hide it.
	 * @return
	 * true: Can close screen
	 * false: Hide webview infor
	 */
	public boolean canExitApp() {
		int visibility = layoutInfo.getVisibility();
		if (visibility == View.VISIBLE) {
			// Besides hiding the panel, it clears mViewWebInfo so the next info tap shows the
			// panel again.
			layoutInfo.clearAnimation();
			layoutInfo.setAnimation(animationFadeOut());
			layoutInfo.setVisibility(View.INVISIBLE);
			mViewWebInfo = false;
			return false;
		} else
			return true;

	}

	private void loadWebview() {
		// mLoadWebview limits this body to one run per activity instance, although initResource
		// runs on every resume.
		if (!mLoadWebview) {
			mLoadWebview = true;
			String language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			if (!language.equals("en")) {
				if (metrics.density < 2.0f) {
					params.setMargins(0, 65, 0, 0);
				} else {
					params.setMargins(0, 105, 0, 0);
				}
			}

			// Density below 2.0 marks the device as low dpi, which changes the scroll offsets on
			// devices below API 11.
			if (metrics.density < 2.0f) {
				isLowdpi = true;
			} else {
				isLowdpi = false;
			}

			// IntroWebClient catches every link tap in the info page.
			mWebview.setWebViewClient(new IntroWebClient());
			mWebview.setVerticalScrollBarEnabled(false);
		}

	}

	/**
	 * Runs on each onResume: it finds the views again, reloads the locale's info page, picks a
	 * list view, rebuilds mListFile from the database and installs a new adapter.
	 */
	private void initResource() {

		layoutInfo = (RelativeLayout) findViewById(R.id.layout_webview_info);
		mTextViewIntruction = (TextView) findViewById(R.id.text_intruction);

		String language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();

		mWebview = (WebView) findViewById(R.id.webview_info);
		mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Check webview is hide ?
		if (layoutInfo.getVisibility() == View.INVISIBLE || layoutInfo.getVisibility() == View.GONE) {
			layoutInfo.setVisibility(View.INVISIBLE);
		}

		// The language code is compared to "en" exactly, so any other locale gets info.html and
		// the instruction text is pushed down by 65 or 105 pixels, depending on density.
		if (language.equals("en")) {
			mWebview.loadUrl("file:///android_asset/HTML/info_en.html");
		} else {
			mWebview.loadUrl("file:///android_asset/HTML/info.html");
			if (metrics.density < 2.0f) {
				params.setMargins(0, 65, 0, 0);
			} else {
				params.setMargins(0, 105, 0, 0);
			}
			mTextViewIntruction.setLayoutParams(params);
		}

		if (layoutInfo.getVisibility() == View.INVISIBLE) {
			layoutInfo.setVisibility(View.GONE);
		}

		if (metrics.density < 2.0f) {
			isLowdpi = true;
		} else
			isLowdpi = false;

		// Sony devices use a different list view from the same layout; every later list call goes
		// to whichever one was chosen here.
		if (!Utility.isDeviceSony()) {
			mListView = (ListView) findViewById(R.id.main_list_view);
		} else {
			mListView = (ListView) findViewById(R.id.main_list_view_over);
		}

		mListView.setVisibility(View.VISIBLE);
		// The adapter holds this same list object, so clearing it here clears it for the old
		// adapter too before the new one is built.
		mListFile.clear();
		// The cache is keyed by list position, so it goes with the list it was filled from.
		mCache.clear();

		// Null means storage is unmounted or removed or the folder could not be created; the list
		// then stays empty and a toast explains why.
		File folder = checkDataFolder();

		if (folder != null) {
			if (!folder.exists())
				folder.mkdir();

			List<String> mListFilename = new ArrayList<String>();
			// Fills the list with file names from the database, not from a scan of the folder.
			this.mDataSQLLib.getListItemByColFileName(mListFilename);

			for (String s : mListFilename) {
				// The database holds display-image names; the list holds thumbnail names, and the
				// display name is derived back by the opposite replace wherever it is needed.
				mListFile.add(s.replaceFirst("_display.JPGG", "_thump.JPGG"));
			}

			// Sorting and then reversing gives descending string order, for example ["a","c","b"]
			// becomes ["c","b","a"].
			Collections.sort(mListFile);
			Collections.reverse(mListFile);

		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.sdcard_not_avaiable), Toast.LENGTH_SHORT).show();
		}

		if (mListFile.size() > 0) {
			this.mBackGroundItemSelect = getResources().getDrawable(R.drawable.bg_item_select);
			// A delete of the last item disabled the main image; items are back, so is the viewer.
			mImageView.setEnabled(true);
		}

		mImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored for one second after onResume and after any navigation button, so a
				// button press never also opens the viewer.
				if (isButonClick == false) {

					if (mListFile.size() != 0) {
						isImageClick = true;
						Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
						intent.putExtra("SCREEN", "ViewModeAct");
						Bundle bundle = new Bundle();
						// Passes both the current display path and the whole thumbnail list so the
						// next screen can page through them.
						bundle.putSerializable("image_home", selectedImagePath);
						bundle.putStringArrayList("image_list_file", mListFile);
						intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
						intent.putExtras(bundle);
						sendBroadcast(intent);
					}
				}

			}
		});

		mImageAdapter = new ImageAdapter(this, mListFile);
		mListView.setAdapter(mImageAdapter);
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll hides the row overlay that onDown stored.
				if (mLinearItemSelect != null) {
					mLinearItemSelect.setVisibility(View.GONE);
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

	}

	@Override
	protected void onResume() {

		super.onResume();
		// Re-allows closing the app after showDialog cleared the flag before the browser was
		// opened.
		MainAct.mCanCLoseApp = true;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				isButonClick = false;
			}
		}, 1000);
		initResource();

		Bundle extras = super.getIntent().getExtras();
		if (extras != null && extras.getBoolean(MainAct.FLAG_NEW_SCREEN)) {

			// With FLAG_NEW_SCREEN, the first (highest-sorting) entry is shown once per instance.
			if (mListFile.size() != 0 && mCanRunTop) {
				selectedImagePath = mListFile.get(0).replaceFirst("_thump.JPGG", "_display.JPGG");
				mImageView.setImageBitmap(BitmapFactory.decodeFile(selectedImagePath));
				mCanRunTop = false;
			}

		}

		// When the remembered path still exists it is decoded with down-sampling; if the file is
		// gone, or no path is set, the first list entry is shown instead, and nothing is shown
		// when the list is empty.
		if (selectedImagePath != null) {
			File imgFile = new File(selectedImagePath);
			if (imgFile.exists()) {
				try {
					Bitmap bitmap = decodeFile(imgFile);
					mImageView.setImageBitmap(bitmap);
				} catch (OutOfMemoryError e) {
					// Do nothing
				}
			} else {
				if (mListFile.size() != 0) {
					selectedImagePath = mListFile.get(0).replaceFirst("_thump.JPGG", "_display.JPGG");
					mImageView.setImageBitmap(BitmapFactory.decodeFile(selectedImagePath));
				}
			}
		} else {
			if (mListFile.size() != 0) {
				selectedImagePath = mListFile.get(0).replaceFirst("_thump.JPGG", "_display.JPGG");
				mImageView.setImageBitmap(BitmapFactory.decodeFile(selectedImagePath));
			}
		}

		// An "image_home" extra from the caller overrides the selection above and scrolls the list
		// to it.
		if (extras != null) {
			String imagePath = extras.getString("image_home");
			if (imagePath != null) {
				selectedImagePath = imagePath; // Lay lai duog dan anh
				String fileThumb = selectedImagePath.replaceFirst("_display.JPGG", "_thump.JPGG");
				// Finds the thumbnail index; when nothing matches, mPoisitionReturn keeps its
				// earlier value, which is 0 the first time.
				for (int i = 0; i < mListFile.size(); i++) {
					if (mListFile.get(i).equals(fileThumb)) {
						mPoisitionReturn = i;
					}
				}

				// Lists under 5 always select index+1; longer lists cap the selection at size-2,
				// so with 10 items index 3 selects 4 and index 9 selects 8.
				if (mListFile.size() < 5 && mListFile.size() >= 0) {
					mListView.setSelection(mPoisitionReturn + 1);
				} else {
					if (mPoisitionReturn < mListFile.size() - 2) {
						mListView.setSelection(mPoisitionReturn + 1);
					} else {
						mListView.setSelection(mListFile.size() - 2);
					}
				}

				try {
					// On an Exception it runs gc and decodes once more; an Error such as
					// OutOfMemoryError is not caught here.
					mImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
				} catch (Exception e) {
					e.printStackTrace();
					System.gc();
					mImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
				}

			} else {
				if (selectedImagePath != null) {
					String fileThumb = selectedImagePath.replaceFirst("_display.JPGG", "_thump.JPGG");

					for (int i = 0; i < mListFile.size(); i++) {
						if (mListFile.get(i).equals(fileThumb)) {
							mPoisitionReturn = i;
						}
					}

					if (mListFile.size() < 5 && mListFile.size() >= 0) {
						mListView.setSelection(mPoisitionReturn + 1);
					} else {
						if (mPoisitionReturn < mListFile.size() - 2) {
							mListView.setSelection(mPoisitionReturn + 1);
						} else {
							mListView.setSelection(mListFile.size() - 2);
						}
					}
				}
			}
		}

		// initImage runs 100 ms later; the Timer thread may not touch views, so the call is posted
		// to the UI thread.
		if (mImageView.getDrawable() != null) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mImageView.initImage();
						}
					});
				}
			}, 100);

		}
		firstStartApp();

		// initDebug loads OpenCV packaged with the app; if that fails, initAsync asks the OpenCV
		// Manager service and reports to mLoaderCallback.
		if (!OpenCVLoader.initDebug()) {
			// Handle initialization error

			OpenCVLoader.initAsync("2.4.11", this, mLoaderCallback);

		} else {
			mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	/**
	 * On the very first run the "firststartapp" key is absent, so the popup keeps its layout
	 * visibility; every later run hides it.
	 */
	private void firstStartApp() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String firstAppKey = preferences.getString("firststartapp", null);
		System.err.println("firstAppKey " + firstAppKey);
		if (firstAppKey == null) {

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("firststartapp", "false");
			editor.commit();
		} else {
			mRelativeLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * Hides the popup whenever the activity stops, so it does not reappear on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mRelativeLayout != null) {
			mRelativeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {

		// Releases the main image and the image of every row the adapter inflated, then closes the
		// database and detaches the adapter.
		this.recycle(mImageView);
		LinearLayout layoutItem = (LinearLayout) findViewById(R.id.lnStoreImageMain);
		layoutItem.removeAllViews();

		for (int i = 0; i < mListViewItem.size(); i++) {
			View mView = mListViewItem.get(i);
			if (mView != null) {
				ImageView img = (ImageView) mView.findViewById(R.id.imgView);
				if (img != null) {
					this.recycle(img);
				}
			}
		}

		this.mDataSQLLib.close();
		mImageAdapter = null;

		if (mListView != null) {

			mListView.setAdapter(null);
		}

		super.onDestroy();

	}

	/**
	 * Clears the view before recycling so it never draws a recycled bitmap; drawables that are not
	 * bitmaps are left alone.
	 */
	private void recycle(ImageView iv) {
		Drawable drawable = iv.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			iv.setImageBitmap(null);
			iv.setImageDrawable(null);
			iv.postInvalidate();
			if (bitmap != null) bitmap.recycle();
		}
	}

	/**
	 * Returns the ConfigLib.SDCARD_FOLDER directory, creating it when needed, or null when storage
	 * is unmounted or removed or mkdirs fails; other storage states still try the folder.
	 */
	private File checkDataFolder() {
		File data = null;

		String SDCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_UNMOUNTED.equals(SDCardState) || Environment.MEDIA_REMOVED.equals(SDCardState)) {
			data = null;
		} else {
			Environment.getExternalStorageDirectory();
			data = new File(ConfigLib.SDCARD_FOLDER);
			if (!data.exists() || !data.isDirectory()) {
				boolean ret = data.mkdirs();
				if (!ret) data = null;
			}
		}
		return data;
	}

	/**
	 * animation fade in
	 */
	private Animation animationFadeIn() {
		// Returned unstarted; callers attach it with setAnimation before changing visibility.
		Animation mAnimation = new AlphaAnimation(0, 1);
		mAnimation.setDuration(TIME_RUN_ANIMATION);
		return mAnimation;
	}

	/**
	 * animation fade out
	 */
	private Animation animationFadeOut() {
		Animation mAnimation = new AlphaAnimation(1, 0);
		mAnimation.setDuration(TIME_RUN_ANIMATION);
		return mAnimation;
	}

	/**
	 * animation fade in
	 */
	private void animationFadeIn(View mView) {
		if (mView != null) {
			Animation mAnimation = new AlphaAnimation(0, 1);
			mAnimation.setDuration(TIME_RUN_ANIMATION);
			mView.startAnimation(mAnimation);
		}
	}

	/**
	 * animation fade out
	 */
	private void animationFadeOut(View mView) {
		if (mView != null) {
			Animation mAnimation = new AlphaAnimation(1, 0);
			mAnimation.setDuration(TIME_RUN_ANIMATION);
			mView.startAnimation(mAnimation);
		}
	}

	/**
	 * Offers to open a link from the info page in a browser; it does nothing unless the panel is
	 * open and no navigation is pending.
	 */
	private void showDialog(final String url) {

		if (isButonClick == false && mViewWebInfo) {
			isShowInfo = true;

			final Dialog dialog = Utility.showOpenBrowserDialog(this);
			dialog.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Cleared before the browser opens; onResume sets it back to true on return.
					MainAct.mCanCLoseApp = false;
					dialog.dismiss();

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			});

			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs on OK, Cancel or back alike, so link handling resumes after any way of
					// closing the dialog.
					isShowInfo = false;
				}
			});

			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();

				// String.valueOf turns a null path into "null", whose extension "null" is not a
				// video, so that case falls to the null check below and ends in the "file not
				// exist" toast.
				String[] filenameArray = String.valueOf(getPath(selectedImageUri)).split("\\.");
				String extension = filenameArray[filenameArray.length - 1];

				// Videos are rejected and the picker is opened again on internal image storage.
				if ((extension.compareToIgnoreCase("3gp") == 0) || (extension.compareToIgnoreCase("mp4") == 0)) {
					Toast.makeText(getApplicationContext(), getString(R.string.can_not_import_video), Toast.LENGTH_SHORT).show();
					MainAct.mCanCLoseApp = false;
					isImage = false;
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
					startActivityForResult(i, SELECT_PICTURE);
				} else {

					// getPath runs a new query on each call; this branch calls it three times for
					// the same Uri.
					if (getPath(selectedImageUri) != null) {
						String selectedImagePath = getPath(selectedImageUri);

						File imgFile = new File(selectedImagePath);
						if (imgFile.exists()) {
							isImage = true;
							Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
							intent.putExtra("SCREEN", "ImportImageAct");
							intent.putExtra("TYPE_ANIMATION", ConfigLib.KEY_DONT_ANIMATION);
							// Forwards both the file path and the original Uri to the import
							// screen.
							intent.putExtra("image_home", getPath(selectedImageUri));
							intent.putExtra("image_home_uri", selectedImageUri);
							sendBroadcast(intent);
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.file_not_exit), Toast.LENGTH_SHORT).show();
							MainAct.mCanCLoseApp = false;
							isImage = false;
							Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
							startActivityForResult(i, SELECT_PICTURE);

						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.file_not_exit), Toast.LENGTH_SHORT).show();
						MainAct.mCanCLoseApp = false;
						isImage = false;
						Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
						startActivityForResult(i, SELECT_PICTURE);
					}

				}
			} else if (requestCode == RECIEVE_PICTURE) {

				Bundle extras = data.getExtras();
				// Only remembers the path; onResume shows and scrolls to it.
				selectedImagePath = extras.getString("image_home");

			}
		}

		// Only a successful import re-allows closing; each rejection path clears the flag before
		// reopening the picker.
		if (isImage) {
			MainAct.mCanCLoseApp = true;
		}

	}

	/**
	 * Smallest side in pixels that decodeFile keeps after down-sampling.
	 */
	public static final int	REQUIRED_SIZE			= 480;
	public static int		mAccessHomeListAcntCount	= 0;

	/**
	 * Reads only the bounds first, then decodes with the largest power-of-two sample size that
	 * keeps both sides at REQUIRED_SIZE or more; a missing file gives null.
	 */
	private Bitmap decodeFile(File f) {

		try {
			// decode image size
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, boundsOptions);

			// find the correct scale value. It should be the power of 2.

			int width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;
			int scale = 1;
			while (true) {
				// For 2000x1500: at scale 1 the halves are 1000 and 750, both at least 480, so the
				// scale doubles; at scale 2 the halves are 500 and 375, and 375 is below 480, so
				// it stops and decodes at about 1000x750. A zero-size bounds result stops at scale
				// 1.
				if ((width_tmp / scale) / 2 < REQUIRED_SIZE || (height_tmp / scale) / 2 < REQUIRED_SIZE) {
					break;
				}
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = scale;
			return BitmapFactory.decodeStream(new FileInputStream(f), null, decodeOptions);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps a media Uri to a file path through the DATA column; any exception, including a null
	 * cursor or an empty result, returns null.
	 */
	public String getPath(Uri uri) {
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	private Drawable	mBackGroundItemSelect;
	private WebView		mWebview;
	/**
	 * True while the info panel is open; it gates link dialogs and the show/hide toggle.
	 */
	private boolean		mViewWebInfo;
	private ImageAdapter	mImageAdapter;

	private ListView			mListView;

	/**
	 * Last position bound or tapped; set by getView and single taps.
	 */
	private int					mPoisitionItem			= 0;
	private GestureImageView	mImageView;
	/**
	 * Static, so the selection survives this activity being recreated; it always holds a
	 * display-image path, not a thumbnail path.
	 */
	public static String		selectedImagePath;
	private ArrayList<String>	mListFile				= new ArrayList<String>();
	private RelativeLayout		layoutInfo;
	/**
	 * Position chosen by a long press; the delete dialog removes this index.
	 */
	private int					mPoisitionSelectDelete	= 0;
	/**
	 * Overlay of the row last touched, stored by onDown; scrolling and the delete dialog hide it.
	 */
	private LinearLayout		mLinearItemSelect;

	private int	mPoisitionReturn;

	List<String>								listFileName		= new ArrayList<String>();

	// Cache of decoded thumbnails keyed by list position.
	private HashMap<Integer, SoftReference<Bitmap>>	mCache;

	private TextView							mTextViewIntruction;

	private RelativeLayout						mRelativeLayout;

	/**
	 * mainAdpater show list image camera
	 */

	class ImageAdapter extends BaseAdapter {

		/**
		 * Same list object the activity passed in, so removals here also change the activity's
		 * mListFile.
		 */
		private ArrayList<String>	mListFile;

		private LayoutInflater	mInflater	= null;

		@SuppressWarnings("unused")
		private Button			mBtnCancelDialog;

		@SuppressWarnings("unused")
		private Button			mBtnOkDialog;

		private Context			mContext;

		public ImageAdapter(Context context, ArrayList<String> mArr) {
			mListFile = mArr;
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		private void addPhoto(String img) {
			mListFile.add(img);
			this.notifyDataSetChanged();
		}

		/**
		 * Cached bitmaps are keyed by position, and removing an item shifts every later position,
		 * so the whole cache must go.
		 */
		private void clearPhoto(int index) {
			mListFile.remove(index);
			// Clear cache cause clear item call.
			mCache.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mListFile.size();
		}

		@Override
		public Object getItem(int position) {
			return mListFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; rows are told apart by position alone.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			TextView text;
			ImageView image;
			// A new row is inflated only when there is no recycled view, and each one is kept in
			// mListViewItem so onDestroy can free its bitmap.
			if (convertView == null) {
				vi = mInflater.inflate(R.layout.image_item2, null, false);
				mListViewItem.add(vi);
			}
			vi.setId(position);
			text = (TextView) vi.findViewById(R.id.txtTitle);
			image = (ImageView) vi.findViewById(R.id.imgView);

			mPoisitionItem = position;

			String sfile = mListFile.get(position);
			File file = new File(sfile);
			String fileDisplay = sfile.replaceFirst("_thump.JPGG", "_display.JPGG");
			// Highlights the row whose display path equals the current selection; all other rows
			// get a transparent background.
			if (fileDisplay.equals(selectedImagePath)) {
				vi.setBackgroundDrawable(mBackGroundItemSelect);

			} else {
				vi.setBackgroundColor(Color.TRANSPARENT);
			}
			Bitmap bm = null;

			// Uses the soft-cached bitmap when the GC has not cleared it; otherwise the thumbnail
			// is decoded again and cached under this position.
			if (mCache.containsKey(position)) {
				SoftReference<Bitmap> cache = mCache.get(position);
				if (cache != null && cache.get() != null) {
					bm = cache.get();
				}
			}

			if (bm == null) {
				bm = BitmapFactory.decodeFile(sfile);
				mCache.put(position, new SoftReference<Bitmap>(bm));
			}

			image.setImageBitmap(bm);

			// Looks up the row's event by its display name relative to the data folder, then uses
			// field 1 of that row as the title.
			int key = mDataSQLLib.getEventId(fileDisplay.replace(ConfigLib.SDCARD_FOLDER, ""));

			ArrayList<String> listItem = mDataSQLLib.getItemByKey(key);

			String s = listItem.get(1);

			text.setText(s);
			// A new detector per bind, so the gestures act on this row's current file and position
			// even when the view is recycled.
			final GestureDetector gestureDetector = new GestureDetector(mContext, new ExtenEvent(vi, mListFile.get(position), position));

			vi.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});

			vi.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						((LinearLayout) v.findViewById(R.id.imgView_filter)).setVisibility(View.VISIBLE);
					} else {
						((LinearLayout) v.findViewById(R.id.imgView_filter)).setVisibility(View.GONE);
					}

				}
			});
			return vi;
		}

		private class ExtenEvent extends SimpleOnGestureListener {

			/**
			 * Captures one row's view, file and position at bind time.
			 */
			private int		mPos	= -1;
			private View	v;
			String			sfile;

			public ExtenEvent(View v, String file, int pos) {
				this.v = v;
				sfile = file;
				mPos = pos;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {

				// Makes this row the selection and opens the viewer with the whole list, as the
				// main-image tap does.
				selectedImagePath = sfile.replaceFirst("_thump.JPGG", "_display.JPGG");
				Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("SCREEN", "ViewModeAct");
				intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
				Bundle bundle = new Bundle();
				bundle.putSerializable("image_home", selectedImagePath);
				bundle.putStringArrayList("image_list_file", mListFile);
				intent.putExtras(bundle);
				sendBroadcast(intent);

				((LinearLayout) v.findViewById(R.id.imgView_filter)).setVisibility(View.GONE);

				return super.onDoubleTap(e);
			}

			@Override
			public void onLongPress(MotionEvent e) {

				// The delete position is the first visible position plus the row's child index,
				// minus one; with first visible 3 and child index 2 that is 4.
				int index = mListView.getFirstVisiblePosition();
				mPoisitionSelectDelete = (mListView.indexOfChild(v) + index) - 1;

				((LinearLayout) v.findViewById(R.id.imgView_filter)).setVisibility(View.VISIBLE);
				// The overlay stays visible for 400 ms before the confirm dialog opens.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						((LinearLayout) v.findViewById(R.id.imgView_filter)).setVisibility(View.GONE);
						showDialog();
					}
				}, 400);

				canScrollToTop = false;

				super.onLongPress(e);

			}

			@SuppressLint("NewApi")
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {

				// Shows this row's display image in the main viewer, freeing the previous bitmap
				// first.
				selectedImagePath = sfile.replaceFirst("_thump.JPGG", "_display.JPGG");

				// Absolute position of the row: with first visible 5 and child index 2 it is 7.
				mPoisitionItem = mListView.getFirstVisiblePosition() + mListView.indexOfChild(v);

				Bitmap bm = BitmapFactory.decodeFile(selectedImagePath);

				recycle(mImageView);
				mImageView.setImageBitmap(bm);

				// API 11 and above scrolls the row to the top; older devices scroll ahead by 2 on
				// low dpi, or, when more than 4 items exist, by 3, or by 4 when the row is third
				// from the end.
				if (Build.VERSION.SDK_INT >= 11) {
					mListView.smoothScrollToPositionFromTop(mPoisitionItem, 0);
				} else {
					if (!isLowdpi) {

						if (mListFile.size() > 4) {
							if (mPoisitionItem != mListFile.size() - 3) {
								mListView.smoothScrollToPosition(mPoisitionItem + 3);
							} else {
								mListView.smoothScrollToPosition(mPoisitionItem + 4);
							}
						}

					} else {
						mListView.smoothScrollToPosition(mPoisitionItem + 2);
					}

				}

				// Resets the background of every visible row, then only the tapped row gets the
				// selection drawable.
				for (int i = 0; i < mListView.getChildCount(); i++) {
					try {
						mListView.getChildAt(i).setBackgroundColor(0x081AF3);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}

				v.setBackgroundDrawable(mBackGroundItemSelect);

				((LinearLayout) v.findViewById(R.id.imgView_filter)).setVisibility(View.GONE);
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {

				((LinearLayout) v.findViewById(R.id.imgView_filter)).setVisibility(View.GONE);

				return super.onSingleTapUp(e);
			}

			@Override
			public void onShowPress(MotionEvent e) {
				super.onShowPress(e);

			}

			@Override
			public boolean onDown(MotionEvent e) {
				// Stores the overlay for the scroll listener and the delete dialog; returning true
				// lets the detector see the rest of the gesture, because the touch listener
				// returns this value.
				mLinearItemSelect = ((LinearLayout) v.findViewById(R.id.imgView_filter));
				return true;
			}
		}

	}

	@SuppressWarnings("unused")
	class Holder {

		String	path;

		int		poisition;

	}

	@SuppressLint("SetJavaScriptEnabled")
	class IntroWebClient extends WebViewClient {

		/**
		 * Always returns true, so the info page never navigates itself; "detail" links open the
		 * how-to dialog, and other links offer the browser.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (!isShowInfo) {
				if (url.contains("detail")) {
					if (isButonClick == false && mViewWebInfo) {
						isShowInfo = true;
						DialogHowToUse dialog = new DialogHowToUse(HomeListAct.this, android.R.style.Theme_Translucent_NoTitleBar);

						dialog.setCancelable(true);

						dialog.setLanguage(getApplicationContext().getResources().getConfiguration().locale.getLanguage());
						dialog.setCanceledOnTouchOutside(false);

						dialog.show();
					}
				} else {
					showDialog(url);
				}
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Stops "detail" pages that start loading without passing through
			// shouldOverrideUrlLoading.
			if (url.contains("detail")) {
				view.stopLoading();
			}
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * Confirms and performs deletion of the row at mPoisitionSelectDelete, which onLongPress must
	 * set first.
	 */
	private void showDialog() {

		final Dialog dialog = Utility.showDeleteDialogMessage(this, R.string.delete, R.string.sure_delete);
		dialog.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				mLinearItemSelect.setVisibility(View.GONE);
				File file;

				// Thumbnail, display and full files share one name stem. All three are deleted
				// along with the database row keyed by the display file name.
				String fileThump = mListFile.get(mPoisitionSelectDelete);

				file = new File(fileThump);
				file.delete();

				String fileDisplay = fileThump.replaceFirst("_thump.JPGG", "_display.JPGG");
				mDataSQLLib.deleteRow(fileDisplay.replace(ConfigLib.SDCARD_FOLDER, ""));
				file = new File(fileDisplay);
				file.delete();

				String fileFull = fileThump.replaceFirst("_thump.JPGG", "_full.JPGG");
				file = new File(fileFull);
				file.delete();

				// Removes the list entry and clears the cache; mListFile is now one shorter.
				mImageAdapter.clearPhoto(mPoisitionSelectDelete);

				String path = "";
				// Deleting index 0 selects the new first item, any other index selects the
				// previous one: deleting index 3 of 6 selects old index 2. An empty list leaves
				// path empty.
				if (mPoisitionSelectDelete == 0) {
					if (mListFile.size() > 0)
						path = mListFile.get(0).replaceFirst("_thump.JPGG", "_display.JPGG");
				} else {
					if (mListFile.size() > 0)
						path = mListFile.get(mPoisitionSelectDelete - 1).replaceFirst("_thump.JPGG", "_display.JPGG");

				}

				selectedImagePath = path;

				if (Build.VERSION.SDK_INT >= 11) {
					mListView.smoothScrollToPositionFromTop(mPoisitionSelectDelete, 0);
				} else {
					if (!isLowdpi) {
						if (mListFile.size() > 4) {
							if (mPoisitionSelectDelete != mListFile.size() - 3) {
								mListView.smoothScrollToPosition(mPoisitionSelectDelete + 3);
							} else {
								mListView.smoothScrollToPosition(mPoisitionSelectDelete + 4);
							}
						}
					} else {
						mListView.smoothScrollToPosition(mPoisitionSelectDelete + 2);
					}

				}

				// With nothing left, the viewer is cleared and disabled; initResource enables it
				// again once items exist.
				if (path.trim().length() > 0) {
					mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
				} else {
					mImageView.setImageBitmap(null);
					mImageView.setEnabled(false);
				}

			}
		});
		dialog.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mLinearItemSelect.setVisibility(View.GONE);
			}
		});

		dialog.show();

	}

	/**
	 * Every row view inflated by the adapter, kept for recycling in onDestroy.
	 */
	private List<View>	mListViewItem	= new ArrayList<View>();

	/**
	 * Set when a picked image is forwarded for import; it decides whether onActivityResult
	 * re-allows closing.
	 */
	private boolean		isImage			= false;
	private boolean		isButonClick	= false;
	
	private boolean		isImageClick	= false;
	
	private boolean isLowdpi = false;

	private boolean canScrollToTop = false;
	
	private boolean mLoadWebview = false;

	private boolean mCanRunTop = false;

	private DataSQLLib mDataSQLLib;
	
	/**
	 * Reports OpenCV load results from onResume; SUCCESS only logs, and any other status is left
	 * to BaseLoaderCallback's own handling.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    System.out.println("OpenCV loaded successfully");
                }
                    break;
                default: {
                    super.onManagerConnected(status);
                }
                    break;
            }
        }
    };
}
