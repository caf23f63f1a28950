/*
 * Groups unrelated static helpers: random hex strings, a device debug report, Base64 and UUID
 * conversion, null-tolerant equality, the app's version name, SHA-1 hex digests and a Wi-Fi
 * connectivity check. Most helpers catch exceptions and return null or an empty string instead, so
 * callers must check the result rather than expect a throw. toHex, and sha1Hex through it, use the
 * uppercase hexChars table.
 */
package com.lantenex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Random;
import java.util.UUID;

@SuppressLint("UseValueOf")
public class CommonUtils {
    protected static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    /**
     * Draws each character independently from a lowercase hex alphabet with a fresh Random; a len
     * of zero or less gives an empty string.
     */
    public static String randomHex(int len) {
        final String chars = "0123456789abcdef";
        Random r = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            randomStringBuilder.append(chars.charAt(r.nextInt(chars.length())));
        }
        return randomStringBuilder.toString();
    }

    /**
     * Builds a multi-line report from the app version name, the os.version property and Build
     * fields. The version name is empty when the package lookup fails.
     */
    public static String getDebugInfo(Context context) {
        String message = "Debug Information:\n";
        message = message + " App Version:\n\t" + getAppVersionName(context);
        message = message + "" + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        message = message + "\n\n OS API Level (SDK/Release/Incremental/Codename):\n\t " + Build.VERSION.SDK_INT
                + " / " + Build.VERSION.RELEASE + " / " + Build.VERSION.INCREMENTAL + " / " + Build.VERSION.CODENAME;
        message = message + "\n\n Device:\n\t " + Build.DEVICE;
        return message + "\n\n Model (and Product):\n\t" + Build.MODEL + " (" + Build.PRODUCT + ")";
    }

    public static String base64Encode(byte[] data) {
        String result = null;
        if (data != null) {
            try {
                // NO_WRAP yields a single line with no newline characters; null input returns
                // null.
                result = Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static UUID parseUuid(String value) {
        UUID guid = null;
        if (value != null) {
            try {
                // Returns null both for null input and for text that is not a valid UUID.
                guid = UUID.fromString(value);
            } catch (Exception e) {
            }
        }
        return guid;
    }

    public static boolean equalsNullSafe(Object o1, Object o2) {
        // True when both are null, false when only one is, otherwise the result of o1.equals(o2).
        return (o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equals(o2));
    }

    public static String getAppVersionName(Context context) {
        String result = "";
        try {
            // Any failure, such as a package lookup exception, leaves the empty string.
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return result;
    }

    public static String base64EncodeString(String value) {
        String result = null;
        if (value != null) {
            try {
                // Encodes the UTF-8 bytes of the string; null input gives null.
                result = Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static String toHex(byte[] bytes) {
        char[] hexOut = new char[(bytes.length * 2)];
        for (int j = 0; j < bytes.length; j++) {
            // Masking to 0..255 keeps v >>> 4 within the 16-entry table, so byte -1 becomes "FF".
            // A null array throws NullPointerException.
            int v = bytes[j] & 255;
            hexOut[j * 2] = hexChars[v >>> 4];
            hexOut[(j * 2) + 1] = hexChars[v & 15];
        }
        return new String(hexOut);
    }

    public static String sha1Hex(String source) {
        byte[] digest = sha1(source);
        // SHA-1 gives 20 bytes, so the result is 40 uppercase hex characters, or null if hashing
        // failed.
        return digest != null ? toHex(digest) : null;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        connectivityManager.getActiveNetworkInfo();
        for (NetworkInfo networkInfo : info) {
            try {
                // Only a connected network whose type name is WIFI, in any letter case, counts. An
                // entry that throws is skipped and the loop goes on.
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static byte[] sha1(String source) {
        byte[] result = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            byte[] sourceBytes = source.getBytes("UTF-8");
            digester.update(sourceBytes, 0, sourceBytes.length);
            // Any exception, including one from a null source, leaves result null.
            result = digester.digest();
        } catch (Exception e) {
        }
        return result;
    }
}
