// Stand-in for com.google.android.gms.drive.DriveApi of Google Play Services (not served): a small
// local Drive. Its root is the folder that the system property gms.drive.dir names (default:
// <files dir>/gms-drive); folders are directories and files are files, titled by their names.
// Trashed items are those moved into the root's ".trash" folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Resolves the root folder again on every call and answers queries by walking that folder tree on
 * disk, whereas the public class asks the Drive service.
 */
public class DriveApi {

    public static final String DIR_PROPERTY = "gms.drive.dir";
    static final String TRASH = ".trash";

    DriveApi() {
    }

    static File root(GoogleApiClient client) {
        String dir = System.getProperty(DIR_PROPERTY);
        File root = dir != null ? new File(dir) : new File(client.getContext().getFilesDir(), "gms-drive");
        root.mkdirs();
        return root;
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(root(client)));
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<DriveContentsResult>() {
            @Override
            public DriveContentsResult await() {
                return new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents());
            }
        };
    }

    /** Looks through the whole Drive, folders and files alike. */
    public PendingResult<MetadataBufferResult> query(final GoogleApiClient client, final Query query) {
        return new PendingResult<MetadataBufferResult>() {
            @Override
            public MetadataBufferResult await() {
                File root = root(client);
                Path trash = new File(root, TRASH).toPath();
                List<Metadata> found = new ArrayList<Metadata>();
                try (Stream<Path> items = Files.walk(root.toPath())) {
                    items.skip(1).filter(p -> !p.equals(trash))
                            .map(p -> new Metadata(new DriveId(p.toFile()), p.startsWith(trash)))
                            .filter(query::matches).forEach(found::add);
                } catch (IOException | UncheckedIOException e) {
                    // An I/O failure during the walk gives an internal-error status and a null
                    // buffer, so a caller must check the status before reading the buffer.
                    return new MetadataBufferResult(Status.RESULT_INTERNAL_ERROR, null);
                }
                return new MetadataBufferResult(Status.RESULT_SUCCESS, new MetadataBuffer(found));
            }
        };
    }

    public static class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBufferResult {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }
}
