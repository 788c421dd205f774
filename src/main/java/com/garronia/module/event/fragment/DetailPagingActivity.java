/*
 * Lets the user swipe through events handed over by the list screen, one EventDetailFragment per
 * event. When the second-to-last page is reached, it fetches the next page of the same category
 * and appends it to the pager's list. Paging state (events, index, next page, category, allLoaded)
 * arrives through intent extras and must be read before setupLayout positions the pager. An
 * options menu item opens the device calendar's edit screen, prefilled from the event shown.
 */
package com.garronia.module.event.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.app.common.util.RandomUtil;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Event;
import com.garronia.model.EventCategory;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.transformer.PageTransformer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DetailPagingActivity extends AbstractFragmentActivity {

    protected String tag = DetailPagingActivity.class.getSimpleName();
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private List<Event> events=new ArrayList<Event>();

    /**
     * Static, so its value is shared by every instance of this class; it is set from the
     * current_index extra.
     */
    private static int currentIndex;

    /**
     * loading is set when a fetch starts and cleared only on success, so after an error no page
     * swipe starts another fetch until refresh.
     */
    private boolean allLoaded = false, loading = false;
    private EventCategory category;
    /**
     * Next page index to request, continuing the list screen's count. If the list loaded pages 0
     * and 1 in full, this arrives as 2.
     */
    private int currentPage;

    private class EventPagerAdapter extends FragmentStatePagerAdapter {

        public EventPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a new fragment for each position, passing the event at that index as its "event"
         * argument.
         */
        @Override
        public Fragment getItem(int i) {
            Bundle args = new Bundle();
            args.putParcelable("event", (Parcelable) events.get(i));
            EventDetailFragment fragment = new EventDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return events.size();
        }
    }

    private void loadNextPage(){
        loading = true;
        String categoryCode = category.uuid;
        // Uses the same id-or-uuid choice by shop version as the list screen, so the pages follow
        // on from the same category query.
        Event.fetchList(DetailPagingActivity.this, app.shopInfo.version < 6 ? String.valueOf(category.id) : categoryCode, currentPage, tag, new Event.EventListCallback() {
            @Override
            public void onListResult(List<Event> list, ApiError error) {
                if(error == null) {
                    hideOverlay();
                    // A page shorter than MyApplication.pageSize ends paging; loading stays true
                    // after an error until refresh retries.
                    if (list.size() < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        currentPage++;
                    }
                    events.addAll(list);
                    pagerAdapter.notifyDataSetChanged();
                    loading = false;
                }
                else{
                    if(error.code.equals(app.goHomeErrorCode)){
                        showExitDialog(error.message);
                    }
                    else{
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new EventPagerAdapter(getSupportFragmentManager());
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pagerAdapter);
        // setCurrentItem comes after setAdapter, so the opening position refers to the loaded
        // events.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Fetch the next page when the second-to-last loaded event is reached
                if(i == (events.size()-2)){
                    if(!allLoaded && !loading) {
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paging);

        tag = DetailPagingActivity.class.getSimpleName();

        Bundle extra = getIntent().getExtras();
        // Without extras, events stays empty, currentPage stays 0 and nothing is preloaded.
        if(extra != null){
            events = extra.getParcelableArrayList("events");
            currentIndex = extra.getInt("current_index");
            category = extra.getParcelable("category");
            currentPage = extra.getInt("current_page");
            allLoaded = extra.getBoolean("loaded_all_data");
        }

        // setupLayout runs after the extras are read, so currentIndex is already set when the
        // pager is positioned.
        setupLayout();

        setToolbarTitle(getString(R.string.event_detail));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.add_to_calendar);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Id 1000 is the value onOptionsItemSelected matches to run the calendar flow.
        menu.add(0, 1000, 0, "Add to Calendar").setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelAllRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == 1000){
            showYesNoDialogWithListener(getString(R.string.event_add_to_calendar_ask), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // instantiateItem returns the fragment for the current position, and the event
                    // is read from its eventData rather than from the events list.
                    Event event = ((EventDetailFragment) ((FragmentStatePagerAdapter) pagerAdapter).instantiateItem(viewPager, viewPager.getCurrentItem())).eventData;
                    logAnalyticsEvent("ui_action", "add_event_to_calendar", event.name);
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra(CalendarContract.Events.TITLE, event.name);
                    // The location is the coordinates joined by a space, as "latitude longitude".
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, String.format("%s %s", event.latitude, event.longitude));
                    intent.putExtra(CalendarContract.Events.DESCRIPTION, RandomUtil.toPlainText(event.detail));

                    // Date and time are joined before parsing, so a yyyy-MM-dd date and an HH:mm
                    // time form one "yyyy-MM-dd HH:mm" value.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    try {
                        Date startDate = dateFormat.parse(String.format("%s %s", event.eventDate, event.startTime));
                        Date endDate = dateFormat.parse(String.format("%s %s", event.eventEndDate, event.endTime));

                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                        startActivity(intent);
                    } catch (ParseException e) {
                        showAlert(getString(R.string.event_invalid_datetime));
                        e.printStackTrace();
                    }

                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refresh(View view) {
        // Retries the fetch for currentPage, which is unchanged after a failed request.
        loadNextPage();
    }
}
