package de.valmebex.zeappwithdrawer.util;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the Drive v3 requests of the Drive backup. Each request runs on this helper's own
 * background thread, one after the other, and its result arrives as a {@link Task}.
 */
public final class DriveServiceHelper {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Fields requested for every file or folder the helper returns.
     */
    private static final String FILE_FIELDS = "id, name, mimeType, modifiedTime, size";

    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    /**
     * @param driveService Drive client, as built by {@link #getGoogleDriveService}.
     */
    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * Builds a Drive client that acts for {@code account} with the drive.file scope.
     *
     * @param context Application context.
     * @param account signed-in Google account.
     * @param appName application name sent with each request.
     * @return the Drive client.
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account, String appName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(appName)
                .build();
    }

    /**
     * Finds the folder {@code folderName}, not trashed, in {@code parentFolderId}, or anywhere when
     * that is null; creates it there when there is none.
     *
     * @param folderName name of the folder.
     * @param parentFolderId Drive id of the parent folder, or null.
     * @return the first folder found, or the new one.
     */
    public Task<GoogleDriveFileHolder> createFolderIfNotExist(final String folderName, final String parentFolderId) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                String query = "mimeType='" + FOLDER_MIME_TYPE + "' and name='" + folderName + "' and trashed=false";
                if (parentFolderId != null) {
                    query += " and '" + parentFolderId + "' in parents";
                }
                FileList result = mDriveService.files().list()
                        .setQ(query)
                        .setSpaces("drive")
                        .setFields("files(" + FILE_FIELDS + ")")
                        .execute();
                if (result.getFiles() != null && !result.getFiles().isEmpty()) {
                    return toHolder(result.getFiles().get(0));
                }

                File metadata = new File()
                        .setName(folderName)
                        .setMimeType(FOLDER_MIME_TYPE);
                if (parentFolderId != null) {
                    metadata.setParents(Collections.singletonList(parentFolderId));
                }
                File folder = mDriveService.files().create(metadata)
                        .setFields(FILE_FIELDS)
                        .execute();
                return toHolder(folder);
            }
        });
    }

    /**
     * Lists the files in a folder that are not trashed (the first page of the listing).
     *
     * @param folderId Drive id of the folder.
     * @return the files.
     */
    public Task<List<GoogleDriveFileHolder>> queryFiles(final String folderId) {
        return Tasks.call(mExecutor, new Callable<List<GoogleDriveFileHolder>>() {
            @Override
            public List<GoogleDriveFileHolder> call() throws Exception {
                FileList result = mDriveService.files().list()
                        .setQ("'" + folderId + "' in parents and trashed=false")
                        .setSpaces("drive")
                        .setFields("files(" + FILE_FIELDS + ")")
                        .execute();
                List<GoogleDriveFileHolder> holders = new ArrayList<>();
                if (result.getFiles() != null) {
                    for (File file : result.getFiles()) {
                        holders.add(toHolder(file));
                    }
                }
                return holders;
            }
        });
    }

    /**
     * Deletes a file or folder for good (it does not go to the trash).
     *
     * @param fileId Drive id of the file or folder.
     * @return a task that completes when it is deleted.
     */
    public Task<Void> deleteFolderFile(final String fileId) {
        return Tasks.call(mExecutor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mDriveService.files().delete(fileId).execute();
                return null;
            }
        });
    }

    /**
     * Uploads a local file into a folder.
     *
     * @param localFile file to upload.
     * @param mimeType MIME type of the content.
     * @param fileName name of the new Drive file.
     * @param folderId Drive id of the folder.
     * @return the new Drive file.
     */
    public Task<GoogleDriveFileHolder> uploadFile(final java.io.File localFile, final String mimeType,
                                                  final String fileName, final String folderId) {
        return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
            @Override
            public GoogleDriveFileHolder call() throws Exception {
                File metadata = new File()
                        .setName(fileName)
                        .setMimeType(mimeType)
                        .setParents(Collections.singletonList(folderId));
                File file = mDriveService.files().create(metadata, new FileContent(mimeType, localFile))
                        .setFields(FILE_FIELDS)
                        .execute();
                return toHolder(file);
            }
        });
    }

    private static GoogleDriveFileHolder toHolder(File file) {
        GoogleDriveFileHolder holder = new GoogleDriveFileHolder();
        holder.setId(file.getId());
        holder.setName(file.getName());
        holder.setMimeType(file.getMimeType());
        holder.setModifiedTime(file.getModifiedTime());
        holder.setSize(file.getSize());
        return holder;
    }
}
