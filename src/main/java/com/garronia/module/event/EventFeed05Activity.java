/*
 * Shows a scrolling list of events for one category and loads it one page at a time from the
 * server. onCreate reads the category from the intent extras, or builds one from the layout_param
 * JSON. If the category has no name, it first fetches the full category through loadCategory, then
 * starts loadEvents. Each successful page is appended to the shared events list that the inner
 * adapter draws. Scrolling to the bottom requests the next page. Tapping a row opens either a
 * single-event screen or DetailPagingActivity with enough state to keep paging.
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

public class EventFeed05Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    /**
     * Category whose events are listed. Shop versions below 6 key every list request by its id,
     * and newer versions by its uuid; loadCategory may replace the whole object.
     */
    private EventCategory category;

    private ListView listView;
    private EventAdapter adapter;
    /**
     * Zero-based index of the next page to request. It advances only after a full page arrives and
     * is handed to the paging detail screen.
     */
    private int page = 0;
    /**
     * loading starts true, so scroll callbacks before the first response cannot start a second
     * request. Only a successful response clears it. allLoaded turns true after a short page and
     * stops further scroll-triggered loads.
     */
    private boolean loading = true, allLoaded = false;
    /**
     * Shared by the adapter and the click handler. The code here only appends to it.
     */
    private List<Event> events = new ArrayList<Event>();

    /**
     * Binds the events list to rows of cell_list_event_05, reusing each row's child views through
     * a ViewHolder kept in the row's tag.
     */
    private class EventAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        /**
         * dateFormat parses the yyyy-MM-dd event date strings; dayFormat and monthFormat print the
         * day number and short month name in the default locale.
         */
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;
        private SimpleDateFormat monthFormat;

        private Typeface boldTypeface, regularTypeface;

        /**
         * Both fonts are loaded from assets once per adapter rather than once per row.
         */
        public EventAdapter(Context context){
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
            monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        }

        private class ViewHolder {
            public TextView nameView, dateView, timeView, locationView, priceView, unitView;
            public NetworkImageView imageView;
        }

        public Event getEvent(int position){
            return events.get(position);
        }

        public void release(){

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
            // Every row reports id 0, so the item click handler works from position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a freshly inflated row gets its holder, fonts and image height. A recycled row
            // reuses the holder taken from its tag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.cell_list_event_05, parent, false);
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
                holder.timeView.setTypeface(boldTypeface);
                holder.locationView.setTypeface(boldTypeface);
                holder.priceView.setTypeface(boldTypeface);
                holder.unitView.setTypeface(regularTypeface);

                // Image height follows the screen width minus both side margins, at a 3:2 ratio
                float margin = context.getResources().getDimension(R.dimen.margin_gap);
                int width = ScreenUtils.getScreenWidth(context);
                ViewGroup.LayoutParams params1 = holder.imageView.getLayoutParams();
                // With a 1080 px wide screen and a 16 px margin, the height is (1080 - 32) / 1.5 =
                // 698.67, which the cast truncates to 698.
                int newHeight = (int) ((width - (margin * 2))/1.5f);
                params1.height = newHeight;
                holder.imageView.setLayoutParams(params1);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }

            Event event = events.get(position);

            holder.nameView.setText(event.name);
            holder.timeView.setText(String.format("%s - %s", event.startTime, event.endTime));
            holder.locationView.setText(event.locationName);

            // Each space in priceDetail becomes a line break, so "500 THB" shows on two lines; the
            // unit label is always hidden.
            holder.priceView.setText(event.priceDetail.replace(" ", "\n"));
            holder.unitView.setVisibility(View.GONE);
            holder.imageView.setImageUrl(event.image.url, MyApplication.getInstance().getImageLoader());

            try {
                Date startDate = dateFormat.parse(event.eventDate);
                Date endDate = dateFormat.parse(event.eventEndDate);
                // The choice is made on the raw strings, so equal dates show one day and month,
                // such as "05" followed by the short month name.
                if(event.eventDate.equals(event.eventEndDate)){
                    holder.dateView.setText(dayFormat.format(startDate) + " " + monthFormat.format(startDate));
                }
                else {
                    // Year and month are compared, so a range from one March to the next year's
                    // March is not shown as a same-month range.
                    if(DateFormat.format("yyyy-MM", startDate).equals(DateFormat.format("yyyy-MM", endDate))){
                        // Days 05 and 09 of one month give "05 - 09" followed by the start date's
                        // month name.
                        holder.dateView.setText(String.format(Locale.getDefault(), "%s - %s %s", DateFormat.format("dd", startDate), DateFormat.format("dd", endDate), monthFormat.format(startDate)));
                    }
                    else{
                        // Different months show both ends with their own month names, for example
                        // "28" plus one month, then "03" plus the next month.
                        holder.dateView.setText(String.format(Locale.getDefault(), "%s %s - %s %s", DateFormat.format("dd", startDate), monthFormat.format(startDate), DateFormat.format("dd", endDate), monthFormat.format(endDate)));
                    }
                }
            }
            catch (ParseException e){
                // A date string that does not match yyyy-MM-dd leaves a dash in place of the date.
                holder.dateView.setText("-");
                e.printStackTrace();
            }

            // The tag is set after binding on both paths, so a newly inflated row carries its
            // holder when it is recycled.
            convertView.setTag(holder);
            return convertView;
        }
    }


    @Override
    public void onDestroy() {
        if(adapter != null){
            adapter.release();
        }
        super.onDestroy();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the list is visible
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen != 0) {

            if (!allLoaded) {
                if (lastInScreen == totalItemCount && !loading && !isLoading) {
                    loadEvents();
                }
            }
        }
    }

    /**
     * Runs instead of a direct loadEvents when onCreate finds the category without a name. Events
     * load only after this request succeeds; on an error the retry prompt shows and no events are
     * requested.
     */
    private void loadCategory(){
        EventCategory.fetchByUuid(this, category.uuid, tag, new EventCategory.EventCategoryCallback() {
            @Override
            public void onResult(EventCategory newCategory, ApiError error) {
                if (error == null) {
                    if (newCategory != null) {
                        // A null result without an error keeps the current category, so loading
                        // still goes ahead with its existing id or uuid.
                        category = newCategory;
                    }
                    if(category != null && category.name != null && !category.name.equals("")){
                        EventFeed05Activity.this.setAnalyticsScreen("Event Category - " + category.name);
                    }
                    loadEvents();
                } else {
                    EventFeed05Activity.this.showRetry(error.message);
                }
            }
        });
    }


    private void loadEvents(){
        loading = true;
        String code = category.uuid;
        // Below shop version 6 the numeric id is sent as a string; from version 6 on, the uuid is
        // sent.
        Event.fetchList(EventFeed05Activity.this, app.shopInfo.version < 6 ? String.valueOf(category.id) : code, page, tag, new Event.EventListCallback() {
            @Override
            public void onListResult(List<Event> newEvents, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // A page shorter than MyApplication.pageSize items is treated as the last
                    // one; only a full page advances page, so the next fetch asks for the
                    // following page.
                    if (newEvents.size() < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        // With a page size of 20, a first response of 20 items moves page to 1,
                        // while 7 items sets allLoaded and leaves page at 0.
                        page++;
                    }
                    events.addAll(newEvents);
                    adapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // On an error, page and loading stay unchanged, so a later refresh re-requests
                    // the same page.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * onCreate calls this before any fetch starts, so the adapter exists by the time a load
     * callback calls notifyDataSetChanged.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        findViewById(R.id.rootLayout).setBackgroundResource(R.color.bg_fixed_color);
        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new EventAdapter(EventFeed05Activity.this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // With a single event or paging turned off, the detail screen class name is built
                // from layoutCode (the layout_code extra) plus "Activity".
                if(events.size() == 1 || app.shopInfo.useDetailPaging == 0){
                    Event event = adapter.getEvent(position);
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.event." + layoutCode + "Activity");
                    intent.putExtra("event", event);
                }
                else{
                    // Each copy carries only the uuid and id of a loaded event. The tapped
                    // position, the next page index, the category and allLoaded go with them, so
                    // the detail screen can keep paging from where this list stopped.
                    List<Event> ids = new ArrayList<Event>();
                    for (int i=0; i<events.size(); i++){
                        Event event1 = new Event();
                        event1.uuid = events.get(i).uuid;
                        event1.id = events.get(i).id;
                        ids.add(event1);
                    }
                    intent = new Intent(EventFeed05Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("events", (ArrayList<? extends Parcelable>) ids);
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", page);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", allLoaded);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        tag = EventFeed05Activity.class.getSimpleName();

        // A redirect to the splash screen skips reading extras and loading altogether.
        if(redirectedToSplash){
            return;
        }

        // The extras are read without a null check, so this screen expects to be started with
        // them.
        Bundle extra = getIntent().getExtras();

        category = extra.getParcelable("category");
        layoutCode = extra.getString("layout_code");

        setupToolbar();

        // Without a category extra, its "category" value is read as an int id below version 6 and
        // as a uuid string otherwise. A JSON error leaves the new category empty.
        if(category == null){
            setToolbarTitle(extra.getString("layout_name"));
            String layoutParams = extra.getString("layout_param");
            category = new EventCategory();
            try {
                JSONObject object = new JSONObject(layoutParams);

                if(app.shopInfo.version < 6){
                    category.id = object.getInt("category");
                }
                else{
                    category.uuid = object.getString("category");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            setToolbarTitle(category.name);
        }

        // A nameless category on shop version 8 or later is fetched first, so its name can label
        // the analytics screen.
        if(category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8){
            loadCategory();
        }
        else{
            if(category != null){
                loadEvents();
            }
            else{
                finish();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if(redirectedToSplash){
            return;
        }

        // The analytics screen is re-sent on every resume once the category name is known.
        if(category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Event Category - " + category.name);
        }
    }

    @Override
    public void refresh(View view) {
        loadEvents();
    }
}
