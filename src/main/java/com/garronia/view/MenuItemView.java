/*
 * Builds one menu tile for a TabItem, with an icon loaded from app storage, a title, a themed
 * background and a number badge in the corner. The constructor chooses between a tinted
 * background, when the theme's menuBackgroundActive is 1, and a transparent one. It then fills the
 * icon and title, adds the badge view and runs updateBadge. updateBadge decides whether the badge
 * may show from the item's tabFeature code and the theme's secondaryOptions. It then draws a
 * number read from the "badge_notification" preference and hides the badge when that number is not
 * positive. Because updateBadge is public, it can be called again later to refresh the tile.
 */
package com.garronia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.TabItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemView extends RelativeLayout {

    private Context context;
    private MyApplication app;
    private View contentView;
    private TabItem item;

    // UI components
    private RelativeLayout rootLayout;
    private ImageView iconView;
    private TextView titleView;
    private ImageView badgeView;

    public MenuItemView(Context context, TabItem item) {
        super(context);
        this.context = context;
        this.item = item;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        app = (MyApplication)this.context.getApplicationContext();
        contentView = inflater.inflate(R.layout.view_menu_background, this);

        /* Apply theme config */
        rootLayout = (RelativeLayout)contentView.findViewById(R.id.rootView);
        iconView = (ImageView)contentView.findViewById(R.id.imgView);
        titleView = (TextView)contentView.findViewById(R.id.lblTitle);

        // Two separately mutated copies are used so the root can have a stroke while the title has
        // none. Without mutate, changes to one drawable would also reach other drawables loaded
        // from the same resource.
        if(app.themeConfig.channel.menuBackgroundActive == 1) {
            LayerDrawable lineLayer;
            LayerDrawable titleLayer;

            // From API 22 the drawable comes through ContextCompat; older versions use
            // Resources.getDrawable.
            if(Build.VERSION.SDK_INT >= 22) {
                lineLayer = (LayerDrawable) ContextCompat.getDrawable(this.context, R.drawable.bg_menu_line).mutate();
                titleLayer = (LayerDrawable) ContextCompat.getDrawable(this.context, R.drawable.bg_menu_line).mutate();
            } else {
                lineLayer = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line).mutate();
                titleLayer = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line).mutate();
            }

            if(rootLayout != null) {
                if(lineLayer != null) {
                    GradientDrawable bgShapeColor = (GradientDrawable) lineLayer.findDrawableByLayerId(R.id.bgColor);
                    // The alpha is a fraction from 0 to 1 turned into hex. For example 0.5 gives
                    // round(127.5) = 128, which is "80", and 0.02 gives 5, which is padded to
                    // "05". Values above 1 produce more than two hex digits.
                    String alpha = Integer.toHexString((int)Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255.0));
                    if(alpha.length() == 0) {
                        alpha = "00";
                    } else if(alpha.length() == 1) {
                        alpha = "0" + alpha;
                    }

                    // menuBackgroundColor must be hex RGB without '#'. For example "80" plus
                    // "FF0000" gives "#80FF0000", while any other shape makes Color.parseColor
                    // throw IllegalArgumentException.
                    String colorStr = "#" + alpha + app.themeConfig.channel.menuBackgroundColor;
                    bgShapeColor.setColor(Color.parseColor(colorStr));
                    // Draws a 1 px border in the colour that BitmapUtils.darkenColor returns for
                    // the fill colour with a factor of 0.2.
                    bgShapeColor.setStroke(1, BitmapUtils.darkenColor(Color.parseColor(colorStr), .2f));
                }

                if(titleLayer != null) {
                    GradientDrawable bgShapeColor = (GradientDrawable) titleLayer.findDrawableByLayerId(R.id.bgColor);
                    String alpha = Integer.toHexString((int)Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255.0));
                    if(alpha.length() == 0) {
                        alpha = "00";
                    } else if(alpha.length() == 1) {
                        alpha = "0" + alpha;
                    }

                    bgShapeColor.setColor(Color.parseColor("#" + alpha + app.themeConfig.channel.menuBackgroundColor));
                    // A zero-width stroke leaves the title with a fill and no border.
                    bgShapeColor.setStroke(0, 0);
                }

                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if(Build.VERSION.SDK_INT >= 16) {
                    rootLayout.setBackground(lineLayer);
                    titleView.setBackground(titleLayer);
                } else {
                    rootLayout.setBackgroundDrawable(lineLayer);
                    titleView.setBackgroundDrawable(titleLayer);
                }
            }
        } else {
            LayerDrawable lineLayer;

            if(Build.VERSION.SDK_INT >= 22) {
                // Not mutated here, and the same drawable instance is then set on both the root
                // and the title.
                lineLayer = (LayerDrawable) ContextCompat.getDrawable(this.context, R.drawable.bg_menu_line);
            } else {
                lineLayer = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line);
            }

            if(rootLayout != null) {
                if(lineLayer != null) {
                    GradientDrawable bgShapeColor = (GradientDrawable) lineLayer.findDrawableByLayerId(R.id.bgColor);
                    bgShapeColor.setColor(Color.TRANSPARENT);
                    bgShapeColor.setStroke(0, 0);
                }

                if(Build.VERSION.SDK_INT >= 16) {
                    rootLayout.setBackground(lineLayer);
                    titleView.setBackground(lineLayer);
                } else {
                    rootLayout.setBackgroundDrawable(lineLayer);
                    titleView.setBackgroundDrawable(lineLayer);
                }
            }
        }

        // Consume clicks on the item view
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The inactive icon is always loaded, from storagePath joined with the icon's file name.
        iconView.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + "/" + item.tabInactiveIcon));
        titleView.setText(item.tabName);
        titleView.setTextColor(app.headerColor);

        // Only a value of 0 hides the title.
        if(app.themeConfig.channel.isShowMenuText == 0) {
            titleView.setVisibility(GONE);
        }

        addBadgeView();
        updateBadge();
    }

    /**
     * Creates a square badge sized by icon_badge_size_big and pins it to the top-right corner with
     * the normal margin on the top and right. rootLayout must be present here, because the badge
     * is added to it.
     */
    private void addBadgeView() {
        badgeView = new ImageView(getContext());
        badgeView.setVisibility(VISIBLE);

        // Resize icon with 1:1 ratio
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int smallestMetric = (int)getResources().getDimension(R.dimen.icon_badge_size_big);

        // Place the badge at the top right corner
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(smallestMetric, smallestMetric);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(0, (int)getResources().getDimension(R.dimen.normal_margin_gap),
                (int)getResources().getDimension(R.dimen.normal_margin_gap), 0);

        badgeView.setLayoutParams(layoutParams);
        rootLayout.addView(badgeView);
    }

    public void updateBadge() {
        // The badge starts hidden. The tabFeature cases below can only turn it on, and the count
        // check at the end can turn it off again. It therefore shows only when a feature case
        // allows it and the stored count is positive.
        badgeView.setVisibility(GONE);

        if(item.tabFeature == 41) {
            badgeView.setVisibility(VISIBLE);
        } else if(item.tabFeature == 18) {
            // Show the badge if any tab item has feature 41
            boolean hasNewsModule = false;
            // The loop breaks at the first match, so the result is true when any secondary option
            // has feature 41.
            for(int i=0; i<app.themeConfig.secondaryOptions.size(); i++) {
                if(app.themeConfig.secondaryOptions.get(i).tabFeature == 41) {
                    hasNewsModule = true;
                } else {
                    hasNewsModule = false;
                }

                if(hasNewsModule) {
                    break;
                }
            }

            if(hasNewsModule) {
                badgeView.setVisibility(VISIBLE);
            }
        } else if(item.tabFeature == 10) {
            List<TabItem> availableItems = new ArrayList<>();
            try {
                // tabParameter is parsed as JSON. With a "category" key, only the secondary
                // options whose groupName equals it are checked; without one, the whole list is
                // checked. Invalid JSON is caught and leaves the list empty, so no badge is shown.
                JSONObject jsonObject = new JSONObject(item.tabParameter);
                if(jsonObject.has("category")) {
                    String categoryName = jsonObject.getString("category");
                    for(int i=0; i<app.themeConfig.secondaryOptions.size(); i++) {
                        TabItem moreItems = app.themeConfig.secondaryOptions.get(i);
                        if(moreItems.groupName.equals(categoryName)) {
                            availableItems.add(moreItems);
                        }
                    }
                } else {
                    availableItems = app.themeConfig.secondaryOptions;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Show the badge if any item of the category has feature 41
            boolean hasNewsModule = false;
            // This uses the same early-exit any-match check as above, over the filtered list.
            for(int i=0; i<availableItems.size(); i++) {
                if(availableItems.get(i).tabFeature == 41) {
                    hasNewsModule = true;
                } else {
                    hasNewsModule = false;
                }

                if(hasNewsModule) {
                    break;
                }
            }

            if(hasNewsModule) {
                badgeView.setVisibility(VISIBLE);
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Builds a number-type badge from the stored count, which defaults to 0, with equal
        // padding on all four sides.
        cn.nekocode.badge.BadgeDrawable.Builder builder = new cn.nekocode.badge.BadgeDrawable.Builder()
                .type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER)
                .number(sp.getInt("badge_notification", 0))
                .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), 0f);

        cn.nekocode.badge.BadgeDrawable badgeDrawable = builder.build();

        badgeView.setImageDrawable(badgeDrawable);
        // A count of zero or less hides the badge even when a feature case made it visible.
        if(sp.getInt("badge_notification", 0) <= 0) {
            badgeView.setVisibility(GONE);
        }
    }

}
