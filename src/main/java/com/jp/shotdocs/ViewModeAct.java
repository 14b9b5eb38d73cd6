/*
 * Shows a set of scanned document images in a gallery that wraps around endlessly, and lets the
 * user rotate, brighten, crop, delete, inspect and export the selected image. Each image exists as
 * three sibling files, _display, _full and _thump, plus a database row holding rotation,
 * brightness, creation date and per-target export dates. Each edit re-renders from the _full file
 * and rewrites the other two files. A 4-second timer hides the header and footer bars, and
 * pFuntion holds the mode (normal, info, crop, crop preview) that decides what clicks and back
 * presses do. Exports go to mail, the gallery, a zip flow through ZipPresenter, Google Drive
 * directly, or Evernote and Dropbox through a bound UploadService whose callback reports the
 * outcome.
 */
package com.jp.shotdocs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.detector.ImageDetectorLib;
import com.jp.shotdocs.libs.AppPreferencesLib;
import com.jp.shotdocs.libs.ApplyAdjustForImg;
import com.jp.shotdocs.libs.BitmapBrightnessLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.DropBoxLib;
import com.jp.shotdocs.libs.DropboxHelper;
import com.jp.shotdocs.libs.EvernoteLib;
import com.jp.shotdocs.libs.GoogleDriveHelper;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.libs.gi.GestureImageView;
import com.jp.shotdocs.presenter.ImagesSelectionView;
import com.jp.shotdocs.presenter.OnZipListener;
import com.jp.shotdocs.presenter.ZipPresenter;
import com.jp.shotdocs.utils.IUploadService;
import com.jp.shotdocs.utils.UploadService;
import com.jp.shotdocs.views.CropImageViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Activity Preview Photo
 * 
 */
