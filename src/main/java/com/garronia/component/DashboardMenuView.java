/*
 * Dashboard tile that shows a menu entry's label and icon, may overlay a notification count badge,
 * and turns a tap into an action. setMenu must be called after construction: it fills the views,
 * decides on the badge from the entry's feature code and the app's secondary options, and installs
 * the click listener. A tap either runs a contact action described by the entry's JSON parameter,
 * or finds a module activity from the comma-separated layout code and starts it.
 */
package com.garronia.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.TabItem;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.website.WebsiteActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardMenuView extends RelativeLayout {
  /**
   * Supplies header color, storage path, theme options and shop info. The constructors cast the
   * application context, so the app must run with MyApplication.
   */
  private MyApplication application;
  private Context context;
  private LayoutInflater inflater;

  private View       inflatedView;
  private ImageView  iconView;
  private TextView   labelView;

  /**
   * Set by setMenu and read again by the click listener at tap time.
   */
  private TabItem menuItem;
  private RelativeLayout rootLayout;

  public DashboardMenuView(Context context) {
    super(context);
    this.context = context;
    application = (MyApplication) context.getApplicationContext();
    this.initViews();
  }

  public DashboardMenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    application = (MyApplication) context.getApplicationContext();
    this.initViews();
  }

  private void initViews() {
    inflater = LayoutInflater.from(context);
    // Inflating with this view as root attaches the layout's children here. The root, label and
    // icon are kept for setMenu and addBadge.
    this.inflatedView = inflater.inflate(R.layout.view_dashboard_menu, this);

    rootLayout = (RelativeLayout) this.inflatedView.findViewById(R.id.rootView);
    this.labelView = (TextView) this.inflatedView.findViewById(R.id.lblItem);
    this.iconView = (ImageView) this.inflatedView.findViewById(R.id.imgItem);
  }

  private void addBadge() {
    SharedPreferences userPreference = PreferenceManager.getDefaultSharedPreferences(context);
    // A badge is added only when the stored count is above zero.
    if(userPreference.getInt("badge_notification",0) > 0) {
      ImageView badgeImageView = new ImageView(getContext());
      int px = (int)getResources().getDimension(R.dimen.icon_badge_size);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
      // These rules refer to the icon as a sibling inside rootLayout, placing the badge at its
      // top-right corner.
      params.addRule(ALIGN_TOP, R.id.imgItem);
      params.addRule(ALIGN_RIGHT, R.id.imgItem);

      float d = getResources().getDisplayMetrics().density;
      // Negative margins push the badge 4 dp up and 8 dp right past the icon; at density 2.0 they
      // are -8 px and -16 px.
      params.setMargins(0, (int)(-4 * d), (int)(-8 * d), 0);
      badgeImageView.setLayoutParams(params);
      rootLayout.addView(badgeImageView);

      badgeImageView.setImageDrawable(new cn.nekocode.badge.BadgeDrawable.Builder().type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER).number(userPreference.getInt("badge_notification",0))
              .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),0)
              .build());
    }
  }

  /**
   * If CALL_PHONE is granted, the call is placed at once. Otherwise the method only requests the
   * permission with code 9001 and does not call. The cast requires the context to be an Activity.
   */
  private void callWithPermission() {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 9001);
    }else{
      placeCall();
    }
  }

  /**
   * Reads phoneUri, so the click handler must set it first. Any failure to build or start the
   * ACTION_CALL intent shows the toast instead of crashing.
   */
  private void placeCall(){
    try {
      Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
      int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(context, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
      } else {
        context.startActivity(phoneIntent);
      }
    } catch (Exception e) {
      Toast.makeText(context, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Shared by the click handler and placeCall. Only the calling branch assigns it; the dial branch
   * uses a local of the same name.
   */
  private String phoneUri;

  public void setMenu(TabItem item) {
    menuItem = item;

    labelView.setText(item.tabName);
    labelView.setTextColor(application.headerColor);

    // The icon is the inactive image file found under the app storage path.
    iconView.setImageBitmap(co.graphics.image.util.BitmapLoader.loadBitmap( application.storagePath + File.separator + item.tabInactiveIcon));
    // Code 41 always gets the badge check. Codes 18 and 10 get it only when a related secondary
    // option has code 41, and other codes get none.
    if(menuItem.tabFeature != 41){
      //------ Add badge ------//
      if(menuItem.tabFeature == 18) {
        boolean isFoundBadge = false;
        for (int i = 0; i < application.themeConfig.secondaryOptions.size(); i++) {
          TabItem firstTabItem = application.themeConfig.secondaryOptions.get(i);
          if (firstTabItem.tabFeature == 41) {
            isFoundBadge = true;
          }

          if (isFoundBadge) {
            break;
          }
        }

        if (isFoundBadge) {
          addBadge();
        }
      }else if(menuItem.tabFeature == 10){
        // Only options whose groupName equals the parameter's category are searched, or all
        // options when there is no category key. Invalid JSON leaves the list empty, so no badge
        // is added.
        List<TabItem>  tabItems = new ArrayList<>();
        try {
          JSONObject param = new JSONObject(item.tabParameter);
          if(param.has("category")){
            String category = param.getString("category");

            for (int i = 0; i < application.themeConfig.secondaryOptions.size(); i++) {
              TabItem subTabItem = application.themeConfig.secondaryOptions.get(i);
              if(subTabItem.groupName.equals(category)){
                tabItems.add(subTabItem);
              }
            }
          }else{
            tabItems = application.themeConfig.secondaryOptions;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        boolean isFoundBadge = false;
        for (int i = 0; i < tabItems.size(); i++) {
          TabItem firstTabItem = tabItems.get(i);
          if (firstTabItem.tabFeature == 41) {
            isFoundBadge = true;
          }

          if (isFoundBadge) {
            break;
          }
        }

        if (isFoundBadge) {
          addBadge();
        }
      }
      //------ Add badge ------//
    }else{
      addBadge();
    }
    
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Code 29 runs a contact action chosen by the parameter's type and value; any other code
        // opens a module screen.
        if (menuItem.tabFeature ==29) {
          try {
            JSONObject object = new JSONObject(menuItem.tabParameter);
            String value = object.optString("value");

            if (application.shopInfo.hasAnalyticConfig==1) {
              Bundle bundle = new Bundle();
              bundle.putString("value", value);
              // Logs an analytics event named after the type and carrying the value. Types that
              // match no branch below are only logged.
              FirebaseAnalytics.getInstance(context).logEvent(object.optString("type"), bundle);
            } else {
              Bundle bundle = new Bundle();
              bundle.putString("value", value);
              FirebaseAnalytics.getInstance(context).logEvent(object.optString("type"), bundle);
            }

            // Calling stores the URI for placeCall. Dial opens the dialer with the number filled
            // in and needs no permission.
            if (object.optString("type").equals("calling")) {
              phoneUri = "tel:" + value;
              callWithPermission();
            } else if (object.optString("type").equals("dial")) {
              try {
                String phoneUri = "tel:" + value;
                Intent phoneDialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUri));
                context.startActivity(phoneDialerIntent);
              } catch (Exception e) {
                Toast.makeText(context, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
              }
            } else if (object.optString("type").equals("email")) {
              Intent emailControl = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", value, null));
              context.startActivity(Intent.createChooser(emailControl, "Send email..."));
            } else if (object.optString("type").equals("website")) {
              Intent webviewControl = new Intent(context, WebsiteActivity.class);
              webviewControl.putExtra("website_url", value);
              webviewControl.putExtra("layout_name", menuItem.tabName);
              context.startActivity(webviewControl);
            } else if (object.optString("type").equals("browser")) {
              String url = value;
              if (!value.startsWith("http")) {
                url = "http://" + value;
              }
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              context.startActivity(i);
            } else if (object.optString("type").equals("line")) {
              String url  = String.format( "http://line.me/ti/p/%s", value);
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              context.startActivity(intent);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }else{
          // The first entry, or the second when hasCategory is set, names the module activity.
          String[] codes = menuItem.layoutCode.split(",");
    
          boolean hasCategory = false;
          // Only codes containing one of these markers, in any letter case, can set hasCategory.
          if (menuItem.layoutCode.toLowerCase().contains("productcategory") || menuItem.layoutCode.toLowerCase().contains("informationcategory") || menuItem.layoutCode.toLowerCase().contains("ebookcategory") || menuItem.layoutCode.toLowerCase().contains("eventcategory") || menuItem.layoutCode.toLowerCase().contains("radiocategory") || menuItem.layoutCode.toLowerCase().contains("newscategory") || menuItem.layoutCode.toLowerCase().contains("locationcategory") || menuItem.layoutCode.toLowerCase().contains("contactuscategory") || menuItem.layoutCode.toLowerCase().contains("videocategory") || menuItem.layoutCode.toLowerCase().contains("pointcategory")) {
            if (menuItem.tabParameter != null && !menuItem.tabParameter.equals("")) {
              try {
                JSONObject param = new JSONObject(menuItem.tabParameter);
                String[] cat = param.getString("category").split(",");
                // The check needs exactly one category id other than 0. So 5 sets it, while 5,7
                // and 0 do not; an empty string splits into one empty entry and sets it. A missing
                // category key throws and leaves it false.
                if ((cat.length == 1 && !cat[0].equals("0")) || (cat.length <= 0)) {
                  hasCategory = true;
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }else if (menuItem.layoutCode.toLowerCase().contains("letzqbranch")) {
            // With no current member, both this branch and the getpoint01 code open the member
            // module instead and stop.
            if (ModuleResolver.currentMember==null) {
              Intent launchTabPointActivity = new Intent();
              Intent intent = launchTabPointActivity.setClassName(view.getContext(), ModuleResolver.findModuleClass("Member01Activity"));
              intent.putExtra("layout_name","Member");
              context.startActivity(intent);
              return;
            }else{
              if (menuItem.tabParameter != null && !menuItem.tabParameter.equals("")) {
                try {
                  JSONObject param = new JSONObject(menuItem.tabParameter);
                  // the branch list is only read here; it never shifts the layout code
                  param.getString("branch").split(",");
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            }
          }
    
          // the remaining codes after the activity name are passed on as the layout code
          String layoutCode = "";
          // For ProductCategory,Item01,Grid with hasCategory true, the activity name is Item01 and
          // the layout code is Grid. With hasCategory false, they are ProductCategory and
          // Item01,Grid.
          for (int i = (hasCategory?1:0) + 1; i < codes.length;i++) {
            if (!layoutCode.equals("")) {
              layoutCode += ",";
            }
            layoutCode += codes[i];
          }
    
          if (codes[hasCategory?1:0].toLowerCase().equals("website")) {
            try {
              JSONObject param = new JSONObject(menuItem.tabParameter);
              // Only outside equal to 1 opens the url externally and stops. Otherwise, or on bad
              // JSON, control falls through to the module launch.
              if (param.optInt("outside", 0) == 1) {
                String url = param.optString("url");
                if (!param.optString("url").startsWith("http")) {
                  url = "http://" + param.optString("url");
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(i);
        
                return;
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else if (codes[hasCategory?1:0].toLowerCase().equals("getpoint01")) {
            if (ModuleResolver.currentMember==null) {
              Intent launchTabPointActivity = new Intent();
              Intent intent = launchTabPointActivity.setClassName(view.getContext(), ModuleResolver.findModuleClass("Member01Activity"));
              intent.putExtra("layout_name","Member");
              context.startActivity(intent);
              return;
            }
          }
    
          // Feature code 0 starts nothing. Any other code starts the class that ModuleResolver
          // finds for the chosen name plus Activity.
          if(menuItem.tabFeature != 0) {
            Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(codes[hasCategory?1:0] + "Activity"));
            intent.putExtra("layout_code",layoutCode);
            intent.putExtra("layout_name",menuItem.tabName);
            intent.putExtra("layout_param",menuItem.tabParameter);
            context.startActivity(intent);
          }
        }
      }
    });
  }
}
