/*
 * Map counterpart of the entry list, with the same three modes and intent builders, that builds an
 * EntriesMapFragment. showEntries switches back to the list in the same mode and finishes this
 * activity. A default-preferences flag, entriesMapCreated, is set true on create and false on
 * destroy. Activity results, permission results and new search or bookmark intents are forwarded
 * to the hosted fragment.
 */
package technology.grandma.rabbit;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import technology.grandma.margriver.R;

public class EntriesMapActivity extends DrawerActivity
    implements EntriesMapFragment.EntriesMapListener, ActivityCompat.OnRequestPermissionsResultCallback {

  public static Intent createCategoryIntent(Context appContext,
                                            String categoryID,
                                            String category) {
    Intent i = new Intent(appContext, EntriesMapActivity.class);
    i.putExtra("technology.grandma.rabbit.mode", "catId");
    i.putExtra("technology.grandma.rabbit.cat_id", categoryID);
    i.putExtra("technology.grandma.rabbit.banner", category);
    return i;
  }

  public static Intent createBookmarksIntent(Context appContext,
                                             String category) {
    Intent i = new Intent(appContext, EntriesMapActivity.class);
    i.putExtra("technology.grandma.rabbit.mode", "bookmarks");
    i.putExtra("technology.grandma.rabbit.banner", category);
    return i;
  }

  public static Intent createSearchIntent(Context appContext,
                                          String query,
                                          String category) {
    Intent i = new Intent(appContext, EntriesMapActivity.class);
    i.putExtra("technology.grandma.rabbit.mode", "search");
    // The query goes under the Esearch key, not the list activity's search key. createFragment
    // reads this same key, so the two must change together.
    i.putExtra("technology.grandma.rabbit.Esearch", query);
    i.putExtra("technology.grandma.rabbit.banner", category);
    return i;
  }

  @Override
  protected Fragment createFragment() {
    final String mode = getIntent().getStringExtra("technology.grandma.rabbit.mode");
    final String banner = getIntent().getStringExtra("technology.grandma.rabbit.banner");

    // A missing mode extra makes this switch on null throw NullPointerException; an unknown mode
    // throws RuntimeException.
    switch (mode) {
      case "catId":
        return EntriesMapFragment.newCategoryInstance(
            getIntent().getStringExtra("technology.grandma.rabbit.cat_id"), banner);

      case "search":
        return EntriesMapFragment.newSearchInstance(
            getIntent().getStringExtra("technology.grandma.rabbit.Esearch"), banner);

      case "bookmarks":
        return EntriesMapFragment.newBookmarksInstance(banner);

      default:
        throw new RuntimeException("EntriesMapFragment bad mode=" + mode);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is handed to the fragment in the container, if one is present.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // apply updates the in-memory preferences at once and writes them to disk in the background.
    PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext())
        .edit()
        .putBoolean("entriesMapCreated", true)
        .apply();
  }

  @Override
  public void onDestroy() {
    // The flag is cleared before super.onDestroy. A process killed without onDestroy running
    // leaves it true.
    PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext())
        .edit()
        .putBoolean("entriesMapCreated", false)
        .apply();
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // The container is assumed to hold an EntriesMapFragment; search and bookmark actions are
    // forwarded to it, and others are ignored.
    EntriesMapFragment f = (EntriesMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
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
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The results are passed on to the fragment in the container, and skipped when no fragment is
    // attached.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (fragment != null) {
      fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void showEntries(String mode, String categoryID, String category, String search) {
    // Each mode rebuilds the list intent from the same category, id and search values this map was
    // started with.
    switch (mode) {
      case "catId":
        startActivity(EntriesListActivity.createCategoryIntent(this, categoryID, category));
        break;

      case "search":
        startActivity(EntriesListActivity.createSearchIntent(this, search, category));
        break;

      case "bookmarks":
        startActivity(EntriesListActivity.createBookmarksIntent(this, category));
        break;

      default:

    }
    // finish runs even when no case matched and nothing was started.
    finish();
  }
}
