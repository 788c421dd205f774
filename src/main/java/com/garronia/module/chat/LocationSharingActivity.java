/*
 * Lets the user pick a place to send. onCreate builds a vertical layout in code, then either asks
 * for fine location permission or calls locate at once; the permission answer also leads to
 * locate. locate fills latitude, longitude and located from the newest last known fix, then fills
 * the address box by reverse geocoding on a worker thread. share returns the result, first
 * geocoding the typed text when no position exists. A subclass overrides share and reads the
 * protected fields.
 */
package com.garronia.module.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;

import java.util.List;
import java.util.Locale;

/**
 * Picks a location to share in the chat: the device's last known position and its address (which
 * the user may edit). Returns RESULT_OK with extras "address" (String), "latitude" and
 * "longitude" (double).
 */
public class LocationSharingActivity extends Activity {

    private static final int REQUEST_LOCATION = 3001;

    private TextView positionView;
    protected EditText addressInput;
    protected double latitude;
    protected double longitude;
    /**
     * True once latitude and longitude hold a real position, from a fix or from a geocoded place;
     * while false, share looks up the typed place instead of returning.
     */
    protected boolean located;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp converted to pixels; at density 2.0 this gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        positionView = new TextView(this);
        addressInput = new EditText(this);
        Button shareButton = new Button(this);
        shareButton.setText(android.R.string.ok);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        root.addView(positionView);
        root.addView(addressInput);
        root.addView(shareButton);
        setContentView(root);

        // Before API 23 permissions are granted at install time, so locate runs directly.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            locate();
        }
    }

    /** The OK button: returns the chosen place to the chat; a typed place without a position is looked up first. */
    protected void share() {
        if (!located) {
            final String place = addressInput.getText().toString().trim();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Geocoding blocks, so it runs off the UI thread; the result is applied back
                    // on it through runOnUiThread.
                    final Address found = lookUpPlace(place);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (found == null) {
                                Toast.makeText(LocationSharingActivity.this, R.string.location_place_not_found, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            latitude = found.getLatitude();
                            longitude = found.getLongitude();
                            located = true;
                            // Runs share again now that located is true, so this pass takes the
                            // return branch; an unmatched place ends in the toast instead, and
                            // located stays false.
                            share();
                        }
                    });
                }
            }).start();
            return;
        }
        Intent data = new Intent();
        // Sends whatever the box holds at tap time: the reverse-geocoded text, the user's edit, or
        // an empty string.
        data.putExtra("address", addressInput.getText().toString().trim());
        data.putExtra("latitude", latitude);
        data.putExtra("longitude", longitude);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // locate runs whatever the grant result was; without permission getLastKnownLocation
        // throws SecurityException, which locate catches, leaving no position.
        if (requestCode == REQUEST_LOCATION) {
            locate();
        }
    }

    /** Takes the newest last known position of the GPS or network provider and looks up its address. */
    @SuppressWarnings("MissingPermission")
    private void locate() {
        Location best = null;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    // Keeps the fix with the largest getTime, so a newer network fix wins over an
                    // older GPS fix.
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // Provider missing or permission refused: the user types the address.
                }
            }
        }
        if (best == null) {
            // No fix: located stays false, so share will geocode the typed address.
            positionView.setText("-");
            return;
        }
        latitude = best.getLatitude();
        longitude = best.getLongitude();
        located = true;
        positionView.setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = lookUpAddress(latitude, longitude);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fills only an empty box, so text the user typed while the lookup ran is
                        // kept.
                        if (address != null && addressInput.getText().length() == 0) {
                            addressInput.setText(address);
                        }
                    }
                });
            }
        }).start();
    }

    private Address lookUpPlace(String place) {
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocationName(place, 1);
            // Asks for at most one match; returns null when there is no match or any exception,
            // including the IOException thrown when the lookup fails.
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    private String lookUpAddress(double lat, double lng) {
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(lat, lng, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // getMaxAddressLineIndex is the last index, hence <=. For example, lines "1 Main St"
            // and "Springfield" give "1 Main St, Springfield". An index of -1 skips the loop and
            // returns "", not null.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) text.append(", ");
                text.append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
