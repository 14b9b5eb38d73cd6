/*
 * Lets the user pick an image from the media picker, shows it with its EXIF rotation applied, and
 * offers a two-item menu to adjust it or save it. On first start, onCreate opens the picker;
 * onActivityResult checks the result by resolving its file path and test-decoding it, and opens
 * the picker again on any failure. onResume then builds the view and calls getData, which decodes
 * a scaled bitmap and schedules the menu. Saving runs run() on a worker thread, which writes the
 * bitmap, records it in DataSQLLib and signals the main-thread handler. The handler broadcasts
 * back to the main screen and then recycles the bitmap. Leaving by any route sends
 * ACTION_CHANGE_MAIN and updates MainAct.mCanCLoseApp.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.detector.ImageDetectorLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

public class ImportImageAct extends Activity implements CustomMenu.OnMenuItemSelectedListener,Runnable {
	
	private ImageView imgImageImport;
	
	private String selectedImagePath;
	private Uri selectedImageUri;
	private CustomMenu mMenu;
	private Bitmap bitmap;
	private RelativeLayout mLayoutImport;
	ProgressDialog pdProgress;
	private DataSQLLib mDataSQLLib;
	
	public static final int MENU_START_ADJ = 1;
	public static final int MENU_SAVE_AS = 2;
	
	// Minimum dimensions kept when sampling the decoded image
	private static final int REQUIRED_SIZE_HEIGHT = 800;
	private static final int REQUIRED_SIZE_WIDTH = 480;
	
	private static final int SELECT_PICTURE = 1;
	
	/**
	 * isStartFirst is cleared once a picked image decodes, isImageCanImport marks that such an
	 * image exists, isBack means the intent carried a BACK extra so the picker is skipped, and
	 * isSave stops onDestroy from recycling while a save is in progress.
	 */
	private boolean isStartFirst = true;
	private boolean isImageCanImport = false;
	private boolean isBack = false;
	private boolean isSave = false;
	
	private int mScreenWidth,mScreenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Any BACK value, even an empty string, counts as a return; only a missing extra leaves
		// isBack false.
		String keyBack = getIntent().getExtras().getString("BACK");
		if (keyBack != null)
			isBack = true;
		
		if (isStartFirst)
		{
			if(!isBack){
				MainAct.mCanCLoseApp = false;
				Intent intent = new Intent(
						Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				startActivityForResult(intent, SELECT_PICTURE);
				
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so after a successful pick both flags are already
		// set and the view is built here; a first start with no pick skips it.
		if ((!isStartFirst && isImageCanImport) || isBack)
		{
			setContentView(R.layout.import_image);
			imgImageImport = (ImageView) findViewById(R.id.imageViewImport);
			mLayoutImport = (RelativeLayout) findViewById(R.id.rl_import);
			Display display = getWindowManager().getDefaultDisplay();
			mScreenHeight = display.getHeight();
			mScreenWidth = display.getWidth();
			mDataSQLLib = new DataSQLLib(ImportImageAct.this);
			
			findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Back->Main
					MainAct.mCanCLoseApp = true;
					Intent i = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
					i.putExtra("BACK","");
					sendBroadcast(i);				
				}
			});
			getData();
		}
	}
		
		
	private void getData()
	{
		Bundle b = getIntent().getExtras();
		
		if (b != null)
		{
			// With no picker result the path comes from the "image_home" extra; otherwise it is
			// resolved again from the picked URI.
			if (selectedImageUri == null)
				selectedImagePath = b.getString("image_home");
			else
				selectedImagePath = getPath(selectedImageUri);
			
			if (selectedImagePath != null)
			{
				File imgFile = new File(selectedImagePath);
				if (imgFile.exists())
				{
					try {
						bitmap = decodeFile(imgFile);
						ExifInterface exif = new ExifInterface (selectedImagePath);
						String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
						int rotate = exifOrientation != null ? Integer.parseInt ( exifOrientation ) : 0;
						ImageDetectorLib detector = new ImageDetectorLib();
						
						// EXIF orientation 6 needs a 90 degree turn, 3 needs 180 and 8 needs -90;
						// any other value, including the 0 used when the tag is missing, leaves
						// the bitmap as decoded.
						if (rotate == 6)
						{
							bitmap = detector.rotateBitmap(bitmap, 90);
						}
						else if (rotate == 3)
						{
							bitmap = detector.rotateBitmap(bitmap, 180);
						}
						else 
							if (rotate == 8)
						{
							bitmap = detector.rotateBitmap(bitmap, -90);
						}
						imgImageImport.setImageBitmap(bitmap);
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// The menu is built even when no image could be decoded; the 400 ms delay is cancelled by
		// onPause, onDestroy and the back key.
		mMenu = new CustomMenu(this, this, getLayoutInflater());
		mMenu.setHideOnSelect(true);		
		mMenu.setItemsPerLineInPortraitOrientation(1);
		mMenu.setItemsPerLineInLandscapeOrientation(1);
		loadMenuItems();
		if (!mMenu.isShowing())
			mHandlerShowMenu.postDelayed(mRunnableShowMenu, 400);
		
	}
	
	/**
	 * Post-rotates an identity matrix and copies the whole bitmap through it with filtering on;
	 * the result is a new bitmap and the input is left as is.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
	    matrix.postRotate(degrees);
	    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		 // Set true first; each failure branch below sets it false again before relaunching the
		 // picker.
		 MainAct.mCanCLoseApp = true;
		 if (resultCode == RESULT_OK)
		  {
		   if (requestCode == SELECT_PICTURE)
		   {
		    selectedImageUri = data.getData();
		    if (getPath(selectedImageUri) != null)
		    {
		     // Splits on literal dots and takes the last piece, so "/x/IMG_1.mp4" gives "mp4"; a
		     // path with no dot yields the whole path.
		     String nameParts[] = getPath(selectedImageUri).split("\\.");
		     String extension = nameParts[nameParts.length - 1];
		     
		     if (extension.compareToIgnoreCase("3gp") == 0 || extension.compareToIgnoreCase("mp4") == 0)
		     {
		      Toast.makeText(getApplicationContext(), getString(R.string.can_not_import_video), Toast.LENGTH_SHORT).show();
		      MainAct.mCanCLoseApp = false;
		      isImageCanImport = false;
		      Intent intent = new Intent(
		        Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		      startActivityForResult(intent, SELECT_PICTURE);
		     }
		     else
		     {
		      if (getPath(selectedImageUri) != null)
		      {
		       selectedImagePath = getPath(selectedImageUri);		       
		       File imgFile = new File(selectedImagePath);
		       if (imgFile.exists())
		       {
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        // Decoding at 1/8 size only checks that the file is a readable image; getData
		        // decodes the real display bitmap later.
		        options.inSampleSize = 8;
		        
		        bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
		        
		        if (bitmap != null)
		        {
		         isImageCanImport = true;
		         isStartFirst =	false;
		         MainAct.mCanCLoseApp = true;
		        }
		        else
		        {
		         Toast.makeText(getApplicationContext(), getString(R.string.file_not_exit), Toast.LENGTH_SHORT).show();
		         MainAct.mCanCLoseApp = false;
		         isImageCanImport = false;
		         Intent intent = new Intent(
		           Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		         startActivityForResult(intent, SELECT_PICTURE);
		        }
		       }
		       else
		       {
		        Toast.makeText(getApplicationContext(), getString(R.string.file_not_exit), Toast.LENGTH_SHORT).show();
		        MainAct.mCanCLoseApp = false;
		        isImageCanImport = false;
		        Intent intent = new Intent(
		          Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		        startActivityForResult(intent, SELECT_PICTURE);
		       }
		      }
		      else
		      {
		       Toast.makeText(getApplicationContext(), getString(R.string.file_not_exit), Toast.LENGTH_SHORT).show();
		       MainAct.mCanCLoseApp = false;
		       isImageCanImport = false;
		       Intent intent = new Intent(
		         Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		       startActivityForResult(intent, SELECT_PICTURE);
		      }
		     }
		    }
		    else
		    {
		     Toast.makeText(getApplicationContext(), getString(R.string.file_not_exit), Toast.LENGTH_SHORT).show();
		     MainAct.mCanCLoseApp = false;
		     isImageCanImport = false;
		     
		     Intent intent = new Intent(
		       Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		     startActivityForResult(intent, SELECT_PICTURE);
		    }
		   }
		  }
		  else
			  if (resultCode == RESULT_CANCELED) {
				  // On cancel the state is cleared and the bitmap is released so that nothing from
				  // an earlier pick is left, and the broadcast returns to the main screen.
				  selectedImagePath = null;
				  if(imgImageImport != null)
					  imgImageImport.setVisibility(View.GONE);
				  if(mLayoutImport != null){
					  mLayoutImport.setBackgroundColor(Color.BLACK);
					  mLayoutImport.removeAllViews();
				  }
				  isImageCanImport = false;
				  isBack = false;				  
				  if(mMenu != null && mMenu.isShowing())
					  mMenu.hide();				  
				  // Release the previously picked image
				  if(bitmap != null)
				  {
					  bitmap.recycle();
					  bitmap = null;
				  }
				  //Back->Main
				  Intent i = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				  i.putExtra("BACK","");
				  sendBroadcast(i);
			  }
	}
	
	/**
	 * Reads only the image bounds first, then decodes once at a power-of-two sample size; on
	 * IOException it returns null, or a bitmap if the error happens after decoding.
	 */
	private Bitmap decodeFile(File imgFile) {
		Bitmap b = null;
		int scale = 1;
		try 
		{

			// Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(imgFile);
			BitmapFactory.decodeStream(fis, null,
					options);
			fis.close();

			

			// Doubles scale while halving again keeps at least 480 wide and 800 tall; for
			// 3264x2448, 1632x1224 passes, giving 2, but 816x612 fails, so the image decodes at
			// 1632x1224.
			while (true) {
				if (options.outWidth / scale / 2 >= REQUIRED_SIZE_WIDTH
						&& options.outHeight / scale / 2 >= REQUIRED_SIZE_HEIGHT) {
					scale *= 2;
				} else {
					break;
				}
			}

			// Decode with inSampleSize
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			fis = new FileInputStream(imgFile);
			b = BitmapFactory.decodeStream(fis,
					null, options2);
			fis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	public String getPath(Uri uri)
	{
		try
		{
			// Looks up the file path in the MediaStore DATA column of the first row; a null
			// cursor, an empty result or any other exception gives null.
			String[] projection = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back does not leave the screen: it clears the current image, cancels the pending menu
		// and opens the picker again, returning true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainAct.mCanCLoseApp = false;
			imgImageImport.setVisibility(View.GONE);
			mLayoutImport.setBackgroundColor(Color.BLACK);
			
			if(bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			selectedImagePath = null;
			if(mMenu != null && mMenu.isShowing())
				mMenu.hide();
			mHandlerShowMenu.removeCallbacks(mRunnableShowMenu);
			Intent intent = new Intent(
			Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			startActivityForResult(intent, SELECT_PICTURE);
			return true;
			}
			return super.onKeyDown(keyCode, event);
			}
			
			
			
	
	/**
	 * Item ids 1 and 2 are the ones MenuItemSelectedEvent switches on; items are set only while
	 * the menu is hidden, and a failure is shown in an alert.
	 */
	private void loadMenuItems() {
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_adj));
		cmi.setId(MENU_START_ADJ);		
		menuItems.add(cmi);
		
		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_save));
		cmi.setId(MENU_SAVE_AS);
		menuItems.add(cmi);
		
		if (!mMenu.isShowing()) {
			try {
			mMenu.setMenuItems(menuItems);
			}catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(e.getMessage());
				alert.show();
			}
		}
		
	}
	
	/**
	 * Created during field setup on the main thread, so the delayed menu runnable runs on the UI
	 * thread.
	 */
	private Handler mHandlerShowMenu = new Handler();
	Runnable mRunnableShowMenu = new Runnable() {
		@Override
		public void run() {
			doMenu();
		}
	};
	
	/**
	 * Toggles the menu, anchoring it to the import image view when showing.
	 */
	private void doMenu() {
		
		if (mMenu.isShowing()) {
			mMenu.hide();
		}else {
			mMenu.ImportShow(findViewById(R.id.imageViewImport));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mDataSQLLib != null)
			mDataSQLLib.close();
		if(mMenu != null && mMenu.isShowing())
			mMenu.hide();
		if(pdProgress != null)
			pdProgress.dismiss();
		mHandlerShowMenu.removeCallbacks(mRunnableShowMenu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mMenu != null && mMenu.isShowing())
			mMenu.hide();
		mHandlerShowMenu.removeCallbacks(mRunnableShowMenu);
		if(pdProgress != null)
			pdProgress.dismiss();
		if(mDataSQLLib != null)
			mDataSQLLib.close();
		// While a save is in progress the handler's delayed runnable recycles the bitmap, so it is
		// not recycled here.
		if(!isSave){
			if(imgImageImport != null)
				recycle(imgImageImport);
			if(bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
		}		
	}
	
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		Intent intent;
		switch (selection.getId()) {
			// Hands the current file path to AdjustImageAct through the main screen broadcast
			// rather than starting it directly.
			case MENU_START_ADJ:
				intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
				intent.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
				intent.putExtra("SCREEN", "AdjustImageAct");
				intent.putExtra("image_adjust", selectedImagePath);
				sendBroadcast(intent);
				break;
				
			case MENU_SAVE_AS:
				if(bitmap != null)
				{
					isSave = true;
					if(mMenu.isShowing())
						mMenu.hide();					
					// The dialog is created and shown only once; later saves reuse it without
					// calling show again.
					if(pdProgress == null) {
						pdProgress = new ProgressDialog(this);
						pdProgress.setCancelable(false);
						pdProgress.setCanceledOnTouchOutside(false);
						pdProgress.setMessage(getString(R.string.saving));
						pdProgress.show();
					}
					// The break leaves the switch, so no save thread starts when the data folder
					// is unavailable.
					if(Utility.checkDataFolder()==null)
		    		{
		    			pdProgress.dismiss();
		    			Toast.makeText(getApplicationContext(), getString(R.string.sdcard_not_avaiable), Toast.LENGTH_SHORT).show();
		    			break;
		    		}
					// run() on this worker thread does the file and database work, then posts to
					// handler to finish on the UI thread.
					Thread thread = new Thread(this);
	    			thread.start();
				}
				else
		  			{
		  				//Back->Main
						intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
						intent.putExtra("BACK","");
						sendBroadcast(intent);
		  				recycle(imgImageImport);
		  				if(bitmap != null)
						{
		  					bitmap.recycle();
		  					bitmap = null;
						}
		  			}
			    break;
	
			default:
			    break;
			}
		}

	@Override
	public void run() {
		if(selectedImagePath!=null){
			long currDate = ViewModeAct.getCurrDate();			
			String basePath = ConfigLib.SDCARD_FOLDER + currDate; 
			Utility utility = new Utility();
			// Portrait bitmaps get the screen width and height in that order and landscape ones
			// get them swapped, so the longer target side follows the longer image side.
			if (bitmap.getHeight() > bitmap.getWidth())
			{			 
				// The match is case-sensitive, so only a lowercase ".png" keeps PNG; every other
				// path is saved as JPG.
				if (selectedImagePath.endsWith(".png"))
				{
					utility.saveBitmapToSdcard(bitmap, basePath, mScreenWidth, mScreenHeight, "PNG");
				}
				else
					utility.saveBitmapToSdcard(bitmap, basePath, mScreenWidth, mScreenHeight, "JPG");
			}
			
			else
			{
				if (selectedImagePath.endsWith(".png"))
				{
					utility.saveBitmapToSdcard(bitmap, basePath, mScreenHeight, mScreenWidth, "PNG");
				}
				else
					utility.saveBitmapToSdcard(bitmap, basePath, mScreenHeight, mScreenWidth, "JPG");
			}	
			// From here on the path points to the "_display.JPGG" name under the current date
			// stamp, and that name is what is passed on in the handler's broadcast.
			selectedImagePath = ConfigLib.SDCARD_FOLDER + currDate + "_display.JPGG";
			File file = new File(selectedImagePath);
			Date date = new Date(file.lastModified());
			Time time = new Time(file.lastModified());
			// Date.toString gives yyyy-mm-dd; the dashes become slashes and the first two
			// characters are dropped, giving yy/mm/dd, then two spaces and the hh:mm part of
			// Time.toString are appended.
			String strTime = date.toString().replace("-", "/");
			strTime = strTime.substring(2);
			strTime  += "  " + time.toString().substring(0, 5);
			mDataSQLLib.addEvent(currDate + "_display.JPGG", 0, 0, strTime, null, null, null, null, false);
		}		
		// Sent even when no path was set, so the progress dialog is always dismissed.
		handler.sendEmptyMessage(0);
		
	}
	
	/**
	 * Runs on the main thread because it is created there during field setup, and it is used only
	 * as the finishing step of the save thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdProgress.dismiss();
			//Back->Main
			Intent i = new Intent(ConfigLib.ACTION_CHANGE_MAIN);
			i.putExtra("BACK","");
			i.putExtra("KEY_SHOW_PROCCESS_DIALOG", true);
			i.putExtra("image_home", selectedImagePath);
			sendBroadcast(i);
			// Recycle the ImageView and bitmap after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					recycle(imgImageImport);
					if(bitmap != null)
					{
						bitmap.recycle();
						bitmap = null;
					}
				}
			}, 100);			
		}
	};
	
	/**
	 * Detaches the drawable from the view before recycling its bitmap so the view does not go on
	 * drawing a recycled bitmap; drawables that are not BitmapDrawable are left unchanged.
	 */
	private void recycle(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if ( drawable instanceof BitmapDrawable ) {
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
			imageView.postInvalidate();
			if(bitmap!=null)
				bitmap.recycle();
		}
	}
}
