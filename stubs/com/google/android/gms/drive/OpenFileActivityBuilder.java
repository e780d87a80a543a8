// Stand-in for Google Play services' folder picker: its result ("response_drive_id") comes from the host.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    public static final String ACTION_PICK = "com.google.android.gms.drive.action.PICK_FILE";

    private String[] mimeTypes;

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    /**
     * Needs a host activity handling this action, whereas the real sender opens the Drive picker.
     */
    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_PICK).putExtra("mimeTypes", mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                .getIntentSender();
    }
}
