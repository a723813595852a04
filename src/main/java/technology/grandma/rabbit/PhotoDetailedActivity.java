package technology.grandma.rabbit;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class PhotoDetailedActivity extends DrawerActivity {

  /**
   * The image name travels as the "name" extra, which createFragment reads back.
   */
  public static Intent createIntent(Context context, String imageName) {
    Intent i = new Intent(context, PhotoDetailedActivity.class);
    i.putExtra("name", imageName);
    return i;
  }

  @Override
  protected Fragment createFragment() {
    return PhotoDetailFragment.newInstance(getIntent().getStringExtra("name"));
  }
}
