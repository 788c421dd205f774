/*
 * Persists the "more" menu entries of a shop in theme_spec_more. Each row holds a TabItem plus its
 * group_uuid, which is read back into groupName. saveMoreMenus replaces the whole set for a shop:
 * loadMoreMenus only detects whether rows exist, deleteMoreMenus clears them, and each non-null
 * item is inserted on a new connection. Entries come back sorted by seq across all groups, so rows
 * of different groups are interleaved by seq.
 */
package com.garronia.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DatabaseHelper;
import com.garronia.model.TabItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoreMenuDao {

    // more menu
    public static List<TabItem> loadMoreMenus(Context context, int shop) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Null is returned both when the database can't be prepared and when the shop has no
            // rows.
            return null;
        }

        List<TabItem> list = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify, group_uuid FROM theme_spec_more WHERE shop = '" + String.valueOf(shop) + "' ORDER BY seq ASC";
            Cursor cursor = db.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                list = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TabItem tab = new TabItem();
                    tab.shop = shop;
                    // Indexes follow the SELECT list above. Column 0 is replaced by the shop
                    // argument, column 8 is skipped and column 10 is group_uuid.
                    tab.index = cursor.getInt(1);
                    tab.tabFeature = cursor.getInt(2);
                    tab.tabName = cursor.getString(3);
                    tab.tabInactiveIcon = cursor.getString(4);
                    tab.tabActiveIcon = cursor.getString(5);
                    tab.layoutCode = cursor.getString(6);
                    tab.tabParameter = cursor.getString(7);
                    tab.tabModify = cursor.getString(9);
                    tab.groupName = cursor.getString(10);
                    list.add(tab);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }

        return list;
    }

    public static void deleteMoreMenu(Context context, int shop, int index, String groupName) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A single entry is identified by shop, seq and group together, so equal seq values in
        // different groups are deleted separately. A SQLException here is not caught.
        db.delete("theme_spec_more", "shop=? AND seq=? AND group_uuid = ?", new String[]{String.valueOf(shop), String.valueOf(index), groupName});
        db.close();
        dbHelper.close();
    }

    public static void saveMoreMenus(Context context, int shop, List<TabItem> tabs) {
        // Example: replacing the set with [seq 2 in group A, null, seq 2 in group B] stores two
        // rows, both with seq 2. An empty list only clears the shop.
        boolean hasAlready = (loadMoreMenus(context, shop) != null ? true : false);
        if (hasAlready) {
            deleteMoreMenus(context, shop);
        }

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        // The delete above used its own connection and the inserts below are not in a transaction,
        // so a failure partway keeps only the rows inserted before it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            int i, len = tabs.size();
            for (i=0; i<len; i++) {
                TabItem theme = tabs.get(i);
                if (theme != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("shop", shop);
                    cv.put("seq", theme.index);
                    cv.put("feature", theme.tabFeature);
                    cv.put("name", theme.tabName);
                    cv.put("icon_image", theme.tabInactiveIcon);
                    cv.put("active_icon_image", theme.tabActiveIcon);
                    cv.put("layout_code", theme.layoutCode);
                    cv.put("modify", theme.tabModify);
                    cv.put("parameter", theme.tabParameter);
                    // Stored so that deleteMoreMenu's group_uuid condition can match this row
                    // later.
                    cv.put("group_uuid", theme.groupName);
                    // insert returns -1 on most failures instead of throwing, and that id isn't
                    // checked, so a failed row is skipped.
                    db.insert("theme_spec_more", null, cv);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public static void deleteMoreMenus(Context context, int shop) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("theme_spec_more", "shop=?", new String[]{String.valueOf(shop)});
        db.close();
        dbHelper.close();
    }
}
