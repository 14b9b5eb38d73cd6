// Stand-in for com.google.android.gms.drive.DriveId of Google Play Services (not served): names an
// item of the local Drive (see DriveApi) by its path.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    @Override
    public String toString() {
        return "DriveId:" + file.getPath();
    }
}
