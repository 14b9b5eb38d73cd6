// Stand-in for com.google.android.gms.drive.MetadataChangeSet of Google Play Services (not served):
// the title of a new item. The local Drive (see DriveApi) keeps no MIME type.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
