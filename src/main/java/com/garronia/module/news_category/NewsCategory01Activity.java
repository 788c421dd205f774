/*
 * Shows a fixed set of news categories as a two-column grid of image tiles and opens the next
 * module when a tile is tapped. onCreate reads the layout code, name and JSON parameter from the
 * launching intent. It then builds the grid and its adapter in setupToolbar, and only after that
 * calls refresh. refresh fetches the category ids named in the parameter and appends the results
 * to the items list that the adapter reads. A tap splits the layout code to choose the next
 * activity and passes it the remaining code and the tapped category.
 */
package com.garronia.module.news_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Category2;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategory01Activity extends AbstractActivity {
   /**
    * Holds no list of its own: every count and lookup goes straight to the activity's items field,
    * so new entries appear only after notifyDataSetChanged.
    */
   private class GridAdapter extends BaseAdapter {
      private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
      private LayoutInflater inflater;
      private Typeface boldTypeface;

      public Category2 getEntry(int index) {
         return items.get(index);
      }

      public GridAdapter(Context context) {
         inflater = LayoutInflater.from(context);
         // Replaces the activity's items with a fresh empty list, so anything added earlier is
         // dropped; refresh runs after the adapter is built, so its results land in this list.
         items = new ArrayList<>();

         // The font is loaded once per adapter and shared by every cell rather than read from
         // assets on each bind.
         boldTypeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Bold.ttf");
      }

      public void release() {
      }

      @Override
      public int getCount() {
         return items.size();
      }

      @Override
      public Object getItem(int position) {
         return getEntry(position);
      }

      @Override
      public long getItemId(int position) {
         // Every row reports id 0, so the click handler finds the entry by position, not by id.
         return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         GridViewHolder holder;
         // New cells are inflated and sized once and keep their holder in the tag; recycled cells
         // only reuse it.
         if(convertView == null) {
            convertView = inflater.inflate(R.layout.element_item_grid, parent, false);
            holder = new GridViewHolder();

            holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
            holder.label = (TextView) convertView.findViewById(R.id.lblItem);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            holder.label.setTypeface(boldTypeface);

            // two columns: half the screen width minus spacing, with a 3:2 image ratio
            float superWidth = ScreenUtils.getScreenWidth(NewsCategory01Activity.this) / 2.0f - 20;
            ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
            // For example, a 1080-pixel-wide screen gives 1080 / 2 - 20 = 520, so the image height
            // is (int)(520 / 1.5) = 346.
            layoutParams.height = (int) (superWidth / 1.5f);
            holder.image.setLayoutParams(layoutParams);

            convertView.setTag(holder);
         } else {
            holder = (GridViewHolder) convertView.getTag();
         }

         Category2 entry = getEntry(position);

         // A fitImage of 1 shows the whole picture; any other value fills the tile and crops the
         // edges.
         if(entry.fitImage == 1) {
            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
         } else {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
         }

         holder.label.setText(entry.name);
         holder.label.setTextColor(app.primaryTextColor);

         // The spinner is hidden on every bind, so it never shows while a picture loads.
         holder.progressBar.setVisibility(View.GONE);

         if(entry.image != null) {
            // Resource id 0 means no placeholder, so the tile stays empty until the download
            // finishes.
            holder.image.setDefaultImageResId(0);
            holder.image.setImageUrl(entry.image.url, imageLoader);
         } else {
            holder.image.setDefaultImageResId(R.drawable.noimage_3column);
            // A null URL makes the recycled view drop the previous row's picture and show the
            // placeholder set just above.
            holder.image.setImageUrl(null, imageLoader);
         }

         return convertView;
      }

      private class GridViewHolder {
         NetworkImageView image;
         TextView label;
         ProgressBar progressBar;
      }
   }

   private List<Category2> items = new ArrayList<>();
   private GridView gridView;
   private GridAdapter adapter;
   private String layoutParam;

   private void updateLanguageFlag() {
   }

   @Override protected void setupToolbar() {
      super.setupToolbar();
      updateLanguageFlag();

      footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

      gridView = (GridView) findViewById(R.id.gridView);
      adapter = new GridAdapter(this);
      gridView.setAdapter(adapter);
      gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override public void onItemClick(AdapterView<?> parent, final View v, final int position,
                                           long id) {
            // the first layout code names the next module, the rest is passed on to it
            String[] subtitleParam = layoutCode.split(",");
            // Empty segments are dropped when the rest is rejoined: "A,,B" opens the module for
            // "AActivity" and passes "B", and a single-part code passes "".
            String currentParam = "";
            int n = subtitleParam.length;
            for (int i = 1; i < n; ++i) {
               if (!currentParam.equals("")) {
                  currentParam += ",";
               }
               currentParam += subtitleParam[i];
            }
            Intent i = new Intent().setClassName(v.getContext(),ModuleResolver.findModuleClass(subtitleParam[0] + "Activity"));
            i.putExtra("layout_code",currentParam);
            Category2 entry = adapter.getEntry(position);
            // The tapped Category2 is handed over as the "category" extra for the next screen to
            // use.
            i.putExtra("category",entry);
            startActivity(i);
         }
      });

      setToolbarTitle(layoutName);
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_product_category_01);

      tag = NewsCategory01Activity.class.getSimpleName();
      layoutCode = getIntent().getExtras().getString("layout_code");
      layoutName = getIntent().getExtras().getString("layout_name");
      layoutParam = getIntent().getExtras().getString("layout_param");

      // When the base class has already sent the user to the splash screen, nothing is built or
      // fetched.
      if(redirectedToSplash) {
         return;
      }

      setupToolbar();
      setToolbarTitle(layoutName);

      refresh(null);
   }

   @Override public void onDestroy() {
      if(adapter != null) {
         adapter.release();
      }

      super.onDestroy();
   }

   @Override public void onResume() {
      super.onResume();

      if(redirectedToSplash) {
         return;
      }

      if (adapter != null) {
         // Re-binds the visible tiles with the current items each time the screen comes back.
         adapter.notifyDataSetChanged();
      }
      setAnalyticsScreen("Menu - "+layoutName);
   }

   @Override public void refresh(View v) {
      String[] idList;
      try {
         // The "category" value is a comma-separated id list, for example "3,7,12", which becomes
         // {"3","7","12"}.
         JSONObject json = new JSONObject(layoutParam);
         String param = json.getString("category");
         idList = param.split(",");
      } catch (JSONException e) {
         // Malformed JSON or a missing "category" key still leads to a fetch, with an empty id
         // list.
         idList = new String[0];
         e.printStackTrace();
      }

      Category2.fetchCategoriesByIds(this, idList, tag, new Category2.CategoryListCallback() {
         @Override public void onResult(List<Category2> list, ApiError apiError) {
            if(apiError == null) {
               hideFooter();
               // Results are appended to what is already in the list.
               items.addAll(list);
               adapter.notifyDataSetChanged();
            } else {
               // One server code sends the user home with the message; any other error shows the
               // retry footer.
               if(apiError.code.equals(app.goHomeErrorCode)) {
                  showMessageAndGoHome(apiError.message);
               } else {
                  showRetry(apiError.message);
               }
            }
         }
      });
   }
}
