/*
 * Lists the shop's bank accounts fetched through BankAccount.fetchShoppingBanks. When opened with
 * a true "selectable" extra, it lets the user pick one. A pick returns the account in the "bank"
 * extra with RESULT_OK and closes the screen. The adapter reads the activity's bankAccounts field
 * directly, so the fetch callback only has to replace that list and notify. onCreate reads
 * "selectable" before setupToolbar, because setupToolbar creates the list and adapter and attaches
 * the click listener only in selection mode. Failed fetches go home or show retry, and refresh
 * re-runs the same fetch.
 */
package com.garronia.module.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.BankAccount;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class BankListActivity extends AbstractActivity {

    /**
     * Starts empty so getCount returns 0 until the first fetch succeeds.
     */
    private List<BankAccount> bankAccounts = new ArrayList<>();
    private BankListActivity.BankAdapter adapter;
    private ListView listView;
    /**
     * Stays false when the intent has no extras or no "selectable" key, because getBoolean
     * defaults to false.
     */
    private boolean selectable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        this.tag = BankListActivity.class.getSimpleName();

        if (this.redirectedToSplash) return;

        if (getIntent().getExtras() != null) {
            this.selectable = getIntent().getExtras().getBoolean("selectable");
        }
        setupToolbar();
        loadBankAccounts();
    }

    @Override
    protected void setupToolbar() {
        // Besides the toolbar, this builds the list and its adapter, so it must run before
        // loadBankAccounts, whose callback notifies that adapter.
        super.setupToolbar();
        View rootView = findViewById(R.id.rootLayout);
        if (rootView != null) {
            rootView.setBackgroundColor(Color.WHITE);
        }
        setToolbarTitle(getString(R.string.bank_account));
        this.listView = (ListView) findViewById(R.id.listView);
        this.footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        this.adapter = new BankListActivity.BankAdapter(this);
        this.listView.setAdapter(this.adapter);
        // Without selection mode no click listener is attached, so tapping a row does nothing.
        if (this.selectable) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BankAccount bank = adapter.getBankAccount(position);
                    Intent returnIntent = new Intent();
                    // The chosen account goes to the caller through putExtra, so BankAccount
                    // travels as a Parcelable or Serializable extra.
                    returnIntent.putExtra("bank", bank);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
    }

    private void loadBankAccounts() {
        BankAccount.fetchShoppingBanks(this, this.tag, new BankAccount.BankAccountsCallback() {
            @Override
            public void onResult(List<BankAccount> result, ApiError error) {
                if (error == null) {
                    // Replaces the list reference rather than copying into it. This works because
                    // the adapter reads the field on every call.
                    bankAccounts = result;
                    adapter.notifyDataSetChanged();
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    @Override
    public void refresh(View view) {
        loadBankAccounts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String analyticsScreenName;
        // Uses the menu name when one is set and non-empty, otherwise a fixed screen name.
        if (this.layoutName != null && !this.layoutName.equals("")) {
            analyticsScreenName = "Menu - " + this.layoutName;
        } else {
            analyticsScreenName = "Bank account list";
        }
        this.setAnalyticsScreen(analyticsScreenName);
    }

    private class BankAdapter extends BaseAdapter {

        private ImageLoader imageLoader;
        private Context context;
        private LayoutInflater inflater;
        private Typeface font;

        public BankAdapter(Context context) {
            this.imageLoader = MyApplication.getInstance().getImageLoader();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.font = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public BankAccount getBankAccount(int position) {
            return bankAccounts.get(position);
        }

        @Override
        public int getCount() {
            return bankAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return getBankAccount(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BankListActivity.BankAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cell_list_layout_bank, parent, false);
                holder = new BankListActivity.BankAdapter.ViewHolder();
                holder.root = convertView.findViewById(R.id.rootCell);
                holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.name = (TextView) convertView.findViewById(R.id.lblName);
                holder.branch = (TextView) convertView.findViewById(R.id.lblBranch);
                holder.accountNo = (TextView) convertView.findViewById(R.id.lblAccNo);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.name.setTypeface(this.font);
                holder.branch.setTypeface(this.font);
                holder.accountNo.setTypeface(this.font);
            } else {
                holder = (BankListActivity.BankAdapter.ViewHolder) convertView.getTag();
            }

            BankAccount bank = this.getBankAccount(position);
            // Selectable rows get the gray list background, while display-only rows stay plain
            // white.
            if (selectable) {
                holder.root.setBackgroundResource(R.drawable.bg_list_gray);
            } else {
                holder.root.setBackgroundColor(Color.WHITE);
            }
            holder.name.setText(bank.accountName);
            holder.branch.setText(bank.branch);
            // Shows the account number after the localized abbreviation, as "<abbreviation>:
            // <number>".
            holder.accountNo.setText(String.format("%s: %s", getString(R.string.acc_no_abbr), bank.accountNumber));
            // The bank logo loads through the shared Volley image loader.
            holder.image.setImageUrl(bank.bankImage, this.imageLoader);

            convertView.setTag(holder);
            return convertView;
        }

        private class ViewHolder {
            public View root;
            public NetworkImageView image;
            public TextView name;
            public TextView branch;
            public TextView accountNo;
            public ProgressBar progressBar;
        }
    }
}
