/*
 * Builds a per-shop app configuration from server JSON and fetches it through three POST
 * endpoints: Facebook login, email and password login, and lookup by preview code. Each fetch
 * shows a progress indicator on the calling screen and queues an uncached Volley string request on
 * the application-wide queue. When a response or a network error arrives, it hides the indicator
 * and passes either a parsed AppConfig2 or an ApiError to the caller's callback. A response with
 * status 0 becomes an error; any other status has its data object parsed by fromJson. Every URL is
 * built from the application's apiHostname and tokenKey, so both must be set before any call.
 */
package com.garronia.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import co.app.common.util.RandomUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers read these public fields directly. The initializers serve as defaults, but fromJson
 * keeps them only for keys it reads with a fallback or reads inside a has() check.
 */
public class AppConfig2 {
    /**
     * Gets the outcome of a fetch. On status 0, a JSON parse failure or a network failure, config
     * is null and error is set. On any other status, error is null and config is the parsed data,
     * which is also null when the response has no "data" object.
     */
    public interface AppConfigCallback {
        void onResult(AppConfig2 config, ApiError error);
    }

    public String uuid;
    public String name;
    public String detail;
    public String logo;
    public String themeModify;
    public int modifyFlag;
    public int theme;
    public int shopId;
    public String email;
    /**
     * fromJson passes this "$" as the fallback, so a response without "currency" keeps it.
     */
    public String currency = "$";
    public int couponUsing;
    public String couponPasscode;
    public String telephone;
    public String logoApp;
    public String apiKey;
    /**
     * fromJson overwrites this and the next several zero defaults every time with optInt, which
     * returns 0 for an absent key, so these initializers have no visible effect after parsing.
     */
    public int contactShow = 0;
    public String contactLabel;
    public String infoScannerLabel;
    public int enableHtmlDetail = 0;
    public int enableOpenLinkExternal = 0;
    public int enableCart = 0;
    public int enableQuotation = 0;
    public int canSaveImage = 0;
    public int enableCoupon = 0;
    public int enableMemberPublicContent = 0;
    public int enableMemberPrivateContent = 0;
    /**
     * fromJson passes webNavigatorShow and enableMemberRegister as their own optInt fallbacks, so
     * an absent key leaves each one at 1.
     */
    public int webNavigatorShow = 1;
    public int enableMemberRegister = 1;
    public int isWhiteLabel = 0;
    public int isRadioLockscreenSupported = 0;
    public int version;
    public String versionName;
    public String androidLink;
    public String previewCode;
    /**
     * fromJson sets these two from whether a string field has content, not from a number in the
     * response.
     */
    public int hasAnalyticConfig = 0;
    public int hasHowtoPayment = 0;
    public int shoppingOrderOnly = 0;
    public int enableGpsLocation = 0;
    public int useDetailPaging = 0;
    /**
     * This stays the empty string unless the response contains "member_fields".
     */
    public String memberFields = "";
    public int enableCode = 0;
    public int allowUserFillinCode = 0;
    /**
     * enableBirthday, enableGender and enableTelephone start at 1 and are replaced only when their
     * keys are present.
     */
    public int enableBirthday = 1;
    public int enableGender = 1;
    public int enablePoint = 0;
    public int paypalEnable;
    public int paypalEnableCredit = 0;
    public String paypalEmail;
    public String paypalClientId;
    public double paypalFeeRate;
    public double paypalFeeConstant;
    public double paypalMinimumAmountAccepted;
    public int omiseEnable;
    public String omisePkey;
    public double omiseFeeRate;
    public double omiseFeeConstant;
    public double omiseMinimumAmountAccepted;
    public int moneyTransferEnable;
    public int stockType;
    public int showProductCode;
    public String currencyCode;
    public int enableTelephone = 1;
    public int telephoneRequired = 0;
    public int enableFacebookLogin = 0;
    public int enableFacebookRegisterField = 0;
    public int enableLoginPageAsFirstPage = 0;
    public int enableLoginPageSkip = 0;
    /**
     * Each color is six hex digits with no leading '#'. The defaults survive whenever the matching
     * key is absent.
     */
    public String letzqApiKey = "";
    public String letzqThemeColor = "43aaf1";
    public String letzqThemeTextColor = "ffffff";
    public String letzqTitleColor = "000000";
    public String appLang = "en";

