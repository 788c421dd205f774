/*
 * Shows the locations of one category as markers on a Google map, and opens a location's detail
 * screen when its info window is tapped. onCreate resolves the category from the intent extras,
 * then initMap waits for the map. Once the map is ready, setupMap configures it and calls
 * ensureCategory, which either fetches the missing category name first or goes straight to
 * loadLocations. A successful location fetch stores the list, and addMarkers places one marker per
 * parsable location, recording each marker's location in markerLocations so the info window
 * adapter and the tap handler can look it up. Behaviour branches on app.shopInfo.version, and
 * category handling applies only from version 10.
 */
package com.garronia.module.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garronia.app.R;
import com.garronia.model.ApiError;
import com.garronia.model.Location2;
import com.garronia.model.LocationCategory;
import com.garronia.module.location.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Location02Activity extends AbstractFragmentActivity implements
        GoogleMap.OnMarkerClickListener {

    /**
     * Stays null until the map fragment's async callback delivers the map; initMap uses that null
     * to decide between waiting for the map and loading data straight away.
     */
    private GoogleMap map;
    private MapFragment mapFragment;
    /**
     * Replaced wholesale by each successful fetch; the info window tap handler reads it to choose
     * between the single detail screen and the paging screen.
     */
    private List<Location2> locations;
    /**
     * Keys are the markers that addMarkers created; a marker with no entry here is shown as the
     * current location in the info window and ignores taps.
     */
    private HashMap<Marker, Object> markerLocations;
    /**
     * From version 10 this is the filter for the location request; it may hold only a uuid until
     * loadCategory fills in the name.
     */
    private LocationCategory category;

    /**
     * Set after the first camera fit so that later marker loads, such as after refresh, do not
     * move the camera away from where the user panned.
     */
    private boolean cameraFitted = false;

    private static final LatLng defaultCenter = new LatLng(13.756726, 100.523529);

    private void loadCategory() {
        // Fetches the full category by uuid; on success the result replaces the stub built in
        // onCreate, and the locations are loaded next.
        LocationCategory.fetchCategoryByUuid(this, category.uuid, screenTag, new LocationCategory.LocationCategoryCallback() {
            @Override
            public void onResult(LocationCategory aCategory, ApiError error) {
                if (error == null) {
                    category = aCategory;
                    // Screen tracking happens here as well as in onResume because onResume can run
                    // before the name has arrived.
                    if (category != null           // Is it a valid category?
                            && category.name != null    // Name has null?
                            && !category.name.equals("")) { // Name has value?
                        trackScreen("Location Category - " + category.name);
                    }
                    loadLocations();    // Not sure it is a valid category or not. So still continue
                } else {
                    // On failure no locations are requested, so the map stays without markers
                    // until refresh.
                    showAlert(error.message);
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        // Must exist before any marker is added, since addMarkers and the info window code both
        // read it.
        markerLocations = new HashMap<>();
        overlayLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
    }

    private void ensureCategory() {
        // Below version 10 categories are ignored and all locations are loaded with the "0"
        // filter.
        if (app.shopInfo.version >= 10) {
            // There is a category id, but category name is null, So go and fetch
            if (category != null
                    && (category.name == null || category.name.equals(""))
                    && app.shopInfo.version >= 8) { // Need to run the request only in layout 8 or above
                // A category with a uuid but no name, as built from layout_param in onCreate, gets
                // its name fetched before the locations.
                loadCategory();
            } else {
                if (category == null) {
                    // From version 10 there is nothing to filter by without a category, so the
                    // screen closes.
                    finish();   // No category available. So finish() this activity. Nothing we can do
                } else {
                    // Category is available, and category name as well. So no need to
                    // perform more validation. Just load directly
                    loadLocations();
                }
            }
        } else {
            loadLocations();
        }
    }

    private void loadLocations() {
        // The filter is the category uuid only from version 10 with a category present; otherwise
        // "0" is sent, so version 9, for example, always sends "0".
        Location2.fetchLocations(this, app.shopInfo.version >= 10 && category != null ? category.uuid : "0", screenTag, new Location2.LocationListCallback() {
            @Override
            public void onResult(List<Location2> aLocations, ApiError error) {
                if (error == null) {
                    // Removes the network failure overlay that a previous failed attempt may have
                    // shown.
                    hideOverlay();
                    // No error. Simply update our locations
                    locations = aLocations;
                    addMarkers();
                } else {
                    // The error code the app treats as "go home" gets an exit dialog; any other
                    // error offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)){
                        showExitDialog(error.message);
                    }
                    else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });

    }

    private void initMap() {
        if (map == null) {
            // The map arrives asynchronously, so data loading is deferred until the callback and
            // the markers have a map to go on.
            mapFragment = ((MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map));
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap gMap) {
                            map = gMap;
                            if (map != null) {
                                setupMap();
                            } else {
                                // Even without a map, the data is still requested.
                                ensureCategory();
                            }
                        }
                    }
            );
        } else {
            // The map already exists, as on refresh, so only the data is reloaded.
            ensureCategory();
        }
    }

    private void setupMap() {
        // Hides the toolbar the map shows for a selected marker.
        map.getUiSettings().setMapToolbarEnabled(false);

        // ==========================================================================
        // First perform a global layout callback, if map fragment is initialized
        // ==========================================================================
        final View mapView = getFragmentManager().findFragmentById(R.id.map)
                .getView();
        if (mapView != null) {
            if (mapView.getViewTreeObserver().isAlive()) {
                // The listener runs on the next layout pass and unregisters itself straight away,
                // using the older method name below Android 4.1.
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            // We use the new method when supported
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                // Older than Android 4.1
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    mapView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                } else {
                                    mapView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
            }
        }
        // =======================
        // Load layout data first
        // =======================
        ensureCategory();

        // Try to focus on Bangkok
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, 13));
        // Add custom info view adapter
        map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        // Tapping an info window opens details for the location behind its marker.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Object marked = markerLocations.get(marker);
                // Markers without a location entry do nothing.
                if (marked == null) return;
                Intent intent;
                // A single location, or paging turned off by the shop, opens the plain detail
                // screen for just that location; otherwise the whole list goes to the paging
                // screen.
                if (locations.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    intent = new Intent(Location02Activity.this, LocationDetailActivity.class);
                    intent.putExtra("location", (Location2) marked);
                } else {
                    intent = new Intent(Location02Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("locations", (ArrayList) locations);
                    Location2 loc = (Location2) marked;
                    // Finds the tapped location's position by id; if several share the id the last
                    // one wins, and if none matches no index extra is sent.
                    for (int i = 0; i < locations.size(); i++) {
                        Location2 e = locations.get(i);
                        if (e.id == loc.id) {
                            intent.putExtra("current_index", i);
                        }
                    }
                    // The category is passed along with the list to the paging screen.
                    intent.putExtra("category", category);
                }

                startActivity(intent);
            }
        });
        // Marker click listener
        map.setOnMarkerClickListener(this);
    }

    /**
     * Places one marker per location with valid coordinates and fits the camera to them the first
     * time.
     */
    private void addMarkers() {
        // An empty list leaves the map unchanged.
        int count = locations.size();
        // Return right away, no need to do any more action here
        if (count <= 0) return;

        // ===================================
        // Add our Markers to the map
        // ===================================
        Location2 iLocation;
        Marker marker;

        // ==================================================================
        // LatLngBounds builder will hold the bounds for our map markers.
        // ==================================================================
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        int added = 0;


        for (int i = 0; i < count; i++) {
            iLocation = locations.get(i);
            LatLng latLng;
            try {
                // Coordinates arrive as text; a location whose latitude or longitude does not
                // parse as a number gets no marker and is left out of the bounds.
                latLng = new LatLng(Double.parseDouble(iLocation.latitude), Double.parseDouble(iLocation.longitude));
            } catch (NumberFormatException e) {
                continue;
            }

            // The title is the location name and the snippet is the detail after
            // RandomUtil.toPlainText; the info window adapter reads both back from the marker.
            marker = map.addMarker(new MarkerOptions().position(latLng).title(iLocation.name)
                            .snippet(RandomUtil.toPlainText(iLocation.detail))
            );

            boundsBuilder.include(latLng);

            // ===============================================================
            // Remember markers along with their objects
            // ===============================================================
            markerLocations.put(marker, iLocation);
            // Counts the markers actually placed; for example, 5 locations with 2 unparsable
            // coordinates give added 3.
            added++;
        }
        // LatLngBounds.Builder.build throws when nothing was included, so the method stops if
        // every location was skipped.
        if (added == 0) return;
        // ============================================================
        // Create a LatLngBounds that includes the markers we just set
        // ============================================================
        LatLngBounds bounds = boundsBuilder.build();

        // ========================================================
        // Move the map to focus to our markers, only the first time
        // ========================================================
        if (!cameraFitted) {
            // Animates to the smallest bounds holding all markers, with 40 pixels of padding.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
            cameraFitted = true;
        }

        // ==========================================================
        // Camera change listener
        // ==========================================================
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Nothing to do on camera change
            }
        });
    }

    // ====================================
    // Implement InfoWindowAdapter
    // ====================================
    class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Both views are inflated from the same layout once and reused for every marker, so
         * fillInfoWindow must set each field it touches on every call.
         */
        private final View markerInfoView;
        private final View altInfoView;    // Alternative view

        MarkerInfoWindowAdapter() {
            markerInfoView = getLayoutInflater().inflate(
                    R.layout.map_info_window, null);
            altInfoView = getLayoutInflater().inflate(
                    R.layout.map_info_window, null);
        }

        /**
         * Fills the shared view from the marker; the title and snippet come from the marker
         * itself, and the Location2 entry only decides the branch.
         */
        private void fillInfoWindow(Marker marker, View view) {
            Object object = markerLocations.get(marker);
            // No entry means addMarkers did not create the marker, so it is labelled as the
            // current location with image and snippet hidden.
            if (object == null) {
                TextView title = (TextView) view.findViewById(R.id.title);
                TextView snippet = (TextView) view.findViewById(R.id.snippet);
                ImageView img = (ImageView) view.findViewById(R.id.imgCover);
                img.setVisibility(View.GONE);
                snippet.setVisibility(View.GONE);
                title.setText(R.string.current_location);
            } else {
                String _title = marker.getTitle();
                ImageView img = (ImageView) view.findViewById(R.id.imgCover);
                TextView title = (TextView) view.findViewById(R.id.title);
                TextView snippet = (TextView) view.findViewById(R.id.snippet);
                // Re-shows the snippet, which a current-location marker may have hidden on the
                // same reused view.
                snippet.setVisibility(View.VISIBLE);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                // The cover image stays hidden for location markers as well.
                img.setVisibility(View.GONE);

                title.setText(_title);
                snippet.setText(marker.getSnippet());
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            fillInfoWindow(marker, markerInfoView);
            return markerInfoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoWindow(marker, altInfoView);
            return altInfoView;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behaviour, which shows the info window
        // and moves the camera to the marker.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_02);
        screenTag = Location02Activity.class.getSimpleName();
        // The title is read before the splash check, so the intent must carry extras.
        title = getIntent().getExtras().getString("layout_name");

        // After a redirect to the splash screen, nothing else is set up.
        if (splashRedirected) return;

        Bundle extras = getIntent().getExtras();

        setupLayout();
        if (app.shopInfo.version >= 10){
            // From version 10 a full category object may come in the extras, and its name then
            // titles the toolbar directly.
            category = extras.getParcelable("category");
            if (category == null) {
                setToolbarTitle(extras.getString("layout_name"));
                // Without one, a stub category is built from the JSON in layout_param using its
                // "category" key; for example, {"category":"abc"} gives uuid "abc" and a null
                // name, which makes ensureCategory fetch the category.
                String layoutParam = extras.getString("layout_param");
                category = new LocationCategory();
                try {
                    JSONObject p = new JSONObject(layoutParam);
                    if (app.shopInfo.version < 6)
                        category.id = p.getInt("category");
                    else
                        category.uuid = p.getString("category");
                } catch (JSONException ex) {
                    // A parse failure leaves the stub with no id or uuid, and loading continues
                    // with it.
                    ex.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }
        }
        else {
            setToolbarTitle(title);
        }

        // Starts the map; data loading follows from there.
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From version 10 the screen is tracked by category name when the name is known; otherwise
        // it is tracked by the layout title.
        if (app.shopInfo.version >= 10){
            if (category != null              // Is it a valid category?
                    && category.name != null    // Name has null?
                    && !category.name.equals("")) { // Name has value?
                trackScreen("Location Category - " + category.name);
            }
        }
        else {
            trackScreen("Menu - " + title);
        }
    }

    @Override
    public void refresh(View v) {
        // initMap calls ensureCategory itself (at once, or once the map is ready), so one fetch runs.
        initMap();
    }
}
