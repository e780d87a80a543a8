// Stand-in for Google Play services' DriveFolder: a real folder under the Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFolder extends DriveResource {
    DriveFolder(File file) {
        super(file);
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        file.mkdirs();
        File target = new File(file, changeSet.title);
        // A file already bearing this title may be replaced or make the rename fail, while real
        // Drive keeps both files.
        boolean ok = contents.file.renameTo(target);
        return new PendingResult<>(new DriveFileResult(new Status(ok), new DriveFile(target)));
    }

    public static class DriveFileResult {
        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }
    }
}
