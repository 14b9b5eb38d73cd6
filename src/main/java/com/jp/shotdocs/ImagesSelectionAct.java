/*
 * Shows the saved documents as a three-per-row grid of thumbnails, lets the user select several,
 * and then deletes them, saves them to the gallery, mails them, packs them for a DA1 send, or
 * uploads them to Evernote, Dropbox or Google Drive. The file list comes from DataSQLLib at
 * creation and lives in mListItem, whose per-item mIsSelect flags and the countSelected counter
 * are updated together by every selection path. Menu choices snapshot the selected items into
 * mlstItemsUpload, which the later asynchronous steps (mail preparation thread, title dialog,
 * upload service, zip presenter) all read. Evernote and Dropbox uploads go through a bound
 * UploadService whose callback shows the result dialogs; Google Drive reports through its own
 * listener. The isShow flag blocks new button actions while a menu or dialog opened by them is up.
 */
package com.jp.shotdocs;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.shotdocs.CustomMenu.OnMenuItemSelectedListener;
import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.AppPreferencesLib;
import com.jp.shotdocs.libs.ApplyAdjustForImg;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.DropBoxLib;
import com.jp.shotdocs.libs.DropboxHelper;
import com.jp.shotdocs.libs.EvernoteLib;
import com.jp.shotdocs.libs.GoogleDriveHelper;
import com.jp.shotdocs.libs.GoogleDriveHelper.UploadGoogleDriveListener;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.presenter.ImagesSelectionView;
import com.jp.shotdocs.presenter.OnZipListener;
import com.jp.shotdocs.presenter.ZipPresenter;
import com.jp.shotdocs.utils.IUploadService;
import com.jp.shotdocs.utils.UploadService;
import com.jp.shotdocs.views.CustomDialogMultiSelectDelete;
import com.jp.shotdocs.views.CustomDialogMultiSelectExport;
import com.jp.shotdocs.views.CustomShareDataDialog;
import com.quaravan.showlog.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts as click listener for its buttons, as CustomMenu selection listener, as the Runnable of the
 * gallery-save thread, and as the ImagesSelectionView that ZipPresenter calls back through
 * openMail.
 */
