package com.lantenex.MoneyControl.Common.preferences;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;

import com.lantenex.MoneyControl.MoneyControlApp;
import com.lantenex.util.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File helpers for backups, exports and attachments. Backups live in the app's external files
 * directory: manual backups (and reports, CSV exports) in "Backups", automatic ones in
 * "Backups/AutoBackup". Methods that take a Context tell the media scanner about the change, so
 * the files show up when the device is browsed over USB.
 */
public class BackupFiles {

    // Directories

    public static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The backup directory (created if missing), or null when there is no storage. */
    public static File getBackupDirectory() {
        Context context = MoneyControlApp.getAppContext();
        File base = context != null ? context.getExternalFilesDir(null) : null;
        if (base == null)
            return null;
        File dir = new File(base, "Backups");
        dir.mkdirs();
        return dir;
    }

    public static File getManualBackupDir() {
        return getBackupDirectory();
    }

    public static File getAutoBackupDirectory() {
        File base = getBackupDirectory();
        if (base == null)
            return null;
        File dir = new File(base, "AutoBackup");
        dir.mkdirs();
        return dir;
    }

    public static File getAutoBackupDir() {
        return getAutoBackupDirectory();
    }

    // Listing

    /** The files directly in the directory whose name ends with the extension (any file for null), as a new list. */
    public static List<File> listFiles(File directory, String extension) {
        List<File> result = new ArrayList<>();
        File[] files = directory != null ? directory.listFiles() : null;
        if (files != null)
            for (File file : files)
                if (file.isFile() && (extension == null || file.getName().toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US))))
                    result.add(file);
        return result;
    }

    public static List<File> listBackups(File directory, String extension) {
        return listFiles(directory, extension);
    }

    /** All files below the directory, at any depth; with includeDirectories also the directories. */
    public static List<File> collectFiles(File directory, boolean includeDirectories) {
        List<File> result = new ArrayList<>();
        File[] files = directory != null ? directory.listFiles() : null;
        if (files != null)
            for (File file : files) {
                if (file.isDirectory()) {
                    if (includeDirectories)
                        result.add(file);
                    result.addAll(collectFiles(file, includeDirectories));
                } else
                    result.add(file);
            }
        return result;
    }

    // Copying

    /** Copies the file; errors are thrown. */
    public static void exportFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Copies the file; returns false (and logs) on error. */
    public static boolean copyFile(File source, File target) {
        try {
            exportFile(source, target);
            return true;
        } catch (Exception e) {
            LogHelper.logChunked("BackupFiles - copyFile - " + e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(File source, File target, Context context) {
        boolean result = copyFile(source, target);
        if (result)
            scan(target, context);
        return result;
    }

    /** Copies the file into the backup directory as a dated backup; returns the copy or null. */
    public static File backupFile(File file) {
        File dir = getBackupDirectory();
        if (dir == null || file == null || !file.exists())
            return null;
        File target = new File(dir, String.format("MoneyControl-Backup_%s.bak", DateFormat.format("yyyy-MM-dd_HH-mm-ss", new Date())));
        return copyFile(file, target, MoneyControlApp.getAppContext()) ? target : null;
    }

    // Deleting

    public static boolean removeFile(File file) {
        return file != null && file.delete();
    }

    public static boolean deleteFile(File file, Context context) {
        boolean result = removeFile(file);
        if (result)
            scan(file, context);
        return result;
    }

    public static boolean deleteBackup(File file, Context context) {
        return deleteFile(file, context);
    }

    public static void deleteAllBackups(List<File> files) {
        if (files != null)
            for (File file : files)
                deleteFile(file, MoneyControlApp.getAppContext());
    }

    /** Deletes the file or directory with everything below it. */
    public static boolean removeDirectory(File file) {
        if (file == null || !file.exists())
            return false;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                removeDirectory(child);
        return file.delete();
    }

    public static boolean deleteRecursive(File file) {
        return removeDirectory(file);
    }

    // Formatting

    /** The file's size for display, e.g. "512 B", "12.3 KB", "4.0 MB". */
    public static String formatFileSize(File file) {
        long size = file != null ? file.length() : 0;
        if (size < 1024)
            return size + " B";
        if (size < 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024.0));
    }

    private static void scan(File file, Context context) {
        if (context != null)
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
