// Stand-in for Google Play services' DriveApi: new contents are temp files in the Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveApi {

    /**
     * The client is never used here, whereas the real call runs through the given client against
     * the Drive service.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            File root = Drive.getRoot();
            root.mkdirs();
            File file = File.createTempFile("contents", ".tmp", root);
            return new PendingResult<>(new DriveContentsResult(new Status(true),
                    new DriveContents(file, new FileOutputStream(file))));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(false), null));
        }
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.getRoot());
    }

    // the folder picker
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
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
}
