/*
 * Synchronises the app database with one file in Dropbox, keeping a timestamped log and a syncing
 * flag that listeners receive on the main thread. startSync does its work on a background thread.
 * If the cloud has no file yet, it exports the database and uploads it. If the cloud revision
 * matches the stored one, it merges the existing local copy. Otherwise it downloads the file,
 * decrypts it if a key is set, merges it through the database manager, and uploads the merged file
 * when the merge changed it. A cancel flag is polled between these steps, and the client only
 * exists after a token is known.
 */
package com.lantenex.MoneyControl.Common.Model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.WriteMode;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.enums.ConflictResolution;
import com.lantenex.MoneyControl.Common.Model.enums.OperationResult;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;
import com.lantenex.util.DateUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import okhttp3.OkHttpClient;

/**
 * Process-wide singleton reached through getInstance. Its field initialisers and constructor call
 * DatabaseManager.peekInstance(), so the database manager must exist before the first getInstance
 * call.
 */
public class DropboxSync
{
	/**
	 * Created lazily by getInstance with an unsynchronised null check.
	 */
	private static DropboxSync s_instance = null;
    // The Dropbox servers and HTTP client of new clients; a test points them at a local stand-in server with setServer
    private static DbxHost host = DbxHost.DEFAULT;
    private static OkHttpClient httpClient = OkHttp3Requestor.defaultOkHttpClient();
    /**
     * Built on the first log entry with a fixed US-locale pattern, so timestamps look the same
     * whatever the device language.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Receives the whole log text after each change, delivered through a runnable posted to the
     * main looper.
     */
    public interface SyncLogListener {
        void onStatusChanged(final String status);
    }

    /**
     * Told when a run starts or stops, also on the main looper.
     */
    public interface SyncStateListener {
        void onSyncingChanged(final boolean syncing);
    }

    /**
     * Both lists are created on the first add. Notifications iterate over a copy, so listeners may
     * be added or removed during delivery without affecting the round in progress.
     */
    private Vector<SyncLogListener> logListeners;
    private Vector<SyncStateListener> stateListeners;

    /**
     * Null until a token is applied; isConnected tests exactly this, and disconnect sets it back
     * to null.
     */
    private DbxClientV2 client;
    /**
     * Newest-first log: each entry is a timestamp, then "\n\t" and the message, and entries are
     * joined by "\n\n". It is volatile because the background task writes it while the UI reads it
     * through getStatus.
     */
    private volatile String status = "";
    private volatile boolean syncing;
    /**
     * Set by requestCancel from another thread and polled by the background task between sync
     * steps.
     */
    private volatile boolean canceled;
    /**
     * True once this run has downloaded the cloud file; performSync then adds ForeignToLocal to
     * the conflict behaviours.
     */
    private boolean downloaded;
    /**
     * Plain copy exchanged with Dropbox: downloads and exports overwrite it, and uploads send it
     * or its encrypted twin.
     */
    private File localFile = DatabaseManager.peekInstance().getContext().getDatabasePath("MoneyControl.sync");
    /**
     * Receives the encrypted form of localFile, and is uploaded instead of it whenever a cipher
     * key is set.
     */
    private File encryptedFile = DatabaseManager.peekInstance().getContext().getDatabasePath("MoneyControl.sync_encrypted");

    /**
     * Labels each way a run can end; passed with a log message to completeSync and
     * finishWithResult.
     */
    private enum SyncResult {
        NoSync,
        CompleteNoErrors,
        NoChangeNoSync,
        MetadataDownloadError,
        FileDownloadError,
        FileUploadError,
        Conflict,
        EncryptionError,
        DecryptionError,
        NoWifi,
        SyncProcessError,
        SyncLocalCopyError,
        DropboxDatabaseError,
        DropboxAuthTokenError,
        SyncCanceled
    }

    /**
     * Restores a previously stored token into a client and logs the connection state; with no
     * stored token the instance stays disconnected.
     */
    private DropboxSync() {
        encryptedFile =  DatabaseManager.peekInstance().getContext().getDatabasePath("MoneyControl.sync_encrypted");

        initClient(AppSettings.getDropboxUserSecret());
        refreshConnection();
    }

