/*
 * Reads the device log by running "logcat -d" and collecting its lines with CRLF endings, then
 * either returns that text or appends it to a text file in the root of external storage and hands
 * the file to the media scanner. It also writes error and debug messages under the "PTLog" tag,
 * and splits long debug text into 4000-character pieces so each fits in one logcat entry.
 */
package com.lantenex.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class LogHelper {
    public static String readLogcat(Context context) {
        String result = "PTLog - No Context";
        if (context != null) {
            try {
                // The -d option dumps the current log and exits, so the stream ends and readLine
                // returns null, which ends the loop.
                BufferedReader logCatReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("logcat -d").getInputStream()));
                StringBuilder logBuilder = new StringBuilder();
                while (true) {
                    String line = logCatReader.readLine();
                    if (line == null) {
                        break;
                    }
                    logBuilder.append(line + "\r\n");
                }
                result = logBuilder.toString();
            } catch (Exception e) {
                // On failure the exception's message takes the place of the log text, so callers
                // still get a String, though getMessage may be null.
                result = e.getMessage();
            }
        }
        return result;
    }

    public static void logError(String text) {
        Log.e("PTLog", text);
    }

    public static File saveLogToFile(Context context) {
        File file = null;
        if (context != null) {
            try {
                BufferedReader logCatReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("logcat -d").getInputStream()));
                StringBuilder logBuilder = new StringBuilder();
                while (true) {
                    String line = logCatReader.readLine();
                    if (line == null) {
                        break;
                    }
                    logBuilder.append(line + "\r\n");
                }
                String outputFileName = Environment.getExternalStorageDirectory() + File.separator + "MoneyControlLog.txt";
                file = new File(outputFileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // The stream opens in append mode, so each call adds the current dump after the
                // ones already in the file.
                FileOutputStream output = new FileOutputStream(file, true);
                output.write(logBuilder.toString().getBytes());
                output.close();
                // The file is registered with the media scanner so other apps browsing storage can
                // see it.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            } catch (Exception e) {
                // Errors are only logged, so the returned File can be non-null even when writing
                // it failed.
                logError(e.getMessage());
            }
        }
        return file;
    }

    // Logcat truncates long messages, so they are written in 4000 character chunks
    public static void logChunked(String strLog) {
        if (strLog.length() > 4000) {
            // Example: 9000 characters give numberOfChunks 2, so i runs from 0 to 2 and logs
            // 0–4000, 4000–8000, then 8000–9000, the last piece taken up to the end by the
            // one-argument substring.
            int numberOfChunks = strLog.length() / 4000;
            for (int i = 0; i <= numberOfChunks; i++) {
                int max = (i + 1) * 4000;
                if (max >= strLog.length()) {
                    Log.d("PTLog", "chunk " + i + "" + numberOfChunks + ":" + strLog.substring(i * 4000));
                } else {
                    Log.d("PTLog", "chunk " + i + "" + numberOfChunks + ":" + strLog.substring(i * 4000, max));
                }
            }
            return;
        }
        Log.d("PTLog", strLog);
    }
}
