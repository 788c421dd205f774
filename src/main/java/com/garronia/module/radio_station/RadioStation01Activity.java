/*
 * Shows the stations of one radio category in a two-column grid and loads more of them as the user
 * scrolls. onCreate gets the category from a parcelable extra or builds it from a JSON layout
 * parameter, may fetch its details first, then calls loadStations. Each successful page is
 * appended to the stations list that the inner adapter reads directly, and page, loading and
 * endReached decide whether reaching the bottom fetches another page. Tapping a cell opens a
 * detail screen named by layoutCode, passing the chosen station and the whole list.
 */
package com.garronia.module.radio_station;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.RadioCategory;
import com.garronia.model.RadioStation;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioStation01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private GridView gridView;
    private RadioCategory category;
    /**
     * Zero-based index of the next page to request; it advances only after a full page arrives.
     */
    private int page = 0;
    private StationAdapter adapter;
    /**
     * Read directly by StationAdapter and sent whole to the detail screen; it must stay an
     * ArrayList because the click handler casts it to one.
     */
    private List<RadioStation> stations = new ArrayList<>();
    /**
     * Starts true and is set true again by every loadStations call, so onScroll cannot start a
     * second request while one is in flight; only a successful page sets it back to false.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than MyApplication.pageSize items; after that,
     * scrolling loads nothing more.
     */
    private boolean endReached = false;

    // Loads the next page of stations for the current category
    private void loadStations() {
        loading = true;
        String categoryParam;
        // Servers below version 6 identify categories by numeric id and later ones by uuid;
        // onCreate fills whichever field matches.
        if (app.shopInfo.version < 6) {
            categoryParam = String.valueOf(category.id);
        }
        else {
            categoryParam = category.uuid;
        }
        RadioStation.fetchStations(this, categoryParam, page, tag, new RadioStation.RadioStationListCallback() {
            @Override
            public void onStations(List<RadioStation> radios, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // MyApplication.pageSize is used here as the page size: a full page means
                    // more may follow. With a value of 20, a page of 20 advances page, while a
                    // page of 7 ends paging.
                    if (radios.size() < MyApplication.pageSize) {
                        endReached = true;
                    }
                    else {
                        endReached = false;
                        page = page + 1;
                    }
                    // Pages are appended in arrival order and the list is never cleared here, so a
                    // retry after an error asks for the same page again.
                    stations.addAll(radios);
                    adapter.notifyDataSetChanged();
                    loading = false;
                }
                else {
                    // On either error branch loading stays true, so scrolling cannot retry; only
                    // refresh, which calls loadStations, resumes paging.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }
                    else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Called only from onCreate when the category has no name and the server is version 8 or
     * newer, so the lookup is always by uuid.
     */
    private void loadCategory() {
        RadioCategory.fetchCategory(this, category.uuid, tag, new RadioCategory.RadioCategoryCallback() {
            @Override
            public void onCategory(RadioCategory loaded, ApiError error) {
                if (error == null) {
                    // The loaded category replaces the one built from extras unless it is null.
                    // loadStations still runs after this and reads category.
                    if (loaded != null) {
                        category = loaded;
                    }
                    if (category != null) {
                        if (category.name != null && !category.name.equals("")) {
                            setAnalyticsScreen("Radio Station Category - " +
                                    category.name);
                        }
                    }
                    loadStations();
                }
                else {
                    // After a failed category lookup, refresh calls loadStations directly and
                    // skips this lookup.
                    showRetry(error.message);
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        gridView = (GridView) findViewById(R.id.gridView);

        adapter = new StationAdapter(this);
        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(this);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RadioStation station = adapter.getStation(position);
                Intent intent = new Intent();
                // The target class comes from layoutCode; for example a layoutCode of
                // "RadioStationDetail01" opens RadioStationDetail01Activity in this package.
                intent.setClassName(view.getContext(), "com.garronia.module.radio_station." + layoutCode + "Activity");
                intent.putExtra("radio", station);
                // The full list goes along so the detail screen can step to the previous and next
                // stations.
                intent.putParcelableArrayListExtra("stations", (ArrayList<RadioStation>) stations);
                startActivity(intent);
            }
        });
    }

    @Override
    public void refresh(View v) {
        loadStations();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_station_01);
        tag = RadioStation01Activity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();
        // extras is read with no null check, so this screen must be started with extras.
        category = extras.getParcelable("category");

        layoutCode = extras.getString("layout_code");
        // When set, onCreate returns before any view is set up or any load starts, which leaves
        // adapter null for onDestroy.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        if (category == null) {
            setToolbarTitle(extras.getString("layout_name"));

            // Without a category parcel a bare category is built from layout_param; for example
            // {"category": 12} sets id 12 on a version 5 server, while on version 6 and later the
            // string value becomes the uuid.
            category = new RadioCategory();
            String layoutParam = extras.getString("layout_param");
            try {
                JSONObject paramObject = new JSONObject(layoutParam);
                if (app.shopInfo.version < 6) {
                    category.id = paramObject.getInt("category");
                }
                else {
                    category.uuid = paramObject.getString("category");
                }
            } catch (JSONException e) {
                // On malformed JSON the category keeps neither id nor uuid, and loading still goes
                // ahead with it.
                e.printStackTrace();
            }
        }
        else {
            setToolbarTitle(category.name);
        }

        // A category with no name is fetched first on version 8 servers, so its name can be used
        // for the analytics screen before stations load.
        if (category != null && (category.name == null || category.name.equals("")) &&
                app.shopInfo.version >= 8) {
            loadCategory();
        }
        else {
            if (category != null) {
                loadStations();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.releaseResources();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Same rule as loadCategory: a screen name is reported only for a non-empty category name.
        if (category != null) {
            if (category.name != null && !category.name.equals("")) {
                setAnalyticsScreen("Radio Station Category - " + category.name);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the last item becomes visible
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // For example first 10, visible 8 and total 18 gives 18 == 18, which loads when no request
        // is running and the end is not reached. lastInScreen != 0 keeps an empty grid (0 == 0)
        // from firing, and the inherited isLoading must be false as well.
        if(lastInScreen != 0 && !endReached && (lastInScreen == totalItemCount) && !loading && !isLoading) {
            loadStations();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }


    /**
     * Positions map one to one onto indices of the activity's stations list.
     */
    private class StationAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface boldTypeface;
        private Typeface regularTypeface;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public StationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Replaces the activity's list with a new empty one, so any stations added before the
            // adapter existed would be dropped; setupToolbar creates it before the first load.
            stations = new ArrayList<RadioStation>();

            // The two typefaces are loaded once here and shared by every row.
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public RadioStation getStation(int position) {
            return (RadioStation) stations.get(position);
        }

        public void releaseResources() {
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public Object getItem(int i) {
            return getStation(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder vh;
            // Sizing and typefaces are applied only when a row is inflated; recycled rows keep
            // what they already have.
            if (view == null) {
                view = inflater.inflate(R.layout.element_item_grid_radio_station, viewGroup, false);

                vh = new ViewHolder();
                vh.image = (NetworkImageView) view.findViewById(R.id.imgItem);
                vh.name = (TextView) view.findViewById(R.id.lblItem);
                vh.subtitle = (TextView) view.findViewById(R.id.lblItemSubtitle);
                vh.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                vh.progressBar.setVisibility(View.GONE);

                vh.name.setTypeface(boldTypeface);
                vh.subtitle.setTypeface(regularTypeface);

                // Two columns: half the screen width minus spacing
                float screenWidth = ScreenUtils.getScreenWidth(RadioStation01Activity.this);
                float imageHeight = screenWidth / (float) 2;

                // For example a 1080-pixel-wide screen gives 540 - 20 = 520 pixels of image
                // height.
                imageHeight = imageHeight - (float) 20;

                ViewGroup.LayoutParams mImageParams = vh.image.getLayoutParams();
                mImageParams.height = (int) imageHeight;
                vh.image.setLayoutParams(mImageParams);

                view.setTag(vh);
            }
            else {
                vh = (ViewHolder) view.getTag();
            }

            final RadioStation station = (RadioStation) getStation(position);

            // A fitImage of 1 shows the whole image inside the cell; any other value fills the
            // cell and crops.
            if (station.fitImage == 1) {
                vh.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else {
                vh.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            vh.name.setText(station.name);
            vh.name.setTextColor(Color.BLACK);
            vh.subtitle.setText(station.subtitle);
            vh.subtitle.setTextColor(Color.GRAY);

            if (station.image != null) {
                // With a URL, the default drawable is cleared so no placeholder shows while the
                // image loads.
                vh.image.setDefaultImageResId(0);
                vh.image.setImageUrl(station.image.url, imageLoader);
            }
            else {
                // Without an image, the null URL drops any request left over from the row's
                // earlier station, and the placeholder is also set directly so it appears at once.
                vh.image.setDefaultImageResId(R.drawable.noimage_3column);
                vh.image.setImageUrl(null, imageLoader);
                vh.image.setImageResource(R.drawable.noimage_3column);
            }

            return view;
        }

        private class ViewHolder {
            ProgressBar progressBar;
            NetworkImageView image;
            TextView name;
            TextView subtitle;
        }
    }
}
