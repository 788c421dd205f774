package com.garronia.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garronia.application.MyApplication;

import java.io.IOException;

/**
 * Opens the app's SQLite database (MyApplication.DATABASE_NAME) and creates its tables: the shop,
 * the theme and its menus, the stored login, chat messages and cached poster images. Tables read
 * with SELECT * keep their columns in the order the DAOs read them by index.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, MyApplication.DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Makes sure the database and its tables exist (they are created on first open).
     */
    public void createDatabase() throws IOException {
        try {
            getWritableDatabase();
        } catch (RuntimeException e) {
            throw new IOException("cannot open database " + MyApplication.DATABASE_NAME, e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user_login (token TEXT, shop INTEGER)");

        db.execSQL("CREATE TABLE shop ("
                + "id INTEGER PRIMARY KEY, name TEXT, detail TEXT, logo TEXT, theme TEXT, theme_modify TEXT, "
                + "logo_app TEXT, email TEXT, telephone TEXT, currency TEXT, coupon_using INTEGER, "
                + "coupon_passcode TEXT, contact_show INTEGER, contact_label TEXT, info_scanner_label TEXT, "
                + "is_white_label INTEGER, enable_html_detail INTEGER, enable_cart INTEGER, can_save_image INTEGER, "
                + "is_radio_lockscreen_supported INTEGER, enable_coupon INTEGER, version INTEGER, "
                + "web_navigator_show INTEGER, enable_member_register INTEGER, analytic_configuration_file INTEGER, "
                + "stock_type INTEGER, show_product_code INTEGER, currency_code TEXT, paypal_enable INTEGER, "
                + "money_transfer_enable INTEGER, paypal_fee_rate REAL, paypal_fee_constant REAL, "
                + "paypal_client_id TEXT, paypal_minimum_amount_accepted REAL, howto_payment_enable INTEGER, "
                + "shopping_order_only INTEGER, enable_gps_location INTEGER, use_detail_paging INTEGER, "
                + "member_fields TEXT, enable_code INTEGER, allow_user_fillin_code INTEGER, enable_birthday INTEGER, "
                + "enable_gender INTEGER, enable_point INTEGER, paypal_enable_credit INTEGER, app_lang TEXT, "
                + "enable_telephone INTEGER, telephone_required INTEGER, enable_facebook_login INTEGER, "
                + "enable_facebook_register_field INTEGER, enable_login_page_as_first_page INTEGER, "
                + "enable_login_page_skip INTEGER, omise_enable INTEGER, omise_fee_rate REAL, "
                + "omise_fee_constant REAL, omise_pkey TEXT, omise_minimum_amount_accepted REAL, paypal_email TEXT, "
                + "enable_quotation INTEGER, uuid TEXT, enable_open_link_external INTEGER, letzq_api_key TEXT, "
                + "letzq_theme_color TEXT, letzq_theme_text_color TEXT, letzq_title_color TEXT)");

        db.execSQL("CREATE TABLE theme_spec ("
                + "shop INTEGER, top_bg TEXT, top_font_color TEXT, top_modify TEXT, tab_bg TEXT, tab_bg_active TEXT, "
                + "tab_font_color TEXT, tab_font_color_active TEXT, tab_modify TEXT, content_bg TEXT, "
                + "content_topic_color TEXT, content_detail_color TEXT, content_modify TEXT, button_bar_image TEXT, "
                + "button_bar_color TEXT, button_bar_modify TEXT, back_button_image TEXT, back_button_color TEXT, "
                + "back_button_modify TEXT, type INTEGER, content_menu_image TEXT, menu_background_active INTEGER, "
                + "menu_background_color TEXT, menu_background_alpha REAL, is_show_title INTEGER, is_icon INTEGER, "
                + "alias TEXT, is_tab INTEGER, num_menus INTEGER, is_show_menu_text INTEGER)");

        String menuColumns = "shop INTEGER, seq INTEGER, feature INTEGER, name TEXT, icon_image TEXT, "
                + "active_icon_image TEXT, layout_code TEXT, parameter TEXT, storyboard TEXT, modify TEXT";
        db.execSQL("CREATE TABLE theme_spec_tab (" + menuColumns + ")");
        db.execSQL("CREATE TABLE theme_spec_member_menu (" + menuColumns + ")");
        db.execSQL("CREATE TABLE theme_spec_more (" + menuColumns + ", group_uuid TEXT)");

        db.execSQL("CREATE TABLE chat_message ("
                + "id TEXT PRIMARY KEY, msg_id TEXT, message_type INTEGER, created INTEGER, is_read INTEGER, "
                + "sender INTEGER, send_status INTEGER, content TEXT, large_path TEXT, medium_path TEXT, "
                + "small_path TEXT, image_width INTEGER, image_height INTEGER, latitude REAL, longitude REAL)");

        db.execSQL("CREATE TABLE image_store (url TEXT PRIMARY KEY, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far.
    }
}
