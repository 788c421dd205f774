/*
 * Shows one category's ebooks as a list that grows page by page, and opens a tapped ebook in a
 * detail screen. onCreate takes the category from the intent extras or parses its key out of a
 * JSON layout parameter. It then either fetches the category first, when it has no name and the
 * shop version is at least 8, or goes straight to loadEbooks. Each fetch requests page
 * currentPage, appends the result to the shared ebooks list that the inner adapter reads, and
 * advances currentPage until a short page sets loadedAll. onScroll asks for the next page when the
 * last row comes into view, and the loading flag keeps fetches from overlapping.
 */
package com.garronia.module.ebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Ebook;
import com.garronia.model.EbookCategory;
import com.garronia.module.ebook.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EBookFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private EBookListAdapter adapter;
    private EbookCategory category;

    private int currentPage = 0;
    private List<Ebook> ebooks = new ArrayList<>();
    private ListView listView;
    /**
     * Starts true so scroll events before the first response cannot start a second fetch. Only a
     * successful response clears it, so after an error only refresh can request again.
     */
    private boolean loading = true;
    /**
     * Set once a page shorter than MyApplication.pageSize arrives; it stops onScroll and is handed
     * to the detail pager so that it stops too.
     */
    private boolean loadedAll = false;

    /**
     * Reads the activity's ebooks list directly, so whoever appends to that list must call
     * notifyDataSetChanged afterwards.
     */
    private class EBookListAdapter extends BaseAdapter {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater inflater;
        private Typeface boldTypeface;
        private Typeface regularTypeface;
        private Context context;

        /**
         * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
         * findViewById calls.
         */
        private class ViewHolder {
            public TextView detailView;
            public NetworkImageView imageView;
            public TextView nameView;
            public ProgressBar progressBar;
        }

        /**
         * Loads the two typefaces from assets once per adapter; every row shares them instead of
         * loading them on each bind.
         */
        public EBookListAdapter(Context aContext) {
            this.context = aContext;
            this.inflater = LayoutInflater.from(this.context);
            boldTypeface = Typeface.createFromAsset(EBookFeed01Activity.this.getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(EBookFeed01Activity.this.getAssets(), "NotoSansThai-Regular.ttf");
        }

        public Ebook getEbook(int position) {
            return EBookFeed01Activity.this.ebooks.get(position);
        }

        public void release() {
        }

        public int getCount() {
            return EBookFeed01Activity.this.ebooks.size();
        }

        public Object getItem(int position) {
            return getEbook(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cell_list_layout, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.lblName);
                holder.nameView.setSingleLine(false);
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.detailView = (TextView) convertView.findViewById(R.id.lblDetail);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

                holder.nameView.setTypeface(boldTypeface);
                holder.detailView.setTypeface(regularTypeface);

                // Cover image height follows a fixed width-to-height ratio
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                // For example, a width of 142 px gives a height of 142 / 0.71 = 200 px.
                params.height = (int) ((float) params.width / 0.71F);
                holder.imageView.setLayoutParams(params);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Ebook ebook = EBookFeed01Activity.this.ebooks.get(position);

            // A value of 1 shows the whole cover scaled to fit, and any other value crops it to
            // fill the frame.
            if (ebook.fitImage == 1) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.nameView.setText(ebook.name);

            // Markup is turned into plain text before truncation. A 200-character text keeps its
            // first 150 characters plus "...", 153 in all, and a text of exactly 150 characters
            // also gets "..." because the test is >=.
            String detail = RandomUtil.toPlainText(ebook.detail);
            if (detail.length() >= 150) {
                detail = String.format("%s...", detail.substring(0, 150));
            }
            holder.detailView.setText(detail);

            holder.nameView.setTextColor(EBookFeed01Activity.this.app.primaryTextColor);
            holder.detailView.setTextColor(EBookFeed01Activity.this.app.secondaryTextColor);

            // Hidden on every bind, including recycled rows.
            holder.progressBar.setVisibility(ProgressBar.GONE);
            // With a cover, default resource 0 leaves the view empty until the image arrives.
            // Without one, the URL is set to null so a recycled row does not keep its previous
            // cover, and the placeholder is set both as default and directly.
            if (ebook.image != null) {
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(ebook.image.url, this.imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, this.imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            convertView.setTag(holder);

            return convertView;
        }
    }

    /**
     * Also builds the list, footer, adapter and listeners. onCreate calls it before any fetch, so
     * the adapter exists when the fetch callback notifies it.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        this.listView = (ListView) findViewById(R.id.listView);
        this.footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        this.adapter = new EBookListAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(this);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;

                // Paging is used when the list does not hold exactly one ebook and the shop
                // enables detail paging. Each entry carries only uuid and id, along with
                // currentPage, category and loadedAll, so the pager can go on fetching from the
                // next page.
                if (EBookFeed01Activity.this.ebooks.size() != 1 && EBookFeed01Activity.this.app.shopInfo.useDetailPaging != 0) {
                    List<Ebook> tempEbooks = new ArrayList<>();

                    for (int i = 0; i < EBookFeed01Activity.this.ebooks.size(); i++) {
                        Ebook temp = new Ebook();
                        temp.uuid = EBookFeed01Activity.this.ebooks.get(i).uuid;
                        temp.id = EBookFeed01Activity.this.ebooks.get(i).id;
                        tempEbooks.add(temp);
                    }

                    intent = new Intent(EBookFeed01Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("ebooks", (ArrayList) tempEbooks);
                    intent.putExtra("current_index", position);

                    intent.putExtra("current_page", EBookFeed01Activity.this.currentPage);
                    intent.putExtra("category", EBookFeed01Activity.this.category);
                    intent.putExtra("loaded_all_data", EBookFeed01Activity.this.loadedAll);
                } else {
                    Ebook item = EBookFeed01Activity.this.adapter.getEbook(position);
                    // The target class is built from the layout code; for example "EBookDetail01"
                    // gives com.garronia.module.ebook.EBookDetail01Activity.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.ebook." + EBookFeed01Activity.this.layoutCode + "Activity");
                    intent.putExtra("ebook", item);
                }
                EBookFeed01Activity.this.startActivity(intent);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        // The tag is set before the splash check. When the base class has redirected to the splash
        // screen, the extras are not read.
        this.tag = EBookFeed01Activity.class.getSimpleName();
        if (this.redirectedToSplash) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        this.category = (EbookCategory) bundle.getParcelable("category");
        this.layoutCode = bundle.getString("layout_code");

        setupToolbar();

        // Without a category parcel, the category is built from the JSON layout_param: an int key
        // below shop version 6, a uuid string from then on. A parse error is only printed, and the
        // empty category still goes on to load.
        if (this.category == null) {
            setToolbarTitle(bundle.getString("layout_name"));

            String layoutParam = bundle.getString("layout_param");

            this.category = new EbookCategory();
            try {
                JSONObject jObj = new JSONObject(layoutParam);
                // Older API versions identify the category by its numeric id
                if (this.app.shopInfo.version < 6) {
                    this.category.id = jObj.getInt("category");
                } else {
                    this.category.uuid = jObj.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(this.category.name);
        }

        // A category with no name on shop version 8 or later is first fetched by uuid; otherwise
        // ebooks load at once.
        if (this.category != null && (this.category.name == null || this.category.name.equals("")) && this.app.shopInfo.version >= 8) {
            loadCategory();
        } else if (this.category != null) {
            loadEbooks();
        } else {
            finish();
        }
    }

    public void onDestroy() {
        if (this.adapter != null) {
            this.adapter.release();
        }
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        if (this.redirectedToSplash) {
            return;
        }
        // The analytics screen is only set once the name is known; when the category must be
        // fetched, loadCategory sets it after the fetch.
        if (this.category != null && this.category.name != null && !this.category.name.equals("")) {
            setAnalyticsScreen("EBook Category - " + this.category.name);
        }
    }

    /**
     * The next page is requested when the bottom row is visible. For example, first 15 plus
     * visible 5 equals a total of 20. A zero sum skips the pass before any rows are laid out, and
     * isLoading is the base class's own busy flag.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount != 0 && !this.loadedAll) {
            if (firstVisibleItem + visibleItemCount == totalItemCount && !this.loading && !this.isLoading) {
                loadEbooks();
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Retry hook. It ignores the loading flag because a failed fetch leaves that flag true.
     */
    public void refresh(View view) {
        loadEbooks();
    }

    private void loadCategory() {
        // On success the fetched object replaces the category and the ebooks load. On error only
        // the message is shown and no ebooks are fetched.
        EbookCategory.fetchByUuid(EBookFeed01Activity.this, this.category.uuid, this.tag, new EbookCategory.EbookCategoryCallback() {
            public void onResult(EbookCategory object, ApiError error) {
                if (error == null) {
                    EBookFeed01Activity.this.category = object;

                    if (EBookFeed01Activity.this.category != null && EBookFeed01Activity.this.category.name != null && !EBookFeed01Activity.this.category.name.equals("")) {
                        EBookFeed01Activity.this.setAnalyticsScreen("EBook Category - " + EBookFeed01Activity.this.category.name);
                    }
                    EBookFeed01Activity.this.loadEbooks();
                } else {
                    EBookFeed01Activity.this.showInfo(error.message);
                }
            }
        });
    }

    private void loadEbooks() {
        this.loading = true;

        // Shop versions below 6 send the numeric id as text; later versions send the uuid.
        String categoryId = this.category.uuid;
        if (this.app.shopInfo.version < 6) {
            categoryId = String.valueOf(this.category.id);
        }
        Ebook.fetchList(EBookFeed01Activity.this, categoryId, this.currentPage, this.tag, new Ebook.EbookListCallback() {
            public void onListResult(List<Ebook> objectList, ApiError error) {
                if (error == null) {
                    EBookFeed01Activity.this.hideFooter();
                    // A page shorter than MyApplication.pageSize is taken as the final page.
                    // Otherwise currentPage advances for the next request.
                    if (objectList.size() < MyApplication.pageSize) {
                        EBookFeed01Activity.this.loadedAll = true;
                    } else {
                        EBookFeed01Activity.this.loadedAll = false;
                        EBookFeed01Activity.this.currentPage = EBookFeed01Activity.this.currentPage + 1;
                    }
                    EBookFeed01Activity.this.ebooks.addAll(objectList);
                    EBookFeed01Activity.this.adapter.notifyDataSetChanged();
                    EBookFeed01Activity.this.loading = false;
                } else if (error.code.equals(EBookFeed01Activity.this.app.goHomeErrorCode)) {
                    EBookFeed01Activity.this.showMessageAndGoHome(error.message);
                } else {
                    EBookFeed01Activity.this.showRetry(error.message);
                }
            }
        });
    }
}
