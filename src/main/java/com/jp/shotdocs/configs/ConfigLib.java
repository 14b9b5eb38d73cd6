package com.jp.shotdocs.configs;

import android.os.Environment;

/**
 * Shared constants for the app: screen names, intent and preference keys, file-name suffixes,
 * folder paths and handler message codes. Static fields that are not final are process-wide
 * mutable state and are lost when the process ends.
 */
public class ConfigLib
{

    // status of camera mode
    public final static int CAMERA_MODE_NORMAL = 1;

    /**
     * Screen names are short class names without the package; see PACKAGE_NAME_APP.
     */
    public static final String CAMERA_VIEW_ACTIVITY = "CameraViewAct";

    public static final String VIEW_MODE_ACTIVITY = "ViewModeAct";

    public static final String GOOGLE_DRIVE_ACTIVTIY = "GoogleDriveLogInAct";

    public static final String SHOOTING_MODE_ACTIVITY = "ShootingModeAct";

    // Name of images list file
    public final static String IMAGE_LIST_FILE = "image_list_file";

    public final static String IMAGE_SELECTION_ACTIVITY = "ImagesSelectionAct";

    public final static String KEY_SOUND_ON_OFF = "sound";

    // Cropimage
    public final static String CROPIMAGE_ACTIVITY = "CropImageAct";

    public final static String ADJUST_IMAGE_ACTIVITY = "AdjustImageAct";

    public final static String ADJUST_IMAGE_CAMERA_AUTO_ACTIVITY = "AdjustImageCameraAutoAct";

    public final static String SAVE_IMAGE_CAMERA_AUTO_ACTIVITY = "SaveImageCameraAutoAct";

    public final static String CURVE_FRAME = "curve_frame";

    /**
     * Not final, so these start as null and only hold a value after some code assigns one.
     */
    public static String pathImageAdjustCurve;
    public static String pathImageAdjust;

    // String file name
    public final static String LAST_FRAME = "last_frame";

    public final static String ADJUST_FROM_CAMERA = "adjust_from_camera";
    public final static String ADJUST_FROM_CAMERA_AUTO = "adjust_from_camera_auto";
    public final static String ADJUST_FROM_CAMERA_AUTO_CURVE = "adjust_from_camera_auto_curve";

    // String file name
    public final static String FIRST_TIME_MANUAL = "first_time_manual";

    public final static String SAVE_IMAGE_ACTIVITY = "SaveImageAct";

    public final static String SAVE_IMAGE_CAMERA_ACTIVITY = "SaveImageCameraAct";

    public final static String EVERNOTE_ACTIVITY = "EvernoteLoginAct";

    public final static String DROPBOX_ACTIVITY = "DropBoxAct";

    public static final String SETTING_ACTIVITY = "SettingAct";

    public final static String IMAGE_PATH_SOURCE = "image_source";

    // String Image Path Home
    public final static String IMAGE_PATH_HOME = "image_home";

    // str Image Path Home Uri
    public final static String IMAGE_PATH_HOME_URI = "image_home_uri";

    // str Image Path Adjust
    public final static String IMAGE_PATH_ADJUST = "image_adjust";

    // str Image Path Adjust Crop
    public final static String IMAGE_PATH_ADJUST_CROP = "image_adjust_crop";

    // str Image Path Adjust Curve
    public final static String IMAGE_PATH_ADJUST_CURVE = "image_adjust_curve";

    // str Image Path Coming From ViewMode
    public final static String IMAGE_PATH_FROM_VIEW_MODE = "imageviewmode";

    /**
     * Device model strings. They are not final, so any code can overwrite them at runtime.
     */
    public static String DEVICE_SAMSUNG_S3 = "GT-I9300";

    public static String DEVICE_SONY_ACRO_SO_03D = "SO-03D";

    public static String DEVICE_SONY_ACRO_LT26_W = "LT26w";

    public static String DEVICE_SONY_GX_SO_04D = "SO-04D";

    public static String DEVICE_SAMSUNG_S2 = "GT-I9100G";

    public static String DEVICE_ARROWF_05D = "F-05D";

    public static String SDCARD_FOLDER;

    /**
     * The trailing dot lets a short screen name be appended directly, e.g. PACKAGE_NAME_APP +
     * HOME_LIST_ACTIVITY gives "com.jp.shotdocs.HomeListAct".
     */
    public final static String PACKAGE_NAME_APP = "com.jp.shotdocs.";

    /***********************************
     * Key Save
     *****/

    // Key, Name Evernote
    public final static String KEY_NAME_EVERNOTE = "nameevernote";

    // Key Name Start App
    public final static String KEY_NAME_FIRST_START_APP = "firststartapp";

    // Key Name Setting Info
    public final static String KEY_NAME_FIRST_START_INFO = "firststartinfo";

    // Key, Name GoogleDrive
    public final static String KEY_NAME_GOOGLE_DRIVE = "namegoogledrive";

    // Key, Name Dropbox
    public final static String KEY_NAME_DROPBOX = "namedropbox";

