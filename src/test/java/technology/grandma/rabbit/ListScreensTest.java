/*
 * Drives the category grid, the entries list and the bookmark list through Robolectric against the
 * bundled sample data, checking which rows appear, in what order, and which activity each tap,
 * long press or search starts. The lists fill asynchronously, so every row check goes through
 * awaitTitles, which pumps the main looper via StartAppTest.await until the laid-out children
 * match. Started intents are only inspected, except that a search intent is fed into a fresh
 * EntriesListActivity. BookmarkStore is shared between tests, so clearBookmarks empties it after
 * each test and resets the WorkManager delegate.
 */
package technology.grandma.rabbit;

import static technology.grandma.rabbit.StartAppTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.streaming.RadioStreamingActivity;

/** The category list, the entries list and the bookmarks list with the bundled sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ListScreensTest {
  /**
   * Extras are keyed by this package prefix plus a short name, e.g. P + "cat_id"; the pager intent
   * in the tap test uses bare keys such as "id" and "mode" instead.
   */
  private static final String P = "technology.grandma.rabbit.";
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void clearBookmarks() {
    // BookmarkStore is obtained per application, so without this a bookmark added in one test
    // would still be in the store for the next.
    BookmarkStore.getInstance(app).clearBookmarks(app);
    // Clears the static WorkManager so that the next test's getInstance or initialize starts from
    // no instance.
    WorkManagerImpl.setDelegate(null);
  }

  private static List<String> texts(RecyclerView list, int textId) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      result.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
    }
    return result;
  }

  private static void awaitTitles(RecyclerView list, String... titles) {
    // Whole-list equality, order included: an extra, missing or misplaced row keeps the loop
    // waiting until await fails after 15 s.
    await(() -> texts(list, R.id.list_item_entry_titleTextView).equals(Arrays.asList(titles)));
  }

  private View row(RecyclerView list, String title) {
    // For a title that is not shown, indexOf gives -1 and getChildAt(-1) returns null, so the
    // caller's click throws.
    int i = texts(list, R.id.list_item_entry_titleTextView).indexOf(title);
    return list.getChildAt(i);
  }

  private static Intent nextStarted(Activity activity) {
    // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
    // exactly one start; asserting non-null makes a missing start fail here.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull(intent);
    return intent;
  }

  private static String target(Intent intent) {
    return intent.getComponent().getClassName();
  }

  private ActivityController<EntriesListActivity> openList(Intent intent) {
    return Robolectric.buildActivity(EntriesListActivity.class, intent).setup();
  }

  @Test
  public void categoryListShowsCategoriesAndOpensThem() {
    // getInstance throws IllegalStateException when nothing has initialised WorkManager; catching
    // it lets this test run with or without an existing instance.
    try {
      WorkManager.getInstance(app); // the list's activity schedules the sync
    } catch (IllegalStateException notYet) {
      WorkManager.initialize(app, new Configuration.Builder().build());
    }
    CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
    RecyclerView grid = activity.findViewById(R.id.categoryRecyclerView);
    // hidden categories are left out; prio orders the rest
    await(() -> texts(grid, R.id.list_item_category_titleTextView)
        .equals(Arrays.asList("Walks", "Beaches", "Cafes", "Radio")));
    // Only the first tile's icon is checked for a drawable.
    ImageView icon = grid.getChildAt(0).findViewById(R.id.list_item_category_imageImageView);
    assertNotNull(icon.getDrawable());
    // The cast requires the background to be set as a BitmapDrawable; a non-null bitmap shows the
    // image was decoded.
    ImageView background = activity.findViewById(R.id.categoryBackgrndImageView);
    assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap()); // mainScreenImage

    // Child 1 is Beaches, so the list intent carries cat_id "2" and the tile title as banner.
    grid.getChildAt(1).performClick();
    Intent list = nextStarted(activity);
    assertEquals(EntriesListActivity.class.getName(), target(list));
    assertEquals("2", list.getStringExtra(P + "cat_id"));
    assertEquals("Beaches", list.getStringExtra(P + "banner"));

    // Child 3 is Radio, which starts RadioStreamingActivity instead of an entries list.
    grid.getChildAt(3).performClick();
    assertEquals(RadioStreamingActivity.class.getName(), target(nextStarted(activity)));

    // A long press on the same Beaches tile opens that category's map rather than its list, with
    // the same cat_id.
    grid.getChildAt(1).performLongClick();
    Intent map = nextStarted(activity);
    assertEquals(EntriesMapActivity.class.getName(), target(map));
    assertEquals("2", map.getStringExtra(P + "cat_id"));

    // The query " river " arrives trimmed as "river" in the search extra; the intent is then
    // opened for real, and only River Walk must match.
    activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", " river "));
    Intent search = nextStarted(activity);
    assertEquals("river", search.getStringExtra(P + "search"));
    EntriesListActivity found = openList(search).get();
    awaitTitles(found.findViewById(R.id.entryRecyclerView), "River Walk");
  }

  @Test
  public void entriesListSortsByEachOrderAndFollowsTheLocation() {
    // With fine location granted the list can follow location updates; until a fix arrives,
    // distances are measured from the fixed town-centre point named in the footer.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    EntriesListActivity activity = openList(EntriesListActivity.createCategoryIntent(app, "2", "Beaches")).get();
    RecyclerView list = activity.findViewById(R.id.entryRecyclerView);
    TextView footer = activity.findViewById(R.id.entry_list_footer_textView);

    awaitTitles(list, "River Walk", "Cape Track", "Lookout Point", "Surf Beach"); // recommended: prio
    assertEquals("Distance from Town centre", footer.getText().toString());
    // The A–Z control re-sorts the same four entries alphabetically.
    activity.findViewById(R.id.entry_list_AZ).performClick();
    awaitTitles(list, "Cape Track", "Lookout Point", "River Walk", "Surf Beach");
    activity.findViewById(R.id.entry_list_distance).performClick();
    awaitTitles(list, "River Walk", "Lookout Point", "Surf Beach", "Cape Track"); // from -33.955,115.075

    // a fix at Cape Track, inside the map area: distances from here
    Location here = new Location(LocationManager.GPS_PROVIDER);
    // Cape Track's own position, so its distance becomes 0 m and it moves to the top while the
    // list stays in distance order.
    here.setLatitude(-33.915);
    here.setLongitude(115.020);
    // The shadow delivers this fix to registered listeners; the list re-sorts and the footer
    // switches to "your location".
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .simulateLocation(here);
    awaitTitles(list, "Cape Track", "Surf Beach", "River Walk", "Lookout Point");
    assertEquals("Distance from your location", footer.getText().toString());
    assertEquals("0 m away", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_entry_distance))
        .getText().toString());

    // The footer map button both starts the category map with the same cat_id and finishes the
    // list, hence isFinishing below.
    activity.findViewById(R.id.entry_list_footer_map_button).performClick();
    Intent map = nextStarted(activity);
    assertEquals(EntriesMapActivity.class.getName(), target(map));
    assertEquals("2", map.getStringExtra(P + "cat_id"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void tapOpensThePagerOrTheMapOfAnEntryWithoutDetails() {
    EntriesListActivity activity = openList(EntriesListActivity.createCategoryIntent(app, "2", "Beaches")).get();
    RecyclerView list = activity.findViewById(R.id.entryRecyclerView);
    awaitTitles(list, "River Walk", "Cape Track", "Lookout Point", "Surf Beach");

    // Cape Track opens the pager in "catId" mode, with id and cat_id both "2", the category's id.
    row(list, "Cape Track").performClick();
    Intent pager = nextStarted(activity);
    assertEquals(EntryPagerActivity.class.getName(), target(pager));
    assertEquals("catId", pager.getStringExtra("mode"));
    assertEquals("2", pager.getStringExtra("id"));
    assertEquals("2", pager.getStringExtra("cat_id"));

    // Lookout Point, entry 3, opens the single-entry map instead of the pager.
    row(list, "Lookout Point").performClick();
    Intent map = nextStarted(activity);
    assertEquals(EntryMapActivity.class.getName(), target(map));
    assertEquals("3", map.getStringExtra("id"));
  }

  @Test
  public void searchWithinTheListReusesItOrSaysNoMatch() {
    // Category 1, Walks, holds only River Walk and Cape Track.
    EntriesListActivity activity = openList(EntriesListActivity.createCategoryIntent(app, "1", "Walks")).get();
    RecyclerView list = activity.findViewById(R.id.entryRecyclerView);
    awaitTitles(list, "River Walk", "Cape Track");

    // A query matching nothing leaves the list unchanged and only shows the search_no_match toast.
    activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "nothing like this"));
    assertEquals(app.getString(R.string.search_no_match), ShadowToast.getTextOfLatestToast());
    // "beach " is trimmed to "beach"; the match Surf Beach is not in Walks, so this search covers
    // all entries, and the action bar title becomes the trimmed query.
    activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "beach "));
    awaitTitles(list, "Surf Beach");
    assertEquals("beach", activity.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void bookmarksListFollowsTheStore() {
    BookmarkStore store = BookmarkStore.getInstance(app);
    store.addBookmark(app, "5");
    store.addBookmark(app, "1");
    // A repeated add keeps one copy, and order is insertion order; the store persists as a JSON
    // array string under "bookmarks".
    store.addBookmark(app, "1");
    assertEquals(Arrays.asList("5", "1"), store.getBookmarks());
    assertEquals("[\"5\",\"1\"]",
        PreferenceManager.getDefaultSharedPreferences(app).getString("bookmarks", null));

    // Bookmarks "5" and "1" show as River Walk then Corner Cafe, so the list's order is not the
    // bookmark order.
    ActivityController<EntriesListActivity> controller =
        openList(EntriesListActivity.createBookmarksIntent(app, "Bookmarks"));
    RecyclerView list = controller.get().findViewById(R.id.entryRecyclerView);
    awaitTitles(list, "River Walk", "Corner Cafe");

    // The removal is only checked after the pause/resume cycle below.
    store.removeBookmark(app, "5");
    controller.pause().resume(); // the list re-reads the bookmarks when it resumes
    awaitTitles(list, "River Walk");

    List<String> received = new ArrayList<>();
    // Collects the actions of local broadcasts; LocalBroadcastManager delivers through the main
    // looper, hence the idle before reading received.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent.getAction());
      }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("bookmarksCleared"));
    store.clearBookmarks(app);
    shadowOf(Looper.getMainLooper()).idle();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    assertEquals(Arrays.asList("bookmarksCleared"), received);
    // Clearing removes the key entirely rather than storing an empty array.
    assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("bookmarks", null));
    assertTrue(controller.get().isFinishing()); // the list closes with no bookmarks left
  }
}
