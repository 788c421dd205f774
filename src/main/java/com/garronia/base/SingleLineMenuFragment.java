/*
 * Shows a single row of up to three menu tiles, bound in list order to the first three TabItems.
 * newInstance sets the list and mode, and the saved-state bundle restores both after recreation
 * under this fragment's own keys. onCreateView does all the work once: it inflates the row,
 * decides the branding badge, applies the theme's tile background and fills the slots.
 */
package com.garronia.base;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.component.DashboardMenuView;
import com.garronia.model.TabItem;

import java.util.ArrayList;
import java.util.List;

public class SingleLineMenuFragment extends Fragment {

    public List<TabItem> menus;
    DashboardMenuView menuView1;
    DashboardMenuView menuView2;
    DashboardMenuView menuView3;

    /**
     * Badge control: a value below 1 allows the badge when the shop is not white-label.
     */
    private int mode = 0;

    public static SingleLineMenuFragment newInstance(List<TabItem> menus, int mode) {
        SingleLineMenuFragment myFragment = new SingleLineMenuFragment();
        myFragment.menus = menus;
        myFragment.mode = mode;
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. Missing keys leave menus and mode as they were.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("DashboardSingleLineMenuItemFragment:MENUS")) {
                menus = savedInstanceState.getParcelableArrayList("DashboardSingleLineMenuItemFragment:MENUS");
            }
            mode = savedInstanceState.getInt("DashboardSingleLineMenuItemFragment:MODE", mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard_singline_line_menu_item, container, false);

        ImageView viewWhiteLabel = (ImageView) viewGroup.findViewById(R.id.viewWhiteLabel);
        menuView1 = (DashboardMenuView) viewGroup.findViewById(R.id.menu1);
        menuView2 = (DashboardMenuView) viewGroup.findViewById(R.id.menu2);
        menuView3 = (DashboardMenuView) viewGroup.findViewById(R.id.menu3);

        MyApplication myApp = (MyApplication) getActivity().getApplicationContext();
        // Shown only for non-white-label shops with mode below 1. Tapping it opens a fixed web
        // address.
        if (myApp.shopInfo.isWhiteLabel != 1 && mode < 1) {
            viewWhiteLabel.setVisibility(View.VISIBLE);

            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
                    startActivity(intent);
                }
            });
        }
        else {
            viewWhiteLabel.setVisibility(View.GONE);
        }

        MyApplication app = (MyApplication) getActivity().getApplicationContext();

        // 0 leaves the tiles transparent. Otherwise the theme alpha and color form one #AARRGGBB
        // value.
        if (app.themeConfig.channel.menuBackgroundActive == 0) {
            menuView1.setBackgroundColor(Color.TRANSPARENT);
            menuView2.setBackgroundColor(Color.TRANSPARENT);
            menuView3.setBackgroundColor(Color.TRANSPARENT);
        }
        else {

            // Example: alpha 1.0 gives 255, hex "ff", so color 336699 becomes #ff336699; alpha 0.0
            // gives "0", padded to "00".
            int opacity = (int)(Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255.0));

            String alphaCode = Integer.toHexString(opacity);
            if (alphaCode.length() == 0) {
                alphaCode = "00";
            }
            else if (alphaCode.length() == 1) {
                alphaCode = "0" + alphaCode;
            }

            String colorCode = "#" + alphaCode + app.themeConfig.channel.menuBackgroundColor;

            menuView1.setBackgroundColor(Color.parseColor(colorCode));
            menuView2.setBackgroundColor(Color.parseColor(colorCode));
            menuView3.setBackgroundColor(Color.parseColor(colorCode));
        }

        // All three slots start INVISIBLE so unused ones keep their space in the row.
        menuView1.setVisibility(View.INVISIBLE);
        menuView2.setVisibility(View.INVISIBLE);
        menuView3.setVisibility(View.INVISIBLE);

        // Only the first three items are used. Example: a single item shows menu1 and leaves the
        // other two blank. menus must be non-null.
        int size = menus.size();
        if (size >= 1) {
            menuView1.setVisibility(View.VISIBLE);
            menuView1.setMenu(menus.get(0));
        }
        if (size >= 2) {
            menuView2.setVisibility(View.VISIBLE);
            menuView2.setMenu(menus.get(1));
        }
        if (size >= 3) {
            menuView3.setVisibility(View.VISIBLE);
            menuView3.setMenu(menus.get(2));
        }
        return viewGroup;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requires menus to be an ArrayList for this cast.
        outState.putParcelableArrayList("DashboardSingleLineMenuItemFragment:MENUS", (ArrayList<TabItem>) menus);
        outState.putInt("DashboardSingleLineMenuItemFragment:MODE", mode);
    }
}
