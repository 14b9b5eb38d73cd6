package com.jp.shotdocs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

/**
 * Menu built as a table of buttons, shown either in a bottom popup (show(View), ImportShow) or in
 * a bottom dialog (show()). Items fill rows left to right, and the row count is the ceiling of
 * item count over items per line. Example: 7 items in portrait with 3 per line gives 7/3 = 2, plus
 * 1 for the remainder, so 3 rows, the last holding only item 6.
 */
public class CustomMenu {
	// Callback to notify which menu item has been selected.
	public interface OnMenuItemSelectedListener { public void MenuItemSelectedEvent(CustomMenuItem selection); }

	private ArrayList<CustomMenuItem> mMenuItems; // Menu items are laid out row by row, starting at position 0.
	private OnMenuItemSelectedListener mListener = null;	
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	private PopupWindow mPopupWindow = null;
	private Dialog mDialogWindow = null;
	private boolean mIsShowing = false;
	private boolean mHideOnSelect = true;
	private int mRows = 0;
	private int mItemsPerLineInPortraitOrientation = 3;
	private int mItemsPerLineInLandscapeOrientation = 6;
	private OnDismissListener mOnDismiss = null;
	
	public CustomMenu(Context context, OnMenuItemSelectedListener onMenuItemSelectedListener,LayoutInflater lo) {
		mListener = onMenuItemSelectedListener;
		mMenuItems = new ArrayList<CustomMenuItem>();
		mContext = context;
		mLayoutInflater=lo;
	}
	public void setOnDismissListener(OnDismissListener listener){
		mOnDismiss=listener;
	}
	public boolean isShowing(){
		return mIsShowing;
		
	}
	/**
	 * True from dialog creation until hide() or any other dismissal, which clears mDialogWindow
	 * through the dismiss listener.
	 */
	public boolean isDialogShow(){
		return mDialogWindow!=null;
	}
	public void setHideOnSelect(boolean doHideOnSelect) {
		mHideOnSelect = doHideOnSelect;
	}