    /***********************************
     * Screen Use Animation
     *****/
    // Open screen
    public final static String KEY_OPEN_SCREEN = "SCREEN";

    // path Camera for start CameraSurface
    public final static String KEY_PATH_CAMERA = "pathcamera";

    // Type animation
    public final static String KEY_TYPE_ANIMATION = "TYPE_ANIMATION";

    // Fade animation of 2 screen
    public final static int KEY_FADE_ANIMATION = 5;

    // Don't use animiation 2 screen
    public final static int KEY_DONT_ANIMATION = 6;

    // goto Last Screen
    public final static String KEY_BACK_SCREEN = "BACK";

    public static final String ACTION_CHANGE_MAIN = "com.jp.shotdots.MainAct";

    // no hisory of screen
    public final static String KEY_NO_HISTORY = "NO_HISTORY";

    public final static String KEY_DONT_SHOW_PROCCESS_DIALOG = "KEY_SHOW_PROCCESS_DIALOG";

    public final static String KEY_LIST_POINT = "listdetectedpoint";

    public final static String LIST_POINT_RED = "list_point_red";
    public final static String LIST_POINT_BLUE = "list_point_blue";
    public final static String LIST_POINT_GREEN = "list_point_green";

    // Array Byte using for result Crop Image
    public final static String KEY_BYTE_ARRAY = "BYTE_ARRAY";
    /**
     * PATH TO FOLDER
     */

    // Current path folder zip of shotdocs
    public final static String SHOTDOCS_FOLDER_ZIP = "/.shotdocs/.Zip/";

    // Current path folder sent of shotdocs
    public final static String SHOTDOCS_FOLDER_SENT = "/.shotdocs/.Sent/";

    // Upload folder
    public final static String UPLOAD_FOLDER = "/.shotdocs/.Upload/";

    /**
     * Folder constants start and end with '/' so they can be appended to a storage root such as
     * getAbsolutePath(), which has no trailing separator. The leading dot in ".shotdocs" hides the
     * folder from usual file listings.
     */
    public final static String EXPORT_FOLDER = "/.shotdocs/";

    /**
     * Evaluated once when the class loads. A root of "/storage/emulated/0" gives
     * "/storage/emulated/0/DCIM/SHOTDOCS/". A later change of external storage is not picked up.
     */
    public final static String SDCARD_FOLDER_SAVE = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/DCIM/SHOTDOCS/";

    /**
     * Equals the storage root plus SHOTDOCS_FOLDER_ZIP. If either value changes, the other must
     * change with it.
     */
    public final static String ZIP_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/.shotdocs/.Zip/";

    // Value when finish login to Dropbox
    public static int DROPBOX_OPEN_FLAG = 0;

    /**
     * Handler send mesage
     */

    // Update
    public final static int HANDLER_UPDATE = 1;

    // AutoFocus
    public final static int HANDLER_AUTOFOCUS = 2;

    // Show image debug Edge detect
    public final static int HANDLER_DEBUG_IMG = 3;

    // Type of image will save in sdcard after camera capture
    public final static String TYPE_IMAGE_SAVE = ".JPGG";

    // Type of image will save in list image
    public final static String TYPE_IMAGE_ADD_GALLERY = ".jpg";

    // Type of image will upload
    public final static String TYPE_IMAGE_UPLOAD = ".JPG";

    // sub name of full image
    public final static String FULL_IMAGE = "_full";

    public final static String DISPLAY_IMAGE = "_display";

    // sub name of image when resize
    public final static String THUMP_IMAGE = "_thump";

    /**
     * Unlike the TYPE_IMAGE_ constants, these carry no leading dot, so one must be added when
     * building a file name.
     */
    public final static String EXTENSION_3GP = "3gp";

    public final static String EXTENSION_MP4 = "mp4";

    // time set hidden cameraSurface when startsecond
    public final static int TIME_HIDDEN = 4000;

    // Activity of import image from galery
    public final static String IMPORT_IMAGE_GALERY_ACTIVITY = "ImportImageAct";

    // Activity Home List
    public final static String HOME_LIST_ACTIVITY = "HomeListAct";

    // Activity Setting
    public final static String AUTH_DROPBOX_ACTIVITY = "SettingAct";

    // Activity webview drop box
    public final static String DROPBOXWEB_ACTIVITY = "WebViewDropBoxAct";

    // Activity Auth
    public final static String AUTH_ACTIVITY = "AuthActivity";

    // Activity copy right
    public final static String COPYRIGHI_ACTIVITY = "CopyRightAct";

    // System confirm dialog
    public final static String SYSTEM_CONFIRM_DIALOG = "SystemConfirmDialog";

    public final static String HIDE_DA_WARNING = "hide_da_warning";

    // Camera chanel
    public static String SHOOTING_MODE = "shooting_mode";
    /**
     * Pairs with CAMERA_MODE_NORMAL = 1. The two mode values must stay distinct.
     */
    public final static int CAMERA_MODE_SHOCNOTE = 2;
}