public class ImagesSelectionAct extends FragmentActivity implements OnClickListener, OnMenuItemSelectedListener,
        Runnable, ImagesSelectionView {

    /**
     * Constants declaration
     **/
    public static final int EVERNOTE = 1;
    /**
     * EVERNOTE, DROPBOX and GOOGLEDRIVES (1, 2, 3) identify upload targets; the same numbers are
     * the showDialogType codes handled by uploadCompleted and the failure dialogs, and the value
     * stored in targetUpload.
     */
    public static final int DROPBOX = 2;
    public static final int GOOGLEDRIVES = 3;
    /**
     * Ids given to CustomMenuItem entries in loadMenuItems and matched in MenuItemSelectedEvent;
     * they only need to be distinct from each other, not from the target codes above.
     */
    public static final int MENU_ITEM_EVERNOTE = 1;
    public static final int MENU_ITEM_SEND_MAIL = 2;
    public static final int MENU_ITEM_SAVE_IN_GALLERY = 3;
    public static final int MENU_ITEM_CANCEL = 4;
    public static final int MENU_ITEM_DELETE = 5;
    public static final int MENU_ITEM_DELETE_CANCEL = 6;
    public static final int MENU_ITEM_UPLOAD_DROP_BOX = 7;
    public static final int MENU_ITEM_UPLOAD_GOOGLE_DRIVE = 8;
    public static final int MENU_ITEM_SEND_DA1 = 9;
    private final String CLASS = ImagesSelectionAct.class.getSimpleName();
    private static final String TAG = "ImagesSelectionAct";
    /**
     * end constants declaration
     **/
    private ImageGridAdapter mAdapter;
    /**
     * A ListView, not a grid: each list row holds three cells, built by ImageGridAdapter.
     */
    private ListView mGridView;
    /**
     * True between onResume and onPause; menus, the condition popup and the gallery success dialog
     * are only shown while it is true.
     */
    private boolean isAppRunning = true;
    private CustomMenu mExportMenu;
    private CustomMenu mDeleteMenu;
    /**
     * Localised label prefix; the selection counter text is always this prefix followed by
     * countSelected.
     */
    private String mTextSelection;
    private TextView mTextviewSelection;
    private DataSQLLib mDataSQLLib;
    private AppPreferencesLib mAppPreferencesLib;
    private SharedPreferences mPreferences;
    private LayoutInflater mInflater;
    /**
     * Upload progress dialog, built on the parent activity's context; shown by the title dialog
     * and the service status callback, dismissed by every upload result handler.
     */
    private ProgressDialog mDialogProgress;
    /**
     * Selected items captured at the moment a menu item is picked; mail preparation, the uploads
     * and the DA1 path all read this list later, so it must not be rebuilt while one of them is
     * running.
     */
    private ArrayList<MyItem> mlstItemsUpload;
    /**
     * Paths of mlstItemsUpload handed to ZipPresenter for the DA1 send.
     */
    private List<String> mlstItemsUploadPath;
    /**
     * Set when the UploadService connection is made and cleared on disconnect or onStop; doUpload
     * needs it non-null for Evernote and Dropbox.
     */
    private IUploadService mUploadSerive;
    private CustomDialogMultiSelectDelete mDialogDelete;
    private CustomDialogMultiSelectExport mDialogExport;
    private CustomShareDataDialog mConditionPopup;
    /**
     * Created per DA1 send; onDestroy asks it to delete its zip folder contents.
     */
    private ZipPresenter mZipPresenter;
    /**
     * Variables declaration
     **/
    private final String EMPTY_STRING = "";
    /**
     * Reused handle for the most recent error dialog; showDialogMessage replaces it with a new
     * Dialog on every call.
     */
    private Dialog mdialogNoSelect;
    /**
     * All items in display order; getView indexes it by row times three plus cell, so its order
     * must match the list given to the adapter.
     */
    private ArrayList<MyItem> mListItem = new ArrayList<MyItem>();
    /**
     * Number of items with mIsSelect true; kept in step by cell clicks, select all, unselect all,
     * delete and refreshGridView, and checked before delete and export.
     */
    private int countSelected = 0;
    /**
     * Set in onDestroy so late callbacks (the gallery handler, showDialogMessage, showInputTitle)
     * do not show dialogs on a destroyed activity.
     */
    private boolean isAppDetroy = false;
    /**
     * While true, onClick ignores every button; cleared by menu and dialog dismissals, menu
     * selections, onPause and the OK buttons of the message and title dialogs.
     */
    private boolean isShow = false;
    /**
     * Progress dialog shared by the gallery save and the mail preparation; the handlers below
     * dismiss it when the background thread finishes.
     */
    ProgressDialog pdProgress;
    /**
     * Prefix of the file names given to the adjusted copies prepared for mail.
     */
    private String SHOTDOCS = "SHOTDOCS_";
    /**
     * Paths of the adjusted copies written by the mail preparation thread; read only after the
     * "Ready to send" message arrives, so the thread has finished filling it.
     */
    private List<String> lstFileNameSent;
    /**
     * Runs on the main thread and receives the message posted by the mail preparation thread, then
     * builds one ACTION_SEND_MULTIPLE intent per mail-capable app carrying all prepared files.
     */
    Handler preapreImageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Only the exact marker string sent by prepareImageBeforeSending triggers the share;
            // other messages are ignored.
            if ("Ready to send".equals(msg.obj)) {
                pdProgress.dismiss();
                Intent share;
                boolean found = false;
                share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                // The same type is used for the query and for each targeted intent, so the apps
                // found are the ones that accept these intents.
                share.setType("plain/text");
                // gets the list of intents that can be loaded.
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                // An app counts as a mail app when either its package name or its activity class
                // name contains "mail", compared in lower case.
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    targetedShare.setType("plain/text");

                    // only mail apps get the attachments
                    if (info.activityInfo.packageName.toLowerCase().contains("mail")
                            || info.activityInfo.name.toLowerCase().contains("mail")) {

                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, "");

                        // Each prepared path becomes a file Uri; all of them go in EXTRA_STREAM of
                        // every targeted intent.
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (int i = 0; i < lstFileNameSent.size(); i++) {
                            String pathfile = lstFileNameSent.get(i);
                            File fileIn = new File(pathfile);
                            Uri u = Uri.fromFile(fileIn);
                            uris.add(u);
                        }
                        targetedShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        // Pinning the package makes each intent open only that app, so the chooser
                        // lists just the filtered mail apps.
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                        found = true;
                    }

                }
                // The first targeted intent becomes the chooser's base and the rest are added as
                // initial intents; with three mail apps, one is the base and two are extras.
                if (found) {
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                            "Select app to send");
                    // On API levels below 11 a static flag on MainAct is also set before the
                    // chooser opens.
                    if (Build.VERSION.SDK_INT < 11) {
                        MainAct.mSendMail = true;
                    }
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            targetedShareIntents.toArray(new Parcelable[0]));
                    // The chooser result is handled in onActivityResult under REQUEST_SEND_MAIL,
                    // which sets MainAct.mCanCLoseApp back to true.
                    startActivityForResult(chooserIntent, REQUEST_SEND_MAIL);
                } else {
                    // creates a way for multi SEND/Mail intents
                    targetedShareIntents.add(new Intent());
                    // With no mail app found the chooser wraps an empty Intent, so no files are
                    // attached.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                            "Select app to send");
                    startActivityForResult(chooserIntent, REQUEST_SEND_MAIL);
                }

            }
        }
    };
    /**
     * Receives the empty message sent at the end of run(), on the main thread, after the gallery
     * save finishes.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            pdProgress.dismiss();
            // The progress dialog is dismissed in any case, but the success dialog is skipped once
            // the activity is destroyed.
            if (!isAppDetroy) {
                Utility.showDialogMessage(ImagesSelectionAct.this, R.string.galery, R.string.save_success_in_gallery)
                        .show();
            }

        }
    };

    /**
     * Builds the views, the two menus and the item list, in that order; loadMenuItems needs both
     * CustomMenu objects to exist and the adapter must exist before updateData is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppPreferencesLib = new AppPreferencesLib(this);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        /** Setting Content view for Activity **/
        setContentView(R.layout.images_selection_view);
        // Width fills the window and height wraps the content.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A device check in Utility decides which of two ListView ids in the layout is used;
        // either way it is made visible and gets the adapter.
        if (!Utility.isDeviceSony()) {
            mGridView = (ListView) findViewById(R.id.gridImages);
        } else {
            mGridView = (ListView) findViewById(R.id.gridImagesOver);
        }
        mGridView.setVisibility(View.VISIBLE);
        mAdapter = new ImageGridAdapter();
        mGridView.setAdapter(mAdapter);

        mTextSelection = getString(R.string.Selection);
        // Textview display number of selected Image, click scrolls to top
        mTextviewSelection = (TextView) findViewById(R.id.textSelection);
        // The counter starts at zero because every item is created unselected.
        mTextviewSelection.setText(mTextSelection + 0 + EMPTY_STRING);
        mTextviewSelection.setOnClickListener(this);
        ((Button) findViewById(R.id.btnCondition)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnSelectAll)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnDelete)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnUnSelectAll)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnExport)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layoutSelectAll)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.layoutUnSelectAll)).setOnClickListener(this);
        mDataSQLLib = new DataSQLLib(this);
        // Both menus close on selection and show one item per line in either orientation.
        mExportMenu = new CustomMenu(this, this, getLayoutInflater());
        mExportMenu.setHideOnSelect(true);
        mExportMenu.setItemsPerLineInPortraitOrientation(1);
        mExportMenu.setItemsPerLineInLandscapeOrientation(1);

        mDeleteMenu = new CustomMenu(this, this, getLayoutInflater());
        mDeleteMenu.setHideOnSelect(true);
        mDeleteMenu.setItemsPerLineInPortraitOrientation(1);
        mDeleteMenu.setItemsPerLineInLandscapeOrientation(1);

        loadMenuItems();

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<String> lstFile = new ArrayList<String>();
        // Creates the data folder when needed; with no usable storage the list stays empty and
        // only a toast is shown.
        File folder = checkDataFolder(ConfigLib.SDCARD_FOLDER);
        if (folder != null) {
            List<String> mListFilename = new ArrayList<String>();

            // DataSQLLib fills the list with the stored display file names, which are then mapped
            // to their thumbnail names.
            mDataSQLLib.getListItemByColFileName(mListFilename);
            for (String s1 : mListFilename) {
                // get thumb file name
                String thumFileName = s1.replaceFirst("_display.JPGG", "_thump.JPGG");
                lstFile.add(thumFileName);
            }

            // Sorting then reversing gives descending string order of the full paths, so names
            // that sort later appear first.
            Collections.sort(lstFile);
            Collections.reverse(lstFile);
            for (String string : lstFile) {
                // mFileName and path both hold the thumbnail path; originalFileName is its bare
                // name, later matched by refreshGridView.
                MyItem item = new MyItem();
                item.mFileName = string;
                item.mIsSelect = false;
                item.path = string;
                File file = new File(string);
                Date date = new Date(file.lastModified());
                item.originalFileName = file.getName();
                // The title shows the thumbnail file's last-modified time; getView shows the title
                // stored in the database instead.
                item.mTitle = DateFormat.format("yy/MM/dd hh:mm", date).toString();
                mListItem.add(item);
            }

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.sdcard_not_avaiable), Toast.LENGTH_SHORT).show();
        }
        // The adapter receives the same list that built mListItem, so its row count matches the
        // items getView reads.
        mAdapter.updateData(lstFile);
        // The "no photo" text is only hidden here; the delete menu's dismiss listener shows it
        // again when the list becomes empty.
        if (lstFile.size() > 0) {
            findViewById(R.id.text_no_photo).setVisibility(View.INVISIBLE);
        }

        // Simple dialog with one OK button; showDialogMessage later replaces this field with its
        // own dialog.
        mdialogNoSelect = new Dialog(ImagesSelectionAct.this);
        mdialogNoSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mdialogNoSelect.setContentView(R.layout.dialog_no_select);

        mdialogNoSelect.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mdialogNoSelect.dismiss();

            }
        });

        mDialogExport = new CustomDialogMultiSelectExport(this);
        mDialogDelete = new CustomDialogMultiSelectDelete(this);

        // Built on the parent activity, so this activity must be hosted in one; it cannot be
        // cancelled by the user and is only closed by the upload result handlers.
        mDialogProgress = new ProgressDialog(this.getParent());
        mDialogProgress.setCancelable(false);
        mDialogProgress.setMessage(getString(R.string.uploading_file_tile));
    }

    /**
     * Check and create data folder
     *
     * @return the folder, or null if the storage is unavailable or the folder cannot be created
     */
    private File checkDataFolder(String path) {
        // Returns null when storage is unmounted or removed; other states go on to the folder
        // check.
        File data = null;
        String SDCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_UNMOUNTED.equals(SDCardState) || Environment.MEDIA_REMOVED.equals(SDCardState)) {
            return null;
        }

        data = new File(path);
        // An existing directory is returned as is; otherwise mkdirs must succeed. A plain file at
        // the path is not a directory and mkdirs fails on it, so null is returned.
        if ((!data.exists() || !data.isDirectory()) && !data.mkdirs()) {
            data = null;
        }

        return data;
    }

    /**
     * Shows a non-cancellable error dialog with a title and an HTML message from string resources;
     * only its OK button closes it, which also clears isShow and sets MainAct.mCanCLoseApp to
     * true.
     */
    private void showDialogMessage(int idTitle, int idMessage) {
        mdialogNoSelect = new Dialog(ImagesSelectionAct.this);
        mdialogNoSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mdialogNoSelect.setContentView(R.layout.dialog_error);
        TextView message = (TextView) mdialogNoSelect.findViewById(R.id.error_message);
        TextView title = (TextView) mdialogNoSelect.findViewById(R.id.error_title);
        mdialogNoSelect.setCancelable(false);

        title.setText(getString(idTitle));
        // The message resource is parsed as HTML, so markup in the string is rendered.
        message.setText(Html.fromHtml(getString(idMessage)));

        mdialogNoSelect.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                isShow = false;
                MainAct.mCanCLoseApp = true;
                mdialogNoSelect.dismiss();

            }
        });
        // Skipped after onDestroy so no dialog is attached to a destroyed window.
        if (!isAppDetroy) {
            mdialogNoSelect.show();
        }
    }

    /**
     * The lint suppression covers smoothScrollToPositionFromTop, which is only called behind the
     * API 11 check below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Every button is ignored while isShow is true, so a second tap cannot open another menu
        // or dialog.
        if (!isShow) {

            switch (v.getId()) {

                case R.id.btnDelete:
                    // With nothing selected an error dialog is shown; its OK button clears isShow
                    // again.
                    if (countSelected == 0) {
                        showDialogMessage(R.string.error, R.string.please_select);
                    } else {

                        // The delete menu toggles, and it is not opened while the export menu is
                        // up.
                        if (mDeleteMenu.isDialogShow()) {
                            mDeleteMenu.hide();

                        } else {
                            if (!mExportMenu.isDialogShow()) {
                                if (isAppRunning && !isShow) {
                                    mDeleteMenu.show();
                                }
                            }

                        }
                    }
                    // Set after the delete menu or error dialog is opened; the delete menu's
                    // dismiss listener or the dialog's OK button clears it.
                    isShow = true;
                    break;
                case R.id.layoutSelectAll:
                case R.id.btnSelectAll:
                    // The counter is set straight to the list size rather than counted; for 7
                    // items it reads 7.
                    countSelected = mListItem.size();
                    mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);
                    for (MyItem mitem : mListItem) {
                        mitem.mIsSelect = true;
                    }

                    // Redraws every row so the overlay and dimming follow the new flags.
                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.layoutUnSelectAll:
                case R.id.btnUnSelectAll:
                    // Counter and flags are reset together to keep countSelected equal to the
                    // number of flagged items.
                    countSelected = 0;
                    mTextviewSelection.setText(mTextSelection + 0 + EMPTY_STRING);
                    for (MyItem mitem : mListItem) {
                        mitem.mIsSelect = false;

                    }

                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.btnExport:
                    // The inner isShow test always passes here because onClick already required
                    // isShow to be false.
                    if (countSelected == 0) {
                        if (!isShow) {
                            showDialogMessage(R.string.error, R.string.please_select);
                        }

                    } else {
                        // doMenu toggles the export menu; isShow is still false at that point, so
                        // the menu can open.
                        doMenu();

                    }
                    // Blocks further buttons until the export menu or error dialog is dismissed.
                    isShow = true;
                    break;
                case R.id.textSelection:
                    // API 11 and up scroll the first row to the top edge; older versions use the
                    // plain smooth scroll.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        mGridView.smoothScrollToPositionFromTop(0, 0);
                    } else {
                        mGridView.smoothScrollToPosition(0);
                    }

                    break;
                case R.id.btnCondition:
                    // The close flag stays false until the condition popup is dismissed.
                    MainAct.mCanCLoseApp = false;
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The popup receives the screen density from the default display metrics.
                    mConditionPopup = new CustomShareDataDialog(this, metrics.density);

                    if (isAppRunning) {
                        mConditionPopup.show();
                    }
                    // Dismissing the popup restores the close flag and unlocks the buttons.
                    mConditionPopup.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            MainAct.mCanCLoseApp = true;
                            isShow = false;
                        }
                    });

                    // Set even when the popup was not shown because the activity was paused;
                    // onResume does not clear it, but onPause does.
                    isShow = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the activity as not running and unlocks the buttons, so a menu opened before pausing
     * does not block input after returning.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isAppRunning = false;
        isShow = false;
    }

    /**
     * Cleans up the zip folder, closes open dialogs and closes the database last, so no DataSQLLib
     * call may run after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mZipPresenter != null) {
            mZipPresenter.deleteFileInZipFolder();
        }
        isAppRunning = false;
        // Late callbacks check this flag and skip their dialogs.
        isAppDetroy = true;
        if (pdProgress != null && pdProgress.isShowing()) {
            pdProgress.dismiss();
        }

        if (mDialogExport != null) {
            mDialogExport.dismiss();
        }

        if (mDialogDelete != null) {
            mDialogDelete.dismiss();
        }

        if (mDialogTitle != null) {
            if (mDialogTitle.isShowing()) {
                mDialogTitle.dismiss();
            }
        }
        mDataSQLLib.close();

    }

    /**
     * Load menu items depending on the connected Evernote, Dropbox and Google accounts
     */
    private void loadMenuItems() {
        // Get list item from AppPreferenceLib class
        AppPreferencesLib appPreferencesLib = new AppPreferencesLib(getApplicationContext());
        // Builds the export and delete menus; it is private and called only from onCreate, so
        // upload entries depend on the account names present at creation time.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String nameEvernote = appPreferencesLib.getEvernoteUsername();
        // dropbox check
        String nameDropbox = DropboxHelper.getInstance(ImagesSelectionAct.this).getUserName();
        String nameGoogle = preferences.getString("email", null);

        ArrayList<CustomMenuItem> menuItemsExport = new ArrayList<CustomMenuItem>();
        ArrayList<CustomMenuItem> menuItemsDelete = new ArrayList<CustomMenuItem>();

        // Each upload entry appears only when its account name is non-null and non-empty: Evernote
        // from AppPreferencesLib, Dropbox from DropboxHelper, Google from the "email" preference.
        if (nameEvernote != null && !EMPTY_STRING.equals(nameEvernote)) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getString(R.string.upload_to_evernote));
            cmi.setId(MENU_ITEM_EVERNOTE);
            menuItemsExport.add(cmi);
        }
        // add item dropbox
        if (nameDropbox != null && !EMPTY_STRING.equals(nameDropbox)) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getString(R.string.upload_to_dropbox));
            cmi.setId(MENU_ITEM_UPLOAD_DROP_BOX);
            menuItemsExport.add(cmi);
        }
        if (nameGoogle != null && !EMPTY_STRING.equals(nameGoogle)) {
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getString(R.string.upload_to_googledrive));
            cmi.setId(MENU_ITEM_UPLOAD_GOOGLE_DRIVE);
            menuItemsExport.add(cmi);
        }

        // adding DA button
        {
            // The DA1 entry is always added, after any upload entries and before mail, gallery and
            // cancel; the order of adding is the order shown.
            CustomMenuItem cmi = new CustomMenuItem();
            cmi.setCaption(getString(R.string.send_da1));
            cmi.setId(MENU_ITEM_SEND_DA1);
            menuItemsExport.add(cmi);
        }

        // Mail, gallery save and cancel are always present, so the export menu has at least four
        // entries.
        CustomMenuItem cmi1 = new CustomMenuItem();
        cmi1.setCaption(getString(R.string.send_mail));
        cmi1.setId(MENU_ITEM_SEND_MAIL);
        menuItemsExport.add(cmi1);

        CustomMenuItem cmi2 = new CustomMenuItem();
        cmi2.setCaption(getString(R.string.save_in_gallery));
        cmi2.setId(MENU_ITEM_SAVE_IN_GALLERY);
        menuItemsExport.add(cmi2);

        CustomMenuItem cmi3 = new CustomMenuItem();
        cmi3.setCaption(getString(R.string.cancel));
        cmi3.setId(MENU_ITEM_CANCEL);
        menuItemsExport.add(cmi3);

        CustomMenuItem cmi4 = new CustomMenuItem();
        cmi4.setCaption(getString(R.string.delete_selected_document));
        cmi4.setId(MENU_ITEM_DELETE);
        menuItemsDelete.add(cmi4);

        CustomMenuItem cmi5 = new CustomMenuItem();
        cmi5.setCaption(getString(R.string.cancel));
        cmi5.setId(MENU_ITEM_DELETE_CANCEL);
        menuItemsDelete.add(cmi5);

        // Items are only replaced while the export menu is closed; a failure from setMenuItems is
        // shown in an alert with the exception message.
        if (!mExportMenu.isShowing()) {
            try {
                mExportMenu.setMenuItems(menuItemsExport);
                mDeleteMenu.setMenuItems(menuItemsDelete);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }

        // Closing the delete menu unlocks the buttons and shows the "no photo" text once every
        // item has been deleted.
        mDeleteMenu.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isShow = false;
                if (mListItem.size() == 0) {

                    findViewById(R.id.text_no_photo).setVisibility(View.VISIBLE);
                }

            }
        });

        // Closing the export menu unlocks the buttons.
        mExportMenu.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isShow = false;

            }
        });

    }

    /**
     * Toggle the export menu
     */
    private void doMenu() {
        // Toggles the export menu; it opens only when the delete menu is closed, the activity is
        // running and no other action is in progress.
        if (mExportMenu.isDialogShow()) {
            mExportMenu.hide();

        } else {

            if (!mDeleteMenu.isDialogShow()) {
                if (isAppRunning && !isShow) {
                    mExportMenu.show();
                }
            }

        }
    }

    /**
     * Returns true whenever the system reports an active network; no further connection state is
     * checked.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Captures the selected items, then dispatches on the menu id; each case except delete-cancel
     * clears isShow itself, and delete-cancel relies on the delete menu's dismiss listener.
     */
    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        mlstItemsUpload = new ArrayList<ImagesSelectionAct.MyItem>();
        mlstItemsUpload.clear();
        // getUploadItem returns a new list, so this replaces whatever list an earlier action was
        // using.
        mlstItemsUpload = getUploadItem();

        switch (selection.getId()) {
            case MENU_ITEM_EVERNOTE:
                isShow = false;

                // Cloud uploads accept at most 20 items (size below 21); 21 or more shows the
                // item-limit error.
                if (mlstItemsUpload.size() < 21) {

                    if (!isNetworkConnected()) {

                        showDialogMessage(R.string.title_evernote_error, R.string.fail_upload_evernote);

                    } else {
                        // checkQuotaUpload adds a warning for 6 to 20 items before the title
                        // dialog; for example 8 items go warning, then title, then upload.
                        checkQuotaUpload(EVERNOTE);

                    }
                } else {
                    showDialogMessage(R.string.title_evernote_error, R.string.error_up_item_limit);
                }

                break;
            case MENU_ITEM_SEND_MAIL:
                isShow = false;
                // Mail accepts at most 5 items (size below 6).
                if (mlstItemsUpload.size() < 6) {

                    if (!isNetworkConnected()) {
                        showDialogMessage(R.string.title_mail_error, R.string.fail_send_mail);
                    } else {
                        // The close flag is set back to true by onActivityResult once the mail
                        // chooser returns.
                        MainAct.mCanCLoseApp = false;
                        // get google account
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
                        Account[] accounts = AccountManager.get(this).getAccounts();
                        for (Account account : accounts) {
                            if (emailPattern.matcher(account.name).matches()) {
                                String possibleEmail = account.name;
                            }
                        }
                        // --- end get google account

                        String emailTo = EMPTY_STRING;
                        String subject = EMPTY_STRING;
                        String emailText = "Send Mail using ShotDocs App";
                        // Start to send email
                        email(emailTo, subject, emailText, mlstItemsUpload);
                    }
                } else {
                    showDialogMessage(R.string.title_mail_error, R.string.error_send_item_limit);
                }

                break;

            case MENU_ITEM_SAVE_IN_GALLERY:
                isShow = false;

                // The save folder is checked and created first; without it only a toast is shown.
                if (checkDataFolder(ConfigLib.SDCARD_FOLDER_SAVE) == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.sdcard_not_avaiable), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The shared progress dialog is created once and reused; run() is then
                    // executed on a new thread.
                    if (pdProgress == null) {
                        pdProgress = new ProgressDialog(this);
                        pdProgress.setMessage(getString(R.string.saving));
                        pdProgress.setCancelable(false);
                        pdProgress.setCanceledOnTouchOutside(false);
                        pdProgress.show();
                    } else {
                        pdProgress.setMessage(getString(R.string.saving));
                        pdProgress.show();
                    }
                    // run() walks mListItem, not mlstItemsUpload, so it saves whatever is flagged
                    // when the thread reaches each item.
                    Thread thread = new Thread(this);
                    thread.start();
                }
                // -- end check sdcard

                break;
            case MENU_ITEM_CANCEL:
                isShow = false;

                break;
            case MENU_ITEM_DELETE:
                isShow = false;
                // Delete Item
                ArrayList<String> mListPoisition = new ArrayList<String>();
                // Selected items have their files and database row removed; unselected thumbnail
                // paths are kept in order to rebuild the list.
                for (int i = 0; i < mListItem.size(); i++) {

                    if (mListItem.get(i).mIsSelect) {
                        mListItem.get(i).mIsSelect = false;
                        // Delete file in Sdcard
                        // This function included delete item in database
                        deleteFileInSdcard(mListItem.get(i).mFileName);
                    } else {
                        // For 5 items with the 2nd and 4th selected, the kept list holds the 1st,
                        // 3rd and 5th.
                        mListPoisition.add(mListItem.get(i).mFileName);

                    }
                }
                // The adapter and mListItem are rebuilt from the same kept list so row indexing
                // stays aligned.
                mAdapter.updateData(mListPoisition);
                // Update list item in mListItem
                updateListItem(mListPoisition);
                // All survivors are unselected, so the counter resets to zero.
                countSelected = 0;
                mTextviewSelection.setText(mTextSelection + 0 + EMPTY_STRING);

                break;
            // No action; isShow is cleared by the delete menu's dismiss listener.
            case MENU_ITEM_DELETE_CANCEL:
                break;
            case MENU_ITEM_UPLOAD_DROP_BOX:
                isShow = false;
                // Same 20-item limit and network check as Evernote, with Dropbox error strings.
                if (mlstItemsUpload.size() < 21) {

                    if (!isNetworkConnected()) {

                        showDialogMessage(R.string.title_dropbox_error, R.string.fail_upload_dropbox);

                    } else {
                        checkQuotaUpload(DROPBOX);

                    }
                } else {
                    showDialogMessage(R.string.title_dropbox_error, R.string.error_up_item_limit);
                }

                break;
            case MENU_ITEM_UPLOAD_GOOGLE_DRIVE:
                isShow = false;

                // Same 20-item limit and network check, with Google Drive error strings.
                if (mlstItemsUpload.size() < 21) {

                    if (!isNetworkConnected()) {

                        showDialogMessage(R.string.title_googledrive_error, R.string.fail_upload_googledrive);

                    } else {
                        checkQuotaUpload(GOOGLEDRIVES);

                    }
                } else {
                    showDialogMessage(R.string.title_googledrive_error, R.string.error_up_item_limit);
                }

                break;
            case MENU_ITEM_SEND_DA1:
                isShow = false;
                // No item-count limit is applied here; a size limit, if any, is reported by
                // ZipPresenter through onLimitSizeError.
                doUploadDA1();
                break;
            default:
                break;
        }

    }

    /**
     * Checks the network, collects the selected paths and hands them to a new ZipPresenter, which
     * has this activity as its view; the send continues in openMail.
     */
    private void doUploadDA1() {
        if (!isNetworkConnected()) {
            showDialogMessage(R.string.title_mail_error, R.string.fail_send_mail);
        } else {
            mlstItemsUploadPath = new ArrayList<>();
            for (MyItem item : mlstItemsUpload) {
                mlstItemsUploadPath.add(item.getPath());
            }
            // The listener shows the size-limit error dialog when the presenter reports one.
            mZipPresenter = new ZipPresenter(ImagesSelectionAct.this, ImagesSelectionAct.this, new OnZipListener() {
                @Override
                public void onLimitSizeError() {
                    showDialogMessage(R.string.limit_error_title, R.string.limit_error_content);
                }
            });
            // The close flag is set back to true before the zip step starts.
            MainAct.mCanCLoseApp = true;
            if (mZipPresenter != null) {
                // The presenter is given the database so it can read item data for the selected
                // paths.
                mZipPresenter.prepareImageBeforeZipAndSending(mDataSQLLib, mlstItemsUploadPath);
            }
        }
    }

    /**
     * Save to Gallery
     *
     * @param fileName
     */
    private void saveToGalery(String fileName) {
        // Copies one item's full-size image into the save folder under a name from
        // ViewModeAct.getCurrDate(); nothing is written when storage is unmounted or removed.
        String SDCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_UNMOUNTED.equals(SDCardState) || Environment.MEDIA_REMOVED.equals(SDCardState)) {
            return;
        } else {
            File folder = checkDataFolder(ConfigLib.SDCARD_FOLDER_SAVE);
            if (folder != null) {
                if (!folder.exists()) {
                    folder.mkdir();
                }

                // The passed name must be a thumbnail path; its suffix is swapped for the
                // full-size file of the same item.
                String fileFull = fileName.replaceFirst("_thump.JPGG", "_full.JPGG");
                // Save Image
                String path = ConfigLib.SDCARD_FOLDER_SAVE + ViewModeAct.getCurrDate();
                File file = new File(path + ".JPG");
                try {
                    OutputStream outStream = new FileOutputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeFile(fileFull);
                    // The decoded bitmap is written in PNG format to the ".JPG" file; any
                    // exception during decode or write is swallowed and leaves no result.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, outStream);
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sdcard_not_avaiable), Toast.LENGTH_SHORT)
                        .show();
            }
        }

    }

    /**
     * Prepare image to send mail
     */
    private List<String> prepareImageBeforeSending() {
        // Prepare Image before send mail
        pdProgress = new ProgressDialog(ImagesSelectionAct.this);
        // Shows a progress dialog, then on a background thread writes an adjusted copy of each
        // item in mlstItemsUpload and posts "Ready to send" to preapreImageHandler; it always
        // returns null, and the result arrives through that handler.
        pdProgress.setMessage(getString(R.string.loading));
        pdProgress.setCancelable(false);
        pdProgress.setCanceledOnTouchOutside(false);
        pdProgress.show();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop counter starts at 0 and is incremented before use, so the first file is
                // offset by one second.
                int i = 0;
                Calendar cal = Calendar.getInstance();
                // A fresh list is assigned before the loop, so the handler only sees files from
                // this run.
                lstFileNameSent = new ArrayList<String>();
                for (MyItem item : mlstItemsUpload) {

                    i++;
                    // Apply the changes on Display Image
                    String pathFileDisplay = item.getPath().replaceFirst("_thump.JPGG", "_display.JPGG");
                    ApplyAdjustForImg inst = new ApplyAdjustForImg(pathFileDisplay, ImagesSelectionAct.this,
                            mDataSQLLib);
                    // Each file name is built from the same base time plus i seconds, so names
                    // differ per item; three items picked at 10:00:00 are stamped 10:00:01,
                    // 10:00:02 and 10:00:03.
                    java.util.Date current = cal.getTime();
                    current.setSeconds(current.getSeconds() + i);
                    String SUB_TITLE = Utility.formatUploadFileName(current);
                    // The file name is the SHOTDOCS prefix, the formatted time and ".JPG".
                    String fileNameCopy = SHOTDOCS + SUB_TITLE + ".JPG";
                    Bitmap outputImg = inst.AdjustImg();

                    // Utility.saveImage writes the adjusted bitmap and returns the path that is
                    // later attached to the mail.
                    String pathFileUpload = Utility.saveImage(outputImg, fileNameCopy);
                    lstFileNameSent.add(pathFileUpload);
                }
                // Posting to the handler moves the share step back onto the main thread.
                Message message = new Message();
                message.obj = "Ready to send";
                preapreImageHandler.sendMessage(message);
            }
        });

        thread.start();
        // Always null; callers must not use the return value.
        return null;
    }

    // Method to send Mail
    private void email(String emailTo, String subject, String emailText, ArrayList<MyItem> lstItemsUpload) {
        // Sends mail only when some app handles ACTION_SEND_MULTIPLE for this type; the recipient,
        // subject and text parameters are not placed in any intent here.
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share;

        share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        share.setType("plain/text");
        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        Calendar cal = Calendar.getInstance();
        // With a handler present, the hidden sent folder is prepared and the adjusted copies are
        // built asynchronously.
        if (!resInfo.isEmpty()) {
            // Prepare Folder before send mail
            File dirRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/");
            // mkdir creates one level, so the root folder is made before its .Sent child.
            if (!dirRoot.exists()) {
                dirRoot.mkdir();
            }
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/.Sent/");
            if (!dir.exists()) {
                dir.mkdir();
            }

            // Control continues in preapreImageHandler once the copies exist.
            prepareImageBeforeSending();
        } else {
            // creates a way for mail intents
            targetedShareIntents.add(new Intent());
            // With no handler at all, a chooser around an empty Intent is opened under
            // REQUEST_SEND_MAIL.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                    "Select app to send");
            startActivityForResult(chooserIntent, REQUEST_SEND_MAIL);
        }
    }

    // get list upload
    private ArrayList<MyItem> getUploadItem() {
        // Returns a new list holding the items of mListItem whose mIsSelect is true, in display
        // order; it is empty, never null, when nothing is selected.
        ArrayList<MyItem> lstItemsUpload = new ArrayList<MyItem>();
        if (mListItem != null && mListItem.size() > 0) {
            for (MyItem item : mListItem) {
                if (item.mIsSelect) {
                    lstItemsUpload.add(item);
                }
            }
        }

        return lstItemsUpload;

    }

    // Method to update mListItem
    private void updateListItem(ArrayList<String> lstFile) {
        // Rebuilds mListItem from thumbnail paths, every item unselected, with the title from each
        // file's last-modified time.
        mListItem.clear();
        for (String string : lstFile) {
            MyItem item = new MyItem();
            item.mFileName = string;
            item.mIsSelect = false;
            item.path = string;
            File file = new File(string);
            Date date = new Date(file.lastModified());
            item.mTitle = DateFormat.format("yy/MM/dd hh:mm", date).toString();
            item.originalFileName = file.getName();
            mListItem.add(item);
        }

    }

    // Method to delete file in Sdcard
    private void deleteFileInSdcard(String fileName) {
        // Takes a thumbnail path; the regex in replaceFirst is applied to the whole path, so with
        // "/d/a_thump.JPGG" the display file is "/d/a_display.JPGG", the row key "a_display.JPGG"
        // and the full file "/d/a_full.JPGG".
        String fileThumb = fileName;
        // Each item has three files, thumbnail, display and full size, that differ only in suffix.
        // The database row is keyed by the bare display file name.
        String fileDisplay = fileThumb.replaceFirst("_thump.JPGG", "_display.JPGG");
        // The database row is removed before the files; a missing file makes its delete call
        // return false without any error.
        mDataSQLLib.deleteRow(new File(fileDisplay).getName());
        String fileFull = fileThumb.replaceFirst("_thump.JPGG", "_full.JPGG");

        File file = new File(fileThumb);
        file.delete();
        File displayFile = new File(fileDisplay);
        displayFile.delete();
        File fullFile = new File(fileFull);
        fullFile.delete();
    }

    // get list Item name for create compare
    public List<String> getListItemName() {
        // Returns the bare file names of all items in display order.
        List<String> lstFileName = new ArrayList<String>();
        for (MyItem item : mListItem) {
            File file = new File(item.path);
            lstFileName.add(file.getName());
        }
        return lstFileName;
    }

    /**
     * Sets selection from a name list: items whose originalFileName is listed get isSent, all
     * others get its opposite. With isSent true and the list {a}, only a is selected; with false,
     * everything except a is selected. The counter is recounted from the flags.
     */
    public void refreshGridView(List<String> lstFileName, boolean isSent) {
        countSelected = 0;
        for (MyItem mitem : mListItem) {
            boolean result = lstFileName.contains(mitem.originalFileName);
            // set background for checked resource
            if (result) {
                mitem.mIsSelect = isSent;
            } else {
                mitem.mIsSelect = !isSent;
            }
            if (mitem.mIsSelect) {
                countSelected += 1;
            }
        }
        mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only re-enables showing menus and dialogs; isShow was already cleared in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isAppRunning = true;

    }

    /**
     * Shows the gallery success dialog only while the activity is running.
     */
    private void showDialogSaveSuccess() {
        if (isAppRunning) {
            Utility.showDialogMessage(this, R.string.galery, R.string.save_success_in_gallery).show();
        }
    }

    /**
     * Runs on the thread started by the gallery menu item; it saves each flagged item after
     * applying its stored adjustments, then signals the main-thread handler.
     */
    @Override
    public void run() {
        for (int i = 0; i < mListItem.size(); i++) {

            // The display image, not the thumbnail, is adjusted and saved.
            if (mListItem.get(i).mIsSelect) {
                // Save Image
                String fileDisplay = mListItem.get(i).mFileName.replaceFirst("_thump.JPGG", "_display.JPGG");
                // Change the setting in Display image
                ApplyAdjustForImg mApplyAdjustForImg = new ApplyAdjustForImg(fileDisplay, getApplicationContext(),
                        mDataSQLLib);
                // save to galery
                Utility.saveToGalery(mApplyAdjustForImg.AdjustImg(), this,
                        getString(R.string.sdcard_not_avaiable));
            }
        }
        // The empty message lets the handler dismiss the progress dialog and show success on the
        // main thread.
        handler.sendEmptyMessage(0);

    }

    /**
     * Binds UploadService through the parent activity, so this activity must be hosted in one;
     * onStop unbinds it in the same way.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent mIntent = new Intent(this, UploadService.class);
        getParent().bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * A title dialog still open when stopping is dismissed and the activity is finished.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mDialogTitle != null) {
            if (mDialogTitle.isShowing()) {
                MainAct.mCanCLoseApp = true;
                mDialogTitle.dismiss();
                finish();
            }
        }
        // The callback is unregistered from the service before the connection is unbound.
        if (mUploadSerive != null) {
            onServiceUnbound(mUploadSerive);
            mUploadSerive = null;
        }
        // Unbinds on every stop, matching the bind done in every onStart.
        getParent().unbindService(mServiceConnection);
    }

    /**
     * Casts the binder to IUploadService and registers mServiceCallback, so upload results reach
     * this activity only while bound.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mUploadSerive = (IUploadService) service;
            onServiceBound(mUploadSerive);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUploadSerive = null;
            // Passing null skips the unbind call on the service.
            onServiceUnbound(null);

        }
    };
    /**
     * Upload service callback; every success and error path also clears the temporary upload files
     * with Utility.removeFileUpload.
     */
    private final IUploadService.Callback mServiceCallback = new IUploadService.Callback() {

        @Override
        public void onCheckStatus(boolean isLoading) {
            // When the service reports a running upload, the progress dialog is shown again.
            if (isLoading) {
                mDialogProgress.show();
            }
        }

        @Override
        public void onSuccess(int type) {
            // The type is the showDialogType code 1, 2 or 3 that picks the success message.
            uploadCompleted(type);
            // delete file temp in sdcard
            Utility.removeFileUpload();
        }

        @Override
        public void onError(int showDialogType) {
            showDialogUpdateFail(showDialogType);
            // delete file temp in sdcard
            Utility.removeFileUpload();

        }

        @Override
        public void onErrorLimitStorage(int showDialogType) {
            showDialogStorageReachLimits(showDialogType);
            // Storage-limit errors use their own dialog texts per target.
            Utility.removeFileUpload();
        }

        @Override
        public void onError(int showDialogType, int statusCode) {
            showDialogUpdateFail(showDialogType, statusCode);
            // delete file temp in sdcard
            Utility.removeFileUpload();
        }
    };

    /**
     * Registers the callback with the service.
     */
    protected void onServiceBound(IUploadService service) {
        service.bind(mServiceCallback);
    }

    /**
     * Unregisters the callback; null is accepted and does nothing.
     */
    protected void onServiceUnbound(IUploadService service) {
        if (service != null) {
            service.unbind(mServiceCallback);
        }
    }

    /**
     * Removes the evernote folder and then its parent under external storage; File.delete removes
     * a directory only when it is empty, so either step may leave the folder in place.
     */
    private void deleteEvernoteFolder() {
        File dirEvernote = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotdocs/evernote/");
        if (dirEvernote.exists()) {
            dirEvernote.delete();
            File dirEvernotRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotdocs/");
            dirEvernotRoot.delete();
        }
    }

    /**
     * The variant with a status code shows the "folder does not exist" text for Dropbox; the
     * status code itself is not used.
     */
    public void showDialogUpdateFail(int showDialogType, int statusCode) {
        mDialogProgress.dismiss();
        deleteEvernoteFolder();
        setTargetUpload(0);
        // Codes other than 1, 2 and 3 show no dialog, but progress is still dismissed and the
        // target reset to 0.
        if (showDialogType == 1) {
            showDialogMessage(R.string.title_evernote_error, R.string.fail_upload_evernote);
        } else if (showDialogType == 2) {
            showDialogMessage(R.string.title_dropbox_error, R.string.fail_folder_not_exist_dropbox);
        } else if (showDialogType == 3) {
            showDialogMessage(R.string.title_googledrive_error, R.string.fail_upload_googledrive);
        }
    }

    /**
     * Refreshes the grid so new service icons appear, clears the target and shows the success
     * message for the given code.
     */
    public void uploadCompleted(int showDialogType) {
        mDialogProgress.dismiss();
        mAdapter.notifyDataSetChanged();
        deleteEvernoteFolder();
        setTargetUpload(0);
        if (showDialogType == 1) {
            showDialogMessage(R.string.title_evernote_error, R.string.upload_evernote_success);
        } else if (showDialogType == 2) {
            showDialogMessage(R.string.title_dropbox_error, R.string.upload_dropbox_success);
        } else if (showDialogType == 3) {
            showDialogMessage(R.string.title_googledrive_error, R.string.upload_google_drive_success);
        }

    }

    // Method to show dialog when the storage of cloud reach limit
    public void showDialogStorageReachLimits(int showDialogType) {
        // Same cleanup as the other result handlers, with storage-limit messages.
        mDialogProgress.dismiss();
        deleteEvernoteFolder();
        setTargetUpload(0);
        if (showDialogType == 1) {
            showDialogMessage(R.string.title_evernote_error, R.string.fail_storage_reach_evernote);
        } else if (showDialogType == 2) {
            showDialogMessage(R.string.title_dropbox_error, R.string.fail_storage_reach_dropbox);
        } else if (showDialogType == 3) {
            showDialogMessage(R.string.title_googledrive_error, R.string.fail_storage_reach_googledrive);
        }

    }

    /**
     * Same cleanup, with the plain upload-failure messages.
     */
    public void showDialogUpdateFail(int showDialogType) {
        mDialogProgress.dismiss();
        deleteEvernoteFolder();
        setTargetUpload(0);
        if (showDialogType == 1) {
            showDialogMessage(R.string.title_evernote_error, R.string.fail_upload_evernote);
        } else if (showDialogType == 2) {
            showDialogMessage(R.string.title_dropbox_error, R.string.fail_upload_dropbox);
        } else if (showDialogType == 3) {
            showDialogMessage(R.string.title_googledrive_error, R.string.fail_upload_googledrive);
        }

    }

    /**
     * Caches the views of the three cells of one row so a recycled row view skips the lookups;
     * attached with setTag in getView.
     */
    class Holder {
        View view1, view2, view3;
        ImageView mImage1;
        ImageView mImage2;
        ImageView mImage3;
        TextView mTvTitle1;
        TextView mTvTitle2;
        TextView mTvTitle3;
        ImageView mThumb1;
        ImageView mThumb2;
        ImageView mThumb3;
        ImageView icon_evernote1;

        // icon dropbox
        ImageView icon_dropbox1;
        ImageView icon_google1;
        ImageView icon_evernote2;
        ImageView icon_dropbox2;
        ImageView icon_google2;
        ImageView icon_evernote3;
        ImageView icon_dropbox3;
        ImageView icon_google3;
        boolean isSelect1;
        boolean isSelect2;
        boolean isSelect3;
        ImageView icon_da1, icon_da2, icon_da3;

    }

    /**
     * Lays mListItem out as rows of three cells; mListFile is only used for the row count, while
     * the cells read mListItem directly.
     */
    class ImageGridAdapter extends BaseAdapter {
        private List<String> mListFile = new ArrayList<String>();
        /**
         * Setting column index for column in database for check condition for upload
         */
        private int INDEX_DROPBOX = 3;
        private int INDEX_EVERNOTE = 4;
        private int INDEX_GOOGLE_DRIVE = 5;
        /**
         * Position of the DA1 column in the row list returned by getItemByKey, next to the
         * Dropbox, Evernote and Google Drive positions above.
         */
        private int INDEX_DA1=8;

        /**
         * Replaces the list used for counting rows and redraws.
         */
        public void updateData(List<String> data) {
            mListFile = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int size = mListFile.size();
            if (size > 3) {
                // Rounds up to whole rows: 7 files give (7 + 2) / 3 = 3 rows, 8 give (8 + 1) / 3 =
                // 3, 9 give 3. Three or fewer files, including none, give one row whose empty
                // cells are hidden.
                return size % 3 == 0 ? size / 3 : size % 3 == 1 ? (size + 2) / 3 : (size + 1) / 3;
            } else {
                return 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return mListFile.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row view looks up each cell by its container id (left, mid, right) and the
            // child views inside it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.image_item_multi_select, null);
                holder = new Holder();
                holder.view1 = convertView.findViewById(R.id.left);
                holder.mImage1 = (ImageView) convertView.findViewById(R.id.imgItem);
                holder.mTvTitle1 = (TextView) convertView.findViewById(R.id.tvImgTitle);
                holder.mThumb1 = (ImageView) convertView.findViewById(R.id.imgThumb);
                holder.icon_evernote1 = (ImageView) convertView.findViewById(R.id.icon_evernote);
                // icon dropbox
                holder.icon_dropbox1 = (ImageView) convertView.findViewById(R.id.icon_dropbox);
                holder.icon_google1 = (ImageView) convertView.findViewById(R.id.icon_google);

                holder.icon_da1=(ImageView) convertView.findViewById(R.id.icon_da1);
                holder.view2 = convertView.findViewById(R.id.mid);
                holder.mImage2 = (ImageView) holder.view2.findViewById(R.id.imgItem);
                holder.mTvTitle2 = (TextView) holder.view2.findViewById(R.id.tvImgTitle);
                holder.mThumb2 = (ImageView) holder.view2.findViewById(R.id.imgThumb);
                holder.icon_evernote2 = (ImageView) holder.view2.findViewById(R.id.icon_evernote);
                // icon dropbox
                holder.icon_dropbox2 = (ImageView) holder.view2.findViewById(R.id.icon_dropbox);
                holder.icon_google2 = (ImageView) holder.view2.findViewById(R.id.icon_google);
                holder.icon_da2=(ImageView) holder.view2.findViewById(R.id.icon_da1);

                holder.view3 = convertView.findViewById(R.id.right);
                holder.mImage3 = (ImageView) holder.view3.findViewById(R.id.imgItem);
                holder.mTvTitle3 = (TextView) holder.view3.findViewById(R.id.tvImgTitle);
                holder.mThumb3 = (ImageView) holder.view3.findViewById(R.id.imgThumb);
                holder.icon_evernote3 = (ImageView) holder.view3.findViewById(R.id.icon_evernote);
                // icon dropbox
                holder.icon_dropbox3 = (ImageView) holder.view3.findViewById(R.id.icon_dropbox);

                holder.icon_google3 = (ImageView) holder.view3.findViewById(R.id.icon_google);

                holder.icon_da3 = (ImageView) holder.view3.findViewById(R.id.icon_da1);


                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Row 2 shows items 6, 7 and 8; a missing item leaves its cell null and hidden.
            int p1 = position * 3;
            int p2 = (position * 3) + 1;
            int p3 = (position * 3) + 2;
            MyItem item1 = null, item2 = null, item3 = null;

            if (mListItem.size() > p1) {
                item1 = mListItem.get(p1);
            }

            if (mListItem.size() > p2) {
                item2 = mListItem.get(p2);
            }
            if (mListItem.size() > p3) {
                item3 = mListItem.get(p3);
            }

            if (item1 != null) {
                holder.mImage1.setVisibility(View.VISIBLE);
                holder.view1.setVisibility(View.VISIBLE);
                holder.view1.setEnabled(true);
                String sfile1 = item1.mFileName;
                File file1 = new File(sfile1);

                Date date = new Date(file1.lastModified());
                if (item1.mIsSelect) {
                    // A selected item is drawn at half opacity (128 of 255) with the check overlay
                    // shown.
                    holder.mImage1.setAlpha(128);
                    holder.mThumb1.setVisibility(View.VISIBLE);
                } else {
                    holder.mImage1.setAlpha(255);
                    holder.mThumb1.setVisibility(View.INVISIBLE);
                }
                // The click listener reads the item again by position, toggles its flag, adjusts
                // the counter and label by one and redraws.
                holder.view1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        MyItem item = mListItem.get(position * 3);
                        if (!item.mIsSelect) {
                            item.mIsSelect = true;
                            countSelected += 1;
                            // Update text selection
                            mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);
                        } else {
                            item.mIsSelect = false;
                            countSelected -= 1;
                            mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);

                        }
                        notifyDataSetChanged();
                    }
                });
                // get nameSaveinDB to upload
                String filename = file1.getName();
                // The database key is the display file name, derived from the thumbnail name.
                String nameSaveInDB = filename.replaceFirst("_thump", "_display");
                // show the icons of the services the item was uploaded to
                int id = mDataSQLLib.getEventId(nameSaveInDB);
                // A positive id means a row exists; each service icon is then shown only when its
                // column value is non-null.
                if (id > 0) {
                    ArrayList<String> listResult = mDataSQLLib.getItemByKey(id);
                    String valueDbox = listResult.get(INDEX_DROPBOX);
                    String valueEnote = listResult.get(INDEX_EVERNOTE);
                    String valueGdrive = listResult.get(INDEX_GOOGLE_DRIVE);
                    String valueDA=listResult.get(INDEX_DA1);

                    // hide all icons
                    holder.icon_google1.setVisibility(View.INVISIBLE);
                    holder.icon_dropbox1.setVisibility(View.INVISIBLE);
                    holder.icon_evernote1.setVisibility(View.INVISIBLE);
                    holder.icon_da1.setVisibility(View.INVISIBLE);

                    if (valueGdrive != null) {
                        holder.icon_google1.setVisibility(View.VISIBLE);
                    }
                    if (valueDbox != null) {
                        holder.icon_dropbox1.setVisibility(View.VISIBLE);
                    }
                    if (valueEnote != null) {
                        holder.icon_evernote1.setVisibility(View.VISIBLE);
                    }
                    if(valueDA!=null){
                        holder.icon_da1.setVisibility(View.VISIBLE);
                    }

                }

                // An out-of-memory error while decoding the thumbnail is swallowed, leaving the
                // image and title of this cell unchanged.
                try {
                    holder.mImage1.setImageBitmap(BitmapFactory.decodeFile(sfile1));
                    int key = mDataSQLLib.getEventId(nameSaveInDB);
                    ArrayList<String> listItem = mDataSQLLib.getItemByKey(key);
                    // Index 1 of the row is the title text shown under the cell.
                    String s = listItem.get(1);
                    holder.mTvTitle1.setText(s);

                } catch (OutOfMemoryError error) {
                }
            } else {
                // Hidden cells are also disabled so they cannot be clicked.
                holder.mImage1.setVisibility(View.INVISIBLE);
                holder.view1.setVisibility(View.INVISIBLE);
                holder.view1.setEnabled(false);
            }

            if (item2 != null) {
                holder.mImage2.setVisibility(View.VISIBLE);
                holder.view2.setVisibility(View.VISIBLE);
                holder.view2.setEnabled(true);
                String sfile2 = item2.mFileName;
                File file2 = new File(sfile2);

                Date date = new Date(file2.lastModified());
                // hold nameSaveInDb
                String filename = file2.getName();
                String nameSaveInDB = filename.replaceFirst("_thump", "_display");
                // show the icons of the services the item was uploaded to
                int id = mDataSQLLib.getEventId(nameSaveInDB);
                if (id > 0) {
                    ArrayList<String> listResult = mDataSQLLib.getItemByKey(id);
                    String valueDbox = listResult.get(INDEX_DROPBOX);
                    String valueEnote = listResult.get(INDEX_EVERNOTE);
                    String valueGdrive = listResult.get(INDEX_GOOGLE_DRIVE);
                    String valueDA=listResult.get(INDEX_DA1);

                    // hide all icons
                    holder.icon_google2.setVisibility(View.INVISIBLE);
                    holder.icon_dropbox2.setVisibility(View.INVISIBLE);
                    holder.icon_evernote2.setVisibility(View.INVISIBLE);
                    holder.icon_da2.setVisibility(View.INVISIBLE);

                    if (valueGdrive != null) {
                        holder.icon_google2.setVisibility(View.VISIBLE);
                    }
                    if (valueDbox != null) {
                        holder.icon_dropbox2.setVisibility(View.VISIBLE);
                    }
                    if (valueEnote != null) {
                        holder.icon_evernote2.setVisibility(View.VISIBLE);
                    }
                    if(valueDA!=null){
                        holder.icon_da2.setVisibility(View.VISIBLE);
                    }



                }

                // The second cell follows the same steps as the first: icons, bitmap, title from
                // index 1 of the row, selection look and click toggle.
                holder.mImage2.setImageBitmap(BitmapFactory.decodeFile(sfile2));
                int key = mDataSQLLib.getEventId(nameSaveInDB);
                ArrayList<String> listItem = mDataSQLLib.getItemByKey(key);
                String s = listItem.get(1);
                holder.mTvTitle2.setText(s);
                if (item2.mIsSelect) {
                    holder.mImage2.setAlpha(128);
                    holder.mThumb2.setVisibility(View.VISIBLE);
                } else {
                    holder.mImage2.setAlpha(255);
                    holder.mThumb2.setVisibility(View.INVISIBLE);
                }

                holder.view2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        MyItem item = mListItem.get(position * 3 + 1);

                        if (!item.mIsSelect) {

                            item.mIsSelect = true;
                            countSelected += 1;
                            mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);

                        } else {
                            item.mIsSelect = false;
                            countSelected -= 1;
                            mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);

                        }

                        notifyDataSetChanged();

                    }
                });

            } else {
                holder.mImage2.setVisibility(View.INVISIBLE);
                holder.view2.setVisibility(View.INVISIBLE);
                holder.view2.setEnabled(false);
            }

            // The third cell repeats the same steps for position times three plus two.
            if (item3 != null) {

                holder.mImage3.setVisibility(View.VISIBLE);
                holder.view3.setVisibility(View.VISIBLE);
                holder.view3.setEnabled(true);
                String sfile3 = item3.mFileName;

                File file3 = new File(sfile3);
                // get nameSaveInDB
                String filename = file3.getName();
                String nameSaveInDB = filename.replaceFirst("_thump", "_display");
                Date date = new Date(file3.lastModified());

                holder.mImage3.setImageBitmap(BitmapFactory.decodeFile(sfile3));
                int key = mDataSQLLib.getEventId(nameSaveInDB);
                ArrayList<String> listItem = mDataSQLLib.getItemByKey(key);
                String s = listItem.get(1);
                holder.mTvTitle3.setText(s);

                // show the icons of the services the item was uploaded to
                int id = mDataSQLLib.getEventId(nameSaveInDB);
                if (id > 0) {
                    ArrayList<String> listResult = mDataSQLLib.getItemByKey(id);
                    String valueDbox = listResult.get(INDEX_DROPBOX);
                    String valueEnote = listResult.get(INDEX_EVERNOTE);
                    String valueGdrive = listResult.get(INDEX_GOOGLE_DRIVE);
                    String valueDA=listResult.get(INDEX_DA1);

                    // hide all icons
                    holder.icon_google3.setVisibility(View.INVISIBLE);
                    holder.icon_dropbox3.setVisibility(View.INVISIBLE);
                    holder.icon_evernote3.setVisibility(View.INVISIBLE);
                    holder.icon_da3.setVisibility(View.INVISIBLE);
                    if (valueGdrive != null) {

                        holder.icon_google3.setVisibility(View.VISIBLE);
                    }
                    if (valueDbox != null) {

                        holder.icon_dropbox3.setVisibility(View.VISIBLE);
                    }
                    if (valueEnote != null) {
                        holder.icon_evernote3.setVisibility(View.VISIBLE);
                    }
                    if(valueDA!=null){
                        holder.icon_da3.setVisibility(View.VISIBLE);
                    }

                }

                holder.view3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        MyItem item = mListItem.get(position * 3 + 2);

                        if (!item.mIsSelect) {
                            item.mIsSelect = true;

                            countSelected += 1;
                            mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);

                        } else {
                            item.mIsSelect = false;
                            countSelected -= 1;
                            mTextviewSelection.setText(mTextSelection + countSelected + EMPTY_STRING);

                        }
                        notifyDataSetChanged();
                    }
                });

                if (item3.mIsSelect) {
                    holder.mImage3.setAlpha(128);
                    holder.mThumb3.setVisibility(View.VISIBLE);

                } else {
                    holder.mImage3.setAlpha(255);
                    holder.mThumb3.setVisibility(View.INVISIBLE);

                }
            } else {
                // An empty third cell is hidden and disabled like the other two.
                holder.view3.setVisibility(View.INVISIBLE);
                holder.mImage3.setVisibility(View.INVISIBLE);
                holder.view3.setEnabled(false);
            }

            return convertView;
        }
    }

    /**
     * One displayed document; mFileName and path both hold the thumbnail path, and
     * originalFileName its bare name.
     */
    public class MyItem {
        boolean mIsSelect;
        String mFileName;
        String path;
        // string for store date of Item
        String mTitle;
        // For upload evernote and dropbox
        String originalFileName;
        // pathFileUpload to compare
        String pathFileUpload;
        // upload state per service
        boolean upEvernote;
        boolean upDropbox;
        boolean upGoogledrive;
        boolean upDA1;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getmTitle() {
            return mTitle;
        }

        public void setmTitle(String mTitle) {
            this.mTitle = mTitle;
        }

        public String getOriginalFileName() {
            return originalFileName;
        }

        public void setOriginalFileName(String originalFileName) {
            this.originalFileName = originalFileName;
        }

        public String getPathFileUpload() {
            return pathFileUpload;
        }

        public void setPathFileUpload(String pathFileUpload) {
            this.pathFileUpload = pathFileUpload;
        }

    }

    /**
     * @return the targetUpload
     */
    public static int getTargetUpload() {
        // Target of the upload in progress, 0 when none; being static, it is shared by every
        // instance in the process.
        return targetUpload;
    }

    /**
     * @param targetUpload the targetUpload to set
     */
    public static void setTargetUpload(int targetUpload) {
        // Set by doUpload and reset to 0 by every result handler.
        ImagesSelectionAct.targetUpload = targetUpload;
    }

    /**
     * Upload title dialog; onStop and onDestroy close it when it is showing.
     */
    Dialog mDialogTitle;
    private final static int REQUEST_SEND_MAIL = 100;
    private final static int REQUEST_TITLE = 101;
    /**
     * 0 means no upload in progress.
     */
    private static int targetUpload = 0;

    /**
     * Asks for a title before uploading to the given target; an empty or whitespace-only title
     * shows an error, otherwise progress is shown and doUpload runs with that title.
     */
    private void showInputTitle(final int target) {
        mDialogTitle = new Dialog(this);
        mDialogTitle.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogTitle.setContentView(R.layout.dialog_title_upload);
        final EditText txtTitle = (EditText) mDialogTitle.findViewById(R.id.txtUploadTitle);
        // Places the cursor after any text already in the field.
        txtTitle.setSelection(txtTitle.getText().toString().length());
        mDialogTitle.setCancelable(false);
        txtTitle.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard to show once the field gains focus.
                    mDialogTitle.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        mDialogTitle.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                isShow = false;
                MainAct.mCanCLoseApp = true;
                InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(txtTitle.getApplicationWindowToken(), 0);
                mDialogTitle.dismiss();
                // The keyboard is hidden and the dialog dismissed before the text is read and
                // checked.
                String preFix = txtTitle.getText().toString();

                if (preFix == null || preFix.trim().length() == 0) {
                    showDialogMessage(R.string.error, R.string.error_title_empty);
                } else {
                    mDialogProgress.show();
                    // The title is passed as a prefix; doUpload appends "_" to it.
                    doUpload(target, preFix);
                }

            }
        });

        mDialogTitle.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                isShow = false;
                MainAct.mCanCLoseApp = true;
                mDialogTitle.dismiss();

            }
        });
        // Not shown once the activity is destroyed.
        if (!isAppDetroy) {
            mDialogTitle.show();
        }

    }

    /**
     * REQUEST_SEND_MAIL restores the close flag; DA1_REQUEST_CODE redraws the grid so DA1 icons
     * saved by openMail appear.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEND_MAIL) {
            MainAct.mCanCLoseApp = true;
        } else if (requestCode == DA1_REQUEST_CODE) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Evernote and Dropbox uploads go to the bound service, whose callback reports the result;
     * Google Drive runs through GoogleDriveHelper and its own listener. Each sets targetUpload
     * before starting.
     */
    private void doUpload(int target, String preFix) {
        if (target == EVERNOTE) {
            setTargetUpload(EVERNOTE);
            LogUtils.e(this, "EVERNOTE", "begin upload EVERNOTE");
            EvernoteLib evernoteLib = new EvernoteLib(this);
            evernoteLib.getSession();
            for (int j = 0; j < mlstItemsUpload.size(); j++) {
                MyItem item = mlstItemsUpload.get(j);
                LogUtils.d(this, "file=upload evernote=" + j + "=pathFileUpload=", item.pathFileUpload + "==="
                        + "path==" + item.path + "===mFileName====" + item.mFileName + "======" + item.mTitle);
            }
            // Requires mUploadSerive to be bound; items are uploaded with the title prefix and "_"
            // appended.
            mUploadSerive.uploadListItemEvernote(this, mDataSQLLib, evernoteLib, mlstItemsUpload,
                    preFix + "_");
        } else if (target == DROPBOX) {
            setTargetUpload(DROPBOX);
            Log.e("DROPBOX", "begin upload DROPBOX");
            DropBoxLib dropBoxLib = new DropBoxLib(this);
            mUploadSerive.uploadListItemDropBox(this, mDataSQLLib, dropBoxLib, mlstItemsUpload, preFix + "_");
        } else if (target == GOOGLEDRIVES) {
            // Only Google Drive skips the upload when no item is selected.
            if (mlstItemsUpload.size() > 0) {
                setTargetUpload(GOOGLEDRIVES);
                Log.e("GOOGLEDRIVES", "begin upload GOOGLEDRIVES");
                GoogleDriveHelper googleDriveHelper = new GoogleDriveHelper(this);
                googleDriveHelper.uploadListFileCallBack(mDataSQLLib, mlstItemsUpload,
                        preFix + "_", new UploadGoogleDriveListener() {
                            @Override
                            public void onFinish(int resultCode) {
                                mDialogProgress.dismiss();
                                // Result code 0 counts as success and uses the same completion
                                // path as the service uploads, with code 3.
                                if (resultCode == 0) {
                                    uploadCompleted(3);
                                } else {
                                    showDialogUpdateFail(3);
                                }
                            }
                        });
            }

        }
    }

    /**
     * Method to checking quota upload of item selection
     *
     * @param type upload target
     */
    private void checkQuotaUpload(final int type) {
        // More than 5 items shows a warning whose OK leads to the title dialog; 5 or fewer go
        // straight to the title dialog.
        if (mlstItemsUpload.size() > 5) {
            final Dialog mdialogNoSelect = new Dialog(ImagesSelectionAct.this);
            mdialogNoSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mdialogNoSelect.setContentView(R.layout.dialog_limit_warning);
            TextView message = (TextView) mdialogNoSelect.findViewById(R.id.error_message);
            TextView title = (TextView) mdialogNoSelect.findViewById(R.id.error_title);
            mdialogNoSelect.setCancelable(false);
            title.setText(getString(R.string.export_warning_title));
            message.setText(Html.fromHtml(getString(R.string.export_warning_message)));
            mdialogNoSelect.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    MainAct.mCanCLoseApp = false;
                    Intent intent = new Intent(ImagesSelectionAct.this, DialogInputTitleAct.class);
                    intent.putExtra(DialogInputTitleAct.TARGET_UPLOAD, type);
                    // The title dialog opens before the warning is dismissed.
                    showInputTitle(type);
                    mdialogNoSelect.dismiss();

                }
            });
            mdialogNoSelect.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mdialogNoSelect.dismiss();

                }
            });
            mdialogNoSelect.show();
        } else {
            // Blocks closing the app until the title dialog's OK or Cancel sets the flag back.
            MainAct.mCanCLoseApp = false;
            Intent intent = new Intent(ImagesSelectionAct.this, DialogInputTitleAct.class);
            intent.putExtra(DialogInputTitleAct.TARGET_UPLOAD, type);
            showInputTitle(type);
        }

    }

    /**
     * ImagesSelectionView callback used by ZipPresenter; asks for confirmation first, and only OK
     * records the DA1 files in the database and opens the mail chooser.
     */
    @Override
    public void openMail(List<Intent> targetedShareIntents, boolean found, final ArrayList<String> uploadItems) {

        showDALimitDialog(new IClickListener() {
            @Override
            public void onOkClicked() {
                if (mZipPresenter != null) {
                    // Recorded before the chooser opens, so the grid refresh in onActivityResult
                    // can show the DA1 icons.
                    mZipPresenter.saveDAFilesToDB(mDataSQLLib, uploadItems);
                }
                sendMail(targetedShareIntents, found);
            }

            @Override
            public void onDontShowClick() {

            }
        });

    }

    /**
     * Same chooser building as the mail handler, but under DA1_REQUEST_CODE; the list passed in
     * has its first element removed.
     */
    private void sendMail(List<Intent> targetedShareIntents, boolean found) {
        if (found) {
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                    "Select app to send");
            if (Build.VERSION.SDK_INT < 11) {
                MainAct.mSendMail = true;
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toArray(new Parcelable[0]));
            startActivityForResult(chooserIntent, DA1_REQUEST_CODE);
        } else {
            // creates a way for multi SEND/Mail intents
            targetedShareIntents.add(new Intent());
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
                    "Select app to send");
            startActivityForResult(chooserIntent, DA1_REQUEST_CODE);
        }
    }

    /**
     * Request code for the DA1 mail chooser, checked in onActivityResult.
     */
    private static final int DA1_REQUEST_CODE = 1111;

    /**
     * Shows a non-cancellable DA1 warning; OK and Cancel both dismiss it before calling the
     * listener, and a null listener is accepted.
     */
    private void showDALimitDialog(final IClickListener listener) {
        final Dialog mdialogNoSelect = new Dialog(ImagesSelectionAct.this);
        mdialogNoSelect.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mdialogNoSelect.setContentView(R.layout.dialog_da_warning);
        TextView message = (TextView) mdialogNoSelect.findViewById(R.id.error_message);
        TextView title = (TextView) mdialogNoSelect.findViewById(R.id.error_title);
        mdialogNoSelect.setCancelable(false);
        title.setText(getString(R.string.da1_title));
        message.setText(getString(R.string.da1_warning));
        mdialogNoSelect.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MainAct.mCanCLoseApp = false;
                mdialogNoSelect.dismiss();
                if (listener != null) {
                    listener.onOkClicked();
                }
            }
        });

        final Button cancelBtn = (Button) mdialogNoSelect.findViewById(R.id.btnCancel);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mdialogNoSelect.dismiss();
                if (listener != null) {
                    listener.onDontShowClick();
                }
            }
        });
        // The cancel button text is set from code, overriding the layout's text.
        cancelBtn.setText(getString(R.string.cancel));

        mdialogNoSelect.show();
    }

    /**
     * Results of the DA1 warning dialog: confirmed or cancelled.
     */
    private interface IClickListener {
        void onOkClicked();

        void onDontShowClick();
    }

}
