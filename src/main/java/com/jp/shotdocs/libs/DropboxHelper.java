/*
 * Links the app to a Dropbox account and uploads local files into a fixed app folder there.
 * Linking starts with authentication(), which opens the OAuth2 flow. When the user returns,
 * completeAuthentication reads the token on a background thread, fetches the account's display
 * name, and stores both in the default SharedPreferences. Those two preference entries are the
 * only state the methods share: isAcountEnable, getAccessToken and getUserName read them, while
 * clearKeys and unlinkAccount remove them. uploadFile builds a new client from the stored token on
 * each call, so it returns 1 without contacting Dropbox until a token has been saved.
 */
package com.jp.shotdocs.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.jp.shotdocs.ImagesSelectionAct;
import com.jp.shotdocs.utils.OperationCallback;
import com.quaravan.showlog.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DropboxHelper {

    /**
     * Preference key for the OAuth2 token; whether this entry exists is what marks the account as
     * linked.
     */
    public static final String KEY_ACCESS_TOKEN_DROPBOX = "dropbox_authenticate_access_key";
    public static final String KEY_USERNAME_DROPBOX = "namedropbox";
    /**
     * Remote folder prefix; an upload of page.jpg goes to "/Apps/SHOT DOCS_Android/page.jpg".
     */
    private final String APP_PHOTO_DIR = "/Apps/SHOT DOCS_Android/";
    private static final int RETRY = 3;
    /**
     * Used by every DbxClientV2 this class builds, both for the account lookup and for uploads.
     */
    DbxRequestConfig config = new DbxRequestConfig("dropbox/java-tutorial", "en_US");

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private static final String TAG = DropboxHelper.class.getSimpleName();

    private static final String TMP_DIR_FOR_DROPBOX = "/tmp_dropbox";

    private static DropboxHelper instance;
    private Context mContext;

    /**
     * Lazily creates one shared helper that keeps the first Context passed in; later calls return
     * that helper and ignore their argument.
     */
    public static DropboxHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DropboxHelper(context);
        }
        return instance;
    }

    public DropboxHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Opens the Dropbox OAuth2 screen; the token only becomes available after the user returns,
     * which is when completeAuthentication should be called.
     */
    public void authentication() {
        Auth.startOAuth2Authentication(mContext, APP_KEY);
    }

    /**
     * Only checks that a token is stored locally; it is not validated against Dropbox.
     */
    public boolean isAcountEnable() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String tokenValue = preferences.getString(KEY_ACCESS_TOKEN_DROPBOX, null);

        if (tokenValue != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * clearKeys already removes both entries, so clearUserName removes the name a second time,
     * which changes nothing.
     */
    public void unlinkAccount() {
        clearKeys();
        clearUserName();
    }


    /**
     * Only fdisplay is sent, under its own file name in APP_PHOTO_DIR. The callback then gets
     * onSuccess(2) or onError(2).
     */
    public void uploadItem(DataSQLLib datalib, File file, File fdisplay, String preTitle, OperationCallback callback) {
        // uploadFile returns 0 only when the upload finished; 1 covers both a missing token and
        // any exception.
        if (uploadFile(fdisplay) == 0) {
            callback.onSuccess(ImagesSelectionAct.DROPBOX);
        } else {
            callback.onError(ImagesSelectionAct.DROPBOX);
        }
    }


    public interface CompletedDropboxAuthListener {
        void onAuthCompleted();
    }

    public void completeAuthentication(final CompletedDropboxAuthListener listener) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Null when no OAuth flow has completed; then nothing is saved, but the listener
                // is still notified.
                String accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {

                    Log.d("DevTag","token received");

                    //save the token
                    DbxClientV2 client = new DbxClientV2(config, accessToken);
                    try {
                        // A network call, so it must run off the main thread, hence the AsyncTask.
                        // Token and name are saved only after this succeeds, so a failed lookup
                        // leaves nothing stored.
                        FullAccount account = client.users().getCurrentAccount();

                        Log.d("DevTag","name:"+account.getName().getDisplayName());

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(KEY_ACCESS_TOKEN_DROPBOX, accessToken);
                        editor.putString(KEY_USERNAME_DROPBOX, account.getName().getDisplayName());
                        // commit writes synchronously on this background thread, so the values are
                        // stored before onPostExecute notifies the listener.
                        editor.commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (listener != null) {
                    listener.onAuthCompleted();
                }
            }
        }.execute();
    }

    public void clearKeys() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_ACCESS_TOKEN_DROPBOX);
        editor.remove(KEY_USERNAME_DROPBOX);
        editor.commit();
    }

    public void clearUserName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_USERNAME_DROPBOX);
        editor.commit();
    }


    public int uploadFile(File file) {
        return uploadFile(file, null);
    }

    /**
     * Returns 0 on success and 1 otherwise; callers compare the result with 0.
     */
    public int uploadFile(File file, String fileNameInDropbox) {

        int error = 1;
        String token = getAccessToken();
        if (token != null) {
            DbxClientV2 client = new DbxClientV2(config, token);
            try (InputStream inputStream = new FileInputStream(file)) {

                String dropboxFilePath;
                // A null or empty name falls back to the local file name.
                if (TextUtils.isEmpty(fileNameInDropbox)) {
                    dropboxFilePath = file.getName();
                } else {
                    dropboxFilePath = fileNameInDropbox;
                }
                // OVERWRITE replaces any remote file at the same path instead of failing or
                // renaming.
                client.files().uploadBuilder(APP_PHOTO_DIR + dropboxFilePath).withMode( WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                error = 0;
            } catch (Exception e) {
                // The exception is logged and swallowed, so error stays 1.
                LogUtils.d(mContext, "DevTag", "error...upload file");
            }

        }
        return error;
    }

    public String getUserName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String userName = preferences.getString(KEY_USERNAME_DROPBOX, null);
        return userName;
    }

    public String getAccessToken() {
        String token = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        token = preferences.getString(KEY_ACCESS_TOKEN_DROPBOX, null);
        return token;
    }

    public interface UserNameListener {
        void onGetUserName(String userName);
    }

    public enum ErrorKind {
        SUCCESS, FAILED, DUPPLICATED_EXIST, DUPPLICATED_ALL
    }


}
