/*
 * Shows one event category as a paged list of image cards and opens an event's detail on tap.
 * onCreate resolves the category from the "category" extra or from the JSON in "layout_param",
 * optionally fetches its name through loadCategory, then calls loadEvents. Each successful page is
 * appended to the shared events list that the inner adapter reads, and onScroll requests the next
 * page when the last card becomes visible. The page, loading and loadedAll fields gate those
 * requests and are also passed to the paging detail screen.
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

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.NetworkImageView;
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

public class EventFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private EventFeed02Adapter adapter;
    private ListView listView;
    private EventCategory category = null;
    /**
     * Index of the next page to request, starting at zero; it advances only when a full page
     * arrives.
     */
    private int page = 0;
    /**
     * loading begins true and is reset only after a successful page, so scrolling cannot trigger a
     * load during a request or after a failed one. loadedAll ends paging after a short page.
     */
    private boolean loading = true, loadedAll = false;

    /**
     * Only copy of the loaded events; the adapter, click handler and paging extras all read it,
     * and new pages are appended at the end.
     */
    private List<Event> events = new ArrayList<>();

    /**
     * Loads the category name by uuid before the first page. A failure shows a retry prompt whose
     * retry loads the first page.
     */
    private void loadCategory() {
        // Called only when onCreate found an empty name on a version 8 or later shop, so
        // category.uuid is already filled.
        EventCategory.fetchByUuid(this, category.uuid, tag, new EventCategory.EventCategoryCallback() {
            @Override
            public void onResult(EventCategory result, ApiError error) {
                if (error == null) {
                    if (result != null) {
                        category = result;
                    }
                    if (category != null && category.name != null && !category.name.equals("")) {
                        // While the name is empty onResume skips the analytics screen, so it is
                        // set here after the fetch.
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
        // Marked before the request so onScroll does not issue a second fetch for the same page.
        loading = true;
        String param = category.uuid;
        // Below version 6 the category's numeric id goes out as a string, such as "12", instead of
        // its uuid.
        if (app.shopInfo.version < 6) {
            param = String.valueOf(category.id);
        }
        Event.fetchList(this, param, page, tag, new Event.EventListCallback() {
            @Override
            public void onListResult(List<Event> results, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // A page shorter than MyApplication.pageSize marks the end of the list. Only
                    // full pages advance page.
                    if (results.size() < MyApplication.pageSize) {
                        loadedAll = true;
                    } else {
                        loadedAll = false;
                        page += 1;
                    }

                    //-> add data to adapter
                    events.addAll(results);
                    // The adapter reads events directly, so it must be notified after each append
                    // to pick up the new count.
                    adapter.notifyDataSetChanged();
                    // Only a success clears the flag. An error leaves it true, so no
                    // scroll-triggered load runs until refresh succeeds.
                    loading = false;
                } else {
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

        // Removing the dividers and setting a fixed background colour lets the cards sit on a
        // plain backdrop instead of divider lines.
        findViewById(R.id.rootLayout).setBackgroundResource(R.color.bg_fixed_color);

        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new EventFeed02Adapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        //-> event listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //-> single item or paging off: open the detail directly
                Intent intent;
                // The detail opens directly when exactly one event is loaded or useDetailPaging is
                // 0. The class name comes from layout_code, so a code of "X" opens
                // com.garronia.module.event.XActivity.
                if (!(events.size() != 1 && app.shopInfo.useDetailPaging != 0)) {
                    Event event = adapter.getEvent(position);
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.event." + layoutCode + "Activity");
                    intent.putExtra("event", event);
                } else {
                    // Builds a list that keeps only uuid and id of each loaded event, in the same
                    // order, so current_index matches the tapped row.
                    List<Event> sendList = new ArrayList<>();
                    for (int i = 0; i < events.size(); i++) {
                        Event send = new Event();
                        send.uuid = events.get(i).uuid;
                        send.id = events.get(i).id;

                        sendList.add(send);
                    }
                    intent = new Intent(EventFeed02Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("events", (ArrayList<? extends Parcelable>) sendList);
                    intent.putExtra("current_index", position);
                    // Current paging state at tap time: the next page index and whether the final
                    // page was already loaded.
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
        // Assigned before the redirect check, so tag is set even when onCreate returns early.
        tag = EventFeed02Activity.class.getSimpleName();
        if (redirectedToSplash) {
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        category = extras.getParcelable("category");
        layoutCode = extras.getString("layout_code");

        // Has to run before loading starts, since the page callback uses the adapter and footer it
        // sets up.
        setupToolbar();

        // Without a category parcel one is built from layout_param. {"category":"abc"} gives uuid
        // "abc" on version 6 or later, and {"category":12} gives id 12 on older versions. A JSON
        // error leaves the new category empty.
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

        // Nothing is recorded while the name is still empty; loadCategory records it once fetched.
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

        // Skips the empty-list layout pass, where first 0 plus visible 0 equals a total of 0.
        if (count != 0) {
            // Triggers when the last card is on screen. With first 8, visible 2 and total 10,
            // count is 10, so the next page loads unless a load is running or all pages are in.
            if (!loadedAll && count == total && !loading && !isLoading) {
                loadEvents();
            }
        }
    }

    @Override
    public void refresh(View v) {
        // Requests the current page index again; since a failure never advances page, the failed
        // page is retried.
        loadEvents();
    }

    /**
     * Renders card rows from the activity's events list. Fonts and date formatters are built once
     * per adapter instead of per row.
     */
    private class EventFeed02Adapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface boldTypeface, regularTypeface;
        private SimpleDateFormat dateFormat, dayFormat, monthFormat;

        private Context context;

        public EventFeed02Adapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

            // Event dates arrive as yyyy-MM-dd. Day and month output use the default locale, so
            // MMM is the local short month name.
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
            EventFeed02ViewHolder viewHolder;

            if (convertView == null) {
                // A fresh card is inflated and set up once; a recycled card takes its holder from
                // the tag stored at the end of this method.
                convertView = inflater.inflate(R.layout.cell_list_event_02, parent, false);

                viewHolder = new EventFeed02ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.lblName);
                viewHolder.date = (TextView) convertView.findViewById(R.id.lblDate);
                viewHolder.time = (TextView) convertView.findViewById(R.id.lblTime);
                viewHolder.location = (TextView) convertView.findViewById(R.id.lblLocation);
                viewHolder.price = (TextView) convertView.findViewById(R.id.lblPrice);
                viewHolder.unit = (TextView) convertView.findViewById(R.id.lblUnit);
                viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.imgView);

                //-> set font
                viewHolder.name.setTypeface(boldTypeface);
                viewHolder.date.setTypeface(boldTypeface);
                viewHolder.time.setTypeface(regularTypeface);
                viewHolder.location.setTypeface(boldTypeface);
                viewHolder.price.setTypeface(boldTypeface);
                viewHolder.unit.setTypeface(regularTypeface);

                //-> set image height
                float ratio = 1.5F;
                float margin = context.getResources().getDimension(R.dimen.margin_gap);
                int width = ScreenUtils.getScreenWidth(context);
                int height = (int) ((width - (margin * 2)) / ratio);

                android.view.ViewGroup.LayoutParams params = viewHolder.image.getLayoutParams();
                params.height = height;
                viewHolder.image.setLayoutParams(params);
            } else {
                viewHolder = (EventFeed02ViewHolder) convertView.getTag();
            }

            Event event = events.get(i);
            viewHolder.name.setText(event.name);
            viewHolder.time.setText(String.format("%s - %s", event.startTime, event.endTime));
            viewHolder.location.setText(event.locationName);
            // Each space in priceDetail becomes a line break, so "100 THB" shows on two lines; the
            // unit label is always hidden.
            viewHolder.price.setText(event.priceDetail.replace(" ", "\n"));
            viewHolder.unit.setVisibility(View.GONE);

            viewHolder.image.setImageUrl(event.image.url, MyApplication.getInstance().getImageLoader());

            try {
                Date startDate = dateFormat.parse(event.eventDate);
                Date endDate = dateFormat.parse(event.eventEndDate);

                // Compared as raw strings. One day shows "05 Jan", a range in the same month "05 -
                // 07 Jan", and a range across months "28 Jan - 03 Feb".
                if (event.eventDate.equals(event.eventEndDate)) {
                    viewHolder.date.setText(String.format("%s %s", dayFormat.format(startDate), monthFormat.format(startDate)));
                } else {
                    if (DateFormat.format("yyyy-MM", startDate).equals(DateFormat.format("yyyy-MM", endDate))) {
                        viewHolder.date.setText(String.format(Locale.getDefault(), "%s - %s %s", DateFormat.format("dd", startDate), DateFormat.format("dd", endDate), monthFormat.format(startDate)));
                    } else {
                        viewHolder.date.setText(String.format(Locale.getDefault(), "%s %s - %s %s", DateFormat.format("dd", startDate), monthFormat.format(startDate), DateFormat.format("dd", endDate), monthFormat.format(endDate)));
                    }
                }
            } catch (ParseException e) {
                // If either date fails to parse, the date label shows "-" only; the other labels
                // are still filled.
                viewHolder.date.setText("-");
                e.printStackTrace();
            }

            convertView.setTag(viewHolder);
            return convertView;
        }

        private class EventFeed02ViewHolder {
            public TextView name;
            public TextView date;
            public TextView time;
            public TextView location;
            public TextView price;
            public TextView unit;
            public NetworkImageView image;
        }
    }
}
