/*
 * Hosts SettingsFragment in the drawer layout that DrawerActivity supplies, opened through
 * createIntent. The Up button finishes the activity and returns to whichever screen started it.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

public class SettingsActivity extends DrawerActivity {

  public static Intent createIntent(Context context) {
    return new Intent(context, SettingsActivity.class);
  }

  @Override
  protected Fragment createFragment() {
    return new SettingsFragment();
  }

  /**
   * SettingsFragment shows the Up button but does not handle it: Up closes the settings here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Returns true so the superclass does not handle Up as well.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
