/*
 * Drives EntriesMapActivity under Robolectric with native graphics and checks the markers it draws
 * and the screens it opens, for a category, a search and the bookmarks. Each test builds the
 * activity from an intent and sets a fixed zoom. It then polls with the shared await until the
 * clustering layer's sorted marker strings match. Taps skip the touch path and call that layer's
 * onTap directly, at a LatLong shifted by a pixel offset from the entry's point. Bookmarks sit in
 * a per-app store, so every test leaves it empty afterwards.
 */
package technology.grandma.rabbit;

import static technology.grandma.rabbit.StartAppTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import technology.grandma.margriver.R;

/** The entries map with the bundled sample data: its markers, groups, search, list button and taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntriesMapTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * BookmarkStore is fetched per app, and the same instance serves every test, so a bookmark added
   * by one test would otherwise show up in the next one's markers.
   */
  @After
  public void clearBookmarks() {
    BookmarkStore.getInstance(app).clearBookmarks(app);
  }

  /**
   * setup() runs create, start and resume, so the map view and its layers exist before a test
   * looks for them.
   */
  private static EntriesMapActivity open(Intent intent) {
    return Robolectric.buildActivity(EntriesMapActivity.class, intent).setup().get();
  }

  private static MapView mapView(EntriesMapActivity activity) {
    return activity.findViewById(R.id.mapView);
  }

  /**
   * Returns the first ClusterManager among the map's layers, or null while none has been added;
   * markers() treats null as no markers drawn.
   */
  private static ClusterManager<?> layer(EntriesMapActivity activity) {
    for (Layer layer : mapView(activity).getLayerManager().getLayers())
      if (layer instanceof ClusterManager) return (ClusterManager<?>) layer;
    return null;
  }

  /** One string per drawn marker: the entry's title, or the group's label and its titles. */
  private static List<String> markers(EntriesMapActivity activity) {
    List<String> result = new ArrayList<>();
    ClusterManager<?> layer = layer(activity);
    if (layer == null) return result;
    // Walks the clusters while holding the layer's monitor, so code that changes them under the
    // same monitor cannot do so mid-read.
    synchronized (layer) {
      for (ClusterManager<?>.Cluster cluster : layer.clusters) {
        List<String> titles = new ArrayList<>();
        for (MapItem item : cluster.items) titles.add(item.getTitle());
        // A cluster without a label is one entry and gives just its title; a labelled group gives
        // the label text and all its titles, e.g. "2 [Corner Cafe, Old Mill Bakery]".
        result.add(cluster.label == null ? titles.get(0) : cluster.label.getText() + " " + titles);
      }
    }
    // Natural order makes the result independent of cluster order, so callers must list the
    // expected markers already sorted.
    result.sort(null);
    return result;
  }

  private static void awaitMarkers(EntriesMapActivity activity, String... markers) {
    // The comparison is exact: a marker missing or extra keeps the poll going until await gives
    // up.
    await(() -> markers(activity).equals(Arrays.asList(markers)));
  }

  private static void zoom(EntriesMapActivity activity, int zoom) {
    // false sets the level without animation, so markers() can be read right after the call.
    mapView(activity).getModel().mapViewPosition.setZoomLevel((byte) zoom, false);
  }

  /** Taps the marker of the entry at lat/lon, `up` pixels above its point (the pin's foot). */
  private static boolean tap(EntriesMapActivity activity, double lat, double lon, int up) {
    MapView mapView = mapView(activity);
    // Map size in pixels at the current zoom, the tile size shifted left by the zoom level; with
    // 256-px tiles at zoom 13 that is 256 × 8192 = 2,097,152.
    long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(),
        mapView.getModel().displayModel.getTileSize());
    // Pixel y grows southward, so subtracting up moves the tap north of the entry's point: up 20
    // lands on the pin's body, while up -30 lands 30 px below the point.
    double y = MercatorProjection.latitudeToPixelY(lat, mapSize) - up;
    LatLong at = new LatLong(MercatorProjection.pixelYToLatitude(y, mapSize), lon);
    // The Point(40, 60) is the screen point passed with the tap; the summary dialog's x argument
    // is checked against its 40.
    return layer(activity).onTap(at, null, new Point(40, 60));
  }

  @Test
  public void categoryMapShowsAMarkerPerEntryAndOpensTheList() {
    EntriesMapActivity activity = open(EntriesMapActivity.createCategoryIntent(app, "2", "Beaches"));
    // Zoom 13 keeps the sample pins apart, so each entry gets its own marker.
    zoom(activity, 13);
    awaitMarkers(activity, "Cape Track", "Lookout Point", "River Walk", "Surf Beach");
    assertEquals("Beaches", activity.getSupportActionBar().getTitle().toString());

    // The list button starts EntriesListActivity with the category id and finishes the map, so
    // both the intent and isFinishing are checked.
    activity.findViewById(R.id.map_button_row_list_button).performClick();
    Intent list = shadowOf(activity).getNextStartedActivity();
    assertEquals(EntriesListActivity.class.getName(), list.getComponent().getClassName());
    assertEquals("2", list.getStringExtra("technology.grandma.rabbit.cat_id"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void overlappingMarkersFormOneLabelledMarkerThatRegroupsOnZoom() {
    EntriesMapActivity activity = open(EntriesMapActivity.createCategoryIntent(app, "3", "Cafes"));
    zoom(activity, 13);
    awaitMarkers(activity, "Corner Cafe", "Old Mill Bakery");
    // 20 px apart at zoom 11: the two pins overlap
    zoom(activity, 11);
    // Checked straight after the zoom with no polling: the two cafes form one marker, labelled
    // with their count.
    assertEquals(Arrays.asList("2 [Corner Cafe, Old Mill Bakery]"), markers(activity));
    // At zoom 11 the group's marker covers this point, and the tap returns false.
    assertFalse(tap(activity, -33.956, 115.076, 10)); // a group's marker opens nothing
    zoom(activity, 12);
    // One level in, the pins no longer overlap and each gets its own marker again.
    assertEquals(Arrays.asList("Corner Cafe", "Old Mill Bakery"), markers(activity));
  }

  @Test
  public void searchFindsEntriesByTextOrSaysNoMatch() {
    EntriesMapActivity activity = open(EntriesMapActivity.createCategoryIntent(app, "3", "Cafes"));
    zoom(activity, 13);
    awaitMarkers(activity, "Corner Cafe", "Old Mill Bakery");

    // onNewIntent is called directly with a search query; "zzz" matches no entry, so only a toast
    // appears and the title keeps the category name.
    activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "zzz"));
    assertEquals(app.getString(R.string.search_no_match), ShadowToast.getTextOfLatestToast());
    assertEquals("Cafes", activity.getSupportActionBar().getTitle().toString());

    // The leading space is dropped from the title, and the lowercase query still finds the entry
    // titled Surf Beach.
    activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", " beach"));
    awaitMarkers(activity, "Surf Beach");
    assertEquals("beach", activity.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void bookmarksModeShowsTheBookmarkedEntries() {
    // Both ids are bookmarked before the activity is built, so its first load already sees them.
    BookmarkStore.getInstance(app).addBookmark(app, "4");
    BookmarkStore.getInstance(app).addBookmark(app, "5");
    EntriesMapActivity activity = open(EntriesMapActivity.createBookmarksIntent(app, "Bookmarks"));
    zoom(activity, 13);
    awaitMarkers(activity, "Corner Cafe", "Surf Beach");
  }

  @Test
  public void tapOpensThePagerForAnEntryWithDetailsAndTheSummaryOtherwise() {
    EntriesMapActivity activity = open(EntriesMapActivity.createCategoryIntent(app, "2", "Beaches"));
    zoom(activity, 13);
    awaitMarkers(activity, "Cape Track", "Lookout Point", "River Walk", "Surf Beach");

    // Surf Beach has details, so the tap starts the pager with its id, the category mode and the
    // category id, letting the pager move through that category.
    assertTrue(tap(activity, -33.970, 115.010, 20)); // Surf Beach
    Intent pager = shadowOf(activity).getNextStartedActivity();
    assertEquals(EntryPagerActivity.class.getName(), pager.getComponent().getClassName());
    assertEquals("4", pager.getStringExtra("id"));
    assertEquals("catId", pager.getStringExtra("mode"));
    assertEquals("2", pager.getStringExtra("cat_id"));

    assertTrue(tap(activity, -33.930, 115.100, 10)); // Lookout Point: no details
    // The summary dialog is shown through the fragment manager, so the main looper is idled before
    // looking it up by tag.
    shadowOf(Looper.getMainLooper()).idle();
    SummaryDialogFragment summary =
        (SummaryDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("summaryDialog");
    assertNotNull(summary);
    TextView title = summary.requireView().findViewById(R.id.summary_dialog_title_textView);
    assertEquals("Lookout Point", title.getText().toString());
    assertEquals(40, summary.requireArguments().getInt("x"));
    // 30 px south of the point lies outside the pin, so nothing handles the tap.
    assertFalse(tap(activity, -33.930, 115.100, -30)); // below the pin: nothing
  }
}
