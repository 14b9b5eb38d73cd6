// Stand-in for com.google.android.gms.drive.DriveFolder of Google Play Services (not served): a
// folder of the local Drive (see DriveApi). Drive keeps items of one title side by side; here the
// later one gets a numbered name ("title (2)").
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Each create call writes to disk only when its result is awaited, after picking a free name,
 * whereas the public class hands the item to the Drive service.
 */
public class DriveFolder {

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    private File newItem(MetadataChangeSet changeSet) {
        File item = new File(driveId.file, changeSet.title);
        for (int n = 2; item.exists(); n++) {
            item = new File(driveId.file, changeSet.title + " (" + n + ")");
        }
        return item;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, final MetadataChangeSet changeSet,
            final DriveContents contents) {
        return new PendingResult<DriveFileResult>() {
            @Override
            public DriveFileResult await() {
                try (OutputStream out = new FileOutputStream(newItem(changeSet))) {
                    out.write(contents.toByteArray());
                    return new DriveFileResult(Status.RESULT_SUCCESS);
                } catch (IOException e) {
                    return new DriveFileResult(Status.RESULT_INTERNAL_ERROR);
                }
            }
        };
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, final MetadataChangeSet changeSet) {
        return new PendingResult<DriveFolderResult>() {
            @Override
            public DriveFolderResult await() {
                File folder = newItem(changeSet);
                if (!folder.mkdir()) {
                    return new DriveFolderResult(Status.RESULT_INTERNAL_ERROR, null);
                }
                return new DriveFolderResult(Status.RESULT_SUCCESS, new DriveFolder(new DriveId(folder)));
            }
        };
    }

    /**
     * Unlike the public result, this one carries only a status, with no handle on the new file.
     */
    public static class DriveFileResult {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static class DriveFolderResult {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
