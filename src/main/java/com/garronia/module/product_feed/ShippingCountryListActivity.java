/*
 * Shows the countries in app.shippingCountries as a list that a search field narrows by name, one
 * match per row. setupToolbar wires the search field and the list to a CountryAdapter, and
 * onCreate then fills the list through showAllCountries, or closes the screen when there is at
 * most one country. The adapter and filterCountries share the countries field: filtering swaps
 * what the field points to, and the adapter is told to redraw from it. A tap closes the screen
 * with the chosen country.
 */
package com.garronia.module.product_feed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ShippingCountry;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one shipping country from app.shippingCountries and returns it to the caller as the
 * "shipping_country" extra with RESULT_OK.
 */
public class ShippingCountryListActivity extends AbstractActivity {

    private ListView countryList;
    private EditText searchField;
    /**
     * Either aliases app.shippingCountries or holds a filtered copy; the adapter always reads whichever
     * list this field points to now.
     */
    private List<ShippingCountry> countries = new ArrayList<>();
    private CountryAdapter adapter;

    /**
     * Row adapter over whatever list countries points to at the moment; filterCountries swaps the
     * reference rather than editing the list, so getCount and getCountry pick up the change once
     * notifyDataSetChanged runs.
     */
    private class CountryAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Typeface typeface;

        public CountryAdapter() {
            inflater = LayoutInflater.from(ShippingCountryListActivity.this);
            // The bold font is loaded from assets once, when the adapter is built, and every newly
            // inflated row reuses that same Typeface.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return getCountry(position);
        }

        /**
         * Looks up by position in the current, possibly filtered, list, so an index only means
         * something for the list in place when the row was drawn.
         */
        public ShippingCountry getCountry(int position) {
            return countries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler picks the country by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its holder as its tag, so the label lookup and the
            // font setup run only for newly inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_item_single_label_with_chevron, parent, false);
                holder = new ViewHolder();
                holder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
                holder.nameLabel.setTypeface(typeface);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);

            ShippingCountry country = getCountry(position);
            holder.nameLabel.setText(country.getName());

            return convertView;
        }

        private class ViewHolder {
            public TextView nameLabel;
        }

    }

    /**
     * Rebuilds the list from app.shippingCountries on each call, never from the last filtered
     * result, so deleting characters widens the match again. Matching is a case-insensitive
     * substring test on the name: a query of "an" keeps "France" and "Japan" but drops "Peru".
     */
    private void filterCountries(String query) {
        if (query == null || query.equals("")) {
            // A null or empty query shows the full list by pointing at the shared app list itself,
            // with no copy made.
            countries = app.shippingCountries;
        } else {
            countries = new ArrayList<>();

            for (int i = 0; i < app.shippingCountries.size(); i++) {
                ShippingCountry country = app.shippingCountries.get(i);
                if (country.getName().toLowerCase().contains(query.toLowerCase())) {
                    countries.add(country);
                }
            }
        }
        // When no adapter exists yet, only the field changes; an adapter built later reads it on
        // its first getCount.
        if (adapter != null) adapter.notifyDataSetChanged();
    }


    private void showAllCountries() {

        filterCountries(null);

    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        searchField = (EditText) findViewById(R.id.txtSearch);
        // Each keystroke refilters from onTextChanged with the whole current text of the field.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCountries(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        countryList = (ListView) findViewById(R.id.listView);
        adapter = new CountryAdapter();
        countryList.setAdapter(adapter);

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list the user is looking at, not
                // app.shippingCountries.
                ShippingCountry country = adapter.getCountry(position);
                Intent i = new Intent();
                i.putExtra("shipping_country", country);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_country_list);

        tag = ShippingCountryListActivity.class.getSimpleName();

        // After a redirect to the splash screen, no views are wired and no filtering runs.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        setToolbarTitle(getString(R.string.shipping_country));

        // nothing to choose from with one country or none
        if (app.shippingCountries == null || app.shippingCountries.size() <= 1) {
            // finish() does not return by itself, so return here to keep filterCountries from
            // running on a missing list.
            finish();
            return;
        }

        // Fills the list with every country; until then the adapter reads the empty list the field
        // starts with.
        showAllCountries();
    }
}
