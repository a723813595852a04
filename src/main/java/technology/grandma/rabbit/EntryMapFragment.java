/*
 * Loads one entry by id through a CursorLoader and draws it. The entry's stored track blob becomes
 * polylines. MapItemsTask then queries that entry's points off the main thread and adds text and
 * audio markers. If any point links to other entries, PlaceMarkerTask queries those entries and
 * adds them as cluster markers. Each stage appends positions to points, and the last stage calls
 * updateMapView, which fits the view to those positions or, with none, shows a marker at the
 * entry's center. A new load or onStop cancels both tasks and clears overlays, polylines and
 * cluster items before anything is redrawn.
 */
package technology.grandma.rabbit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.provider.DataContract;
import technology.grandma.rabbit.catalog.CatalogCache;
import technology.grandma.rabbit.catalog.SvgDrawableLoader;

/**
 * Shows a single entry on the map: its track or its center point, its text and
 * audio points and the entries it links to.
 * */
public class EntryMapFragment extends MapFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * True from onCreate until updateMapView first fits or centers the view, so a later redelivery
     * of the same entry redraws markers without moving the map again.
     */
    private boolean zoomPending;
    /**
     * Set once a track blob longer than one byte is read; while true, updateMapView neither zooms
     * nor draws the center marker, leaving the polylines as the entry's shape.
     */
    private boolean hasTrack = false;
    /**
     * The entry's own position from its lat and long columns; stays null when parsing fails, and
     * then no center marker is drawn.
     */
    private LatLong centerPoint = null;
    /**
     * Category value from column cidA, turned into a marker resource name by CatalogCache in
     * updateMapView.
     */
    private String iconName;             // if no track, show at the center point
    /**
     * Created in attachActivity and nulled in onDetach, so it is only usable between those two calls.
     */
    private ArrayList<MapMarker> mapMarkers;
    /**
     * Positions of every marker added in the current load, read by updateMapView to compute the
     * bounding box; it has the same lifetime as mapMarkers.
     */
    private ArrayList<LatLong> points;
    /**
     * Kept so a reload or onStop can cancel it.
     */
    private MapItemsTask mapItemsTask;  // return audiofiles and text points
    /**
     * Started by MapItemsTask only when linked entries exist; kept so it can be cancelled.
     */
    private PlaceMarkerTask placeMarkerTask;

    /**
     * Row id read from the "id" argument in onCreate and used to select the entries row in
     * onCreateLoader.
     */
    private String entryId;
    /**
     * Column order fixes the indices onLoadFinished reads: 0 id, 1 category, 2 title, 3 lat, 4
     * long, 5 track blob.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "cidA",
            "title",
            "lat",
            "long",
            "data"};

    /**
     * Queries the points rows whose entry_id matches the given id and, on the main thread, turns
     * them into tappable markers. Rows whose tap action is "entry" get no marker; their ids are
     * collected and handed to PlaceMarkerTask instead.
     */
    private static class MapItemsTask extends AsyncTask<String, Void, Cursor> {
        final String[] COLUMNS = {
                "mapMarkerName",
                "markerSizeOffset",
                "tapShowAction",
                "entryActionEntryId",
                "audioActionFileName",
                "text",
                "lat",
                "long" };
        /**
         * Indices into COLUMNS, so reordering one requires reordering the other.
         */
        final int COL_NAME = 0;
        final int COL_SIZE_OFFSET = 1;
        final int COL_TAP_ACTION = 2;
        final int COL_ENTRY_ID = 3;
        final int COL_AUDIO_FILE = 4;
        final int COL_TEXT = 5;
        final int COL_LAT = 6;
        final int COL_LNG = 7;
        /**
         * Weak so a task outliving the fragment does not keep it alive; both callbacks return
         * early when it is gone.
         */
        private final WeakReference<EntryMapFragment> activityRef;
        MapItemsTask(EntryMapFragment activity) {
            activityRef = new WeakReference<EntryMapFragment>(activity);
        }
        @Override
        protected Cursor doInBackground(String... params) {
            // Runs off the main thread; a null result makes onPostExecute add no markers and go
            // straight on to updateMapView.
            EntryMapFragment activity = activityRef.get();
            if (activity == null)
                return null;

            final String selection = "entry_id = ?";
            String[] selectionArgs = {params[0]};
            Cursor queryCursor = activity.requireActivity().getContentResolver().query(
                    DataContract.PointsColumns.contentUri, COLUMNS,
                    selection, selectionArgs, null);
            return queryCursor;
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // Runs instead of onPostExecute once the task is cancelled, so the cursor the query
            // produced is closed here; onPostExecute also calls it when the fragment is gone.
            if (cursor != null)
                cursor.close();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            EntryMapFragment activity = activityRef.get();
            if (activity == null) {
                onCancelled(cursor);
                return;
            }
            // Linked entry ids gathered across all rows so they can be fetched in one query
            // afterwards.
            ArrayList<String> entryIds = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String markerName = "";
                        LatLong latLong = null;
                        try {
                            // An exception in a row, such as an unparsable lat or long, is caught
                            // below and only that row is skipped.
                            markerName = cursor.getString(COL_NAME);

                            double lat = Double.parseDouble(cursor.getString(COL_LAT));
                            double lng = Double.parseDouble(cursor.getString(COL_LNG));
                            latLong = new LatLong(lat,lng);
                            String action = cursor.getString(COL_TAP_ACTION);
                            // Linked-entry rows get no marker here; their position comes from the
                            // linked entry's own row in PlaceMarkerTask.
                            if (action.equals("entry")) {
                                entryIds.add(cursor.getString(COL_ENTRY_ID));
                            } else {
                                int width;
                                int height;
                                boolean centerOffset;
                                String markerSizeOffset = cursor.getString(COL_SIZE_OFFSET);
                                // Sizes come from dimension resources: "sc" uses the small size
                                // with no offset, and "mbc" uses the medium size shifted up. Any
                                // other value skips the row, because continue in a do-while jumps
                                // to the moveToNext test.
                                switch( markerSizeOffset ) {
                                    case "sc":
                                        height = (int) activity.requireActivity().getResources().getDimension(R.dimen.point_marker_small_height_dp);
                                        width = (int) activity.requireActivity().getResources().getDimension(R.dimen.point_marker_small_width_dp);
                                        centerOffset = false;
                                        break;
                                    case "mbc":
                                        height = (int) activity.requireActivity().getResources().getDimension(R.dimen.point_marker_medium_height_dp);
                                        width = (int) activity.requireActivity().getResources().getDimension(R.dimen.point_marker_medium_width_dp);
                                        centerOffset = true;
                                        break;
                                    default:
                                        continue;
                                }
                                // Text markers: short text shows as a toast, longer text in
                                // PointInfoDialogFragment.
                                if (cursor.getString(COL_TAP_ACTION).equals("text")) {
                                    final FragmentActivity hostActivity = activity.getActivity();
                                    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                            SvgDrawableLoader.loadSvgDrawable(hostActivity, markerName, width, height));
                                    // The Marker is drawn centered on its position, so moving it
                                    // up by half its height puts the icon's bottom edge on the
                                    // point; for example, a 40 px tall icon gets yOffset -20.
                                    int yOffset = centerOffset ? -bitmap.getHeight() / 2 : 0;
                                    final String text = cursor.getString(COL_TEXT);
                                    Marker textMarker =
                                            new Marker(latLong, bitmap, 0, yOffset) {
                                                @Override
                                                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                                                    // Returning false for a miss lets the tap pass on to
                                                    // other layers.
                                                    boolean hit = contains(layerXY,tapXY);
                                                    if (hit) {
                                                        if (text.length() > 0) {
                                                            // Text of up to 14 characters appears as a toast at
                                                            // the tap position. Longer text opens the info
                                                            // dialog there with an empty photo name, and since
                                                            // newInstance also stores an empty entry id, that
                                                            // dialog shows no "more" button.
                                                            if (text.length() < 15) {
                                                                Toast toast = Toast.makeText(hostActivity, text, Toast.LENGTH_SHORT);
                                                                toast.setGravity(Gravity.START | Gravity.TOP, (int) tapXY.x, (int) tapXY.y);
                                                                toast.show();
                                                            }
                                                            else {
                                                                FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
                                                                PointInfoDialogFragment.newInstance(text, "", (int) tapXY.x, (int) tapXY.y).show(fragmentManager, "infoDialog");
                                                            }

                                                        }
                                                    }
                                                    return hit;
                                                }
                                            };
                                    // Checked after building the marker so a task cancelled by a
                                    // reload or by onStop adds nothing to the cleared overlays.
                                    if (isCancelled())
                                        return;
                                    // The added position feeds the bounding box in updateMapView.
                                    activity.addOverlay(textMarker);
                                    activity.points.add(latLong);
                                }
                                // Audio markers open AudiofilePlayDialog for the row's file name
                                // at the tap position.
                                if (cursor.getString(COL_TAP_ACTION).equals("audio")) {
                                    final FragmentActivity hostActivity = activity.getActivity();
                                    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                                            SvgDrawableLoader.loadSvgDrawable(hostActivity, markerName, width, height));
                                    int yOffset = centerOffset ? -bitmap.getHeight() / 2 : 0;
                                    final String audioFileName = cursor.getString(COL_AUDIO_FILE);
                                    Marker audioMarker =
                                            new Marker(latLong, bitmap, 0, yOffset) {
                                                @Override
                                                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                                                    boolean hit = contains(layerXY,tapXY);
                                                    if (hit) {
                                                        FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
                                                        AudiofilePlayDialog.newInstance(audioFileName, (int) tapXY.x, (int) tapXY.y).show(fragmentManager, "audiofilePlayDialog");
                                                    }
                                                    return hit;
                                                }
                                            };
                                    if (isCancelled())
                                        return;
                                    activity.addOverlay(audioMarker);
                                    activity.points.add(latLong);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(MapItemsTask.class.getSimpleName(), cursor.getString(COL_TAP_ACTION) + " :" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            if (isCancelled())
                return;
            // Either branch ends in updateMapView, directly or from PlaceMarkerTask, so the view
            // is fitted only after every marker of this load is placed.
            if (!entryIds.isEmpty()) {
                String[] ids = entryIds.toArray(new String[entryIds.size()]);
                activity.placeMarkerTask = new PlaceMarkerTask(activity);
                activity.placeMarkerTask.execute(ids);
            } else {
                activity.updateMapView();
            }
        }
    }

    /**
     * Fetches the linked entries by id and turns each one that has a catalog marker and a position
     * into a MapMarker cluster item.
     */
    private static class PlaceMarkerTask extends AsyncTask<String, Void, Cursor> {
        private final String[] COLUMNS = {
                "_id",
                "cidA",
                "title",
                "summary",
                "detail1",
                "lat",
                "long"
        };

        private final WeakReference<EntryMapFragment> activityRef;

        PlaceMarkerTask(EntryMapFragment activity) {
            activityRef = new WeakReference<EntryMapFragment>(activity);
        }

        @Override
        protected Cursor doInBackground(String... ids) {
            EntryMapFragment activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            ArrayList<String> idArgs = new ArrayList<>();
            // Builds one placeholder per id joined with OR. For ids ["a","b"] this gives "_id=? OR
            // _id=? OR ", and the trim below leaves "_id=? OR _id=?" with args {"a","b"}.
            StringBuilder selectionBuilder = new StringBuilder();
            for (String id : ids) {
                String argument = "_id=? OR ";
                selectionBuilder.append(argument);
                idArgs.add(id);
            }
            String selection = selectionBuilder.toString();
            // With no ids the selection is empty and no query runs.
            if (selection.equals("")) {
                return null;
            }
            // cut off the last " OR "
            selection = selection.substring(0,selection.length()-4);
            String[] selectionArgs = idArgs.toArray(new String[idArgs.size()]);
            Cursor queryCursor = activity.requireActivity().getContentResolver().query(
                    DataContract.EntriesColumns.contentUri,
                    COLUMNS,
                    selection,
                    selectionArgs,
                    null);
            return queryCursor;
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null)
                cursor.close();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            EntryMapFragment activity = activityRef.get();
            if (activity == null) {
                onCancelled(cursor);
                return;
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // Column 1 is the category. Entries whose category maps to an empty
                            // marker name, or that have an empty lat or long, are skipped with
                            // neither a marker nor a point.
                            String entryCategory = cursor.getString(1);
                            String markerName = CatalogCache.lookupMarkerName(activity.requireActivity().getApplicationContext(), entryCategory);
                            if (markerName.equals(""))
                                continue;
                                String latString = cursor.getString(5);
                                String lngString = cursor.getString(6);
                                if (latString.equals("") || lngString.equals(""))
                                    continue;
                                double lat = Double.parseDouble(latString);
                                double lng = Double.parseDouble(lngString);
                                String id = cursor.getString(0);
                                String title = cursor.getString(2);
                                String summary = cursor.getString(3);
                                String detail1 = cursor.getString(4);
                                // Entries with a non-empty detail1 keep the full place-marker size
                                // and are flagged as having detail. Others shrink to 65 percent
                                // after truncation, so 40 by 60 px becomes 26 by 39 px.
                                boolean hasDetail = false;
                                int height = (int) activity.getActivity().getResources().getDimension(R.dimen.place_marker_height_dp);
                                int width = (int) activity.getActivity().getResources().getDimension(R.dimen.place_marker_width_dp);
                                if(detail1 != null && !detail1.equals("")) hasDetail = true;
                                else {
                                    width = (int) (width*0.65);
                                    height = (int) (height*0.65);
                                }
                                if (isCancelled())
                                    return;
                                // Markers are only collected here; the whole list goes to the
                                // cluster layer in one addClusterItems call after the loop.
                                activity.mapMarkers.add(new MapMarker(activity.getParentFragmentManager(), markerName, height, width, 0, -0.5f,
                                        id, title, hasDetail, summary, "single_no_map_button",
                                        "", "", title, new LatLong(lat, lng)));
                                activity.points.add(new LatLong(lat, lng));

                            } catch(Exception e){
                                Log.e(PlaceMarkerTask.class.getSimpleName(), cursor.getString(2) + " :" + e.getMessage());
                            }
                    } while (cursor.moveToNext());
                }
                if (isCancelled())
                    return;
                activity.addClusterItems(activity.mapMarkers);
                cursor.close();
            }
            // Called even when the query returned null, so the points gathered by MapItemsTask are
            // still fitted.
            activity.updateMapView();
        }
    }

    /**
     * cancel(false) lets a running query finish but makes onCancelled run instead of
     * onPostExecute. Nulling the field lets the next load start a fresh task.
     */
    private void cancelPlaceMarkerTask() {
        if (placeMarkerTask != null) {
            placeMarkerTask.cancel(false);
            placeMarkerTask = null;
        }
    }

    private void cancelMapItemsTask() {
        if (mapItemsTask != null) {
            mapItemsTask.cancel(false);
            mapItemsTask = null;
        }
    }

    /**
     * Runs after the last task of a load. Without a track, it fits the map to the collected points
     * while a zoom is pending. If there are no points but there is a center point, it draws the
     * entry's own icon there and centers on it at zoom level 12. With a track, it does nothing.
     */
    private void updateMapView(){
         if (!hasTrack) {			 // show track instead of point
            if(!points.isEmpty()) {
                if (zoomPending) {
                    // Bounds start inverted so the first point sets all four; for example, points
                    // (10, 20) and (12, 18) give south 10, north 12, west 18 and east 20.
                    double north = -90;
                    double east = -180;
                    double south  = 90;
                    double west = 180;
                    for (LatLong point : points) {
                        if (point.latitude > north) north = point.latitude;
                        if (point.latitude < south) south = point.latitude;
                        if (point.longitude > east) east = point.longitude;
                        if (point.longitude < west) west = point.longitude;
                    }
                    fitBounds(new BoundingBox(south,west,north,east));
                    zoomPending = false;
                }
            }
            else if (centerPoint != null){
                final Activity activity = getActivity();
                if (activity !=null) {
                    Context context = activity.getApplicationContext();
                    String resourceName = CatalogCache.lookupMarkerName(context,iconName);
                    final int height = (int) activity.getResources().getDimension(R.dimen.point_marker_medium_height_dp);
                    final int width = (int) activity.getResources().getDimension(R.dimen.point_marker_medium_width_dp);
                    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                            SvgDrawableLoader.loadSvgDrawable(context, resourceName, width, height));
                    // Shifted up by half its height so the icon's bottom edge marks the center
                    // point.
                    int yOffset = - bitmap.getHeight() / 2;
                    addOverlay(new Marker(centerPoint, bitmap, 0, yOffset));
                    if (zoomPending) {
                        setCenterAndZoom(centerPoint, (byte) 12);
                        zoomPending = false;
                    }
                }
            }
        }
    }

    /**
     * @return A new instance of fragment EntryMapFragment.
     */
    public static EntryMapFragment newInstance(String entryId) {
        Bundle args = new Bundle();
        args.putString("id", entryId);
        EntryMapFragment fragment = new EntryMapFragment();
        // requireArguments in onCreate reads the entry id back under the same "id" key.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment has no arguments; newInstance always supplies them.
        entryId = requireArguments().getString("id");
        // Each new fragment instance zooms once, on its first completed load.
        zoomPending = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        // Released here and recreated by attachActivity on the next attach, so code touching them
        // must not run between onDetach and the next attach.
        mapMarkers = null;
        points = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Id 0 is the only loader; initLoader reuses an existing one, which delivers its cursor to
        // onLoadFinished again after a restart.
        LoaderManager.getInstance(this).initLoader(0,null,this);
    }

    @Override
    public void onStop() {
        // Tasks are cancelled before the overlays are cleared, so neither can add markers to the
        // emptied map afterwards.
        cancelMapItemsTask();
        cancelPlaceMarkerTask();
        clearOverlays();
        clearPolylines();
        clearMapItems();
        super.onStop();
    }

    private void attachActivity(Context context) {
        // Requires an Activity host; the two lists are created fresh on each attach.
        if (context instanceof Activity) {
            mapMarkers = new ArrayList<>();
            points = new ArrayList<>();
        } else {
            throw new RuntimeException("Context is not an Activity");
        }
    }

    private void clearMapItems(){
        // Only PlaceMarkerTask fills mapMarkers, so cluster items are cleared only after a load
        // that found linked entries.
        if (!mapMarkers.isEmpty()) {
            clearClusterItems();
            mapMarkers.clear();
        }
        if (!points.isEmpty()) {
            points.clear();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the single entries row whose _id equals entryId.
        String[] selectionArgs = {entryId};
        return new CursorLoader(requireActivity(),
                DataContract.EntriesColumns.contentUri,		// table contents provider URI
                PROJECTION, 			// columns to return for each row
                "_id = ?",	// selection criteria
                selectionArgs,			// criteria-based filter values.
                null);					// sort order
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each delivery, including a repeat after a restart, starts from an empty map so nothing
        // is drawn twice.
        cancelMapItemsTask();
        cancelPlaceMarkerTask();
        clearOverlays();
        clearMapItems();
        clearPolylines();
        // An empty cursor, such as for an unknown id, leaves the map empty and starts no task.
        if (data.moveToFirst()) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                ActionBar actionbar = activity.getSupportActionBar();
                // Throws NullPointerException when the host has no support action bar.
                Objects.requireNonNull(actionbar).setTitle(data.getString(2));
            }
            iconName = data.getString(1);
            centerPoint = null;
            // A non-numeric lat or long leaves centerPoint null.
            try {
                double lat = Double.parseDouble(data.getString(3));
                double lng = Double.parseDouble(data.getString(4));
                centerPoint = new LatLong(lat, lng);
            } catch (NumberFormatException e) {
                // no valid center point
            }
            byte[] trackBlob = null;
            if (!data.isNull(5)) try {
                trackBlob = data.getBlob(5);
            } catch (Exception e) {
                // track data not readable, treated as no track
            }
            // The track blob is read big-endian as segments repeated until the buffer runs out.
            // Each segment holds an int point count, an int color, and doubles for the first
            // point's lat and long. One float pair follows per further point, each subtracted from
            // the first point rather than from the previous one. A 3-point segment takes
            // 4+4+8+8+2*8 = 40 bytes.
            if (trackBlob != null && trackBlob.length > 1) {
                hasTrack = true;
                ByteBuffer trkBuffer = ByteBuffer.wrap(trackBlob);
                double dLat, dLng, first_dLat, first_dLng;
                int nPoints, color;
                try {
                    while (true) {
                        List<LatLong> trackPoints;
                        LatLong next_latLong;
                        float fdLat, fdLng;
                        nPoints = trkBuffer.order(ByteOrder.BIG_ENDIAN).getInt();
                        color = trkBuffer.order(ByteOrder.BIG_ENDIAN).getInt();
                        dLat = first_dLat = trkBuffer.order(ByteOrder.BIG_ENDIAN).getDouble();
                        dLng = first_dLng = trkBuffer.order(ByteOrder.BIG_ENDIAN).getDouble();
                        // Each segment gets its own polyline in the stored color at stroke width
                        // 7.
                        Paint paint = MapHelper.createPaint(color, 7.0F);
                        Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
                        // Points are appended directly to the polyline's own list.
                        trackPoints = polyline.getLatLongs();
                        while (true) {
                            next_latLong = new LatLong(dLat, dLng);
                            trackPoints.add(next_latLong);
                            // A count of 1 stores only the first point. The loop stops when the
                            // decremented count reaches 0, so a count of 0 or less keeps reading
                            // floats until the buffer ends.
                            if (--nPoints == 0) break;
                            fdLat = trkBuffer.order(ByteOrder.BIG_ENDIAN).getFloat();
                            dLat = first_dLat - fdLat;
                            fdLng = trkBuffer.order(ByteOrder.BIG_ENDIAN).getFloat();
                            dLng = first_dLng - fdLng;
                        }
                        // A segment cut short by the end of the buffer throws
                        // BufferUnderflowException before this call, so it is not drawn.
                        addPolyline(polyline);
                    }
                } catch (BufferUnderflowException e) {
                    // end of the track data
                }
            } // hasTrack
            // Points are queried by the row's _id from column 0, which equals entryId.
            mapItemsTask = new MapItemsTask(this);
            mapItemsTask.execute(data.getString(0));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) also calls attachActivity, so here it runs only below API level M and the lists are
        // created once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            attachActivity(activity);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachActivity(context);
    }
}
