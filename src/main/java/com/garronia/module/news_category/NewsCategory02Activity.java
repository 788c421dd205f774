/*
 * Shows a fixed set of news categories as a vertical list, each row with an image, a bold name and
 * a shortened detail text. A tap on a row opens the next module. onCreate reads the layout code,
 * name and JSON parameter from the launching intent. It then builds the list, adapter and click
 * handler in setupToolbar before refresh runs. refresh turns the parameter's "category" value into
 * an id list, fetches those categories and appends them to the items list the adapter reads. The
 * click handler splits the layout code to pick the target activity and forwards the rest of the
 * code together with the tapped category.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class NewsCategory02Activity extends AbstractActivity {
   /**
    * Reads the activity's items list directly, so the rows change only after notifyDataSetChanged
    * is called.
    */
   private class ListAdapter extends BaseAdapter {
      private Context context;
      private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
      private LayoutInflater inflater;
      private Typeface boldTypeface, regularTypeface;

      public Category2 getEntry(int index) {
         return items.get(index);
      }

      public ListAdapter(Context context) {
         this.context = context;
         inflater = LayoutInflater.from(this.context);

         // Both fonts are loaded once per adapter and reused by every row.
         boldTypeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Bold.ttf");
         regularTypeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Regular.ttf");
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
         // Every row reports id 0, so the click handler looks entries up by position.
         return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ListViewHolder holder;
         // Only newly inflated rows are looked up and sized; a recycled row gets its holder back
         // from the tag set at the end of this method.
         if(convertView == null) {
            convertView = inflater.inflate(R.layout.cell_list_layout,parent,false);

            holder = new ListViewHolder();

            holder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
            holder.detailLabel = (TextView) convertView.findViewById(R.id.lblDetail);
            holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            // The spinner is hidden once when the row is created and is never shown again
            // afterwards.
            holder.progressBar.setVisibility(View.GONE);

            holder.nameLabel.setTypeface(boldTypeface);
            holder.detailLabel.setTypeface(regularTypeface);

            // keep a 3:2 image ratio
            ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
            // The height comes from the width set in the layout, so a fixed 300-pixel width gives
            // (int)(300 / 1.5) = 200.
            layoutParams.height = (int) (layoutParams.width / 1.5f);
            holder.image.setLayoutParams(layoutParams);
         } else {
            holder = (ListViewHolder) convertView.getTag();
         }

         Category2 item = items.get(position);

         // A fitImage of 1 shows the whole picture; any other value crops it to fill the view.
         if(item.fitImage == 1) {
            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
         } else {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
         }

         holder.nameLabel.setText(item.name);
         if(item.image != null) {
            // Resource id 0 means no placeholder, so the view stays blank until the picture
            // arrives.
            holder.image.setDefaultImageResId(0);
            holder.image.setImageUrl(item.image.url, imageLoader);
         } else {
            holder.image.setDefaultImageResId(R.drawable.noimage_3column);
            // The null URL clears any picture left over from a recycled row, and setImageResource
            // shows the placeholder at once.
            holder.image.setImageUrl(null, imageLoader);
            holder.image.setImageResource(R.drawable.noimage_3column);
         }
         String detail = item.detail;
         // Assumes detail is never null. Text of 150 characters or more keeps its first 150 and
         // gains "...", so 200 characters become 153, and exactly 150 also gets the ellipsis.
         if(item.detail.length() >= 150) {
            detail = String.format("%s...",item.detail.substring(0,150));
         }
         holder.detailLabel.setText(detail);

         holder.nameLabel.setTextColor(app.primaryTextColor);
         holder.detailLabel.setTextColor(app.secondaryTextColor);

         // Tagging here covers new rows; for recycled rows it stores the same holder again.
         convertView.setTag(holder);
         return convertView;
      }

      private class ListViewHolder {
         public NetworkImageView image;
         public TextView nameLabel;
         public TextView detailLabel;
         public ProgressBar progressBar;
      }
   }

   private List<Category2> items = new ArrayList<>();
   private ListView listView;
   private ListAdapter adapter;
   private String layoutParam;

   @Override protected void setupToolbar() {
      super.setupToolbar();

      footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

      listView = (ListView) findViewById(R.id.listView);
      adapter = new ListAdapter(this);
      listView.setAdapter(adapter);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override public void onItemClick(AdapterView<?> adapterView, View v, final int position,
                                           long id) {
            // the first layout code names the next module, the rest is passed on to it
            String[] subtitleParam = layoutCode.split(",");
            // Empty segments are skipped when rejoining: "A,,B" opens the module for "AActivity"
            // with layout code "B", and a one-part code forwards "".
            String currentParam = "";
            int n = subtitleParam.length;
            for (int i = 1; i < n; ++i) {
               if (!currentParam.equals("")) {
                  currentParam += ",";
               }
               currentParam += subtitleParam[i];
            }
            Intent i = new Intent().setClassName(v.getContext(),
               ModuleResolver.findModuleClass(subtitleParam[0] + "Activity"));
            i.putExtra("layout_code",currentParam);
            Category2 entry = adapter.getEntry(position);
            // The tapped Category2 travels as the "category" extra for the next screen.
            i.putExtra("category",entry);
            startActivity(i);
         }
      });

      setToolbarTitle(layoutName);
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_list_layout);

      tag = NewsCategory02Activity.class.getSimpleName();

      layoutCode = getIntent().getExtras().getString("layout_code");
      layoutName = getIntent().getExtras().getString("layout_name");
      layoutParam = getIntent().getExtras().getString("layout_param");

      // If the base class has already redirected to the splash screen, the list is neither built
      // nor loaded.
      if(redirectedToSplash) {
         return;
      }

      setupToolbar();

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

      // Unlike the grid screen, resuming only reports the screen name and does not re-bind the
      // rows.
      setAnalyticsScreen("Menu - "+layoutName);
   }

   @Override public void refresh(View v) {
      String[] idList;
      try {
         // The "category" value is a comma-separated id list; "3,7" becomes {"3","7"}.
         JSONObject json = new JSONObject(layoutParam);
         String param = json.getString("category");
         idList = param.split(",");
      } catch (JSONException e) {
         // A bad or missing "category" value still leads to a fetch, with an empty id list.
         idList = new String[0];
         e.printStackTrace();
      }

      Category2.fetchCategoriesByIds(this, idList, tag, new Category2.CategoryListCallback() {
         @Override public void onResult(List<Category2> list, ApiError apiError) {
            if(apiError == null) {
               hideFooter();
               // New results are added after any entries already present.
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
