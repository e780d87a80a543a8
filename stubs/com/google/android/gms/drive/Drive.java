// Stand-in for Google Play services' Drive: Drive is the folder Drive/ on this device's external storage.
package com.google.android.gms.drive;

import android.os.Environment;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope();
    public static final Scope SCOPE_APPFOLDER = new Scope();
    public static final DriveApi DriveApi = new DriveApi();

    static File getRoot() {
        return new File(Environment.getExternalStorageDirectory(), "Drive");
    }
}
