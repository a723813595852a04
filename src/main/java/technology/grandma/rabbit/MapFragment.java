/*
 * Shows an offline mapsforge map with polylines, marker overlays, clustered markers and the device
 * location. Items passed to addClusterItems, addOverlay and addPolyline are kept in lists and put
 * on the map only while mapReady is true. onStart rebuilds the map and posts mapReadyTask, which
 * sets mapReady, attaches the stored items and applies center and zoom. onStop tears the map down
 * and empties the overlay and polyline lists. Shared state sits under lock, with each list's own
 * monitor taken inside it. Location fixes arrive through onLocationChanged and drive two
 * LocationLayers, the locate and lock buttons and a 20 s lost-signal timer.
 */
package technology.grandma.rabbit;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

import technology.grandma.margriver.R;

/**
 * Registers itself as the listener for LocationFragment's fixes and acts as the render theme's
 * style-menu callback.
 */
public class MapFragment extends LocationFragment implements LocationFragment.LocationListener, XmlRenderThemeMenuCallback {
    /**
     * Posted to mapView at the end of onStart; onStop removes it if it has not yet run.
     */
    private Runnable mapReadyTask;
    /**
     * Also serves as the on/off state of the location display: every check compares it with the
     * off or on icon.
     */
    private int locateIconRes;
    /**
     * Kept in a field so onStart can restore the lock icon when the fragment comes back.
     */
    private int lockIconRes;
    private MapView mapView = null;
    private TileCache tileCache = null;
    /**
     * Guards mapReady, clusterLayer, center and zoom; code that also locks one of the lists takes
     * this monitor first and the list second.
     */
    private final Object lock = new Object();
    private IMapViewPosition mapViewModel;
    private BoundingBox visibleArea;
    private ImageButton lockButton;
    private ImageButton locateButton;
    private final Handler handler = new Handler();
    private final Runnable lostSignalTask = () -> onSignalLost();
    private ModelChangeListener modelListener;
    private boolean autoCenter = true;
    private byte mapZoom;
    /**
     * (0,0) means no center has been chosen yet; onStart then uses the map file's start position.
     */
    private volatile LatLong mapCenter;
    private volatile boolean mapReady = false;
    /**
     * Hold items whether or not the map is ready, so mapReadyTask can attach them once the map is
     * built.
     */
    private final List<Polyline> polylines = Collections.synchronizedList(new ArrayList<>());
    private final List<MapMarker> overlayItems = Collections.synchronizedList(new ArrayList<>());
    private final List<Marker> overlays = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created when the map becomes ready, or lazily in addClusterItems after clearClusterItems has
     * destroyed it.
     */
    private ClusterManager<MapMarker> clusterLayer = null;
    private byte maxClusterZoom;
    private Context appContext;
    private LocationLayer bearingMarkerLayer;
    private LocationLayer directionMarkerLayer;
    /**
     * Whether a fix has been shown since the locate button was turned on; the first in-map fix
     * centres the map and reveals the lock button.
     */
    private boolean locationShown;
    private boolean locked = false;
    /**
     * Last fix that carried a trusted GPS bearing; computeBearing reuses its bearing for nearby,
     * recent fixes.
     */
    private Location lastBearingLocation = null;
    /**
     * Uptime in ms when a fix was first shown after turning the locate button on.
     */
    private long lastFixTime;
    private boolean layersAdded = false;
    /**
     * Layer count just before the two location layers were added, so a correct list has exactly
     * two more.
     */
    private int layerCountBefore;
    View rootView;

    private void addLayers() {
        // Both location layers are appended after all other layers; with 5 layers already present,
        // 5 is stored and the list grows to 7.
        layerCountBefore = mapView.getLayerManager().getLayers().size();
        mapView.getLayerManager().getLayers().add(bearingMarkerLayer);
        mapView.getLayerManager().getLayers().add(directionMarkerLayer);
    }

    private void resetLocateButton() {
        // Turns the location display fully off: both location layers are hidden, the locate icon
        // goes off, and the lock button is hidden and unlocked.
        disableOverlays();
        locateIconRes = R.drawable.ic_locate_button_off_40dp;
        locateButton.setImageResource(R.drawable.ic_locate_button_off_40dp);
        locationShown = false;
        lockButton.setVisibility(View.INVISIBLE);
        locked = false;
        lockIconRes = R.drawable.ic_unlocked_centre_button_40dp;
        lockButton.setImageResource(R.drawable.ic_unlocked_centre_button_40dp);
    }

