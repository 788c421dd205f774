/*
 * Parses the theme JSON into public fields for the title bar, tab bar, content area and menu
 * background, and checks whether the theme's background images are already in local storage. parse
 * reads three optional sections, strips the extension from each background file name, and picks
 * one image URL per section by tablet flag, fixed key or screen aspect ratio. imagesExist then
 * looks under the application's storagePath for files named by those stripped names, so it relies
 * on parse having filled them.
 */
package com.garronia.model;

import android.content.Context;
import android.util.Log;

import com.garronia.application.MyApplication;

import java.io.File;

import org.json.JSONObject;

import co.app.common.util.ScreenUtils;

public class ThemeConfig {
    public String uuid;
    public int isShowTitle;
    public int type;
    public int isIcon;
    public String alias;
    public String topBg;
    public String topFontColor;
    public int isTab;
    public String tabBg;
    public String tabBgActive;
    public String tabFontColor;
    public String tabFontColorActive;
    public int isShowMenuText;
    public int numMenus;
    public String contentBg;
    public String contentImage;
    public String contentImageUrl;
    public String contentTopicColor;
    public String contentDetailColor;
    public int shop;

    public String topBgImage;

    public String tabBgImage;
    public String tabBgActiveImage;
    public String contentBgImage;
    public String topModify;
    public String tabModify;
    public String contentModify;
    public String reservedText1;
    public String reservedText2;
    public String reservedText3;
    public String reservedText4;
    public String reservedText5;
    public String reservedText6;

    /**
     * These defaults stay unless the JSON has a non-null value for the matching key: 0, colour
     * "000000" and alpha 1.0.
     */
    public int menuBackgroundActive = 0;
    public String menuBackgroundColor = "000000";
    public double menuBackgroundAlpha = 1.0;


