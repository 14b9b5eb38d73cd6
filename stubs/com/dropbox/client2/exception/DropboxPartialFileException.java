// Stand-in for com.dropbox.client2.exception.DropboxPartialFileException of the Dropbox v1 Android SDK (not
// served): compile-only, an error UploadPictureToDropBox catches.
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
	public DropboxPartialFileException(String message) {
		super(message);
	}
}
