/*
 * Shows one event category as a paged list and opens an event's detail when a row is tapped.
 * onCreate takes the category from the "category" extra or builds it from the JSON in
 * "layout_param", and may fetch the category name through loadCategory before calling loadEvents.
 * Each successful page is appended to the shared events list, which the inner adapter reads
 * directly to draw rows. onScroll asks for the next page once the last row is on screen, and the
 * page, loading and loadedAll fields decide whether that request goes out.
 */
package com.garronia.module.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Event;
import com.garronia.model.EventCategory;
import com.garronia.module.event.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private EventFeed01Adapter adapter;
    private ListView listView;
    private EventCategory category = null;
    /**
     * Zero-based index of the next page to request; it is only increased after a full page
     * arrives.
     */
    private int page = 0;
    /**
     * loading starts true and is cleared only by a successful page, so onScroll cannot start a
     * load while a request is pending or after a failure. loadedAll stops paging once a short page
     * has been seen.
     */
    private boolean loading = true, loadedAll = false;

    /**
     * Single store of loaded events, read by the adapter, the click handler and the paging extras;
     * rows are only ever appended.
     */
    private List<Event> events = new ArrayList<>();

    /**
     * Fetches the category by uuid to get its name, then starts the first page load. On error a
     * retry loads the events through refresh.
     */
    private void loadCategory() {
        // Reached only from onCreate when the name is empty and the shop version is at least 8, so
        // category.uuid comes from the extra or from layout_param.
        EventCategory.fetchByUuid(this, category.uuid, tag, new EventCategory.EventCategoryCallback() {
            @Override
            public void onResult(EventCategory result, ApiError error) {
                if (error == null) {
                    // A null result keeps the current category, since loadEvents reads
                    // category.uuid.
                    if (result != null) {
                        category = result;
                    }
                    if (category != null && category.name != null && !category.name.equals("")) {
                        // onResume skips the screen name while the name is empty, so it is set
                        // here once the name is known.
                        setAnalyticsScreen("Event Category - " + category.name);
                    }

                    loadEvents();
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    private void loadEvents() {
        // Set before the request so a scroll callback during the fetch cannot start a duplicate
        // load of the same page.
        loading = true;
        String param = category.uuid;
        // Shops below version 6 take the numeric id as a string; for example, id 12 is sent as
        // "12" instead of the uuid.
        if (app.shopInfo.version < 6) {
            param = String.valueOf(category.id);
        }

        Event.fetchList(this, param, page, tag, new Event.EventListCallback() {
            @Override
            public void onListResult(List<Event> results, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // A page shorter than MyApplication.pageSize counts as the last one. Only a
                    // full page advances page, so after the last page another call would fetch
                    // that same page again.
                    if (results.size() < MyApplication.pageSize) {
                        loadedAll = true;
                    } else {
                        loadedAll = false;
                        page += 1;
                    }

                    //-> add data to adapter
                    events.addAll(results);
                    // The adapter has no copy of the list, so the view must be told after every
                    // addAll or it keeps showing the old row count.
                    adapter.notifyDataSetChanged();
                    // Cleared only here. After an error loading stays true, which keeps onScroll
                    // from retrying until refresh succeeds.
                    loading = false;
                } else {
                    // Errors whose code matches app.goHomeErrorCode leave the screen; any other error
                    // offers a retry through refresh.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new EventFeed01Adapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        //-> event listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                //-> single item or paging off: open the detail directly
                if (!(events.size() != 1 && app.shopInfo.useDetailPaging != 0)) {
                    Event event = adapter.getEvent(position);
                    // The target class name is built from the layout_code extra, so a code of "X"
                    // opens com.garronia.module.event.XActivity.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.event." + layoutCode + "Activity");
                    intent.putExtra("event", event);
                } else {
                    // Each entry copies only uuid and id from the loaded event, in list order, so
                    // current_index lines up with the tapped position.
                    List<Event> sendList = new ArrayList<>();
                    for (int i = 0; i < events.size(); i++) {
                        Event send = new Event();
                        send.uuid = events.get(i).uuid;
                        send.id = events.get(i).id;

                        sendList.add(send);
                    }
                    intent = new Intent(EventFeed01Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("events", (ArrayList<? extends Parcelable>) sendList);
                    intent.putExtra("current_index", position);
                    // Paging state at the moment of the tap: the next page index and whether the
                    // last page was already reached.
                    intent.putExtra("current_page", page);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", loadedAll);
                }

                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        // tag is assigned before the redirect check, so it holds the class name even when onCreate
        // returns early.
        tag = EventFeed01Activity.class.getSimpleName();
        if (redirectedToSplash) {
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        category = extras.getParcelable("category");
        layoutCode = extras.getString("layout_code");

        // Must run before any load, because the loadEvents callback calls
        // adapter.notifyDataSetChanged and hideFooter works with the footer found here.
        setupToolbar();

        // With no category parcel, one is built from layout_param. For example, {"category":"abc"}
        // sets uuid "abc" on version 6 and up, and {"category":12} sets id 12 below version 6. On
        // a JSONException the new category stays empty.
        if (category == null) {
            setToolbarTitle(extras.getString("layout_name"));

            //-> category data
            String param = extras.getString("layout_param");

            category = new EventCategory();
            try {
                JSONObject jsonObject = new JSONObject(param);
                //-> old api, using id instead
                if (app.shopInfo.version < 6) {
                    category.id = jsonObject.getInt("category");
                } else {
                    category.uuid = jsonObject.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(category.name);
        }

        //-> check if need to get name flag
        if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
            loadCategory();
        } else if (category != null) {
            loadEvents();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash) {
            return;
        }

        // Skipped while the name is still empty; loadCategory sets the screen once the fetch
        // succeeds.
        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Event Category - " + category.name);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        int count = first + visible;

        // Guards against the first layout pass of an empty list, where 0 + 0 equals a total of 0
        // and would otherwise trigger a load.
        if (count != 0) {
            // Loads when the last row is visible. For example, first 5 and visible 5 with total 10
            // gives count 10, so the next page is requested if nothing is loading and more
            // remains.
            if (!loadedAll && count == total && !loading && !isLoading) {
                loadEvents();
            }
        }
    }

    @Override
    public void refresh(View v) {
        // Retries the same page index, since page only advances after a success, so a failed page
        // is requested again rather than skipped.
        loadEvents();
    }

    /**
     * Draws rows from the activity's events list. Typefaces and date formatters are created once
     * per adapter and reused for every row.
     */
    private class EventFeed01Adapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface boldTypeface, regularTypeface;
        private SimpleDateFormat dateFormat, dayFormat, monthFormat;

        private Context context;

        public EventFeed01Adapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

            // Event dates are parsed as yyyy-MM-dd. The day and month formats use the default
            // locale, so MMM gives the device's short month name.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
            monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        }

        public Event getEvent(int index) {
            return events.get(index);
        }

        public void release() {
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int i) {
            return getEvent(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            EventFeed01ViewHolder viewHolder;

            // A new row is inflated and its views and fonts set up once. A recycled row gets its
            // holder back from the tag set at the end of this method.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_list_event, parent, false);

                viewHolder = new EventFeed01ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.lblName);
                viewHolder.duration = (TextView) convertView.findViewById(R.id.lblDuration);
                viewHolder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
                viewHolder.dayOfMonth = (TextView) convertView.findViewById(R.id.lblDayOfMonth);
                viewHolder.month = (TextView) convertView.findViewById(R.id.lblMonth);

                //-> set font
                viewHolder.name.setTypeface(boldTypeface);
                viewHolder.detail.setTypeface(regularTypeface);
                viewHolder.duration.setTypeface(regularTypeface);
                viewHolder.dayOfMonth.setTypeface(boldTypeface);
                viewHolder.month.setTypeface(regularTypeface);
            } else {
                viewHolder = (EventFeed01ViewHolder) convertView.getTag();
            }

            Event event = events.get(i);
            viewHolder.name.setText(event.name);
            String detail = RandomUtil.toPlainText(event.detail);
            // The plain-text detail is cut to 150 characters plus "...". For example, 200
            // characters become 153, and a text of exactly 150 still gets "..." added.
            if (detail.length() >= 150) {
                detail = String.format("%s...", detail.substring(0, 150));
            }

            viewHolder.detail.setText(detail);

            viewHolder.name.setTextColor(app.primaryTextColor);
            viewHolder.detail.setTextColor(app.secondaryTextColor);
            viewHolder.duration.setText(String.format("%s - %s", event.startTime, event.endTime));

            try {
                Date startDate = dateFormat.parse(event.eventDate);
                Date endDate = dateFormat.parse(event.eventEndDate);

                // Compared as raw strings. A one-day event shows day and month apart, such as "05"
                // over "Jan". A range in the same month shows "05 - 07" over "Jan", and a
                // cross-month range shows "28 Jan" over "03 Feb".
                if (event.eventDate.equals(event.eventEndDate)) {
                    viewHolder.dayOfMonth.setText(dayFormat.format(startDate));
                    viewHolder.month.setText(monthFormat.format(startDate));
                } else {
                    if (DateFormat.format("yyyy-MM", startDate).equals(DateFormat.format("yyyy-MM", endDate))) {
                        viewHolder.dayOfMonth.setText(String.format(Locale.getDefault(), "%s - %s", DateFormat.format("dd", startDate), DateFormat.format("dd", endDate)));
                        viewHolder.month.setText(monthFormat.format(startDate));
                    } else {
                        viewHolder.dayOfMonth.setText(String.format(Locale.getDefault(), "%s %s", DateFormat.format("dd", startDate), monthFormat.format(startDate)));
                        viewHolder.month.setText(String.format(Locale.getDefault(), "%s %s", DateFormat.format("dd", endDate), monthFormat.format(endDate)));
                    }
                }
            } catch (ParseException e) {
                viewHolder.dayOfMonth.setText("-");
                viewHolder.month.setText("-");
                e.printStackTrace();
            }

            convertView.setTag(viewHolder);
            return convertView;
        }

        private class EventFeed01ViewHolder {
            public TextView name;
            public TextView duration;
            public TextView detail;
            public TextView dayOfMonth;
            public TextView month;
        }
    }

}
