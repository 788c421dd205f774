/*
 * Persists the member menu entries of a shop as rows of theme_spec_member_menu, one row per
 * TabItem keyed by shop and seq. saveMemberMenus replaces the shop's whole set. It uses
 * loadMemberMenus only to detect existing rows, clears them through deleteMemberMenus, and then
 * inserts each non-null item on a fresh connection. Reads come back ordered by seq, so the stored
 * index, not the list position, sets the order.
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

public class MemberMenuDao {

    // member menu
    public static List<TabItem> loadMemberMenus(Context context, int shop) {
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
            String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify FROM theme_spec_member_menu WHERE shop = '" + String.valueOf(shop) + "' ORDER BY seq ASC";
            Cursor cursor = db.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                list = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TabItem tab = new TabItem();
                    tab.shop = shop;
                    // Indexes follow the SELECT list above. Column 0 is replaced by the shop
                    // argument and column 8 is skipped, so changing the SELECT list means shifting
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

    public static void deleteMemberMenu(Context context, int shop, int index) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes a single entry matched by shop and seq. A SQLException here is not caught and
        // reaches the caller.
        db.delete("theme_spec_member_menu", "shop=? AND seq=?", new String[]{String.valueOf(shop), String.valueOf(index)});
        db.close();
        dbHelper.close();
    }

    public static void saveMemberMenus(Context context, int shop, List<TabItem> tabs) {
        // Example: stored rows seq 1 and 2 replaced with [seq 3, null, seq 1] leave rows seq 3 and
        // 1, and a later load returns seq 1 then 3. An empty list just clears the shop.
        boolean hasAlready = (loadMemberMenus(context, shop) != null ? true : false);
        if (hasAlready) {
            deleteMemberMenus(context, shop);
        }

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        // The delete above ran on its own connection and these inserts are not in a transaction,
        // so a failure partway leaves only the rows written so far.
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
                    // SQLiteDatabase.insert reports most failures by returning -1 rather than
                    // throwing, and that id isn't checked, so a failed row is skipped and the loop
                    // goes on.
                    db.insert("theme_spec_member_menu", null, cv);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public static void deleteMemberMenus(Context context, int shop) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("theme_spec_member_menu", "shop=?", new String[]{String.valueOf(shop)});
        db.close();
        dbHelper.close();
    }
}
