// Stand-in for com.google.android.gms.drive.Metadata of Google Play Services (not served): what the
// local Drive (see DriveApi) knows of an item.
package com.google.android.gms.drive;

public class Metadata {

    private final DriveId driveId;
    private final boolean trashed;

    Metadata(DriveId driveId, boolean trashed) {
        this.driveId = driveId;
        this.trashed = trashed;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return driveId.file.getName();
    }

    public boolean isTrashed() {
        return trashed;
    }
}
