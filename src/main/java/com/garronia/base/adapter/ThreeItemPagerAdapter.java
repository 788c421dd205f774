/*
 * Splits the application's primaryOptions list into pages of up to three entries, each shown as a
 * SingleLineMenuFragment with its page index. refresh tells the pager to rebuild its pages after
 * that list changes.
 */
package com.garronia.base.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garronia.application.MyApplication;
import com.garronia.base.SingleLineMenuFragment;

import java.util.ArrayList;
import java.util.List;

public class ThreeItemPagerAdapter extends FragmentStatePagerAdapter {
    private MyApplication app;

    protected Context context;

    public ThreeItemPagerAdapter(FragmentManager manager,
                                 Context context) {
        super(manager);
        this.context = context;
        app = (MyApplication) context.getApplicationContext();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes the pager recreate all existing page
        // fragments on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {

        // each page shows up to three menu entries
        List shortList = new ArrayList();

        int from = i * 3;
        // The upper bound is exclusive and capped at the list size.
        int to = from + 3 > app.themeConfig.primaryOptions.size() ? app.themeConfig.primaryOptions.size() : from + 3;

        for (int idx = from; idx < to; idx++) {
            shortList.add(app.themeConfig.primaryOptions.get(idx));
        }

        return SingleLineMenuFragment.newInstance(shortList, i);
    }

    @Override
    public int getCount() {
        // Rounds up: 7 options give (7+2)/3 = 3 pages, and the last page holds only index 6.
        return (app.themeConfig.primaryOptions.size() + 3 - 1) / 3;
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
