/*
 * Reads and writes one shop's configuration row in the local SQLite table "shop", mapping it to
 * and from AppConfig2. loadShop prepares the database through DatabaseHelper and reads the
 * matching row by column position. As a side effect, it also copies the HTML-detail, coupon and
 * point flags onto the MyApplication instance. saveShop first calls loadShop to choose between
 * update and insert, then writes the row by column name. Finally it calls loadShop again so those
 * application flags match what was saved. Each call opens and closes its own helper and database
 * handle.
 */
package com.garronia.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.application.MyApplication;
import com.garronia.helper.DatabaseHelper;
import com.garronia.model.AppConfig2;

import java.io.IOException;

public class ShopDao {

    public ShopDao() {}

    /**
     * Returns null when createDatabase fails or no row has the given id. It also stays null if an
     * SQLException is raised before the AppConfig2 is created. On success the returned object is
     * fully populated and the application flags have been updated.
     */
    public static AppConfig2 loadShop(Context ctx, int shopId) {
        DatabaseHelper dbHelper = new DatabaseHelper(ctx);
        // createDatabase must succeed before any handle is opened; an IOException ends the load
        // with null and opens nothing.
        try { dbHelper.createDatabase(); } catch (IOException e) { e.printStackTrace(); return null; }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        AppConfig2 shop = null;
        try {
            // shopId is embedded as a quoted literal in the WHERE clause.
            Cursor cur = db.rawQuery("SELECT * FROM shop WHERE id = '" + String.valueOf(shopId) + "'", null);
            if (cur.getCount() > 0) {
                shop = new AppConfig2();

                // Only the first row is read, so if several rows share the id, the rest are
                // ignored.
                cur.moveToFirst();
                // shopId comes from the argument, and column 0 is never read.
                shop.shopId = shopId;

                // Columns are read by position from SELECT *, so every index here depends on the
                // table's column order; adding or reordering a column in the schema shifts all the
                // indexes after it. Column 4 is skipped.
                shop.name = cur.getString(1);
                shop.detail = cur.getString(2);
                shop.logo = cur.getString(3);
                shop.themeModify = cur.getString(5);
                shop.logoApp = cur.getString(6);
                shop.email = cur.getString(7);
                shop.telephone = cur.getString(8);
                shop.currency = cur.getString(9);
                // The int and double columns are read with getInt and getDouble, although saveShop
                // stores most of them as strings. SQLite converts stored text such as "1" or "2.9"
                // back to 1 or 2.9 on these reads.
                shop.couponUsing = cur.getInt(10);
                shop.couponPasscode = cur.getString(11);
                shop.contactShow = cur.getInt(12);
                shop.contactLabel = cur.getString(13);
                shop.infoScannerLabel = cur.getString(14);
                shop.isWhiteLabel = cur.getInt(15);
                shop.enableHtmlDetail = cur.getInt(16);

                shop.enableCart = cur.getInt(17);	// enable_cart
                shop.canSaveImage = cur.getInt(18);	// can_save_image
                shop.isRadioLockscreenSupported = cur.getInt(19);	// is_radio_lockscreen_supported
                shop.enableCoupon = cur.getInt(20);

                shop.version = cur.getInt(21);	// version
                shop.webNavigatorShow = cur.getInt(22);	// web_navigator_show
                shop.enableMemberRegister = cur.getInt(23);

                shop.hasAnalyticConfig = cur.getInt(24);	// analytic_configuration_file
                shop.stockType = cur.getInt(25);	// stock_type
                shop.showProductCode = cur.getInt(26);	// show_product_code

                shop.currencyCode = cur.getString(27);	// currency_code
                shop.paypalEnable = cur.getInt(28);	// paypal_enable
                shop.moneyTransferEnable = cur.getInt(29);	// money_transfer_enable
                shop.paypalFeeRate = cur.getDouble(30);	// paypal_fee_rate
                shop.paypalFeeConstant = cur.getDouble(31);	// paypal_fee_constant
                shop.paypalClientId = cur.getString(32);	// paypal_client_id
                shop.paypalMinimumAmountAccepted = cur.getDouble(33);	// paypal_minimum_amount_accepted
                shop.hasHowtoPayment = cur.getInt(34);	// howto_payment_enable
                shop.shoppingOrderOnly = cur.getInt(35);	// shopping_order_only

                shop.enableGpsLocation = cur.getInt(36);	// enable_gps_location

                shop.useDetailPaging = cur.getInt(37);	//use_detail_paging
                shop.memberFields = cur.getString(38);	// member_fields
                shop.enableCode = cur.getInt(39);	// enable_code

                shop.allowUserFillinCode = cur.getInt(40);
                shop.enableBirthday = cur.getInt(41);
                shop.enableGender = cur.getInt(42);
                shop.enablePoint = cur.getInt(43);
                shop.paypalEnableCredit = cur.getInt(44);	// paypal_enable_credit
                shop.appLang = cur.getString(45);	// app_lang
                shop.enableTelephone = cur.getInt(46);	// enable_telephone
                shop.telephoneRequired = cur.getInt(47);	// telephone_required
                shop.enableFacebookLogin = cur.getInt(48);	// enable_facebook_login
                shop.enableFacebookRegisterField = cur.getInt(49);	// enable_facebook_register_field
                shop.enableLoginPageAsFirstPage = cur.getInt(50);	// enable_login_page_as_first_page
                shop.enableLoginPageSkip = cur.getInt(51);	// enable_login_page_skip

                // Columns 52 to 63 carry no inline names; the matching column names are the
                // ContentValues keys written by saveShop, in the same order.
                shop.omiseEnable = cur.getInt(52);
                shop.omiseFeeRate = cur.getDouble(53);
                shop.omiseFeeConstant = cur.getDouble(54);
                shop.omisePkey = cur.getString(55);
                shop.omiseMinimumAmountAccepted = cur.getDouble(56);
                shop.paypalEmail = cur.getString(57);
                shop.enableQuotation = cur.getInt(58);
                shop.uuid = cur.getString(59);
                shop.enableOpenLinkExternal = cur.getInt(60);
                shop.letzqApiKey = cur.getString(61);
                shop.letzqThemeColor = cur.getString(62);
                shop.letzqThemeTextColor = cur.getString(63);
                shop.letzqTitleColor = cur.getString(64);

                // Every successful load overwrites these three application-wide flags, and any
                // stored value other than 1 becomes false. saveShop depends on this by reloading
                // after each write.
                MyApplication ma = (MyApplication) ctx.getApplicationContext();
                ma.htmlDetailEnabled = shop.enableHtmlDetail == 1;
                ma.couponEnabled = shop.enableCoupon == 1;
                ma.pointEnabled = shop.enablePoint == 1;

            }
            // The cursor is closed here, after all values have been copied out.
            cur.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the database and helper whether or not the query succeeded,
            // so no handle outlives the call.
            db.close();
            dbHelper.close();
        }
        return shop;
    }