    /**
     * Returns null for null input, so a response with no "data" object gives the callback a null
     * config. Otherwise it copies each key into the matching field. Absent numbers become 0 and
     * absent strings become "", unless a fallback or a has() check applies.
     */
    public static AppConfig2 fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        AppConfig2 config = new AppConfig2();
        // The server's "id" key fills shopId.
        config.shopId = json.optInt("id");
        config.uuid = json.optString("uuid");
        config.name = json.optString("name");
        config.detail = json.optString("detail");
        config.logo = json.optString("logo");
        config.themeModify = json.optString("theme_modify");
        config.modifyFlag = json.optInt("modify_flag");
        config.email = json.optString("email");
        config.currency = json.optString("currency", config.currency);
        config.couponUsing = json.optInt("coupon_using");
        config.couponPasscode = json.optString("coupon_passcode");
        config.telephone = json.optString("telephone");
        config.logoApp = json.optString("logo_app");
        config.apiKey = json.optString("api_key");
        config.contactShow = json.optInt("contact_show");
        config.enableCart = json.optInt("enable_cart");
        config.enableQuotation = json.optInt("enable_quotation");
        config.canSaveImage = json.optInt("can_save_image");
        // isNull is true for an absent key and for JSON null alike. In both cases the label stays
        // null instead of holding the text optString would return for a JSON null.
        if (!json.isNull("contact_label")) {
            config.contactLabel = json.optString("contact_label");
        }
        if (!json.isNull("info_scanner_label")) {
            config.infoScannerLabel = json.optString("info_scanner_label");
        }
        config.enableHtmlDetail = json.optInt("enable_html_detail");
        config.enableOpenLinkExternal = json.optInt("enable_open_link_external");
        config.enableCoupon = json.optInt("enable_coupon");
        config.enableMemberPublicContent = json.optInt("enable_member_public_content");
        config.enableMemberPrivateContent = json.optInt("enable_member_private_content");
        config.isWhiteLabel = json.optInt("is_white_label");
        config.isRadioLockscreenSupported = json.optInt("is_radio_lockscreen_supported");
        config.version = json.optInt("version");
        config.versionName = json.optString("version_name");
        config.androidLink = json.optString("android_link");
        config.webNavigatorShow = json.optInt("web_navigator_show", config.webNavigatorShow);
        config.enableMemberRegister = json.optInt("enable_member_register", config.enableMemberRegister);
        config.previewCode = json.optString("preview_code");
        String analyticsConfigurationFileName = json.optString("analytic_configuration_file_android");
        // The flag is 1 only for a non-empty value that is not the word null in any case. For
        // example, "" gives 0, "NULL" gives 0, and any real file name gives 1.
        if (analyticsConfigurationFileName != null && !analyticsConfigurationFileName.equals("") && !analyticsConfigurationFileName.toLowerCase().equals("null")) {
            config.hasAnalyticConfig = 1;
        }
        else {
            config.hasAnalyticConfig = 0;
        }
        // From here on, each key is read only when has() reports it. An absent key keeps the
        // field's initializer, or 0/null if the field has none. A key that is present but holds
        // JSON null still enters its block: optInt then returns 0 and optString returns the text
        // "null".
        if (json.has("stock_type")) {
            config.stockType = json.optInt("stock_type");
        }
        if (json.has("show_product_code")) {
            config.showProductCode = json.optInt("show_product_code");
        }
        if (json.has("currency_code")) {
            config.currencyCode = json.optString("currency_code");
        }
        if (json.has("paypal_enable")) {
            config.paypalEnable = json.optInt("paypal_enable");
        }
        if (json.has("money_transfer_enable")) {
            config.moneyTransferEnable = json.optInt("money_transfer_enable");
        }
        if (json.has("paypal_fee_rate")) {
            config.paypalFeeRate = json.optDouble("paypal_fee_rate");
        }
        if (json.has("paypal_fee_constant")) {
            config.paypalFeeConstant = json.optDouble("paypal_fee_constant");
        }
        if (json.has("paypal_email")) {
            config.paypalEmail = json.optString("paypal_email");
        }
        if (json.has("paypal_client_id")) {
            config.paypalClientId = json.optString("paypal_client_id");
        }
        if (json.has("paypal_minimum_amount_accepted")) {
            config.paypalMinimumAmountAccepted = json.optDouble("paypal_minimum_amount_accepted");
        }
        // The same emptiness test as the analytics file. An absent key leaves hasHowtoPayment at
        // 0, and so does a present key whose value is empty or "null".
        if (json.has("howto_payment")) {
            if (json.optString("howto_payment") == null || json.optString("howto_payment").equals("") || json.optString("howto_payment").toLowerCase().equals("null")) {
                config.hasHowtoPayment = 0;
            }
            else {
                config.hasHowtoPayment = 1;
            }
        }

