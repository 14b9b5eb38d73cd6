// Stand-in for com.dropbox.client2.exception.DropboxUnlinkedException of the Dropbox v1 Android SDK (not
// served): compile-only, an error UploadPictureToDropBox catches.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