    private Float computeBearing(Location location) {
        // if the gpspos has a bearing set by gps, we use it
        if (location.hasBearing() && location.getAccuracy() < 15 && location.getSpeed() > 1) {
            lastBearingLocation = location;
            return location.getBearing();
        }
        // otherwise the last bearing is reused while the last location with a bearing
        // is still recent (30 second threshold) and close by (10 meter threshold)
        else if (lastBearingLocation != null) {
            // distanceTo gives metres and getTime milliseconds: a fix 6 m and 12 s from the stored
            // one reuses its bearing, one 40 s later gets null.
            double distance = location.distanceTo(lastBearingLocation);
            long time = location.getTime() - lastBearingLocation.getTime();
            if (distance <= 10
                    && time <= 30 * 1000
            )
                return lastBearingLocation.getBearing();
        }
        return null;
    }

    private static byte readMaxClusterZoom(Context context) {
        Properties config = new Properties();
        // Reads map_max_clustering_zoom from assets/config.properties; a missing file or key gives
        // 19, and a value that is not an integer from -128 to 127 makes Byte.parseByte throw.
        try (InputStream in = context.getAssets().open("config.properties")) {
            config.load(in);
        } catch (IOException e) {
            return 19;
        }
        return Byte.parseByte(config.getProperty("map_max_clustering_zoom", "19"));
    }

    private BoundingBox computeBoundingBox() {
        // Callers hold the polylines monitor while this iterator runs, as iterating a synchronized
        // list requires, and call it only with at least one polyline.
        Iterator<Polyline> iterator = this.polylines.iterator();
        double minLat = 90;
        double markerMinLat = -90;
        double maxLat = -90;
        double minLon = 180;
        double maxLon = -180;

        while (iterator.hasNext()) {
            // Per-polyline extent, merged below into the union of all polylines; e.g. latitudes
            // 10..12 and 11..15 give a box from 10 to 15.
            markerMinLat = 90;
            double markerMaxLat = -90;
            double markerMinLon = 180;
            double markerMaxLon = -180;

            for (LatLong point : iterator.next().getLatLongs()) {
                if (point.latitude < markerMinLat)
                    markerMinLat = point.latitude;
                if (point.latitude > markerMaxLat)
                    markerMaxLat = point.latitude;
                if (point.longitude < markerMinLon)
                    markerMinLon = point.longitude;
                if (point.longitude > markerMaxLon)
                    markerMaxLon = point.longitude;
            }
            if (markerMinLat < minLat)
                minLat = markerMinLat;
            if (markerMaxLat > maxLat)
                maxLat = markerMaxLat;
            if (markerMinLon < minLon)
                minLon = markerMinLon;
            if (markerMaxLon > maxLon)
                maxLon = markerMaxLon;
        }

        // no marker has been added
        if (markerMinLat == -90) {
            return null;
        }
        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }

    private XmlRenderTheme createRenderTheme() {
        // Passes this fragment as the style-menu callback, so the theme asks getCategories.
        return new AssetsRenderTheme(requireActivity().getAssets(), "", "renderthemes/myRenderTheme.xml", this);
    }

    private void disableOverlays() {
        // Does nothing until updateLocationLayers has added the layers in this map session.
        if (layersAdded) {
            bearingMarkerLayer.disable();
            directionMarkerLayer.disable();
        }
    }

    /**
     * Runs from lostSignalTask when 20 s pass with no fix while the location display is on.
     */
    private void onSignalLost() {
        resetLocateButton();
        showToast(R.string.no_signal, Toast.LENGTH_LONG);
    }

    /**
     * On first use addLayers runs. Later it runs again, after both layers have gone through Layers.remove,
     * whenever the layer count differs from the recorded one.
     */
    private void updateLocationLayers(Location location, Float bearing) {
        if (!layersAdded) {
            addLayers();
            layersAdded = true;
        } else {
            // Another layer added or removed since addLayers changes the count; e.g. 5 recorded
            // and 8 now present is not 5, so both layers are moved back to the end and 6 is
            // recorded.
            if (layerCountBefore != mapView.getLayerManager().getLayers().size() - 2) {
                mapView.getLayerManager().getLayers().remove(bearingMarkerLayer);
                mapView.getLayerManager().getLayers().remove(directionMarkerLayer);
                addLayers();
            }
        }
        // only one of the two layers is shown: the bearing marker when a bearing
        // is known, the plain marker otherwise
        if (bearing != null) {
            directionMarkerLayer.disable();
            bearingMarkerLayer.update(location, bearing);
        } else {
            bearingMarkerLayer.disable();
            directionMarkerLayer.update(location, null);
        }

    }