        if (json.has("shopping_order_only")) {
            config.shoppingOrderOnly = json.optInt("shopping_order_only");
        }

        if (json.has("omise_enable")) {
            config.omiseEnable = json.optInt("omise_enable");
        }
        if (json.has("omise_fee_rate")) {
            config.omiseFeeRate = json.optDouble("omise_fee_rate");
        }
        if (json.has("omise_fee_constant")) {
            config.omiseFeeConstant = json.optDouble("omise_fee_constant");
        }
        if (json.has("omise_pkey")) {
            config.omisePkey = json.optString("omise_pkey");
        }
        if (json.has("omise_minimum_amount_accepted")) {
            config.omiseMinimumAmountAccepted = json.optDouble("omise_minimum_amount_accepted");
        }

        if (json.has("enable_gps_location")) {
            config.enableGpsLocation = json.optInt("enable_gps_location");
        }

        if (json.has("use_detail_paging")) {
            config.useDetailPaging = json.optInt("use_detail_paging");
        }
        if (json.has("member_fields")) {
            config.memberFields = json.optString("member_fields");
        }
        if (json.has("enable_code")) {
            config.enableCode = json.optInt("enable_code");
        }
        if (json.has("allow_user_fillin_code")) {
            config.allowUserFillinCode = json.optInt("allow_user_fillin_code");
        }
        if (json.has("enable_birthday")) {
            config.enableBirthday = json.optInt("enable_birthday");
        }
        if (json.has("enable_gender")) {
            config.enableGender = json.optInt("enable_gender");
        }
        if (json.has("enable_point")) {
            config.enablePoint = json.optInt("enable_point");
        }
        if (json.has("paypal_enable_credit")) {
            config.paypalEnableCredit = json.optInt("paypal_enable_credit");
        }
        if (json.has("enable_telephone")) {
            config.enableTelephone = json.optInt("enable_telephone");
        }

        if (json.has("telephone_required")) {
            config.telephoneRequired = json.optInt("telephone_required");
        }

        if (json.has("enable_facebook_login")) {
            config.enableFacebookLogin = json.optInt("enable_facebook_login");
        }
        if (json.has("enable_facebook_register_field")) {
            config.enableFacebookRegisterField = json.optInt("enable_facebook_register_field");
        }

        if (json.has("enable_login_page_as_first_page")) {
            config.enableLoginPageAsFirstPage = json.optInt("enable_login_page_as_first_page");
        }

        if (json.has("enable_login_page_skip")) {
            config.enableLoginPageSkip = json.optInt("enable_login_page_skip");
        }

        // appLang keeps "en" unless the response supplies a language.
        if (json.has("app_lang")) {
            config.appLang = json.optString("app_lang");
        }

        if (json.has("letzq_api_key")) {
            config.letzqApiKey = json.optString("letzq_api_key");
        }

        if (json.has("letzq_theme_color")) {
            config.letzqThemeColor = json.optString("letzq_theme_color");
        }

        if (json.has("letzq_theme_text_color")) {
            config.letzqThemeTextColor = json.optString("letzq_theme_text_color");
        }

        if (json.has("letzq_title_color")) {
            config.letzqTitleColor = json.optString("letzq_title_color");
        }

