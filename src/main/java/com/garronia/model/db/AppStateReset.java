/*
 * Keeps chat messages in a local SQLite table and reads them back in pages. Every public method
 * that touches the database opens its own connection through open and closes it in finally, so no
 * connection is held between calls. Inserts use CONFLICT_REPLACE, so a row that clashes with a
 * stored one on a unique key replaces it. Reads take the newest rows first under a limit and then
 * reverse them. SQLException is printed and not rethrown, so callers get an empty or partial list,
 * or 0, rather than an exception.
 */
package com.garronia.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DatabaseHelper;
import com.garronia.model.ChatMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local store of chat messages (table chat_message), keyed by message id. reset clears it
 * (on logout); lists come back oldest first.
 */
public class AppStateReset {

    private static final String TABLE = "chat_message";

    /**
     * Deletes every row, since there is no where clause. A null context or a database that cannot
     * be prepared makes this do nothing.
     */
    public static void reset(Context context) {
        SQLiteDatabase db = open(context);
        if (db == null) return;
        try {
            db.delete(TABLE, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    public static void save(Context context, ChatMessage message) {
        List<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        saveAll(context, messages);
    }

    public static void saveAll(Context context, List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        SQLiteDatabase db = open(context);
        if (db == null) return;
        try {
            // One transaction covers the whole batch. If an SQLException leaves the loop,
            // setTransactionSuccessful is skipped and endTransaction rolls back the rows inserted
            // so far.
            db.beginTransaction();
            for (ChatMessage message : messages) {
                db.insertWithOnConflict(TABLE, null, toValues(message), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally and before close, so a failed batch still ends its transaction
            // before the connection goes.
            db.endTransaction();
            db.close();
        }
    }

    /** The newest count messages, oldest first. */
    public static List<ChatMessage> getLatest(Context context, int count) {
        // With no filter, the limit keeps the newest rows. With 50 stored and count 20, the 20
        // newest come back, the oldest of them first.
        return query(context, null, null, count);
    }

    /** The count messages just older than created, oldest first. */
    public static List<ChatMessage> getBefore(Context context, long created, int count) {
        // The bound is strict, so the message at exactly created is not repeated. Passing the
        // oldest shown message's time steps back one page.
        return query(context, "created < ?", new String[]{String.valueOf(created)}, count);
    }

    public static void deleteById(Context context, String id) {
        SQLiteDatabase db = open(context);
        if (db == null) return;
        try {
            db.delete(TABLE, "id = ?", new String[]{id});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /** Replaces the stored message carrying msgId (the pending local copy) with message. */
    public static void updateByMsgId(Context context, String msgId, ChatMessage message) {
        SQLiteDatabase db = open(context);
        if (db == null) return;
        try {
            db.beginTransaction();
            // The old row is found by msg_id and removed before the new one is inserted in the
            // same transaction. The replacement may carry a different id, and the two rows never
            // coexist; on failure neither change sticks.
            db.delete(TABLE, "msg_id = ?", new String[]{msgId});
            db.insertWithOnConflict(TABLE, null, toValues(message), SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public static void markAllAsRead(Context context) {
        SQLiteDatabase db = open(context);
        if (db == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            // A null where clause marks every stored message read, whoever sent it.
            db.update(TABLE, values, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /** The creation time of the newest stored message, 0 when there is none. */
    public static long getLastTimestamp(Context context) {
        SQLiteDatabase db = open(context);
        if (db == null) return 0;
        long last = 0;
        try {
            // MAX over an empty table yields one row holding NULL, hence the isNull check that
            // leaves last at 0.
            Cursor cursor = db.rawQuery("SELECT MAX(created) FROM " + TABLE, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                last = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return last;
    }

    private static SQLiteDatabase open(Context context) {
        // Returns null for a null context or a failed createDatabase, and every caller treats null
        // as nothing to do.
        if (context == null) return null;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return dbHelper.getWritableDatabase();
    }

    private static List<ChatMessage> query(Context context, String where, String[] args, int count) {
        List<ChatMessage> list = new ArrayList<>();
        SQLiteDatabase db = open(context);
        if (db == null) return list;
        try {
            Cursor cursor = db.query(TABLE, null, where, args, null, null, "created DESC", String.valueOf(count));
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * Column names here must match those read in fromCursor. deleted and failed are not stored, so
     * they come back false.
     */
    private static ContentValues toValues(ChatMessage m) {
        ContentValues values = new ContentValues();
        values.put("id", m.getId());
        values.put("msg_id", m.getMsgId());
        values.put("message_type", m.getMessageType());
        values.put("created", m.getCreated());
        values.put("is_read", m.getIsRead());
        values.put("sender", m.getSender());
        values.put("send_status", m.getSendStatus());
        values.put("content", m.getContent());
        values.put("large_path", m.getLargePath());
        values.put("medium_path", m.getMediumPath());
        values.put("small_path", m.getSmallPath());
        values.put("image_width", m.getImageWidth());
        values.put("image_height", m.getImageHeight());
        values.put("latitude", m.getLatitude());
        values.put("longitude", m.getLongitude());
        return values;
    }

    private static ChatMessage fromCursor(Cursor c) {
        ChatMessage.Builder b = new ChatMessage.Builder();
        // Each column is looked up by name, so the table's column order does not matter. Null
        // strings become empty through the Builder's setters.
        b.setId(c.getString(c.getColumnIndex("id")));
        b.setMsgId(c.getString(c.getColumnIndex("msg_id")));
        b.setMessageType(c.getInt(c.getColumnIndex("message_type")));
        b.setCreated(c.getLong(c.getColumnIndex("created")));
        b.setIsRead(c.getInt(c.getColumnIndex("is_read")));
        b.setSender(c.getInt(c.getColumnIndex("sender")));
        b.setSendStatus(c.getInt(c.getColumnIndex("send_status")));
        b.setContent(c.getString(c.getColumnIndex("content")));
        b.setLargePath(c.getString(c.getColumnIndex("large_path")));
        b.setMediumPath(c.getString(c.getColumnIndex("medium_path")));
        b.setSmallPath(c.getString(c.getColumnIndex("small_path")));
        b.setImageWidth(c.getInt(c.getColumnIndex("image_width")));
        b.setImageHeight(c.getInt(c.getColumnIndex("image_height")));
        b.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
        b.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
        return b.build();
    }
}
