/*
 * Runs the drawer, the drawer pages, the options menu, the settings screen and the store dialog in
 * Robolectric, asserting on the intents each click starts and on the stored state it changes.
 * setUp gives WorkManager an executor that never runs work and records a recent sync so the home
 * screen queues none; tearDown resets WorkManager and clears the bookmarks, since both outlive a
 * test. next consumes one started activity at a time, so every launch is checked in the order it
 * happened.
 */
package technology.grandma.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static technology.grandma.rabbit.StartAppTest.await;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import technology.grandma.margriver.R;

/** The drawer, the drawer pages, the options menu, the settings screen and the store dialog. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // The executor drops every command, so queued work stays queued and can be inspected.
    WorkManager.initialize(app, new Configuration.Builder().setExecutor(command -> { }).build());
    // a sync ran just now, so opening the home screen schedules none
    PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastSyncTime", System.currentTimeMillis()).commit();
  }

  @After
  public void tearDown() {
    // Clears the WorkManager singleton so the next test's initialize does not meet an existing
    // instance.
    WorkManagerImpl.setDelegate(null);
    // Bookmarks are kept in preferences and would leak into the next test.
    BookmarkStore.getInstance(app).clearBookmarks(app);
  }

  private static Intent next(Activity activity) {
    // Each call takes the next launched intent off the queue; null means nothing was started.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull(intent);
    return intent;
  }

  private static String target(Intent intent) {
    return intent.getComponent().getClassName();
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void drawerListsRowsAndOpensPagesAndRestart() {
    CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
    ListView drawer = home.findViewById(R.id.left_drawer);
    // The drawer rows arrive after setup, so the test waits for all three.
    await(() -> drawer.getCount() == 3);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < 3; i++) rows.add(text(drawer.getAdapter().getView(i, null, drawer), R.id.drawer_list_item_titleTextView));
    assertEquals(Arrays.asList("Home", "About", "Getting here"), rows);

    // Row 1 opens the About page, passed as id "2".
    drawer.performItemClick(null, 1, 0);
    Intent pageIntent = next(home);
    assertEquals(DrawerPageActivity.class.getName(), target(pageIntent));
    assertEquals("2", pageIntent.getStringExtra("technology.grandma.rabbit.id"));
    drawer.performItemClick(null, 0, 0);
    Intent restart = next(home);
    assertEquals(CategoryListActivity.class.getName(), target(restart));
    // Equality checks that CLEAR_TOP is the only flag set on the intent.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());

    // Built from the captured intent so the page reads the same id the drawer sent.
    DrawerPageActivity page = Robolectric.buildActivity(DrawerPageActivity.class, pageIntent).setup().get();
    View view = page.findViewById(R.id.drawer_page);
    View image1 = view.findViewById(R.id.page_image1_imageView);
    // The first image becomes visible only once the page content has loaded.
    await(() -> image1.getVisibility() == View.VISIBLE);
    assertEquals("About", page.getSupportActionBar().getTitle());
    assertEquals("A guide to the walks, beaches and cafes around town.", text(view, R.id.page_text1_textView).trim());
    assertEquals(View.VISIBLE, page.findViewById(R.id.page_text2_textView).getVisibility());
    // The second text is shown while the second image stays hidden.
    assertEquals(View.GONE, page.findViewById(R.id.page_image2_imageView).getVisibility());
    assertEquals("Visitor centre", text(view, R.id.page_link1_textView));
    assertEquals("Weather", text(view, R.id.page_link2_textView));
    // The third link's whole layout is hidden.
    assertEquals(View.GONE, page.findViewById(R.id.page_link3_layout).getVisibility());

    page.findViewById(R.id.page_link1_textView).performClick();
    Intent link = next(page);
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("https://visit.example.com", link.getDataString());
    image1.performClick();
    Intent photo = next(page);
    assertEquals(PhotoDetailedActivity.class.getName(), target(photo));
    // The photo screen gets the image's file name.
    assertEquals("about.png", photo.getStringExtra("name"));
  }

  @Test
  public void optionsMenuItems() throws Exception {
    CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
    // One bookmark so the clear can be seen to take effect.
    BookmarkStore.getInstance(app).addBookmark(app, "1");

    shadowOf(home).clickMenuItem(R.id.menu_clear_bookmarks);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.clear_bm_msg), text(ask.getWindow().getDecorView(), android.R.id.message));
    // Still one: nothing is cleared until the positive button is clicked.
    assertEquals(1, BookmarkStore.getInstance(app).getBookmarkCount());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, BookmarkStore.getInstance(app).getBookmarkCount());
    // The stored value is removed entirely, not left as an empty list.
    assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("bookmarks", null));

    // bookmarks open in the list until the entries map has been created once, then on the map
    shadowOf(home).clickMenuItem(R.id.menu_show_bookmarks);
    Intent bookmarks = next(home);
    assertEquals(EntriesListActivity.class.getName(), target(bookmarks));
    assertEquals("technology.grandma.margriver.SHOWBOOKMARKS", bookmarks.getAction());
    assertEquals("bookmarks", bookmarks.getStringExtra("technology.grandma.rabbit.mode"));
    // The flag alone switches where bookmarks open.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("entriesMapCreated", true).commit();
    shadowOf(home).clickMenuItem(R.id.menu_show_bookmarks);
    assertEquals(EntriesMapActivity.class.getName(), target(next(home)));

    shadowOf(home).clickMenuItem(R.id.settings);
    assertEquals(SettingsActivity.class.getName(), target(next(home)));
    shadowOf(home).clickMenuItem(R.id.privacy);
    assertEquals("https://www.example.com/privacy", next(home).getDataString());
    shadowOf(home).clickMenuItem(R.id.disclaimer);
    assertEquals("https://www.example.com/disclaimer", next(home).getDataString());
    shadowOf(home).clickMenuItem(R.id.review_app);
    Intent review = next(home);
    // The review intent is pinned to the store app's package.
    assertEquals("com.android.vending", review.getPackage());
    assertEquals("http://play.google.com/store/apps/details?id=technology.grandma.rabbit", review.getDataString());

    // contact us offers the apps that take a mailto: address
    PackageInfo mail = new PackageInfo();
    // A fake mail app is installed and made to resolve the SENDTO mailto intent, so the contact
    // chooser has exactly one row.
    mail.packageName = "org.example.mail";
    mail.applicationInfo = new ApplicationInfo();
    mail.applicationInfo.packageName = mail.packageName;
    mail.applicationInfo.nonLocalizedLabel = "Mail";
    shadowOf(app.getPackageManager()).installPackage(mail);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = mail.packageName;
    info.activityInfo.name = "org.example.mail.Compose";
    info.activityInfo.applicationInfo = mail.applicationInfo;
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@company.example", null)), info);
    shadowOf(home).clickMenuItem(R.id.contact_us);
    ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    View row = apps.getAdapter().getView(0, null, apps);
    assertEquals("Mail", text(row, R.id.list_item_share_label));
    // Choosing the row sends an ACTION_SEND aimed at that app's component, with the address as the
    // first EXTRA_EMAIL entry.
    apps.performItemClick(row, 0, 0);
    Intent send = next(home);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("org.example.mail.Compose", send.getComponent().getClassName());
    assertEquals("info@company.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    // WorkManager's instance outlives a test, so compare with the work queued before the click
    List<WorkInfo> before = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CLOUD_SYNC_WORK_NAME").get();
    shadowOf(home).clickMenuItem(R.id.sync_now);
    List<WorkInfo> after = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CLOUD_SYNC_WORK_NAME").get();
    // The unique work holds exactly one entry, and its id must be new, so the click queued it.
    assertEquals(1, after.size());
    assertTrue(before.stream().noneMatch(w -> w.getId().equals(after.get(0).getId())));
  }

  @Test
  public void settingsShowPreferencesAndUpCloses() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals(app.getString(R.string.action_settings), settings.getSupportActionBar().getTitle());
    // The fragment sits in the container DrawerActivity provides.
    SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    assertNotNull(fragment.findPreference("map_sleep"));
    RecyclerView list = fragment.getListView();
    // The preference rows are bound after setup, so the test waits for the first one.
    await(() -> list.getChildCount() > 0);
    assertEquals(app.getString(R.string.pref_map_sleep_title), text(list.getChildAt(0), android.R.id.title));

    // True means SettingsActivity itself handled Up.
    assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
    assertTrue(settings.isFinishing());
  }

  @Test
  public void storeDialogButtonClosesTheTask() {
    CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
    // The home screen shows this dialog as it starts in this environment.
    DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("storeErrorDialog");
    assertTrue(dialog.getDialog().isShowing());
    // Not cancelable, so only its button dismisses it.
    assertTrue(!dialog.isCancelable());
    dialog.requireView().findViewById(R.id.store_error_dialog_cancel).performClick();
    // The button finishes the home activity rather than only closing the dialog.
    assertTrue(home.isFinishing());
  }
}
