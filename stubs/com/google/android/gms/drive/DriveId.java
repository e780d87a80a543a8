// Stand-in for Google Play services' DriveId: a folder's path under the Drive folder, encoded as "DriveId:<path>".
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    private final String path;

    private DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String s) {
        if (!s.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        return new DriveId(s.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    // the folder's name
    public String getResourceId() {
        // Folders named alike under different paths share this value, unlike real resource ids,
        // which are unique per item.
        return new File(path).getName();
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(new File(Drive.getRoot(), path));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
