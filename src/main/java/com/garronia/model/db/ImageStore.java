/*
 * Maps each image url to a local file path in the image_store table. Every public method opens its
 * own writable database through open, runs one query, insert or delete, and closes the database in
 * finally, so no connection is kept between calls. A null url, or a database that cannot be
 * created, makes reads return null and makes writes do nothing. SQL errors are printed and
 * swallowed, so a caller sees them as a missing entry.
 */
package com.garronia.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DatabaseHelper;

import java.io.IOException;

/**
 * A cache of downloaded images (table image_store): the local file path saved for each image url.
 */
public class ImageStore {

    private static final String TABLE = "image_store";

    public static boolean contains(Context context, String url) {
        // Costs a full open, query and close, the same as getPath.
        return getPath(context, url) != null;
    }

    /** The stored path for url, or null when there is none. */
    public static String getPath(Context context, String url) {
        if (url == null) return null;
        SQLiteDatabase db = open(context);
        if (db == null) return null;
        String path = null;
        try {
            Cursor cursor = db.query(TABLE, new String[]{"path"}, "url = ?", new String[]{url}, null, null, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return path;
    }

    public static void save(Context context, String url, String path) {
        if (url == null) return;
        SQLiteDatabase db = open(context);
        if (db == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("path", path);
            // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and the
            // new row inserted, instead of the insert failing.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    public static void remove(Context context, String url) {
        if (url == null) return;
        SQLiteDatabase db = open(context);
        if (db == null) return;
        try {
            db.delete(TABLE, "url = ?", new String[]{url});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    private static SQLiteDatabase open(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            // createDatabase runs before every open; when it throws IOException the caller gets
            // null and skips its work.
            dbHelper.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return dbHelper.getWritableDatabase();
    }
}
