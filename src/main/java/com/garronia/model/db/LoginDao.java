/*
 * Stores, reads and removes the login token of each shop in the user_login table. Each method
 * opens its own DatabaseHelper and connection and closes both before returning. saveLogin clears
 * the shop's row through deleteLogin. It then writes the token encrypted with the application's
 * saltKey, or unencrypted if encryption throws. loadLogin tries decryption first, falls back to
 * parsing the stored text directly, and builds a UserApi from the JSON "data" object.
 */
package com.garronia.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.application.MyApplication;
import com.garronia.helper.DatabaseHelper;
import com.garronia.helper.StringCipher;
import com.garronia.model.UserApi;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDao {

    public static void deleteLogin(Context context, int shop){
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            // If the database can't be prepared, the method returns here and also skips the badge
            // clear and state reset below.
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("user_login", "shop=?", new String[]{String.valueOf(shop)});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }

        // Reached even when the delete threw, since that SQLException is caught. Because saveLogin
        // calls deleteLogin, the badge clear and reset also happen on every save.
        ShortcutBadger.removeCount(context);
        AppStateReset.reset(context);
    }

    public static void saveLogin(Context context, String token, int shop) {
        deleteLogin(context,shop);
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            MyApplication application = (MyApplication)(context.getApplicationContext());
            // Any exception from encrypt leaves the token stored as given, and loadLogin's
            // plain-text fallback reads that form back.
            try {
                cv.put("token", StringCipher.encrypt(application.saltKey, token));
            } catch(Exception e1) {
                cv.put("token", token);
            }
            cv.put("shop", shop);
            db.insert("user_login", null, cv);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public static UserApi loadLogin(Context context, int shop) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        UserApi user = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            String sql = "SELECT * FROM user_login WHERE shop = '" + String.valueOf(shop) + "'";

            Cursor cursor = db.rawQuery(sql, null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                // Column 0 of SELECT * is taken as the token, so this depends on the table's
                // column order. Only the first row for the shop is used.
                String encodeToken = cursor.getString(0);
                MyApplication application = (MyApplication)(context.getApplicationContext());

                try {
                    // If the decrypted text isn't JSON, the JSONException is caught before the
                    // general catch below, so the plain-text fallback does not run and null is
                    // returned.
                    JSONObject json = new JSONObject(StringCipher.decrypt(application.saltKey, encodeToken));
                    user = UserApi.fromJson(json.optJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // fall back to a token stored without encryption
                    try {
                        JSONObject json = new JSONObject(encodeToken);
                        user = UserApi.fromJson(json.optJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }

        return user;
    }

}
