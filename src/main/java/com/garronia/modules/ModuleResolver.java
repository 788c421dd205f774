/*
 * Finds a class by its simple name across a fixed set of module packages using reflection, and
 * holds the current member as static state shared across the app. findModuleClass tries the
 * packages in a set order and returns the first fully qualified name that loads, so a caller can
 * pass a bare class name without naming its module.
 */
package com.garronia.modules;

import android.content.Context;

import com.garronia.model.UserApi;

public class ModuleResolver {

    /**
     * A static field shared by all code that reads or writes it; nothing in this class sets it.
     */
    public static UserApi currentMember;

    public static void init(Context context) {

    }

    /**
     * Class.forName loads and initializes the class when it is found, so any static initializer in
     * it runs during this check. Only ClassNotFoundException counts as absent; other loading
     * errors are thrown on to the caller.
     */
    private static boolean classExists(String className, String packageName) {
        try {
            Class.forName(packageName + "." + className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    // Returns the fully qualified name of the first module package containing the class, or "" if none does.
    public static String findModuleClass(String className) {
        // The array size must match the number of entries assigned below; an unassigned slot would
        // be null, and the search would then look in a package named null.
        String[] modulePackages = new String[39];
        modulePackages[0] = "com.garronia.module.coupon";
        modulePackages[1] = "com.garronia.module.location_category";
        modulePackages[2] = "com.garronia.module.location";
        modulePackages[3] = "com.garronia.module.moremenu";
        modulePackages[4] = "com.garronia.module.news_category";
        modulePackages[5] = "com.garronia.module.news_feed";
        modulePackages[6] = "com.garronia.module.playlist";
        modulePackages[7] = "com.garronia.module.product_category";
        // Order settles ties: product_feed is tried before its bestseller, arrival and recommend
        // subpackages, so a class name found in product_feed hides the same name in those.
        modulePackages[8] = "com.garronia.module.product_feed";
        modulePackages[9] = "com.garronia.module.product_feed.bestseller";
        modulePackages[10] = "com.garronia.module.product_feed.arrival";
        modulePackages[11] = "com.garronia.module.product_feed.recommend";
        modulePackages[12] = "com.garronia.module.information_category";
        modulePackages[13] = "com.garronia.module.information_feed";
        modulePackages[14] = "com.garronia.module.radio_category";
        modulePackages[15] = "com.garronia.module.radio_station";
        modulePackages[16] = "com.garronia.module.poster";
        modulePackages[17] = "com.garronia.module.calling";
        modulePackages[18] = "com.garronia.module.contactus_category";
        modulePackages[19] = "com.garronia.module.contactus";
        modulePackages[20] = "com.garronia.module.website";
        modulePackages[21] = "com.garronia.module.livestream";
        modulePackages[22] = "com.garronia.module.member";
        modulePackages[23] = "com.garronia.module.info_scanner";
        modulePackages[24] = "com.garronia.module.video_category";
        modulePackages[25] = "com.garronia.module.video";
        modulePackages[26] = "com.garronia.module.order";
        modulePackages[27] = "com.garronia.module.form";
        modulePackages[28] = "com.garronia.module.ebook";
        modulePackages[29] = "com.garronia.module.ebook_category";
        modulePackages[30] = "com.garronia.module.event";
        modulePackages[31] = "com.garronia.module.event_category";
        modulePackages[32] = "com.garronia.module.barcode_scanner";
        modulePackages[33] = "com.garronia.module.notification";
        modulePackages[34] = "com.garronia.module.gallery";
        modulePackages[35] = "com.garronia.module.point";
        modulePackages[36] = "com.garronia.module.point_category";
        modulePackages[37] = "com.garronia.module.chat";
        modulePackages[38] = "com.garronia.module.letzq";
        int len = modulePackages.length;
        // Stops at the first package whose class loads; for example, a name defined only in the
        // video package is found after the 25 earlier packages fail.
        for (int i = 0; i < len; i++) {
            if (classExists(className, modulePackages[i])) {
                return modulePackages[i] + "." + className;
            }
        }

        return "";

    }
}
