// Stand-in for com.dropbox.client2.exception.DropboxFileSizeException of the Dropbox v1 Android SDK (not
// served): compile-only, an error UploadPictureToDropBox catches.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
	public DropboxFileSizeException(String message) {
		super(message);
	}
}