	/**
	 * count must be at least 1; 0 makes the row-count division throw ArithmeticException once the
	 * menu has items.
	 */
	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLineInPortraitOrientation = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineInLandscapeOrientation = count;
	}

	public synchronized void setMenuItems(ArrayList<CustomMenuItem> menuItems) throws Exception {
		// mIsShowing is set at the start of every show call, even with no items, so this throws
		// until hide() runs or the dialog is dismissed.
		if (mIsShowing) { throw new Exception("Menu list may not be modified while menu is displayed."); }
		// The list is stored as given, not copied: editing it later changes what the next show
		// call builds.
		mMenuItems = menuItems;
	}
	
	public synchronized void ImportShow(View v) {
		// Both popup variants share mPopupWindow: while one is open, another ImportShow or
		// show(View) only sets the flag and builds nothing until hide().
		mIsShowing = true;
		boolean isLandscape = false;
		final int itemCount = mMenuItems.size();
		if (itemCount >= 1) { 							// If the popup window is not displayed and there are menu items, create the menu popup window...
			if (mPopupWindow == null) {								// If popup window is not currently displayed...
				Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// A square display counts as portrait.
				if (display.getWidth() > display.getHeight()) { isLandscape = true; }
				// Inflate the custom menu window layout.
				View mView = mLayoutInflater.inflate(R.layout.custom_menu_import, null);
				// Create the main popup window for the menu.
				mPopupWindow = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
				mPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
				mPopupWindow.setWidth(display.getWidth());
				mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				final int divisor = (isLandscape ? mItemsPerLineInLandscapeOrientation : mItemsPerLineInPortraitOrientation);
				if (itemCount < divisor) { mRows = 1; }
				else { mRows = (itemCount/divisor); if (itemCount % divisor != 0) { mRows++; } }
				TableLayout table = (TableLayout)mView.findViewById(R.id.custom_menu_table);
				// Drops any children the inflated layout declares, so only generated rows remain.
				table.removeAllViews();
				// Generate the table (set of rows)...
				for (int i = 0; i < mRows; i++) {
					// Generate a single row of buttons...
					TableRow row = new TableRow(mContext);
					row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
					for (int j = 0; j < divisor; j++) {
						// If there is a menu item for this button, add it, if not, don't add it and finish creating row.
						if (((i * divisor) + j) < itemCount) {
							final CustomMenuItem cmi = mMenuItems.get((i * divisor) + j);	
							
							View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
							Button bt = (Button)itemLayout.findViewById(R.id.custom_menu_item_button);
							bt.setText(cmi.getCaption());
							bt.setOnClickListener(new OnClickListener() {
				                 public void onClick(View v) {
				                	// The listener runs before hide(), so it still sees the menu
				                	// as showing.
				                	mListener.MenuItemSelectedEvent(cmi);
				         			if (mHideOnSelect) { hide(); }
				                 }
				             });
							row.addView(itemLayout);
						}						
					}
					table.addView(row);
				}
			}
		}
	}
	
	
	public synchronized void show(View v) {
		mIsShowing = true;
		boolean isLandscape = false;
		final int itemCount = mMenuItems.size();
		if (itemCount >= 1) { 							// If the popup window is not displayed and there are menu items, create the menu popup window...
			if (mPopupWindow == null) {								// If popup window is not currently displayed...
				Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display.getWidth() > display.getHeight()) { isLandscape = true; }
				// Inflate the custom menu window layout.
				View mView = mLayoutInflater.inflate(R.layout.custom_menu, null);
				// Create the main popup window for the menu.
				mPopupWindow = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
				mPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
				mPopupWindow.setWidth(display.getWidth());
				mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				final int divisor = (isLandscape ? mItemsPerLineInLandscapeOrientation : mItemsPerLineInPortraitOrientation);
				if (itemCount < divisor) { mRows = 1; }
				else { mRows = (itemCount/divisor); if (itemCount % divisor != 0) { mRows++; } }
				TableLayout table = (TableLayout)mView.findViewById(R.id.custom_menu_table);
				table.removeAllViews();
				// Generate the table (set of rows)...
				for (int i = 0; i < mRows; i++) {
					// Generate a single row of buttons...
					TableRow row = new TableRow(mContext);
					row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
					for (int j = 0; j < divisor; j++) {
						// If there is a menu item for this button, add it, if not, don't add it and finish creating row.
						if (((i * divisor) + j) < itemCount) {
							final CustomMenuItem cmi = mMenuItems.get((i * divisor) + j);	
							
							View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
							Button bt = (Button)itemLayout.findViewById(R.id.custom_menu_item_button);
							bt.setText(cmi.getCaption());
							bt.setOnClickListener(new OnClickListener() {
				                 public void onClick(View v) {
				                	mListener.MenuItemSelectedEvent(cmi);
				         			if (mHideOnSelect) { hide(); }
				                 }
				             });
							row.addView(itemLayout);
						}						
					}
					table.addView(row);
				}
			}
		}
	}
	public synchronized void show() {
		mIsShowing = true;
		boolean isLandscape = false;
		final int itemCount = mMenuItems.size();
		if (itemCount >= 1) { 							// If the dialog window is not displayed and there are menu items, create the menu dialog window...
			if (mDialogWindow == null) {								// If dialog window is not currently displayed...
				Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display.getWidth() > display.getHeight()) { isLandscape = true; }
				// Inflate the custom menu window layout.
				View mView = mLayoutInflater.inflate(R.layout.custom_menu, null);
				// Create the dialog window for the menu, anchored at the bottom.
				mDialogWindow = new Dialog(mContext,R.style.Dialog);
				WindowManager.LayoutParams lp = mDialogWindow.getWindow().getAttributes();
				lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
				mDialogWindow.getWindow().setAttributes(lp);
				// requestWindowFeature must come before setContentView; Android rejects it once
				// content is set.
				mDialogWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialogWindow.getWindow().getAttributes().windowAnimations=R.style.PopupWindowAnimation;
			    mDialogWindow.setContentView(mView);
			    mDialogWindow.show();
			    // Clearing mDialogWindow and mIsShowing here lets the next show() build a fresh
			    // dialog after a dismissal not made by hide().
			    mDialogWindow.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mDialogWindow=null;
						mIsShowing=false;
						if(mOnDismiss!=null){
							mOnDismiss.onDismiss(dialog);
						}
					}
				});
				final int divisor = (isLandscape ? mItemsPerLineInLandscapeOrientation : mItemsPerLineInPortraitOrientation);
				if (itemCount < divisor) { mRows = 1; }
				else { mRows = (itemCount/divisor); if (itemCount % divisor != 0) { mRows++; } }
				TableLayout table = (TableLayout)mView.findViewById(R.id.custom_menu_table);
				table.removeAllViews();
				// Generate the table (set of rows)...
				for (int i = 0; i < mRows; i++) {
					// Generate a single row of buttons...
					TableRow row = new TableRow(mContext);
					row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
					for (int j = 0; j < divisor; j++) {
						// If there is a menu item for this button, add it, if not, don't add it and finish creating row.
						if (((i * divisor) + j) < itemCount) {
							final CustomMenuItem cmi = mMenuItems.get((i * divisor) + j);	
							
							View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
							Button bt = (Button)itemLayout.findViewById(R.id.custom_menu_item_button);
							bt.setText(cmi.getCaption());
							try{
								
								// The cancel item gets its own background and white text.
								if(cmi.getCaption().equals(mContext.getString(R.string.cancel)))
								{
									bt.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_dialog_multi_cancel));
									bt.setTextColor(Color.WHITE);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						
							bt.setOnClickListener(new OnClickListener() {
				                 public void onClick(View v) {
				                	mListener.MenuItemSelectedEvent(cmi);
				         			if (mHideOnSelect) { hide(); }
				                 }
				             });
							
							row.addView(itemLayout);
						}						
					}
					table.addView(row);
				}
			}
		}
	}
	public synchronized void hide() {
		// Each window is dismissed and dropped, so a later show call rebuilds it; with nothing
		// open this only resets the flag.
		mIsShowing = false;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		if(mDialogWindow != null){
			mDialogWindow.dismiss();
			mDialogWindow=null;
		}
	}
}