    /**
     * Only clients built afterwards are affected: initClient reads host and httpClient when it
     * creates a client, and it does nothing while one already exists.
     */
    public static void setServer(DbxHost dbxHost, OkHttpClient okHttpClient) {
        host = dbxHost;
        httpClient = okHttpClient;
    }

    public static DropboxSync getInstance() {
        if (s_instance == null) {
            s_instance = new DropboxSync();
        }

        return s_instance;
    }

    /**
     * An id of 0 means no message, which lets the completion methods be called with 0 to skip
     * their extra line.
     */
    private void logResource(int resourceID) {
        if (resourceID > 0) {
            logMessage(DatabaseManager.peekInstance().getContext().getResources().getString(resourceID));
        }
    }

    private void setRevision(String revision) {
        AppSettings.setDropboxRevisionId(revision);
    }

    /**
     * Replaces the newest log entry with a percentage line. The message of the newest entry is
     * taken from after the first "\n\t" through the next "\n\n". Only if that message contains the
     * upload or download progress label is the entry dropped and "label N%" logged in its place.
     * For example, processed 50 and total 200 gives "label 25%".
     */
    private void reportProgress(long processed, long total) {
        final String status = getStatus();
        if (status != null) {
            int i = status.indexOf("\n\t");
            if (i != -1) {
                int end = i + "\n\t".length();
                int begin = end;
                end = status.indexOf("\n\n", end);
                if (end == -1)
                    end = status.length() - 1;
                else
                    end += "\n\n".length();

                if (begin < end) {
                    String prefix = status.substring(begin, end);
                    String prefixID = DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_UploadProgress);
                    String prefixID2 = DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_DownloadProgress);
                    if (!prefix.contains(prefixID)) {
                        if (prefix.contains(prefixID2))
                            prefixID = prefixID2;
                        else
                            prefixID = null;
                    }

                    if (prefixID != null) {
                        // Clamps processed into 0..total, so negative or overshooting counts show
                        // as 0% or 100%.
                        processed = Math.max(processed, 0L);
                        processed = Math.min(processed, total);
                        double percent = (double) processed / (double) total * 100.0f;
                        String newStatus = String.format(Locale.getDefault(), "%s %.0f%%", prefixID, percent);
                        // Keeps only the older entries that follow the separator. When there is no
                        // separator, end is length−1, so end+1 equals the length and the log
                        // becomes empty: the sole entry is replaced. The quiet set avoids one
                        // notification, and logMessage then notifies once with the combined text.
                        if (end + 1 < status.length())
                            setStatusQuietly(status.substring(end, status.length()));
                        else
                            setStatusQuietly("");

                        logMessage(newStatus);
                    }
                }
            }
        }
    }

    /**
     * Notifies only on an actual change. Each posted runnable reads the field when it runs, so it
     * delivers the value current at that moment.
     */
    private void setSyncing(boolean syncing) {
        if (this.syncing != syncing) {
            this.syncing = syncing;

            if (stateListeners != null && !stateListeners.isEmpty()) {
                // A listener that throws is ignored, so the remaining listeners are still called.
                final Vector<SyncStateListener> listeners = new Vector<>(stateListeners);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SyncStateListener listener : listeners) {
                            try {
                                listener.onSyncingChanged(DropboxSync.this.syncing);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Prefixing "\n\n" before logMessage adds its own separator leaves a wider gap between this
     * run's entries and the previous run's.
     */
    private void beginSync() {
        if (getStatus().length() > 0)
            setStatus("\n\n" + getStatus());

        logResource(R.string.LOC_Sync_Log_SyncStarted);
    }

    /**
     * Ends a run: logs the optional reason and exception text, then the completion line, and
     * clears syncing. Clearing syncing is what lets startSync start another run and stops
     * requestCancel from taking effect.
     */
    private void completeSync(SyncResult syncResult, int resourceID, Exception exc) {
        logResource(resourceID);
        if (exc != null) {
            logMessage(exc.getLocalizedMessage());
        }

        logResource(R.string.LOC_Sync_Log_SyncCompleted);

        setSyncing(false);
    }

    /**
     * Used once the database stage has begun: it adds the database-sync-completed line, then ends
     * the run through completeSync with no further message.
     */
    private void finishWithResult(SyncResult syncResult, int resourceID, Exception exc) {
        logResource(resourceID);
        if (exc != null) {
            logMessage(exc.getLocalizedMessage());
        }

        logResource(R.string.LOC_Dropbox_Log_DatabaseSyncCompleted);

        completeSync(syncResult, 0, null);
    }

    private void refreshConnection() {
        logResource(isConnected() ? R.string.LOC_Common_Connected : R.string.LOC_Common_NotConnected);
    }

    /**
     * Clears only the stored token; disconnect also drops the client and the revision.
     */
    private void resetSession() {
        AppSettings.clearDropboxUserSecret();
    }

    /**
     * Creates a client only when none exists and a token is given, and stores the token so the
     * constructor can restore it on the next launch. A later call with a different token keeps the
     * existing client.
     */
    private void initClient(String userSecret) {
        if (client == null && userSecret != null) {
            AppSettings.setDropboxUserSecret(userSecret);

            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("MoneyControl")
                                                        .withHttpRequestor(new OkHttp3Requestor(httpClient))
                                                        .build();
            client = new DbxClientV2(config, userSecret, host);
        }
    }

    private String getRevision() {
        return AppSettings.getDropboxRevisionId();
    }

    private String getBackupKey() {
        return AppSettings.getDropboxPreviousEncryptionKey();
    }

    /**
     * Null is stored as the empty string. One notification is posted per call, and because
     * listeners read the field when they run, rapid updates may deliver the latest text more than
     * once.
     */
    private void setStatus(String status) {
        this.status = status != null ? status : "";
        if (logListeners != null && !logListeners.isEmpty()) {
            final Vector<SyncLogListener> listeners = new Vector<>(logListeners);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SyncLogListener listener : listeners) {
                        try {
                            listener.onStatusChanged(DropboxSync.this.status);
                        }
                        catch (Exception ignored) {}
                    }
                }
            });
        }
    }

    /**
     * Changes the text without notifying listeners; reportProgress uses it just before logMessage
     * sends the combined result.
     */
    private void setStatusQuietly(String status) {
        this.status = status != null ? status : "";
    }

    /**
     * Prepends a new entry. For example, with log "old" and item "a\nb" at time T, the log becomes
     * "T\n\ta\n\tb\n\nold". Indenting embedded newlines keeps a multi-line message inside one
     * entry, which reportProgress relies on when it searches for "\n\n" as the end of the newest
     * entry.
     */
    private void logMessage(String item) {
        if (item != null && item.length() > 0) {
            item = item.replace("\n", "\n\t");
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            }

            String status = getStatus();
            if (status != null && status.length() > 0)
                status = "\n\n" + status;

            String timeStamp = dateFormat.format(DateUtils.now());

            setStatus(timeStamp + "\n\t" + item + status);
        }
    }

    /**
     * Merges the sync file with the database. The conflict behaviours always include
     * LocalToForeign, add ForeignToLocal only after a download in this run, and add
     * ForeignOverridesLocal unless local data is set to override the cloud. For example, with no
     * download and local overriding, only LocalToForeign is passed.
     */
    private void performSync(String revID) {
        if (canceled) {
            completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
            return;
        }

        logResource(R.string.LOC_Dropbox_Log_BeginDatabaseSyncProcess);

        EnumSet<ConflictResolution> conflictBehaviors = EnumSet.of(ConflictResolution.LocalToForeign);
        if (downloaded) {
            conflictBehaviors.add(ConflictResolution.ForeignToLocal);
        }

        if (!AppSettings.isDropboxLocalOverridesCloud()) {
            conflictBehaviors.add(ConflictResolution.ForeignOverridesLocal);
        }

        // Given the same file name that localFile uses, and the conflict set built above.
        ValidationState state = DatabaseManager.peekInstance().syncDatabase("MoneyControl.sync", conflictBehaviors);

        if (canceled) {
            completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
            return;
        }

        if (state.getResult() == OperationResult.OK) {
            logResource(R.string.LOC_Dropbox_Log_EndDatabaseSyncProcess);

            // Recorded before any upload, so that when nothing needs uploading the next run sees
            // this cloud revision as merged and skips the download. A successful upload later
            // replaces it with the new revision.
            setRevision(revID);

            // Foreign changes are what the merge wrote into the sync file for the cloud; local
            // changes are what it applied to the device database, as the two log captions state.
            if (state.getForeignChanges().getTotal() == 0) {
                logResource(R.string.LOC_Sync_Log_LocalDataUnchanged);
            }
            else {
                String syncLocalToCloud = String.format(DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_SyncResultSummary),
                        state.getForeignChanges().bookings,
                        state.getForeignChanges().templates,
                        state.getForeignChanges().categories,
                        state.getForeignChanges().accounts,
                        state.getForeignChanges().persons,
                        state.getForeignChanges().groups,
                        state.getForeignChanges().shortcuts,
                        state.getForeignChanges().deleted);

                logMessage(DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_SyncLocalToCloud) + ":\r\n" + syncLocalToCloud);
            }

            if (state.getLocalChanges().getTotal() == 0) {
                logResource(R.string.LOC_Dropbox_Log_DropboxDataUnchanged);
            }
            else {
                String syncCloudToLocal = String.format(DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_SyncResultSummary),
                        state.getLocalChanges().bookings,
                        state.getLocalChanges().templates,
                        state.getLocalChanges().categories,
                        state.getLocalChanges().accounts,
                        state.getLocalChanges().persons,
                        state.getLocalChanges().groups,
                        state.getLocalChanges().shortcuts,
                        state.getLocalChanges().deleted);

                logMessage(DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_SyncCloudToLocal) + ":\r\n" + syncCloudToLocal);
            }

            // Uploads only when the merge changed the sync file; otherwise the cloud copy already
            // matches and the run ends here.
            if (state.getForeignChanges().getTotal() > 0) {
                uploadFile(getRevision());
            }
            else {
                finishWithResult(SyncResult.CompleteNoErrors, 0, null);
            }
        }
        else if (state.getResult() == OperationResult.DatabaseError) {
            completeSync(SyncResult.DecryptionError, R.string.LOC_Sync_Log_CloudDatabaseError, null);
        } else {
            finishWithResult(SyncResult.DecryptionError, R.string.LOC_Dropbox_Log_DatabaseSyncError, null);
        }
    }

    /**
     * Used when the cloud has no file: exports the whole database into localFile and uploads it.
     * The stored revision is cleared first, so a failed upload leaves no revision that claims a
     * merged cloud copy.
     */
    private void syncFromLocalCopy() {
        if (canceled) {
            completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
            return;
        }

        Exception exportError = DatabaseManager.peekInstance().exportDatabase(localFile);
        if (exportError == null) {
            setRevision(null);

            uploadFile(null);
        }
        else {
            finishWithResult(SyncResult.SyncLocalCopyError, R.string.LOC_Dropbox_Log_SyncLocalCopyError, exportError);
        }
    }

    /**
     * Encrypts localFile into encryptedFile when a key is set, uploads the chosen file over
     * "/MoneyControl.sync", and records the revision Dropbox returns.
     */
    private void uploadFile(String currentRevisionId) {
        if (canceled) {
            completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
            return;
        }

        String key = getCipherKey();

        File selectedFile = localFile;

        // An empty key means localFile is uploaded as plain data.
        if (key.length() > 0) {
            logResource(R.string.LOC_Dropbox_Log_FileEncryption);
            selectedFile = encryptedFile;
            Exception encryptionError = encryptFile(key, localFile, encryptedFile);

            if (encryptionError != null) {
                finishWithResult(SyncResult.EncryptionError, R.string.LOC_Sync_Log_FileEncryptionError, null);
                return;
            }
        }

        if (canceled) {
            completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
            return;
        }

        logResource(R.string.LOC_Dropbox_Log_UploadStarted);

        FileMetadata metadata = null;
        InputStream in = null;
        try {
            // Logs a "0%" progress entry that reportProgress later rewrites to 100% once the
            // upload returns.
            logMessage(DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_UploadProgress) + " 0%");
            in = new FileInputStream(selectedFile);
            // OVERWRITE replaces any existing file at the path, autorename is off, and mute asks
            // Dropbox not to notify the user's other devices.
            metadata = client.files().uploadBuilder("/MoneyControl.sync")
                    .withMode(WriteMode.OVERWRITE)
                    .withAutorename(false)
                    .withMute(true)
                    .uploadAndFinish(in);
        }
        catch (Exception exc) {
            finishWithResult(SyncResult.FileUploadError, R.string.LOC_Sync_Log_UploadError, exc);
            return;
        }
        finally {
            // A failure while closing the stream also ends the run as an upload error.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception exc) {
                    finishWithResult(SyncResult.FileUploadError, R.string.LOC_Sync_Log_UploadError, exc);
                    return;
                }
            }
        }

        reportProgress(100, 100);
        if (canceled) {
            completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
            return;
        }

        if (metadata != null) {
            // A path other than the requested one means the upload landed under a different name.
            // That copy is deleted and the run ends as a conflict, leaving the stored revision
            // unchanged.
            if (metadata.getPathDisplay().equals("/MoneyControl.sync")) {
                setRevision(metadata.getRev());
            } else {
                try {
                    client.files().delete(metadata.getPathDisplay());
                }
                catch (Exception ex) {
                    completeSync(SyncResult.FileUploadError, R.string.LOC_Sync_Log_UploadError, ex);
                    return;
                }

                finishWithResult(SyncResult.Conflict, R.string.LOC_Dropbox_Log_FileConflict, null);
                return;
            }

            finishWithResult(SyncResult.CompleteNoErrors, 0, null);

        } else {
            completeSync(SyncResult.FileUploadError, R.string.LOC_Sync_Log_UploadError, null);
        }
    }

    /**
     * Returns at once when disconnected or already syncing. The flags are set on the calling
     * thread before the task starts, so an immediate second call sees syncing and returns. The
     * work runs on the thread-pool executor rather than AsyncTask's serial default.
     */
    public void startSync() {
        if (isConnected() == false || isSyncing())
            return;

        canceled = false;
        setSyncing(true);
        downloaded = false;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                beginSync();

                // With no stored revision, the existing localFile is backed up first, because this
                // run will overwrite it by a download or an export.
                if (getRevision().length() == 0 && localFile.exists()) {
                    BackupFiles.backupFile(localFile);
                }

                logResource(R.string.LOC_Dropbox_Log_DatabaseSyncStarted);

                if (canceled) {
                    completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
                    return null;
                }

                FileMetadata metadata = null;
                try {
                    metadata = (FileMetadata) client.files().getMetadata("/MoneyControl.sync");
                }
                catch (DbxException e) {
                    // Only a path lookup reporting NOT_FOUND counts as "no cloud file yet"; any
                    // other metadata failure ends the run.
                    boolean notFound = false;
                    if (e instanceof GetMetadataErrorException) {
                        final GetMetadataErrorException errorException = (GetMetadataErrorException) e;

                        if (errorException.errorValue.isPath() &&
                                errorException.errorValue.getPathValue().tag() == LookupError.Tag.NOT_FOUND) {
                            notFound = true;

                            // file does not exist yet
                        }
                    }

                    if (!notFound) {
                        completeSync(SyncResult.MetadataDownloadError, R.string.LOC_Sync_Log_DownloadError, e);
                        return null;
                    }
                }

                // Metadata is null here only after the not-found case; with no cloud file, a fresh
                // export is uploaded instead of merging.
                if (metadata == null || metadata.getRev() == null) {
                    syncFromLocalCopy();
                    return null;
                }

                if (canceled) {
                    completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
                    return null;
                }

                // A matching revision means the cloud file has not changed since the last merge,
                // so the download is skipped and the existing localFile is merged directly.
                if (getRevision().equals(metadata.getRev())) {
                    DropboxSync.this.performSync(getRevision());
                    return null;
                }

                logResource(R.string.LOC_Dropbox_Log_DownloadStarted);

                if (canceled) {
                    completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
                    return null;
                }

                OutputStream out = null;
                try {
                    logMessage(DatabaseManager.peekInstance().getContext().getResources().getString(R.string.LOC_Sync_Log_DownloadProgress) + " 0%");
                    out = new FileOutputStream(localFile);
                    // Writes the cloud file over localFile in place.
                    client.files().download("/MoneyControl.sync").download(out);
                }
                catch (Exception exc) {
                    finishWithResult(SyncResult.FileDownloadError, R.string.LOC_Sync_Log_DownloadError, exc);
                    return null;
                }
                finally {
                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (Exception exc) {
                            finishWithResult(SyncResult.FileDownloadError, R.string.LOC_Sync_Log_DownloadError, exc);
                            return null;
                        }
                    }
                }

                reportProgress(100, 100);
                if (canceled) {
                    completeSync(SyncResult.SyncCanceled, R.string.LOC_Sync_Log_SyncCanceled, null);
                    return null;
                }

                downloaded = true;

                String password = getCipherKey();
                String backupKey = getBackupKey();
                // An empty key means the cloud file is plain. Otherwise it is decrypted in place,
                // and the previous key is tried if the current one fails, so files encrypted
                // before a key change stay readable.
                if (!password.equals("")) {
                    Exception e2 = decryptWithFallback(password, backupKey, localFile, localFile);
                    if (e2 != null) {
                        completeSync(SyncResult.DecryptionError, R.string.LOC_Sync_Log_FileDecryptionError, e2);
                    } else {
                        performSync(metadata.getRev());
                    }
                } else {
                    performSync(metadata.getRev());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Returns the close failure instead of throwing it; null is a no-op that returns null.
     */
    public Exception closeQuietly(Closeable obj) {
        Exception result = null;
        if (obj != null) {
            try {
                obj.close();
            } catch (Exception e) {
                result = e;
            }
        }

        return result;
    }

    /**
     * Copies in 64 KiB chunks until end of stream, then flushes and closes both streams, so
     * callers must not reuse them. The first failure is returned rather than thrown.
     */
    public Exception copyStream(InputStream input, OutputStream output) {
        Exception result = null;
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }

            output.flush();

            output.close();
            input.close();
        } catch (Exception e) {
            result = e;
        }

        return result;
    }

    @SuppressLint("TrulyRandom")
    public Exception transformFile(String password, int mode, File sourceFile, File outputFile) {
        Exception result = null;

        CipherInputStream cipherIn = null;

        try {
            File actualOutputFile = outputFile;
            if (outputFile.getAbsolutePath().equals(sourceFile.getAbsolutePath())) {
                actualOutputFile = new File(outputFile.getParentFile(), "cryptionBuffer");
                try {
                    actualOutputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                }
            }

            FileInputStream fileIn = null;
            FileOutputStream fileOut = null;
            try {
                fileIn = new FileInputStream(sourceFile);
                fileOut = new FileOutputStream(actualOutputFile);

                DESKeySpec keySpec = new DESKeySpec(password.getBytes());
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");

                byte[] iv = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
                IvParameterSpec ivParams = new IvParameterSpec(iv);

                if (mode == Cipher.ENCRYPT_MODE) {
                    cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
                    cipherIn = new CipherInputStream(fileIn, cipher);
                    result = copyStream(cipherIn, fileOut);
                    // copyStream has already closed fileOut, so it is cleared before the finally
                    // block closes the remaining streams.
                    fileOut = null;
                }
                else if (mode == Cipher.DECRYPT_MODE) {
                    cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
                    // read through the cipher: a CipherOutputStream may drop the bad padding a wrong key leaves
                    cipherIn = new CipherInputStream(fileIn, cipher);
                    result = copyStream(cipherIn, fileOut);
                }
            }
            catch (Exception exc) {
                result = exc;
            }
            finally {
                closeQuietly(fileIn);
                closeQuietly(fileOut);
                closeQuietly(cipherIn);
            }

            try {
                // The buffer replaces the output only on success: the old output is deleted first,
                // then the buffer is renamed into its place.
                if (result == null && !actualOutputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    actualOutputFile.renameTo(outputFile);
                }
            }
            catch (Exception exc) {
                if (result == null) {
                    result = exc;
                }
            }
        }
        catch (Exception exc) {
            result = exc;
        }

        return result;
    }

    /**
     * A failed first attempt leaves the file untouched, so the second attempt reads the original
     * bytes. If both attempts fail, the exception from the first attempt is returned.
     */
    public Exception decryptWithFallback(String password, String fallbackPassword, File inputFile, File outputFile) {
        Exception result = transformFile(password, Cipher.DECRYPT_MODE, inputFile, outputFile);
        if (result != null) {
            if (transformFile(fallbackPassword, Cipher.DECRYPT_MODE, inputFile, outputFile) == null) {
                result = null;
            }
        }

        return result;
    }

    private Exception encryptFile(String password, File sourceFile, File outputFile) {
        return transformFile(password, Cipher.ENCRYPT_MODE, sourceFile, outputFile);
    }

    /**
     * Does nothing while connected. With the Dropbox app installed it starts OAuth directly;
     * otherwise it shows a hint dialog and starts OAuth when the dialog is dismissed. The
     * resulting token is collected later by finishAuthentication.
     */
    public void authenticate(final Activity activity) {
        if (isConnected() == false && activity != null) {
            PackageManager packageManager = activity.getPackageManager();

            boolean dbxInstalled;
            try {
                packageManager.getPackageInfo("com.dropbox.android", PackageManager.GET_ACTIVITIES);
                dbxInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                dbxInstalled = false;
            }

            if (dbxInstalled) {
                Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(activity.getString(R.string.LOC_Common_Hint));
                builder.setMessage(activity.getString(R.string.LOC_Dropbox_OAuthRedirectHint));
                builder.setNeutralButton(activity.getString(R.string.LOC_Common_OK), null);
                AlertDialog dialog = builder.create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Duplicates are allowed: a listener added twice is notified twice, and each remove call takes
     * out one occurrence.
     */
    public void addLogListener(SyncLogListener listener) {
        if (logListeners == null) {
            logListeners = new Vector<>();
        }

        logListeners.addElement(listener);
    }

    public void addStateListener(SyncStateListener listener) {
        if (stateListeners == null) {
            stateListeners = new Vector<>();
        }

        stateListeners.addElement(listener);
    }

    public void removeLogListener(SyncLogListener listener) {
        if (logListeners != null)
            logListeners.removeElement(listener);
    }

    public void removeStateListener(SyncStateListener listener) {
        if (stateListeners != null)
            stateListeners.removeElement(listener);
    }

    public boolean isConnected() {
        return client != null;
    }

    /**
     * Drops the client, the token and the stored revision, so a later connection does not treat
     * the cloud file as already merged.
     */
    public void disconnect() {
        client = null;
        resetSession();
        setRevision(null);

        refreshConnection();
    }

    /**
     * Reads the token from the finished OAuth flow. On success it stores the token and builds the
     * client; if no token is available it logs the unchanged connection state and returns false.
     */
    public boolean finishAuthentication() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            AppSettings.setDropboxUserSecret(accessToken);
            initClient(accessToken);

            return true;
        } else {
            refreshConnection();
            return false;
        }
    }

    public String getCipherKey() {
        return AppSettings.getDropboxEncryptionKey();
    }

    public String getStatus() {
        return status;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Only flags a running sync. The task checks the flag between steps, so a transfer already
     * under way finishes before the cancel takes effect.
     */
    public void requestCancel() {
        if (isSyncing()) {
            canceled = true;
        }
    }
}
