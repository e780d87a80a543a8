// Stand-in for Google Play services' DriveContents: a temp file waiting to be placed in a folder.
package com.google.android.gms.drive;

import java.io.File;
import java.io.OutputStream;

public class DriveContents {
    final File file;
    private final OutputStream outputStream;

    DriveContents(File file, OutputStream outputStream) {
        this.file = file;
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
