package com.garronia.module.product_feed;

import android.content.Intent;

import com.garronia.module.chat.LocationSharingActivity;

/**
 * Starts a new shipping address from the device's position: shows the last known position and its
 * address (which the user may edit), as LocationSharingActivity does, then opens AddNewAddressActivity
 * with String extras "address", "latitude" and "longitude".
 */
public class AddressGPSLocationActivity extends LocationSharingActivity {

    @Override
    protected void share() {
        Intent intent = new Intent(AddressGPSLocationActivity.this, AddNewAddressActivity.class);
        intent.putExtra("address", addressInput.getText().toString().trim());
        intent.putExtra("latitude", located ? String.valueOf(latitude) : "");
        intent.putExtra("longitude", located ? String.valueOf(longitude) : "");
        startActivity(intent);
        finish();
    }
}