        // No field is validated against a range, so flags may hold any integer the server sends.
        return config;
    }


    /**
     * Posts fb_id to the loginWithFacebook endpoint and reports the shop configuration through the
     * callback. The call returns at once, and the result arrives later in one of the two
     * listeners.
     */
    public static void loginWithFacebook(final Context context, final String fbId, final AppConfigCallback callback) {
        // The application context must be a MyApplication, or this cast throws before any request
        // is made.
        final MyApplication gApp = (MyApplication) context.getApplicationContext();
        // The URL is apiHostname, then "/loginWithFacebook/", then tokenKey.
        String url = String.format("%s/loginWithFacebook/%s", gApp.apiHostname, gApp.tokenKey);

        // Only the first matching screen type gets its indicator turned on. Any other Context
        // shows no progress, and the matching hide steps in both listeners then do nothing.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        else if (context instanceof LoginManagerUserPasswordActivity) {
            ((LoginManagerUserPasswordActivity) context).toggleProgress(true);
        }


        // Request a string response from the provided URL.
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The indicator is hidden before parsing, so it clears even when the body is
                // malformed or the callback throws.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing or non-numeric "status" reads as 0 and is handled as a server
                    // error.
                    int status = json.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, json);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    }
                    else {
                        // If "data" is absent or not an object, fromJson returns null and the
                        // callback receives (null, null).
                        AppConfig2 resultConfig = AppConfig2.fromJson(json.optJSONObject("data"));
                        if (callback != null) {
                            callback.onResult(resultConfig, null);
                        }
                    }

                }
                catch (JSONException exp) {
                    // Runs when the body is not a JSON object; the callback gets a fixed
                    // parse-error message.
                    exp.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts, connection failures and HTTP error statuses, which never reach
                // onResponse.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }

                ApiError apiError = new ApiError(context, error);
                if (callback != null) {
                    callback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as form fields of the POST body.
                params.put("fb_id", fbId);

                return params;
            }
        };

        // Turning off Volley's response cache means each call reaches the server.
        jsObjRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjRequest);
    }


    /**
     * The same request, response and indicator flow as loginWithFacebook, but posted to
     * loginToShop with credentials.
     */
    public static void loginToShop(final Context context, final String email, final String password, final AppConfigCallback callback) {
        final MyApplication gApp = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/loginToShop/%s", gApp.apiHostname, gApp.tokenKey);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        else if (context instanceof LoginManagerUserPasswordActivity) {
            ((LoginManagerUserPasswordActivity) context).toggleProgress(true);
        }


        // Request a string response from the provided URL.
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, json);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    }
                    else {
                        AppConfig2 resultConfig = AppConfig2.fromJson(json.optJSONObject("data"));
                        if (callback != null) {
                            callback.onResult(resultConfig, null);
                        }
                    }

                }
                catch (JSONException exp) {
                    exp.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }

                ApiError apiError = new ApiError(context, error);
                if (callback != null) {
                    callback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                // The password is never sent as typed. The body carries its MD5 digest, plus a
                // SHA-1 digest of the password with saltKey appended. For password "abc" and
                // saltKey "s", the second digest is taken over "abcs".
                params.put("password_md5", RandomUtil.md5(password));
                params.put("password_sha1", RandomUtil.sha1(password + gApp.saltKey));

                return params;
            }
        };

        jsObjRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * The same flow as loginWithFacebook, posted to searchByPreviewCode with the code as the only
     * form field.
     */
    public static void searchByPreviewCode(final Context context, final String previewCode, final AppConfigCallback callback) {
        final MyApplication gApp = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/searchByPreviewCode/%s", gApp.apiHostname, gApp.tokenKey);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        else if (context instanceof LoginManagerUserPasswordActivity) {
            ((LoginManagerUserPasswordActivity) context).toggleProgress(true);
        }


        // Request a string response from the provided URL.
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }

                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, json);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    }
                    else {
                        AppConfig2 resultConfig = AppConfig2.fromJson(json.optJSONObject("data"));
                        if (callback != null) {
                            callback.onResult(resultConfig, null);
                        }
                    }

                }
                catch (JSONException exp) {
                    exp.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }


                // Network failures map to an ApiError built from the VolleyError, and the config
                // is always null in this case.
                ApiError apiError = new ApiError(context, error);
                if (callback != null) {
                    callback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("preview_code", previewCode);

                return params;
            }
        };

        jsObjRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjRequest);
    }
}
