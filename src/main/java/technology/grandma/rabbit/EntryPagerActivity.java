/*
 * Shows entries one per page in a swipeable pager, with the rows picked by the "mode" extra:
 * bookmarks, one category, a text search, or a single entry. onCreate turns the extras into an SQL
 * selection and sort order, and a loader queries the entries provider with them. The adapter
 * repeats the cursor's rows eight times so swiping wraps around, and on the first load the pager
 * opens on the row whose id matches the "id" extra. onStop saves the current page so later loads
 * keep it. The streaming menu item follows the streaming service through onPrepareOptionsMenu,
 * onResume and a local broadcast receiver that lives between onResume and onPause.
 */
package technology.grandma.rabbit;

import androidx.loader.app.LoaderManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.provider.DataContract;
import technology.grandma.rabbit.streaming.RadioStreamingActivity;
import technology.grandma.rabbit.streaming.ServiceUtils;

/**
 * An activity that handles entry display and swiping to other entries
 */
public class EntryPagerActivity extends androidx.appcompat.app.AppCompatActivity {
  /**
   * Only the row id is queried; getItem passes it to EntryDetailFragment, which gets nothing else
   * from the cursor.
   */
  private static final String[] PROJECTION = new String[]{
          "_id"
  };

  private androidx.viewpager.widget.ViewPager viewPager;
  private CursorPagerAdapter adapter;
  private String selection;
  /**
   * The single, catId, search and bookmarks cases in onCreate each replace this default single
   * empty argument.
   */
  private String[] selectionArgs = new String[]{
          ""
  };
  /**
   * -1 means no page has been saved yet; onStop stores the pager's current page here, and
   * onLoadFinished then reuses it instead of searching for id again.
   */
  private int currentPosition = -1;
  private String sortOrder;
  private String mode;
  private String id;
  private String banner;
  private BroadcastReceiver streamingReceiver;
  private Menu menu;

  /**
   * Unlike the other factories, this one lets the caller pick the mode, so it can request any mode
   * onCreate handles, including "single_no_map_button"; cat_id and search are read only in the
   * catId and search modes.
   */
  public static Intent createIntent(Context context, String id, String mode, String banner, String catId,
                                    String search) {
    Intent intent = new Intent(context, EntryPagerActivity.class);
    intent.putExtra("mode", mode);
    intent.putExtra("id", id);
    intent.putExtra("banner", banner);
    intent.putExtra("cat_id", catId);
    intent.putExtra("search", search);
    return intent;
  }

  public static Intent createBookmarksIntent(Context context, String id, String banner, String sort) {
    Intent intent = new Intent(context, EntryPagerActivity.class);
    intent.putExtra("mode", "bookmarks");
    intent.putExtra("id", id);
    intent.putExtra("banner", banner);
    intent.putExtra("sort", sort);
    return intent;
  }

  public static Intent createCategoryIntent(Context context, String id, String banner, String sort,
                                            String catId) {
    Intent intent = new Intent(context, EntryPagerActivity.class);
    intent.putExtra("mode", "catId");
    intent.putExtra("id", id);
    intent.putExtra("banner", banner);
    intent.putExtra("sort", sort);
    intent.putExtra("cat_id", catId);
    return intent;
  }

  public static Intent createSearchIntent(Context context, String id, String banner, String sort,
                                          String search) {
    Intent intent = new Intent(context, EntryPagerActivity.class);
    intent.putExtra("mode", "search");
    intent.putExtra("id", id);
    intent.putExtra("banner", banner);
    intent.putExtra("sort", sort);
    intent.putExtra("search", search);
    return intent;
  }

  private void close() {
    finish();
  }

  /**
   * Single mode selects one row, so the adapter gives the pager exactly one page and no
   * wrap-around.
   */
  public static Intent createSingleIntent(Context context, String id, String banner) {
    Intent intent = new Intent(context, EntryPagerActivity.class);
    intent.putExtra("mode", "single");
    intent.putExtra("id", id);
    intent.putExtra("banner", banner);
    return intent;
  }

