// Stand-in for Google Play services' Metadata: read back from the file itself.
package com.google.android.gms.drive;

import android.webkit.MimeTypeMap;

import java.io.File;

public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public String getMimeType() {
        String name = file.getName();
        // Guessed from the extension, not stored.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
    }

    public long getFileSize() {
        return file.length();
    }
}
