package technology.grandma.rabbit;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class PhotoDetailedActivity extends DrawerActivity {

  /**
   * The uri travels as the "name" extra, which createFragment reads back.
   */
  public static Intent createIntent(Context context, String uri) {
    Intent i = new Intent(context, PhotoDetailedActivity.class);
    i.putExtra("name", uri);
    return i;
  }

  @Override
  protected Fragment createFragment() {
    return PhotoDetailFragment.newInstance(getIntent().getStringExtra("name"));
  }
}