  /**
   * Runs only once menu has been set in onPrepareOptionsMenu, and shows the streaming item while
   * the streaming service is running.
   */
  private void updateStreamingMenuItem() {
    if (ServiceUtils.isServiceRunning(getApplicationContext())) {
      menu.findItem(R.id.menu_item_streaming).setVisible(true);
    } else {
      menu.findItem(R.id.menu_item_streaming).setVisible(false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mode = getIntent().getStringExtra("mode");
    id = getIntent().getStringExtra("id");
    banner = getIntent().getStringExtra("banner");
    sortOrder = getIntent().getStringExtra("sort");
    // Factories that pass no sort, such as createSingleIntent, fall back to ordering by prio and
    // then title.
    if (sortOrder == null) {
      sortOrder = "prio" + ", title";
    }
    switch (mode) {
      case "bookmarks":
        ArrayList<String> bookmarks = BookmarkStore.getInstance(getApplicationContext()).getBookmarks();
        int numBookmarks = bookmarks.size();
        selectionArgs = bookmarks.toArray(new String[numBookmarks]);
        // One placeholder per bookmark id. For example, two ids give "_id in (?, ?, ", which is
        // trimmed to "_id in (?, ?)"; no ids give "_id in ()", which matches no row.
        StringBuilder builderB = new StringBuilder("_id in (");
        for (int ii = 0; ii < numBookmarks; ii++) {
          builderB.append("?, ");
        }
        String s = builderB.toString();
        selection = s.substring(0, s.length() - (numBookmarks > 0 ? 2 : 0)) + ")"; /* this removes the last ", " and appends ")" */
        break;
      case "catId":
        // An entry belongs to the category when any of its three category columns equals catId, so
        // catId is bound three times; rows with an empty detail1 are left out.
        String catId = getIntent().getStringExtra("cat_id");
        selection = "(cidA=? OR cidB=? OR cidC=?) and " + "detail1!= ''";
        selectionArgs = new String[]{
                catId, catId, catId
        };
        break;
      case "search":
        // Each of the five placeholders gets the text wrapped in %, so "bay" matches any entry
        // whose title, summary or a detail column contains "bay" in any letter case; rows with an
        // empty detail1 are left out.
        String searchText = getIntent().getStringExtra("search");
        selection = "(title" +
                " LIKE ? COLLATE NOCASE OR summary" +
                " LIKE ? COLLATE NOCASE OR detail1" +
                " LIKE ? COLLATE NOCASE OR detail2" +
                " LIKE ? COLLATE NOCASE OR detail3" +
                " LIKE ? COLLATE NOCASE) and detail1" + "!= ''";
        selectionArgs = new String[]{
                "%" + searchText + "%",
                "%" + searchText + "%",
                "%" + searchText + "%",
                "%" + searchText + "%",
                "%" + searchText + "%"
        };
        break;
      case "single":
      case "single_no_map_button":
        // Both single modes query the same row; they differ only in the hideMap flag that getItem
        // passes on.
        selection = "_id=?";
        selectionArgs = new String[]{
                id
        };
        break;
    }

    viewPager = new androidx.viewpager.widget.ViewPager(this);
    viewPager.setId(R.id.viewPager);
    setContentView(viewPager);

    // The adapter has no cursor at first, so the pager shows zero pages until onLoadFinished swaps
    // one in.
    adapter = new CursorPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(adapter);
    // The callbacks read selection, selectionArgs and sortOrder from the fields, so the mode
    // switch above must run before the loader starts.
    LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

      @Override
      public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.CursorLoader(getApplicationContext(), DataContract.EntriesColumns.contentUri,
                PROJECTION, selection, selectionArgs, sortOrder);
      }

      @Override
      public void onLoadFinished(androidx.loader.content.Loader<Cursor> v, Cursor cursor) {
        int selectedPosition = 0;
        // Once onStop has saved a page, a reload such as after a data change keeps that page
        // rather than jumping back to the entry from the intent.
        if (currentPosition >= 0) {
          selectedPosition = currentPosition;
        } else if (cursor.moveToFirst()) {
          int i = 0;
          do {
            String entryId = cursor.getString(0);
            if (entryId.equals(id)) {
              // The offset 8 * count / 2 is a whole multiple of count, so the modulo in getItem
              // maps back to row i. Example: with 3 rows and the id at row 1, 1 + 8 * 3 / 2 = 13,
              // and 13 % 3 = 1. If no row matches, selectedPosition stays 0.
              int count = cursor.getCount();
              // place the entry in the middle of the repeated pages
              selectedPosition = i + 8 * count / 2;
              break;
            }
            i++;
          }
          while (cursor.moveToNext());
        }

        adapter.swapCursor(cursor);
        // With one row the adapter reports a single page, so there is no other page to move to.
        if (cursor.getCount() > 1) {
          viewPager.setCurrentItem(selectedPosition, false);
        }
      }

      @Override
      public void onLoaderReset(androidx.loader.content.Loader<Cursor> v) {
        // Without the cursor, getCount reports zero pages once the loader has released its data.
        adapter.swapCursor(null);
        adapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // These values are copied in from the provider's config table by MainApplication; a missing
    // disclaimer or privacy URL is read as an empty string.
    SharedPreferences configPrefs = getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
    switch (item.getItemId()) {
      case android.R.id.home:
        close();
        return true;
      case R.id.menu_item_streaming:
        Intent streamingIntent = new Intent(this, RadioStreamingActivity.class);
        startActivity(streamingIntent);
        return true;
      case R.id.menu_show_bookmarks:
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The map view of bookmarks is used only when the entriesMapCreated flag is set, which
        // MainApplication resets to false at each process start; otherwise the list view is
        // opened. CLEAR_TOP brings back an existing instance from the back stack.
        if (preferences.getBoolean("entriesMapCreated", false)) {
          Intent intent = EntriesMapActivity.createBookmarksIntent(this, getString(R.string.Bookmarks));
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.setAction("technology.grandma.margriver.SHOWBOOKMARKS");
          startActivity(intent);
          return true;
        } else {
          Intent intent = EntriesListActivity.createBookmarksIntent(this, getString(R.string.Bookmarks));
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.setAction("technology.grandma.margriver.SHOWBOOKMARKS");
          startActivity(intent);
          return true;
        }
      case R.id.disclaimer:
        LinkOpener.openLink(configPrefs.getString("disclaimerUrl", ""), this);
        return true;
      case R.id.contact_us:
        DrawerActivity.sendEmail("info@mail.example", this);
        return true;
      case R.id.privacy:
        LinkOpener.openLink(configPrefs.getString("privacyUrl", ""), this);
        return true;
      case R.id.review_app:
        DrawerActivity.openPlayStoreListing(this);
        return true;
      case R.id.settings:
        Intent settingsIntent = SettingsActivity.createIntent(this);
        startActivity(settingsIntent);
        return true;
      case R.id.sync_now:
        SyncScheduler.scheduleSync(getApplicationContext());
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // onResume registers a new receiver each time, so unregistering and clearing it here keeps at
    // most one receiver registered.
    if (streamingReceiver != null) {
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(streamingReceiver);
      streamingReceiver = null;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    BookmarksMenuHelper.updateBookmarksVisibility(menu, getApplicationContext());
    // The menu is kept for onResume and the broadcast receiver, which both change the streaming
    // item after the menu exists.
    this.menu = menu;
    updateStreamingMenuItem();
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Before the first onPrepareOptionsMenu there is no menu to update yet.
    if (menu != null) {
      updateStreamingMenuItem();
    }
    streamingReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the menu is prepared are dropped; onPrepareOptionsMenu
        // later sets the item from the service state.
        if (menu == null) {
          return;
        }
        String action = intent.getAction();
        if (action != null) {
          if (action.equals("streamingStopped")) {
            menu.findItem(R.id.menu_item_streaming).setVisible(false);
          } else if (action.equals("streamingStarted")) {
            menu.findItem(R.id.menu_item_streaming).setVisible(true);
          }
        }
      }
    };
    IntentFilter streamingFilter = new IntentFilter("streamingStopped");
    streamingFilter.addAction("streamingStarted");
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(streamingReceiver, streamingFilter);
  }

  @Override
  public void onStop() {
    // The page is saved before stopping so that the next onLoadFinished puts the user back on it.
    currentPosition = viewPager.getCurrentItem();
    super.onStop();
  }

  /**
   * Pager adapter for use with a Cursor
   */
  private class CursorPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    /**
     * Null until the loader delivers rows, and null again after a loader reset.
     */
    private Cursor cursor = null;

    CursorPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      // With more than one row the rows repeat eight times so swiping wraps around, for example 5
      // rows give 40 pages; a single row gives one page and no cursor gives none.
      if (cursor != null) {
        if (cursor.getCount() > 1) {
          /**
           * The first arg to the multiplication below represents a number of
           * rotations of the pager.
           */
          return 8 * cursor.getCount();
        }
        return cursor.getCount();
      }
      return 0;
    }

    @Override
    public Fragment getItem(int position) {

      // Maps a repeated page back to its row, for example page 13 with 3 rows is row 1.
      int actualPosition = position % cursor.getCount();
      if (cursor.moveToPosition(actualPosition)) {
        // The map button is hidden only in the "single_no_map_button" mode.
        boolean hideMap = mode.equals("single_no_map_button");
        return EntryDetailFragment.newInstance(banner, cursor.getString(0), hideMap);
      } else {
        return null;
      }
    }

    void swapCursor(Cursor c) {
      // notifyDataSetChanged makes the pager call getCount again and rebuild its pages for the new
      // rows.
      cursor = c;
      notifyDataSetChanged();
    }
  }
}