    private void showToast(int message, int length) {
        // "getActivity()" may return null
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toast toast = Toast.makeText(activity, message, length);
            // set the vertical location of the popup
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Puts the toast three quarters of the way down the screen; on a 1920 px tall display
            // the top offset is 1440 px.
            int proportion = (int) (metrics.heightPixels * 0.75);
            toast.setGravity(Gravity.TOP, 0, proportion);
            toast.show();
        }
    }

    /**
     * Observer on the map position model; it records the current zoom in mapZoom so mapReadyTask
     * can restore it, and calls MapHelper.keepCenterInBounds under lock.
     */
    private class ModelChangeListener implements Observer {

        @Override
        public void onChange() {
            synchronized (lock) {
                mapZoom = mapViewModel.getZoomLevel();
                // update visibility in case the map was moved
                MapHelper.keepCenterInBounds(visibleArea, mapViewModel, mapView);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From here on LocationFragment delivers fixes to onLocationChanged.
        setListener(this);

        // The sentinel center tells the first onStart to use the map's start position and fit its
        // width.
        mapCenter = new LatLong(0, 0);
        locateIconRes = R.drawable.ic_locate_button_off_40dp;
        lockIconRes = R.drawable.ic_unlocked_centre_button_40dp;

        setHasOptionsMenu(true);
        // The retained instance keeps center, zoom, button states and the stored items across
        // configuration changes, so onStart can restore them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Throws unless the fragment is attached to an activity; the action bar check below
        // likewise throws when the activity has none.
        Objects.requireNonNull(activity);

        appContext = activity.getApplicationContext();
        maxClusterZoom = readMaxClusterZoom(activity);

        rootView = layoutInflater.inflate(R.layout.fragment_map, container, false);
        ActionBar actionBar = activity.getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        return rootView;
    }

    void addClusterItems(ArrayList<MapMarker> items) {
        // With no activity the items are dropped entirely and not even stored.
        if (getActivity() != null) {
            boolean added = false;
            synchronized (this.lock) {
                // When the map is ready the items go to the cluster manager now, skipping any that
                // canAdd rejects; in any case they are stored so mapReadyTask adds them again
                // after a restart.
                if (this.mapReady) {
                    if (this.clusterLayer == null)
                        this.clusterLayer = new ClusterManager<>(getActivity().getApplicationContext(),
                                mapView, maxClusterZoom, false);
                    for (MapMarker item : items) {
                        if (!this.clusterLayer.canAdd(item))
                            continue;
                        this.clusterLayer.addItem(item);
                    }
                    added = true;
                }
                synchronized (this.overlayItems) {
                    this.overlayItems.addAll(items);
                }
            }
            // redraw runs only when items reached the cluster manager, after both monitors are
            // released.
            if (added)
                this.clusterLayer.redraw();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow shown by onCreateView closes the whole activity.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void addOverlay(Marker overlay) {
        synchronized (this.lock) {
            synchronized (this.overlays) {
                // Before the map is ready the overlay is only stored; mapReadyTask adds it later.
                if (this.mapReady)
                    mapView.getLayerManager().getLayers().add(overlay);
                this.overlays.add(overlay);
            }
        }
    }

    void addPolyline(Polyline marker) {
        synchronized (this.lock) {
            synchronized (this.polylines) {
                this.polylines.add(marker);
                if (this.mapReady) {
                    mapView.getLayerManager().getLayers().add(marker);
                    // When autoCenter is on, the view is fitted to all polylines so far, not just
                    // the new one.
                    this.mapViewModel.setMapLimit(this.visibleArea);
                    if (this.autoCenter)
                        fitBounds(computeBoundingBox());
                    MapHelper.keepCenterInBounds(this.visibleArea, this.mapViewModel, mapView);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // remember map center to restore it later
        this.mapCenter = mapView.getModel().mapViewPosition.getCenter();
        this.autoCenter = false;
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // The map_sleep preference keeps the screen on while the map is visible.
        if (preferences.getBoolean("map_sleep", false))
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The map view is inflated anew on every start because onStop destroys it and removes it
        // from the container.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout mapViewLayout = (RelativeLayout) rootView.findViewById(R.id.container_mapView);

        View view = inflater.inflate(R.layout.map, mapViewLayout, false);
        mapViewLayout.addView(view);
        this.mapView = (MapView) view.findViewById(R.id.mapView);

        this.mapView.setClickable(true);
        this.mapView.getFpsCounter().setVisible(false);
        this.mapView.getMapScaleBar().setVisible(true);
        this.mapView.getMapZoomControls().setAutoHide(true);

        // A fresh tile cache named mapcache is built per start; onStop destroys it.
        this.tileCache = AndroidUtil.createTileCache(appContext, "mapcache", this.mapView.getModel().displayModel.getTileSize(), 1, this.mapView.getModel().frameBufferModel.getOverdrawFactor(), true);

        Layers layers = this.mapView.getLayerManager().getLayers();
        MapFile mapFile = MapHelper.loadMapFile(appContext);
        TileRendererLayer tileRenderer = AndroidUtil.createTileRendererLayer(this.tileCache,
                this.mapView.getModel().mapViewPosition, mapFile, createRenderTheme(), false, true, false);
        layers.add(tileRenderer);

        // The whole extent of the map file is the area fixes must fall in and the limit for
        // panning.
        this.visibleArea = tileRenderer.getMapDataStore().boundingBox();

        this.mapViewModel = this.mapView.getModel().mapViewPosition;

        // Only on the first start, or when (0,0) itself was saved as the center, does the map open
        // at the file's start position with autoCenter on.
        if (this.mapCenter.equals(new LatLong(0, 0))) {
            this.mapCenter = tileRenderer.getMapDataStore().startPosition();
            this.mapZoom = MapHelper.zoomLevelForWidth(requireActivity(), this.mapView, this.visibleArea);
            this.autoCenter = true;
        }

        this.mapViewModel.setMapLimit(this.visibleArea);
        this.mapViewModel.setZoomLevelMin(MapHelper.zoomLevelForMinSide(requireActivity(), this.mapView, this.visibleArea));
        // Zoom runs from the level MapHelper derives from the map's shorter side up to 21.
        this.mapViewModel.setZoomLevelMax((byte) 21);

        Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(MapHelper.getDrawable(requireActivity().getApplicationContext().getResources(), R.drawable.ic_map_current_position));
        Bitmap bearingMarkerBitmap = AndroidGraphicFactory.convertToBitmap(MapHelper.getDrawable(requireActivity().getApplicationContext().getResources(), R.drawable.ic_map_current_position_bearing));



        // One layer for fixes without a bearing and one for fixes with one; updateLocationLayers
        // shows only one at a time.
        this.directionMarkerLayer = new LocationLayer(markerBitmap);
        this.bearingMarkerLayer = new LocationLayer(bearingMarkerBitmap);

        // The new layers are not in the newly built layer list yet, so the next location update
        // adds them.
        this.layersAdded = false;

        mapReadyTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Set first, so addClusterItems, addOverlay and addPolyline attach new items
                    // directly from here on.
                    mapReady = true;
                    // Any earlier cluster manager was destroyed in onStop, so stored items are fed
                    // into a new one.
                    clusterLayer = new ClusterManager<>(requireActivity().getApplicationContext(),
                            mapView, maxClusterZoom, false);
                    synchronized (overlayItems) {
                        for (MapMarker item : overlayItems) {
                            if (!clusterLayer.canAdd(item))
                                continue;
                            clusterLayer.addItem(item);
                        }
                    }
                    synchronized (polylines) {
                        for (Polyline marker : polylines)
                            mapView.getLayerManager().getLayers().add(marker);

                        // With autoCenter and polylines, the view fits them; otherwise the saved
                        // zoom and center return, and setCenter re-enters lock, which the thread
                        // already holds.
                        if (autoCenter && !polylines.isEmpty())
                            fitBounds(computeBoundingBox());
                        else {
                            mapViewModel.setZoomLevel(mapZoom);
                            setCenter(mapCenter);
                        }
                    }
                    synchronized (overlays) {
                        for (Marker overlay : overlays)
                            mapView.getLayerManager().getLayers().add(overlay);
                    }
                    MapHelper.keepCenterInBounds(visibleArea, mapViewModel, mapView);
                    // The observer is registered last, so the center and zoom set above are not
                    // written back into mapZoom.
                    modelListener = new ModelChangeListener();
                    mapViewModel.addObserver(modelListener);
                }
            }
        };
        mapView.post(mapReadyTask);

        this.lockButton = (ImageButton) rootView.findViewById(R.id.map_button_row_lock_button);

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While locked, every in-map fix recentres the map on the device.
                if (!locked) {
                    locked = true;
                    lockIconRes = R.drawable.ic_locked_centre_button_40dp;
                    showToast(technology.grandma.margriver.R.string.map_lock_btn_desc, Toast.LENGTH_SHORT);
                } else {
                    locked = false;
                    lockIconRes = R.drawable.ic_unlocked_centre_button_40dp;
                    showToast(technology.grandma.margriver.R.string.map_unlock_btn_desc, Toast.LENGTH_SHORT);

                }
                lockButton.setImageResource(lockIconRes);
            }
        });

        this.locateButton = (ImageButton) rootView.findViewById(R.id.map_button_row_locate_button);
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locateIconRes == R.drawable.ic_locate_button_off_40dp) {
                    // Either fine or coarse location permission is enough; with neither, a dialog
                    // is shown and the display stays off.
                    if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(requireActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // without location permission, show a dialog that tells the user

                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setMessage(R.string.no_location_permission_message).setTitle(R.string.no_location_permission_title);
                        builder.setNegativeButton(technology.grandma.margriver.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //dialog cancelled
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                        return;
                    }
                    // lastLocation is kept by LocationFragment; a known in-map fix is drawn at
                    // once, while one outside the map keeps the display off.
                    if (lastLocation != null) {

                        final LatLong point = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
                        if (visibleArea.contains(point)) {
                            updateLocationLayers(lastLocation, computeBearing(lastLocation));

                        } else {
                            showToast(R.string.outside_map, Toast.LENGTH_LONG);
                            return;
                        }
                    } else
                        showToast(R.string.waiting_for_signal, Toast.LENGTH_LONG);

                    // Reset so the next in-map fix centres the map and shows the lock button.
                    locationShown = false;

                    locateIconRes = R.drawable.ic_locate_button_on_40dp;
                    locateButton.setImageResource(R.drawable.ic_locate_button_on_40dp);
                    // If no fix arrives within 20 s, onSignalLost turns the display off again.
                    handler.postDelayed(lostSignalTask, 20000L);
                } else {
                    // Turning the display off cancels the pending timer before resetting the
                    // buttons.
                    handler.removeCallbacks(lostSignalTask);
                    resetLocateButton();
                }
            }
        });
        locateButton.setImageResource(locateIconRes);
        // After a restart with the display still on, the lock button comes back and the timer
        // starts again, since onStop cancelled it.
        if (locateIconRes == R.drawable.ic_locate_button_on_40dp) {

            lockButton.setImageResource(lockIconRes);
            lockButton.setVisibility(View.VISIBLE);
            handler.postDelayed(lostSignalTask, 20000L);
        }
    }

    @Override
    public void onStop() {
        synchronized (this.lock) {
            // Cleared first, so add and clear calls from other threads stop touching the map view
            // torn down below.
            this.mapReady = false;
        }
        if (this.modelListener != null) {
            this.mapViewModel.removeObserver(this.modelListener);
            this.modelListener = null;
        }
        synchronized (lock) {
            if (this.clusterLayer != null) {
                this.clusterLayer.destroy();
                this.clusterLayer = null;
            }
        }
        if (mapView != null) {
            // A mapReadyTask that has not run yet is dropped, so it cannot act on a destroyed
            // view.
            this.mapView.removeCallbacks(mapReadyTask);
            mapReadyTask = null;
            this.mapView.destroyAll();
        }
        // Overlays and polylines are forgotten, while overlayItems are kept and go to a new
        // cluster manager on the next start.
        synchronized (this.overlays) {
            this.overlays.clear();
        }
        synchronized (this.polylines) {
            this.polylines.clear();
        }
        AndroidGraphicFactory.clearResourceMemoryCache();
        if (this.tileCache != null) {
            this.tileCache.destroy();
            this.tileCache = null;
        }

        // Removes the inflated map view so onStart can add a new one.
        RelativeLayout mapViewLayout = (RelativeLayout) rootView.findViewById(R.id.container_mapView);
        mapViewLayout.removeAllViews();
        handler.removeCallbacks(lostSignalTask);
        super.onStop();
    }

    void clearClusterItems() {
        synchronized (this.lock) {
            synchronized (this.overlayItems) {
                // The cluster manager is destroyed with its items; the next addClusterItems while
                // the map is ready creates a new one.
                if (this.clusterLayer != null) {
                    this.clusterLayer.destroy();
                    this.clusterLayer = null;
                }
                this.overlayItems.clear();
            }
        }
    }

    void clearOverlays() {
        synchronized (this.lock) {
            synchronized (this.overlays) {
                for (Marker overlay : this.overlays) {
                    // Layers are removed from the map only while it is ready; the list is emptied
                    // either way.
                    if (mapReady)
                        mapView.getLayerManager().getLayers().remove(overlay);
                }
                this.overlays.clear();
            }
        }
    }

    void clearPolylines() {
        synchronized (this.lock) {
            synchronized (this.polylines) {
                for (Polyline marker : this.polylines) {
                    // Same pattern as clearOverlays: detach while ready, then forget all
                    // polylines.
                    if (mapReady)
                        mapView.getLayerManager().getLayers().remove(marker);
                }
                this.polylines.clear();

            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Fixes are ignored while the location display is off.
        if (locateIconRes == R.drawable.ic_locate_button_on_40dp) {
            // While location display is on, every fix restarts the 20 s timer, so it fires only
            // after 20 s with no fix at all.
            handler.removeCallbacks(lostSignalTask);
            handler.postDelayed(lostSignalTask, 20000L);
            final LatLong point = new LatLong(location.getLatitude(), location.getLongitude());

            if (visibleArea.contains(point)) {
                updateLocationLayers(location, computeBearing(location));

                if (!locationShown) {
                    lockButton.setVisibility(View.VISIBLE);
                    locationShown = true;
                    // remember when the location was first shown

                    lastFixTime = SystemClock.uptimeMillis();
                    // The first in-map fix centres the map once; later fixes move the map only
                    // while it is locked.
                    setCenter(point);
                } else {
                    if (locked) {
                        setCenter(point);
                    }
                }
            } else {
                // outside the map for too long: switch the locate button off
                if (SystemClock.uptimeMillis() > lastFixTime + 20000L) {
                    resetLocateButton();
                    handler.removeCallbacks(this.lostSignalTask);
                }
            }
        }
    }

    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu styleMenu) {
        // Returns null for every style menu passed in.
        return null;
    }

    // set the map center; it is applied at once when the map is ready
    void setCenter(LatLong center) {
        synchronized (this.lock) {
            this.mapCenter = center;
            // Otherwise the center is only stored, and mapReadyTask applies it when it does not
            // fit the view to polylines.
            if (this.mapReady)
                mapViewModel.setCenter(this.mapCenter);
        }
    }

    void setCenterAndZoom(LatLong center, byte zoom) {
        synchronized (this.lock) {
            if (this.mapReady) {
                // the listener is removed while center and zoom are changed
                // and registered again afterwards
                if (this.modelListener != null)
                    this.mapViewModel.removeObserver(this.modelListener);
                this.mapCenter = center;
                this.mapZoom = zoom;
                this.mapViewModel.setCenter(this.mapCenter);
                this.mapViewModel.setZoomLevel(this.mapZoom);
                // A new observer instance replaces the one removed above.
                this.modelListener = new ModelChangeListener();
                this.mapViewModel.addObserver(this.modelListener);
            } else {
                this.mapCenter = center;
                this.mapZoom = zoom;
            }
        }
    }

    void fitBounds(BoundingBox bounds) {
        Dimension dimension = this.mapView.getModel().mapViewDimension.getDimension();
        // Before the view has a size the dimension is null and nothing changes.
        if (dimension != null) {
            // bounds must not be null; both callers pass computeBoundingBox only when polylines
            // exist.
            LatLong center = bounds.getCenterPoint();
            byte zoom = LatLongUtils.zoomForBounds(dimension, bounds, this.mapView.getModel().displayModel.getTileSize());
            // Zoom is capped at 15, so a small box that would fit at 18 is shown at 15.
            if (zoom > 15)
                zoom = 15;
            setCenterAndZoom(center, zoom);
        }

    }
}
