/*
 * Connects the app to an Evernote account through OAuth and uploads JPEG images as notes into one
 * dedicated notebook. getAuthenticationLink fetches a request token and keeps its token and secret
 * in fields. completeAuth on the same instance then exchanges them, with the verifier from the
 * callback URI, for an access token, builds an EvernoteSession and saves the token data and
 * username through AppPreferencesLib. setupSession and getSession rebuild the session from those
 * saved values, and every note store call reads mSession, which only those three paths assign. The
 * upload methods find or create the notebook, create one note per image, record the upload in
 * DataSQLLib and report through OperationCallback, deleting the note again if the upload target
 * moved away from Evernote meanwhile.
 */
package com.jp.shotdocs.libs;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evernote.client.conn.ApplicationInfo;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.client.oauth.EvernoteAuthToken;
import com.evernote.client.oauth.android.AuthenticationResult;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.edam.util.EDAMUtil;
import com.jp.shotdocs.ImagesSelectionAct;
import com.jp.shotdocs.R;
import com.jp.shotdocs.ViewModeAct;
import com.jp.shotdocs.utils.OperationCallback;
import com.quaravan.showlog.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.EvernoteApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * The request token fields carry state from getAuthenticationLink to completeAuth, so both calls
 * must go to the same instance or completeAuth fails with error 100.
 */
public class EvernoteLib {

    private static final String TAG_LOG = "EvernoteLib";
    private static final String TAG = "DEV_A";

    /**
     * Used both for ApplicationInfo and by isSandboxMode; only the value "sandbox.evernote.com"
     * switches createService to the sandbox API, while the user store URL in completeAuth stays
     * fixed to the production host.
     */
    private static final String EVERNOTE_HOST = "www.evernote.com";
    private static final String CONSUMER_KEY = "your-consumer-key";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    
	private static final String APP_NAME = "SHOT DOCS Android";
	private static final String APP_VERSION = "1.0";

	/**
	 * ENML header; uploadItem places a single en-media element between this prefix and NOTE_SUFFIX
	 * to form a note body.
	 */
	public static final String NOTE_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	        + "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">"
	        + "<en-note>";
	public static final String NOTE_SUFFIX = "</en-note>";

    private Context mContext;
	/**
	 * Null means no authorization was started; both completeAuth variants check this before doing
	 * any network work.
	 */
	private String mRequestToken = null;
	private String mRequestTokenSecret = null;
	/**
	 * Replaced wholesale by completeAuth, setupSession and getSession; nothing else assigns these
	 * two fields.
	 */
	private AuthenticationResult mAuthResult = null;
	private EvernoteSession mSession = null;
	private ApplicationInfo mAppInfo;
	public static final String APP_ROOT_FOLDER = "/shotdocs/";
	public static final String APP_DATA_PATH = APP_ROOT_FOLDER + "evernote/";
	public static final String EVERNOTE_SHOTDOC_FOLDER = "SHOT DOCS_Android";
	static EvernoteAuthToken authToken = null;

	private AppPreferencesLib mPref;

	public EvernoteLib(Context context) {
		mContext = context;
		mPref = new AppPreferencesLib(context);
		mAppInfo = new ApplicationInfo(CONSUMER_KEY, CONSUMER_SECRET,
		        EVERNOTE_HOST, APP_NAME, APP_VERSION);
	}

	/**
	 * Chooses the production or sandbox provider from EVERNOTE_HOST and sets the OAuth callback to
	 * the scheme from getCallbackScheme followed by "://callback".
	 */
	private OAuthService createService() {

		Class<? extends EvernoteApi> apiClass = EvernoteApi.class;

		if (isSandboxMode()) {
			apiClass = EvernoteApi.Sandbox.class;
		}
		
		return new ServiceBuilder().provider(apiClass).apiKey(CONSUMER_KEY)
		        .apiSecret(CONSUMER_SECRET)
		        .callback(getCallbackScheme() + "://callback").build();
	}

