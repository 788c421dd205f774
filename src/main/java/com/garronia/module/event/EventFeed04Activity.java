/*
 * Lists the events of one category as scrolling cards with an image, name, date range, time,
 * location and price. onCreate takes the category from a parcelled extra or from an id or uuid in
 * layout_param, then fetches the category first or loads events at once. loadEvents appends each
 * page to the events list that EventAdapter draws from, and onScroll asks for the next page when
 * the last row comes into view, unless a fetch is running or paging has ended. Tapping a row opens
 * one event's screen or DetailPagingActivity.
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

public class EventFeed04Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    /**
     * Category being listed. Its id or uuid is sent with every page request; loadCategory may swap
     * it for the server's copy, and taps pass it to DetailPagingActivity.
     */
    private EventCategory category;

    /**
     * Index of the next page to fetch, from 0. It moves forward only on a full page, so a failed
     * or short page is not passed over.
     */
    private int currentPage = 0;
    /**
     * True until the first page succeeds, so onScroll waits for it. Only a successful page resets
     * it, so after an error scrolling starts no fetch until refresh.
     */
    private boolean loading = true;
    /**
     * Becomes true when a page is shorter than the page size, which stops onScroll from loading
     * more.
     */
    private boolean endReached = false;

    /**
     * Rows read by EventAdapter, appended page by page and never cleared here.
     */
    private List<Event> events = new ArrayList<>();
    private EventAdapter adapter;
    private ListView listView;

    /**
     * Runs only when the category has no name and version is 8 or higher. The fetched category,
     * when not null, replaces the current one before events load.
     */
    private void loadCategory() {
        // fetch event category
        EventCategory.fetchByUuid(this, category.uuid, tag, new EventCategory.EventCategoryCallback() {
            @Override
            public void onResult(EventCategory eventCategory, ApiError error) {
                // On success the name, when present, names the analytics screen before events
                // load; on error events are not loaded and a retry is shown.
                if (error == null) {
                    if (eventCategory != null) {
                        category = eventCategory;
                    }
                    if (category != null && category.name != null && !category.name.equals("")) {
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
        loading = true;
        // fetch event list
        String param = category.uuid;
        // Below version 6 the category is sent by numeric id, otherwise by uuid, to match
        // onCreate.
        if (app.shopInfo.version < 6) {
            param = String.valueOf(category.id);
        }
        // Requests page currentPage, so a retry after an error asks for the same page again.
        Event.fetchList(this, param, currentPage, tag, new Event.EventListCallback() {
            @Override
            public void onListResult(List<Event> list, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // A page shorter than MyApplication.pageSize ends paging. Only a full page
                    // advances currentPage.
                    if (list.size() < MyApplication.pageSize) {
                        endReached = true;
                    } else {
                        endReached = false;
                        currentPage++;
                    }
                    // Example: with a page size of 20, pages of 20 and then 5 leave 25 rows,
                    // currentPage at 1 and endReached true.
                    events.addAll(list);
                    adapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // goHomeErrorCode sends the user home with the message; other errors show a
                    // retry. loading stays true either way.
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
        // Builds the list and adapter before onCreate starts any request, so the adapter exists
        // when a page callback notifies it.
        View rootView = findViewById(R.id.rootLayout);
        rootView.setBackgroundResource(R.color.bg_fixed_color);
        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // footerLayout is the network-failed layout, and hideFooter runs after each successful
        // page.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        adapter = new EventAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent;
                // One event, or useDetailPaging at 0, opens the activity named from layoutCode
                // with the full event; layout code X gives com.garronia.module.event.XActivity.
                if (events.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    Event event = adapter.getEvent(position);
                    String className = "com.garronia.module.event." + layoutCode + "Activity";
                    intent = new Intent().setClassName(view.getContext(), className);
                    intent.putExtra("event", event);
                } else {
                    // Otherwise only uuid and id of each event are copied into new Event objects.
                    // copy is an ArrayList, so the cast below holds; position, currentPage,
                    // category and endReached are sent with it.
                    List<Event> copy = new ArrayList<>();
                    for(int i=0; i<events.size(); i++) {
                        Event value = new Event();
                        value.uuid = events.get(i).uuid;
                        value.id = events.get(i).id;
                        copy.add(value);
                    }
                    intent = new Intent(EventFeed04Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("events", (ArrayList<? extends Parcelable>) copy);
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", currentPage);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", endReached);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        // Set before any request, since each fetch passes tag.
        tag = EventFeed04Activity.class.getSimpleName();

        // When redirectedToSplash is set, the extras are not read and nothing loads; onResume
        // checks it too.
        if (redirectedToSplash) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        category = extras.getParcelable("category");
        layoutCode = extras.getString("layout_code");
        setupToolbar();

        // With no parcelled category, one is built from layout_param. Its "category" value is an
        // int id below version 6, otherwise a uuid. On bad JSON the empty category is still
        // used.
        if (category == null) {
            String name = extras.getString("layout_name");
            setToolbarTitle(name);
            String json = extras.getString("layout_param");
            category = new EventCategory();
            try {
                JSONObject object = new JSONObject(json);
                if (app.shopInfo.version < 6) {
                    category.id = object.getInt("category");
                } else {
                    category.uuid = object.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(category.name);
        }

        // A category without a name is fetched first, but only from version 8.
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

        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Event Category - " + category.name);
        }
    }

    /**
     *  Load more events as user scroll to the bottom
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        // Example: first visible 12 and 8 visible with 20 total makes lastItem 20, equal to the
        // total, so the next page loads when no fetch runs. A lastItem of 0 means nothing is
        // visible.
        if (lastItem != 0 && !endReached) { // ignore after all data is loaded
            if (lastItem == totalItemCount) { // reaching last item
                // Both the activity's own loading flag and isLoading have to be false.
                if (!loading && !isLoading) { // must not loading
                    loadEvents();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // NOOP
    }

    @Override
    public void refresh(View rootView) {
        // Reloads currentPage and appends to the rows already shown, without clearing them.
        loadEvents();
    }

    /**
     *  Adapter for event cell
     */
    private class EventAdapter extends BaseAdapter {

        /**
         * Holds a cell's views so recycled rows skip findViewById; stored on the row by setTag at
         * the end of getView.
         */
        private class ViewHolder {
            public TextView nameView;
            public TextView dateView;
            public TextView timeView;
            public TextView locationView;
            public TextView priceView;
            public TextView unitView;
            public NetworkImageView imageView;
        }

        private Context context;
        private LayoutInflater inflater;

        /**
         * Loaded from assets once per adapter and shared by all rows.
         */
        private Typeface boldTypeface;
        private Typeface regularTypeface;

        /**
         * dateFormat reads eventDate and eventEndDate as yyyy-MM-dd; the day and month formats use
         * the device locale, so month names follow its language.
         */
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;
        private SimpleDateFormat monthFormat;

        public EventAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);

            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
            monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        }

        /**
         * Indexes the activity's events list directly; an out-of-range index throws.
         */
        public Event getEvent(int index) {
            return events.get(index);
        }

        public void release() {
            // for releasing resource, if needed
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return getEvent(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Fonts and image height are set only for a newly inflated cell; recycled cells
                // keep them.
                convertView = inflater.inflate(R.layout.cell_list_event_04, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.lblName);
                holder.dateView = (TextView) convertView.findViewById(R.id.lblDate);
                holder.timeView = (TextView) convertView.findViewById(R.id.lblTime);
                holder.locationView = (TextView) convertView.findViewById(R.id.lblLocation);
                holder.priceView = (TextView) convertView.findViewById(R.id.lblPrice);
                holder.unitView = (TextView) convertView.findViewById(R.id.lblUnit);
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgView);
                holder.nameView.setTypeface(boldTypeface);
                holder.dateView.setTypeface(boldTypeface);
                // In this layout the time label uses the bold typeface as well.
                holder.timeView.setTypeface(boldTypeface);
                holder.locationView.setTypeface(boldTypeface);
                holder.priceView.setTypeface(boldTypeface);
                holder.unitView.setTypeface(regularTypeface);

                float screenMargin = context.getResources().getDimension(R.dimen.margin_gap); // screen margin for each side
                int width = ScreenUtils.getScreenWidth(context);
                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                // Height is the content width over 1.5, a 3:2 frame. Example: a 720 px screen with
                // a 12 px margin gives (720 - 24) / 1.5 = 464.
                layoutParams.height = (int) ((width - screenMargin * 2) / 1.5f);
                holder.imageView.setLayoutParams(layoutParams);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Event event = events.get(position);
            holder.nameView.setText(event.name);
            holder.timeView.setText(String.format("%s - %s", event.startTime, event.endTime));
            holder.locationView.setText(event.locationName);
            // Spaces in priceDetail become line breaks, putting each word of the price on its own
            // line.
            holder.priceView.setText(event.priceDetail.replace(" ", "\n"));
            // The unit label is hidden on every bind.
            holder.unitView.setVisibility(View.GONE);
            holder.imageView.setImageUrl(event.image.url, MyApplication.getInstance().getImageLoader());

            try {
                Date startDate = dateFormat.parse(event.eventDate);
                Date endDate = dateFormat.parse(event.eventEndDate);

                // Date text is "dd MMM" for one day, "dd - dd MMM" within one month of one year, and
                // "dd MMM - dd MMM" otherwise. Unparseable dates show "-".
                if (event.eventDate.equals(event.eventEndDate)) { // start and end same date
                    holder.dateView.setText(String.format("%s %s", dayFormat.format(startDate), monthFormat.format(startDate)));
                } else { // not same date
                    String month1 = DateFormat.format("yyyy-MM", startDate).toString();
                    String month2 = DateFormat.format("yyyy-MM", endDate).toString();

                    if (month1.equals(month2)) { // the same month
                        // Example: days 03 and 09 of one month show "03 - 09" and the start's
                        // month name; across two months each day gets its own month name.
                        holder.dateView.setText(String.format(Locale.getDefault(), "%s - %s %s",
                                DateFormat.format("dd", startDate), DateFormat.format("dd", endDate), monthFormat.format(startDate)));
                    } else { // different month
                        holder.dateView.setText(String.format(Locale.getDefault(), "%s %s - %s %s",
                                DateFormat.format("dd", startDate),monthFormat.format(startDate),
                                DateFormat.format("dd", endDate),monthFormat.format(endDate)));
                    }
                }
            } catch (ParseException e) {
                holder.dateView.setText("-");
                e.printStackTrace();
            }

            // Attached on every bind; getTag reads it back when this view is reused.
            convertView.setTag(holder);
            return convertView;
        }
    }
}
