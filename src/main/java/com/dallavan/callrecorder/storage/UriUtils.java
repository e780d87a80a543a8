/*
 * Converts a storage tree URI chosen through the document picker into a file system path.
 */
package com.dallavan.callrecorder.storage;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

public class UriUtils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getPathFromUri(Uri treeUri) {
        // Tree document ids have the form volume:path; "primary:Music/Calls" maps under external
        // storage, "1234-ABCD:Rec" to "/storage/1234-ABCD/Rec".
        String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volume = split[0];
        String dir = split.length > 1 ? split[1] : "";
        String root;
        if ("primary".equalsIgnoreCase(volume)) {
            root = Environment.getExternalStorageDirectory().getPath();
        } else {
            root = "/storage/" + volume;
        }
        return dir.isEmpty() ? root : root + "/" + dir;
    }
}
