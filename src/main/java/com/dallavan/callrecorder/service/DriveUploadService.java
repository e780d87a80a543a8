/*
 * Uploads a set of files to Google Drive in the background each time the service is started.
 * onStartCommand reads the file paths from the intent and the encoded folder id from the default
 * preferences, then runs a DriveUploadTask on the thread pool. The task's listener shows a toast
 * with the outcome and stops the service for that start.
 */
package com.dallavan.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.DriveUploadTask;
import com.dallavan.callrecorder.view.ToastUtils;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.lockscreen.recorder.callrecorder.R;

public class DriveUploadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String[] filePaths = intent.getStringArrayExtra("com.dallavan.keys.LIST_FILE_PATH");
        String folderId = AppUtils.getPreferences(this).getString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", null);
        // When no folder id has been saved, the folder is null and is passed to the task as is.
        DriveFolder folder = folderId == null ? null : DriveId.decodeFromString(folderId).asDriveFolder();
        ToastUtils.show(this, R.string.msg_uploading, Toast.LENGTH_SHORT);
        new DriveUploadTask(this, folder, filePaths).setListener(new DriveUploadTask.ResultListener() {
            @Override
            public void onResult(boolean ok) {
                ToastUtils.show(DriveUploadService.this, ok ? R.string.msg_upload_success : R.string.msg_upload_fail,
                        Toast.LENGTH_SHORT);
                // stopSelf(startId) stops the service only if no later start has arrived, so one
                // upload finishing does not end another that is still running.
                stopSelf(startId);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }
}