    /**
     * Writes the shop by shopId, updating the row if it exists and inserting it otherwise. The
     * existence check is a full loadShop call, which also refreshes the application flags before
     * the writable handle is opened.
     */
    public static void saveShop(Context ctx, AppConfig2 shop) {
        boolean shopExists = loadShop(ctx, shop.shopId) != null;

        DatabaseHelper dbHelper = new DatabaseHelper(ctx);

        // Same precondition as loadShop: on IOException nothing is written and the final reload is
        // skipped as well.
        try { dbHelper.createDatabase(); } catch (IOException e) { e.printStackTrace(); return; }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The update branch writes every stored column except id; the insert branch below writes
        // the same columns plus id.
        if (shopExists) {
            // update data
            try {
                // Columns are addressed by name here, unlike the positional reads in loadShop, so
                // a new column needs both a put in each branch and an index in loadShop.
                ContentValues values = new ContentValues();
                values.put("name", shop.name);
                values.put("detail", shop.detail);
                values.put("logo", shop.logo);
                values.put("theme_modify", shop.themeModify);
                values.put("logo_app", shop.logoApp);
                values.put("email", shop.email);
                values.put("telephone", shop.telephone);
                values.put("currency", shop.currency);

                // coupon_using and coupon_passcode are stored as their own types, while most other
                // numeric flags go through String.valueOf. For example, enableCart 1 is stored as
                // "1" and paypalFeeRate 2.9 as "2.9".
                values.put("coupon_using", shop.couponUsing);
                values.put("coupon_passcode", shop.couponPasscode);
                values.put("contact_show", String.valueOf(shop.contactShow));
                values.put("contact_label", shop.contactLabel);
                values.put("info_scanner_label", shop.infoScannerLabel);

                values.put("is_white_label", String.valueOf(shop.isWhiteLabel));
                values.put("enable_html_detail", String.valueOf(shop.enableHtmlDetail));
                values.put("enable_cart", String.valueOf(shop.enableCart));
                values.put("enable_quotation", String.valueOf(shop.enableQuotation));

                values.put("enable_coupon", String.valueOf(shop.enableCoupon));
                values.put("can_save_image", String.valueOf(shop.canSaveImage));

                values.put("is_radio_lockscreen_supported", String.valueOf(shop.isRadioLockscreenSupported));

                values.put("version", String.valueOf(shop.version));
                values.put("web_navigator_show", String.valueOf(shop.webNavigatorShow));

                values.put("enable_member_register", String.valueOf(shop.enableMemberRegister));

                values.put("analytic_configuration_file", String.valueOf(shop.hasAnalyticConfig));
                values.put("stock_type", String.valueOf(shop.stockType));
                values.put("show_product_code", String.valueOf(shop.showProductCode));

                values.put("currency_code", shop.currencyCode);
                values.put("paypal_enable", String.valueOf(shop.paypalEnable));
                values.put("money_transfer_enable", String.valueOf(shop.moneyTransferEnable));
                values.put("paypal_fee_rate", String.valueOf(shop.paypalFeeRate));
                values.put("paypal_fee_constant", String.valueOf(shop.paypalFeeConstant));
                values.put("paypal_client_id", shop.paypalClientId);
                values.put("paypal_minimum_amount_accepted", String.valueOf(shop.paypalMinimumAmountAccepted));
                values.put("howto_payment_enable", String.valueOf(shop.hasHowtoPayment));
                values.put("shopping_order_only", String.valueOf(shop.shoppingOrderOnly));

                values.put("enable_gps_location", String.valueOf(shop.enableGpsLocation));

                values.put("use_detail_paging", String.valueOf(shop.useDetailPaging));
                values.put("member_fields", shop.memberFields);
                values.put("enable_code", String.valueOf(shop.enableCode));

                values.put("allow_user_fillin_code", String.valueOf(shop.allowUserFillinCode));
                values.put("enable_birthday", String.valueOf(shop.enableBirthday));
                values.put("enable_gender", String.valueOf(shop.enableGender));
                values.put("enable_point", String.valueOf(shop.enablePoint));
                values.put("paypal_enable_credit", String.valueOf(shop.paypalEnableCredit));
                values.put("app_lang", shop.appLang);
                values.put("enable_telephone", String.valueOf(shop.enableTelephone));
                values.put("telephone_required", String.valueOf(shop.telephoneRequired));
                values.put("enable_facebook_login", String.valueOf(shop.enableFacebookLogin));
                values.put("enable_facebook_register_field", String.valueOf(shop.enableFacebookRegisterField));
                values.put("enable_login_page_as_first_page", String.valueOf(shop.enableLoginPageAsFirstPage));
                values.put("enable_login_page_skip", String.valueOf(shop.enableLoginPageSkip));

                values.put("omise_enable", String.valueOf(shop.omiseEnable));
                values.put("omise_fee_rate", String.valueOf(shop.omiseFeeRate));
                values.put("omise_fee_constant", String.valueOf(shop.omiseFeeConstant));
                values.put("omise_pkey", shop.omisePkey);
                values.put("omise_minimum_amount_accepted", String.valueOf(shop.omiseMinimumAmountAccepted));
                values.put("paypal_email", shop.paypalEmail);

                values.put("enable_open_link_external", String.valueOf(shop.enableOpenLinkExternal));

                values.put("letzq_api_key", shop.letzqApiKey);
                values.put("letzq_theme_color", shop.letzqThemeColor);
                values.put("letzq_theme_text_color", shop.letzqThemeTextColor);
                values.put("letzq_title_color", shop.letzqTitleColor);
                values.put("uuid", shop.uuid);

                // The row is matched through a bound id argument, so only the row found by the
                // earlier loadShop is changed.
                db.update("shop", values, "id=?", new String[] { String.valueOf(shop.shopId) });
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // The handles are closed before the reload below, which then opens fresh ones of
                // its own.
                db.close();
                dbHelper.close();
            }
        } else {
            // insert data
            try {
                ContentValues values = new ContentValues();
                // The id must be included so the new row can be found later by loadShop and by the
                // update branch.
                values.put("id", shop.shopId);
                values.put("name", shop.name);
                values.put("detail", shop.detail);
                values.put("logo", shop.logo);
                values.put("theme_modify", shop.themeModify);
                values.put("logo_app", shop.logoApp);
                values.put("email", shop.email);
                values.put("telephone", shop.telephone);
                values.put("currency", shop.currency);

                values.put("coupon_using", shop.couponUsing);
                values.put("coupon_passcode", shop.couponPasscode);
                values.put("contact_show", String.valueOf(shop.contactShow));
                values.put("contact_label", shop.contactLabel);
                values.put("info_scanner_label", shop.infoScannerLabel);

                values.put("is_white_label", String.valueOf(shop.isWhiteLabel));

                values.put("enable_html_detail", String.valueOf(shop.enableHtmlDetail));
                values.put("enable_coupon", String.valueOf(shop.enableCoupon));

                values.put("enable_cart", String.valueOf(shop.enableCart));
                values.put("enable_quotation", String.valueOf(shop.enableQuotation));
                values.put("can_save_image", String.valueOf(shop.canSaveImage));

                values.put("is_radio_lockscreen_supported", String.valueOf(shop.isRadioLockscreenSupported));

                values.put("version", String.valueOf(shop.version));
                values.put("web_navigator_show", String.valueOf(shop.webNavigatorShow));

                values.put("enable_member_register", String.valueOf(shop.enableMemberRegister));

                values.put("analytic_configuration_file", String.valueOf(shop.hasAnalyticConfig));
                values.put("stock_type", String.valueOf(shop.stockType));
                values.put("show_product_code", String.valueOf(shop.showProductCode));

                values.put("currency_code", shop.currencyCode);
                values.put("paypal_enable", String.valueOf(shop.paypalEnable));
                values.put("money_transfer_enable", String.valueOf(shop.moneyTransferEnable));
                values.put("paypal_fee_rate", String.valueOf(shop.paypalFeeRate));
                values.put("paypal_fee_constant", String.valueOf(shop.paypalFeeConstant));
                values.put("paypal_client_id", shop.paypalClientId);
                values.put("paypal_minimum_amount_accepted", String.valueOf(shop.paypalMinimumAmountAccepted));
                values.put("howto_payment_enable", String.valueOf(shop.hasHowtoPayment));
                values.put("shopping_order_only", String.valueOf(shop.shoppingOrderOnly));

                values.put("enable_gps_location", String.valueOf(shop.enableGpsLocation));

                values.put("use_detail_paging", String.valueOf(shop.useDetailPaging));
                values.put("member_fields", shop.memberFields);
                values.put("enable_code", String.valueOf(shop.enableCode));

                values.put("allow_user_fillin_code", String.valueOf(shop.allowUserFillinCode));
                values.put("enable_birthday", String.valueOf(shop.enableBirthday));
                values.put("enable_gender", String.valueOf(shop.enableGender));
                values.put("enable_point", String.valueOf(shop.enablePoint));
                values.put("paypal_enable_credit", String.valueOf(shop.paypalEnableCredit));
                values.put("app_lang", shop.appLang);
                values.put("enable_telephone", String.valueOf(shop.enableTelephone));
                values.put("telephone_required", String.valueOf(shop.telephoneRequired));
                values.put("enable_facebook_login", String.valueOf(shop.enableFacebookLogin));
                values.put("enable_facebook_register_field", String.valueOf(shop.enableFacebookRegisterField));
                values.put("enable_login_page_as_first_page", String.valueOf(shop.enableLoginPageAsFirstPage));
                values.put("enable_login_page_skip", String.valueOf(shop.enableLoginPageSkip));

                values.put("omise_enable", String.valueOf(shop.omiseEnable));
                values.put("omise_fee_rate", String.valueOf(shop.omiseFeeRate));
                values.put("omise_fee_constant", String.valueOf(shop.omiseFeeConstant));
                values.put("omise_pkey", shop.omisePkey);
                values.put("omise_minimum_amount_accepted", String.valueOf(shop.omiseMinimumAmountAccepted));
                values.put("paypal_email", shop.paypalEmail);

                values.put("enable_open_link_external", String.valueOf(shop.enableOpenLinkExternal));


                values.put("letzq_api_key", shop.letzqApiKey);
                values.put("letzq_theme_color", shop.letzqThemeColor);
                values.put("letzq_theme_text_color", shop.letzqThemeTextColor);
                values.put("letzq_title_color", shop.letzqTitleColor);
                values.put("uuid", shop.uuid);

                // Columns not present in values are left to the table's defaults.
                db.insert("shop", null, values);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Closed in finally, as in the update branch, even when the insert throws.
                db.close();
                dbHelper.close();
            }

        }

        // Reloading refreshes the flags cached on the application
        loadShop(ctx, shop.shopId);
    }
}
