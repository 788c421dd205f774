/*
 * Shows Banner items from the "galleries" extra in a swipeable ViewPager with a circle page
 * indicator. It opens on the page whose id matches the "gallery" extra. onCreate reads both extras
 * before calling setupLayout, because the adapter and the start-page search use them. The pager's
 * touch listener records the touch-down and touch-up points into shared fields without consuming
 * events.
 */
package com.garronia.single_theme;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.base.adapter.ItemPagerAdapter;
import com.garronia.model.Banner;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class ItemGalleryActivity extends AbstractFragmentActivity {
    ViewPager pager;
    PageIndicator indicator;

    private List<Banner> galleries;
    private Banner gallery;

    private ItemPagerAdapter adapter;

    /**
     * Replaced with new Point objects by the pager's touch listener on each down and up event.
     */
    Point downPoint = new Point();
    Point upPoint = new Point();

    @Override
    protected void setupLayout() {
        super.setupLayout();

        pager = (ViewPager)findViewById(R.id.pager);
        indicator = (CirclePageIndicator)findViewById(R.id.indicator);

        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops ancestor views from intercepting this gesture, so horizontal swipes reach
                // the pager even inside a scrolling parent.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    downPoint = new Point((int)event.getX(), (int)event.getY());
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    upPoint = new Point((int)event.getX(), (int)event.getY());
                }

                // Returning false lets the ViewPager handle the event as usual; the listener only
                // observes.
                return false;
            }
        });

        adapter = new ItemPagerAdapter(getSupportFragmentManager(), this, galleries);
        pager.setAdapter(adapter);

        // Matches by id. For example, ids [4, 7, 9] with gallery.id 7 open page 1. The loop stops
        // at the first match, and with no match the pager stays on page 0.
        if(gallery != null) {
            //Set start position if there is the id
            int count = galleries.size();
            for(int i=0;i< count; i++) {
                if(galleries.get(i).id == gallery.id) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }

        // The indicator is bound after the adapter and start page are set, so it reflects the
        // chosen page.
        indicator.setViewPager(pager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_gallery);

        screenTag = ItemGalleryActivity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            galleries = extras.getParcelableArrayList("galleries");
            gallery = extras.getParcelable("gallery");
        }

        // Called only after the extras are read, since the adapter is built from galleries.
        setupLayout();
    }
}