	public String getCallbackScheme() {
		return "en-" + CONSUMER_KEY;
	}

	private boolean isSandboxMode() {
		return EVERNOTE_HOST.equals("sandbox.evernote.com");
	}

	/**
	 * Performs a network request; on any exception it returns null, and the stored request token
	 * is kept only if getRequestToken itself succeeded.
	 */
	public String getAuthenticationLink() {
		try {
			OAuthService service = createService();
			Token requestToken = service.getRequestToken();

			mRequestToken = requestToken.getToken();
			mRequestTokenSecret = requestToken.getSecret();

			String authorizationUrl = service.getAuthorizationUrl(requestToken);
			return authorizationUrl;

		} catch (OAuthException oae) {
		} catch (Exception e) {
		}
		return null;
	}

	// callback error code 100: authentication failed

	public void completeAuth(final Uri uri, final OperationCallback callback) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (mRequestToken != null) {
					OAuthService service = createService();
					UserStore.Client userStore;
					// The verifier comes from the oauth_verifier query parameter of the redirect
					// URI; a missing or empty value ends with error 100 before any token exchange.
					String verifierString = uri
					        .getQueryParameter("oauth_verifier");

					if (verifierString != null
					        && verifierString.length() != 0) {
						Verifier verifier = new Verifier(verifierString);
						try {
							Token requestToken = new Token(mRequestToken,
							        mRequestTokenSecret);

							Token accessToken = service.getAccessToken(
							        requestToken, verifier);
							
							EvernoteAuthToken evernoteAuth = new EvernoteAuthToken(
							        accessToken);
							
							mAuthResult = new AuthenticationResult(
							        evernoteAuth.getToken(),
							        evernoteAuth.getNoteStoreUrl(),
							        evernoteAuth.getWebApiUrlPrefix(),
							        evernoteAuth.getUserId());
							
							mSession = new EvernoteSession(
							        mAppInfo, mAuthResult, getTempDir());
								
							// The token data is saved before the username lookup, so if the lookup
							// below fails the saved login still lets setupSession rebuild a
							// session, even though the callback reports error 100.
							mPref.saveEvernoteAuthToken(evernoteAuth.getToken());
							mPref.saveEvernoteNoteStoreUrl(evernoteAuth.getNoteStoreUrl());
							mPref.saveEvernoteWebApiUrlPrefix(evernoteAuth.getWebApiUrlPrefix());
							mPref.saveEvernoteUserID(evernoteAuth.getUserId());  							
							
							try {
								// Builds a Thrift binary client over HTTP against the user store
								// only to read the account's username.
								TTransport userStoreTransport = 
									new THttpClient("https://www.evernote.com/edam/user");
								
								LogUtils.d(mContext, TAG, "completeAuth=---callback--userStoreTransport--=" + userStoreTransport);
			
								TProtocol userStoreProtocol = new TBinaryProtocol(userStoreTransport);
				        		userStore = new UserStore.Client(userStoreProtocol);
				        		User user = userStore.getUser(mAuthResult.getAuthToken());
				        		String name = user.getUsername();
				        		
				        		LogUtils.d(mContext, TAG, "completeAuth=---callback--username--=" + name);
				        		Log.d("DEV_B", "user name:" + name);
				        		mPref.saveEvernoteUsername(name);
				        		// Success is reported only after the username has been fetched and
				        		// saved.
				        		callback.onSuccess(0);
							} catch (Exception e) {
								callback.onError(100);
								Log.e("DEV_B", "error:" + e.toString());
								LogUtils.d(mContext, TAG, "completeAuth=---callback--Exception--=" + e.toString());
							}
						} catch (OAuthException oae) {
							Log.e("DEV_B", "error:" + oae.toString());
							LogUtils.d(mContext, TAG, "completeAuth=---callback--OAuthException--=" + oae.toString());
							callback.onError(100);
						} catch (Exception e) {
							Log.e("DEV_B", "error:" + e.toString());
							LogUtils.d(mContext, TAG, "completeAuth=---mRequestToken--=" + mRequestToken);
							callback.onError(100);
						}
					} else {
						Log.d("DEV_B", "NULLLLLLLLLL...");
						callback.onError(100);
					}

				} else {
					LogUtils.d(mContext, TAG, "completeAuth=---callback--OAuthException--=" + mRequestToken);
					callback.onError(100);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Same exchange as the callback variant but on the caller's thread and with no result
	 * reported; failures are only logged or swallowed, so callers must check checkLoginStatus
	 * afterwards.
	 */
	public void completeAuth(final Uri uri) {
		if (mRequestToken != null) {
			OAuthService service = createService();
			UserStore.Client userStore;
			String verifierString = uri.getQueryParameter("oauth_verifier");

			if (verifierString != null && verifierString.length() != 0) {
				Verifier verifier = new Verifier(verifierString);
				try {
					Token requestToken = new Token(mRequestToken, mRequestTokenSecret);

					Token accessToken = service.getAccessToken(requestToken, verifier);
					EvernoteAuthToken evernoteAuth = new EvernoteAuthToken(accessToken);
					
					mAuthResult = new AuthenticationResult(
					        evernoteAuth.getToken(),
					        evernoteAuth.getNoteStoreUrl(),
					        evernoteAuth.getWebApiUrlPrefix(),
					        evernoteAuth.getUserId());
					
					mSession = new EvernoteSession(mAppInfo, mAuthResult, getTempDir());
						
					mPref.saveEvernoteAuthToken(evernoteAuth.getToken());
					mPref.saveEvernoteNoteStoreUrl(evernoteAuth.getNoteStoreUrl());
					mPref.saveEvernoteWebApiUrlPrefix(evernoteAuth.getWebApiUrlPrefix());
					mPref.saveEvernoteUserID(evernoteAuth.getUserId());  		
					
					try {
						TTransport userStoreTransport = 
							new THttpClient("https://www.evernote.com/edam/user");

						LogUtils.d(mContext, TAG, "completeAuth=-----userStoreTransport--=" + userStoreTransport);
						
						TProtocol userStoreProtocol = new TBinaryProtocol(userStoreTransport);
		        		userStore = new UserStore.Client(userStoreProtocol);
		        		User user = userStore.getUser(mAuthResult.getAuthToken());
		        		String name = user.getUsername();

		        		LogUtils.d(mContext, TAG, "completeAuth=-----username--=" + name);
		        		mPref.saveEvernoteUsername(name);
					} catch (Exception e) {
						LogUtils.d(mContext, TAG, "completeAuth=-----Exception--=" + e.toString());
					}
				} catch (OAuthException oae) {

				} catch (Exception e) {

				}
			}

		}else{
			LogUtils.d(mContext, TAG, "completeAuth=-mRequestToken----=" + mRequestToken);
		}
	}

	/**
	 * A saved user ID of 0 is treated as no saved login, and the current session is left as it is.
	 */
	public void setupSession() {
		if (mPref.getEvernoteUserID() != 0) {
			mAuthResult = new AuthenticationResult(mPref.getEvernoteAuthToken(), mPref.getEvernoteNoteStoreUrl(),
					mPref.getEvernoteWebApiUrlPrefix(), mPref.getEvernoteUserID());
			
			mSession = new EvernoteSession(mAppInfo, mAuthResult, getTempDir());
			LogUtils.d(mContext, TAG, "completeAuth=-mAuthResult----=" + mAuthResult + "==mSession=" + mSession);
		}
	}

	/**
	 * Resolves to the shotdocs/evernote folder under external storage and is handed to every
	 * EvernoteSession built here.
	 */
	private File getTempDir() {
		return new File(Environment.getExternalStorageDirectory(), EvernoteLib.APP_DATA_PATH);
	}

	/**
	 * Saved preferences are cleared even when no session exists in memory.
	 */
	public void logoutEvernote() {
		if (mSession != null) {
			mSession.logOut();
		}
		mPref.clearEvernoteSession();
	}

	/**
	 * Stays false until completeAuth, setupSession or getSession has built a session.
	 */
	public boolean checkLoginStatus() {
		return mSession != null && mSession.isLoggedIn();
	}
	
	public String getUsername() {
		return mPref.getEvernoteUsername();
	}

	/**
	 * Unlike setupSession this rebuilds from preferences without checking the user ID, so it
	 * always replaces mSession and returns it.
	 */
	public EvernoteSession getSession() {
		String sAuthToken = mPref.getEvernoteAuthToken();
		String sNoteStoreUrl = mPref.getEvernoteNoteStoreUrl();
		String sWebApiUrlPrefix = mPref.getEvernoteWebApiUrlPrefix();
		int sUserID = mPref.getEvernoteUserID();
		
		mAuthResult = new AuthenticationResult(sAuthToken, sNoteStoreUrl, sWebApiUrlPrefix, sUserID);
		mSession = new EvernoteSession(mAppInfo, mAuthResult, getTempDir());
		
		LogUtils.d(mContext, TAG, "completeAuth=getSession-mAuthResult----=" + mAuthResult + "==mSession=" + mSession);
		return mSession;
	}

	/**
	 * Called by getNoteBook only when no notebook with the expected name exists; the returned
	 * notebook carries the GUID that new notes point to.
	 */
	public Notebook createNoteBook() throws EDAMUserException, EDAMSystemException, TException{
		Notebook notebook =  new Notebook();
		notebook.setName(EVERNOTE_SHOTDOC_FOLDER);
		NoteStore.Client noteStore  = mSession.createNoteStore();
		notebook = noteStore.createNotebook(mSession.getAuthToken(), notebook);
		return notebook;
	}
	
	/**
	 * A text search on the title finds candidates, then each candidate is fetched in full and its
	 * trimmed title compared exactly, because the search can match notes whose title merely
	 * contains the words; for example a note titled "A.JPG " counts as a match for "A.JPG".
	 */
	private boolean checkNoteExist(String noteTitle) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException{
		NoteStore.Client noteStoreClient = mSession.createNoteStore();
		boolean isExist = false;
		
		//Finds notes in a user's account based on a combination of text searches (Evernote's Advanced Search) and/or result scoping parameters.
		//Only notes which match all of these restrictive rules will be returned.
		NoteFilter notefilter = new NoteFilter();
		notefilter.setWords(noteTitle);
		//Control what set of metadata fields should be returned for each note.
		NotesMetadataResultSpec noteMetaDataSpecs = new NotesMetadataResultSpec();
		// Only the first page of up to 100 results, from offset 0, is checked, even when
		// getTotalNotes reports more.
		NotesMetadataList notesMetaList = noteStoreClient.findNotesMetadata(mSession.getAuthToken(), notefilter, 0, 100, noteMetaDataSpecs);
		int totalNoteFound = notesMetaList.getTotalNotes();
		if(totalNoteFound > 0){
			List<NoteMetadata> listNoteSearch = notesMetaList.getNotes();
			for(NoteMetadata noteItem : listNoteSearch){
				// The flags request note content and resource data, so each candidate's
				// attachments are downloaded just to read its title.
				Note tmpNote = noteStoreClient.getNote(mSession.getAuthToken(), noteItem.getGuid(), true, true, false, false);
				if(noteTitle.trim().equals(tmpNote.getTitle().trim())){
					isExist = true;
					break;
				}
			}
		}
		return isExist;
	}
	
	public Note createShotDocNote(Note note) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException{
		Note noteOut = null;
		if( null != mSession && mSession.isLoggedIn()){
			NoteStore.Client noteStore  = mSession.createNoteStore();
			noteOut = noteStore.createNote(mSession.getAuthToken(), note);
		}
		return noteOut;
	}
	

	/**
	 * getSession runs first so the background search uses a session rebuilt from saved
	 * preferences; context must be an ImagesSelectionAct because the task casts it when done.
	 */
	public void  checkNotesExistFromList(Context context, List<String> lstFileName, boolean isSent){
		getSession();
		new EverNoteSearchAsyn(context, lstFileName, isSent).execute();
	}

	// searches Evernote for notes whose titles match the given file names
	class EverNoteSearchAsyn extends AsyncTask<Void, Void, Void>{
		private List<String> lstFileName;
		private List<String> lstFileNameInEverNote;
		private Context context;
		private boolean isSent;
		private ProgressDialog mDialog;

		public EverNoteSearchAsyn(Context cont, List<String> listFileName, boolean bSent){
			lstFileName = listFileName;
			lstFileNameInEverNote = new ArrayList<String>();
			context = cont;
			isSent = bSent;
			mDialog = new ProgressDialog(context);
			mDialog.setMessage(context.getString(R.string.reloading_file_tile));
			mDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			ImagesSelectionAct act = (ImagesSelectionAct) context;
			act.refreshGridView(lstFileNameInEverNote, isSent);
			mDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {

			for(String fileName : lstFileName){
			    try {
					boolean ret = checkNoteExist(fileName);
					if(ret){
						lstFileNameInEverNote.add(fileName);
					}
				} catch (EDAMUserException | EDAMSystemException | EDAMNotFoundException | TException e) { }
			}
			return null;
		}
	}
	/**
	 * The notebook is resolved once for the whole batch; each item's title comes from the date
	 * stored in DataSQLLib for its display file, and the loop stops at the first item whose upload
	 * does not return 1.
	 */
	public void uploadListItem(DataSQLLib dataSQLLib, ArrayList<ImagesSelectionAct.MyItem> lstItemsUpload, String preTitle, OperationCallback callback){
		Calendar cal = Calendar.getInstance();
		int result = 0;
		Notebook shotDocNoteBook = getNoteBook();
		if(shotDocNoteBook == null){
			//TO DO show message here
			callback.onError(ImagesSelectionAct.EVERNOTE);
			return;
		}
		for (int i = 0; i < lstItemsUpload.size(); i++) {
			ImagesSelectionAct.MyItem myItem = lstItemsUpload.get(i);
			String pathThump = myItem.getPath();
			String fileFull = myItem.getPathFileUpload();
			// The display image path is the thumbnail path with its marker swapped; a path without
			// the marker is used unchanged.
			String fileDisplay = pathThump.replaceFirst("_thump.JPGG", "_display.JPGG");

			File file = new File(fileFull);
			File fdisplay = new File(fileDisplay);
			String filename = fdisplay.getName();

			int id = dataSQLLib.getEventId(filename);
			ArrayList<String> listResult = dataSQLLib.getItemByKey(id);
			// Index 1 of the stored row is taken as the file's date string and parsed by
			// Utility.parseDate.
			String fileDate = listResult.get(1);
			try {
				Date current = Utility.parseDate(fileDate);

				Date calDate = cal.getTime();
				// Seconds become the current clock seconds plus the item index, so items get
				// distinct titles; with the clock at 30 seconds, items 0, 1 and 2 get 30, 31 and
				// 32, and values above 59 roll into the next minute.
				current.setSeconds(calDate.getSeconds() + i);
				String title = Utility.formatUploadFileName(current);
				String titleUpload = preTitle + title + ".JPG";

				//upload note
				result = uploadItem(file, fdisplay, titleUpload, current, dataSQLLib, shotDocNoteBook, true);
				// A result of 0 also ends the loop, so no more notes are created once the target
				// has changed.
				if(result != 1){
					break;
				}
			} catch (ParseException e) {
				result = -1;
				break;
			}
		}
        Log.e("EVERNOTE", "EVERNOTE result " + result);
        Log.e("EVERNOTE", "EVERNOTE target " + ImagesSelectionAct.getTargetUpload());
        // The callback fires only while the target is still 1. A result of 0 (the target changed
        // meanwhile) matches no branch.
        if(ImagesSelectionAct.EVERNOTE == ImagesSelectionAct.getTargetUpload()){
            if (result == 1) {
                callback.onSuccess(ImagesSelectionAct.EVERNOTE); // upload done.
            } else if (result == -1) {
                callback.onError(ImagesSelectionAct.EVERNOTE);//upload fail
            } else if (result == -2){
				callback.onErrorLimitStorage(ImagesSelectionAct.EVERNOTE); //limit quota
			}
        }
	}
	
	/**
	 * Single-file variant that adds one second instead of the item index and checks the target
	 * held by ViewModeAct rather than ImagesSelectionAct.
	 */
	public void uploadItem(DataSQLLib dataSQLLib, File file, File fdisplay, String preTitle, OperationCallback callback){
		Notebook shotDocNoteBook = getNoteBook();
		if(shotDocNoteBook == null){
			//TO DO show message here
			callback.onError(ImagesSelectionAct.EVERNOTE);
			return;
		}
        Calendar cal = Calendar.getInstance();

		String filename = fdisplay.getName();

		int id = dataSQLLib.getEventId(filename);
		ArrayList<String> listResult = dataSQLLib.getItemByKey(id);
		String fileDate = listResult.get(1);
		Date calDate = cal.getTime();
		// Starts as failure so that a parse error and an unchanged result both report onError.
		int result = -1;
		try {
			Date current = Utility.parseDate(fileDate);
			current.setSeconds(calDate.getSeconds() + 1);
			String title = Utility.formatUploadFileName(current);
			String titleUpload = preTitle + title + ".JPG";

			//upload note
			result = uploadItem(file, fdisplay, titleUpload, current, dataSQLLib, shotDocNoteBook, false);

		} catch (ParseException e) {
			result = -1;
		}

        Log.e("EVERNOTE", "Upload done result " + result);
        Log.e("EVERNOTE", "Upload target " + ViewModeAct.getTargetUpload());
		// The callback fires only when ViewModeAct's target is still Evernote; a result of 0
		// matches no branch and nothing is reported.
		if(ImagesSelectionAct.EVERNOTE == ViewModeAct.getTargetUpload()){
	        if (result == 1) {
	            callback.onSuccess(ImagesSelectionAct.EVERNOTE); // upload done.
	        } else if (result == -1) {
	            callback.onError(ImagesSelectionAct.EVERNOTE);//upload fail
	        }  else if (result == -2){
                callback.onErrorLimitStorage(ImagesSelectionAct.EVERNOTE); //limit quota
            }
        }
	}
	

	/**
	 * Returns 1 when the note is created and recorded. Returns 0 when the upload target changed
	 * and the created note was deleted again. Returns -2 on EDAMUserException and -1 when the
	 * session is not logged in or on any other exception.
	 */
	private int uploadItem(File file, File fdisplay, String title, Date current, DataSQLLib dataSQLLib, Notebook shotDocNoteBook, boolean isFromList){
		int result = -1;
		try {
			// To create a new Evernote-managed note, create a Note object
			// containing the title and body along with an optional notebook
			// GUID and/or list of tags. The notebook and tags must have already
			// been created using the methods described above.

			// To include an attachment such as an image in a note, first create
			// a
			// Resource for the attachment. At a minimum, the Resource contains
			// the
			// binary attachment data, an MD5 hash of the binary data, and the
			// attachment MIME type. It can also include attributes such as
			// filename and location.
			InputStream in = new BufferedInputStream(new FileInputStream(file.getPath()));
			// The stream is read fully to compute the hash and then closed, while FileData keeps
			// the file itself as the attachment body.
			FileData data = new FileData(EDAMUtil.hash(in), new File(file.getPath()));
			in.close();
			Resource resource = new Resource();
			resource.setData(data);
			MimeTypeMap.getFileExtensionFromUrl(file.getPath());
			// Every attachment is declared as image/jpeg whatever the file's extension.
			String mimeType = "image/jpeg";
			resource.setMime(mimeType);

			// Now, add new Resource to a Note's list of resources
			Note lastNote = new Note();
			lastNote.setTitle(title);
			lastNote.addToResources(resource);
			 
			// When note is rendered, include the corresponding string representation of the media in the note body
			String hashHex = EDAMUtil.bytesToHex(resource.getData().getBodyHash());
			String body = NOTE_PREFIX + "<en-media type=\"" + mimeType + "\" hash=\"" + hashHex + "\"/>" + NOTE_SUFFIX;
			lastNote.setContent(body);
			lastNote.setNotebookGuid(shotDocNoteBook.getGuid());

			// Returns null when the session is missing or logged out, which leaves result at -1.
			Note createdNoteResult = createShotDocNote(lastNote);
			Utility.formatUploadSaveSQLlite(current);

			Calendar cal=Calendar.getInstance();
            // Upload timestamp uses a two-digit year and two spaces between date and time, and is
            // stored with the display file name.
            SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd  HH:mm");
			String uploadDate = df.format(cal.getTime());

			if(createdNoteResult != null){
				// isFromList selects which activity's upload target is checked after the note
				// exists: ImagesSelectionAct for batch uploads, ViewModeAct for single ones.
				if(isFromList){
					if(ImagesSelectionAct.EVERNOTE == ImagesSelectionAct.getTargetUpload()){
						// The upload is recorded in the local database only when the target is
						// still Evernote at this point.
						dataSQLLib.addEvent(fdisplay.getName(), 0f, 0, null, null, uploadDate, null, null, false);
						result = 1;
					}else{
						// delete created note
						NoteStore.Client noteStore  = mSession.createNoteStore();
						noteStore.deleteNote(mSession.getAuthToken(), createdNoteResult.getGuid());
						result = 0;
					}
				} else {
					if(ImagesSelectionAct.EVERNOTE == ViewModeAct.getTargetUpload()){
						dataSQLLib.addEvent(fdisplay.getName(), 0f, 0, null, null, uploadDate, null, null, false);
						result = 1;
					}else{
						// delete created note
						NoteStore.Client noteStore  = mSession.createNoteStore();
						noteStore.deleteNote(mSession.getAuthToken(), createdNoteResult.getGuid());
						result = 0;
					}
				}

			}
		} catch (EDAMUserException edamuException) {
			// user errors are reported as an exceeded storage limit
			result = -2;
			LogUtils.d(mContext, "EDAMUserException==", edamuException.toString());
		} catch (Exception e) {
			result = -1;//upload fail
			LogUtils.d(mContext, "EDAMUserException==", e.toString());
		}
		return result;
	}

	
	/**
	 * Lists the account's notebooks and picks the first whose trimmed name equals
	 * EVERNOTE_SHOTDOC_FOLDER, creating it when none match; any exception, including one from a
	 * null session, yields null, which both upload methods report through onError.
	 */
	private Notebook getNoteBook(){
		Notebook result = null;
		Notebook shotDocNoteBook = null;
		try {
			NoteStore.Client noteStore  = mSession.createNoteStore();
			List<Notebook> lstNoteBook = noteStore.listNotebooks(mSession.getAuthToken());

			if(lstNoteBook != null && lstNoteBook.size() > 0){

				for(Notebook notebook : lstNoteBook){
					if(EVERNOTE_SHOTDOC_FOLDER.equals(notebook.getName().trim())){
						shotDocNoteBook = notebook;
						break;
					}
				}
			}

			if(shotDocNoteBook == null){
				shotDocNoteBook = createNoteBook();
			}
			result = shotDocNoteBook;
		} catch (EDAMUserException | EDAMSystemException | TException e) {
		} catch (Exception e) {
		}
		return result;
	}
}
