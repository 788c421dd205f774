/*
 * Lists the user's saved shipping addresses during checkout so one can be picked for the order or
 * deleted, or a new one added. The screen is an ExpandableListView whose groups are always
 * expanded and drawn as empty views, so it looks like a flat list: an address group, present only
 * when there are addresses, followed by a single action row. addressGroupIndex and
 * actionGroupIndex are set by the API callbacks and read by the adapter, which derives the group
 * count and the kind of each row from them. Choosing an address opens ConfirmOrderActivity with
 * it, and leaving the screen returns to the cart after confirmation.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Address2;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class ShippingAddressListActivity extends AbstractActivity {
    private ExpandableListView addressList;
    private AddressListAdapter adapter;

    /**
     * -1 means there is no address group; together with an actionGroupIndex of -1, the adapter
     * shows zero groups until the first load finishes.
     */
    private int addressGroupIndex = -1;
    private int actionGroupIndex = -1;

    /**
     * Null until the first successful load; replaced by the list that each API call returns.
     */
    private List<Address2> addresses;

    /**
     * Fetches the addresses and refreshes the existing adapter with the new indexes.
     */
    private void loadAddresses() {
        UserApi.getUserAddress(this, tag, new UserApi.AddressListCallback() {
            @Override
            public void onResult(List<Address2> a, ApiError error) {
                if (error == null) {
                    addresses = a;

                    updateGroupIndexes();
                } else {
                    // Errors that send the user home or ask them to sign in return early and leave
                    // the list as it was.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                        return;
                    }

                    if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                        return;
                    }

                    // For other errors a retry prompt is shown and the list falls back to just the
                    // action row, so the user can still add an address or go back.
                    showRetry(error.message);

                    addressGroupIndex = -1;
                    actionGroupIndex = 0;
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Puts the addresses first when there are any: with three addresses the address group is 0 and
     * the action group is 1, giving two groups; with an empty or null list only the action group
     * exists, at index 0.
     */
    private void updateGroupIndexes() {
        if (addresses != null && addresses.size() > 0) {
            addressGroupIndex = 0;
            actionGroupIndex = 1;
        } else {
            addressGroupIndex = -1;
            actionGroupIndex = 0;
        }
    }

    @Override
    public void refresh(View view) {
        loadAddresses();
    }

    /**
     * Deletes an address by id and shows the list the server returns in its place.
     */
    public void deleteAddress(String addressId) {
        UserApi.deleteUserAddress(this, addressId, tag, new UserApi.AddressListCallback() {
            @Override
            public void onResult(List<Address2> a, ApiError error) {

                if (error == null) {
                    addresses = a;

                    updateGroupIndexes();
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                        return;
                    }

                    if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                        return;
                    }

                    // Just show message
                    showInfo(error.message);

                    // After an error that is only shown, the indexes are recomputed from the
                    // current list, which is kept.
                    updateGroupIndexes();
                }

                // A new adapter is attached after each delete, rebuilding every row from the
                // current indexes.
                adapter = new AddressListAdapter(ShippingAddressListActivity.this);
                addressList.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address_list);
        tag = ShippingAddressListActivity.class.getSimpleName();

        if (redirectedToSplash) return;

        // Choosing an address needs a non-empty cart, so without one the user is sent to the cart
        // screen and this one closes before any address request.
        if (MyApplication.cart == null || MyApplication.cartItems == null || MyApplication.cartItems.size() <= 0) {
            startActivity(new Intent(this, ProductCartActivity.class));
            finish();
            return;
        }

        setupToolbar();
        setToolbarTitle(getString(R.string.shipping_address));
        loadAddresses();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        addressList = (ExpandableListView) findViewById(R.id.listView);
        adapter = new AddressListAdapter(this);
        addressList.setAdapter(adapter);

        // Returning true consumes group clicks, so the always-expanded groups can never be
        // collapsed.
        addressList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });

        addressList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, final int groupPosition, final int childPosition, long l) {
                // Only rows in the address group pick an address; addresses is non-null here
                // because addressGroupIndex is 0 only after a non-empty list was set.
                if (groupPosition == addressGroupIndex && addresses.size() > childPosition) {
                    final Address2 address = addresses.get(childPosition);
                    if (address != null) {
                        showConfirm(getString(R.string.order_choose_address_ask), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(ShippingAddressListActivity.this, ConfirmOrderActivity.class);
                                intent.putExtra("shipping_address", address);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                }

                // Returning false lets the list carry on with its default child click handling.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    /**
     * Back never leaves directly: it asks for confirmation, then opens the cart and closes this
     * screen; without that confirmation the screen stays.
     */
    @Override
    public void onBackPressed() {
        showConfirm(getString(R.string.order_back_to_cart_ask), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(ShippingAddressListActivity.this, ProductCartActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Shipping address list");
    }

    public class AddressListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private LayoutInflater inflater;
        private Typeface boldFont;
        private Typeface regularFont;

        /**
         * Fonts are loaded once per adapter, and the bold one is applied to every text in an
         * address row.
         */
        public AddressListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            boldFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        @Override
        public int getGroupCount() {
            // The action group is always last, so its index plus one is the number of groups: 2
            // with addresses, 1 without, and 0 before the first load.
            return actionGroupIndex + 1;
        }

        @Override
        public int getChildrenCount(int i) {
            // The address group has one row per address and the action group a single row; any
            // other index has no rows.
            if (i == addressGroupIndex) {
                if (addresses != null) {
                    return addresses.size();
                }
            } else if (i == actionGroupIndex) {
                return 1;
            }

            return 0;
        }

        @Override
        public Object getGroup(int i) {
            return null;
        }

        @Override
        public Object getChild(int i, int i1) {
            return null;
        }

        @Override
        public long getGroupId(int i) {
            return 0;
        }

        @Override
        public long getChildId(int i, int i1) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            ((ExpandableListView) viewGroup).expandGroup(i);
            // Each group expands as soon as it is drawn and its header is an empty view, so only
            // the child rows are visible.
            return new View(context);
        }

        @Override
        public View getChildView(final int i, final int childPosition, boolean b, View view, ViewGroup viewGroup) {
            // Address rows are recycled through the holder stored in the view's tag. The action
            // row never sets a tag, so a recycled action view fails the instanceof test and a
            // fresh address row is inflated.
            if (i == addressGroupIndex) {
                AddressViewHolder holder;

                if (view != null && view.getTag() instanceof AddressViewHolder) {
                    holder = (AddressViewHolder) view.getTag();
                } else {
                    view = inflater.inflate(R.layout.row_shipping_address_new, viewGroup, false);

                    holder = new AddressViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.lblName);
                    holder.emailView = (TextView) view.findViewById(R.id.lblEmail);
                    holder.telephoneView = (TextView) view.findViewById(R.id.lblTelephone);
                    holder.addressView = (TextView) view.findViewById(R.id.lblAddress);
                    holder.deleteButton = (ImageView) view.findViewById(R.id.imgDelete);

                    holder.nameView.setTypeface(boldFont);
                    holder.emailView.setTypeface(boldFont);
                    holder.telephoneView.setTypeface(boldFont);
                    holder.addressView.setTypeface(boldFont);
                }

                final Address2 address = addresses.get(childPosition);

                holder.nameView.setText(address.name);
                holder.emailView.setText(address.email);
                holder.telephoneView.setText(address.telephone);
                holder.addressView.setText(address.address);

                // The listener is replaced on every bind so that it captures the address now shown
                // in this recycled row.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showConfirm(getString(R.string.delete_address_confirm_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String addressId = address.uuid;

                                // Shop types below 6 delete by the numeric id
                                if (app.shopInfo.version < 6) {
                                    addressId = String.valueOf(address.id);
                                }

                                // After confirmation the delete request is sent, and its callback
                                // replaces the list and the adapter.
                                deleteAddress(addressId);
                            }
                        });
                    }
                });

                view.setTag(holder);
            } else {
                // The action row is inflated anew each time rather than recycled.
                view = inflater.inflate(R.layout.cell_address_action, viewGroup, false);
                ImageView backToCartView = (ImageView) view.findViewById(R.id.btnBackToCart);
                ImageView newAddressView = (ImageView) view.findViewById(R.id.btnNewAddress);

                // Listener
                backToCartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });

                newAddressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;

                        // A shop with GPS location enabled (value 1) adds addresses through
                        // AddressGPSLocationActivity, and any other value uses
                        // AddNewAddressActivity; either way this screen closes.
                        if (app.shopInfo.enableGpsLocation == 1) {
                            intent = new Intent(ShippingAddressListActivity.this, AddressGPSLocationActivity.class);
                        } else {
                            intent = new Intent(ShippingAddressListActivity.this, AddNewAddressActivity.class);
                        }

                        startActivity(intent);
                        finish();
                    }
                });
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Every row is selectable, so the child click listener also fires for the action row,
            // where it does nothing.
            return true;
        }

        /**
         * Holds the address row's views so a recycled row skips the lookups and the font setup.
         */
        public class AddressViewHolder {
            public TextView nameView;
            public TextView emailView;
            public TextView telephoneView;
            public TextView addressView;
            public ImageView deleteButton;
        }
    }
}
