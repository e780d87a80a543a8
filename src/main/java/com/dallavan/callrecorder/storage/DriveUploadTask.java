/*
 * Uploads local recording files to Google Drive one after another on DriveTask's background
 * thread, then tells an optional listener whether the upload succeeded. For each path it creates
 * new Drive contents, copies the file bytes into them, and creates a file named after the local
 * file with an audio MIME type. The file goes into the given folder, or into the Drive root when
 * none was given. A missing file or any failed Drive step stops the loop and reports failure, but
 * files already created stay on Drive.
 */
package com.dallavan.callrecorder.storage;

import android.content.Context;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Task for uploading files to Google Drive.
 */
public class DriveUploadTask extends DriveTask<Void, Void, Metadata> {

    /**
     * Copy chunk of 5 × 1024 = 5120 bytes.
     */
    public static final int BUFFER_SIZE = 5 * 1024;
    private String [] filePaths;
    /**
     * Null means the Drive root, looked up at the first upload and then kept for the remaining
     * files.
     */
    private DriveFolder folder = null;
    private ResultListener listener = null;

    public DriveUploadTask(Context context, DriveFolder folder, String[] filePaths) {
        super(context);
        this.folder = folder;
        this.filePaths = filePaths;
    }

    @Override
    protected Metadata runTask(Void... params) {
        DriveResource.MetadataResult result = null;
        Metadata res = null;
        for(String filePath : filePaths) {
            File file = new File(filePath);
            // A missing file ends the whole batch, not just this path.
            if (!file.exists()) {
                return null;
            }

            // await blocks, which is acceptable only because runTask runs on the background thread
            // with a connected client.
            DriveApi.DriveContentsResult contentsResult = Drive.DriveApi.newDriveContents(getClient()).await();
            if (!contentsResult.getStatus().isSuccess()) {
                return null;
            }
            DriveContents contents = contentsResult.getDriveContents();
            OutputStream outputStream = contents.getOutputStream();

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                int c = 0;
                while ((c = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, c);
                }
                outputStream.close();
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                try {
                    if (inputStream != null)
                        inputStream.close();
                    outputStream.close();
                } catch (IOException ignored) {
                }
                return null;
            }

            String fileName = file.getName();
            int lastIndexStr = fileName.lastIndexOf(".");
            // "rec.amr" gives "amr" and so "audio/amr"; a name without a dot gives lastIndexOf -1,
            // and substring(0) returns the whole name.
            String fileExtension = fileName.substring(lastIndexStr + 1);

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(fileName)
                    .setMimeType("audio/" + fileExtension)
                    .build();

            if(folder == null){
                folder = Drive.DriveApi.getRootFolder(getClient());
            }

            DriveFolder.DriveFileResult createFileResult = folder.createFile(getClient(), changeSet, contents).await();
            if (!createFileResult.getStatus().isSuccess()) {
                return null;
            }
            result = createFileResult.getDriveFile().getMetadata(getClient()).await();
            if (!result.getStatus().isSuccess()) {
                return null;
            }
            // Overwritten on each pass, so this ends as the last uploaded file's metadata.
            res = result.getMetadata();
        }

        // result is null only when filePaths is empty, so an empty array reports failure.
        return (result == null) ? null : res;
    }

    @Override
    protected void onPostExecute(Metadata result) {
        deliverResult(result);
    }

    /**
     * Null means failure and non-null means success; with no listener set, nothing is reported.
     */
    protected void deliverResult(Metadata result) {
        super.onPostExecute(result);
        if (result == null) {
            if (listener != null)
                listener.onResult(false);
        } else {
            if (listener != null)
                listener.onResult(true);
        }
    }

    public interface ResultListener {
        public void onResult(boolean ok);
    }

    /**
     * Returns this for chaining, for example new DriveUploadTask(context, folder,
     * paths).setListener(l).execute(); it must be set before the task finishes for the result to
     * reach it.
     */
    public DriveUploadTask setListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }
}
