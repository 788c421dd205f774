/*
 * Shows a list of videos for one category and opens the chosen video's detail. onCreate takes the
 * category from the intent, either as a parcelable or as a uuid parsed from the "layout_param"
 * JSON. If the category has no name, loadCategory fetches it first and then calls refresh. refresh
 * runs loadVideos, which replaces the shared videos list and notifies VideoListAdapter; the
 * adapter and the item click listener both read that same list. setupToolbar builds the fonts,
 * inflater and adapter, so it runs in onCreate before any load is started.
 */
package com.garronia.module.video;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Video;
import com.garronia.model.VideoCategory;
import com.garronia.module.video.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Video01Activity extends AbstractActivity {
    private ListView listView;
    private LayoutInflater inflater;

    private Typeface boldFont;
    private Typeface regularFont;

    private VideoListAdapter adapter;
    /**
     * Shared by the adapter and the click listener; it starts empty, so the list shows no rows
     * until loadVideos replaces it.
     */
    private List<Video> videos = new ArrayList<>();

    /**
     * Stays null when the shop version is below 10; from version 10 on, it decides which videos
     * loadVideos requests.
     */
    private VideoCategory category;

    /**
     * Fetches the full category by uuid when only the uuid came in, then loads the list; on error
     * a retry dialog is shown, whose retry loads the list.
     */
    private void loadCategory() {
        VideoCategory.loadByUuid(this, category.uuid, tag, new VideoCategory.VideoCategoryCallback() {
            @Override
            public void onResult(VideoCategory result, ApiError error) {
                if (error == null) {
                    // The fetched category replaces the uuid-only one, so the paging screen later
                    // receives the full category.
                    category = result;
                    // Set here because onResume may already have run while the name was empty, and
                    // then it skipped the screen name.
                    if (category != null && category.name != null && !category.name.equals("")) {
                        setAnalyticsScreen("Video Category - " + category.name);
                    }
                    Video01Activity.this.refresh(null);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    /**
     * Below shop version 10 the request always uses the uuid "0". From 10 on it uses the
     * category's uuid, or "0" when there is no category.
     */
    private void loadVideos() {
        String categoryUuid = "0";
        if (app.shopInfo.version >= 10) {
            if (category != null) {
                categoryUuid = category.uuid;
            }
        }

        Video.loadVideo(this, categoryUuid, tag, new Video.VideoCallback() {
            @Override
            public void onResult(List<Video> result, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // The adapter reads this field directly, so the new list must be stored before
                    // notifyDataSetChanged redraws the rows.
                    videos = result;
                    adapter.notifyDataSetChanged();
                } else {
                    // An error whose code equals app.goHomeErrorCode shows the message and goes
                    // home instead of offering a retry.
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

        boldFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

        // VideoListAdapter.getView uses this to build new rows, so it must be set before the list
        // is first drawn.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(Color.parseColor("#dddddd")));
        listView.setDividerHeight(1);

        adapter = new VideoListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A single video, or a shop with useDetailPaging 0, opens the plain detail screen
                // for the tapped video alone. Otherwise the whole list, the tapped position and
                // the category go to the paging screen. Example: tapping row 2 of 5 with paging on
                // sends all 5 videos and current_index 2.
                if (videos.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    Video video = videos.get(position);
                    Intent intent = new Intent(Video01Activity.this, VideoDetailActivity.class);
                    intent.putExtra("video", video);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Video01Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("videos", (ArrayList) videos);
                    intent.putExtra("current_index", position);
                    intent.putExtra("category", category);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        // Set before any load, since loadCategory and loadVideos pass tag with their requests.
        tag = Video01Activity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        // setupToolbar needs layoutName to be set before it runs.
        layoutName = getIntent().getExtras().getString("layout_name");
        setupToolbar();

        Bundle extras = getIntent().getExtras();
        if (app.shopInfo.version >= 10) {
            category = extras.getParcelable("category");
            if (category == null) {
                final String strTitle = extras.getString("layout_name");
                setToolbarTitle(strTitle);

                // The "category" value of this JSON becomes the category's id or uuid. If the JSON
                // does not parse, only the stack trace is printed and the category keeps no id or
                // uuid.
                final String jsonString = extras.getString("layout_param");
                category = new VideoCategory();

                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    if (app.shopInfo.version < 6) {
                        category.id = jsonObject.getInt("category");
                    } else {
                        category.uuid = jsonObject.getString("category");
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }

            // the category has no name yet: load it first, the list follows
            if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
                loadCategory();
                return;
            }

            if (category == null) {
                finish();
                return;
            }
        } else {
            // Below shop version 10 the title is the layout name and no category is kept.
            setToolbarTitle(layoutName);
        }

        // Reached when the shop version is below 10 or the category already has a name, so the
        // list loads directly.
        refresh(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Below version 10 the screen name uses the layout name. From 10 on it uses the category
        // name and is skipped while that name is empty.
        if (app.shopInfo.version >= 10) {
            if (category != null && category.name != null && !category.name.equals("")) {
                setAnalyticsScreen("Video Category - " + category.name);
            }
        } else {
            setAnalyticsScreen("Menu - " + layoutName);
        }
    }

    @Override
    public void refresh(View view) {
        loadVideos();
    }

    /**
     * Reads the activity's videos field on every call, so a replaced list shows after
     * notifyDataSetChanged.
     */
    private class VideoListAdapter extends BaseAdapter {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        private class ViewHolder {
            public TextView titleView;
            public TextView detailView;
            public NetworkImageView thumbnailView;
            public ProgressBar progressBar;
        }

        public Video getVideo(int position) {
            return videos.get(position);
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int i) {
            return getVideo(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click listener works by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given. The holder is kept in the
            // view's tag, so recycled rows skip the findViewById lookups and styling.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_list_layout, viewGroup, false);

                holder = new ViewHolder();

                holder.titleView = (TextView) view.findViewById(R.id.lblName);
                holder.detailView = (TextView) view.findViewById(R.id.lblDetail);
                holder.thumbnailView = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.titleView.setTypeface(boldFont);
                holder.detailView.setTypeface(regularFont);

                holder.titleView.setTextColor(app.primaryTextColor);
                holder.detailView.setTextColor(app.secondaryTextColor);

                ViewGroup.LayoutParams frame = holder.thumbnailView.getLayoutParams();
                // The height is the width divided by 1.5, a 3:2 frame; a width of 300 px gives a
                // height of 200 px.
                frame.height = (int) (frame.width / 1.5f);
                holder.thumbnailView.setLayoutParams(frame);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Video video = videos.get(i);
            holder.titleView.setText(video.name);
            holder.detailView.setText(RandomUtil.toPlainText(video.detail));

            // Rows without an image show a bundled placeholder, which also replaces any image left
            // on a recycled row.
            if (video.image != null) {
                holder.thumbnailView.setImageUrl(video.image.largeUrl, imageLoader);
            } else {
                holder.thumbnailView.setImageResource(R.drawable.noimage_3column);
            }

            return view;
        }

    }
}
