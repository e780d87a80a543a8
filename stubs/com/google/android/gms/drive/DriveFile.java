// Stand-in for Google Play services' DriveFile: a real file under the Drive folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile extends DriveResource {
    DriveFile(File file) {
        super(file);
    }
}
