/*
 * Fills a list of feed rows, one per product, from an item list that starts empty and grows
 * through addItems, which also tells the list to redraw. Each row's views are found once, kept in
 * a ViewHolder and reused when the row is recycled. The rows take their colours, currency and
 * image loader from the shared MyApplication instance, so that instance must be created before
 * this adapter. A promotion price that is missing, non-numeric or not above zero hides the price
 * block and shows a dash in place of an amount.
 */
package com.garronia.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.ParcelFormatException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Category;
import com.garronia.model.Product;

import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends BaseAdapter {

    private Context context;
    private MyApplication app;
    /**
     * Read from the application singleton while the field is set up, so
     * MyApplication.getInstance() must already return the created application.
     */
    private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
    private List<Product> items;
    private LayoutInflater inflater;
    private Category feed;
    private Typeface typeface;

    public FeedAdapter(Context context, Category feed) {
        this.context = context;
        app = (MyApplication) this.context.getApplicationContext();
        items = new ArrayList<>();
        this.feed = feed;
        inflater = LayoutInflater.from(this.context);
        // Loaded once per adapter and applied only when a row view is first inflated, so recycled
        // rows keep it.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");
    }

    public Product getProduct(int pos) {
        return items.get(pos);
    }

    public List<Product> getItems() {
        return items;
    }


    /**
     * Appends to the end of the current list, so rows already shown keep their positions.
     */
    public void addItems(List<Product> newItems) {
        if (items == null) {
            this.items = newItems;
        } else {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void reset() {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means there is no row to recycle: inflate one, look up its children
        // once and store them in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_feed2, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.lblName);
            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgView);
            holder.detailView = (TextView) convertView.findViewById(R.id.lblDetail);
            holder.priceView = (TextView) convertView.findViewById(R.id.lblPrice);
            holder.normalPriceView = (TextView) convertView.findViewById(R.id.lblNormalPrice);
            holder.categoryImageView = (NetworkImageView) convertView.findViewById(R.id.imgCategory);
            holder.priceLayout = convertView.findViewById(R.id.priceLayout);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.progressBar.setVisibility(View.GONE);

            holder.nameView.setTypeface(typeface);
            holder.detailView.setTypeface(typeface);
            holder.priceView.setTypeface(typeface);
            holder.normalPriceView.setTypeface(typeface);
            View imageLayout = convertView.findViewById(R.id.viewImageLayout);
            float padding = context.getResources().getDimension(R.dimen.feed1_padding);
            int width = ScreenUtils.getScreenWidth(this.context);
            ViewGroup.LayoutParams params = imageLayout.getLayoutParams();
            // The image area keeps a 3:2 shape across the content width. For example, a width of
            // 1080 with a padding of 16 gives (1080 - 32) / 1.5 = 698.67, which is truncated to
            // 698.
            params.height = (int) ((width - (padding * 2)) / 1.5F);
            imageLayout.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Product product = items.get(position);

        if (product.fitImage == 1) {
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (feed.image != null) {
            holder.categoryImageView.setImageUrl(feed.image.url, imageLoader);
        } else {
            holder.categoryImageView.setImageResource(R.drawable.noimage_3column);
            holder.categoryImageView.setVisibility(View.GONE);
        }

        boolean isPriceNull;
        if (product.pricePromotion != null) {
            // "49.5" gives false and "0" gives true. Text that is not a number, such as "abc",
            // throws and is counted as no price.
            try {
            isPriceNull=Double.parseDouble(product.pricePromotion)<=0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                isPriceNull=true;
            }
        }else{
            isPriceNull=true;
        }

        if (isPriceNull) {
            holder.priceLayout .setVisibility(View.GONE);
        } else {
            holder.priceLayout .setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(product.name);
        String htmlString = RandomUtil.toPlainText(product.description);
        String text;
        // Text of 200 characters keeps its first 150 characters and gains "...", which gives 153.
        // Text of 149 characters or fewer is shown unchanged.
        if (htmlString.length() >= 150) {
            text = String.format("%s...", htmlString.substring(0, 150));
        } else {
            text = htmlString;
        }
        holder.detailView.setText(text);
        //Format price string
        DecimalFormat formatter = new DecimalFormat("###,###,###.00");
        //Set text color
        holder.nameView.setTextColor(app.primaryTextColor);
        holder.detailView.setTextColor(app.secondaryTextColor);
        holder.priceView.setTextColor(app.secondaryTextColor);
        // A missing, non-numeric or non-positive promotion price shows a dash instead of an
        // amount.
        if (isPriceNull) {

            String string = String.format("%s: -", context.getString(R.string.price));
            holder.priceView.setText(string);
            holder.normalPriceView.setVisibility(View.INVISIBLE);

        } else {
            String firstString = String.format("%s: %s%s", context.getString(R.string.price), app.shopInfo.currency, formatter.format(Double.parseDouble(product.pricePromotion)));
            String secondString = String.format("(%s%s)", app.shopInfo.currency, formatter.format(Double.parseDouble(product.price)));
            holder.priceView.setText(firstString);
            // The two prices are compared as strings, so "100" and "100.00" count as different and
            // the struck-through normal price is shown.
            if (product.pricePromotion.equals(product.price)) {
                holder.normalPriceView.setVisibility(View.INVISIBLE);
            } else {
                holder.normalPriceView.setVisibility(View.VISIBLE);
            }
            holder.normalPriceView.setText(secondString);
            // The OR keeps the other paint flags. Setting the strike flag again on a recycled row
            // changes nothing.
            holder.normalPriceView.setPaintFlags(holder.normalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if (product.image != null) {
            String imageUrl;
            // Rows on wider screens ask for the large image, others for the small one.
            if (ScreenUtils.getScreenWidth(context) > 350) {
                imageUrl = product.image.largeUrl;
            } else {
                imageUrl = product.image.smallUrl;
            }
            // A default of 0 means no placeholder drawable is set while the network image loads.
            holder.imageView.setDefaultImageResId(0);
            holder.imageView.setImageUrl(imageUrl, imageLoader);
        } else {
            holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
            // Clearing the URL detaches this recycled view from any image a previous row
            // requested, so the no-image drawable stays.
            holder.imageView.setImageUrl(null, imageLoader);
            holder.imageView.setImageResource(R.drawable.noimage_3column);
        }

        return convertView;
    }

    /**
     * Holds the row's child views after the first lookup, so getView does not search the layout
     * again on recycled rows.
     */
    public class ViewHolder {
        public TextView nameView;
        public NetworkImageView imageView;
        public TextView detailView;
        public TextView priceView;
        public TextView normalPriceView;
        public NetworkImageView categoryImageView;
        public View priceLayout;
        public ProgressBar progressBar;
    }
}
