/*
 * Shows a single entry on a map. createIntent stores the entry id under the key id, which
 * createFragment reads back to build an EntryMapFragment. Activity results and permission results
 * are forwarded to the fragment in the container when one is present.
 */
package technology.grandma.rabbit;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import technology.grandma.margriver.R;

public class EntryMapActivity extends DrawerActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback {

  public static Intent createIntent(Context appContext,
                                    String id) {
    Intent i = new Intent(appContext, EntryMapActivity.class);

    // The key is the bare string id, not the package-prefixed form the other activities use, so a
    // change here must also be made in createFragment.
    i.putExtra("id", id);
    return i;
  }

  @Override
  protected Fragment createFragment() {
    return EntryMapFragment.newInstance(
        getIntent().getStringExtra("id"));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result goes to the hosted fragment when one is attached, and is dropped otherwise.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  @TargetApi(23)
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (fragment != null) {
      fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
