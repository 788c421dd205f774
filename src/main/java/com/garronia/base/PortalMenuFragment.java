/*
 * Builds one page of up to six portal menu tiles, binding TabItems to slots in list order. Unlike
 * the dashboard variant, styling and filling happen once in onCreateView, so tiles reflect the
 * theme and list as they were when the view was created. The branding badge ends up GONE whichever
 * branch of the white-label check runs. The list and mode survive recreation through the
 * saved-state bundle under this fragment's own keys.
 */
package com.garronia.base;

import android.annotation.SuppressLint;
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

@SuppressLint("NewApi")
public class PortalMenuFragment extends Fragment {

    public List<TabItem> menus;
    DashboardMenuView menuView1;
    DashboardMenuView menuView2;
    DashboardMenuView menuView3;
    DashboardMenuView menuView4;
    DashboardMenuView menuView5;
    DashboardMenuView menuView6;

    /**
     * Read only in the white-label check; 0 by default and restored from saved state.
     */
    private int mode = 0;

    /**
     * Fields are assigned directly rather than as arguments, so the saved-state bundle is what
     * preserves them.
     */
    public static PortalMenuFragment newInstance(List<TabItem> menus, int mode) {
        PortalMenuFragment myFragment = new PortalMenuFragment();
        myFragment.menus = menus;
        myFragment.mode = mode;
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. A missing key leaves mode at its current value and menus
        // unchanged.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("DashboardPortalMenuItemFragment:MENUS")) {
                menus = savedInstanceState.getParcelableArrayList("DashboardPortalMenuItemFragment:MENUS");
            }
            mode = savedInstanceState.getInt("DashboardPortalMenuItemFragment:MODE", mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard_menu_item, container, false);

        ImageView viewWhiteLabel = (ImageView) viewGroup.findViewById(R.id.viewWhiteLabel);
        menuView1 = (DashboardMenuView) viewGroup.findViewById(R.id.menu1);
        menuView2 = (DashboardMenuView) viewGroup.findViewById(R.id.menu2);
        menuView3 = (DashboardMenuView) viewGroup.findViewById(R.id.menu3);
        menuView4 = (DashboardMenuView) viewGroup.findViewById(R.id.menu4);
        menuView5 = (DashboardMenuView) viewGroup.findViewById(R.id.menu5);
        menuView6 = (DashboardMenuView) viewGroup.findViewById(R.id.menu6);

        MyApplication myApp = (MyApplication) getActivity().getApplicationContext();
        // Both branches set the badge to GONE. The first also attaches a handler that would open a
        // fixed web address if the badge were shown.
        if (myApp.shopInfo.isWhiteLabel != 1 && mode < 1) {
            viewWhiteLabel.setVisibility(View.GONE);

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

        // 0 clears all six tile backgrounds. Otherwise every tile gets the same #AARRGGBB color.
        if (app.themeConfig.channel.menuBackgroundActive == 0) {
            menuView1.setBackgroundColor(Color.TRANSPARENT);
            menuView2.setBackgroundColor(Color.TRANSPARENT);
            menuView3.setBackgroundColor(Color.TRANSPARENT);
            menuView4.setBackgroundColor(Color.TRANSPARENT);
            menuView5.setBackgroundColor(Color.TRANSPARENT);
            menuView6.setBackgroundColor(Color.TRANSPARENT);
        }
        else {

            // Example: alpha 0.25 gives round(63.75)=64, hex "40", padded only if one digit; with
            // color 00FF00 the result is #4000FF00.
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
            menuView4.setBackgroundColor(Color.parseColor(colorCode));
            menuView5.setBackgroundColor(Color.parseColor(colorCode));
            menuView6.setBackgroundColor(Color.parseColor(colorCode));
        }

        // Start with every slot hidden but still taking space, so unused positions stay blank
        // without shifting the layout.
        menuView1.setVisibility(View.INVISIBLE);
        menuView2.setVisibility(View.INVISIBLE);
        menuView3.setVisibility(View.INVISIBLE);
        menuView4.setVisibility(View.INVISIBLE);
        menuView5.setVisibility(View.INVISIBLE);
        menuView6.setVisibility(View.INVISIBLE);

        // Fills slots in order up to six items; extra items are ignored. Example: two items show
        // menu1 and menu2 only. menus must be non-null.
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
        if (size >= 4) {
            menuView4.setVisibility(View.VISIBLE);
            menuView4.setMenu(menus.get(3));
        }
        if (size >= 5) {
            menuView5.setVisibility(View.VISIBLE);
            menuView5.setMenu(menus.get(4));
        }
        if (size >= 6) {
            menuView6.setVisibility(View.VISIBLE);
            menuView6.setMenu(menus.get(5));
        }

        return viewGroup;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast requires menus to be an ArrayList.
        outState.putParcelableArrayList("DashboardPortalMenuItemFragment:MENUS", (ArrayList<TabItem>) menus);
        outState.putInt("DashboardPortalMenuItemFragment:MODE", mode);
    }
}
