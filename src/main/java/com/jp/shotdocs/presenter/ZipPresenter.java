/*
 * Turns selected images into a zip built with ZIP_PASSWORD and hands mail share intents to the
 * view. prepareImageBeforeZipAndSending shows a progress dialog, then starts a worker thread. The
 * worker adjusts and saves each image as a temporary JPG, zips them, deletes the JPGs and posts
 * one token message to zipFileHandler. The handler runs on the thread that built the presenter and
 * dismisses the dialog. It then builds mail-only share intents for openMail, calls
 * onLimitSizeError, or shows a failure toast. saveDAFilesToDB separately records the items in the
 * database on its own thread.
 */
package com.jp.shotdocs.presenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jp.shotdocs.R;
import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.ApplyAdjustForImg;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.Utility;
import com.jp.shotdocs.utils.ZipUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ZipPresenter {
    private ImagesSelectionView mImageSelectionView;
    private Context mContext;
    private OnZipListener mZipListener;
    /**
     * Tokens the worker puts in Message.obj; the handler compares them with equals.
     */
    public static final String EXCEED_SIZE_LIMIT = "exceed_size_limit";
    public static final String READY_TO_ZIP = "ready_to_zip";
    public static final String ZIP_FAILED = "zip_failed";
    private ProgressDialog pdProgress;
    /**
     * Written by the worker before READY_TO_ZIP is posted, then read by the handler to attach the
     * archive.
     */
    private String zipPath = "";
    public static final String ZIP_FILE_NAME_FORMAT = "ddMMyyyyHHmmssSSS";
    public static final String ZIP_FOLDER_NAME_FORMAT = "yyMMdd_HHmmss";
    public static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";
    /**
     * Running total of Utility.getFilSize over the images saved in the current call.
     */
    private long mFilesSize = 0;
    public static final String READY_TO_WRITE_DB = "ready_to_db";
    /**
     * Bundle key that carries the caller's item list back to the handler for openMail.
     */
    private final String UPLOAD_ITEMS_KEY = "upload_items";

    public ZipPresenter(Context ctx, ImagesSelectionView view, OnZipListener listener) {
        mImageSelectionView = view;
        mContext = ctx;
        mZipListener = listener;
    }

    /**
     * Bound to the looper of the thread that builds the presenter; the worker only posts
     * READY_TO_ZIP, EXCEED_SIZE_LIMIT or ZIP_FAILED here.
     */
    Handler zipFileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (READY_TO_ZIP.equals(msg.obj)) {
                if (pdProgress != null)
                    pdProgress.dismiss();
                // The bare query finds every activity that accepts an application/zip ACTION_SEND.
                // Each match whose package or class name contains "mail", in any case, gets its
                // own intent pinned to that package and carrying the zip's file Uri.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/zip");
                List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(intent, 0);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                boolean found = false;

                // keep only mail apps as share targets
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(Intent.ACTION_SEND);
                    targetedShare.setType("application/zip");
                    if (info.activityInfo.packageName.toLowerCase().contains("mail") || info.activityInfo.name.toLowerCase().contains("mail")) {
                        targetedShare.putExtra(Intent.EXTRA_SUBJECT, "");
                        Uri u = Uri.fromFile(new File(zipPath));
                        targetedShare.putExtra(Intent.EXTRA_STREAM, u);
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                        found = true;
                    }
                }

                // openMail is skipped when no view is set or the bundle has no items, even though
                // the dialog is already dismissed.
                if (mImageSelectionView != null) {
                    Bundle b = msg.getData();
                    if (b != null) {
                        ArrayList<String> uploaditems = b.getStringArrayList(UPLOAD_ITEMS_KEY);
                        if (uploaditems != null && uploaditems.size() > 0) {
                            mImageSelectionView.openMail(targetedShareIntents, found, uploaditems);

                        }
                    }
                }
            } else if (EXCEED_SIZE_LIMIT.equals(msg.obj)) {
                if (pdProgress != null)
                    pdProgress.dismiss();
                if (mZipListener != null)
                    mZipListener.onLimitSizeError();
            } else if (ZIP_FAILED.equals(msg.obj)) {
                if (pdProgress != null)
                    pdProgress.dismiss();
                Toast.makeText(mContext, R.string.fail_send_mail, Toast.LENGTH_SHORT).show();
            }
            // Returning false lets the Handler's own handleMessage run afterwards as well.
            return false;
        }
    });

    public List<String> prepareImageBeforeZipAndSending(final DataSQLLib dataSQLLib, final List<String> uploadItems) {
        // Returns null in every case, and the outcome arrives through zipFileHandler. An empty
        // list shows no dialog.
        if (uploadItems == null || uploadItems.size() == 0)
            return null;
        // Reset so the size check counts only this call's images.
        mFilesSize = 0;
        // Shown on the calling thread; each of the three outcome messages dismisses it.
        pdProgress = new ProgressDialog(mContext);

        pdProgress.setMessage(mContext.getString(R.string.loading));
        pdProgress.setCancelable(false);
        pdProgress.setCanceledOnTouchOutside(false);
        pdProgress.show();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                int i = 0;
                Calendar cal = Calendar.getInstance();

                final ArrayList<String> lstFileNameZip = new ArrayList<String>();

                for (String item : uploadItems) {
                    i++;
                    // Example: a/b_thump.JPGG becomes a/b_display.JPGG, and a path without that
                    // marker passes through unchanged.
                    String pathFileFull = item.replaceFirst("_thump.JPGG", "_display.JPGG");
                    ApplyAdjustForImg inst = new ApplyAdjustForImg(pathFileFull, mContext, dataSQLLib);

                    // offset by the index so each file name is unique
                    Date current = cal.getTime();
                    current.setTime(current.getTime() + i);

                    // If the base time ends in .500, items 1 and 2 get names ending in 501 and 502
                    // in the SSS part.
                    String SUB_TITLE = Utility.convertDateToString(current, ZIP_FILE_NAME_FORMAT);

                    String fileNameCopy = SUB_TITLE + ".JPG";
                    Bitmap outputImg = inst.AdjustImg();
                    String pathFileUpload = Utility.saveImageFileZipFolder(outputImg, fileNameCopy);
                    // A null or empty save path adds nothing to the size total, but the path is
                    // still added to the zip list below.
                    if (pathFileUpload != null && !pathFileUpload.isEmpty()) {
                        mFilesSize += Utility.getFilSize(pathFileUpload);
                    }

                    // The check runs after each image, so the worker stops at the first image that
                    // pushes the total past 1024 and never reaches the zip step.
                    if (mFilesSize > 1024L) {
                        Message message = new Message();
                        message.obj = ZipPresenter.EXCEED_SIZE_LIMIT;
                        zipFileHandler.sendMessage(message);
                        return;
                    }
                    lstFileNameZip.add(pathFileUpload);


                }

                // The zip_folder_name string is formatted with the current time as yyMMdd_HHmmss.
                // The result names the archive under ConfigLib.ZIP_PATH with a .sdn extension and
                // is also passed to ZipUtils.
                String filename = String.format(mContext.getString(R.string.zip_folder_name), Utility.convertDateToString(new Date(), ZIP_FOLDER_NAME_FORMAT));
                zipPath = ConfigLib.ZIP_PATH + filename + ".sdn";
                boolean zipped = ZipUtils.zipFile(zipPath, lstFileNameZip, ZIP_PASSWORD, filename);

                // The temporary JPGs are deleted whether or not zipping succeeded.
                for (String path : lstFileNameZip) {
                    File file = new File(path);
                    file.delete();
                }
                if (!zipped) {
                    zipFileHandler.sendMessage(zipFileHandler.obtainMessage(0, ZIP_FAILED));
                    return;
                }

                byte[] buffer = Utility.readFirstBytes(zipPath);
                Utility.writeFile(zipPath, buffer);

                Message message = new Message();
                message.obj = ZipPresenter.READY_TO_ZIP;
                Bundle b = new Bundle();
                // The cast requires the caller to pass an ArrayList; any other List type throws
                // ClassCastException on the worker, and then no message is posted.
                b.putStringArrayList(UPLOAD_ITEMS_KEY, (ArrayList<String>) uploadItems);
                message.setData(b);
                zipFileHandler.sendMessage(message);
            }
        });
        thread.start();
        return null;
    }

    public void deleteFileInZipFolder() {
        Utility.deleteFileInFolder(new File(ConfigLib.ZIP_PATH));
    }

    /**
     * Adds one event per item through dataSQLLib.addEvent on a worker thread, using the display
     * file's name. The Calendar is read once, so every row gets the same uploadDate in yy/MM/dd
     * HH:mm form, with two spaces. The method returns before any row is written and signals no
     * completion.
     */
    public void saveDAFilesToDB(final DataSQLLib dataSQLLib, final List<String> uploadItems) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Calendar cal = Calendar.getInstance();
                for (String s : uploadItems) {
                    String pathFileFull = s.replaceFirst("_thump.JPGG", "_display.JPGG");

                    final File fileContentDisplay = new File(pathFileFull);
                    SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd  HH:mm");
                    String uploadDate = df.format(cal.getTime());
                    dataSQLLib.addEvent(fileContentDisplay.getName(), 0.0F, 0, null, null, null, null, uploadDate, false);
                }
            }
        });

        thread.start();
    }
}
