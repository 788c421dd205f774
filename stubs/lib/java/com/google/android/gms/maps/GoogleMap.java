// Stand-in for Google Maps' GoogleMap (play-services-maps), not the real library: keeps markers and the camera in memory and lists them in a plain view; tapping a marker row acts as a marker tap, tapping the info window as an info-window tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no tiles: the map is a scrolling column of a camera caption, one tappable row per marker
 * and the open info window, all kept in memory.
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final ScrollView view;
    private final TextView cameraText;
    private final LinearLayout markerRows;
    private final FrameLayout infoHolder;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    /** Made by MapFragment / SupportMapFragment, which show {@link #getView()}. */
    GoogleMap(Context context) {
        this.context = context;
        view = new ScrollView(context);
        view.setBackgroundColor(0xFFE5E3DF);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        cameraText = new TextView(context);
        cameraText.setTextColor(Color.DKGRAY);
        column.addView(cameraText);
        markerRows = new LinearLayout(context);
        markerRows.setOrientation(LinearLayout.VERTICAL);
        column.addView(markerRows);
        infoHolder = new FrameLayout(context);
        column.addView(infoHolder);
        view.addView(column);
        showCamera();
    }

    View getView() {
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            cameraPosition = new CameraPosition(b.getCenter(), zoomToFit(b, update.padding), 0f, 0f);
        } else {
            cameraPosition = new CameraPosition(update.target, update.zoom, 0f, 0f);
        }
        showCamera();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /** No animation here: the camera is where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);
        TextView row = new TextView(context);
        row.setText("\u25CF " + (marker.getTitle() == null ? "" : marker.getTitle()));
        row.setTextColor(0xFFCC3333);
        row.setPadding(8, 8, 8, 8);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapMarker(marker);
            }
        });
        markerRows.addView(row);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** A tap on a marker: the listener first; unless it consumes the tap, centre on it and open its info window. */
    private void tapMarker(final Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        View info = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (info == null && infoWindowAdapter != null) {
            info = infoWindowAdapter.getInfoContents(marker);
        }
        if (info == null) {
            TextView text = new TextView(context);
            text.setText(marker.getTitle() + (marker.getSnippet() == null ? "" : "\n" + marker.getSnippet()));
            text.setBackgroundColor(Color.WHITE);
            info = text;
        }
        if (info.getParent() instanceof ViewGroup) {
            ((ViewGroup) info.getParent()).removeView(info);
        }
        infoHolder.removeAllViews();
        // The adapter's view is added live, so clicks on views inside it work; the real map draws
        // the info window as an image, so they do not.
        infoHolder.addView(info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
    }

    private void showCamera() {
        LatLng t = cameraPosition.target;
        cameraText.setText(String.format(java.util.Locale.US, "Map %.5f, %.5f zoom %.1f",
                t.latitude, t.longitude, cameraPosition.zoom));
    }

    /** The highest zoom at which the bounds fit the view (256 px tiles, Mercator), as the real map computes it. */
    private float zoomToFit(LatLngBounds b, int padding) {
        // Before layout this falls back to the screen size; the real newLatLngBounds(bounds,
        // padding) throws IllegalStateException when the map has not been laid out yet.
        int width = view.getWidth() > 0 ? view.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        width = Math.max(1, width - 2 * padding);
        height = Math.max(1, height - 2 * padding);
        double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
        double zoom = 21;
        if (lngFraction > 0) {
            zoom = Math.min(zoom, log2(width / 256.0 / lngFraction));
        }
        if (latFraction > 0) {
            zoom = Math.min(zoom, log2(height / 256.0 / latFraction));
        }
        // The zoom is clamped to a fixed 2 to 21 here; the real map's limits depend on map type
        // and location.
        return (float) Math.max(2, Math.min(21, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
