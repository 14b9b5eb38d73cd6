// Stand-in for com.dropbox.client2.exception.DropboxException of the Dropbox v1 Android SDK (not
// served): compile-only, the base of the v1 errors that UploadPictureToDropBox and DropBoxLib catch.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
