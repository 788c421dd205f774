/*
 * Shows one event category as an endlessly scrolling list of event cards, each with an image,
 * name, date range, time, location and price. onCreate resolves the category from the intent,
 * either a parcelled EventCategory or an id or uuid read from layout_param JSON, then either
 * fetches the category first or calls loadEvents at once. loadEvents appends each page to the
 * events list that EventAdapter reads, and onScroll calls it again when the last row shows, gated
 * by the loading and endReached flags. A tap opens a single event screen or DetailPagingActivity.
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

public class EventFeed03Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    /**
     * Category whose events are listed. It is set in onCreate and may be replaced in loadCategory;
     * its id or uuid goes with every page request, and it is passed to DetailPagingActivity.
     */
    private EventCategory category;

    /**
     * Zero-based index of the next page to request. It rises by one only after a full page
     * arrives, so a short or failed page is requested again rather than skipped.
     */
    private int currentPage = 0;
    /**
     * Starts true so onScroll cannot start a fetch before the first loadEvents answers. It returns
     * to false only when a page arrives without error, so after a failed request scrolling starts
     * nothing until refresh calls loadEvents again.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than the page size; onScroll then stops asking for more.
     */
    private boolean endReached = false;

    /**
     * Rows shown by EventAdapter, in the order their pages arrived. Pages are only appended here,
     * never replaced.
     */
    private List<Event> events = new ArrayList<>();
    private EventAdapter adapter;
    private ListView listView;

    /**
     * Runs only when the category has no name and version is 8 or higher. The fetched category
     * replaces the current one before events load, so later requests use the server's copy.
     */
    private void loadCategory() {
        // fetch event category
        EventCategory.fetchByUuid(this, category.uuid, tag, new EventCategory.EventCategoryCallback() {
            @Override
            public void onResult(EventCategory eventCategory, ApiError error) {
                if (error == null) {
                    // eventCategory may be null here. The current category is kept in that case,
                    // since loadEvents reads category.uuid.
                    if (eventCategory != null) {
                        category = eventCategory;
                    }
                    if (category != null && category.name != null && !category.name.equals("")) {
                        setAnalyticsScreen("Event Category - " + category.name);
                    }
                    // Events load after the category fetch. On error a retry loads them through
                    // refresh.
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
        // Below version 6 the category is sent by numeric id, otherwise by uuid. This matches
        // how onCreate fills the category from layout_param.
        if (app.shopInfo.version < 6) {
            param = String.valueOf(category.id);
        }
        // Asks for page currentPage, so a refresh after an error requests the same page that
        // failed.
        Event.fetchList(this, param, currentPage, tag, new Event.EventListCallback() {
            @Override
            public void onListResult(List<Event> list, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // A page shorter than MyApplication.pageSize counts as the last page. Only a
                    // full page advances currentPage, so the next scroll asks for the page after
                    // it.
                    if (list.size() < MyApplication.pageSize) {
                        endReached = true;
                    } else {
                        endReached = false;
                        currentPage++;
                    }
                    // Example: with a page size of 20, pages of 20, 20 and then 7 leave 47 events,
                    // currentPage at 2 and endReached true.
                    events.addAll(list);
                    adapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // An error whose code equals goHomeErrorCode leaves the screen through
                    // showMessageAndGoHome; any other error offers a retry. In both cases loading
                    // stays true.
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
        // Builds the list and its adapter. onCreate calls this before any request, so the adapter
        // exists when the first page callback calls notifyDataSetChanged.
        View rootView = findViewById(R.id.rootLayout);
        rootView.setBackgroundResource(R.color.bg_fixed_color);
        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // footerLayout is the network-failed layout; hideFooter runs after each successful page.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        adapter = new EventAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent;
                // With a single event, or when useDetailPaging is 0, the whole tapped event goes
                // to the activity named from layoutCode: a layout code X gives
                // com.garronia.module.event.XActivity.
                if (events.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    Event event = adapter.getEvent(position);
                    String className = "com.garronia.module.event." + layoutCode + "Activity";
                    intent = new Intent().setClassName(view.getContext(), className);
                    intent.putExtra("event", event);
                } else {
                    // Otherwise each event is reduced to a new Event holding only uuid and id. The
                    // cast below holds because copy is an ArrayList, and the tapped position,
                    // currentPage, category and endReached go along with it.
                    List<Event> copy = new ArrayList<>();
                    for(int i=0; i<events.size(); i++) {
                        Event value = new Event();
                        value.uuid = events.get(i).uuid;
                        value.id = events.get(i).id;
                        copy.add(value);
                    }
                    intent = new Intent(EventFeed03Activity.this, DetailPagingActivity.class);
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
        // tag is set before any request, since every fetch passes it.
        tag = EventFeed03Activity.class.getSimpleName();

        // When redirectedToSplash is set, the extras are not read and no request is made; onResume
        // checks the same flag.
        if (redirectedToSplash) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        category = extras.getParcelable("category");
        layoutCode = extras.getString("layout_code");
        setupToolbar();

        // With no parcelled category, one is built from the layout_param JSON. Its "category"
        // value is an int id below version 6, otherwise a uuid string.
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
                // On bad or absent JSON the new category keeps whatever id and uuid a fresh
                // EventCategory has, and loading still goes ahead with it.
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(category.name);
        }

        // A category without a name is fetched first, but only from version 8. Otherwise events
        // load at once.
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
        // Example: first visible 40 and 8 visible with 48 total gives lastItem 48, equal to the
        // total, so the next page loads if no fetch is running. lastItem is 0 only when no rows
        // are visible.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem != 0 && !endReached) { // ignore after all data is loaded
            if (lastItem == totalItemCount) { // reaching last item
                // Both this class's loading flag and isLoading must be false before another page
                // is requested.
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
        // Requests currentPage again and appends to the rows already shown; the list is not
        // cleared first.
        loadEvents();
    }

    /**
     *  Adapter for event cell
     */
    private class EventAdapter extends BaseAdapter {

        /**
         * Caches a cell's views so a recycled row skips the findViewById calls; it rides on the
         * row through setTag at the end of getView.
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
         * Both typefaces are read from assets once per adapter and shared by every row.
         */
        private Typeface boldTypeface;
        private Typeface regularTypeface;

        /**
         * dateFormat parses eventDate and eventEndDate as yyyy-MM-dd. All three use the device
         * locale, so the short month name follows the phone's language.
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
         * Reads the activity's events list directly, so an index outside its size throws.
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Typefaces and image sizing are applied only when a new cell is inflated;
                // recycled cells keep them.
                convertView = inflater.inflate(R.layout.cell_list_event_03, parent, false);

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
                holder.timeView.setTypeface(regularTypeface);
                holder.locationView.setTypeface(boldTypeface);
                holder.priceView.setTypeface(boldTypeface);
                holder.unitView.setTypeface(regularTypeface);

                float screenMargin = context.getResources().getDimension(R.dimen.margin_gap); // screen margin for each side
                int width = ScreenUtils.getScreenWidth(context);
                ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                // Image height is the content width divided by 1.5, a 3:2 frame. Example: a 1080
                // px screen with a 16 px margin gives (1080 - 32) / 1.5 = 698.67, cast down to
                // 698.
                layoutParams.height = (int) ((width - screenMargin * 2) / 1.5f);
                holder.imageView.setLayoutParams(layoutParams);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Event event = events.get(position);
            holder.nameView.setText(event.name);
            holder.timeView.setText(String.format("%s - %s", event.startTime, event.endTime));
            holder.locationView.setText(event.locationName);
            // Each space in priceDetail becomes a line break, so a two-word price shows on two
            // lines.
            holder.priceView.setText(event.priceDetail.replace(" ", "\n"));
            // unitView is set to GONE on every bind.
            holder.unitView.setVisibility(View.GONE);
            holder.imageView.setImageUrl(event.image.url, MyApplication.getInstance().getImageLoader());

            try {
                // A parse failure on either date goes to the catch and the date label shows "-".
                Date startDate = dateFormat.parse(event.eventDate);
                Date endDate = dateFormat.parse(event.eventEndDate);

                // Same-day events show "dd MMM". Ranges in one month show "dd - dd MMM", and other
                // ranges show the month on both ends. Year and month are compared together, so
                // the same month in different years does not count as the same month.
                if (event.eventDate.equals(event.eventEndDate)) { // start and end same date
                    holder.dateView.setText(String.format("%s %s", dayFormat.format(startDate), monthFormat.format(startDate)));
                } else { // not same date
                    String month1 = DateFormat.format("yyyy-MM", startDate).toString();
                    String month2 = DateFormat.format("yyyy-MM", endDate).toString();

                    // Example: days 05 and 12 in one month give "05 - 12" followed by the start's
                    // month name; days in two different months each carry their own month name.
                    if (month1.equals(month2)) { // the same month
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

            // The holder is attached on every bind, and getTag above reads it back when this view
            // is recycled.
            convertView.setTag(holder);
            return convertView;
        }
    }
}
