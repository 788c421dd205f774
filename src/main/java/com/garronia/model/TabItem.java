/*
 * Builds tab records from JSON and works out which server image size each tab uses from screen
 * density, icon mode and the menu size flag. createList walks an array and calls create with a
 * one-based position. create parses one object and picks the image URLs, and allIconsExist checks
 * the icon files in the app's storage path. Items are Parcelable, with the constructor and
 * writeToParcel sharing one field order.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garronia.application.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabItem implements Parcelable {
    public String uuid;
    public int shop;
    public int index;
    public String tabName;
    public String tabInactiveIcon;
    public String tabActiveIcon;
    public String tabInactiveImage;
    public String tabImage;
    public String layoutCode;
    public String tabModify;
    public String tabParameter;
    public int tabFeature;
    public String groupName;


    public TabItem() {

    }

    /**
     * Field order here must match writeToParcel exactly, for all thirteen fields with groupName
     * last.
     */
    public TabItem(Parcel in) {
        uuid = in.readString();
        shop = in.readInt();
        index = in.readInt();
        tabName = in.readString();
        tabInactiveIcon = in.readString();
        tabActiveIcon = in.readString();
        tabInactiveImage = in.readString();
        tabImage = in.readString();
        layoutCode = in.readString();
        tabModify = in.readString();
        tabParameter = in.readString();
        tabFeature = in.readInt();
        groupName = in.readString();
    }

    public static final Parcelable.Creator<TabItem> CREATOR = new Parcelable.Creator<TabItem>() {
        public TabItem createFromParcel(Parcel in) {
            return new TabItem(in);
        }

        public TabItem[] newArray(int size) {
            return new TabItem[size];
        }
    };

    /**
     * Returns null only for a null object; index comes from the caller rather than from the JSON.
     */
    public static TabItem create(Context context, JSONObject jsonObject, int tabCount, int index, int isIcon, int size,boolean isFourMenu) {
        if(jsonObject == null) return null;

        TabItem tabItem = new TabItem();
        tabItem.uuid = jsonObject.optString("uuid");
        tabItem.shop = jsonObject.optInt("shop");
        tabItem.index = index;
        tabItem.tabFeature = jsonObject.optInt("tab_feature");
        tabItem.tabName = jsonObject.optString("tab_name");
        tabItem.tabModify = jsonObject.optString("tab_modify");
        tabItem.tabInactiveIcon = jsonObject.optString("tab_inactive_icon_image");
        tabItem.tabActiveIcon = jsonObject.optString("tab_active_icon_image");
        if(tabItem.tabInactiveIcon != null && tabItem.tabInactiveIcon.lastIndexOf(".") > 0) {
            // Cuts one character more than the extension: "home1.png" becomes "home". A name with
            // no dot, or only a leading dot, is kept as it is.
            tabItem.tabInactiveIcon = tabItem.tabInactiveIcon.substring(0,tabItem.tabInactiveIcon.lastIndexOf(".") - 1);
        }
        tabItem.tabParameter = jsonObject.optString("tab_parameter");

        String strLayout = jsonObject.optString("layout_code");
        // Only the part before the first colon is kept, so "grid:2" gives "grid"; with no colon,
        // or an empty value, the whole string is kept.
        String[] layoutItems = strLayout.split(":");
        tabItem.layoutCode = layoutItems[0];

        String strImageUrl  = null;
        String imageSize = null;

        // The size applies only when the trimmed inactive icon name is not empty. In icon mode
        // with a four-item menu, size 2 gives square120, otherwise density above 1 gives retina
        // and 1 or less gives normal. Outside that mode, density above 1 gives square120, and at 1
        // or less size 2 gives square120 and anything else square90. For example density 2.0,
        // isIcon 1, isFourMenu true and size 3 give "retina".
        float d = context.getResources().getDisplayMetrics().density;
        if(isIcon == 1 && isFourMenu) {
            //icon

            if(d > 1) {
                //retina
                if(size == 2) {
                    // Because the trim runs first, a one-letter name such as "a.png" is cut to an
                    // empty string and no image size is chosen.
                    if(tabItem.tabInactiveIcon.equals("") == false) {
                        imageSize = "square120";
                    }
                }
                else {
                    if(tabItem.tabInactiveIcon.equals("") == false) {
                        imageSize = "retina";
                    }
                }
            }
            else {
                //not retina
                if(size == 2) {
                    if(tabItem.tabInactiveIcon.equals("") == false) {
                        imageSize = "square120";
                    }
                }
                else {
                    if(tabItem.tabInactiveIcon.equals("") == false) {
                        imageSize = "normal";
                    }
                }
            }
        }
        else {
            //not icon
            if(d > 1) {
                if(tabItem.tabInactiveIcon.equals("") == false) {
                    imageSize = "square120";
                }
            }
            else {
                //not retina
                if(size == 2) {
                    if(tabItem.tabInactiveIcon.equals("") == false) {
                        imageSize = "square120";
                    }
                }
                else {
                    if(tabItem.tabInactiveIcon.equals("") == false) {
                        imageSize = "square90";
                    }
                }
            }
        }

        // With no size chosen, both image URLs stay null.
        if(imageSize != null) {
            // The URL is the value stored under the chosen size key, for example
            // inactive_image.square120.
            strImageUrl = jsonObject.optJSONObject("inactive_image").optString(imageSize);
            // the selected-state picture comes in the same size, under "active_image"
            if(!tabItem.tabActiveIcon.equals("")) {
                tabItem.tabImage = jsonObject.optJSONObject("active_image").optString(imageSize);
            }
        }
        tabItem.tabInactiveImage = strImageUrl;

        return tabItem;
    }

    public static List<TabItem> createList(Context context,JSONArray jsonArray, int tabCount, int isIcon, int size,boolean isFourMenu) {
        List<TabItem> tabItems = new ArrayList<>();
        if(jsonArray == null) return tabItems;

        // Counts every array slot, including ones that are not objects and get skipped, so [obj,
        // 7, obj] gives two tabs with index 1 and 3.
        int counter = 0;

        int len = jsonArray.length();

        for(int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            counter++;

            TabItem tabItem = TabItem.create(context,jsonObject, tabCount, counter, isIcon, size,isFourMenu);

            if(tabItem == null) continue;

            tabItems.add(tabItem);
        }

        return tabItems;
    }

    /**
     * Checks the inactive and the active icon of each item; an empty list returns true.
     */
    public static boolean allIconsExist(Context context, List<TabItem> tabItems) {
        // The context's application object must be MyApplication, since its storagePath is the
        // folder checked.
        MyApplication app = (MyApplication) context.getApplicationContext();
        boolean allImagesExist = true;
        int len = tabItems.size();
        for(int i = 0; i < len; i++) {
            TabItem tabItem = tabItems.get(i);
            // Uses the trimmed inactive icon name, while the active icon name is checked as read
            // from the JSON.
            File file = new File(app.storagePath + File.separator + tabItem.tabInactiveIcon);
            if(file.exists()) {
                allImagesExist = allImagesExist && true;
            } else {
                // One missing file makes the result false for good, but the loop still goes on
                // checking the remaining items.
                allImagesExist = allImagesExist && false;
            }
            file = new File(app.storagePath + File.separator + tabItem.tabActiveIcon);
            if(file.exists()) {
                allImagesExist = allImagesExist && true;
            } else {
                allImagesExist = allImagesExist && false;
            }
        }
        return allImagesExist;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(this.uuid);
        dest.writeInt(this.shop);
        dest.writeInt(this.index);
        dest.writeString(this.tabName);
        dest.writeString(this.tabInactiveIcon);
        dest.writeString(this.tabActiveIcon);
        dest.writeString(this.tabInactiveImage);
        dest.writeString(this.tabImage);
        dest.writeString(this.layoutCode);
        dest.writeString(this.tabModify);
        dest.writeString(this.tabParameter);
        dest.writeInt(this.tabFeature);
        dest.writeString(this.groupName);
    }
}
