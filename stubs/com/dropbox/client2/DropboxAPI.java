// Stand-in for com.dropbox.client2.DropboxAPI of the Dropbox v1 Android SDK (not served; the v1 API
// is retired): a compile-only surface with the members DropBoxLib and UploadPictureToDropBox name.
// No instance is ever made: uploads and sign-in go through dropbox-core-sdk (DropboxHelper).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.InputStream;

public abstract class DropboxAPI<SESS_T extends Session> {

	public abstract SESS_T getSession();

	public abstract Account accountInfo() throws DropboxException;

	public abstract Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException;

	public abstract UploadRequest putFileRequest(String path, InputStream is, long length, String parentRev,
			ProgressListener listener) throws DropboxException;

	public static class Account {
		public String displayName;
	}

	public static class Entry {
		public boolean isDeleted;
		public String path;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public interface UploadRequest {
		void upload() throws DropboxException;
	}
}
