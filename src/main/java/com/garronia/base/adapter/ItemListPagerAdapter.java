/*
 * Supplies a view pager with one page fragment per Banner. Each page gets the whole list, its own
 * banner and a display mode, and a null list is treated as empty.
 */
package com.garronia.base.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garronia.base.ItemPageFragment;
import com.garronia.model.Banner;

import java.util.ArrayList;
import java.util.List;

public class ItemListPagerAdapter extends FragmentStatePagerAdapter {

    protected final List<Banner> items;
    /**
     * Set once from the list size in the constructor, so items added to or removed from the list
     * afterwards do not change the page count.
     */
    private int count;
    protected Context context;
    /**
     * Passed unchanged to every page; the three-argument constructor sets it to 1.
     */
    private int mode = 1;

    public ItemListPagerAdapter(FragmentManager fragmentManager,
                                Context context,
                                List<Banner> items ) {
        this(fragmentManager, context, items, 1);
    }

    public ItemListPagerAdapter(FragmentManager fragmentManager,
                                Context context,
                                List<Banner> items,
                                int mode) {
        super(fragmentManager);
        this.items = items == null ? new ArrayList<Banner>() : items;
        count = this.items.size();
        this.context = context;
        this.mode = mode;
    }

    @Override
    public Fragment getItem(int i) {
        return ItemPageFragment.newInstance(items, this.items.get(i), mode);
    }

    @Override
    public int getCount() {
        return count;
    }

    public void refresh() {
    }


}
