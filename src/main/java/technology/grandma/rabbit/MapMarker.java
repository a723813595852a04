/*
 * Holds everything one map marker needs: its look and placement for ClusterManager through the
 * MapItem getters, and the entry data its tap passes on. A tap on an entry with details opens
 * EntryPagerActivity through the map fragment found in the fragment manager, and for the others it
 * shows a SummaryDialogFragment at the tap point. All fields are final and set only by the
 * constructor.
 */
package technology.grandma.rabbit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

import technology.grandma.margriver.R;

/**
 * An entry drawn on the map with the marker named markerName, sized width by height, shifted by
 * the offsets (fractions of the marker size). A tap opens the entry pager for an entry with
 * details and the summary popup at the tap point for the others.
 */
class MapMarker implements MapItem {
    /**
     * Used both to find the map fragment that starts the pager and to show the summary dialog.
     */
    private final FragmentManager fragmentManager;
    private final String markerName;
    private final int height;
    private final int width;
    /**
     * Fractions of the marker bitmap's size; ClusterManager multiplies them by the bitmap width
     * and height to shift the marker.
     */
    private final float hOffset;
    private final float vOffset;
    /**
     * Passed with mode, banner, catId and searchQuery to the pager; they are not used for the
     * popup.
     */
    private final String entryId;
    private final String title;
    private final boolean hasDetail;
    private final String summary;
    private final String mode;
    private final String catId;
    private final String searchQuery;
    private final String banner;
    private final LatLong latLong;

    MapMarker(FragmentManager fragmentManager, String markerName, int height, int width, float hOffset,
              float vOffset, String entryId, String title, boolean hasDetail, String summary, String mode,
              String catId, String searchQuery, String banner, LatLong latLong) {
        this.fragmentManager = fragmentManager;
        this.markerName = markerName;
        this.height = height;
        this.width = width;
        this.hOffset = hOffset;
        this.vOffset = vOffset;
        this.entryId = entryId;
        this.title = title;
        this.hasDetail = hasDetail;
        this.summary = summary;
        this.mode = mode;
        this.catId = catId;
        this.searchQuery = searchQuery;
        this.banner = banner;
        this.latLong = latLong;
    }

    @Override
    public LatLong getLatLong() {
        return latLong;
    }

    @Override
    public float getHorizontalOffset() {
        return hOffset;
    }

    @Override
    public float getVerticalOffset() {
        return vOffset;
    }

    @Override
    public String getMarkerName() {
        return markerName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public boolean hasDetail() {
        return hasDetail;
    }

    /**
     * Tapped at position (screen pixels). The map fragment in the host's container starts the
     * pager, so the activity comes from the same fragment manager that shows the popup.
     */
    @Override
    public void onTap(Point position) {
        if (hasDetail) {
            // Looked up on each tap, so the fragment currently in the container starts the
            // activity.
            Fragment map = fragmentManager.findFragmentById(R.id.fragmentContainer);
            map.startActivity(EntryPagerActivity.createIntent(map.requireContext(), entryId, mode, banner,
                    catId, searchQuery));
        } else {
            // position is in screen pixels so the popup can be placed at the tap; title and
            // summary are all it shows.
            SummaryDialogFragment.newInstance(title, summary, position).show(fragmentManager, "summaryDialog");
        }
    }
}
