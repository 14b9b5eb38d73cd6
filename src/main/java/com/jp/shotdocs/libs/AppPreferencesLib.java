/*
 * Stores app settings and sign-in session values in the context's default SharedPreferences. The
 * constructor opens the store and creates one Editor, and every setter reuses that Editor, writes
 * its key and commits at once. Each getter reads its key with a fixed default.
 * clearEvernoteSession removes the five evernote_ keys in one commit and leaves the other flags
 * alone.
 */
package com.jp.shotdocs.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferencesLib
{
    private SharedPreferences mAppSharedPrefs;
    private SharedPreferences.Editor mPrefsEditor;
    
    private static final String APP_SHARED_PREFS = "example.sample.AppPreferences";
    
    public AppPreferencesLib(Context context)
    {
       mAppSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
       // This one Editor serves every setter. commit writes synchronously, and its boolean result
       // is ignored throughout.
       mPrefsEditor = mAppSharedPrefs.edit();
    }
    
    //save EVERNOTE_AUTH_TOKEN
    public void saveEvernoteAuthToken(String authToken)
    {
    	mPrefsEditor.putString("evernote_auth_token",authToken);
		mPrefsEditor.commit();
    }
    
  //get EVERNOTE_AUTH_TOKEN
    public String getEvernoteAuthToken()
    {
    	// Returns an empty string when no token has been saved, or after clearEvernoteSession.
    	return mAppSharedPrefs.getString("evernote_auth_token", "");
    }   
    // Saving data if user open app
    public void saveOpenApp(boolean flag)
    {
    	mPrefsEditor.putBoolean("open_app", flag);
		mPrefsEditor.commit();
    }
    
    public boolean getOpenAPp(){
    	// Returns false until saveOpenApp(true) has been called.
    	return mAppSharedPrefs.getBoolean("open_app", false);
    }
    
    //save EVERNOTE_NOTE_STORE_URL
    public void saveEvernoteNoteStoreUrl(String url)
    {
    	mPrefsEditor.putString("evernote_note_store_url",url);
		mPrefsEditor.commit();
    }
    
  //get EVERNOTE_NOTE_STORE_URL
    public String getEvernoteNoteStoreUrl()
    {
    	return mAppSharedPrefs.getString("evernote_note_store_url", "");
    }  
  
    //save EVERNOTE_WEB_API_URL_PREFIX
    public void saveEvernoteWebApiUrlPrefix(String urlprefix)
    {
    	mPrefsEditor.putString("evernote_web_api_url_prefix",urlprefix);
		mPrefsEditor.commit();
    } 
    
  //get EVERNOTE_WEB_API_URL_PREFIX  
    public String getEvernoteWebApiUrlPrefix()
    {
    	return mAppSharedPrefs.getString("evernote_web_api_url_prefix", "");
    }
    
  //save EVERNOTE_USER_ID
    public void saveEvernoteUserID(int userid)
    {
    	mPrefsEditor.putInt("evernote_user_id",userid);
		mPrefsEditor.commit();
    } 
    
  //get EVERNOTE_USER_ID 
    public int getEvernoteUserID()
    {
    	// Returns 0 when no user id has been stored.
    	return mAppSharedPrefs.getInt("evernote_user_id", 0);
    }

  //save EVERNOTE_USER_NAME
    public void saveEvernoteUsername(String username)
    {
    	mPrefsEditor.putString("evernote_user_name",username);
		mPrefsEditor.commit();
    } 
    
  //get EVERNOTE_USER_NAME 
    public String getEvernoteUsername()
    {
    	return mAppSharedPrefs.getString("evernote_user_name", "");
    }
    
    public boolean getFlagCheckSaving()
    {
    	return mAppSharedPrefs.getBoolean("flag_saving" ,false);
    }
    
    
    
    public void saveFlagCheckSaving(boolean flag)
    {
    	 mPrefsEditor.putBoolean("flag_saving",flag);
 		mPrefsEditor.commit();
    }
    
    //CLEAR ALL EVERNOTE SESSION DATA
    public void clearEvernoteSession(){
    	// All five removals take effect together in one commit. open_app, flag_saving,
    	// first_time_manual, hide_da_warning and reset_cloud are kept.
    	mPrefsEditor.remove("evernote_auth_token");
    	mPrefsEditor.remove("evernote_note_store_url");
    	mPrefsEditor.remove("evernote_web_api_url_prefix");
    	mPrefsEditor.remove("evernote_user_id");
    	mPrefsEditor.remove("evernote_user_name");
    	
    	mPrefsEditor.commit();
    }
    
    /**
     * A null argument throws NullPointerException when it is unboxed for putBoolean.
     */
    public void setFirstTimeManual(Boolean isFirstTimeManual) {
    	mPrefsEditor.putBoolean("first_time_manual", isFirstTimeManual);
    	mPrefsEditor.commit();
    }
    
    public Boolean getFirstTimeManual() {
    	// Unlike the other flags, this one defaults to true, so a store without the key reads as
    	// the first time.
    	return mAppSharedPrefs.getBoolean("first_time_manual", true);
    }
    
    /**
     * Only ever stores true; no method in this class sets it back to false.
     */
    public void setHideDAWarning() {
    	mPrefsEditor.putBoolean("hide_da_warning", true);
    	mPrefsEditor.commit();
    }
    
    public boolean getHideDAWarning() {
    	return mAppSharedPrefs.getBoolean("hide_da_warning", false);
    }
    
    public boolean hasResetCloud() {
    	// Returns false until setResetCloud(true) has been called.
    	return mAppSharedPrefs.getBoolean("reset_cloud", false);
    }
    public void setResetCloud(boolean value) {
    	mPrefsEditor.putBoolean("reset_cloud", value);
    	mPrefsEditor.commit();
    }
}
