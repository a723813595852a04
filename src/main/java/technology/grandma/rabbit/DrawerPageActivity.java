/*
 * Shows a single drawer page. createIntent stores the page id under an extra key, and
 * createFragment reads the same key back to build the page fragment.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class DrawerPageActivity extends DrawerActivity {

  public static Intent createIntent(Context appContext, String pageId) {
    Intent i = new Intent(appContext, DrawerPageActivity.class);
    i.putExtra("technology.grandma.rabbit.id", pageId);
    return i;
  }

  @Override
  protected Fragment createFragment() {
    return DrawerPageFragment.newInstance(getIntent().getStringExtra("technology.grandma.rabbit.id"));
  }
}
