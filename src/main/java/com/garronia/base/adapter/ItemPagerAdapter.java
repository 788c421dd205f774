/*
 * Supplies a view pager with one detail fragment per Banner, building each page from only the
 * banner at its position; a null list becomes an empty one, which gives zero pages.
 */
package com.garronia.base.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garronia.base.ItemDetailFragment;
import com.garronia.model.Banner;

import java.util.ArrayList;
import java.util.List;

public class ItemPagerAdapter extends FragmentStatePagerAdapter {

    protected final List<Banner> items;
    /**
     * Set once from the list size at construction, so later changes to the list are not seen by
     * getCount.
     */
    private int count;
    protected Context context;

    public ItemPagerAdapter(FragmentManager fragmentManager,
                            Context context,
                            List<Banner> items ) {
        super(fragmentManager);
        this.items = items == null ? new ArrayList<Banner>() : items;
        count = this.items.size();
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {
        return ItemDetailFragment.newInstance(this.items.get(i));
    }
    @Override
    public int getCount() {
        return count;
    }


}