    /**
     * Returns null only for a null object; keys outside the three sections default to 0 or an
     * empty string through the opt getters.
     */
    public static ThemeConfig parse(Context c,JSONObject jsonObject) {
        if(jsonObject == null) return null;

        ThemeConfig themeConfig = new ThemeConfig();

        themeConfig.uuid = jsonObject.optString("uuid");
        themeConfig.isShowTitle = jsonObject.optInt("is_show_title");
        themeConfig.type = jsonObject.optInt("type");
        themeConfig.isIcon = jsonObject.optInt("is_icon");
        themeConfig.alias = jsonObject.optString("alias");

        themeConfig.isTab = jsonObject.optInt("is_tab");
        themeConfig.numMenus = jsonObject.optInt("num_menus");
        themeConfig.isShowMenuText = jsonObject.optInt("is_show_menu_text");

        themeConfig.shop = jsonObject.optInt("shop");

        // isNull is true both for a missing key and for a JSON null, so each section is read only
        // when present with a value.
        if(!jsonObject.isNull("top")) {
            themeConfig.topBg = jsonObject.optJSONObject("top").optString("bg");
            if(themeConfig.topBg != null && !themeConfig.topBg.equals("")) {
                // Keeps everything before the last dot, so "header.png" becomes "header"; a
                // non-empty value is expected to contain a dot.
                themeConfig.topBg = themeConfig.topBg.substring(0,themeConfig.topBg.lastIndexOf("."));
            }
            themeConfig.topFontColor = jsonObject.optJSONObject("top").optString("font_color");

            themeConfig.topModify = jsonObject.optJSONObject("top").optString("modify");

            // optJSONObject returns null when "bg_image" is missing, so topBgImage is read only
            // when the top section has a bg_image object.
            if(jsonObject.optJSONObject("top").optJSONObject("bg_image") != null) {
                themeConfig.topBgImage = jsonObject.optJSONObject("top").optJSONObject("bg_image").optString("android");
            }
        }
        if(!jsonObject.isNull("tab")) {
            themeConfig.tabBg = jsonObject.optJSONObject("tab").optString("bg");
            if(themeConfig.tabBg != null && !themeConfig.tabBg.equals("")) {
                themeConfig.tabBg = themeConfig.tabBg.substring(0,themeConfig.tabBg.lastIndexOf("."));
            }
            themeConfig.tabBgActive = jsonObject.optJSONObject("tab").optString("bg_active");
            if(themeConfig.tabBgActive != null && !themeConfig.tabBgActive.equals("")) {
                themeConfig.tabBgActive = themeConfig.tabBgActive.substring(0,themeConfig.tabBgActive.lastIndexOf("."));
            }
            themeConfig.tabFontColor = jsonObject.optJSONObject("tab").optString("font_color");
            themeConfig.tabFontColorActive = jsonObject.optJSONObject("tab").optString("font_color_active");

            themeConfig.tabModify = jsonObject.optJSONObject("tab").optString("modify");

            // Tablets read the "retinaTablet" key of each image object and other devices the
            // "retina" key; each URL is read only when its file name is not empty.
            if(ScreenUtils.isTablet(c)) {
                if(!themeConfig.tabBg.equals(""))
                {
                    themeConfig.tabBgImage = jsonObject.optJSONObject("tab").optJSONObject("bg_image").optString("retinaTablet");
                }
                if(!themeConfig.tabBgActive.equals("")) {
                    themeConfig.tabBgActiveImage = jsonObject.optJSONObject("tab").optJSONObject("bg_active_image").optString("retinaTablet");
                }
            }else {
                if(!themeConfig.tabBg.equals(""))
                {
                    themeConfig.tabBgImage = jsonObject.optJSONObject("tab").optJSONObject("bg_image").optString("retina");
                }
                if(!themeConfig.tabBgActive.equals(""))
                {
                    themeConfig.tabBgActiveImage = jsonObject.optJSONObject("tab").optJSONObject("bg_active_image").optString("retina");
                }
            }
        }
        if(!jsonObject.isNull("content")) {
            themeConfig.contentBg = jsonObject.optJSONObject("content").optString("bg");
            themeConfig.contentImage = jsonObject.optJSONObject("content").optString("image");

            if(themeConfig.contentBg != null && !themeConfig.contentBg.equals("")) {
                themeConfig.contentBg = themeConfig.contentBg.substring(0,themeConfig.contentBg.lastIndexOf("."));
            }
            if(themeConfig.contentImage != null && !themeConfig.contentImage.equals("")) {
                themeConfig.contentImage = themeConfig.contentImage.substring(0,themeConfig.contentImage.lastIndexOf("."));
            }

            themeConfig.contentTopicColor = jsonObject.optJSONObject("content").optString("topic_color");
            themeConfig.contentDetailColor = jsonObject.optJSONObject("content").optString("detail_color");

            themeConfig.contentModify = jsonObject.optJSONObject("content").optString("modify");

            // The content background always takes the "normal" key, with no device check.
            if(!themeConfig.contentBg.equals("")) {
                themeConfig.contentBgImage = jsonObject.optJSONObject("content").optJSONObject("bg_image").optString("normal");
            }
            if(!themeConfig.contentImage.equals("")) {
                String strUrl = "";
                int deviceWidth = ScreenUtils.getScreenWidth(c);

                int deviceHeight = ScreenUtils.getScreenHeight(c);

                // The ratio is height over width: 1080x1920 gives about 1.778 and 800x1280 gives
                // 1.6.
                float screenHeight = (float)(deviceHeight*1.0f);
                float screenWidth = (float)(deviceWidth*1.0f);
                float aspectRatio = screenHeight/screenWidth;
                // Ranges are tested in order: below 1.33333 retinaTablet; above 1.41665 and below
                // 1.5 retina; the rest below 1.5 retinaTablet; 1.5 to 1.55 retina; above 1.6875
                // and below 1.775 iphone5; from 1.775 up, iphoneX when below 2.3 and that key
                // exists, else retinaTablet. Only ratios above 1.55 and up to 1.6875 reach
                // android.
                if(aspectRatio < 1.33333f) {
                    // RETINA_TABLET
                    Log.i("TAG_DEBUG","RETINA_TABLET");
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("retinaTablet");
                }
                else if(aspectRatio < 1.5f && aspectRatio > 1.41665f) {
                    // RETINA
                    Log.i("TAG_DEBUG","RETINA");
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("retina");
                }
                else if(aspectRatio < 1.5f) {
                    // RETINA_TABLET
                    Log.i("TAG_DEBUG","RETINA_TABLET");
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("retinaTablet");
                }
                else if(aspectRatio < 1.6f && aspectRatio <= 1.55f) {
                    // RETINA
                    Log.i("TAG_DEBUG","RETINA");
                    // A 320x480 screen gives exactly 1.5 and lands here.
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("retina");
                }
                else if (aspectRatio < 1.775f && aspectRatio > 1.6875f) {
                    // IPHONE5
                    Log.i("TAG_DEBUG","IPHONE5");
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("iphone5");
                } else if (!(aspectRatio < 1.775f) && aspectRatio < 2.3f
                    && jsonObject.optJSONObject("content").optJSONObject("image_image").has("iphoneX")) {
                    // IPHONE_X
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("iphoneX");
                }
                else if (!(aspectRatio < 1.775f)) {
                    // tall screens without an iphoneX image fall back to the tablet image
                    Log.i("TAG_DEBUG","IPHONE5");
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("retinaTablet");
                }
                else {
                    // ANDROID
                    Log.i("TAG_DEBUG","ANDROID");
                    // An 800x1280 screen, at 1.6, ends here.
                    strUrl = jsonObject.optJSONObject("content").optJSONObject("image_image").optString("android");
                }
                // Empty when the chosen key is missing, since optString falls back to an empty
                // string.
                themeConfig.contentImageUrl = strUrl;

            }
        }

        if(!jsonObject.isNull("menu_background_active")) {
            themeConfig.menuBackgroundActive = jsonObject.optInt("menu_background_active");
        }
        if(!jsonObject.isNull("menu_background_color")) {
            themeConfig.menuBackgroundColor = jsonObject.optString("menu_background_color");
        }
        if(!jsonObject.isNull("menu_background_alpha")) {
            // optDouble gives NaN for a value that is not a number.
            themeConfig.menuBackgroundAlpha = jsonObject.optDouble("menu_background_alpha");
        }

        return themeConfig;
    }

