/*
 * Shows the signed-in user's past quotations in a ListView and reloads them when needed.
 * loadQuotations fetches the list through Quotation.fetchQuotationList and swaps it into the
 * quotations field, which the adapter reads directly; the first fetch is posted 700 ms after
 * onCreate. Tapping a row opens QuotationDetailPagingActivity with the whole list and the tapped
 * position. A RESULT_OK return from that screen triggers a reload. setupToolbar creates the
 * adapter, so it must run before any load completes.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.Quotation;
import com.garronia.module.quotation.fragment.QuotationDetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class QuotationHistoryActivity extends AbstractActivity {
    private ListView quotationListView;

    private QuotationHistoryAdapter quotationAdapter;

    /**
     * Replaced wholesale by each successful fetch; the adapter and the click handler both read
     * this field rather than a copy.
     */
    private List<Quotation> quotations = new ArrayList<Quotation>();

    private class QuotationHistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private Typeface boldTypeface;
        private Typeface regularTypeface;

        private DecimalFormat priceFormat;

        private class QuotationViewHolder {
            public TextView quotationNameView;
            public TextView quotationNumberView;
            public TextView totalPriceView;
        }


        public QuotationHistoryAdapter(Context context) {
            super();

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            this.regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

            // Groups digits with commas and always shows two decimals, e.g. 1234.5 becomes
            // "1,234.50".
            this.priceFormat = new DecimalFormat("###,###,###.00");
        }

        public Quotation getQuotation(int i) {
            return quotations.get(i);
        }

        @Override
        public int getCount() {
            if(quotations == null) {
                return 0;
            }

            return quotations.size();
        }

        @Override
        public Object getItem(int i) { return getQuotation(i); }

        @Override
        public long getItemId(int i) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            QuotationViewHolder viewHolder;

            View itemView = null;

            // New rows are inflated and get a holder with fonts applied; recycled rows take the
            // holder back from their tag, which is set below on every bind.
            if (convertView == null) {
                itemView = this.inflater.inflate(R.layout.cell_quotation_item, viewGroup, false);

                viewHolder = new QuotationViewHolder();
                viewHolder.quotationNameView = (TextView)itemView.findViewById(R.id.lblQuotationName);
                viewHolder.quotationNumberView = (TextView)itemView.findViewById(R.id.lblQuotationNumber);
                viewHolder.totalPriceView = (TextView)itemView.findViewById(R.id.lblTotalPrice);

                viewHolder.quotationNameView.setTypeface(boldTypeface);
                viewHolder.quotationNumberView.setTypeface(regularTypeface);
                viewHolder.totalPriceView.setTypeface(regularTypeface);
            }
            else {
                itemView = convertView;
                viewHolder = (QuotationViewHolder)convertView.getTag();
            }

            Quotation quotation = getQuotation(position);

            viewHolder.quotationNameView.setText(quotation.name);

            // The number is zero-padded to five digits after the prefix and followed by the
            // creation value in parentheses; prefix "QT" and number 42 give "QT00042 (…)".
            viewHolder.quotationNumberView.setText(String.format("%s%05d (%s)", quotation.quotationPrefix, quotation.quotationNumber, quotation.created));

            // The shown total is the quotation price plus its shipping cost, prefixed with the
            // shop's currency text.
            viewHolder.totalPriceView.setText(String.format("%s%s", app.shopInfo.currency, priceFormat.format(quotation.totalPrice + quotation.shippingCost)));

            itemView.setTag(viewHolder);

            return itemView;
        }
    }

    /**
     * On success the list is replaced and the adapter notified. Each error code goes to its own
     * handler (go home, member prompt, or retry), and the current list is left as it was.
     */
    private void loadQuotations() {

        Quotation.fetchQuotationList(this, tag, new Quotation.QuotationListCallback() {

            @Override
            public void onResult(List<Quotation> result, ApiError error) {
                if(error == null) {
                    quotations = result;
                    quotationAdapter.notifyDataSetChanged();
                }
                else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }
                    else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    }
                    else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        this.quotationListView = (ListView)findViewById(R.id.listView);

        // ListView Item Click Listener
        this.quotationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailIntent = new Intent(QuotationHistoryActivity.this, QuotationDetailPagingActivity.class);
                // The whole list and the tapped position go to the detail screen so it can page
                // between quotations. Request code 20301 is matched in onActivityResult.
                detailIntent.putParcelableArrayListExtra("quotations", (ArrayList)quotations);
                detailIntent.putExtra("current_index", position);
                startActivityForResult(detailIntent, 20301);
            }
        });

        this.quotationAdapter = new QuotationHistoryAdapter(this);

        // set adapter to ListView
        this.quotationListView.setAdapter(this.quotationAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK return from the detail screen reloads the list; other results or
        // request codes leave it unchanged.
        if (requestCode == 20301) {
            if (resultCode == RESULT_OK) {
                loadQuotations();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quotation_history);

        this.tag = QuotationHistoryActivity.class.getSimpleName();

        if(this.redirectedToSplash) {
            return;
        }

        setupToolbar();

        setToolbarTitle(getString(R.string.my_quotations));

        // The first load runs 700 ms later on the main thread's Handler instead of inside
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadQuotations();
            }
        }, 700);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAnalyticsScreen("Quotation History");
    }

    @Override
    public void refresh(View view) {
        loadQuotations();
    }
}
