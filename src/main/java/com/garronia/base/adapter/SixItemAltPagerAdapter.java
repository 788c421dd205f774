/*
 * Splits the application's primaryOptions list into pages of up to six entries and shows each page
 * as a PortalMenuFragment. The list is read again on every call, so refresh can make the pager
 * rebuild its pages after the list changes.
 */
package com.garronia.base.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garronia.application.MyApplication;
import com.garronia.base.PortalMenuFragment;

import java.util.ArrayList;
import java.util.List;

public class SixItemAltPagerAdapter extends FragmentStatePagerAdapter {
    private MyApplication app;

    protected Context context;

    public SixItemAltPagerAdapter(FragmentManager manager,
                                  Context context) {
        super(manager);
        this.context = context;
        app = (MyApplication) context.getApplicationContext();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged, called from refresh, recreate
        // all page fragments instead of keeping the old ones.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {

        // each page shows up to six menu entries
        List shortList = new ArrayList();

        int from = i * 6;
        int to = from + 6 > app.themeConfig.primaryOptions.size() ? app.themeConfig.primaryOptions.size() : from + 6;

        for (int idx = from; idx < to; idx++) {
            shortList.add(app.themeConfig.primaryOptions.get(idx));
        }

        return PortalMenuFragment.newInstance(shortList, i);
    }

    @Override
    public int getCount() {
        // Rounds up: 14 options give (14+5)/6 = 3 pages, and an empty list gives 0.
        return (app.themeConfig.primaryOptions.size() + 6 - 1) / 6;
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
