/*
 * Uploads one image file to Evernote in the background and records the upload in the local
 * database. doInBackground hashes the file into a resource and finds the notebook named
 * EvernoteLib.EVERNOTE_SHOTDOC_FOLDER, creating it if it is absent. It then builds a note whose
 * ENML content embeds that resource by its hash and sends the note through evernoteLib. It returns
 * 1 on success, -2 on an EDAMUserException and -1 on any other exception; onPostExecute does
 * nothing with the result.
 */
package com.jp.shotdocs.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.evernote.client.conn.mobile.FileData;
import com.evernote.client.oauth.android.EvernoteSession;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.util.EDAMUtil;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.EvernoteLib;
import com.jp.shotdocs.libs.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Handle upload to Evernote server
 */
public class UploadPictureToEverNote extends AsyncTask<Void, Long, Integer> {

	private final String CLASS = "UploadPictureToEverNote";
	private String pre = "Untitled_";
	private EvernoteSession mSession;
	private String mErrorMsg;
	private DataSQLLib mDataSQLLib;
	private EvernoteLib evernoteLib;
	private long mFileLen;
	private File mFile;
	private Context mContext;
	private File mFileDisplay;
	/**
	 * Captured at construction, so the note title and the stored upload time reflect when the task
	 * was built, not when it ran.
	 */
	private Calendar cal;
	private boolean mViewMode;

	public UploadPictureToEverNote(final Context context, DataSQLLib dbSQLLib, EvernoteLib evernoteLib,
			EvernoteSession session, File file, File fdisplay, String preTitle, boolean isViewMode) {

		mContext = context;
		mDataSQLLib = dbSQLLib;
		this.evernoteLib = evernoteLib;
		mFileLen = file.length();
		mFile = file;
		mFileDisplay = fdisplay;
		mSession = session;
		mViewMode = isViewMode;
		pre = preTitle;
		cal = Calendar.getInstance();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		InputStream in;
		try {			
			in = new BufferedInputStream(new FileInputStream(mFile.getPath()));
			// Hashing reads the whole stream, which is then closed; FileData receives the file
			// itself by path.
			final FileData data = new FileData(EDAMUtil.hash(in), new File(mFile.getPath()));

			in.close();
			// Create a new Resource
			Resource resource = new Resource();
			resource.setData(data);

			// The extension is looked up but the resource is always sent as PNG
			MimeTypeMap.getFileExtensionFromUrl(mFile.getPath());
			String mimeType = "image/png";

			resource.setMime(mimeType);

			NoteStore.Client noteStore = mSession.createNoteStore();
			List<Notebook> lstNoteBook = noteStore.listNotebooks(mSession.getAuthToken());
			Notebook shotDocNoteBook = null;
			
			// A null or empty list skips the search and goes straight to creating the notebook.
			if(lstNoteBook != null && lstNoteBook.size() > 0){
				for (Notebook notebook : lstNoteBook) {
					// Names are trimmed, then compared exactly and case-sensitively; the first
					// match wins.
					String nameNoteBook = notebook.getName().trim();
					if(EvernoteLib.EVERNOTE_SHOTDOC_FOLDER.equals(nameNoteBook)){
						shotDocNoteBook = notebook;
						break;
					}					
				}
			}
			if(shotDocNoteBook == null){
				shotDocNoteBook = evernoteLib.createNoteBook();
			}
			
			// Create note object
			Note note = new Note();
			Date current = cal.getTime();
			String title = Utility.formatUploadFileName(current);
			// The title is the prefix, then the time formatted by Utility, then ".JPG".
			note.setTitle(pre + title + ".JPG");
			note.addToResources(resource);

			// The en-media hash is the hex form of the resource's body hash, which is how ENML
			// ties the tag to the attached image.
			String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" + "<en-note>"
					+ "<en-media type=\"" + mimeType + "\" hash=\""
					+ EDAMUtil.bytesToHex(resource.getData().getBodyHash()) + "\"/>" + "</en-note>";

			note.setContent(content);
			note.setNotebookGuid(shotDocNoteBook.getGuid());
			// Finally, send the new note to Evernote using the
			// createNote method
			// The new Note object that is returned will
			// contain server-generated values like the GUID and created
			// timestamp.
			Note createdNoteResult = evernoteLib.createShotDocNote(note);
			String evernoteUpLoad = Utility.formatUploadSaveSQLlite(current);
			Date date = new Date(mFileDisplay.lastModified());
			// hh is a 12-hour field with no AM/PM marker, so a file modified at 2:05 PM shows as
			// 02:05.
			String titleDisplay= DateFormat.format("yy/MM/dd hh:mm", date).toString();
			
			// The database row is written only when a note comes back, but 1 is returned either
			// way.
			if(createdNoteResult != null){
				// The Evernote upload time goes in the sixth argument, and the slot before it
				// stays null.
				mDataSQLLib.addEvent(mFileDisplay.getName(), 0.0f,  0,
						titleDisplay, null, evernoteUpLoad, null, null, false);
			}
			return 1;
		} catch (EDAMUserException e) {
			// Couldn't upload it
			return -2;
		} catch (Exception ex) {
			// Any other failure, such as I/O or notebook lookup or creation, maps to -1.
			return -1;
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {

	}

	@Override
	protected void onPostExecute(Integer result) {

	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
		error.show();
	}
}
