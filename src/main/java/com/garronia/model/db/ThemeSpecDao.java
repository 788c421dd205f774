/*
 * Keeps one theme configuration row per shop in theme_spec and maps it to and from a ThemeConfig.
 * loadThemeSpec reads the row by position from SELECT *, so its indexes 1 to 29 depend on the
 * table's column order, while saveThemeSpec writes by column name. saveThemeSpec is an upsert: it
 * first calls loadThemeSpec on its own connection to see whether the shop has a row. It then
 * updates that row or inserts a new one. Both branches put the same 29 values, and only the insert
 * adds shop.
 */
package com.garronia.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DatabaseHelper;
import com.garronia.model.ThemeConfig;

import java.io.IOException;

public class ThemeSpecDao {

    // theme spec

    public static ThemeConfig loadThemeSpec(Context context, int shop) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Null is returned both here and when the shop has no row.
            return null;
        }

        ThemeConfig theme = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // Only the first row is used if the shop has more than one.
            String sql = "SELECT * FROM theme_spec WHERE shop = '" + String.valueOf(shop) + "'";
            Cursor cursor = db.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                theme = new ThemeConfig();
                // Column 0 is not read, and shop comes from the argument instead.
                theme.shop = shop;
                theme.topBg = cursor.getString(1);
                theme.topFontColor = cursor.getString(2);
                theme.topModify = cursor.getString(3);
                theme.tabBg = cursor.getString(4);
                theme.tabBgActive = cursor.getString(5);
                theme.tabFontColor = cursor.getString(6);
                theme.tabFontColorActive = cursor.getString(7);
                theme.tabModify = cursor.getString(8);
                theme.contentBg = cursor.getString(9);
                theme.contentTopicColor = cursor.getString(10);
                theme.contentDetailColor = cursor.getString(11);
                theme.contentModify = cursor.getString(12);
                // The reserved fields are read out of name order. Indexes 13 and 14 go to
                // reservedText5 and reservedText6, then 15 to 18 go to reservedText1 to
                // reservedText4. This matches the order saveThemeSpec puts them under
                // button_bar_image through back_button_modify.
                theme.reservedText5 = cursor.getString(13);
                theme.reservedText6 = cursor.getString(14);
                theme.reservedText1 = cursor.getString(15);
                theme.reservedText2 = cursor.getString(16);
                theme.reservedText3 = cursor.getString(17);
                theme.reservedText4 = cursor.getString(18);
                theme.type = cursor.getInt(19);
                theme.contentImage = cursor.getString(20);
                theme.menuBackgroundActive = cursor.getInt(21);
                theme.menuBackgroundColor = cursor.getString(22);
                // menuBackgroundAlpha is saved as text, for example 0.5 as "0.5", and getDouble
                // converts it back to 0.5. The int flags below are read the same way from values
                // such as "1".
                theme.menuBackgroundAlpha = cursor.getDouble(23);
                theme.isShowTitle = cursor.getInt(24);
                theme.isIcon = cursor.getInt(25);
                theme.alias = cursor.getString(26);
                theme.isTab = cursor.getInt(27);
                theme.numMenus = cursor.getInt(28);
                theme.isShowMenuText = cursor.getInt(29);
            }

            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }

        return theme;
    }

    public static void saveThemeSpec(Context context, int shop, ThemeConfig theme) {
        // The existence check opens and closes its own connection before the write connection
        // below is opened. A missing row, or a failure to prepare the database during the check,
        // leads to the insert branch.
        boolean hasAlready = (loadThemeSpec(context, shop) != null ? true : false);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // If the database can't be prepared, nothing is written.
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (hasAlready) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("top_bg", theme.topBg);
                cv.put("top_font_color", theme.topFontColor);
                cv.put("top_modify", theme.topModify);
                cv.put("tab_bg", theme.tabBg);
                cv.put("tab_bg_active", theme.tabBgActive);
                cv.put("tab_font_color", theme.tabFontColor);
                cv.put("tab_font_color_active", theme.tabFontColorActive);
                cv.put("tab_modify", theme.tabModify);
                cv.put("content_bg", theme.contentBg);
                cv.put("content_topic_color", theme.contentTopicColor);
                cv.put("content_detail_color", theme.contentDetailColor);
                cv.put("content_modify", theme.contentModify);
                cv.put("button_bar_image", theme.reservedText5);
                cv.put("button_bar_color", theme.reservedText6);
                cv.put("button_bar_modify", theme.reservedText1);
                cv.put("back_button_image", theme.reservedText2);
                cv.put("back_button_color", theme.reservedText3);
                cv.put("back_button_modify", theme.reservedText4);
                // Numbers are written with String.valueOf, so type 2 becomes "2", and they are
                // read back with getInt or getDouble.
                cv.put("type", String.valueOf(theme.type));
                cv.put("content_menu_image", String.valueOf(theme.contentImage));
                cv.put("menu_background_active", String.valueOf(theme.menuBackgroundActive));
                cv.put("menu_background_color", theme.menuBackgroundColor);
                cv.put("menu_background_alpha", String.valueOf(theme.menuBackgroundAlpha));
                cv.put("is_show_title", String.valueOf(theme.isShowTitle));
                cv.put("is_icon", String.valueOf(theme.isIcon));
                cv.put("alias", theme.alias);
                cv.put("is_tab", String.valueOf(theme.isTab));
                cv.put("num_menus", String.valueOf(theme.numMenus));
                cv.put("is_show_menu_text", String.valueOf(theme.isShowMenuText));

                // The shop column is not in cv, so the row keeps its key. The count of updated
                // rows is not checked.
                db.update("theme_spec", cv, "shop=?",
                        new String[]{String.valueOf(shop)});

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Each branch closes the connection in its own finally, so it is released whether
                // the write succeeds or throws.
                db.close();
                dbHelper.close();
            }

        } else {

            try {
                ContentValues cv = new ContentValues();
                // Only the insert sets shop, the key that both the update and loadThemeSpec select
                // by.
                cv.put("shop", shop);
                cv.put("top_bg", theme.topBg);
                cv.put("top_font_color", theme.topFontColor);
                cv.put("top_modify", theme.topModify);
                cv.put("tab_bg", theme.tabBg);
                cv.put("tab_bg_active", theme.tabBgActive);
                cv.put("tab_font_color", theme.tabFontColor);
                cv.put("tab_font_color_active", theme.tabFontColorActive);
                cv.put("tab_modify", theme.tabModify);
                cv.put("content_bg", theme.contentBg);
                cv.put("content_topic_color", theme.contentTopicColor);
                cv.put("content_detail_color", theme.contentDetailColor);
                cv.put("content_modify", theme.contentModify);
                cv.put("button_bar_image", theme.reservedText5);
                cv.put("button_bar_color", theme.reservedText6);
                cv.put("button_bar_modify", theme.reservedText1);
                cv.put("back_button_image", theme.reservedText2);
                cv.put("back_button_color", theme.reservedText3);
                cv.put("back_button_modify", theme.reservedText4);
                cv.put("type", String.valueOf(theme.type));
                cv.put("content_menu_image", String.valueOf(theme.contentImage));
                cv.put("menu_background_active", String.valueOf(theme.menuBackgroundActive));
                cv.put("menu_background_color", theme.menuBackgroundColor);
                cv.put("menu_background_alpha", String.valueOf(theme.menuBackgroundAlpha));
                cv.put("is_show_title", String.valueOf(theme.isShowTitle));
                cv.put("is_icon", String.valueOf(theme.isIcon));
                cv.put("alias", theme.alias);
                cv.put("is_tab", String.valueOf(theme.isTab));
                cv.put("num_menus", String.valueOf(theme.numMenus));
                cv.put("is_show_menu_text", String.valueOf(theme.isShowMenuText));

                // insert returns -1 instead of throwing on most SQL failures, so a failed insert
                // leaves no row and does not reach this catch.
                db.insert("theme_spec", null, cv);

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.close();
                dbHelper.close();
            }

        }
    }
}
