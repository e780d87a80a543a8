// Stand-in for Google Play services' DriveResource: a file or folder under the Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveResource {
    final File file;

    DriveResource(File file) {
        this.file = file;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        // Ignores the client; success means the local file exists, whereas the real call asks
        // Drive through the client.
        return new PendingResult<>(new MetadataResult(new Status(file.exists()), new Metadata(file)));
    }

    public static class MetadataResult {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
