/*
 * Hosts an entry list in one of three modes, catId, search or bookmarks, chosen by the mode extra
 * that the static intent builders write. createFragment reads the mode and banner back to build
 * the matching EntryListFragment. Selecting an entry opens either a pager or a single-entry map. A
 * map request switches to the map view in the same mode and finishes this activity. New search or
 * bookmark intents and permission results are forwarded to the hosted fragment.
 */
package technology.grandma.rabbit;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import technology.grandma.margriver.R;

public class EntriesListActivity extends DrawerActivity
    implements EntryListFragment.EntryListListener, ActivityCompat.OnRequestPermissionsResultCallback {

  /**
   * Every builder sets the mode and the banner. Only catId adds a category id and only search adds
   * a query, and createFragment reads each of these extras only in its own mode.
   */
  public static Intent createCategoryIntent(Context appContext,
                                            String categoryID,
                                            String category) {
    Intent i = new Intent(appContext, EntriesListActivity.class);

    i.putExtra("technology.grandma.rabbit.mode", "catId");
    i.putExtra("technology.grandma.rabbit.cat_id", categoryID);
    i.putExtra("technology.grandma.rabbit.banner", category);
    return i;
  }

  public static Intent createBookmarksIntent(Context appContext,
                                             String category) {
    Intent i = new Intent(appContext, EntriesListActivity.class);

    i.putExtra("technology.grandma.rabbit.mode", "bookmarks");
    i.putExtra("technology.grandma.rabbit.banner", category);
    return i;
  }

  public static Intent createSearchIntent(Context appContext,
                                          String query,
                                          String category) {
    Intent i = new Intent(appContext, EntriesListActivity.class);

    i.putExtra("technology.grandma.rabbit.mode", "search");
    i.putExtra("technology.grandma.rabbit.search", query);
    i.putExtra("technology.grandma.rabbit.banner", category);
    return i;
  }

  @Override
  protected Fragment createFragment() {
    final String mode = getIntent().getStringExtra("technology.grandma.rabbit.mode");
    final String banner = getIntent().getStringExtra("technology.grandma.rabbit.banner");

    // A missing mode extra leaves mode null, and a switch on a null String throws
    // NullPointerException; an unknown mode throws RuntimeException.
    switch (mode) {
      case "catId":
        return EntryListFragment.newCategoryInstance(
            getIntent().getStringExtra("technology.grandma.rabbit.cat_id"), banner);

      case "search":
        return EntryListFragment.newSearchInstance(
            getIntent().getStringExtra("technology.grandma.rabbit.search"), banner);

      case "bookmarks":
        return EntryListFragment.newBookmarksInstance(banner);

      default:
        throw new RuntimeException("EntriesListFragment mode=" + mode);
    }
  }

  @Override
  public void onEntrySelected(String mode,
                              String id,
                              String category,
                              String search,
                              String sortOrder,
                              boolean hasDetails,
                              String entryID) {
    Intent i;

    // Entries with details open in the pager for the current mode; other entries open in a
    // single-entry map.
    if (hasDetails) {
      i = new Intent(this, EntryPagerActivity.class);

      // An unmatched mode keeps the intent built just above, which has no extras.
      switch (mode) {

        case "catId":
          i = EntryPagerActivity.createCategoryIntent(this, entryID, category, sortOrder, id);
          break;

        case "search":
          i = EntryPagerActivity.createSearchIntent(this, entryID, category, sortOrder, search);
          break;

        case "bookmarks":
          i = EntryPagerActivity.createBookmarksIntent(this, entryID, category, sortOrder);
          break;

        default:
      }
    } else {
      // Entries without details ignore the mode and are opened by entry id alone.
      i = EntryMapActivity.createIntent(this, entryID);
    }
    startActivity(i);
  }

  @Override
  public void onMapRequested(String mode, String id, String category, String search) {
    // The map intents take the search text or the category id as the mode needs, and the banner
    // always comes from the category.
    switch (mode) {
      case "catId":
        startActivity(EntriesMapActivity.createCategoryIntent(this, id, category));
        break;

      case "search":
        startActivity(EntriesMapActivity.createSearchIntent(this, search, category));
        break;

      case "bookmarks":
        startActivity(EntriesMapActivity.createBookmarksIntent(this, category));
        break;

      default:
    }
    // finish runs for every mode, even an unmatched one that started nothing, so the map takes the
    // list's place instead of stacking above it.
    finish();
  }

  @Override
  public void onFinishRequested() {
    finish();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // The container is assumed to hold an EntryListFragment. A search intent reruns the query, the
    // bookmarks action switches the list to bookmarks, and other actions are ignored.
    EntryListFragment f = (EntryListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if ("android.intent.action.SEARCH".equals(intent.getAction())) {
      f.performSearch(intent.getStringExtra("query"));
    } else if ("technology.grandma.margriver.SHOWBOOKMARKS".equals(intent.getAction())) {
      f.showBookmarks();
    }
  }

  @TargetApi(23)
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // The results are passed on to the fragment in the container, and skipped when no fragment is
    // attached.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (fragment != null) {
      fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
