/*
 * Persists the tab bar entries of a shop in theme_spec_tab, one row per TabItem keyed by shop and
 * seq. saveTabMenus replaces the shop's whole set. It calls loadTabMenus only to see whether rows
 * exist, clears them with deleteTabMenus, and inserts each non-null item on a new connection.
 * loadTabMenus returns the set ordered by seq, and loadTabMenu fetches one entry by seq with the
 * same column mapping.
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

public class TabMenuDao {

    // tab menu
    public static List<TabItem> loadTabMenus(Context context, int shop) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Null is returned both when the database can't be prepared and when the shop has no
            // rows, so callers cannot tell the two apart.
            return null;
        }

        List<TabItem> list = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify FROM theme_spec_tab WHERE shop = '" + String.valueOf(shop) + "' ORDER BY seq ASC";
            Cursor cursor = db.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                list = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TabItem tab = new TabItem();
                    tab.shop = shop;
                    // Indexes follow the SELECT list above. Column 0 is replaced by the shop
                    // argument and column 8 is skipped, so editing the SELECT list means shifting
                    // these indexes.
                    tab.index = cursor.getInt(1);
                    tab.tabFeature = cursor.getInt(2);
                    tab.tabName = cursor.getString(3);
                    tab.tabInactiveIcon = cursor.getString(4);
                    tab.tabActiveIcon = cursor.getString(5);
                    tab.layoutCode = cursor.getString(6);
                    tab.tabParameter = cursor.getString(7);
                    tab.tabModify = cursor.getString(9);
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

    public static void deleteTabMenu(Context context, int shop, int index) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes a single entry by shop and seq. A SQLException here is not caught and reaches
        // the caller.
        db.delete("theme_spec_tab", "shop=? AND seq=?", new String[]{String.valueOf(shop), String.valueOf(index)});
        db.close();
        dbHelper.close();
    }

    public static void saveTabMenus(Context context, int shop, List<TabItem> tabs) {
        // Example: rows seq 1, 2, 3 replaced with [seq 2, null, seq 1] leave seq 2 and 1, and
        // loadTabMenus then returns seq 1 before 2. An empty list just clears the shop.
        boolean hasAlready = (loadTabMenus(context, shop) != null ? true : false);
        if (hasAlready) {
            deleteTabMenus(context, shop);
        }

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        // The delete above ran on a separate connection and these inserts are not in a
        // transaction, so a failure partway leaves only the rows written so far.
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
                    // insert reports most failures by returning -1 instead of throwing, and that
                    // id isn't checked, so a failed row is skipped and the loop continues.
                    db.insert("theme_spec_tab", null, cv);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public static void deleteTabMenus(Context context, int shop) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("theme_spec_tab", "shop=?", new String[]{String.valueOf(shop)});
        db.close();
        dbHelper.close();
    }

    public static TabItem loadTabMenu(Context context, int shop, int index) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        TabItem tab = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Both shop and seq are matched; for example, shop 4 and index 2 give WHERE shop = '4'
            // AND seq = '2'. If several rows share that seq, the first in the cursor is returned.
            // The result is null when none match or the database can't be prepared.
            String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify FROM theme_spec_tab WHERE shop = '" + String.valueOf(shop) + "' AND seq = '" + String.valueOf(index) + "' ORDER BY seq ASC";
            Cursor cursor = db.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                tab = new TabItem();
                cursor.moveToFirst();
                tab.shop = shop;
                tab.index = cursor.getInt(1);
                tab.tabFeature = cursor.getInt(2);
                tab.tabName = cursor.getString(3);
                tab.tabInactiveIcon = cursor.getString(4);
                tab.tabActiveIcon = cursor.getString(5);
                tab.layoutCode = cursor.getString(6);
                tab.tabParameter = cursor.getString(7);
                // Column 8 is skipped here too, matching loadTabMenus.
                tab.tabModify = cursor.getString(9);
            }

            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }

        return tab;
    }
}
