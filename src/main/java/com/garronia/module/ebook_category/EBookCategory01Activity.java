/*
 * Shows a tappable list of ebook categories. The category ids come from the "category" field of
 * the JSON in the layout_param extra. onCreate reads the intent extras and then calls
 * setupToolbar, which binds the list, adapter and click handler. It then calls refresh, which
 * fetches the categories and appends them to the shared items list that the inner adapter reads
 * directly. Tapping a row opens the activity resolved from the first entry of the comma-separated
 * layout_code. That activity receives the remaining entries as its own layout_code, plus the
 * chosen category.
 */
package com.garronia.module.ebook_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.EbookCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EBookCategory01Activity extends AbstractActivity {
    private ListView listView;
    private CategoryAdapter adapter;
    /**
     * Shared between the fetch callback and CategoryAdapter; the adapter keeps no copy of its own,
     * so every change here must be followed by notifyDataSetChanged.
     */
    private List<EbookCategory> items = new ArrayList<EbookCategory>();
    /**
     * Raw JSON string from the layout_param extra; it is parsed again on every refresh.
     */
    private String layoutParam;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // Binds the inherited footerLayout to this layout's network-failure view.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new CategoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // layout_code is a path such as "A,B,C": paths[0] "A" picks the class to open
                // ("AActivity"), and "B,C" becomes the next activity's layout_code. A single entry
                // "A" passes an empty string on.
                String[] paths = layoutCode.split(",");
                String subString = "";
                // Starts at 1 to drop the head entry, and adds a comma only before the second and
                // later entries, so the rebuilt string has no leading comma.
                for (int i = 1, n = paths.length; i < n; i++) {
                    if (!subString.equals("")) {
                        subString += ",";
                    }
                    subString += paths[i];
                }

                Intent i = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(paths[0] + "Activity"));
                i.putExtra("layout_code", subString);
                i.putExtra("category", adapter.getCategory(position));
                startActivity(i);
            }
        });

        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);
        // tag must be set before refresh, because the fetch is issued under it.
        tag = EBookCategory01Activity.class.getSimpleName();
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");

        // When the base class has already redirected to the splash screen, no views are bound and
        // nothing is fetched.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        // The initial load uses the same entry point as the retry button, which passes a View
        // instead of null.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View v) {
        String[] ids;
        try {
            // For {"category":"3,7"} this yields ["3","7"]. Malformed JSON or a missing "category"
            // key throws JSONException, and the fetch then goes ahead with an empty id array.
            ids = (new JSONObject(layoutParam)).getString("category").split(",");
        } catch (JSONException e) {
            ids = new String[0];
            e.printStackTrace();
        }

        EbookCategory.fetchByIds(this, ids, tag, new EbookCategory.EbookCategoryListCallback() {
            @Override
            public void onListResult(List<EbookCategory> results, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // Results are appended rather than replacing the list, and the adapter is then
                    // told to redraw.
                    items.addAll(results);
                    adapter.notifyDataSetChanged();
                } else {
                    // The app-wide cancel code sends the user home with the message; any other
                    // error offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private class CategoryAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private Typeface typeface;

        public CategoryAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            // Loaded once per adapter and reused for every cell, rather than read from assets on
            // each getView.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public EbookCategory getCategory(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from position instead.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder pattern: a new cell is inflated only when no recycled view is
            // offered. The holder is stored with setTag below, so a recycled view returns it at
            // the else branch.
            if (v == null) {
                v = inflater.inflate(R.layout.cell_list_layout_textonly, parent, false);
                holder = new ViewHolder();

                holder.label = (TextView)  v.findViewById(R.id.lblName);
                holder.label.setTypeface(typeface);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            EbookCategory item = items.get(position);
            holder.label.setText(item.name);
            // Color is applied on every bind, so a recycled cell always takes the current theme
            // color.
            holder.label.setTextColor(app.primaryTextColor);

            v.setTag(holder);
            return v;
        }

        private class ViewHolder {
            public TextView label;
        }

    }
}
