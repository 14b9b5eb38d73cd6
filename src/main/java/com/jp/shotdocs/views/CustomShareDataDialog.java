/*
 * A dialog anchored at the top that shows a sent and an unsent button for each linked service,
 * judged from stored account names. On a click it looks up each item from ImagesSelectionAct in
 * the database and keeps the items whose column for that service is non-blank. It then passes that
 * list, with the sent/unsent flag, to the activity's refreshGridView. The context must be an
 * ImagesSelectionAct, and the database helper is closed when the dialog's window detaches.
 */
package com.jp.shotdocs.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jp.shotdocs.ImagesSelectionAct;
import com.jp.shotdocs.R;
import com.jp.shotdocs.libs.AppPreferencesLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.DropBoxLib;
import com.jp.shotdocs.libs.EvernoteLib;

import java.util.ArrayList;
import java.util.List;

public class CustomShareDataDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	/**
	 * The utility
	 */
	private DropBoxLib mDropBoxLib;
	/**
	 * Item names read from the activity once, at construction.
	 */
	private List<String> mLstFileName;
	private EvernoteLib mEvernoteLib;
	private DataSQLLib mDataSQLLib;
	/**
	 * All button.
	 */
	private Button mButtonCancel;
	private Button mButtonSentToEvernote;
	private Button mButtonUnSentToEvernote;
	private Button mButtonSentToDropbox;
	private Button mButtonUnSentToDropbox;
	private Button mButtonSentToGoogleDrive;
	private Button mButtonUnSentToGoogleDrive;
	private Button mButtonSentToDA1;
	private Button mButtonUnSentToDA1;
	private RelativeLayout mRlContent;
	/**
	 * Share info
	 */
	private List<String> lstSentFiles = new ArrayList<String>();
	private String mEvernoteAccount;
	private String mDropBoxAccount;
	private String mGoogleDriveAccount;
	/**
	 * Positions in the row list returned by getItemByKey; a non-blank value at a position marks
	 * that item as sent to that service.
	 */
	private static int INDEX_DROPBOX = 3;
	private static int INDEX_EVERNOTE = 4;
	private static int INDEX_GOOGLE_DRIVE = 5;
	private static int INDEX_DA1 = 8;
	private String mDA1Sent;

	/**
	 * The Evernote name comes from AppPreferencesLib, while Dropbox and Google Drive come from
	 * default shared preferences, where a missing key yields null. The no-title feature must be
	 * requested before setContentView, and setContentView must run before initButton looks up the
	 * views.
	 */
	@SuppressWarnings("deprecation")
	public CustomShareDataDialog(Context context, float density) {
		super(context, R.style.Dialog);
		AppPreferencesLib appPreferences = new AppPreferencesLib(context);
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		mEvernoteAccount = appPreferences.getEvernoteUsername();
		mDropBoxAccount = sharedPref.getString("namedropbox", null);
		mGoogleDriveAccount = sharedPref.getString("email", null);
		mContext = context;

		mDropBoxLib = new DropBoxLib(mContext);
		mLstFileName = ((ImagesSelectionAct)mContext).getListItemName();

		mEvernoteLib = new EvernoteLib(mContext);
		mDataSQLLib = new DataSQLLib(mContext);

		WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
		// For example, density 1.5 places the window 60 pixels down; density 2.0 or 3.0 places it
		// 90 down.
		if (density < 2) {
			wmlp.y = 60;
			wmlp.x = 0;
		} else {
			wmlp.y = 90;
			wmlp.x = 0;
		}
		wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		this.getWindow().setAttributes(wmlp);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_choose_drive);
		initButton(context);
	}

	/**
	 * Hidden services get no click listener. Evernote is compared with the empty string, so
	 * getEvernoteUsername must not return null; Dropbox and Drive are tested for null instead. The
	 * DA1 pair is always shown.
	 */
	private void initButton(Context context) {
		mButtonSentToEvernote = (Button) findViewById(R.id.btnSent1);
		mButtonUnSentToEvernote = (Button) findViewById(R.id.btnUnSent1);
		mButtonSentToDropbox = (Button) findViewById(R.id.btnSent2);
		mButtonUnSentToDropbox = (Button) findViewById(R.id.btnUnSent2);
		mButtonSentToGoogleDrive = (Button) findViewById(R.id.btnSent3);
		mButtonUnSentToGoogleDrive = (Button) findViewById(R.id.btnUnSent3);
		mButtonSentToDA1 = (Button) findViewById(R.id.btnSent4);
		mButtonUnSentToDA1 = (Button) findViewById(R.id.btnUnSent4);
		mButtonCancel = (Button) findViewById(R.id.btnCancel);

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		if (mEvernoteAccount.equals("")) {
			mButtonSentToEvernote.setVisibility(View.GONE);
			mButtonUnSentToEvernote.setVisibility(View.GONE);
		} else {
			mButtonSentToEvernote.setVisibility(View.VISIBLE);
			mButtonUnSentToEvernote.setVisibility(View.VISIBLE);
			mButtonSentToEvernote.setOnClickListener(this);
			mButtonUnSentToEvernote.setOnClickListener(this);
		}

		if (mDropBoxAccount == null) {
			mButtonSentToDropbox.setVisibility(View.GONE);
			mButtonUnSentToDropbox.setVisibility(View.GONE);
		} else {
			mButtonSentToDropbox.setVisibility(View.VISIBLE);
			mButtonUnSentToDropbox.setVisibility(View.VISIBLE);
			mButtonSentToDropbox.setOnClickListener(this);
			mButtonUnSentToDropbox.setOnClickListener(this);
		}

		if (mGoogleDriveAccount == null) {

			mButtonSentToGoogleDrive.setVisibility(View.GONE);
			mButtonUnSentToGoogleDrive.setVisibility(View.GONE);
		} else {
			mButtonSentToGoogleDrive.setVisibility(View.VISIBLE);
			mButtonUnSentToGoogleDrive.setVisibility(View.VISIBLE);
			mButtonSentToGoogleDrive.setOnClickListener(this);
			mButtonUnSentToGoogleDrive.setOnClickListener(this);
		}
		mButtonSentToDA1.setVisibility(View.VISIBLE);
		mButtonUnSentToDA1.setVisibility(View.VISIBLE);
		mButtonSentToDA1.setOnClickListener(this);
		mButtonUnSentToDA1.setOnClickListener(this);

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDataSQLLib.close();
	}

	@Override
	public void show() {
		super.show();
	}

	/**
	 * Each numbered pair maps to one service: 1 Evernote, 2 Dropbox, 3 Google Drive, 4 DA1. Sent
	 * passes true and UnSent passes false, and every choice closes the dialog after the grid
	 * refresh.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSent1:
			initializeListSentFiles(true, false, true, false, false);
			dismiss();
			break;
		case R.id.btnUnSent1:
			initializeListSentFiles(false, false, true, false, false);
			dismiss();
			break;
		case R.id.btnSent2:
			initializeListSentFiles(true, true, false, false, false);
			dismiss();
			break;
		case R.id.btnUnSent2:
			initializeListSentFiles(false, true, false, false, false);
			dismiss();
			break;
		case R.id.btnSent3:
			initializeListSentFiles(true, false, false, true, false);
			dismiss();
			break;
		case R.id.btnUnSent3:
			initializeListSentFiles(false, false, false, true, false);
			dismiss();
			break;
		case R.id.btnSent4:
			initializeListSentFiles(true, false, false, false, true);
			dismiss();
			break;
		case R.id.btnUnSent4:
			initializeListSentFiles(false, false, false, false, true);
			dismiss();
			break;
		}
	}

	/**
	 * Only the first true service flag counts, in the order dropbox, evernote, drive, da1; with
	 * none set, value stays null and nothing is added. Ids of 0 or less are skipped. For example,
	 * with Dropbox chosen, an item whose row has text at index 3 is added, while one with null or
	 * only spaces is not.
	 */
	private void initializeListSentFiles(boolean isSent, boolean dropbox,
			boolean evernote, boolean drive, boolean da1) {
		lstSentFiles.clear();
		for (String name : mLstFileName) {
			// Only the first "_thump" is replaced; replaceFirst reads it as a regex, and it has no
			// special characters.
			String displayName = name.replaceFirst("_thump", "_display");
			int id = mDataSQLLib.getEventId(displayName);
			if (id > 0) {
				ArrayList<String> listResult = mDataSQLLib.getItemByKey(id);
				String value = null;
				if (dropbox) {
					value = listResult.get(INDEX_DROPBOX);
				} else if (evernote) {
					value = listResult.get(INDEX_EVERNOTE);
				} else if (drive) {
					value = listResult.get(INDEX_GOOGLE_DRIVE);
				} else if(da1)
				{
					value = listResult.get(INDEX_DA1);
				}
				if (value != null && !value.trim().isEmpty()) {
					lstSentFiles.add(name);
				}
			}
		}
		((ImagesSelectionAct)mContext).refreshGridView(lstSentFiles,isSent);
	}

	private void loadLayout(int numberButton) {
		for (int i = 0; i < numberButton; i++) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 40);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp.setMargins(0, 40, 0, 0);
			Button btn = new Button(getContext());
			btn.setBackgroundResource(R.drawable.btn_share);
			btn.setText("Conditions");
			mRlContent.addView(btn, lp);
		}
	}
}