    /**
     * True only when every checked file exists; contentImage is checked only for a type above 1,
     * so themes of type 0 or 1 need four files.
     */
    public static boolean imagesExist(Context context,ThemeConfig themeConfig) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        boolean imagesExist = true;
        // A path is storagePath plus a stripped name from parse, so "header.png" in the JSON is
        // looked up as a file called "header".
        File file = new File(app.storagePath + File.separator + themeConfig.topBg);
        if(file.exists()) {
            imagesExist = true && true;
        } else {
            // The first check sets the result outright; each later check can only keep it or turn
            // it false, and every check runs even after one fails.
            imagesExist = true && false;
        }
        file = new File(app.storagePath + File.separator + themeConfig.tabBg);
        if(file.exists()) {
            imagesExist = imagesExist && true;
        } else {
            imagesExist = imagesExist && false;
        }
        file = new File(app.storagePath + File.separator + themeConfig.tabBgActive);
        if(file.exists()) {
            imagesExist = imagesExist && true;
        } else {
            imagesExist = imagesExist && false;
        }
        file = new File(app.storagePath + File.separator + themeConfig.contentBg);
        if(file.exists()) {
            imagesExist = imagesExist && true;
        } else {
            imagesExist = imagesExist && false;
        }
        if(themeConfig.type > 1) {
            file = new File(app.storagePath + File.separator + themeConfig.contentImage);
            if (file.exists()) {
                imagesExist = imagesExist && true;
            } else {
                imagesExist = imagesExist && false;
            }
        }
        return imagesExist;
    }
}
