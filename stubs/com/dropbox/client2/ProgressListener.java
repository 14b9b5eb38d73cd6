// Stand-in for com.dropbox.client2.ProgressListener of the Dropbox v1 Android SDK (not served):
// compile-only, the type of a parameter UploadPictureToDropBox passes as null.
package com.dropbox.client2;

public abstract class ProgressListener {
}
