/*
 * Groups a channel ThemeConfig with up to three lists of tab items, and checks that all of their
 * images and icons exist.
 */
package com.garronia.model;

import android.content.Context;

import java.util.List;

public class PaymentSettings {
    public ThemeConfig channel;
    public List<TabItem> primaryOptions;
    public List<TabItem> secondaryOptions;
    public List<TabItem> tertiaryOptions;

    public PaymentSettings() {

    }

    /**
     * Returns true only when the channel's images exist and each non-null option list has all its
     * icons; a null list counts as passing. settings must not be null, because settings.channel is
     * read without a check. Since && short-circuits, once flag is false each later flag line skips
     * its own check.
     */
    public static boolean isAvailable(Context context, PaymentSettings settings) {
        boolean flag = true;
        flag = flag && ThemeConfig.imagesExist(context, settings.channel);
        // each check runs a second time; that result does not change the flag
        ThemeConfig.imagesExist(context, settings.channel);

        if (settings.primaryOptions != null) {
            flag = flag && TabItem.allIconsExist(context, settings.primaryOptions);
            TabItem.allIconsExist(context, settings.primaryOptions);
        }

        if (settings.secondaryOptions != null) {
            flag = flag && TabItem.allIconsExist(context, settings.secondaryOptions);
            TabItem.allIconsExist(context, settings.secondaryOptions);
        }

        if (settings.tertiaryOptions != null) {
            flag = flag && TabItem.allIconsExist(context, settings.tertiaryOptions);
            TabItem.allIconsExist(context, settings.tertiaryOptions);
        }

        return flag;
    }
}
