/*
 * Static and instance helpers that save captured photos to external storage, recognise specific
 * handset models, format dates and build the app's modal dialogs. A captured bitmap enters through
 * saveBitmapToSdcard, which calls one of the two writer methods three times; each writer opens the
 * file stream and passes it to saveThump or saveDisplay for scaling, then flushes and closes it.
 * Gallery export either decodes a stored full-size file or takes a bitmap, writes a JPEG into
 * ConfigLib.SDCARD_FOLDER_SAVE, and registers it with MediaStore through addImageGallery. Several
 * storage methods first read Environment.getExternalStorageState and treat only the unmounted and
 * removed states as unavailable. The dialog builders return configured dialogs that are not yet
 * shown, and two of them persist the SHOW_UNSUPPORTED_DEVICES flag in the host Activity's
 * preferences.
 */
package com.jp.shotdocs.libs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jp.shotdocs.R;
import com.jp.shotdocs.ViewModeAct;
import com.jp.shotdocs.configs.ConfigLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

    private final static String TAG = "Utility";

    /**
     * Codec selectors for saveThump and saveDisplay; those methods test only for TYPE_PNG, so any
     * other int value, not just TYPE_JPG, produces JPEG output.
     */
    public static final int TYPE_JPG = 0;
    public static final int TYPE_PNG = 1;

    /**
     * isSupportedDevices matches Build.MODEL against these entries exactly and case-sensitively,
     * so a model string that differs only in letter case is not matched.
     */
    private static final String[] SUPPORTED_DEVICES_LIST = {
            "GT-I9100", "GT-I9100G", "GT-I9210", "GT-I9210T", //Samsung Galaxy SII
            "SHV-E110S", "E120S", "SGH-i727R", "GT-I9100M",
            "SGH-I757M", "SGH-T989D", "GT-I9108", "GT-I9100P", "SGH-T989",
            "SGH-I777", "SGH-I927", "SCH-R760",
            "GT-I9300", "GT-I9300T", // Samsung Galaxy SIII
            "SHV-E210K", "SHV-E210L", "SHV-E210S", "SHV-E210S", "SGH-T999", "SGH-T999v", "SGH-I747m", "SGH-I747", "SC-02C",
            "ISW11SC", "SHW-M250L", "SGH-N064", "SCH-R530", "SCH-I535", "SPH-L710",
            "GT-I9305", "GT-I9305T", "GT-I9308", // Samsung Galaxy SIII LTE
            "SO-03D", "SO-04D", "SC-06D","F-05D"
    };

    /**
     * isS2dDevices checks Build.MODEL against this list; every entry here also appears in
     * SUPPORTED_DEVICES_LIST.
     */
    private static final String[] S2_DEVICE = {// Samsung Galaxy SII
            "GT-I9100", "GT-I9100G", "GT-I9210", "GT-I9210T",
            "SHV-E110S", "E120S", "SGH-i727R", "GT-I9100M", "SGH-I757M",
            "SGH-T989D", "GT-I9108", "GT-I9100P", "SGH-T989", "SGH-I777",
            "SGH-I927", "SCH-R760"
    };

    /**
     * Edge length in pixels of the square thumbnails that saveThump produces.
     */
    private final static int THUMB_SIZE = 150;


    private static final String SO03D_DEVICES = "SO-03D";

    private static final String SO04D_DEVICES = "SO-04D";

    private static final String F_05D_DEVICES = "F-05D";

    /**
     * F_10D_DEVICES is not in SUPPORTED_DEVICES_LIST, so isF10dDevices can be true on a model that
     * isSupportedDevices rejects.
     */
    private static final String F_10D_DEVICES = "F-10D";

    /**
     * isDeviceSony tests Build.MODEL for an exact match against these two entries.
     */
    private static final String[] DEVICES_SONY = {
            "SO-03D",  "F-05D"

    };




    /**
     * Two-digit year, month and day, then two spaces, then 24-hour hours and minutes;
     * formatUploadSaveSQLlite writes strings in this form.
     */
    private static final String FORMAT_SQL_SAVED = "yy/MM/dd  HH:mm";
    /**
     * Uses only hyphens and an underscore as separators, with no slashes or colons, so the
     * formatted timestamp can be used as a file name.
     */
    private static final String FORMAT_FILE_NAME = "yy-MM-dd_HH-mm-ss";
    private static final String YY_MM_DD_HH_MM = "yy/MM/dd HH:mm";

    /**
     * Preference key set to true when the user picks the permanent-accept button in either
     * unsupported-device dialog; it is written to the Activity's own getPreferences store.
     */
    public static final String SHOW_UNSUPPORTED_DEVICES = "Show_Unsupported_Devices";




    /**
     * Writes three files from one bitmap: FName_full unscaled, FName_display capped by
     * saveDisplay, and FName_thump as a square crop. Only the exact string "PNG" selects PNG
     * encoding and anything else selects JPEG. formatPhoto must be non-null, because equals is
     * called on it.
     */
    public void saveBitmapToSdcard(Bitmap photoBitmap, String FName, int screenWidth, int screenHeight, String formatPhoto) {
        if (formatPhoto.equals("PNG")) {
            // The isScale flag and the name suffix together pick the writer path, so the "_thump"
            // suffix is what routes the third call to saveThump rather than saveDisplay.
            saveToSdcardPNG(photoBitmap, screenWidth, screenHeight,
                    false, FName + "_full");
            saveToSdcardPNG(photoBitmap, screenWidth, screenHeight,
                    true, FName + "_display");
            saveToSdcardPNG(photoBitmap, screenWidth, screenHeight,
                    true, FName + "_thump");
        } else {
            saveToSdcardJPG(photoBitmap, screenWidth, screenHeight,
                    false, FName + "_full");
            saveToSdcardJPG(photoBitmap, screenWidth, screenHeight,
                    true, FName + "_display");
            saveToSdcardJPG(photoBitmap, screenWidth, screenHeight,
                    true, FName + "_thump");
        }
    }

    // Save file to the sdcard
    private void saveToSdcardPNG(Bitmap photoBitmap, int screenWidth,
                                 int screenHeight, boolean isScale, String FName) {
        // Only the unmounted and removed states skip the write; any other state, read-only
        // included, goes on to attempt the file.
        String SDCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
                && !Environment.MEDIA_REMOVED.equals(SDCardState)) {
            // The extension is ".JPGG" for both PNG and JPEG content, and saveToGalery and
            // saveImage rely on that exact suffix when they rewrite file names.
            File photoFile = new File(FName + ".JPGG");
            try {
                OutputStream outStream = null;

                try {
                    // If the file cannot be opened (for example, a missing parent directory), the
                    // method returns without writing or reporting anything.
                    outStream = new FileOutputStream(photoFile);
                } catch (FileNotFoundException e) {
                    return;
                }
                try {
                    if (isScale) {
                        if (FName.endsWith("_thump")){
                            // saveThump and saveDisplay return the same stream they were given, so
                            // outStream still refers to the open file for the flush and close
                            // below.
                            outStream = saveThump(photoBitmap,
                                    outStream, TYPE_PNG);
                        }
                        else {
                            outStream = saveDisplay(photoBitmap,
                                    outStream, TYPE_PNG);
                        }
                    } else {
                        // PNG is lossless, so the quality argument of 95 has no effect on PNG
                        // output.
                        photoBitmap.compress(CompressFormat.PNG, 95,
                                outStream);
                    }
                    // Closing only happens on the success path; an IOException from compress,
                    // flush or close is caught silently by the outer handler.
                    outStream.flush();
                    outStream.close();

                } catch (FileNotFoundException e) {
                }
            } catch (IOException e) {

            }
        }
    }

    // Save file to the sdcard
    public void saveToSdcardJPG(Bitmap photoBitmap, int screenWidth,
                                int screenHeight, boolean isScale, String FName) {
        // Same flow as saveToSdcardPNG but encodes JPEG at quality 95; the file is still named
        // with ".JPGG".
        String SDCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
                && !Environment.MEDIA_REMOVED.equals(SDCardState)) {
            File photoFile = new File(FName + ".JPGG");
            try {
                OutputStream outStream = null;

                try {
                    outStream = new FileOutputStream(photoFile);
                } catch (FileNotFoundException e) {
                    return;
                }
                try {
                    if (isScale) {
                        if (FName.endsWith("_thump")){
                            // TYPE_JPG tells saveThump to encode JPEG at quality 100.
                            outStream = saveThump(photoBitmap,
                                    outStream, TYPE_JPG);
                        }
                        else {
                            outStream = saveDisplay(photoBitmap,
                                    outStream, TYPE_JPG);
                        }
                    } else {
                        photoBitmap.compress(CompressFormat.JPEG, 95,
                                outStream);
                    }
                    outStream.flush();
                    outStream.close();

                } catch (FileNotFoundException e) {
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Both orientation branches call ThumbnailUtils.extractThumbnail, which scales and
     * centre-crops to a THUMB_SIZE by THUMB_SIZE square. For example, 1920x1080 and 1080x1920
     * sources both yield a 150x150 image, which is encoded at quality 100 and then recycled. The
     * source bitmap is left untouched.
     */
    public OutputStream saveThump(Bitmap photoBitmap,
                                  OutputStream outStream, final int type) {
        if (photoBitmap.getWidth() > photoBitmap.getHeight()) {

            Bitmap bitmapThumbL = ThumbnailUtils.extractThumbnail(
                    photoBitmap, THUMB_SIZE, THUMB_SIZE);

            if (type == TYPE_PNG){
                bitmapThumbL.compress(CompressFormat.PNG, 100, outStream);
            }
            else {
                bitmapThumbL.compress(CompressFormat.JPEG, 100, outStream);
            }

            if (bitmapThumbL != null) {
                bitmapThumbL.recycle();
            }
        } else {
            Bitmap bitmapThumbL = ThumbnailUtils.extractThumbnail(
                    photoBitmap, THUMB_SIZE, THUMB_SIZE);

            if (type == TYPE_PNG){
                bitmapThumbL.compress(CompressFormat.PNG, 100, outStream);
            }
            else {
                bitmapThumbL.compress(CompressFormat.JPEG, 100, outStream);
            }

            if (bitmapThumbL != null) {
                bitmapThumbL.recycle();
            }
        }
        return outStream;
    }

    /**
     * Keeps the bitmap as is only when it is narrower than 720 and shorter than 1280. Otherwise it
     * scales a landscape image to 720 wide and anything else to 1280 tall, keeping the aspect
     * ratio. Example: 1080x1920 is portrait, so the ratio is 1080/1920=0.5625 and the output is
     * 720x1280; 1920x1080 gives 720x405; 700x1300 fails the height test and becomes
     * (int)(0.538*1280)=689 by 1280.
     */
    public OutputStream saveDisplay(Bitmap photoBitmap,
                                    OutputStream outStream, final int type) {

        if (photoBitmap.getWidth() < 720 && photoBitmap.getHeight() < 1280) {
            if (type == TYPE_PNG){
                photoBitmap.compress(CompressFormat.PNG, 95, outStream);
            }
            else {
                photoBitmap.compress(CompressFormat.JPEG, 95, outStream);
            }
        } else {
            Bitmap scaled;
            // A square image is not wider than it is tall, so it takes the portrait branch and
            // becomes 1280x1280.
            if (photoBitmap.getWidth() > photoBitmap.getHeight()) {
                float ratio = (float) photoBitmap.getHeight()
                        / photoBitmap.getWidth();
                scaled = Bitmap.createScaledBitmap(photoBitmap,
                        720, (int) (ratio * 720.0F), false);
            } else {
                float ratio = (float) photoBitmap.getWidth()
                        / photoBitmap.getHeight();
                scaled = Bitmap.createScaledBitmap(photoBitmap,
                        (int) (ratio * 1280.0F), 1280, false);
            }

            if (type == TYPE_PNG){
                scaled.compress(CompressFormat.PNG, 95, outStream);
            }
            else{
                scaled.compress(CompressFormat.JPEG, 95, outStream);
            }

            // Only the scaled copy is recycled; the caller's photoBitmap is not, because it is
            // also used for the other two outputs.
            if (scaled != null) {
                scaled.recycle();
            }
        }
        return outStream;
    }

    public static boolean isDeviceSony(){
        return Arrays.asList(DEVICES_SONY).contains(Build.MODEL);
    }

    /**
     * A new SimpleDateFormat is built on every call, using the default locale, so no formatter
     * instance is shared between callers.
     */
    public static String formatUploadFileName(Date current) {
        SimpleDateFormat df = new SimpleDateFormat(FORMAT_FILE_NAME );
        return df.format(current);
    }

    public static Date parseDate(String current) throws ParseException {
        // The pattern has a single space, unlike FORMAT_SQL_SAVED; parsing skips the second one.
        SimpleDateFormat df = new SimpleDateFormat(YY_MM_DD_HH_MM);
        return df.parse(current);
    }

    /**
     * Output has two spaces between date and time, while parseDate's pattern has one.
     */
    public static String formatUploadSaveSQLlite(Date current) {
        SimpleDateFormat df = new SimpleDateFormat(FORMAT_SQL_SAVED);
        return df.format(current);
    }

    /**
     * Returns "" for a null date, and also when the pattern is rejected; SimpleDateFormat throws
     * IllegalArgumentException for an invalid pattern, and the catch turns it into an empty
     * string.
     */
    public static String convertDateToString(Date date, String pattern) {
        String dateStr = "";
        try {
            if (date == null) {
                dateStr = "";
            } else {
                DateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
                dateStr = df.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return dateStr;
    }

    // Get data folder
    public static String checkDataFolder() {
        File sdcardDir;
        String SDCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
                && !Environment.MEDIA_REMOVED.equals(SDCardState)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            File fileSDcardFolder = new File(ConfigLib.SDCARD_FOLDER);
            // The empty then-branch means success falls through to the return of the path; a plain
            // file already existing at that path makes mkdirs fail, giving null.
            if ((fileSDcardFolder.exists() && fileSDcardFolder.isDirectory())
                    || fileSDcardFolder.mkdirs()) {
            } else {
                return null;
            }
            return fileSDcardFolder.getPath();
        } else {
            return null;
        }
    }

    public static boolean isSupportedDevices() {
        return Arrays.asList(SUPPORTED_DEVICES_LIST).contains(Build.MODEL);
    }

    public static boolean isSo04dDevices() {
        return Build.MODEL.equals(SO04D_DEVICES);
    }

    public static boolean isF05dDevices() {
        return Build.MODEL.equals(F_05D_DEVICES);
    }

    public static boolean isF10dDevices() {
        return Build.MODEL.equals(F_10D_DEVICES);
    }

    public static boolean isS2dDevices() {
        for (int i = 0; i < S2_DEVICE.length; i++) {
            if (Build.MODEL.equals(S2_DEVICE[i])) return true;
        }
        return false;
    }

    public static boolean isSo03dDevices() {
        return Build.MODEL.equals(SO03D_DEVICES);
    }

    /**
     * Returns true whenever storage is available, even if the folder was absent or the recursive
     * delete left entries behind; false only when storage is unmounted or removed.
     */
    public static boolean deleteDataFolder() {
        File sdcardDir;
        String SDCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
                && !Environment.MEDIA_REMOVED.equals(SDCardState)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            File fileSDcardFolder = new File(ConfigLib.SDCARD_FOLDER);
            if (fileSDcardFolder.exists() && fileSDcardFolder.isDirectory()) {
                deleteDataFolder(fileSDcardFolder);
            }
            return true;
        } else {
            return false;
        }
    }



    /**
     * Deletes depth-first: children are removed before the directory itself, because File.delete
     * fails on a non-empty directory. Failures of individual children are ignored, and only the
     * final delete of path decides the result.
     */
    private static boolean deleteDataFolder(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null for a non-directory or on an I/O error; in that case this
            // returns true without attempting to delete path.
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDataFolder(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Removes only direct children; a subdirectory that still has contents stays, because
     * File.delete does not recurse.
     */
    public static void deleteFileInFolder(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Builds but does not show the dialog. The OK button only dismisses, and the second button,
     * labelled ok_permanently, also stores SHOW_UNSUPPORTED_DEVICES=true. context must be an
     * Activity, since the listener casts it to read getPreferences.
     */
    public static Dialog showDialogMessageNotSupport(final Context context, int idMessage, int idTitle) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);

        TextView message = (TextView) dialog.findViewById(R.id.tvConfirmMessage);
        TextView title = (TextView) dialog
                .findViewById(R.id.tvConfirmTitle);
        Button btnOK = (Button) dialog
                .findViewById(R.id.btnOk);
        btnOK.setText(R.string.ok);
        Button btnCancel = (Button) dialog
                .findViewById(R.id.btnCancel);
        btnCancel.setText(R.string.ok_permanently);

        // Non-cancelable, so the back key and outside touches do not close it; only the two
        // buttons do.
        dialog.setCancelable(false);
        message.setText(context.getString(idMessage));
        title.setText(context.getString(idTitle));
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences mPrefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
                Editor ed = mPrefs.edit();
                //save data to shared prefres
                ed.putBoolean(SHOW_UNSUPPORTED_DEVICES, true);
                // commit writes synchronously on the UI thread and returns a success flag that is
                // not checked here.
                ed.commit();
            }
        });
        return dialog;
    }


    /**
     * Single-button variant built on the dialog_unable_crop layout; the message resource is shown
     * as plain text.
     */
    public static Dialog showDialogMessageOneOk(Context context, int idMessage) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_unable_crop);

        TextView message = (TextView) dialog.findViewById(R.id.tvConfirmMessage);
        Button btnOK = (Button) dialog
                .findViewById(R.id.btnOk);
        btnOK.setText(R.string.ok);

        dialog.setCancelable(false);
        message.setText(context.getString(idMessage));
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Title is plain text, but the message resource goes through Html.fromHtml, so markup in that
     * string is rendered.
     */
    public static Dialog showDialogMessage(
            final Context context, int idTitle, int idMessage) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error);

        TextView message = (TextView) dialog.findViewById(R.id.error_message);
        TextView title = (TextView) dialog
                .findViewById(R.id.error_title);
        dialog.setCancelable(false);
        title.setText(context.getString(idTitle));
        message.setText(Html.fromHtml(context.getString(idMessage)));

        dialog.findViewById(R.id.btnOk).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        return dialog;
    }

    /**
     * The button IDs are crossed with their labels: btnOk carries do_not_accept and only
     * dismisses, while btnCancel carries accept and persists SHOW_UNSUPPORTED_DEVICES=true. As in
     * showDialogMessageNotSupport, context must be an Activity.
     */
    public static Dialog showFollowUnsupportedDialogMessage(
            final Context context, int idTitle, int idMessage) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_again);

        TextView message = (TextView) dialog.findViewById(R.id.tvConfirmMessage);
        TextView title = (TextView) dialog
                .findViewById(R.id.tvConfirmTitle);
        Button btnOK = (Button) dialog
                .findViewById(R.id.btnOk);
        btnOK.setText(R.string.do_not_accept);

        Button btnCancel = (Button) dialog
                .findViewById(R.id.btnCancel);
        btnCancel.setText(R.string.accept);

        dialog.setCancelable(false);

        // The title view is null-checked before use; the message view is not.
        if (title != null) {
            title.setText(context.getString(idTitle));
        }
        message.setText(Html.fromHtml(context.getString(idMessage)));


        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // save data to prefres
                SharedPreferences mPrefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
                Editor ed = mPrefs.edit();
                ed.putBoolean(SHOW_UNSUPPORTED_DEVICES, true);
                ed.commit();
            }
        });
        return dialog;
    }

    /**
     * Only inflates dialog_open_browser and makes it non-cancelable; no listeners are set here, so
     * the caller has to wire whatever buttons the layout has.
     */
    public static Dialog showOpenBrowserDialog(
            final Context context) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_open_browser);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Sets title and HTML message but attaches no button listeners; as the dialog is
     * non-cancelable, the caller must attach one to the layout's buttons or the dialog cannot be
     * closed.
     */
    public static Dialog showDeleteDialogMessage(
            final Context context, int idTitle, int idMessage) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete);

        TextView message = (TextView) dialog.findViewById(R.id.delete_message);
        TextView title = (TextView) dialog
                .findViewById(R.id.delete_title);

        dialog.setCancelable(false);

        title.setText(context.getString(idTitle));
        message.setText(Html.fromHtml(context.getString(idMessage)));
        return dialog;
    }

    /**
     * Exports the full-size version of a stored thumbnail. Example: ".../a_thump.JPGG" becomes
     * ".../a_full.JPGG", which is decoded, re-encoded as JPEG 95 into SDCARD_FOLDER_SAVE under a
     * name from ViewModeAct.getCurrDate() with ".JPG", and then added to MediaStore.
     */
    public static void saveToGalery(String fileFirst, Context context, String errorStr){
        String SDCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
                && !Environment.MEDIA_REMOVED.equals(SDCardState)) {
            File pathSaveFD = Utility.checkDataFolder(ConfigLib.SDCARD_FOLDER_SAVE);
            if (pathSaveFD != null) {
                if(!pathSaveFD.exists()){
                    pathSaveFD.mkdir();
                }
                // replaceFirst takes a regex, so the dot matches any character; if the name lacks
                // the thumb suffix, the path is used unchanged.
                String fullFile = fileFirst.replaceFirst("_thump.JPGG", "_full.JPGG");
                String filename = ConfigLib.SDCARD_FOLDER_SAVE + ViewModeAct.getCurrDate();
                File photoFile = new File(filename + ".JPG");

                OutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(photoFile);
                    // decodeFile returns null when the file is missing or undecodable; the
                    // resulting exception is swallowed by the catch below, so nothing is saved and
                    // nothing is reported.
                    Bitmap decodedBitmap = BitmapFactory.decodeFile(fullFile);
                    decodedBitmap.compress(CompressFormat.JPEG, 95,
                            outStream);
                    outStream.flush();
                    outStream.close();
                    /*Store into galery device*/
                    addImageGallery(photoFile, context);
                } catch (Exception e) {
                }
            }
            else {
                // The toast appears only when the save folder is unavailable; encoding and I/O
                // failures stay silent.
                Toast.makeText(context, errorStr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same export path for an in-memory bitmap, named with lower-case ".jpg". On success bm is
     * recycled, so the caller must not draw or reuse it afterwards. If an exception occurs before
     * that point, bm is left unrecycled.
     */
    public static void saveToGalery(Bitmap bm, Context context, String errorStr){
        String SDCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
                && !Environment.MEDIA_REMOVED.equals(SDCardState)) {
            File pathSaveFD = Utility.checkDataFolder(ConfigLib.SDCARD_FOLDER_SAVE);
            if (pathSaveFD != null) {
                if(!pathSaveFD.exists()){
                    pathSaveFD.mkdir();
                }
                String filename = ConfigLib.SDCARD_FOLDER_SAVE + ViewModeAct.getCurrDate();
                File photoFile = new File(filename + ".jpg");
                OutputStream outStream = null;

                try {
                    outStream = new FileOutputStream(photoFile);
                    bm.compress(CompressFormat.JPEG, 95,
                            outStream);
                    outStream.flush();
                    outStream.close();
                    /*Store into galery device*/
                    addImageGallery(photoFile, context);
                    bm.recycle();
                    System.gc();
                } catch (Exception e) {
                }
            }
            else {
                Toast.makeText(context, errorStr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the folder at dataString as a File, creating missing parents with mkdirs. Returns
     * null when storage is unmounted or removed, or when the folder cannot be made.
     */
    private static File checkDataFolder(String dataString) {
        String SDCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_UNMOUNTED.equals(SDCardState)
                && !Environment.MEDIA_REMOVED.equals(SDCardState)) {
            File fileSDcardFolder = new File(dataString);
            if ((fileSDcardFolder.exists() && fileSDcardFolder.isDirectory())
                    || fileSDcardFolder.mkdirs()) {
            } else {
                return null;
            }
            return fileSDcardFolder;
        } else {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static void addImageGallery(File file, Context context) {
        File mFile = file.getParentFile();
        String bucketId = mFile.toString().toLowerCase();
        String bucketName = mFile.getName().toLowerCase();
        ContentValues values = new ContentValues();
        values.put(Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // All three date columns receive getCurrDate's epoch-millisecond value taken at insert
        // time, not the file's own timestamp.
        values.put(Images.ImageColumns.DATE_ADDED, getCurrDate());
        values.put(Images.ImageColumns.DATE_MODIFIED, getCurrDate());
        values.put(Images.ImageColumns.DATE_TAKEN, getCurrDate());
        values.put(Images.ImageColumns.BUCKET_ID, bucketId.hashCode());
        values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
        // The size column is read after the stream was closed, so it reflects the full written
        // length.
        values.put("_size", file.length());
        context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Equivalent to the current time in milliseconds since the epoch.
     */
    private static long getCurrDate() {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        return date.getTime();
    }

    /**
     * Clears the .shotdocs/.Sent folder under external storage. Each listed entry is passed to
     * File.delete regardless of its modification day, and a subdirectory with contents stays.
     */
    public static void deleteTempFile() {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/.Sent/");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Calendar calendarMod = Calendar.getInstance();


        if (file.exists() && file.isDirectory()) {
            // list returns null on an I/O error, even after the exists and isDirectory checks
            // pass.
            String[] listFile = file.list();
            for (int i = 0; i < listFile.length; i++) {
                String name = listFile[i];
                File fileTemp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/.Sent/" + name);
                Date modDate = new Date(fileTemp.lastModified());
                calendarMod.setTime(modDate);
                calendarMod.set(Calendar.HOUR_OF_DAY, 0);
                calendarMod.set(Calendar.MINUTE, 0);
                calendarMod.set(Calendar.SECOND, 0);
                calendarMod.set(Calendar.MILLISECOND, 0);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                fileTemp.delete();
            }
        }
    }
    /**
     * Empties .shotdocs/.Upload. mkdir creates only the last level, so if .shotdocs is missing the
     * folder is not created and listFiles returns null, which the check below handles.
     */
    public static void removeFileUpload(){
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/.Upload/");
        if(!file.exists()){
            file.mkdir();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File currentFile : listFiles) {
                currentFile.delete();
            }
        }
    }

    /**
     * Saves bm as JPEG 100 into .shotdocs/.Upload and returns the path, or null on I/O failure.
     * The name is derived from the display file name; example: "a_display.JPGG" becomes
     * "a_full.JPG". bm is recycled, so the caller must not use it afterwards.
     */
    public static String saveImage(Bitmap bm, String fileName) {
        FileOutputStream outputStream = null;
        String fullPath;
        try {
            // replaceAll treats the pattern as a regex, so the dot matches any single character.
            String fileNameUpload = fileName.replaceAll("_display.JPGG", "_full.JPG");
            fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/.Upload/" + fileNameUpload;
            File directRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/");
            // The parent .shotdocs is created before .Upload, because mkdir makes only one level
            // and would fail if the parent were missing.
            if(!directRoot.exists()){
                directRoot.mkdir();
            }
            File direct = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shotdocs/.Upload/");
            if(!direct.exists()){
                direct.mkdir();
            }

            File file = new File(fullPath);
            outputStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            bm.recycle();
            outputStream.close();
        } catch (FileNotFoundException e) {
            fullPath = null;
        } catch (IOException e) {
            fullPath = null;
        }
        return fullPath;
    }

    /**
     * Writes bm as JPEG at quality 40 into ConfigLib.ZIP_PATH, creating the folder with mkdirs,
     * and returns the path or null on I/O failure. fileName is concatenated directly, so it lands
     * inside that folder only if ZIP_PATH ends with a separator. bm is recycled on success.
     */
    public static String saveImageFileZipFolder(Bitmap bm, String fileName) {
        String fullPath;
        FileOutputStream outputStream = null;
        try {
            File direct = new File(ConfigLib.ZIP_PATH);
            if(!direct.exists()){
                direct.mkdirs();
            }
            fullPath = ConfigLib.ZIP_PATH + fileName;
            File file = new File(fullPath);
            outputStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
            bm.recycle();
            outputStream.close();
        } catch (FileNotFoundException e) {
            fullPath = null;
        } catch (IOException e) {
            fullPath = null;
        }
        return fullPath;
    }

    /**
     * Opening a FileOutputStream creates or truncates the file, so the existence check finds the
     * file already present. Errors are printed rather than thrown, leaving the caller no signal of
     * failure. Calling close a second time in finally is harmless for FileOutputStream.
     */
    public static void writeFile(String path, byte []buf){
        FileOutputStream fop = null;
        File file;
        try {
            file = new File(path);
            fop = new FileOutputStream(file);
            // if file doesnt exists, then create it
            if (!file.exists()) {
                file.createNewFile();
            }
            fop.write(buf);
            fop.flush();
            fop.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the file into a buffer sized to its length, then overwrites the first two bytes with
     * 's' and 'd' before returning it. For a missing file, length() is 0, the open throws
     * FileNotFoundException, and an empty array is returned.
     */
    public static byte[] readFirstBytes(String fileName){
        byte[] buffer = null;
        try {
            File f = new File(fileName);
            buffer = new byte[(int)f.length()];
            InputStream is = new FileInputStream(f);
            is.read(buffer);
            buffer[0] = 's';
            buffer[1] = 'd';
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  buffer;
    }

    /**
     * Size in whole kibibytes, rounded down by integer division: 1500 bytes gives 1, 1023 gives 0,
     * and a missing file gives 0 because File.length returns 0.
     */
    public static long getFilSize(String path){
        long length;
        File f = new File(path);
        length = f.length()/1024;
        return length;
    }

}
