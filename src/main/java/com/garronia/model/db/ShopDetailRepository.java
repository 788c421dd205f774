/*
 * Builds a PaymentSettings for one shop from its stored theme spec and three menu lists. It
 * returns null when no theme spec exists, so the menus are loaded only for shops that have a theme
 * spec.
 */
package com.garronia.model.db;

import android.content.Context;

import com.garronia.model.PaymentSettings;
import com.garronia.model.ThemeConfig;

public class ShopDetailRepository {
    public static PaymentSettings loadShopDetail(Context ctx, int shopId) {
        ThemeConfig channel = ThemeSpecDao.loadThemeSpec(ctx, shopId);
        if (channel == null) return null;
        PaymentSettings shopDetail = new PaymentSettings();
        shopDetail.channel = channel;
        shopDetail.primaryOptions = TabMenuDao.loadTabMenus(ctx, shopId);
        shopDetail.secondaryOptions = MoreMenuDao.loadMoreMenus(ctx, shopId);
        shopDetail.tertiaryOptions = MemberMenuDao.loadMemberMenus(ctx, shopId);

        return shopDetail;
    }
}
