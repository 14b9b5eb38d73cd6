// Stand-in for com.dropbox.client2.exception.DropboxIOException of the Dropbox v1 Android SDK (not
// served): compile-only, an error UploadPictureToDropBox catches.
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {
	public DropboxIOException(String message) {
		super(message);
	}
}
