// Stand-in for com.dropbox.client2.exception.DropboxServerException of the Dropbox v1 Android SDK
// (not served): compile-only, the server error UploadPictureToDropBox reads (status and body).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	public int error;
	public Error body;

	public DropboxServerException(String message) {
		super(message);
	}

	public static class Error {
		public String error;
		public String userError;
	}
}
