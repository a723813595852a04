/*
 * Launches SplashActivity, advances the main looper exactly to the splash delay read from the
 * preferencesConfig store, then follows the started intent into CategoryListActivity and prints
 * its title, tiles, drawer rows and store error dialog. await and titles are static package
 * helpers; ListScreensTest imports await. WorkManager is initialised before each test with an
 * executor that drops every command, and reset after it.
 */
package technology.grandma.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import technology.grandma.margriver.R;

/**
 * Starts the app from its launcher, SplashActivity, with the bundled sample data, follows it to the
 * category list and prints what that screen shows: `mvn -q test -Dtest=StartAppTest`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUpWorkManager() {
    // the category list schedules the sync; the work is recorded but not run here
    WorkManager.initialize(app, new Configuration.Builder().setExecutor(command -> { }).build());
  }

  @After
  public void resetWorkManager() {
    // Clears the static instance so the next @Before can call WorkManager.initialize again.
    WorkManagerImpl.setDelegate(null);
  }

  /** Runs the main looper (loaders answer from a background thread) until the condition holds. */
  static void await(BooleanSupplier condition) {
    // Each round advances looper time by 20 ms and sleeps 10 ms of real time so background loader
    // threads can post their results; 15 s of wall-clock time is the limit.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  /**
   * Same as ListScreensTest.texts, fixed to the category title view.
   */
  static List<String> titles(RecyclerView grid) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < grid.getChildCount(); i++) {
      result.add(((TextView) grid.getChildAt(i).findViewById(R.id.list_item_category_titleTextView)).getText().toString());
    }
    return result;
  }

  @Test
  public void startShowsSplashThenCategoryList() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // Both values are stored as strings; a missing splashDisplayTimeMsec gives "" and makes
    // parseInt throw NumberFormatException.
    String image = app.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).getString("splashScreenImage", "");
    int time = Integer.parseInt(app.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).getString("splashDisplayTimeMsec", ""));
    assertNotNull(((ImageView) splash.findViewById(R.id.splash_ImageView)).getDrawable());
    System.out.println("Splash screen: images/" + image + " for " + time + " ms");

    // One millisecond short of the delay must start nothing and the next millisecond must start
    // the list, pinning the delay exactly: with 2000 ms, idling 1999 ms gives no intent, one more
    // gives it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - 1));
    assertNull(shadowOf(splash).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(CategoryListActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());

    // Building the list from the splash's own intent passes on whatever extras the splash set.
    CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class, next).setup().get();
    RecyclerView grid = home.findViewById(R.id.categoryRecyclerView);
    await(() -> grid.getChildCount() > 0);
    System.out.println("Category list (" + home.getSupportActionBar().getTitle() + "):");
    for (String title : titles(grid)) System.out.println("  " + title);
    ListView drawer = home.findViewById(R.id.left_drawer);
    // The drawer fills asynchronously too, so its count is awaited separately from the grid.
    await(() -> drawer.getCount() > 0);
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < drawer.getCount(); i++) {
      // getView with a null convertView inflates each row afresh, so every adapter row is read,
      // not only laid-out ones.
      rows.append(i == 0 ? "" : ", ").append(((TextView) drawer.getAdapter().getView(i, null, drawer)
          .findViewById(R.id.drawer_list_item_titleTextView)).getText());
    }
    System.out.println("Drawer: " + rows);
    DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("storeErrorDialog");
    assertTrue(dialog.getDialog().isShowing());
    // The dialog's first child is read as its message text.
    ViewGroup content = (ViewGroup) dialog.requireView();
    System.out.println("Store dialog over the list: \"" + ((TextView) content.getChildAt(0)).getText()
        + "\" [" + ((TextView) content.findViewById(R.id.store_error_dialog_cancel)).getText() + "]");
  }

  @Test
  public void withoutSplashImageTheListOpensAtOnce() {
    // commit() writes synchronously, so the splash created next reads preferences without the
    // image key.
    app.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).edit().remove("splashScreenImage").commit();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertNull(((ImageView) splash.findViewById(R.id.splash_ImageView)).getDrawable());
    // With no image the list is started during setup itself, before any looper time is advanced.
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(CategoryListActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }
}
