// Stand-in for com.dropbox.client2.exception.DropboxParseException of the Dropbox v1 Android SDK (not
// served): compile-only, an error UploadPictureToDropBox catches.
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {
	public DropboxParseException(String message) {
		super(message);
	}
}
