/*
 * Places a category's locations on a Google map and opens their details from a marker's info
 * window. For shop versions from 10, onCreate resolves the category from a parcel or from
 * layout_param JSON, then calls initMap, which obtains the map asynchronously. setupMap moves the
 * camera to a default spot and calls prepareData. prepareData either fetches the category by uuid
 * first or goes straight to loadLocationList, whose result feeds addMarkers. The markers map links
 * each placed Marker to its Location2 and is read by both the info window adapter and the click
 * listener, while locations keeps the latest list for detail paging.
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

public class Location01Activity extends AbstractFragmentActivity implements GoogleMap.OnMarkerClickListener {
    /**
     * Camera centre used at zoom 13 before any location has been fetched.
     */
    private static final LatLng defaultLocation = new LatLng(13.756726, 100.523529);

    private GoogleMap map;
    private MapFragment mapFragment;
    /**
     * Created in setupLayout before initMap runs; it holds only markers placed by addMarkers, so
     * any other marker looks up null.
     */
    private HashMap<Marker, Object> markers;

    private LocationCategory category;

    private List<Location2> locations = new ArrayList<>();
    /**
     * Makes the camera fit the markers only after the first load that places any; later loads
     * leave the camera as it is.
     */
    private boolean cameraPositioned = false;

    private void loadCategory() {
        // On success the fetched category replaces the current one even if it is null, in which
        // case loadLocationList falls back to catuuid "0".
        LocationCategory.fetchCategoryByUuid(this, category.uuid, screenTag, new LocationCategory.LocationCategoryCallback() {
            @Override
            public void onResult(LocationCategory category, ApiError error) {
                if (error == null) {
                    Location01Activity.this.category = category;

                    if (Location01Activity.this.category != null) {
                        if (Location01Activity.this.category.name != null && !Location01Activity.this.category.name.equals("")) {
                            trackScreen("Location Category - " + Location01Activity.this.category.name);
                        }
                    }

                    loadLocationList();
                } else {
                    // A failure here only shows an alert; the location list is not requested.
                    showAlert(error.message);
                }
            }
        });
    }

    private void prepareData() {
        // Categories exist only from version 10; below that the list is fetched under catuuid
        // "0". The inner >= 8 check always holds here.
        if (app.shopInfo.version >= 10) {
            // A category whose name is null or empty, such as one built from layout_param, has its
            // name fetched by uuid first, and loadCategory then loads the list.
            if (category != null) {
                if (category.name == null || category.name.equals("")) {
                    if (app.shopInfo.version >= 8) {
                        loadCategory();
                        return;
                    }
                }
            } else {
                // With version >= 10 a missing category means nothing can be shown, so the
                // screen closes.
                finish();
                return;
            }
        }

        loadLocationList();
    }

    private void loadLocationList() {
        // "0" is requested when the shop version is below 10 or no category is held.
        String catuuid = "0";
        if (app.shopInfo.version >= 10) {
            if (category != null) {
                catuuid = category.uuid;
            }
        }
        Location2.fetchLocations(this, catuuid, screenTag, new Location2.LocationListCallback() {
            public void onResult(List<Location2> list, ApiError error) {
                if (error == null) {
                    // Hides the network-failed overlay bound in setupLayout.
                    hideOverlay();

                    // Replaces any earlier list, possibly with null, which addMarkers then
                    // ignores.
                    locations = list;

                    addMarkers();
                } else {
                    // The configured go-home error code shows an exit dialog; any other error
                    // offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    private void initMap() {
        // Only the first call looks up the fragment and waits for the map; once map is set, later
        // calls such as refresh go straight to prepareData. A null map in the callback still loads
        // data, but addMarkers then places nothing.
        if (map == null) {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    if (map != null) {
                        setupMap();
                    } else {
                        prepareData();
                    }
                }
            });
        } else {
            prepareData();
        }
    }

    private void setupMap() {
        map.getUiSettings().setMapToolbarEnabled(false);
        final View mapView = getFragmentManager().findFragmentById(R.id.map).getView();
        if (mapView != null && mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
        // Starts the camera at the default location before locations arrive; addMarkers later
        // moves it to fit them.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 13));

        prepareData();

        map.setInfoWindowAdapter(new MarkerInfoAdapter());
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // A marker with no recorded location opens nothing.
                Object target = markers.get(marker);
                if (target == null) {
                    return;
                }

                Intent i;
                // Single results or useDetailPaging 0 open a plain detail screen; otherwise the whole
                // list is passed for paging, starting at the tapped item.
                if (locations.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    i = new Intent(Location01Activity.this, LocationDetailActivity.class);
                    i.putExtra("location", (Location2) target);
                } else {
                    i = new Intent(Location01Activity.this, DetailPagingActivity.class);
                    i.putParcelableArrayListExtra("locations", (ArrayList)locations);
                    Location2 current = (Location2) target;
                    // Finds the tapped item by id; with ids 5, 7 and 9 and item 7 tapped,
                    // current_index is 1. When several items share an id the last match wins, and
                    // with no match the extra is left out.
                    for (int idx = 0; idx < locations.size(); idx++) {
                        Location2 location = locations.get(idx);
                        if (location.id == current.id) {
                            i.putExtra("current_index", idx);
                        }
                    }
                    // The category is passed only to the paging screen.
                    i.putExtra("category", category);
                }
                startActivity(i);
            }
        });
        map.setOnMarkerClickListener(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    private void addMarkers() {
        if (map == null) {
            return;
        }
        if (locations == null) {
            return;
        }
        // max counts every fetched location, including ones skipped below for bad coordinates.
        int max = locations.size();
        if (max <= 0) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int added = 0;
        for (int idx = 0; idx < max; idx++) {
            Location2 location = locations.get(idx);

            // Coordinates arrive as strings; a location with a non-numeric or empty value is
            // skipped and gets no marker.
            LatLng pos;
            try {
                pos = new LatLng(Double.parseDouble(location.latitude), Double.parseDouble(location.longitude));
            } catch (NumberFormatException e) {
                continue;
            }

            Marker oMarker = map.addMarker(new MarkerOptions()
                    .position(pos)
                    .title(location.name)
                    .snippet(RandomUtil.toPlainText(location.detail)));
            builder.include(pos);

            markers.put(oMarker, location);
            added++;
        }
        // With no marker placed the builder has no points, and building bounds from it would
        // throw, so the method stops here.
        if (added == 0) {
            return;
        }
        final LatLngBounds bounds = builder.build();
        if (cameraPositioned == false) {
            if (max > 0) {
                // Exactly one fetched location is zoomed to at level 10; since added is non-zero,
                // its coordinates parsed above. With more, the camera fits all placed markers with
                // 40 pixels of padding; for example, three locations with one bad latitude fit the
                // other two.
                if (max == 1) {
                    Location2 location = locations.get(0);
                    LatLng pos = new LatLng(Double.parseDouble(location.latitude), Double.parseDouble(location.longitude));

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 10.0f));
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
                }
            }
            cameraPositioned = true;
        }

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {

            }
        });
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();

        // Created here, and onCreate calls setupLayout before initMap, so the map exists before
        // any marker is added.
        markers = new HashMap<>();

        // The base class's overlayLayout points at the network-failed layout that hideOverlay
        // hides.
        overlayLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_01);

        screenTag = Location01Activity.class.getSimpleName();
        // The layout name is kept for the analytics screen name used below shop version 10.
        title = getIntent().getExtras().getString("layout_name");

        // After a splash redirect nothing is set up and no map or data is requested.
        if (splashRedirected) {
            return;
        }
        Bundle extra = getIntent().getExtras();

        setupLayout();
        // For version >= 10 the category comes either as a parcel or as a uuid (or an integer
        // id below 6) inside the layout_param JSON.
        if (app.shopInfo.version >= 10) {
            // A category passed as a parcel supplies the toolbar title directly; otherwise one is
            // built from layout_param and the layout name becomes the title.
            category = extra.getParcelable("category");

            if (category == null) {
                String title = extra.getString("layout_name");
                setToolbarTitle(title);

                String layout_param = extra.getString("layout_param");
                category = new LocationCategory();
                // On a JSON error the stack trace is printed and the category keeps only what its
                // bare constructor gave it.
                try {
                    JSONObject param = new JSONObject(layout_param);
                    if (app.shopInfo.version < 6) {
                        category.id = param.getInt("category");
                    } else {
                        category.uuid = param.getString("category");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String title = category.name;
                setToolbarTitle(title);
            }
        } else {
            String title = this.title;
            setToolbarTitle(title);
        }

        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From shop version 10 the screen is tracked by category name, and not at all while the
        // name is empty; loadCategory tracks it once the name is fetched.
        if (app.shopInfo.version >= 10) {
            if (category != null) {
                if (category.name != null && !category.name.equals("")) {
                    trackScreen("Location Category - " + category.name);
                }
            }
            return;
        }

        trackScreen("Menu - " + title);
    }

    @Override
    public void refresh(View view) {
        // initMap calls prepareData itself (at once, or once the map is ready), so one fetch runs.
        initMap();
    }

    /**
     * Uses two separately inflated copies of the same layout; because getInfoWindow never returns
     * null, the map uses it for the whole window and does not ask getInfoContents.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View contentView;

        private final View altView;

        MarkerInfoAdapter() {
            contentView = getLayoutInflater().inflate(R.layout.map_info_window, null);
            altView = getLayoutInflater().inflate(R.layout.map_info_window, null);
        }

        private void bindInfo(Marker marker, View view) {
            // A marker without a recorded location is shown as the current location, with no image
            // or snippet.
            Object target = markers.get(marker);
            if (target == null) {
                final TextView titleUi = ((TextView) view.findViewById(R.id.title));
                final TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
                final ImageView imageCover = (ImageView) view.findViewById(R.id.imgCover);

                imageCover.setVisibility(View.GONE);
                snippetUi.setVisibility(View.GONE);
                titleUi.setText(R.string.current_location);
            } else {
                String title = marker.getTitle();

                final ImageView imageCover = (ImageView) view.findViewById(R.id.imgCover);
                final TextView titleUi = ((TextView) view.findViewById(R.id.title));
                final TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
                snippetUi.setVisibility(View.VISIBLE);

                imageCover.setScaleType(ImageView.ScaleType.FIT_XY);
                // The cover image is hidden in both branches, so only the title and snippet show.
                imageCover.setVisibility(View.GONE);

                titleUi.setText(title);
                // The snippet is the plain text that addMarkers made from the location's detail.
                snippetUi.setText(marker.getSnippet());
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            bindInfo(marker, contentView);
            return contentView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            bindInfo(marker, altView);
            return altView;
        }
    }
}
