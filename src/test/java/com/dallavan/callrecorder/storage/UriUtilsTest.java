/*
 * Checks that UriUtils.getPathFromUri turns an external storage tree URI into a file path. For
 * document ID "primary:Music/Calls", the part after the colon is appended to the primary external
 * storage directory. An empty part yields that directory itself, and any other volume ID maps to
 * /storage/<volume>/<path>.
 */
package com.dallavan.callrecorder.storage;

import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    @Test
    public void treeUriBecomesPathOnItsVolume() {
        String root = Environment.getExternalStorageDirectory().getPath();
        assertEquals(root + "/Music/Calls", UriUtils.getPathFromUri(
                DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Music/Calls")));
        assertEquals(root, UriUtils.getPathFromUri(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:")));
        assertEquals("/storage/1A2B-3C4D/Rec", UriUtils.getPathFromUri(
                DocumentsContract.buildTreeDocumentUri(AUTHORITY, "1A2B-3C4D:Rec")));
    }
}
