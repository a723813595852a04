/*
 * Prepares the process at startup. It sets up the mapsforge graphics factory and default
 * preferences. It empties the cache directory when the stored version code differs from the
 * current one, and it resets the entriesMapCreated flag. It copies every key/value row of the
 * provider's config table into the "preferencesConfig" preferences, which the activities read, and
 * then builds the catalog and marker-name caches.
 */
package technology.grandma.rabbit;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.io.File;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.catalog.CatalogCache;
import technology.grandma.rabbit.catalog.MarkerNameCache;
import technology.grandma.rabbit.provider.DataContract;

public class MainApplication extends Application {
  private final String [] columns = new String[] { "key", "value" };

  /**
   * Recursively delete everything in `path`.
   *
   * @param path dir to delete
   * @return true when the delete is successful
   */
  private static boolean deleteRecursive(File path) {
    boolean ok = true;
    // Children are deleted depth first, and the first failure stops the walk and leaves the
    // directory in place; a null path, or one that is neither a directory nor a file, gives false.
    if ((path != null) && (path.isDirectory())) {
      String [] files = path.list();
      if (files != null) {
        for (String file : files) {
          ok = deleteRecursive(new File(path, file));
          if (!ok) {
            break;
          }
        }
      }
      if (ok) {
        ok = path.delete();
      }
    } else if ((path != null) && path.isFile()) {
      ok = path.delete();
    } else {
      ok = false;
    }

    return ok;
  }

  /**
   * Clear cache
   *
   * @param context context whose cache dir is cleared
   */
  private static void clearCache(Context context) {
    try {
      // The cache directory itself is deleted as well. The result is ignored and any exception is
      // swallowed, so startup always goes on.
      deleteRecursive(context.getCacheDir());
    } catch (Exception e) {
      String errorMessage = "failed to clear cache: " + e.getMessage();
    }
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    AndroidGraphicFactory.createInstance(this);
    PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    int oldVersionCode = prefs.getInt("versionCode", 0);
    // a different version code clears the cache
    if (40 != oldVersionCode) {
      editor.putInt("versionCode", 40);
      clearCache(this);
    }
    // Reset at every process start; EntryPagerActivity uses this flag to choose between the map
    // view and the list view of bookmarks.
    editor.putBoolean("entriesMapCreated", false);
    editor.apply();
    /**
     * Copy the config values from the database into SharedPreferences.
     */
    SharedPreferences preferences =
            getApplicationContext().getSharedPreferences("preferencesConfig", MODE_PRIVATE);
    SharedPreferences.Editor configPrefsEditor = preferences.edit();
    Cursor cursor = getContentResolver().query(DataContract.ConfigsColumns.contentUri, columns,
            null, null, null);
    if (cursor != null) {
      // The editor is applied only when at least one row exists. Every value is stored as a
      // string, so callers such as SplashActivity parse numbers themselves.
      if (cursor.moveToFirst()) {
        do {
          String key = cursor.getString(0);
          String value = cursor.getString(1);
          configPrefsEditor.putString(key, value);
        } while (cursor.moveToNext());
        configPrefsEditor.apply();
      }
      cursor.close();
    }
    new CatalogCache(getApplicationContext());
    new MarkerNameCache(getApplicationContext());
  }
}
