/*
 * Lets the user pick the recipient (an attention record) for a quotation request, or delete one.
 * The list comes from UserApi, is narrowed by the search box, and is shown in an
 * ExpandableListView. In that view, attentionGroupIndex and actionGroupIndex decide which group
 * holds the records and which holds a single action row (back to cart, add new). The API callbacks
 * replace the list and move the indexes. applyFilter then rebuilds filteredAttentions, which the
 * adapter reads directly. setupLayout must run before any load, because applyFilter uses
 * searchEditText and attentionAdapter.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.AttentionItem;
import com.garronia.model.UserApi;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class QuotationAttentionListActivity extends AbstractFragmentActivity {
    private ExpandableListView attentionListView;
    private EditText searchEditText;

    /**
     * Last list returned by a successful load or delete; null until then, and applyFilter turns
     * null into an empty list.
     */
    private List<AttentionItem> attentions;
    /**
     * Rows the adapter shows: the same list object as attentions when the search box is empty,
     * otherwise a new list of matches.
     */
    private List<AttentionItem> filteredAttentions;

    /**
     * Group positions in the expandable list; -1 means there is no record group. getGroupCount
     * returns actionGroupIndex + 1, so (0, 1) gives two groups and (-1, 0) gives one.
     */
    private int attentionGroupIndex = -1;
    private int actionGroupIndex = -1;

    private AttentionExpandableAdapter attentionAdapter;

    /**
     * An empty list also offers a dialog whose button opens AddNewAttentionActivity and closes
     * this screen. The filter is still applied either way, so the view always matches the current
     * list.
     */
    private void showAttentions() {
        if (attentions == null || attentions.size() == 0) {
            showMessageWithListener(getString(R.string.not_found_attention_please_add),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final Intent addNewAttentionIntent = new Intent(QuotationAttentionListActivity.this, AddNewAttentionActivity.class);
                        startActivity(addNewAttentionIntent);
                        finish();
                    }
                });
        }

        applyFilter();
    }

    private void loadAttentions() {
        // On success the result replaces the whole list and the group indexes are reset to match
        // it. A goHomeErrorCode or memberErrorCode error returns early, leaving the list and indexes as they
        // were. Any other error keeps the old list but shows only the action group.
        UserApi.getUserAttentionList(this, screenTag, new UserApi.AttentionListCallback() {
            @Override
            public void onResult(List<AttentionItem> result, ApiError error) {
                if (error == null) {
                    attentions = result;

                    updateGroupIndexes();
                }
                else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                        return;
                    }
                    else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                        return;
                    }
                    else {
                        showRetryMessage(error.message);

                        attentionGroupIndex = -1;
                        actionGroupIndex = 0;
                    }
                }

                showAttentions();
            }
        });
    }

    private void applyFilter() {
        if (attentions == null) {
            attentions = new ArrayList<>();
        }
        if (TextUtils.isEmpty(searchEditText.getText())) {
            filteredAttentions = attentions;
        } else {
            filteredAttentions = new ArrayList<>();

            for (int i = 0; i < attentions.size(); i++) {
                AttentionItem item = attentions.get(i);
                String qualifiedString = String.format("%s %s %s %s %s", item.name, item.email, item.telephone, item.address, item.taxId);
                if (qualifiedString.contains(searchEditText.getText().toString())) {
                    filteredAttentions.add(item);
                }
            }
        }

        // Required because the adapter reads filteredAttentions on each call and the field may now
        // point to a different list.
        attentionAdapter.notifyDataSetChanged();
    }

    /** An empty or missing list leaves only the action group. */
    private void updateGroupIndexes() {
        if (attentions != null && attentions.size() > 0) {
            attentionGroupIndex = 0;
            actionGroupIndex = 1;
        } else {
            attentionGroupIndex = -1;
            actionGroupIndex = 0;
        }
    }

    /**
     * attentionId is either the numeric id or the uuid, as chosen in getChildView. On success the
     * API returns the updated list. On an ordinary error the old list stays and the indexes are
     * recomputed from it.
     */
    public void deleteAttention(String attentionId) {
        UserApi.deleteUserAttention(this, attentionId, screenTag, new UserApi.AttentionListCallback() {
            @Override
            public void onResult(List<AttentionItem> result, ApiError error) {
                if (error == null) {
                    attentions = result;

                    updateGroupIndexes();
                }
                else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                        return;
                    }
                    else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                        return;
                    }
                    else {
                        showAlert(error.message);

                        updateGroupIndexes();
                    }
                }

                // A new adapter is set after every delete, not only notified. getGroupView
                // re-expands the groups as they are drawn.
                attentionAdapter = new AttentionExpandableAdapter(QuotationAttentionListActivity.this);
                attentionListView.setAdapter(attentionAdapter);

                showAttentions();
            }
        });
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();

        this.attentionListView = (ExpandableListView)findViewById(R.id.listView);

        this.searchEditText = (EditText)findViewById(R.id.txtSearch);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters the full list again, not the previous matches.
                applyFilter();
            }
        });

        this.attentionAdapter = new AttentionExpandableAdapter(this);
        this.attentionListView.setAdapter(attentionAdapter);

        // keep all expanded
        attentionListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                // Consuming every group click stops the user from collapsing a group.
                return true;
            }
        });

        attentionListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {

                // childPosition indexes filteredAttentions, the list the adapter draws, so a
                // filtered view still picks the tapped record. Taps in the action group fall
                // through.
                if (groupPosition == attentionGroupIndex && filteredAttentions != null && filteredAttentions.size() > childPosition) {
                    final AttentionItem attention = filteredAttentions.get(childPosition);
                    if (attention != null) {

                        // Choosing a record needs a confirmation. On yes, the record goes to
                        // ConfirmRequestQuotationActivity as the "attention" extra and this screen
                        // finishes.
                        showYesNoDialogWithListener(getString(R.string.order_choose_attention_ask),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    final Intent shippingIntent = new Intent(QuotationAttentionListActivity.this, ConfirmRequestQuotationActivity.class);
                                    shippingIntent.putExtra("attention", attention);
                                    startActivity(shippingIntent);
                                    finish();
                                }
                            });
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always asks first. On yes it opens ProductCartActivity and finishes, so the user
        // cannot return to this screen by going back.
        showYesNoDialogWithListener(getString(R.string.order_back_to_wishlist_ask),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    final Intent wishlistIntent = new Intent(QuotationAttentionListActivity.this, ProductCartActivity.class);
                    startActivity(wishlistIntent);
                    finish();
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_attention_list);

        this.screenTag = QuotationAttentionListActivity.class.getSimpleName();

        // When the base class has set splashRedirected, only the content view is set; no layout
        // wiring or load happens.
        if (this.splashRedirected) {
            return;
        }

        // The screen is only usable with a non-null cart that holds at least one item; otherwise
        // the user is sent to ProductCartActivity.
        if (MyApplication.cart != null && MyApplication.cartItems != null && MyApplication.cartItems.size() > 0) {
            setupLayout();

            setToolbarTitle(getString(R.string.quotation_attention_list));

            loadAttentions();
        }
        else {
            final Intent shoppingCartIntent = new Intent(QuotationAttentionListActivity.this, ProductCartActivity.class);
            startActivity(shoppingCartIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so items other than home are consumed without any action.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.trackScreen("Quotation attention list");
    }

    @Override
    public void refresh(View view) {
        // Reloads from the API with the same error handling as the first load.
        loadAttentions();
    }

    /**
     * Draws two kinds of groups, chosen by comparing the group position with the activity's index
     * fields. Group headers are empty views; each row is a child.
     */
    public class AttentionExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        private LayoutInflater inflater;

        private Typeface boldTypeface;
        private Typeface regularTypeface;

        public class AttentionViewHolder {
            public TextView attentionTo;
            public TextView attentionDetail;
            public ImageView deleteButton;
        }

        public AttentionExpandableAdapter(Context ctx) {
            this.context = ctx;
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            AttentionViewHolder viewHolder;
            View itemView;

            // Only the record group gets record rows. Any other group gets the action row, which
            // is inflated anew on each call.
            if (groupPosition == attentionGroupIndex) {
                // A recycled view is reused only if its tag is an AttentionViewHolder, since
                // action rows share the list and carry no such tag.
                if (convertView != null && convertView.getTag() instanceof AttentionViewHolder) {
                    itemView = convertView;
                    viewHolder = (AttentionViewHolder)itemView.getTag();
                }
                else {
                    itemView = inflater.inflate(R.layout.row_attention, parent, false);
                    viewHolder = new AttentionViewHolder();

                    viewHolder.deleteButton = (ImageView)itemView.findViewById(R.id.imgDelete);
                    viewHolder.attentionTo = (TextView)itemView.findViewById(R.id.lblAttentionTo);
                    viewHolder.attentionDetail = (TextView)itemView.findViewById(R.id.lblAttentionDetail);

                    // Underline
                    viewHolder.attentionTo.setPaintFlags(viewHolder.attentionTo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    viewHolder.attentionTo.setTypeface(boldTypeface);
                    viewHolder.attentionDetail.setTypeface(regularTypeface);
                }

                final AttentionItem attention = filteredAttentions.get(childPosition);

                String finalText = attention.name;

                if (attention.taxId != null && !attention.taxId.equals("")) {
                    finalText += System.getProperty("line.separator") + "Tax ID: " + attention.taxId;
                }

                if (attention.address != null && !attention.address.equals("")) {
                    finalText += System.getProperty("line.separator") + attention.address;
                }

                if (attention.telephone != null && !attention.telephone.equals("")) {
                    finalText += System.getProperty("line.separator") + attention.telephone;
                }

                if (attention.email != null && !attention.email.equals("")) {
                    finalText += System.getProperty("line.separator") + attention.email;
                }

                viewHolder.attentionDetail.setText(finalText);

                // The listener is set on every bind, so a recycled row deletes the record it now
                // shows.
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showYesNoDialogWithListener(getString(R.string.delete_attention_confirm_msg),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    final String uuid = attention.uuid;
                                    // Shops whose version is below 6 identify attentions by the
                                    // numeric id; the others use the uuid.
                                    final String key = (app.shopInfo.version < 6) ? String.valueOf(attention.id) : uuid;
                                    deleteAttention(key);
                                }
                            });
                    }
                });

                itemView.setTag(viewHolder);
            }
            else {
                itemView = inflater.inflate(R.layout.cell_attention_action, parent, false);

                ImageView backToCartButton = (ImageView)itemView.findViewById(R.id.btnBackToCart);
                ImageView gotoNewAddressButton = (ImageView)itemView.findViewById(R.id.btnNewAddress);

                backToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                gotoNewAddressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent newAttentionIntent = new Intent(QuotationAttentionListActivity.this, AddNewAttentionActivity.class);
                        startActivity(newAttentionIntent);
                        finish();
                    }
                });
            }

            return itemView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The record group has one child per filtered match and the action group has exactly
            // one; any other position has none.
            if (groupPosition == attentionGroupIndex) {
                if(filteredAttentions != null) {
                    return filteredAttentions.size();
                }
            }
            else if(groupPosition == actionGroupIndex) {
                return 1;
            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return actionGroupIndex + 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ((ExpandableListView)parent).expandGroup(groupPosition);

            return new View(context);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
