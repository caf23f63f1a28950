/*
 * Static helpers around Android SQLite: reading a cursor column with a fallback, doubling and
 * undoing single quotes for SQL literals, and inserting a row from alternating column and value
 * strings. Two methods query sqlite_master, one to check that a table exists and one to look for
 * text in its CREATE statement.
 */
package com.lantenex.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqliteHelper {
    public static String getStringOrDefault(Cursor cursor, int column, String defaultValue) {
        String result;
        try {
            result = cursor.getString(column);
            // Empty text counts as absent, and any exception from the cursor, such as one for a
            // bad column index, also yields the default.
            if (result == null || result.length() == 0) {
                result = defaultValue;
            }
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    public static String escapeSql(String value) {
        // Doubles each quote so the value can sit inside a quoted SQL literal, for example O'Brien
        // becomes O''Brien; null becomes the empty string.
        return value != null ? value.replace("'", "''") : "";
    }

    public static void insertRow(SQLiteDatabase database, String tableName, String... keysAndValues) {
        ContentValues cv = new ContentValues();
        int i = 0;
        // Reads pairs of column name then value. An odd trailing name is dropped, so ("a", "1",
        // "b") inserts only a=1.
        while (i < keysAndValues.length - 1) {
            cv.put(keysAndValues[i], keysAndValues[i + 1]);
            i += 2;
        }
        // With fewer than two arguments i stays at 0 and no row is inserted.
        if (i > 0) {
            database.insert(tableName, null, cv);
        }
    }

    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT rowid FROM sqlite_master WHERE type='table' AND (name='" + escapeSql(tableName) + "')", null);
            // True when at least one row matched; the finally block closes the cursor on every
            // path.
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean tableSqlContains(SQLiteDatabase database, String tableName, String lookupString) {
        Cursor cursor = null;
        try {
            // The lookup text is wrapped in % wildcards, so any % or _ inside it also acts as a
            // wildcard. SQLite's LIKE also ignores ASCII letter case.
            cursor = database.rawQuery("SELECT rowid FROM sqlite_master WHERE type='table' AND (name='" + escapeSql(tableName) + "') AND sql LIKE '%" + escapeSql(lookupString) + "%'", null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String unescapeSql(String escapedValue) {
        // Reverses escapeSql by turning each doubled quote back into one; null becomes the empty
        // string.
        return escapedValue != null ? escapedValue.replace("''", "'") : "";
    }
}
