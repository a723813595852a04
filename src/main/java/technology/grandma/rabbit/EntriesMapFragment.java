/*
 * Shows entries from the content provider as clustered markers on a map, in one of three modes:
 * bookmarks, one category, or a text search. onCreate reads the mode from arguments or saved state
 * and builds selection and selectionArgs. onStart, and onResume in bookmark mode, restart loader 0
 * with them. onLoadFinished replaces the markers and, on the first load after onCreate or a new
 * search, fits the map around them. A local "bookmarksCleared" broadcast and an empty bookmark
 * store both finish the host activity in bookmark mode. The host must implement
 * EntriesMapListener, which receives the current mode state when the list button is tapped.
 */
package technology.grandma.rabbit;

import androidx.loader.app.LoaderManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Set;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.catalog.CatalogCache;
import technology.grandma.rabbit.provider.DataContract;

public class EntriesMapFragment extends MapFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    // Columns in group table needed for list display and proceeding to next level
    private final static String[] PROJECTION = {
            "_id",
            "cidA",
            "title",
            "summary",
            "detail1",
            "lat",
            "long"
    };

    // Intent member constants
    private static final String INTENT_ARG_MODE = "technology.grandma.rabbit.mode";
    /**
     * These keys serve both as fragment argument keys and as saved-state keys, so onCreate can
     * read either source the same way.
     */
    private static final String INTENT_ARG_CAT_ID = "technology.grandma.rabbit.cat_id";
    private static final String INTENT_ARG_BANNER = "technology.grandma.rabbit.banner";
    private static final String INTENT_ARG_SEARCH = "technology.grandma.rabbit.Esearch";

    // Comparison constants
    private static final String MODE_BOOKMARKS = "bookmarks";
    /**
     * Values of mode, matched by the switch in onCreate and checked in onResume and the broadcast
     * receiver.
     */
    private static final String MODE_CATID = "catId";
    private static final String MODE_SEARCH = "search";

    // Search clause over title, summary and details
    private static final String SEARCH_SELECTION =
            "title LIKE ? COLLATE NOCASE OR summary LIKE ? COLLATE NOCASE OR detail1 LIKE ? COLLATE NOCASE OR detail2 LIKE ? COLLATE NOCASE OR detail3 LIKE ? COLLATE NOCASE";

    // Cursor data item constants
    private final static int _ID_INDEX = 0;
    /**
     * Positions into PROJECTION; a change to PROJECTION's order must be mirrored here.
     */
    private final static int CIDA_INDEX = 1;
    private final static int TITLE_INDEX = 2;
    private final static int SUMMARY_INDEX = 3;
    private final static int DETAIL1_INDEX = 4;
    private final static int LAT_INDEX  = 5;
    private final static int LONG_INDEX = 6;

    // Main calling activity
    private EntriesMapListener listener;

    // Local permanent data
    private ArrayList<MapMarker> mapMarkers;
    /**
     * Root view returned by MapFragment, kept so onStart can find the list button.
     */
    private View rootView2;
    private SearchView searchView;
    /**
     * Set true in onCreate and after a successful search, and cleared after the first fit that has
     * at least one marker. Later reloads keep the user's current view.
     */
    private boolean fitPending;
    private BroadcastReceiver clearReceiver;

    // Local preference copies
    private String mode;
    private String categoryId;
    private String banner;
    private String searchQuery;
    /**
     * Read only by onCreateLoader, so every mode change rewrites both before the loader is
     * restarted. The single empty arg is only a default until onCreate replaces it.
     */
    private volatile String selection;
    private volatile String[] selectionArgs = {""};

    // Interface for notifications back to calling activity
    public interface EntriesMapListener {
        /**
         * Receives the same mode, category, banner and query the map is using, so the host can
         * show the same entries as a list.
         */
        void showEntries(String mode, String catId, String banner,
                         String searchQuery);
    }

    /**
     * A row is skipped when its cidA has no marker name or either coordinate is blank. Coordinates
     * must otherwise parse as doubles, or parseDouble throws. Rows with no detail1 get a smaller
     * marker and useDetail false. All markers are collected first and then handed to
     * addClusterItems in one call, even when the list is empty.
     */
    private void addMarkers(Cursor newCursor)
    {

        if (newCursor.moveToFirst()) {

            do {

                // Look up marker icon for this category
                String cidA = newCursor.getString(CIDA_INDEX);
                String markerName = CatalogCache.lookupMarkerName(requireActivity().getApplicationContext(), cidA);
                if (markerName.equals("")) {
                    // abort this item
                    continue;
                }

                // Look up coordinates, skip if either is blank
                String latText = newCursor.getString(LAT_INDEX);
                String longText = newCursor.getString(LONG_INDEX);
                if ((latText.equals("")) || (longText.equals(""))) {
                    continue;
                }

                // Pull remaining data from this cursor row
                String entryId = newCursor.getString(_ID_INDEX);
                String title = newCursor.getString(TITLE_INDEX);
                String summary = newCursor.getString(SUMMARY_INDEX);
                String detail1 = newCursor.getString(DETAIL1_INDEX);

                // Set dimensions
                double latNum = Double.parseDouble(latText);
                double longNum = Double.parseDouble(longText);
                int viewHeight =
                        (int) requireActivity().getResources().getDimension(R.dimen.place_marker_height_dp);
                int viewWidth =
                        (int) requireActivity().getResources().getDimension(R.dimen.place_marker_width_dp);
                float hOffset = 0;
                float vOffset = -0.5f;
                boolean useDetail = true;
                if ((detail1 == null) || (detail1.equals("")))
                {
                    useDetail = false;

                    // Make it smaller if too narrow for text detail
                    viewHeight *= .65;
                    viewWidth *= .65;
                }

                // Add the data to a new clusterable point marker
                MapMarker marker = new MapMarker(getParentFragmentManager(), markerName,
                        viewHeight, viewWidth, hOffset, vOffset,
                        entryId, title, useDetail, summary,
                        mode, categoryId, searchQuery, banner,      // for info window click
                        new LatLong(latNum, longNum));

                // Hold it until all markers are converted
                mapMarkers.add(marker);
            }
            while (newCursor.moveToNext());
        }

        addClusterItems(mapMarkers);
    }

    /**
     * Each factory stores the mode and banner; the category and search versions also store the
     * category id or query that onCreate needs to build its selection.
     */
    public static EntriesMapFragment newBookmarksInstance(String pageTitle)
    {
        Bundle args = new Bundle();
        args.putString(INTENT_ARG_MODE, MODE_BOOKMARKS);
        args.putString(INTENT_ARG_BANNER, pageTitle);

        EntriesMapFragment fragment = new EntriesMapFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static EntriesMapFragment newCategoryInstance(String catId, String pageTitle)
    {
        Bundle args = new Bundle();
        args.putString(INTENT_ARG_MODE, MODE_CATID);
        args.putString(INTENT_ARG_CAT_ID, catId);
        args.putString(INTENT_ARG_BANNER, pageTitle);

        EntriesMapFragment fragment = new EntriesMapFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static EntriesMapFragment newSearchInstance(String query, String pageTitle)
    {
        Bundle args = new Bundle();
        args.putString(INTENT_ARG_MODE, MODE_SEARCH);
        args.putString(INTENT_ARG_BANNER, pageTitle);
        args.putString(INTENT_ARG_SEARCH, query);

        EntriesMapFragment fragment = new EntriesMapFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shared by both attach paths. A non-Activity context throws. An activity that does not
     * implement EntriesMapListener fails the cast. mapMarkers is created here so it exists before
     * any loader result.
     */
    private void attachHost(Context context)
    {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            listener = (EntriesMapListener) activity;

            mapMarkers = new ArrayList<>();
        } else {
            throw new RuntimeException("Context is not an Activity");
        }
    }

    /**
     * Does nothing when no markers are held. mapMarkers only exists between attachHost and
     * onDetach, so this must not run outside that span.
     */
    private void clearMapMarkers()
    {
        if (!mapMarkers.isEmpty()) {

            // This tells the map to remove markers
            clearClusterItems();

            // Discard my clusterable items as well
            mapMarkers.clear();
        }
    }

    /**
     * Builds one placeholder per bookmark id, then drops the trailing ", ". For example, 3 ids
     * give "_id in (?, ?, ?, ", which becomes "_id in (?, ?, ?)". It relies on at least one
     * bookmark; onCreate and onResume check the count before calling it.
     */
    private void loadBookmarkIds()
    {
        // Get bookmarks and create selectionArgs
        ArrayList<String> values = BookmarkStore.getInstance(requireActivity().getApplicationContext()).getBookmarks();
        int valueCount = values.size();
        selectionArgs = values.toArray(new String[valueCount]);

        // Create selection from these args
        StringBuilder b = new StringBuilder("_id in (");
        for (int i = 0; i < valueCount; i++) {
            b.append("?, ");
        }
        String spec = b.toString();
        // Replace final ", " w/closing parenthesis
        selection = spec.substring(0, spec.length() - 2) + ")";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Process arguments (could be in recreate)
        if (savedInstanceState != null) {

            // This is a recreation - restore saved values
            mode = savedInstanceState.getString(INTENT_ARG_MODE);
            banner = savedInstanceState.getString(INTENT_ARG_BANNER);
            categoryId = savedInstanceState.getString(INTENT_ARG_CAT_ID);
            searchQuery = savedInstanceState.getString(INTENT_ARG_SEARCH);
        } else {

            // This is a first-time creation - restore from arguments
            mode = requireArguments().getString(INTENT_ARG_MODE);
            banner = getArguments().getString(INTENT_ARG_BANNER);
            categoryId = getArguments().getString(INTENT_ARG_CAT_ID);
            searchQuery = getArguments().getString(INTENT_ARG_SEARCH);
        }

        switch (mode)
        {
            case MODE_BOOKMARKS:

                // Show bookmarks unless there aren't any
                BookmarkStore store = BookmarkStore.getInstance(requireActivity().getApplicationContext());
                // With no bookmarks there is nothing to show, so the host activity is finished
                // instead of loading.
                if (store.getBookmarkCount() > 0)
                    loadBookmarkIds();
                else
                    requireActivity().finish();
                break;

            case MODE_CATID:
                // Set up one cursor selection for all 3 catIDs
                selection = "cidA=? OR cidB=? OR cidC=?";

                selectionArgs = new String[]{categoryId, categoryId, categoryId};
                break;

            case MODE_SEARCH:

                // Restore query and regenerate args on re-creation

                // Prepare (the same as show search results)
                selection = SEARCH_SELECTION;
                // Five copies, one for each LIKE placeholder in SEARCH_SELECTION. A query of
                // "cafe" becomes "%cafe%", matching it anywhere in title, summary or detail1 to
                // detail3, ignoring case.
                selectionArgs = new String[]{
                        "%"+searchQuery+"%",
                        "%"+searchQuery+"%",
                        "%"+searchQuery+"%",
                        "%"+searchQuery+"%",
                        "%"+searchQuery+"%"
                };
                break;
        }

        // Prepare for initial fit to all markers
        fitPending = true;

        // Retaining keeps mapMarkers, mode and the selection across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_entries_map, menu);

        // Display an appropriate search prompt and show suggestions from it
        MenuItem item = menu.findItem(R.id.menu_entries_map_item_search);
        // Kept for performSearch, which clears its focus and collapses it, so the options menu
        // must exist before a search runs. If no SearchManager is available, the view gets null
        // searchable info.
        searchView = (SearchView) item.getActionView();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(android.content.Context.SEARCH_SERVICE);
        ComponentName cn = requireActivity().getComponentName();
        SearchableInfo info = null;
        if (searchManager != null)
            info = searchManager.getSearchableInfo(cn);
        searchView.setSearchableInfo(info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The banner becomes the title; in search mode it is the query itself.
        rootView2 = super.onCreateView(inflater, container, savedInstanceState);

        // Update the page title
        androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (appCompatActivity != null)
            appCompatActivity.getSupportActionBar().setTitle(banner);

        return rootView2;
    }

    @Override
    public void onDetach()
    {
        // After detach, mapMarkers is null until the next attachHost creates a new list.
        listener = null;
        mapMarkers = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.menu_entries_map_item_search:
                // Hands the request to the host activity's search handling instead of searching
                // here.
                requireActivity().onSearchRequested();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop watching for all bookmarks being cleared
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity()
                .getApplicationContext()).unregisterReceiver(clearReceiver);
        // Nulled so each onResume registers a fresh receiver.
        clearReceiver = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Watch for and recognize when all bookmarks are cleared
        clearReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mode.equals(MODE_BOOKMARKS)) {
                    // Removing all bookmarks now - pop the activity
                    requireActivity().finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("bookmarksCleared");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).registerReceiver(clearReceiver, intentFilter);

        // Reload bookmarks, or leave if none remain
        if (mode.equals(MODE_BOOKMARKS)) {
            BookmarkStore store = BookmarkStore.getInstance(requireActivity().getApplicationContext());
            if (store.getBookmarkCount() > 0) {
                loadBookmarkIds();
                LoaderManager.getInstance(this).restartLoader(0, null, this);
            } else {
                // Remove all bookmarks also leads here
                requireActivity().finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only the four strings are saved; onCreate rebuilds selection and selectionArgs from
        // them.
        super.onSaveInstanceState(savedInstanceState);

        // These are established in onCreate(), restored there on recreation
        savedInstanceState.putString(INTENT_ARG_MODE, mode);
        savedInstanceState.putString(INTENT_ARG_CAT_ID, categoryId);
        savedInstanceState.putString(INTENT_ARG_BANNER, banner);
        savedInstanceState.putString(INTENT_ARG_SEARCH, searchQuery);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Show the list button
        ImageButton listButton = rootView2.findViewById(R.id.map_button_row_list_button);
        listButton.setVisibility(View.VISIBLE);

        // Define method for button taps
        final Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);
        listButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Button up/down animation sequence
                v.startAnimation(myAnim);

                // Execute the action
                listener.showEntries(mode, categoryId, banner,
                        searchQuery);
            }
        });

        // OK - go now
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onStop()
    {
        // Empty the map only
        clearMapMarkers();

        super.onStop();
    }

    /**
     * @return Loads the data from db
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The query runs through CursorLoader with the current selection and no sort order.
        return new androidx.loader.content.CursorLoader(requireActivity(),
                DataContract.EntriesColumns.contentUri,
                PROJECTION, selection, selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> newCursorLoader, Cursor newCursor)
    {
        // Clearing first means a reloaded cursor replaces the markers instead of adding
        // duplicates.
        clearMapMarkers();
        addMarkers(newCursor);

        // The bounds start at reversed extremes, so the first marker sets all four. For example,
        // markers at (10, 20) and (12, 18) give latitudes 10 to 12 and longitudes 18 to 20. A
        // single marker yields a box of zero size.
        if (fitPending && !mapMarkers.isEmpty()) {

            // Fit to all markers
            double minLat = 90.0;
            double maxLat = -90.0;
            double minLon = 180.0;
            double maxLon = -180.0;
            for (MapItem item : mapMarkers) {

                if (item.getLatLong().latitude > maxLat)
                    maxLat = item.getLatLong().latitude;
                if (item.getLatLong().latitude < minLat)
                    minLat = item.getLatLong().latitude;

                if (item.getLatLong().longitude > maxLon)
                    maxLon = item.getLatLong().longitude;
                if (item.getLatLong().longitude < minLon)
                    minLon = item.getLatLong().longitude;
            }

            BoundingBox bounds = new BoundingBox(minLat, minLon, maxLat, maxLon);
            fitBounds(bounds);

            // Fit is done
            fitPending = false;
        }
    }

    /**
     * Markers hold their own copies of the row values, so nothing needs releasing when the cursor
     * goes away.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> cursorLoader)
    {
        // Do nothing
    }

    /**
     * Switches the mode, title and selection without restarting the loader; the new query runs at
     * the next restart in onStart or onResume. It relies on at least one bookmark, as
     * loadBookmarkIds does.
     */
    public void showBookmarks()
    {
        // Alter to use bookmarks
        mode = MODE_BOOKMARKS;
        banner = getString(R.string.Bookmarks);
        loadBookmarkIds();

        // Update the page title
        androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (appCompatActivity != null)
            appCompatActivity.getSupportActionBar().setTitle(banner);
    }

    /**
     * The trimmed query is first probed synchronously on the calling thread. Only when it matches
     * at least one row are the mode, title and selection switched, the fit reset and the loader
     * restarted. Otherwise a centred toast is shown and the current map stays. The probe cursor is
     * closed in both cases, and the search view is collapsed at the end.
     */
    @SuppressLint("RestrictedApi")
    public void performSearch(String query)
    {
        // First (ideally) see if results are available
        searchView.clearFocus();
        query = query.trim();
        String[] searchArgs = {
                "%"+query+"%",
                "%"+query+"%",
                "%"+query+"%",
                "%"+query+"%",
                "%"+query+"%"
        };
        Cursor partialCursor = requireActivity().getContentResolver().query(DataContract.EntriesColumns.contentUri, PROJECTION,
                SEARCH_SELECTION, searchArgs, null);

        // None if no results
        boolean hasResults = (partialCursor != null) && (partialCursor.getCount() != 0);
        if (hasResults) {

            // Alter for search results
            mode = MODE_SEARCH;
            searchQuery = query;
            banner = query;

            // Reset the fit state
            fitPending = true;

            // Re-run the search
            selection = SEARCH_SELECTION;
            selectionArgs = new String[]{
                    "%" + searchQuery + "%",
                    "%" + searchQuery + "%",
                    "%" + searchQuery + "%",
                    "%" + searchQuery + "%",
                    "%" + searchQuery + "%"
            };
            LoaderManager.getInstance(this).restartLoader(0, null, this);

            androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
            if (appCompatActivity != null) {

                // Update the page title
                appCompatActivity.getSupportActionBar().setTitle(banner);
            }
        }
        else
        {
            // No results
            Toast msg = Toast.makeText(getActivity(), R.string.search_no_match, Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.CENTER, 0, 0);
            msg.show();
        }

        if (partialCursor != null)
            partialCursor.close();

        searchView.onActionViewCollapsed();
    }

    /**
     * This overload calls attachHost only below API 23; the Context overload calls it on every API
     * level.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // API <23 support
        if (Build.VERSION.SDK_INT < 23)
            attachHost(activity);
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        attachHost(context);
    }

    /**
     * Returns null for every style menu.
     */
    @Override
    public Set<String> getCategories(org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu styleMenu) {
        // Not currently required or supported in this class
        return null;
    }
}
