/*
 * Copies a transaction's image into a folder under the app files directory's "attachments" folder,
 * named by the transaction UUID in upper case with Locale.US. It also finds, checks and deletes
 * that image, and applies a file-count limit for the free version. A lazily created singleton
 * holds the directory. The constructor reads the context from DatabaseManager.peekInstance, so
 * that manager must already have a context before the first getInstance call. Lookups swallow any
 * exception and return null or false.
 */
package com.lantenex.MoneyControl.Common.Model;

import android.net.Uri;

import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AttachmentStore {
	
	private static AttachmentStore instance;
	
	File directory;
	
	private AttachmentStore() {
		this.directory = new File(DatabaseManager.peekInstance().getContext().getFilesDir(), "attachments");
		// Creates the whole attachments path up front so later per-transaction folders can be made
		// beneath it.
		this.directory.mkdirs();
	}
	
	public static AttachmentStore getInstance() {
		if( instance == null ) {
			AttachmentStore.instance = new AttachmentStore();
		}
		
		return instance;
	}
	
	public Uri getAttachmentUri(UUID transactionId) {
		Uri result = null;
		
		try {
			File file = new File(directory, transactionId.toString().toUpperCase(Locale.US));
			if( file.exists() ) {
				// Only the first listed file is used; an existing but empty folder yields null.
				List<File> files = BackupFiles.listFiles(file, null);
				if( files.size() > 0 ) {
					result = Uri.fromFile(files.get(0));
				}
			}
		} catch (Exception e) {}
		
		return result;
	}
	
	public void saveAttachment(UUID transactionId, File bitmap) {
		// A null id, a null file or a missing source file is ignored without any error.
		if( transactionId != null && bitmap != null && bitmap.exists() ) {
			File file = new File(directory, transactionId.toString().toUpperCase(Locale.US));
			file.mkdirs();
			// The copy is named "1_" plus the upper-case id. The source file is left as it is: a
			// photo picked from the gallery stays there (the camera's cache file is removed by the editor).
			BackupFiles.copyFile( bitmap, new File( file, "/" + 1 + "_" + transactionId.toString().toUpperCase(Locale.US) ) );
		}
	}
	
	public boolean isLimitReached(){

        if(AppSettings2.getInstance().isFullVersion()){
            return false;
        }

        int i = 0;
        if(directory.exists()){
            // Counts what collectFiles returns for the whole attachments directory, so the limit
            // covers all transactions together, not one folder.
            i = BackupFiles.collectFiles(directory, false).size();
        }

        // Five or more files reach the limit. With 4 files, 4 > 4 is false, so one more may still
        // be added.
        return  i > 4;
    }
	
	public boolean hasAttachment( UUID transactionId ) {

		boolean result = false;
		
		try {
			File file = new File(directory, transactionId.toString().toUpperCase(Locale.US));
			if( file.exists() && BackupFiles.listFiles(file, null).size() > 0 ) {
				result = true;
			}
		} catch (Exception e) {}

		return result;
	}
	
	public void deleteAttachment(UUID transactionId) {
		File file = new File( directory, transactionId.toString().toUpperCase( Locale.US ) );
		// Removes the transaction's folder and everything in it.
		BackupFiles.deleteRecursive( file );
	}
}