public class ViewModeAct extends FragmentActivity implements OnClickListener,
		OnTouchListener, CustomMenu.OnMenuItemSelectedListener, ImagesSelectionView {

	/**
	 * Period in milliseconds for the fixed-rate schedules in startTimer and
	 * VisibleHeaderBooterNoAnimation; with 1, the IncrementTask runs at once and then every
	 * millisecond until it is cancelled.
	 */
	private final int mCountTimer = 1;
	private final String EMPTY_STRING = "";
	AppPreferencesLib appPreferencesLib;
	private int timeHidden = 3000;
	/**
	 * Usable window size measured in onCreate; every gallery item is laid out at this size, so -1
	 * holds only until onCreate runs.
	 */
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;
	// hide show Top and bottom
	private boolean mFlgVisibleHeader = true;
	/**
	 * Boolean for hide show btn brightness
	 * True : click then show
	 * False : click then hide
	 */
	private boolean mFlgBtnBrightness;
	/**
	 * Holds the latest rotate or brightness job; a new click replaces the reference without
	 * waiting for the previous job.
	 */
	private ProcessImageAcsytask mProcessImageAcsytask;
	private Button mBtnRota, mBtnBri, mBtnCrop, mBtnDel, mBtnExport, mBtnInfo;
	private TextView mTextInfo;
	private LinearLayout mLnlBrightness, mLnlHeader, mLnlHeaderInfo,
			mLnlHeaderCropImage,mLnlHeaderCropedImage;
	private RelativeLayout mRelBooterLayout, mRelBooterExport,
			mRelBootFuntion, mRelBooterCropOption;
	private ImageAdapter mAdapterGallery;
	public Gallery mGallery;
	private Bitmap mBitmap;
	/**
	 * Gallery views keyed by real list position, from 0 to size-1, and filled in getView.
	 * onItemSelected uses the map to reset zoom on the incoming view, and onDestroy walks keys 0
	 * to size-1 to recycle their bitmaps.
	 */
	private HashMap<Integer, GestureImageView> mListViewItem;
	/**
	 * Decoded display bitmaps keyed by real position. Soft references let the runtime reclaim them
	 * under memory pressure, and destroyAllCache recycles them after an OutOfMemoryError. A
	 * finished edit removes the edited position, so getView decodes the rewritten file.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> mCache;
	/**
	 * Single timer that runs the auto-hide task. Callers cancel mTaskTimer and schedule a fresh
	 * IncrementTask on this timer, because a cancelled TimerTask cannot be scheduled again.
	 */
	private Timer mTimer;
	private IncrementTask mTaskTimer;
	private DataSQLLib mDataSQLLib;
	/**
	 * File and path of the currently selected _display image, both updated by onItemSelected. Most
	 * database calls key on mFile.getName(), while getEventId keys on mPath with the SD-card
	 * folder prefix removed.
	 */
	private File mFile;
	private String mPath = "";
	private CustomMenu mCustomMenu;
	private CustomDialogViewModeExport mDialogViewMode;
	private Button mBtnAdjust1, mBtnAdjust2, mBtnAdjust3, mBtnAdjust4,
			mBtnAdjust5, mBtnAdjust6, mBtnAdjust7;
	private Dialog mDialogDelete;
	/**
	 * mNumAdapter is the real position of the selected item; it picks a neighbour after a delete
	 * and names the cache entry to drop after an edit. mNumBrightness holds the stored level read
	 * just before a brightness click.
	 */
	private int mNumAdapter, mNumBrightness;
	private ProgressDialog mProcessDialog;
	/**
	 * Paths of the _display files, built in onCreate from the _thump names passed in the intent;
	 * the order and size of this list define the real positions used everywhere.
	 */
	private List<String> mLstFile;

	private CropImageViewer mCropImageViewer;
	private Bitmap mBitmapCropedShow;
	/**
	 * Display bitmap decoded when crop mode opens. The crop rectangle is measured in its pixels,
	 * and its width is kept in widthDislay so the save tasks can scale the rectangle up to the
	 * full-size image.
	 */
	private Bitmap mBitmapInfo;
	/**
	 * Crop rectangle returned by mCropImageViewer.crop(), in display-bitmap pixels until a save
	 * task rescales it in place.
	 */
	private RectF mRectF;
	private ImageView mImgViewInfo;
	private int widthDislay;
	private int heightDislay;
	ProgressDialog pdProgress;
	/**
	 * Current mode, one of the FUNTION_ constants below. VisibleHeaderBooter toggles the bars only
	 * in FUNTION_NONE, and goBack uses the mode to step back one level.
	 */
	public int pFuntion;

	
	public static final int FUNTION_NONE = 0;
	public static final int FUNTION_CROP = 1;
	public static final int FUNTION_INFO = 2;
	public static final int FUNTION_CROPED = 3;

	//Layout Info Export top Export
	RelativeLayout mInfoTitleExport, mInfoDropbox, mInfoEvernote, mInfoDrive,mInfoDA1,mInfoDateLayout;
	TextView mInfoTxtDropboxDate, mInfoTxtEvernoteDate, mInfoTxtDriveDate,mInfoTxtDADate,mInfoTxtDateCreate;
	ImageView mImgGreen, mImgBlue, mImgYelow, mImgRed;
	
	//Layout Info Export bottom Booter
	ImageView mImgVMGreen, mImgVMBlue, mImgVMYelow, mImgVMRed;
	
	/**
	 * Suffix of the display file. Replacing it with _full.JPGG or _thump yields the sibling files,
	 * so a path ending in 123_display.JPGG maps to 123_full.JPGG.
	 */
	public static final String BOOTER_FILENAME = "_display.JPGG";

	/** Menu Export */
	public static final String MENU_EXPORT = "export";
	/**
	 * These ids are given to CustomMenuItem.setId and compared in MenuItemSelectedEvent, so they
	 * must stay distinct from the crop ids 3 to 5.
	 */
	public static final int MENU_EX_SEND_MAIL = 0;
	public static final int MENU_EX_SEND_CAMERA_ROLL = 1;
	public static final int MENU_EX_CANCEL = 2;
	public static final int MENU_ITEM_UPLOAD_GOOGLE_DRIVE = 13;
	public static final int MENU_ITEM_UPLOAD_DROP_BOX = 12;
	public static final int MENU_ITEM_EVERNOTE = 11; 
	public static final int MENU_ITEM_SEND_DA1 = 9;
	
	/**
	 * Set for 100 ms after each accepted click by setDisableTime, so a rapid double tap runs the
	 * onClick switch once.
	 */
	private boolean isDisableBtn = false;
	private boolean isDisableBtnBrightness = false;
	/**
	 * Set in onDestroy so that ProcessImageAcsytask does not show its dialog or restart the timer
	 * for a destroyed activity.
	 */
	private boolean isDestroy = false;

	// Menu Crop
	public static final String MENU_CROP = "crop";
	public static final int MENU_CROP_SAVE_AS = 3;
	public static final int MENU_CROP_SAVE_OVERWIRTE = 4;
	public static final int MENU_CROP_CANCEL = 5;
	
	/** Request Intent Code Show Send Mail */
	private static final int REQUEST_SEND_MAIL = 200;
	private static final int REQUEST_TITLE = 201;
	/** Identify upload target: Evernote, Drop Box, Google Drive */
	private static int targetUpload = 0;
	private static final int DA1_REQUEST_CODE = 1111;
	/* Prefix of attachment file names */
	private String SHOTDOCS = "SHOTDOCS_";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewmode);
		appPreferencesLib = new AppPreferencesLib(getApplicationContext());
		mBtnBri = (Button) findViewById(R.id.viewmod_btn_brightnes);
		mBtnBri.setOnClickListener(this);
		mBtnCrop = (Button) findViewById(R.id.viewmod_btn_crop);
		mBtnDel = (Button) findViewById(R.id.viewmode_btn_delete);
		mBtnInfo = (Button) findViewById(R.id.viewmode_info);
		// Gallery item views by position
		mListViewItem = new HashMap<Integer, GestureImageView>();
		mCache = new HashMap<Integer, SoftReference<Bitmap>>();
		mBtnRota = (Button) findViewById(R.id.viewmodt_btn_rotate);
		((Button) findViewById(R.id.viewmode_btn_info_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.viewmode_btn_crop_ok)).setOnClickListener(this);
		((Button) findViewById(R.id.viewmode_btn_croped_save)).setOnClickListener(this);
		
		mBtnExport = (Button) findViewById(R.id.viewmod_btn_export);
		mBtnDel.setOnClickListener(this);
		mBtnCrop.setOnClickListener(this);
		mBtnRota.setOnClickListener(this);
		mBtnExport.setOnClickListener(this);
		mBtnInfo.setOnClickListener(this);
		mLnlHeader = (LinearLayout) findViewById(R.id.viewmod_header);
		mLnlHeaderInfo = (LinearLayout) findViewById(R.id.viewmode_header_info);
		
		mLnlHeaderCropImage = (LinearLayout) findViewById(R.id.viewmod_header_crop_img);
		mLnlHeaderCropedImage = (LinearLayout) findViewById(R.id.viewmod_header_croped_img);
		mRelBooterLayout = (RelativeLayout) findViewById(R.id.viewmode_booter);
		mRelBootFuntion = (RelativeLayout) findViewById(R.id.bot);
		mRelBootFuntion.setOnTouchListener(this);
		mLnlHeader.setOnTouchListener(this);
		mLnlHeaderInfo.setOnClickListener(this);
		
		mTextInfo = (TextView) findViewById(R.id.viewmode_text_info);
		mLnlBrightness = (LinearLayout) findViewById(R.id.viewmode_layout_bright_adjust);
		mLnlBrightness.setOnTouchListener(this);
		mBtnAdjust1 = (Button) findViewById(R.id.adjust1);
		mBtnAdjust2 = (Button) findViewById(R.id.adjust2);
		mBtnAdjust3 = (Button) findViewById(R.id.adjust3);
		mBtnAdjust4 = (Button) findViewById(R.id.adjust4);
		mBtnAdjust5 = (Button) findViewById(R.id.adjust5);
		mBtnAdjust6 = (Button) findViewById(R.id.adjust6);
		mBtnAdjust7 = (Button) findViewById(R.id.adjust7);
		mBtnAdjust1.setOnClickListener(this);
		mBtnAdjust2.setOnClickListener(this);
		mBtnAdjust3.setOnClickListener(this);
		mBtnAdjust4.setOnClickListener(this);
		mBtnAdjust5.setOnClickListener(this);
		mBtnAdjust6.setOnClickListener(this);
		mBtnAdjust7.setOnClickListener(this);
		
		mCropImageViewer = (CropImageViewer) findViewById(R.id.cropImageView);
		mImgViewInfo = (ImageView) findViewById(R.id.viewmode_info_img);
		
		// Shared by the rotate and brightness jobs and by the gallery export; SaveGalaryAsytask
		// swaps its message for the saving text and then restores it.
		mProcessDialog = new ProgressDialog(this);
		mProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProcessDialog.setMessage(getResources().getString(
				R.string.msg_proccessing));
		mProcessDialog.setCanceledOnTouchOutside(false);
		mProcessDialog.setCancelable(false);
		
		// Shown by the two crop-save tasks while they write files.
		pdProgress = new ProgressDialog(this);
		pdProgress.setMessage(getString(R.string.saving));
		pdProgress.setCanceledOnTouchOutside(false);
		pdProgress.setCancelable(false);
		
		createLayoutInfo();
		
		// The menu calls MenuItemSelectedEvent on this activity. When it closes in normal mode,
		// the dismiss listener restarts the auto-hide countdown that opening the export menu
		// cancelled.
		mCustomMenu = new CustomMenu(this, this, getLayoutInflater());
		mCustomMenu.setHideOnSelect(true);
		mCustomMenu.setItemsPerLineInPortraitOrientation(1);
		mCustomMenu.setItemsPerLineInLandscapeOrientation(1);
		mCustomMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (pFuntion == FUNTION_NONE) {
					TimerCount();
				}
			}
		});
		mDialogViewMode = new CustomDialogViewModeExport(this);
		pFuntion = FUNTION_NONE;
		// brightness panel starts hidden
		mFlgBtnBrightness = true;
		// get with of screen
		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		mScreenWidth = rectgle.width();
		mScreenHeight = rectgle.height();
		// Remove Icon System Screen from Height of Screen
		double statusBarHeight = Math.ceil(25 * getResources()
				.getDisplayMetrics().density);
		mScreenHeight = (int) (mScreenHeight - statusBarHeight);

		// Built on getParent(), so this activity must run inside a parent activity; onStart and
		// onStop also bind and unbind through it.
		mDialogProgress = new ProgressDialog(getParent());
		mDialogProgress.setCancelable(false);
		mDialogProgress.setMessage(getString(R.string.uploading_file_tile));

		// Gallery taps start out not toggling the bars; opening the brightness panel or starting
		// an upload turns this on.
		GestureImageView.mIsProcessTouch = false;
		// The launching intent must carry extras: image_home is the path to show first, and
		// image_list_file lists the thumbnail paths.
		Bundle bundle = getIntent().getExtras();
		mPath = bundle.getString("image_home");
		mFile = new File(mPath);
		mDataSQLLib = new DataSQLLib(this);
		mGallery = (Gallery) findViewById(R.id.galaryviewmode);
		mGallery.setFadingEdgeLength(0);
		mGallery.setBackgroundColor(Color.parseColor("#434343"));
		// get List FileName in Directory
		ArrayList<String> lstFile = bundle
				.getStringArrayList("image_list_file");
		mLstFile = new ArrayList<String>();
		// Each thumbnail name becomes a display name by replacing _thump with _display.
		for (String s : lstFile) {
			mLstFile.add(s.replace("_thump", "_display"));
		}
		mAdapterGallery = new ImageAdapter(this, mLstFile);
		mGallery.setAdapter(mAdapterGallery);
		mGallery.setOnItemSelectedListener(SelectItemListener);
		mGallery.setBackgroundColor(Color.parseColor("#434343"));
		// Selects the starting image at a large offset inside the unbounded adapter range, so the
		// user can scroll either way.
		mGallery.setSelection(getPositionItem(mLstFile));

	}
	
	/**
	 * Looks up the info-panel rows, date texts and coloured dots, and the dots in the bottom bar.
	 * setTextInfo and the reset methods only change these views, so the lookups must run first.
	 */
	private void createLayoutInfo(){
		//Info export
		mInfoTitleExport = (RelativeLayout) findViewById(R.id.info_title_export_rl);
		mInfoDropbox = (RelativeLayout) findViewById(R.id.info_export_dropbox_layout);
		mInfoEvernote = (RelativeLayout) findViewById(R.id.info_export_evernote_layout);
		mInfoDrive = (RelativeLayout) findViewById(R.id.info_export_drive_layout);
		mInfoDA1 = (RelativeLayout) findViewById(R.id.info_export_da_layout);
		//-----------Textview Date
		mInfoTxtDateCreate = (TextView)findViewById(R.id.info_date_create_date);
		mInfoTxtDropboxDate = (TextView)findViewById(R.id.info_export_dropbox_date);
		mInfoTxtEvernoteDate = (TextView)findViewById(R.id.info_export_evernote_date);  
		mInfoTxtDriveDate = (TextView)findViewById(R.id.info_export_drive_date);
		mInfoTxtDADate = (TextView)findViewById(R.id.info_export_da_date);	
		//-----Color
		mImgGreen = (ImageView)findViewById(R.id.info_dot_green);
		mImgBlue = (ImageView)findViewById(R.id.info_dot_blue);
		mImgYelow = (ImageView)findViewById(R.id.info_dot_yellow);
		mImgRed = (ImageView)findViewById(R.id.info_dot_red);
			
		//--------------Layout Date
		mInfoDateLayout = (RelativeLayout)findViewById(R.id.info_date_create_date_layout);
		
		//Info upload	
		mImgVMGreen = (ImageView)findViewById(R.id.viewmode_dot_green);
		mImgVMBlue = (ImageView)findViewById(R.id.viewmode_dot_blue);
		mImgVMYelow = (ImageView)findViewById(R.id.viewmode_dot_yellow);
		mImgVMRed = (ImageView)findViewById(R.id.viewmode_dot_red);
	}

	/**
	 * Shows a bottom-bar dot for each export recorded in the image's row: a non-null value at
	 * index 3, 4, 5 or 8 shows the blue, green, yellow or red dot. It never hides dots, so callers
	 * run resetFuntionUpload first to clear those of the previous image.
	 */
	private void setFuntionUpload(){
		// The event id is looked up by the path with the SD-card folder prefix removed, which must
		// match how the rows were stored.
		int key = mDataSQLLib.getEventId(mPath.replace(ConfigLib.SDCARD_FOLDER, "") );
		ArrayList<String> listItem = mDataSQLLib.getItemByKey(key);
		// The loop stops at the row's size, so a shorter row simply shows fewer dots.
		for(int i = 0; i< listItem.size(); i++){
			switch(i){
			case 3:
				String sdr = listItem.get(i);
				if(sdr!=null){
					mImgVMBlue.setVisibility(View.VISIBLE);
				}
				break;
			case 4:
				String sev = listItem.get(i);
				if(sev!=null){
					mImgVMGreen.setVisibility(View.VISIBLE);
				}
				break;
			case 5:
				String sdrive = listItem.get(i);
				if(sdrive!=null){
					mImgVMYelow.setVisibility(View.VISIBLE);
				}
				break;
			case 8:
				String da1 = listItem.get(i);
				if(da1!=null){
					mImgVMRed.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Fills the info panel from the same row. Index 1 is the creation date, and indices 3, 4, 5
	 * and 8 show the Dropbox, Evernote, Drive and DA1 rows, named by their layout ids, with their
	 * dates. The export title appears when any one of them is set. It never hides anything, so
	 * resetInfo and resetFuntionUpload run before it.
	 */
	private void setTextInfo(){
		int key = mDataSQLLib.getEventId(mPath.replace(ConfigLib.SDCARD_FOLDER, "") );
		ArrayList<String> listItem = mDataSQLLib.getItemByKey(key);
		for(int i = 0; i< listItem.size(); i++){
			switch(i){
			case 1:
				String s = listItem.get(i);
				if(s!=null){
					mInfoTxtDateCreate.setText(s);
				}
				break;
			case 3:
				String sdr = listItem.get(i);
				if(sdr!=null){
					mImgBlue.setVisibility(View.VISIBLE);
					mInfoTitleExport.setVisibility(View.VISIBLE);
					mInfoDropbox.setVisibility(View.VISIBLE);
					mInfoTxtDropboxDate.setText(sdr);
				}
				break;
			case 4:
				String sev = listItem.get(i);
				if(sev!=null){
					mImgGreen.setVisibility(View.VISIBLE);
					mInfoTitleExport.setVisibility(View.VISIBLE);
					mInfoEvernote.setVisibility(View.VISIBLE);
					mInfoTxtEvernoteDate.setText(sev);
				}
				break;
			case 5:
				String sdrive = listItem.get(i);
				if(sdrive!=null){
					mImgYelow.setVisibility(View.VISIBLE);
					mInfoTitleExport.setVisibility(View.VISIBLE);
					mInfoDrive.setVisibility(View.VISIBLE);
					mInfoTxtDriveDate.setText(sdrive);
				}
				break;
			case 8:
				String da1 = listItem.get(i);
				if(da1!=null){
					mImgRed.setVisibility(View.VISIBLE);
					mInfoTitleExport.setVisibility(View.VISIBLE);
					mInfoDA1.setVisibility(View.VISIBLE);
					mInfoTxtDADate.setText(da1);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Hides the export title and every per-target row; date texts and dots stay as they are.
	 */
	private void resetInfo() {
		mInfoTitleExport.setVisibility(View.GONE);
		mInfoDropbox.setVisibility(View.GONE);
		mInfoDrive.setVisibility(View.GONE);
		mInfoEvernote.setVisibility(View.GONE);
		mInfoDA1.setVisibility(View.GONE);
	}
	/**
	 * Hides both sets of dots, the ones in the info panel and the ones in the bottom bar.
	 */
	private void resetFuntionUpload(){
		mImgGreen.setVisibility(View.GONE);
		mImgBlue.setVisibility(View.GONE);
		mImgYelow.setVisibility(View.GONE);
		mImgRed.setVisibility(View.GONE);
		mImgVMGreen.setVisibility(View.GONE);
		mImgVMBlue.setVisibility(View.GONE);
		mImgVMYelow.setVisibility(View.GONE);
		mImgVMRed.setVisibility(View.GONE);
	}
	// -------------------Menu custome -----------------
	private void LoadMenu(String option) {
		
		// Builds the items of the export menu when option equals MENU_EXPORT, and of the crop-save
		// menu for any other value. A cloud item appears only when a non-empty account name is
		// stored for it; DA1, mail, camera roll and cancel are always listed.
		ArrayList<CustomMenuItem> menuItemsExport = new ArrayList<CustomMenuItem>();
		ArrayList<String> arrFileGoogleDrive = new ArrayList<String>();
		if (option.equals(MENU_EXPORT)) {
			// load linked account names
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		
			final String nameEvernote = appPreferencesLib.getEvernoteUsername();
			final String nameDropbox = preferences.getString("namedropbox", null);
			final String nameGoogle = preferences.getString("email", null);
			
			if(nameEvernote != null && !"".equals(nameEvernote)) {
				CustomMenuItem cmi = new CustomMenuItem();
				cmi.setCaption(getString(R.string.upload_to_evernote));
				cmi.setId(MENU_ITEM_EVERNOTE);
				menuItemsExport.add(cmi);
			}
			if(nameDropbox != null && !"".equals(nameDropbox)) {
				CustomMenuItem cmi = new CustomMenuItem();
				cmi.setCaption(getString(R.string.upload_to_dropbox));
				cmi.setId(MENU_ITEM_UPLOAD_DROP_BOX);
				menuItemsExport.add(cmi);
			}
			if(nameGoogle != null && !"".equals(nameGoogle)) {
				CustomMenuItem cmi = new CustomMenuItem();
				cmi.setCaption(getString(R.string.upload_to_googledrive));
				cmi.setId(MENU_ITEM_UPLOAD_GOOGLE_DRIVE);
				menuItemsExport.add(cmi);
			}	
			
			CustomMenuItem cmi = new CustomMenuItem();
			cmi.setCaption(getString(R.string.send_da1));
			cmi.setId(MENU_ITEM_SEND_DA1);
			menuItemsExport.add(cmi);
			
			CustomMenuItem cmi1 = new CustomMenuItem();
			cmi1.setCaption(getString(R.string.export_send_mail));
			cmi1.setId(MENU_EX_SEND_MAIL);
			menuItemsExport.add(cmi1);
			CustomMenuItem cmi2 = new CustomMenuItem();
			cmi2.setCaption(getString(R.string.export_save_camera_roll));
			cmi2.setId(MENU_EX_SEND_CAMERA_ROLL);
			menuItemsExport.add(cmi2);
			CustomMenuItem cmi3 = new CustomMenuItem();
			cmi3.setCaption(getString(R.string.cancel));
			cmi3.setId(MENU_EX_CANCEL);
			menuItemsExport.add(cmi3);
		} else {

			CustomMenuItem cmi = new CustomMenuItem();
			cmi.setCaption(getString(R.string.crop_photo_save_as));
			cmi.setId(MENU_CROP_SAVE_AS);
			menuItemsExport.add(cmi);
			CustomMenuItem cmi1 = new CustomMenuItem();
			cmi1.setCaption(getString(R.string.crop_photo_save_overwrite));
			cmi1.setId(MENU_CROP_SAVE_OVERWIRTE);
			menuItemsExport.add(cmi1);
			CustomMenuItem cmi2 = new CustomMenuItem();
			cmi2.setCaption(getString(R.string.cancel));
			cmi2.setId(MENU_CROP_CANCEL);
			menuItemsExport.add(cmi2);
		}
		// Items are replaced only while the menu is closed. If setMenuItems throws, its message is
		// shown in an alert and the previous items stay.
		if (!mCustomMenu.isShowing()) {
			try {
				mCustomMenu.setMenuItems(menuItemsExport);
			} catch (Exception ex) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(ex.getMessage());
				alert.show();
			}
		}
	}
	// -----------------Time function -----------------
	public void startTimer() {
		// Creates the timer and a task that runs at once and then every mCountTimer ms; TimerCount
		// then replaces that task with a single run 4 s later. TimerCount and the bar toggles need
		// mTimer, so this method has to run before them.
		mTimer = new Timer();
		mTaskTimer = new IncrementTask();
		mTimer.scheduleAtFixedRate(mTaskTimer, 0, mCountTimer);
		TimerCount();
	}

	// start time
	private void TimerCount() {
		// Restarts the auto-hide countdown. It cancels the current task, purges cancelled tasks
		// from the timer queue, and schedules a new task 4000 ms out, so the bars hide 4 s after
		// the last user action. Any exception, such as from a null or cancelled timer, is printed
		// and swallowed.
		try {
			mTaskTimer.cancel();
			mTaskTimer = new IncrementTask();
			mTimer.purge();
			mTimer.schedule(mTaskTimer, 4000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// -----------------Function click button -----------------
	@Override
	public void onClick(View v) {

		// A click arriving within 100 ms of the last accepted one is ignored.
		if(!isDisableBtn){
			setDisableTime();
			switch (v.getId()) {
			case R.id.viewmode_btn_cancel_export:
				mBtnInfo.setEnabled(true);
				mRelBooterExport.clearAnimation();
				mRelBooterExport.setAnimation(outBotAnimation());
				mRelBooterExport.setVisibility(View.INVISIBLE);
				break;
			case R.id.viewmode_btn_info_ok:
				mLnlHeaderInfo.clearAnimation();
				mLnlHeaderInfo.setAnimation(animationFadeOut());
				mLnlHeaderInfo.setVisibility(View.INVISIBLE);
				resetFuntionUpload();
				setFuntionUpload();
				TimerCount();
				((Button) findViewById(R.id.viewmod_btn_crop)).setEnabled(true);
				pFuntion = FUNTION_NONE;
				VisibleHeaderBooter();
				mBtnInfo.setEnabled(true);
				break;
			case R.id.viewmode_btn_crop_ok :
				// Crop confirmed: the viewer's rectangle, in display-bitmap pixels, is cut out of
				// mBitmapInfo as a preview. The auto-hide task is cancelled so the bars stay up.
				pFuntion = FUNTION_CROPED;
				if(mTaskTimer != null) mTaskTimer.cancel();
				mRectF = mCropImageViewer.crop();
				mBitmapCropedShow = Bitmap.createBitmap(
						mBitmapInfo, (int) mRectF.left,
						(int) mRectF.top, (int) mRectF.width(),
						(int) mRectF.height(), null, false);
				mImgViewInfo.setImageBitmap(mBitmapCropedShow);
				mImgViewInfo.setVisibility(View.VISIBLE);
				mCropImageViewer.setVisibility(View.INVISIBLE);
				mLnlHeaderCropImage.setVisibility(View.INVISIBLE);
				mLnlHeaderCropedImage.setVisibility(View.VISIBLE);
				break;
			case R.id.viewmode_btn_croped_save:
				// Opens the crop-save menu. pFuntion stays FUNTION_CROPED, so closing the menu
				// does not restart the auto-hide timer.
				pFuntion = FUNTION_CROPED;
				if(mTaskTimer != null) mTaskTimer.cancel();
				LoadMenu(MENU_CROP);
				if(mCustomMenu.isDialogShow()){
					mCustomMenu.hide();
				}else{
					mCustomMenu.show();
				}
				break;
			case R.id.viewmode_info:
				// Opens the info panel. Dots and rows are cleared first and then filled from the
				// database, crop and info stay disabled until OK or back, and the selected view's
				// zoom is reset.
				VisibleHeaderBooter();
				mLnlHeaderInfo.setAnimation(animationFadeIn());
				mLnlHeaderInfo.setVisibility(View.VISIBLE);
				resetFuntionUpload();
				resetInfo();
				setTextInfo();
				pFuntion = FUNTION_INFO;
				((Button) findViewById(R.id.viewmod_btn_crop)).setEnabled(false);
				mBtnInfo.setEnabled(false);
				// getSelectedView returns the view at the gallery selection, which must be a
				// GestureImageView made by ImageAdapter.
				GestureImageView gestureImageView = (GestureImageView) mGallery.getSelectedView();
				gestureImageView.hardReset();
				break;
			// ----------------Adjust -----------------
			case R.id.adjust1:
				// Each adjust button sets a level from 1 to 7. A click on the level already stored
				// does nothing; any other level starts a job that re-renders with no added
				// rotation. isDisableBtnBrightness is set and cleared only through
				// setDisableTimeBrightness.
				if (!isDisableBtnBrightness) {
					mNumBrightness = mDataSQLLib.getEventBrightness(mFile
							.getName());
					if (mNumBrightness == 1) {
						break;
					}
					mProcessImageAcsytask = new ProcessImageAcsytask(0, 1, true);
					mProcessImageAcsytask.execute();
				}
				
				break;
			case R.id.adjust2:
				if (!isDisableBtnBrightness) {
					mNumBrightness = mDataSQLLib.getEventBrightness(mFile
							.getName());
					if (mNumBrightness == 2) {
						break;
					}
					mProcessImageAcsytask = new ProcessImageAcsytask(0, 2, true);
					mProcessImageAcsytask.execute();
				}
				break;
			case R.id.adjust3:
				if (!isDisableBtnBrightness) {
					mNumBrightness = mDataSQLLib.getEventBrightness(mFile
							.getName());
					if (mNumBrightness == 3) {
						break;
					}
					mProcessImageAcsytask = new ProcessImageAcsytask(0, 3, true);
					mProcessImageAcsytask.execute();
				}

				break;
			case R.id.adjust4:
				if (!isDisableBtnBrightness) {
					mNumBrightness = mDataSQLLib.getEventBrightness(mFile
							.getName());
					if (mNumBrightness == 4) {
						break;
					}
					mProcessImageAcsytask = new ProcessImageAcsytask(0, 4, true);
					mProcessImageAcsytask.execute();
				}
				break;
			case R.id.adjust5:
				if (!isDisableBtnBrightness) {
					mNumBrightness = mDataSQLLib.getEventBrightness(mFile
							.getName());
					if (mNumBrightness == 5) {
						break;
					}
					mProcessImageAcsytask = new ProcessImageAcsytask(0, 5, true);
					mProcessImageAcsytask.execute();
				}
				break;
			case R.id.adjust6:
				if (!isDisableBtnBrightness) {
					mNumBrightness = mDataSQLLib.getEventBrightness(mFile
							.getName());
					if (mNumBrightness == 6) {
						break;
					}
					mProcessImageAcsytask = new ProcessImageAcsytask(0, 6, true);
					mProcessImageAcsytask.execute();
				}
				break;
			case R.id.adjust7:
				if (!isDisableBtnBrightness) {
					mNumBrightness = mDataSQLLib.getEventBrightness(mFile
							.getName());
					if (mNumBrightness == 7) {
						break;
					}
					mProcessImageAcsytask = new ProcessImageAcsytask(0, 7, true);
					mProcessImageAcsytask.execute();
				}
				break;
			case R.id.viewmode_btn_delete:
				// Delete closes the brightness panel and asks for confirmation; showDialog does
				// the actual deletion.
				mLnlBrightness.setVisibility(View.INVISIBLE);
				mFlgBtnBrightness = true;
				mBtnInfo.setEnabled(false);
				TimerCount();
				showDialog();
				break;

			case R.id.viewmod_btn_crop:
				// Crop mode works on the display file. Images of 60 by 60 pixels or less are
				// refused: 50x40 is refused, but 50x80 is accepted, because both sides must be at
				// most 60 to be refused.
				recyleBitmap(mBitmapInfo);
				mBitmapInfo = BitmapFactory.decodeFile(mPath);
				if(mBitmapInfo.getWidth() <= 60 && mBitmapInfo.getHeight() <= 60){
					mBitmapInfo.recycle();
					Utility.showDialogMessageOneOk(ViewModeAct.this, R.string.unable_crop).show();
					return;
				}
				mLnlBrightness.setVisibility(View.INVISIBLE);
				mBtnInfo.setEnabled(false);
				// Stops auto-hide and hides the bars without animation before the crop viewer
				// appears; mTaskTimer must be non-null for the second cancel.
				if(mTaskTimer != null) mTaskTimer.cancel();
				mTimer.purge();
				pFuntion = FUNTION_CROP;
				mTaskTimer.cancel();
				VisibleHeaderBooterNoAnimation();
				recycleImageView(mImgViewInfo);
				// Size of the bitmap being cropped. The save tasks divide the full image width by
				// widthDislay to get their scale factor.
				widthDislay = mBitmapInfo.getWidth();
				heightDislay = mBitmapInfo.getHeight();

				mCropImageViewer.setBitmap(mBitmapInfo);
				mCropImageViewer.invalidate();
				mLnlHeaderCropImage.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_ani_crop);
				mCropImageViewer.setAnimation(animation);
				mCropImageViewer.setVisibility(View.VISIBLE);
				mGallery.setVisibility(View.INVISIBLE);
				break;
			case R.id.viewmodt_btn_rotate:
				// Rotate adds 90 degrees. The brightness argument 4 is replaced by the stored
				// level, because flgbrightness is false.
				mProcessImageAcsytask = new ProcessImageAcsytask(90, 4, false);
				mProcessImageAcsytask.execute();
				break;
				// show hide lnadjust
			case R.id.viewmod_btn_brightnes:
				TimerCount();
				// mFlgBtnBrightness true means the panel is closed. Opening it also sets
				// GestureImageView.mIsProcessTouch, so gallery touches toggle the bars while the
				// panel is open.
				if (!mFlgBtnBrightness) {
					mLnlBrightness.setVisibility(View.GONE);
					mFlgBtnBrightness = true;
					GestureImageView.mIsProcessTouch = false;
				} else {
					mLnlBrightness.setVisibility(View.VISIBLE);
					mFlgBtnBrightness = false;
					GestureImageView.mIsProcessTouch = true;
				}
				break;
			// export menu
			case R.id.viewmod_btn_export:
				// Opening the export menu cancels auto-hide. With pFuntion at FUNTION_NONE, the
				// dismiss listener restarts the countdown when the menu closes.
				mLnlBrightness.setVisibility(View.INVISIBLE);
				TimerCount();
				LoadMenu(MENU_EXPORT);
				if(mCustomMenu.isDialogShow()){
					mCustomMenu.hide();
				}else{
					mCustomMenu.show();
				}
				pFuntion = FUNTION_NONE;
				if(mTaskTimer != null) mTaskTimer.cancel();
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * Sets isDisableBtn, and a new Timer thread clears it 100 ms later; each call creates its own
	 * Timer.
	 */
	private void setDisableTime(){
		isDisableBtn = true;
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				isDisableBtn = false;
			}
		}, 100);
	}
	
	/**
	 * Sets isDisableBtnBrightness, and a new timer thread clears it as soon as that thread runs,
	 * so adjust clicks are refused only briefly after a job ends.
	 */
	private void setDisableTimeBrightness(){
		isDisableBtnBrightness = true;
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				isDisableBtnBrightness = false;
			}
		}, 0);
	}

	// -----------Change image and SQLlite
	public Bitmap ProcessImage(float rotate, int numbrightness, boolean flgbrightness) {
		// Re-renders the selected image from its _full file with the new rotation and brightness,
		// rewrites its _display and _thump files, and stores the values in the database. Runs on
		// the ProcessImageAcsytask background thread and always returns null; callers refresh the
		// views themselves.
		float mRotate = rotate + mDataSQLLib.getEventRotate(mFile.getName());
		// The new rotation is added to the stored one, and exactly 360 wraps to 0: stored 270 plus
		// 90 gives 0, while stored 180 plus 90 gives 270.
		if (mRotate == 360) {
			mRotate = 0;
		}
		if (!flgbrightness) {
			// For a rotation the caller's level is ignored and the stored brightness is kept.
			numbrightness = mDataSQLLib.getEventBrightness(mFile.getName());
		}

		// recycle bitmap
		if (this.mBitmap != null) {
			recyleBitmap(this.mBitmap);
		}
		BitmapBrightnessLib light = new BitmapBrightnessLib();
		// Levels 1 to 7 become offsets -3 to +3 around the neutral level 4; level 6 passes 2.
		Bitmap mBitmap = light
				.getBitmapContrast(BitmapFactory.decodeFile(mPath.replace(
						BOOTER_FILENAME, "_full.JPGG")), numbrightness - 4,
						mRotate);
		// Removing .JPGG gives the base name. saveThum_Dis appends .JPGG again and uses display
		// sizing because the name does not end in _thump.
		saveThum_Dis(mBitmap, mPath.replace(".JPGG", ""));// display
		// The row is keyed by the display file name and stores the wrapped rotation and the level
		// used.
		mDataSQLLib.addEvent(mFile.getName(), mRotate,
				numbrightness, null, null, null, null, null, true);
		// Replacing the display suffix with _thump makes saveThum_Dis use thumbnail sizing.
		saveThum_Dis(mBitmap, mPath.replace(BOOTER_FILENAME, "_thump"));// thump
		mBitmap = recyleBitmap(mBitmap);
		return null;
	}

	public Bitmap ProcessImageForFuntionDif() {
		// Renders like ProcessImage with the stored rotation and brightness, but writes nothing;
		// the caller owns the returned bitmap and must recycle it.
		float mRotate = 0 + mDataSQLLib.getEventRotate(mFile.getName());
		if (mRotate == 360) {
			mRotate = 0;
		}
		int numbrightness = mDataSQLLib.getEventBrightness(mFile.getName());

		// recycle bitmap
		if (this.mBitmap != null) {
			recyleBitmap(this.mBitmap);
		}
		BitmapBrightnessLib light = new BitmapBrightnessLib();
		Bitmap mBitmap = light
				.getBitmapContrast(BitmapFactory.decodeFile(mPath.replace(
						BOOTER_FILENAME, "_full.JPGG")), numbrightness - 4,
						mRotate);

		return mBitmap;
	}

	public static long getCurrDate() {
		// Current time in milliseconds since the epoch, used as the base name for crop copies and
		// gallery exports.
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		long dt = date.getTime();

		return dt;
	}

	private void disableBtn() {
		// Disables every toolbar and brightness button while the bars are hidden, and on back in
		// normal mode; enableBtn undoes this.
		mBtnInfo.setEnabled(false);
		((Button) findViewById(R.id.viewmod_btn_brightnes)).setEnabled(false);
		((Button) findViewById(R.id.viewmod_btn_crop)).setEnabled(false);
		((Button) findViewById(R.id.viewmode_btn_delete)).setEnabled(false);
		((Button) findViewById(R.id.viewmodt_btn_rotate)).setEnabled(false);
		((Button) findViewById(R.id.viewmod_btn_export)).setEnabled(false);
		mBtnAdjust1.setEnabled(false);
		mBtnAdjust2.setEnabled(false);
		mBtnAdjust3.setEnabled(false);
		mBtnAdjust4.setEnabled(false);
		mBtnAdjust5.setEnabled(false);
		mBtnAdjust6.setEnabled(false);
		mBtnAdjust7.setEnabled(false);
	}

	private void enableBtn() {
		// Re-enables the toolbar and brightness buttons and clears any pressed state left from the
		// tap that hid the bars.
		mBtnInfo.setEnabled(true);
		mBtnDel.setEnabled(true);
		mBtnCrop.setEnabled(true);
		mBtnRota.setEnabled(true);
		mBtnExport.setEnabled(true);
		mBtnInfo.setEnabled(true);
		mBtnBri.setEnabled(true);
		mBtnDel.setPressed(false);
		mBtnCrop.setPressed(false);
		mBtnRota.setPressed(false);
		mBtnExport.setPressed(false);
		mBtnInfo.setPressed(false);
		mBtnBri.setPressed(false);
		mBtnAdjust1.setEnabled(true);
		mBtnAdjust2.setEnabled(true);
		mBtnAdjust3.setEnabled(true);
		mBtnAdjust4.setEnabled(true);
		mBtnAdjust5.setEnabled(true);
		mBtnAdjust6.setEnabled(true);
		mBtnAdjust7.setEnabled(true);

		mBtnAdjust1.setPressed(false);
		mBtnAdjust2.setPressed(false);
		mBtnAdjust3.setPressed(false);
		mBtnAdjust4.setPressed(false);
		mBtnAdjust5.setPressed(false);
		mBtnAdjust6.setPressed(false);
		mBtnAdjust7.setPressed(false);
	}

	// -----------------hidden header andf bottom -----------------
	@SuppressLint("NewApi")
	public void VisibleHeaderBooter(){
		// Toggles the header and footer bars, but only in FUNTION_NONE. Hiding disables the
		// buttons, stops gallery touches from toggling, and cancels the countdown. Showing
		// re-enables the buttons, closes the brightness panel and arms a fresh 4-second auto-hide.
		// IncrementTask and gallery taps both call it.
		if(pFuntion == FUNTION_NONE){
			try{
				// Clears any running slide animation so the new one starts from the current state.
				mLnlHeader.clearAnimation();
				mRelBooterLayout.clearAnimation();
				if(mFlgVisibleHeader){
					disableBtn();
					GestureImageView.mIsProcessTouch = false;
					mLnlHeader.setAnimation(outTopAnimation());
					mLnlHeader.setVisibility(View.INVISIBLE);
					mRelBooterLayout.setAnimation(outBotAnimation());
					mRelBooterLayout.setVisibility(View.INVISIBLE);
					
					mFlgVisibleHeader = false;
					mTaskTimer.cancel();
				}else{
					enableBtn();
					mFlgBtnBrightness = true;
					mLnlBrightness.setVisibility(View.GONE);
					mLnlHeader.setAnimation(inTopAnimation());
					mLnlHeader.setVisibility(View.VISIBLE);
					mRelBooterLayout.setAnimation(inBotAnimation());
					mRelBooterLayout.setVisibility(View.VISIBLE);
					
					mFlgVisibleHeader = true;
					mTaskTimer.cancel();
					// A cancelled TimerTask cannot be scheduled again, so a new task is built each
					// time.
					mTaskTimer = new IncrementTask();
					mTimer.schedule(mTaskTimer, 4000);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Same toggle as VisibleHeaderBooter but without animations or the pFuntion check, used when
	 * crop mode opens. When showing, the new task runs at a fixed rate from now instead of once
	 * after 4 s.
	 */
	private void VisibleHeaderBooterNoAnimation(){
		if(mFlgVisibleHeader){
			mLnlHeader.setVisibility(View.INVISIBLE);
			GestureImageView.mIsProcessTouch = false;
			mRelBooterLayout.setVisibility(View.INVISIBLE);
			mFlgVisibleHeader = false;
			mTaskTimer.cancel();
		}else{
			mLnlHeader.setVisibility(View.VISIBLE);
			mRelBooterLayout.setVisibility(View.VISIBLE);
			mFlgVisibleHeader = true;
			mTaskTimer.cancel();
			mTaskTimer = new IncrementTask();
			mTimer.purge();
			mTimer.scheduleAtFixedRate(mTaskTimer, 0, mCountTimer);
		}
		
	}

	// ---------------Class Asy check thump-----------------------
	class LoadImgOncreateAcsytask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			cancel(true);
		}

	}

	/**
	 * Asks for confirmation. On OK it deletes the current image and broadcasts ACTION_CHANGE_MAIN
	 * with a neighbouring path, so the parent screen can show it.
	 */
	private void showDialog() {
		mDialogDelete = Utility.showDeleteDialogMessage(ViewModeAct.this,
				R.string.delete, R.string.viewmode_text_delete_detail);
		mDialogDelete.findViewById(R.id.btnOk).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						mDialogDelete.dismiss();
						deleteFile();
						// The neighbour is the previous item, or index 1 when the first item is
						// deleted: deleting index 0 of three files sends the path at index 1. With
						// a single file, mPath keeps the deleted path.
						int pos = mNumAdapter - 1;
						if (pos < 0) {
							pos = 1;
						}
						if (mLstFile.size() != 1) {
							mPath = mLstFile.get(pos);
						}
						Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
						intent.putExtra("BACK", "HomeListAct");
						intent.putExtra("image_home", mPath);
						sendBroadcast(intent);
					}
				});
		mDialogDelete.findViewById(R.id.btnCancel).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						mBtnInfo.setEnabled(true);
						mDialogDelete.dismiss();
					}
				});
		mDialogDelete.show();
	}
	
	/**
	 * Removes the database row and the three sibling files of the current image; each file is
	 * deleted only if it exists.
	 */
	private void deleteFile() {
		mDataSQLLib.deleteRow(mFile.getName());
		if (mFile.exists()) {
			mFile.delete();
		}
		File fullFile = new File(mPath.replace(BOOTER_FILENAME, "_full.JPGG"));
		if (fullFile.exists()) {
			fullFile.delete();
		}
		File thumbFile = new File(mPath.replace(BOOTER_FILENAME, "_thump.JPGG"));
		if (thumbFile.exists()) {
			thumbFile.delete();
		}
	}

	/**
	 * Tears down in this order: zip temporary files, the isDestroy flag that background jobs
	 * check, the database, the timers and the dialogs, then the gallery and crop bitmaps. mTimer
	 * and mTaskTimer must be non-null here.
	 */
	@Override
	protected void onDestroy() {
		if (this.mZipPresenter != null) {
			this.mZipPresenter.deleteFileInZipFolder();
		}
		isDestroy = true;
		mDataSQLLib.db.close();
		mTimer.cancel();
		mTaskTimer.cancel();
		if(mProcessDialog != null){
			mProcessDialog.dismiss();
		}
		if (mDialogDelete != null) {
			mDialogDelete.dismiss();
		}
		// Keys of mListViewItem are real positions from 0 to size-1, so this index loop reaches
		// each stored view.
		for (int i = 0; i < mListViewItem.size(); i++) {
			GestureImageView view = mListViewItem.get(i);
			if (view != null) {
				recycle(view);
			}
		}
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		recycleImageView(mImgViewInfo);
		recyleBitmap(mBitmapCropedShow);
		recyleBitmap(mBitmapInfo);
		mDataSQLLib.close();
		System.gc();
		if (pdProgress != null) {
			pdProgress.cancel();
			pdProgress = null;
		}
		if (mDialogTitle != null && mDialogTitle.isShowing()) {
			mDialogTitle.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
	 * bitmap; only BitmapDrawable content is recycled.
	 */
	private void recycle(GestureImageView iv) {
		Drawable drawable = iv.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			final Bitmap bitmap = bitmapDrawable.getBitmap();

			iv.setImageBitmap(null);
			iv.setImageDrawable(null);
			iv.postInvalidate();

			if (bitmap != null) {
				bitmap.recycle();
			}
		}

	}
	
	/**
	 * Same detach-then-recycle steps as recycle, for the plain ImageView that shows the crop
	 * preview.
	 */
	private void recycleImageView(ImageView iv) {
		Drawable drawable = iv.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			final Bitmap bitmap = bitmapDrawable.getBitmap();

			iv.setImageBitmap(null);
			iv.setImageDrawable(null);
			iv.postInvalidate();

			if (bitmap != null) {
				bitmap.recycle();
			}
		}

	}

	/**
	 * Gallery adapter over the display paths that reports an effectively endless count. Each
	 * position is folded back to a list index with getRealPosition, so scrolling wraps around the
	 * list.
	 */
	class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private Context mContext;
		private List<Bitmap> mListBitmap;
		private List<String> mListFile;

		public ImageAdapter(Context context, List<String> listFile) {
			this.mListFile = listFile;
			mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {

			// Integer.MAX_VALUE items let the gallery scroll without end; getPositionItem starts
			// near the middle so there is room in both directions.
			return Integer.MAX_VALUE;
		
		}

		public Object getItem(int position) {
			return mListFile.get(getRealPosition(mListFile, position));
		}

		/**
		 * Every item shares id 0; the gallery works by position only.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getItemView(int position) {
			return getView(getRealPosition(mListFile, position), null, null);
		}

		// create a new view.
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds or reuses a GestureImageView for the real position. The bitmap comes from the
			// soft cache if still reachable, or else is decoded from the display file. On
			// OutOfMemoryError every cached bitmap is recycled and the decode is tried once more;
			// a second failure propagates.
			System.gc();
			position = getRealPosition(mListFile, position);
			final GestureImageView i = (GestureImageView) convertView;
			String sfile = mListFile.get(position);
			Bitmap bm = null;

			if (mCache.containsKey(position)) {
				SoftReference<Bitmap> cache = mCache.get(position);
				if (cache != null) {
					if (cache.get() != null) {
						bm = cache.get();
					}
				}

			}
			
			if (bm == null) {
				try{
					bm = BitmapFactory.decodeFile(sfile);
				}catch (OutOfMemoryError err) {
					destroyAllCache();
					System.gc();
					bm = BitmapFactory.decodeFile(sfile);	
				}
				// A decode that returns null, such as for a missing file, is not cached, so the
				// next call tries again.
				if (bm != null)
					mCache.put(position, new SoftReference<Bitmap>(bm));
			}
			if (i == null) {
				convertView = new GestureImageView(mContext);
			}
			
			final GestureImageView v = (GestureImageView) convertView;
			// The last view built for a position replaces any earlier one in the map.
			mListViewItem.put(position, v);
			
			// Laid out at the window size measured in onCreate.
			v.setLayoutSize(mScreenWidth, mScreenHeight);
			v.setBackgroundColor(Color.parseColor("#434343"));
			v.setLayoutParams(new Gallery.LayoutParams(-1, -1));
			v.setImageBitmap(bm);
			v.setRecycle(false);
			
			// While GestureImageView.mIsProcessTouch is set, any touch on the image toggles the
			// bars; returning true consumes the event.
			v.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(GestureImageView.mIsProcessTouch){
						VisibleHeaderBooter();
					}
					return true;
				}
			});
			
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					VisibleHeaderBooter();
				}
			});
			return v;
		}
	}

	// set ui lnjade
	private void SetBGItemBright(int num) {
		// Highlights the button for level 1 to 7 in orange and resets the others to white. Any
		// other value, such as the 0 stored by the crop tasks, highlights button 4.
		Button btn;
		switch (num) {
		case 1:
			btn = mBtnAdjust1;
			break;
		case 2:
			btn = mBtnAdjust2;
			break;
		case 3:
			btn = mBtnAdjust3;
			break;
		case 4:
			btn = mBtnAdjust4;
			break;
		case 5:
			btn = mBtnAdjust5;
			break;
		case 6:
			btn = mBtnAdjust6;
			break;
		case 7:
			btn = mBtnAdjust7;
			break;
		default:
			btn = mBtnAdjust4;
			break;
		}
		mBtnAdjust1.destroyDrawingCache();
		mBtnAdjust2.destroyDrawingCache();
		mBtnAdjust3.destroyDrawingCache();
		mBtnAdjust4.destroyDrawingCache();
		mBtnAdjust5.destroyDrawingCache();
		mBtnAdjust6.destroyDrawingCache();
		mBtnAdjust7.destroyDrawingCache();
		
		mBtnAdjust1.setBackgroundResource(R.drawable.btn_brightness_white);
		mBtnAdjust2.setBackgroundResource(R.drawable.btn_brightness_white);
		mBtnAdjust3.setBackgroundResource(R.drawable.btn_brightness_white);
		mBtnAdjust4.setBackgroundResource(R.drawable.btn_brightness_white);
		mBtnAdjust5.setBackgroundResource(R.drawable.btn_brightness_white);
		mBtnAdjust6.setBackgroundResource(R.drawable.btn_brightness_white);
		mBtnAdjust7.setBackgroundResource(R.drawable.btn_brightness_white);
		btn.destroyDrawingCache();
		btn.setBackgroundResource(R.drawable.btn_brightness_orange);
	}

	private OnItemSelectedListener SelectItemListener = new OnItemSelectedListener() {
		// On each selection, resets the zoom of the incoming view and makes it the current image:
		// updates mNumAdapter, mPath and mFile, and shows the row's creation date (index 1, which
		// must exist) in the header. It also highlights the stored brightness and redraws the
		// export dots.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			System.gc();
			int realPos = getRealPosition(mLstFile, position);
			GestureImageView mImg = mListViewItem.get(realPos);
			if(mImg != null){
				mImg.hardReset();
			}
			
			mNumAdapter = realPos;
			mPath = mLstFile.get(mNumAdapter);
			mFile = new File(mPath);
			int key = mDataSQLLib.getEventId(mPath.replace(ConfigLib.SDCARD_FOLDER, "") );
			ArrayList<String> listItem = mDataSQLLib.getItemByKey(key);
			String s = listItem.get(1);
			mTextInfo.setText(s);
			int numBrightness = mDataSQLLib.getEventBrightness(mFile.getName());
			SetBGItemBright(numBrightness);
			resetFuntionUpload();
			setFuntionUpload();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private int getPositionItem(List<String> lstfile) {
		// Finds mPath in the list, falling back to index 0 when it is absent, and returns the
		// matching position in the unbounded adapter range.
		int size = lstfile.size();
		int selected = 0;
		for (int i = 0; i < size; i++) {
			String s = lstfile.get(i);
			if (s.equals(mPath)) {
				selected = i;
				break;
			}
		}
		// Starts the selection near the middle of the unbounded range, on a whole multiple of the
		// list size, so the real position stays the same. For 5 files, Integer.MAX_VALUE / 10 =
		// 214748364, and 5 * 214748364 = 1073741820. That is divisible by 5, so selected +
		// 1073741820 maps back to selected. The list must not be empty, or the division throws.
		int multiplier = Integer.MAX_VALUE / (lstfile.size() * 2);
		return selected + (lstfile.size() * multiplier);
	}

	/** Function Save image to SDcard */
	private void SaveToSDCard(String path, Bitmap bitmap) {
		// Writes the bitmap as JPEG at quality 95; if the file cannot be opened, the error is
		// logged and nothing is written.
		File file = new File(path);
		OutputStream lFileOutput;
		try {
			lFileOutput = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, lFileOutput);
			try {
				lFileOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}
	

	// -----------------choate thump
	private void saveToSDCardThum(String path, Bitmap bitmap) {
		// Writes a 100x100 JPEG thumbnail. An image with a side over 100 is first cropped to its
		// centre square: 300x200 gives x=100, so a 200x200 crop from column 50 is scaled to
		// 100x100. Smaller images are stretched to 100x100 without cropping.
		File file = new File(path);
		OutputStream lFileOutput;
		Bitmap scaled;
		try {
			lFileOutput = new FileOutputStream(file);
			if (bitmap.getWidth() > 100 || bitmap.getHeight() > 100) {
				Bitmap mBitmap;
				if (bitmap.getWidth() > bitmap.getHeight()) {
					int x = bitmap.getWidth() - bitmap.getHeight();
					mBitmap = Bitmap.createBitmap(bitmap, x / 2, 0,
							bitmap.getHeight(), bitmap.getHeight());
				} else {
					int y = bitmap.getHeight() - bitmap.getWidth();
					mBitmap = Bitmap.createBitmap(bitmap, 0, y / 2,
							bitmap.getWidth(), bitmap.getWidth());
				}
				scaled = Bitmap.createScaledBitmap(mBitmap, 100, 100, true);
				scaled.compress(Bitmap.CompressFormat.JPEG, 95, lFileOutput);
				mBitmap.recycle();
				scaled.recycle();
			} else {
				scaled = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
				scaled.compress(Bitmap.CompressFormat.JPEG, 95, lFileOutput);
				scaled.recycle();
			}
			try {
				lFileOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------
	// handle back; returns true when the press was consumed
	public boolean goBack() {
		boolean b;
		// Each mode steps back one level: crop preview returns to crop, and crop or info return to
		// normal with the bars restored. In normal mode the buttons are disabled and false lets
		// the caller handle back.
		switch (pFuntion) {
		case FUNTION_INFO:
			TimerCount();
			pFuntion = FUNTION_NONE;
			VisibleHeaderBooter();
			mBtnInfo.setEnabled(true);
			mLnlHeaderInfo.setVisibility(View.INVISIBLE);
			b = true;
			break;
		case FUNTION_CROP:
			pFuntion = FUNTION_NONE;
			mBtnInfo.setEnabled(true);
			TimerCount();
			VisibleHeaderBooter();
			mLnlHeaderCropImage.setVisibility(View.INVISIBLE);
			mCropImageViewer.setVisibility(View.INVISIBLE);
			mGallery.setVisibility(View.VISIBLE);
			b = true;
			break;
		case FUNTION_NONE:
			disableBtn();
			b = false;
			break;
		case FUNTION_CROPED :
			mImgViewInfo.setVisibility(View.GONE);
			mCropImageViewer.setVisibility(View.VISIBLE);
			mLnlHeaderCropImage.setVisibility(View.VISIBLE);
			mLnlHeaderCropedImage.setVisibility(View.INVISIBLE);
			pFuntion = FUNTION_CROP;
			b = true;
			break;
		default:
			disableBtn();
			b = false;
			break;
		}
		return b;

	}

	public Intent getPathSelection() {

		// Result for the parent: the current path and a flag asking to show the processing dialog.
		Intent intent = new Intent();
		intent.putExtra("image_home", mPath);
		intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
		return intent;

	}

	public void destroyAllCache() {

		// Recycles every reachable cached bitmap and sets its entry to null. Changing the value of
		// an existing key is not a structural change, so iterating keySet at the same time is
		// allowed; getView treats null entries as misses.
		for (int key : mCache.keySet()) {
			SoftReference<Bitmap> bcache = mCache.get(key);
			if (bcache != null) {
				Bitmap bm = bcache.get();
				if (bm != null) {
					bm.recycle();
					mCache.put(key, null);
				}
			}
		}

	}

	private static Animation inTopAnimation() {

		// Slides the header in from one parent height above, over 300 ms.
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(300);
		return inFromLeft;
	}

	private Animation outBotAnimation() {

		// Slides the footer down by one parent height over 600 ms, speeding up as it goes.
		Animation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		outToRight.setDuration(600);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}

	private static Animation inBotAnimation() {
		// Slides the footer up from one parent height below, over 300 ms.
		Animation inFromBot = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromBot.setDuration(300);
		return inFromBot;
	}

	private static Animation outTopAnimation() {
		// Slides the header up by one parent height over 600 ms, speeding up as it goes.
		Animation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f);
		outToLeft.setDuration(600);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}

	private Animation animationFadeIn() {
		Animation mAnimation;
		// The info panel fades in over 1000 ms and fades out over 200 ms.
		mAnimation = new AlphaAnimation(0f, 1f);
		mAnimation.setDuration(1000);
		return mAnimation;
	}

	private Animation animationFadeOut() {
		Animation mAnimation;
		mAnimation = new AlphaAnimation(1f, 0f);
		mAnimation.setDuration(200);
		return mAnimation;
	}

	/**
	 * Recycle bitmap
	 * 
	 * @param _bitmap
	 * @return null if the bitmap was recycled
	 */
	private Bitmap recyleBitmap(Bitmap _bitmap) {
		// Recycles the bitmap if present and returns null in every case. Java passes the reference
		// by value, so callers assign the result to clear their own variable.
		if (_bitmap != null) {
			_bitmap.recycle();
			_bitmap = null;
		}
		return _bitmap;
	}

	private void saveThum_Dis(Bitmap bitmap, String path) {
		// Writes the bitmap to the path plus .JPGG through Utility. It uses thumbnail sizing when
		// the path ends in _thump and display sizing otherwise; file errors are logged, not
		// thrown.
		File file = new File(path + ".JPGG");
		Utility utility = new Utility();
		try {
			OutputStream os = new FileOutputStream(file);
			if (path.endsWith("_thump")) {
				os = utility.saveThump(bitmap, os, 0);
			} else {
				os = utility.saveDisplay(bitmap, os, 0);
			}
			os.flush();
			os.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		 System.gc();
	}

	private OutputStream saveDisplay(Bitmap bitmap, OutputStream os, int type) {

		// Limits the image to 720 wide for landscape or 1280 tall otherwise, keeping the aspect
		// ratio; anything under 720x1280 is written unchanged. 2000x1000 becomes 720x360,
		// 1000x2000 becomes 640x1280, and 800x600 counts as landscape and becomes 720x540. type 1
		// writes PNG, anything else JPEG at 95.
		if (bitmap.getWidth() < 720 && bitmap.getHeight() < 1280) {
			if (type == 1) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 95, os);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
			}
		} else if (bitmap.getWidth() > bitmap.getHeight()) {
			float mSale = (float) bitmap.getHeight() / bitmap.getWidth();
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 720,
					(int) (720 * mSale), true);
			if (type == 1) {
				scaled.compress(Bitmap.CompressFormat.PNG, 95, os);
			} else {
				scaled.compress(Bitmap.CompressFormat.JPEG, 95, os);
			}
			if (scaled != null) {
				scaled.recycle();
			}
		} else {
			float mSale = (float) bitmap.getWidth() / bitmap.getHeight();
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					(int) (1280 * mSale), 1280, true);
			if (type == 1) {
				scaled.compress(Bitmap.CompressFormat.PNG, 95, os);
			} else {
				scaled.compress(Bitmap.CompressFormat.JPEG, 95, os);
			}
			if (scaled != null) {
				scaled.recycle();
			}
		}
		return os;

	}

	private OutputStream saveThump(Bitmap bitmap, OutputStream os, int type) {
		// Scales the short side to 100 and cuts a centred 100x100 square: 400x200 scales to
		// 200x100, so x=100 and the crop starts at column 50. Square and portrait images take the
		// second branch. type 1 writes PNG, anything else JPEG.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			float mScale = (float) bitmap.getWidth() / bitmap.getHeight();
			Bitmap mBitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (100 * mScale), 100, true);
			int x = mBitmap.getWidth() - mBitmap.getHeight();
			Bitmap scaled = Bitmap.createBitmap(mBitmap, x / 2, 0, 100, 100);
			if (type == 1) {
				scaled.compress(Bitmap.CompressFormat.PNG, 95, os);
			} else {
				scaled.compress(Bitmap.CompressFormat.JPEG, 95, os);
			}
			if (scaled != null) {
				scaled.recycle();
			}
			if (mBitmap != null) {
				mBitmap.recycle();
			}
		} else {
			float mScale = (float) bitmap.getHeight() / bitmap.getWidth();
			Bitmap mBitmap = Bitmap.createScaledBitmap(bitmap, 100,
					(int) (100 * mScale), true);
			int y = mBitmap.getHeight() - mBitmap.getWidth();
			Bitmap scaled = Bitmap.createBitmap(mBitmap, 0, y / 2, 100, 100);
			if (type == 1) {
				scaled.compress(Bitmap.CompressFormat.PNG, 95, os);
			} else {
				scaled.compress(Bitmap.CompressFormat.JPEG, 95, os);
			}
			if (scaled != null) {
				scaled.recycle();
			}
			if (mBitmap != null) {
				mBitmap.recycle();
			}
		}
		return os;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on the header, footer and brightness panel, so taps on them end
		// there.
		return true;
	}

	// ---------Asysnctask-----------
	private interface IClickListener {
		/**
		 * Callback for showDALimitDialog; onOkClicked runs after the dialog has closed.
		 */
		public void onOkClicked();
		public void onDontShowClick();
	}

	/**
	 * Runs ProcessImage off the UI thread behind a progress dialog, then refreshes the gallery.
	 * While it runs, the rotate button is disabled and a preference flag marks that saving is in
	 * progress.
	 */
	class ProcessImageAcsytask extends AsyncTask<String, Void, Bitmap> {
		float rotate;
		int numbrightness;
		boolean flgbrightness;
		AppPreferencesLib appPreferencesLib;

		public ProcessImageAcsytask(float rotate, int numbrightness,
				boolean flgbrightness) {
			this.rotate = rotate;
			this.numbrightness = numbrightness;
			this.flgbrightness = flgbrightness;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return ProcessImage(rotate, numbrightness, flgbrightness);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// If the activity is already destroyed, the dialog and timer are left alone, but the
			// saving flag is still set.
			if(!isDestroy){
				mProcessDialog.show();
				if(mTaskTimer != null) mTaskTimer.cancel();
				((Button)findViewById(R.id.viewmodt_btn_rotate)).setEnabled(false);
			}		
			appPreferencesLib = new AppPreferencesLib(ViewModeAct.this);
			appPreferencesLib.saveFlagCheckSaving(true);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				// Sleeps 500 ms on the UI thread before refreshing.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Removing the cache entry makes getView decode the rewritten display file when the
			// adapter refreshes.
			mCache.remove(mNumAdapter);
			mAdapterGallery.notifyDataSetChanged();
			SetBGItemBright(mDataSQLLib.getEventBrightness(mFile.getName()));
			mProcessDialog.dismiss();
			((Button)findViewById(R.id.viewmodt_btn_rotate)).setEnabled(true);
			if(!isDestroy){
				TimerCount();
			}
			appPreferencesLib.saveFlagCheckSaving(false);
			// Briefly sets the brightness lock; see setDisableTimeBrightness.
			setDisableTimeBrightness();
		}
	}

	/**
	 * Auto-hide task: runs on the timer thread and posts VisibleHeaderBooter to the Handler
	 * created with it. new Handler() binds to the Looper of the thread that builds it, so the task
	 * must be built on a thread with one, such as the UI thread.
	 */
	class IncrementTask extends java.util.TimerTask {
		int counter = 0;
		WeakReference<TextView> mRef;
		Handler handler = new Handler();

		public IncrementTask() {
		}

		public void run() {
			// Hide Header and Bottom
			handler.post(new Runnable() {
				public void run() {
					VisibleHeaderBooter();
				}
			});

		}

	}

	public Bitmap getBitmapThum(Bitmap bm) {
		// Returns a new 100x100 bitmap cut from the centre square of bm, so 300x200 gives a
		// 200x200 crop from column 50. The intermediate bitmap is recycled, and the caller owns
		// the result.
		Bitmap mBitmap_;
		if (bm.getWidth() > bm.getHeight()) {
			int x = bm.getWidth() - bm.getHeight();
			mBitmap_ = Bitmap.createBitmap(bm, x / 2, 0, bm.getHeight(),
					bm.getHeight());
		} else {
			int y = bm.getHeight() - bm.getWidth();
			mBitmap_ = Bitmap.createBitmap(bm, 0, y / 2, bm.getWidth(),
					bm.getWidth());
		}
		Bitmap scaled = Bitmap.createScaledBitmap(mBitmap_, 100, 100, true);

		mBitmap_.recycle();
		return scaled;
	}
	
	/**
	 * Dialog anchored at the bottom centre that holds the export layout; its cancel button only
	 * dismisses it.
	 */
	public class CustomDialogViewModeExport extends Dialog implements View.OnClickListener {

		private Button mButtonCancel;
		private RelativeLayout mRlContent;

		public CustomDialogViewModeExport(Context context) {

			super(context, R.style.Dialog);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.y = 0;
			params.x = 0;
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			getWindow().setAttributes(params);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().getAttributes().windowAnimations = R.style.PopupWindowAnimation;
			setContentView(R.layout.dialog_view_mode_export_layout);
			initButton(context);
		}

		private void initButton(Context context) {
			mButtonCancel = (Button) findViewById(R.id.viewmode_btn_cancel_export);
			mButtonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}

		@Override
		public void show() {
			super.show();
			
		}

		@Override
		public void onClick(View v) {

		}
	}

	/**
	 * Asks for a title before a cloud upload, where target 1, 2 or 3 selects Evernote, Dropbox or
	 * Google Drive. OK hides the keyboard and closes the dialog, and an empty or blank title shows
	 * an error and stops. Otherwise the adjusted image is rendered and saved, and the upload
	 * starts with the title plus an underscore as the name prefix.
	 */
	private void showInputTitle(final int target) {
		mDialogTitle = new Dialog(this);
		mDialogTitle.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialogTitle.setContentView(R.layout.dialog_title_upload);
		final EditText txtTitle = (EditText)mDialogTitle.findViewById(R.id.txtUploadTitle);
		// Puts the cursor after any text already in the field.
		txtTitle.setSelection(txtTitle.getText().toString().length());
		txtTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mDialogTitle.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		mDialogTitle.setCancelable(false);
		mDialogTitle.findViewById(R.id.btnOk).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Both buttons set MainAct.mCanCLoseApp back to true.
						MainAct.mCanCLoseApp = true;
						InputMethodManager keyboard = (InputMethodManager)
				                getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.hideSoftInputFromWindow(txtTitle.getApplicationWindowToken(), 0);
						mDialogTitle.dismiss();
						String preFix = txtTitle.getText().toString();
						if(preFix == null || preFix.trim().length() == 0){
							showDialogMessage(R.string.error, R.string.error_title_empty);
							return;
						}
						
						mDialogProgress.show();
						//apply all Adjust for image
						ApplyAdjustForImg applyAdjust = new ApplyAdjustForImg(mPath, ViewModeAct.this, mDataSQLLib);
						Bitmap outputImg =applyAdjust.AdjustImg();
						final String pathImgFull = mPath.replaceFirst("_display.JPGG", "_full.JPGG");
						String mPathDisplay = Utility.saveImage(outputImg, mFile.getName());									
						//Upload Service
						final File fileDB = new File(mPath);
						File fileFull = new File(mPathDisplay);
						switch (target) {
						case 1:
							setTargetUpload(1);//Evernote
							EvernoteLib evernoteLib = new EvernoteLib(ViewModeAct.this);
							evernoteLib.getSession();
							Log.e("EVERNOTE", "Upload EVERNOTE");
							// Evernote and Dropbox uploads go through the bound service, and
							// mServiceCallback reports the result. mUploadSerive is set only in
							// onServiceConnected, so the service must be bound by the time the
							// user reaches this point.
							mUploadSerive.uploadItemEvernote(mDataSQLLib, evernoteLib, fileFull, fileDB, preFix+"_");
							break;
						case 2:
							setTargetUpload(2);//DropBox
							DropBoxLib dropBoxLib = new DropBoxLib(ViewModeAct.this);
							final File fileUptoDropBox = new File(mPathDisplay);
							Log.e("DROPBOX", "Upload DROPBOX");
							mUploadSerive.uploadItemDropBox(mDataSQLLib, dropBoxLib, fileFull, fileDB, preFix+"_");
							DropboxHelper mDropboxHelper = DropboxHelper.getInstance(ViewModeAct.this);
							break;
						case 3:
							setTargetUpload(3);//Google drive
							final File fileUptoGoogleDrive = new File(mPathDisplay);
							final GoogleDriveHelper googleDriveHelper = new GoogleDriveHelper(ViewModeAct.this);
							// The Drive upload runs here with its own listener. An empty remote
							// name fails at once; result 0 updates the database and shows success,
							// and any other result shows failure.
							String fileNameInDrive = GoogleDriveHelper.getFileNameInDrive(preFix + "_", mDataSQLLib, fileDB);
							Log.e("GOOGLEDRIVE", "Upload GOOGLEDRIVES:"+fileNameInDrive);
							if(!TextUtils.isEmpty(fileNameInDrive)){
								googleDriveHelper.uploadFileCallBack(fileUptoGoogleDrive, fileNameInDrive, new GoogleDriveHelper.UploadGoogleDriveListener(){

									@Override
									public void onFinish(int result) {
										mDialogProgress.dismiss();
										if (result == 0) {
											googleDriveHelper.updateDB(mDataSQLLib, fileDB);
											uploadCompleted(3);
										} else {
											showDialogUpdateFail(3);
										}
									}
									
								});
							} else {
								showDialogUpdateFail(3);
							}
							break;
						// Any other target only closes the progress dialog.
						default:
							mDialogProgress.dismiss();
							break;
						}
					}
				});
		mDialogTitle.findViewById(R.id.btnCancel).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						MainAct.mCanCLoseApp = true;
						mDialogTitle.dismiss();
					}
				});
		mDialogTitle.show();
	}

	/** 
	 * Crop Bitmap and Save As File
	 */
	class CropSaveAsAsytask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Saves the crop preview as a new image named by the current time, then cuts the same
		 * region from the adjusted original to make its _full file. Passing false to the
		 * constructor also deletes the original afterwards, so the new image replaces it. Finally
		 * the new image gets a database row, and the parent is told to show it.
		 */
		@SuppressWarnings({ "static-access", "deprecation" })
		@Override
		protected Bitmap doInBackground(String... params) {
			long currdate = getCurrDate();
			pathDis = ConfigLib.SDCARD_FOLDER + currdate+ ("_display");
			// The display and thumbnail files are both written from the preview copy; saveThum_Dis
			// chooses the sizing from the _thump suffix.
			saveThum_Dis(bitmapCrop,  pathDis);// full dis
			
			//save thump
			String pathThump = ConfigLib.SDCARD_FOLDER  + currdate + ("_thump");
			Bitmap scaled = getBitmapThum(bitmapCrop);
			saveThum_Dis(bitmapCrop,pathThump);// thump
			scaled = recyleBitmap(scaled);
			
		
			//save full
			String pathFull = ConfigLib.SDCARD_FOLDER + currdate + ("_full.JPGG");
			int x = (int) mDataSQLLib.getEventRotate(mFile.getName());
			mBitmap = recyleBitmap(mBitmap);
			new ImageDetectorLib();
			Bitmap mBitmapRotation = new ApplyAdjustForImg(mPath,
					ViewModeAct.this, mDataSQLLib).AdjustImg();
			int wBitmap = mBitmapRotation.getWidth();
			int hBitmap = mBitmapRotation.getHeight();
			// The rectangle is scaled by full width over display width: a 3000-px-wide image shown
			// at 1000 gives ratio 3, so left 100 and width 400 become left 300 and width 1200.
			double ratio = (double) wBitmap / widthDislay;
			mRectF = reSizeRect(mRectF, ratio);
			int wCr = (int) mRectF.width();
			int hCr = (int) mRectF.height();
			// If the scaled rectangle runs past the right or bottom edge, its width or height is
			// cut to end at that edge: left 300 and width 1200 on a 1400-wide image gives width
			// 1100.
			if(mRectF.left + mRectF.width() > mBitmapRotation.getWidth()){
				wCr = mBitmapRotation.getWidth() - (int)mRectF.left;
			}
			if(mRectF.top + mRectF.height() > mBitmapRotation.getHeight()){
				hCr = mBitmapRotation.getHeight() - (int)mRectF.top;
			}
			
			mBitmap = Bitmap.createBitmap(mBitmapRotation, (int) mRectF.left,
					(int) mRectF.top, wCr, hCr, null, false);
			SaveToSDCard(pathFull, mBitmap);
			//destroy bitmap
			mBitmap = recyleBitmap(mBitmap);
			mBitmapRotation = recyleBitmap(mBitmapRotation);
			// isSaveAs holds the constructor argument. With false, the original's row and files
			// are removed, because mFile and mPath still point to the original.
			if(!isSaveAs){
				deleteFile();
			}
			return null;
		}
		String pathDis;
		boolean isSaveAs;
		Bitmap bitmapCrop;
		public  CropSaveAsAsytask(boolean isOverWrite){
			this.isSaveAs = isOverWrite;
		}
		Bitmap mBitmap;
		AppPreferencesLib appPreferencesLib;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (pdProgress != null) {
					pdProgress.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// copy bitmap
			bitmapCrop = mBitmapCropedShow.copy(
					mBitmapCropedShow.getConfig(), true);
			appPreferencesLib = new AppPreferencesLib(ViewModeAct.this);
			appPreferencesLib.saveFlagCheckSaving(true);
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				if (pdProgress != null) {
					pdProgress.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Formats the new display file's modification time. yyyy-mm-dd becomes yy/mm/dd by
			// swapping the dashes and dropping two characters, hh:mm:ss is cut to hh:mm, and the
			// two are joined with two spaces.
			File file = new File(pathDis+ ".JPGG");

			java.sql.Date lastModDate = new java.sql.Date(file.lastModified());
			Time time = new Time(file.lastModified());

			String date = lastModDate.toString().replace("-", "/")
					.substring(2) + "  " + time.toString().substring(0, 5);

			// The new row starts with rotation 0 and brightness 0, keyed by the file name relative
			// to the SD-card folder.
			mDataSQLLib.addEvent(pathDis.replace(ConfigLib.SDCARD_FOLDER, "")
					+ ".JPGG", 0, 0, date, null, null, null, null, false);

			Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			intent.putExtra("BACK", "HomeListAct");
			intent.putExtra("image_home", pathDis + ".JPGG");
			sendBroadcast(intent);
			appPreferencesLib.saveFlagCheckSaving(false);
		}
		
	}

	/**
	 * Scales a rectangle by ratio through its four corners and rebuilds it from the top-left and
	 * bottom-right corners; ratio 3 turns (10,20)-(110,220) into (30,60)-(330,660).
	 */
	private RectF reSizeRect(RectF r, double ratio) {
		PointF tl = new PointF(r.left, r.top);
		PointF tr = new PointF(r.right, r.top);
		PointF bl = new PointF(r.left, r.bottom);
		PointF br = new PointF(r.right, r.bottom);
		Vector<PointF> vector = new Vector<PointF>();
		vector.add(tl);
		vector.add(tr);
		vector.add(br);
		vector.add(bl);
		refixPointWithRatio(vector, ratio);
		return new RectF(vector.get(0).x, vector.get(0).y,
				vector.get(2).x, vector.get(2).y);

	}

	/**
	 * Multiplies each point in place, so the caller's points change.
	 */
	private void refixPointWithRatio(List<PointF> des, double ratio) {
		for (PointF pointF : des) {
			pointF.x *= ratio;
			pointF.y *= ratio;
		}
	}

	/**
	 * Writes the _full image matching a thumbnail name into the gallery save folder, under a new
	 * name taken from the current time. Nothing is written when external storage is unmounted or
	 * removed, or when the folder cannot be made.
	 */
	private void saveToGalery(String fileName) {
		String SDCardState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
				&& !Environment.MEDIA_REMOVED.equals(SDCardState)) {
			File folder = checkDataFolder(ConfigLib.SDCARD_FOLDER_SAVE);
			if (folder != null) {
				if (!folder.exists()) {
					folder.mkdir();
				}
				String fileFull = fileName.replaceFirst("_thump.JPGG", "_full.JPGG");
				String path = ConfigLib.SDCARD_FOLDER_SAVE + getCurrDate();
				File file = new File(path + ".JPG");
				try {
					OutputStream os = new FileOutputStream(file);
					Bitmap bitmap = BitmapFactory.decodeFile(fileFull);
					bitmap.compress(Bitmap.CompressFormat.PNG, 95, os);
					os.flush();
					os.close();
					recyleBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// returns the folder, creating it if needed; null when storage is unavailable
	private File checkDataFolder(String path) {
		// A path already taken by a plain file fails mkdirs, so null is returned.
		String SDCardState = Environment.getExternalStorageState();
		File data;
		if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
				&& !Environment.MEDIA_REMOVED.equals(SDCardState)) {
			data = new File(path);
			if ((!data.exists() || !data.isDirectory()) && !data.mkdirs()) {
				data = null;
			}
		} else {
			data = null;
		}
		return data;
	}

	/**
	 * Crop Bitmap Save
	 */
	class CropSaveOverrightAsytask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Copy of the crop preview made in onPreExecute, which then recycles the preview itself.
		 */
		Bitmap bitmapCrop;
		String pathDis;

		/**
		 * Overwrites the current image in place. The display and thumbnail files come from the
		 * preview, and the crop is cut from the raw _full file, with no adjustments applied, after
		 * the display rectangle is mapped through the stored rotation.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {

			String pathimgedit = mPath;
			saveThum_Dis(bitmapCrop, mPath.replace(".JPGG", ""));// display
			String path1 = mPath.replace(BOOTER_FILENAME, "_thump");
			Bitmap scaled = getBitmapThum(bitmapCrop);// thump
			saveThum_Dis(scaled, path1);
			scaled = recyleBitmap(scaled);
			path1 = mPath.replace(BOOTER_FILENAME, "_full.JPGG");
			int rotation = (int) mDataSQLLib.getEventRotate(mFile.getName());
			recyleBitmap(mBitmap);
			mBitmap = BitmapFactory.decodeFile(mPath.replace(BOOTER_FILENAME,
					"_full.JPGG"));

			int wBitmap = mBitmap.getWidth();
			int hBitmap = mBitmap.getHeight();
			double ratio = (double) wBitmap / widthDislay;
			mRectF = reSizeRect(mRectF, ratio);
			int lRect, tRect, wCr, hCr;
			// Maps the rectangle back into the unrotated full image. For 90, left takes the old
			// top and top becomes the height minus the right edge, with width and height swapped.
			// For 180 only the vertical position is mirrored, and for 270 left is mirrored from
			// the width and top takes the old left. Any other stored rotation uses the rectangle
			// as it is.
			switch (rotation) {
			case 90:
				lRect = (int) mRectF.top;
				tRect = hBitmap
						- (int) (mRectF.left + mRectF.width());
				wCr = (int) mRectF.height();
				hCr = (int) mRectF.width();
				break;
			case 180:
				lRect = (int) mRectF.left;
				tRect = hBitmap - (int) (mRectF.top + mRectF.height());
				wCr = (int) mRectF.width();
				hCr = (int) mRectF.height();
				break;
			case 270:
				lRect = wBitmap - (int) (mRectF.top + mRectF.height());
				tRect = (int) mRectF.left;
				wCr = (int) mRectF.height();
				hCr = (int) mRectF.width();
				break;
			default:
				lRect = (int) mRectF.left;
				tRect = (int) mRectF.top;
				wCr = (int) mRectF.width();
				hCr = (int) mRectF.height();
				break;

			}
			// Only the crop size is clamped, to the bitmap's own width and height.
			if(wCr > mBitmap.getWidth()){
				wCr = mBitmap.getWidth();
			}
			if(hCr > mBitmap.getHeight()){
				hCr = mBitmap.getHeight();
			}
			Bitmap b = mBitmap;

			mBitmap = Bitmap.createBitmap(b, lRect, tRect, wCr, hCr, null,
					false);
			SaveToSDCard(path1, mBitmap);// Save full
			recyleBitmap(mBitmap);
			b = recyleBitmap(b);
			// The row is removed here and recreated in onPostExecute with rotation 0 and
			// brightness 0.
			mDataSQLLib.deleteRow(mFile.getName());

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				if (pdProgress != null) {
					pdProgress.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			bitmapCrop = mBitmapCropedShow.copy(mBitmapCropedShow.getConfig(),
					true);
			// The preview is recycled right after the copy, so mBitmapCropedShow cannot be shown
			// or copied again.
			mBitmapCropedShow.recycle();

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			File file = new File(mPath);

			// Date text uses the same yy/mm/dd hh:mm format as CropSaveAsAsytask.
			java.sql.Date lastModDate = new java.sql.Date(file.lastModified());
			Time time = new Time(file.lastModified());

			String date = lastModDate.toString().replace("-", "/")
					.substring(2) + "  " + time.toString().substring(0, 5);

			mDataSQLLib.addEvent(
					mPath.replace(ConfigLib.SDCARD_FOLDER, ""), 0, 0,
					date, null, null, null, null, false);
			try {
				if (pdProgress != null) {
					pdProgress.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			intent.putExtra("BACK", "HomeListAct");
			intent.putExtra("image_home", mPath);
			sendBroadcast(intent);
		}
	}

	/** 
	 * Save Bitmap to gallery
	 */
	class SaveGalaryAsytask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Renders the image with its stored adjustments and hands it to Utility.saveToGalery,
		 * together with the message to use when storage is unavailable.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			String fileThumbName = mPath.replace(BOOTER_FILENAME,
					"_thump.JPGG");
			ApplyAdjustForImg applyAdjust = new ApplyAdjustForImg(mPath, ViewModeAct.this, mDataSQLLib);
			Bitmap outputImg =applyAdjust.AdjustImg();
			Utility.saveToGalery(outputImg, ViewModeAct.this, getString(R.string.sdcard_not_avaiable));
			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared processing dialog shows the saving text during the export and gets its
			// usual message back afterwards.
			mProcessDialog.setMessage(getString(R.string.saving));
			mProcessDialog.show();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			mProcessDialog.dismiss();
			mProcessDialog.setMessage(getString(R.string.msg_proccessing));
			showDialogSaveSuccess();

		}

	}

	/**
	 * Show dialog save galery success
	 */
	private void showDialogSaveSuccess() {
		// Shows the gallery success dialog; a failure to show it is logged.
		try {
			showDialogMessage(this, R.string.galery,
					R.string.save_success_in_gallery).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show dialog Message
	 * 
	 * @param context
	 * @param idTitle
	 * @param idMessage
	 * @return
	 */
	public Dialog showDialogMessage(Context context, int idTitle, int idMessage) {
		// Builds a message dialog that cannot be cancelled, and returns it without showing it. Its
		// OK button dismisses it and restarts the auto-hide countdown; the message text is parsed
		// as HTML.
		final Dialog mdialogNoSelect = new Dialog(context);
		mdialogNoSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mdialogNoSelect.setContentView(R.layout.dialog_error);
		TextView message = (TextView) mdialogNoSelect
				.findViewById(R.id.error_message);
		TextView title = (TextView) mdialogNoSelect
				.findViewById(R.id.error_title);
		mdialogNoSelect.setCancelable(false);
		title.setText(context.getString(idTitle));
		message.setText(Html.fromHtml(context.getString(idMessage)));
		mdialogNoSelect.findViewById(R.id.btnOk).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						mdialogNoSelect.dismiss();
						TimerCount();
					}
				});
		return mdialogNoSelect;
	}

	private ProgressDialog mDialogProgress;

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		Intent intentInputTitle = new Intent(this, DialogInputTitleAct.class);	
		switch (selection.getId()) {
		case MENU_EX_SEND_CAMERA_ROLL:
			SaveGalaryAsytask saveGalaryAsytask = new SaveGalaryAsytask();
			saveGalaryAsytask.execute();
			break;
		case MENU_EX_SEND_MAIL:
			if (!isNetworkConnected()) {
				showDialogMessage(R.string.title_mail_error, R.string.fail_send_mail);
			} else {
				MainAct.mCanCLoseApp = true;
				File filesend = new File(mPath);
				// email gets an empty recipient and subject and the current display file.
				email("", "", "Send Mail using ShotDocs App", filesend);
			}
			break;
		case MENU_ITEM_UPLOAD_GOOGLE_DRIVE:
			if (!isNetworkConnected()) {
				showDialogMessage(R.string.title_googledrive_error, R.string.fail_upload_googledrive);
			} else {
				MainAct.mCanCLoseApp = false;
				GestureImageView.mIsProcessTouch = true;
				showInputTitle(3);
			}
			break;
		case MENU_ITEM_UPLOAD_DROP_BOX:
			if (!isNetworkConnected()) {
				showDialogMessage(R.string.title_dropbox_error, R.string.fail_upload_dropbox);
			} else {
				GestureImageView.mIsProcessTouch = true;
				MainAct.mCanCLoseApp = false;
				showInputTitle(2);
			}
			break;
		case MENU_ITEM_EVERNOTE:
			if (!isNetworkConnected()) {
				showDialogMessage(R.string.title_evernote_error, R.string.fail_upload_evernote);
			} else {
				MainAct.mCanCLoseApp = false;
				GestureImageView.mIsProcessTouch = true;
				showInputTitle(1);
			}
			break;
		case MENU_ITEM_SEND_DA1:
			doUploadDA1();
			
			break;
		case MENU_EX_CANCEL:
			TimerCount();
			break;
		case MENU_CROP_SAVE_AS:
			try {
				CropSaveAsAsytask cropSaveAsAsytask = new CropSaveAsAsytask(true);
				cropSaveAsAsytask.execute();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MENU_CROP_SAVE_OVERWIRTE:
			try {
				CropSaveAsAsytask cropSaveAsAsytask = new CropSaveAsAsytask(false);
				cropSaveAsAsytask.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	private boolean isNetworkConnected() {
		// Returns true whenever an active network record exists; its connection state is not
		// checked.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return false;
		else
			return true;

	}

	private Dialog mdialogNoSelect;

	private void showDialogMessage(int idTitle, int idMessage) {
		// Shows a message dialog that cannot be cancelled and keeps it in mdialogNoSelect. Unlike
		// the Context overload, its OK button only dismisses.
		mdialogNoSelect = new Dialog(this);
		mdialogNoSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mdialogNoSelect.setContentView(R.layout.dialog_error);
		TextView message = (TextView) mdialogNoSelect.findViewById(R.id.error_message);
		TextView title = (TextView) mdialogNoSelect.findViewById(R.id.error_title);
		mdialogNoSelect.setCancelable(false);
		title.setText(getString(idTitle));
		message.setText(Html.fromHtml(getString(idMessage)));
		mdialogNoSelect.findViewById(R.id.btnOk).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						mdialogNoSelect.dismiss();
					}
				});
		mdialogNoSelect.show();
	}

	

	/** Identify email files selected*/
	private static List<String> lstFileNameSent ;
	
	/**
	 * Offers the file to each installed activity that accepts ACTION_SEND_MULTIPLE and whose
	 * package or class name contains mail. For each match the file is copied to .shotdocs/.Sent as
	 * SHOTDOCS_ plus a time-based name and .JPG, the copy's path goes into lstFileNameSent, and an
	 * intent pinned to that package is built. The first intent becomes the chooser's base and the
	 * rest are offered as initial choices; with no match, the chooser wraps an empty intent.
	 */
	private void email(String emailTo, String subject, String emailText,
			File sentFile) {
		final List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
		share.setType("plain/text");
		// The time is read once, so every matching app gets the same copy name and later copies
		// overwrite the same file.
		Calendar cal = Calendar.getInstance();
		File dirRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
				+ "/.shotdocs/");
		if (!dirRoot.exists()) {
			dirRoot.mkdir();
		}
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
				+ "/.shotdocs/.Sent/");
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()) {
			boolean found = false;
			lstFileNameSent = new ArrayList<String>();
			for (ResolveInfo info : resInfo) {
				Intent targetedShare = new Intent(Intent.ACTION_SEND_MULTIPLE);
				targetedShare.setType("plain/text");

				if (info.activityInfo.packageName.toLowerCase().contains("mail")
						|| info.activityInfo.name.toLowerCase().contains(
								"mail")) {
					targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					ArrayList<Uri> uris = new ArrayList<Uri>();
					String geotagimgnm="";
					String currentpath = sentFile.getPath();
					geotagimgnm = sentFile.getName();
					geotagimgnm = geotagimgnm.replace(".JPGG", ".JPG");
					String SUB_TITLE = Utility.formatUploadFileName(cal.getTime());
					String fileNameCopy = SHOTDOCS + SUB_TITLE + ".JPG";
					String pathAttachFile = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/.shotdocs/.Sent/" + fileNameCopy;
					File attachFile = new File(pathAttachFile);
					// copy file to the .Sent folder
					try {
						InputStream in = new FileInputStream(sentFile);
						OutputStream out = new FileOutputStream(attachFile);
						byte[] buf = new byte[1024];
						int len;
						// Copies in 1024-byte chunks until read returns 0 or less.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Uri u = Uri.fromFile(attachFile);
					lstFileNameSent.add(pathAttachFile);
					uris.add(u);
					targetedShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
					found = true;
				}
			}
			if (found) {
				Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0), "Select app to send");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
				// Below API level 11, MainAct.mSendMail is set before the chooser opens.
				if(Build.VERSION.SDK_INT < 11){
					MainAct.mSendMail = true;
				}
				startActivityForResult(chooserIntent, REQUEST_SEND_MAIL);
			} else {
				// No email app found
				targetedShareIntents.add(new Intent());
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to send");
				startActivityForResult(chooserIntent, REQUEST_SEND_MAIL);
			}
		} else {
			targetedShareIntents.add(new Intent());
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to send");
			startActivityForResult(chooserIntent, REQUEST_SEND_MAIL);
		}
		return;
	}
	
	/**
	 * Get item of list File name ViewerGalery strings
	 * @param listFile
	 * 			List of File given when choose ThumbImage show Viewer Mode
	 * @param position
	 * 			Position item of Gallery
	 * @return
	 * 		Position of File in List File
	 */
	public static int getRealPosition(List<String> listFile, int position) {
			// Folds an unbounded gallery position into the list: with 5 files, position 1073741823
			// gives 3. An empty list divides by zero and throws.
			return position % listFile.size();
	}
	
	Dialog mDialogTitle;
	
	/**
	 * ImagesSelectionView callback. It shows the DA1 warning first; on OK the presenter records
	 * the sent items in the database and the mail chooser opens.
	 */
	@Override
	public void openMail(final List<Intent> targetedShareIntents, final boolean found, final ArrayList<String> uploadItems) {
		showDALimitDialog(new IClickListener() {
			
			@Override
			public void onOkClicked() {
				if (mZipPresenter != null ){
					mZipPresenter.saveDAFilesToDB(mDataSQLLib, uploadItems);
				}
				sendMail(targetedShareIntents, found);
			}

			@Override
			public void onDontShowClick() {
				
			}
		});
	}

	private ZipPresenter mZipPresenter;
	/**
	 * switch to mail if mail installed.
	 */
	private void sendMail(final List<Intent> targetedShareIntents, final boolean found) {
		
		// Same chooser steps as the end of email, but the result comes back under
		// DA1_REQUEST_CODE, so onActivityResult redraws the export dots.
		if(found) {
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),"Select app to send");
			if(Build.VERSION.SDK_INT < 11){
				MainAct.mSendMail = true;
			}
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));			
			startActivityForResult(chooserIntent, DA1_REQUEST_CODE);
		} else {
			// No email app found
			targetedShareIntents.add(new Intent());
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to send");
			startActivityForResult(chooserIntent, DA1_REQUEST_CODE);
		}
	}
	
	public static int getTargetUpload() {
		return targetUpload;
	}

	public static void setTargetUpload(int targetUpload) {
		ViewModeAct.targetUpload = targetUpload;
	}

	/**
	 * Needs an active network. It creates a ZipPresenter for the current image alone and starts
	 * preparing it for zipping and sending, and a size-limit error from the presenter shows the
	 * limit dialog. The presenter is kept so onDestroy can clear its zip folder.
	 */
	private void doUploadDA1() {
		if (!isNetworkConnected()) {
			showDialogMessage(R.string.title_mail_error, R.string.fail_send_mail);
		} else {
			mZipPresenter = new ZipPresenter(this, this, new OnZipListener() {
				
				@Override
				public void onLimitSizeError() {
					showDialogMessage(R.string.limit_error_title, R.string.limit_error_content);
				}
			});
			MainAct.mCanCLoseApp = true;
			if (mZipPresenter != null) {
				List<String> mlstItemsUpload = new ArrayList<String>();
				mlstItemsUpload.add(mPath);
				mZipPresenter.prepareImageBeforeZipAndSending(mDataSQLLib, mlstItemsUpload);
			}
		}
	}

	/**
	 * Warning dialog that cannot be cancelled. OK sets MainAct.mCanCLoseApp to false, dismisses,
	 * and then calls listener.onOkClicked; cancel only dismisses.
	 */
	private void showDALimitDialog(final IClickListener listener) {
		final Dialog mdialogNoSelect = new Dialog(this);
		mdialogNoSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mdialogNoSelect.setContentView(R.layout.dialog_da_warning);
		TextView message = (TextView) mdialogNoSelect
				.findViewById(R.id.error_message);
		TextView title = (TextView) mdialogNoSelect
				.findViewById(R.id.error_title);
		mdialogNoSelect.setCancelable(false);
		title.setText(getString(R.string.da1_title));
		message.setText(getString(R.string.da1_warning));
		mdialogNoSelect.findViewById(R.id.btnOk).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						MainAct.mCanCLoseApp = false;					
						mdialogNoSelect.dismiss();
						if (listener != null) {
							listener.onOkClicked();
						}
					}
				});
		mdialogNoSelect.findViewById(R.id.btnCancel).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						mdialogNoSelect.dismiss();
					}
				});
		mdialogNoSelect.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from mail sets MainAct.mCanCLoseApp back to true, and returning from the DA1
		// chooser redraws the bottom-bar dots; result codes are not checked.
		switch (requestCode) {
		case REQUEST_SEND_MAIL:
			MainAct.mCanCLoseApp = true;
			break;
		case REQUEST_TITLE:
			
			break;
		case DA1_REQUEST_CODE :
			setFuntionUpload();
		default:
			break;
		}
	}

	
	public int getTimeHidden() {
		return timeHidden;
	}

	public void setTimeHidden(int timeHidden) {
		this.timeHidden = timeHidden;
	}
	
	
	//--------Upload

	private void deleteEvernoteFolder() {
		// File.delete removes a directory only when it is empty, so the evernote folder, and then
		// the shotdocs folder, are removed only if nothing is left in them.
		File dirEvernote = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotdocs/evernote/");
		if(dirEvernote.exists()) {
			dirEvernote.delete();
			File dirEvernotRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotdocs/");
			dirEvernotRoot.delete();
		}
	}
	
	// upload complete
	public void uploadCompleted(int type) {
		// Finishes an upload of type 1, 2 or 3. It turns off tap toggling, closes the progress
		// dialog, clears targetUpload, removes the temporary evernote folder, shows the matching
		// success message and redraws the dots; any other type skips the message.
		GestureImageView.mIsProcessTouch = false;
		mDialogProgress.dismiss();
		setTargetUpload(0);
		deleteEvernoteFolder();
		if(type == 1) {
			showDialogMessage(R.string.title_evernote_error,R.string.upload_evernote_success);
		}else if(type == 2) {
			showDialogMessage(R.string.title_dropbox_error,R.string.upload_dropbox_success);
		}else if(type == 3) {
			showDialogMessage(R.string.title_googledrive_error,R.string.upload_google_drive_success);	
		}
		setFuntionUpload();
	}

	public void showDialogUpdateFail(int type) {
		// Failure counterpart of uploadCompleted: the same cleanup, with a failure message chosen
		// by type.
		GestureImageView.mIsProcessTouch = false;
		mDialogProgress.dismiss();
		setTargetUpload(0);
		deleteEvernoteFolder();
		if(type == 1) {
			showDialogMessage(R.string.title_evernote_error,R.string.fail_upload_evernote);
		}else if(type == 2) {
			showDialogMessage(R.string.title_dropbox_error,R.string.fail_upload_dropbox);
		}else if(type == 3) {
			showDialogMessage(R.string.title_googledrive_error,R.string.fail_upload_googledrive);	
		}
		
	}	
	
	public void showDialogStorageReachLimits(int type) {
		// Same cleanup as showDialogUpdateFail, with the storage-full message for each type.
		GestureImageView.mIsProcessTouch = false;
		mDialogProgress.dismiss();
		deleteEvernoteFolder();
		setTargetUpload(0);
		if(type == 1) {
			showDialogMessage(R.string.title_evernote_error,R.string.fail_storage_reach_evernote);
		}else if(type == 2) {
			showDialogMessage(R.string.title_dropbox_error,R.string.fail_storage_reach_dropbox);
		}else if(type == 3) {
			showDialogMessage(R.string.title_googledrive_error,R.string.fail_storage_reach_googledrive);	
		}
	}
	
	public void showDialogUpdateFail(int type,int errorCode) {
		// Chooses the message by type alone; for type 2 it shows the missing-folder text. Unlike
		// the one-argument form, it leaves mIsProcessTouch and targetUpload unchanged.
		mDialogProgress.dismiss();
		deleteEvernoteFolder();
		if(type == 1) {
			showDialogMessage(R.string.title_evernote_error,R.string.fail_upload_evernote);
		}else if(type == 2) {
			showDialogMessage(R.string.title_dropbox_error,R.string.fail_folder_not_exist_dropbox);
		}else if(type == 3) {
			showDialogMessage(R.string.title_googledrive_error,R.string.fail_upload_googledrive);	
		}
	}
	private IUploadService mUploadSerive;
	
	@Override
	protected void onStart() {
		// Binds UploadService through the parent activity each time this activity starts; the
		// connection sets mUploadSerive later, when the service connects.
		super.onStart();
		 Intent mIntent = new Intent(this, UploadService.class);
		 getParent().bindService(mIntent, mServiceConnection,
		 Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		// Detaches the callback and unbinds on every stop. If the title dialog is open, the upload
		// is given up: the dialog closes and the activity finishes.
		super.onStop();
		if (mUploadSerive != null) {
			onServiceUnbound(mUploadSerive);
			mUploadSerive = null;
		}
		getParent().unbindService(mServiceConnection);
		if (mDialogTitle != null && mDialogTitle.isShowing()) {
			MainAct.mCanCLoseApp = true;
			mDialogTitle.dismiss();
			finish();
		}
	}
	
	
	/**
	 * Service Upload Callback
	 * 
	 */
	private final IUploadService.Callback mServiceCallback = new IUploadService.Callback() {

		@Override
		public void onCheckStatus(boolean status) {
			
		}
		// Each outcome closes the progress dialog, reports through uploadCompleted or a failure
		// dialog, and asks Utility to remove the temporary upload file.
		@Override
		public void onSuccess(int type) {
			if(mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
			uploadCompleted(type);
			Utility.removeFileUpload();
		}

		@Override
		public void onError(int errorType) {
			if(mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
			showDialogUpdateFail(errorType);
			Utility.removeFileUpload();
		}
		
		@Override
		public void onErrorLimitStorage(int errorType) {
			if(mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
			showDialogStorageReachLimits(errorType);
			Utility.removeFileUpload();
		}
		
		@Override
		public void onError(int errorType, int errorCode) {
			if(mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
			showDialogUpdateFail(errorType, errorCode);
			Utility.removeFileUpload();
		}

	};
	
	protected void onServiceBound(IUploadService service) {
		// Registers mServiceCallback so the service can report upload outcomes.
		service.bind(mServiceCallback);
	}

	protected void onServiceUnbound(IUploadService service) {
		if (service != null) service.unbind(mServiceCallback);
	}
	
	
	/**
	 * On connect the binder is cast to IUploadService, so the service's binder must implement it.
	 * On disconnect the reference is dropped, and onServiceUnbound(null) does nothing.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		
		/**
		 * OnServiceConnected
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mUploadSerive = (IUploadService) service;
			onServiceBound(mUploadSerive);
		}

		/**
		 * OnServiceDisconnected
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mUploadSerive = null;
			onServiceUnbound(null);
		}
	};
	
}
