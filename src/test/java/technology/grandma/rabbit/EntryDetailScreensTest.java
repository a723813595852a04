/*
 * Checks the entry pager, each page's detail view and options menu, the share and email pickers,
 * and the photo viewer under Robolectric against the bundled sample data. Pages fill in
 * asynchronously, so tests open the pager and await until the page whose menu is visible shows the
 * wanted title before reading its views. Intents are read back from the application's shadow in
 * the order they were started. Menus are built by hand through the activity's panel callbacks, and
 * each picker dialog is offered one fake resolved app. The bookmark store is shared per app and is
 * emptied after every test.
 */
package technology.grandma.rabbit;

import static technology.grandma.rabbit.StartAppTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import technology.grandma.margriver.R;

/** The entry pager, the entry detail with its menu, and the photo viewer, with the bundled sample data. */
@RunWith(RobolectricTestRunner.class)
public class EntryDetailScreensTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The store outlives each activity, so without this a bookmark left by one test would change the
   * menus and pager counts seen by the next.
   */
  @After
  public void clearBookmarks() {
    BookmarkStore.getInstance(app).clearBookmarks(app);
  }

  /**
   * setup() takes the activity through create, start and resume, which starts the loaders the
   * pages wait on.
   */
  private static EntryPagerActivity open(Intent intent) {
    return Robolectric.buildActivity(EntryPagerActivity.class, intent).setup().get();
  }

  /** The page in front: the pager shows only its menu. */
  private static Fragment current(EntryPagerActivity pager) {
    // Neighbouring pages are created with views too, so the view check alone could pick one; the
    // menu-visible flag singles out the page in front. It returns null while no page is attached,
    // which every await allows for.
    for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
      if (f.isMenuVisible() && f.getView() != null) return f;
    }
    return null;
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Opens the pager on one entry and waits until its detail is filled in. */
  private static View detail(Intent intent, String title) {
    EntryPagerActivity pager = open(intent);
    // current(pager) is evaluated again on each poll, because the front fragment may still be
    // replaced while the data loads.
    await(() -> current(pager) != null && text(current(pager).getView(), R.id.entry_detail_title_textView).equals(title));
    return current(pager).getView();
  }

  private static Intent started() {
    // Each call takes the oldest started intent not yet read, so successive calls line up with
    // successive clicks; the non-null check fails a click that started nothing right here.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(intent);
    return intent;
  }

  private static boolean shown(View root, int id) {
    // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
    return root.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The options menu as the activity and its front page build it. */
  private static Menu menu(EntryPagerActivity pager) {
    // A detached menu is filled by the activity's create callback and then prepared, which sets
    // each item's visibility and icon; tests keep this one Menu, so later checks read whatever the
    // selection handlers set on it.
    Menu menu = new MenuBuilder(pager);
    pager.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    pager.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu;
  }

  private static void select(EntryPagerActivity pager, Menu menu, int id) {
    pager.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    // Idling runs the work the handler posts, such as a confirmation dialog or a toast, before the
    // test checks for it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static int iconRes(Menu menu) {
    // The resource id the icon was created from lets the test compare star icons by resource, not
    // by drawable instance.
    return shadowOf(menu.findItem(R.id.menu_entry_detail_bookmark).getIcon()).getCreatedFromResId();
  }

  /** Offers one app for the intent and returns the intent sent when it is picked in the dialog. */
  private Intent pickTarget(Intent query, Runnable action) {
    // A single ResolveInfo registered for intents equal to query makes the picker list exactly one
    // row, labelled with nonLocalizedLabel.
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "org.example.mail";
    info.activityInfo.name = "org.example.mail.Send";
    info.activityInfo.applicationInfo = new ApplicationInfo();
    info.activityInfo.applicationInfo.packageName = "org.example.mail";
    info.activityInfo.applicationInfo.nonLocalizedLabel = "Example mail";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(query, info);
    action.run();
    // The picker dialog is shown by posted work, so the looper is idled before
    // ShadowDialog.getLatestDialog is read.
    shadowOf(Looper.getMainLooper()).idle();
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Row 0 is taken straight from the adapter and passed to performItemClick, which calls the
    // dialog's item listener with it.
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Example mail", text(row, R.id.list_item_share_label));
    list.performItemClick(row, 0, 0);
    // The intent sent on picking names the fake app's activity as its component, which proves the
    // pick went through the row.
    Intent sent = shadowOf(app).getNextStartedActivity();
    assertEquals("org.example.mail.Send", sent.getComponent().getClassName());
    return sent;
  }

  @Test
  public void pagerOpensAtTheEntryAndSwipesToTheNext() {
    // category 1 with details, by prio: River Walk, Cape Track
    EntryPagerActivity pager = open(EntryPagerActivity.createCategoryIntent(app, "2", "Walks", null, "1"));
    // Cape Track has to be in front before the pager is checked, so the test waits for its title.
    await(() -> current(pager) != null
        && text(current(pager).getView(), R.id.entry_detail_title_textView).equals("Cape Track"));
    assertEquals("Walks", pager.getSupportActionBar().getTitle().toString());
    ViewPager viewPager = pager.findViewById(R.id.viewPager);
    // The adapter reports 16 pages for two entries with details; one swipe reaches River Walk and
    // the next returns to Cape Track, so the pages repeat the entries in turn.
    assertEquals(16, viewPager.getAdapter().getCount());

    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    await(() -> text(current(pager).getView(), R.id.entry_detail_title_textView).equals("River Walk"));
    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1); // the pages go round
    await(() -> text(current(pager).getView(), R.id.entry_detail_title_textView).equals("Cape Track"));
  }

  @Test
  public void detailShowsTheFieldsAndOpensImagesAndLinks() {
    // createSingleIntent opens just entry 1, River Walk; detail() returns once that title is
    // shown.
    View root = detail(EntryPagerActivity.createSingleIntent(app, "1", "Walks"), "River Walk");
    // The detail text is trimmed, as the view may hold whitespace around the sentence.
    assertEquals("An easy loop along the river bank.", text(root, R.id.entry_detail_detail1_textView).trim());
    assertEquals("Walks", text(root, R.id.entry_detail_catA_textView));
    assertEquals("Beaches", text(root, R.id.entry_detail_catB_textView));
    assertEquals("Family", text(root, R.id.entry_detail_tag_textView));
    assertEquals("Loop", text(root, R.id.entry_detail_trail_type_textView));
    assertEquals("6 km", text(root, R.id.entry_detail_distance_textView));
    // River Walk has a distance but no hours, so only the distance heading shows.
    assertTrue(shown(root, R.id.entry_detail_title_distance_textView));
    assertFalse(shown(root, R.id.entry_detail_title_hours_textView));
    assertTrue(shown(root, R.id.entry_detail_rating_imageView));
    // The rating image is one fixed drawable resource, compared by its resource id.
    assertEquals(R.drawable.stars4_5_48dp, shadowOf(((ImageView) root.findViewById(R.id.entry_detail_rating_imageView))
        .getDrawable()).getCreatedFromResId());
    assertTrue(shown(root, R.id.entry_detail_easy_imageView));
    assertFalse(shown(root, R.id.entry_detail_easiest_imageView));
    assertNotNull(((ImageView) root.findViewById(R.id.entry_detail_image2_imageView)).getDrawable());
    assertEquals("Trail map", text(root, R.id.entry_detail_link2_textView));
    assertFalse(shown(root, R.id.entry_detail_link3_layout));

    root.findViewById(R.id.entry_detail_image2_imageView).performClick();
    // The second image opens the photo viewer, and the file name travels in the "name" extra.
    Intent photo = started();
    assertEquals(PhotoDetailedActivity.class.getName(), photo.getComponent().getClassName());
    assertEquals("bridge.png", photo.getStringExtra("name"));
    root.findViewById(R.id.entry_detail_image3_imageView).performClick(); // xref: Lookout Point
    Intent xref = started();
    assertEquals(EntryPagerActivity.class.getName(), xref.getComponent().getClassName());
    // The cross-reference opens another pager, this time at entry 3.
    assertEquals("3", xref.getStringExtra("id"));

    root.findViewById(R.id.entry_detail_link1_textView).performClick();
    Intent link = started();
    // The first link becomes an ACTION_VIEW intent carrying the link's address as its data.
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("https://walks.example.com/river/notes", link.getDataString());
    root.findViewById(R.id.detail_button_row_weblink_button).performClick();
    // The web button in the row opens the entry's own web address.
    assertEquals("https://walks.example.com/river", started().getDataString());
    // with a web button in the row the map button joins it
    assertFalse(shown(root, R.id.map_button_beside_title));
    root.findViewById(R.id.detail_button_row_map_button).performClick();
    Intent map = started();
    assertEquals(EntryMapActivity.class.getName(), map.getComponent().getClassName());
    // The row's map button starts EntryMapActivity for the same entry id.
    assertEquals("1", map.getStringExtra("id"));
  }

  @Test
  public void detailDialsMailsAndShares() {
    EntryPagerActivity pager = open(EntryPagerActivity.createSingleIntent(app, "5", "Cafes"));
    await(() -> current(pager) != null
        && text(current(pager).getView(), R.id.entry_detail_title_textView).equals("Corner Cafe"));
    View root = current(pager).getView();
    assertEquals("Coffee", text(root, R.id.entry_detail_tag_textView));

    root.findViewById(R.id.detail_button_row_phone_button).performClick();
    Intent dial = started();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // getSchemeSpecificPart drops the "tel:" scheme, so only the dialled number is compared.
    assertEquals("+61855500101", dial.getData().getSchemeSpecificPart());

    // The picker is offered the apps that take a mailto SENDTO, but the app picked receives an
    // ACTION_SEND with the address in EXTRA_EMAIL.
    Intent mail = pickTarget(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "hello@cafe.example.com", null)),
        () -> root.findViewById(R.id.detail_button_row_email_button).performClick());
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[]{"hello@cafe.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

    Menu menu = menu(pager);
    // The share menu item lists the apps that accept plain-text sends.
    Intent share = pickTarget(new Intent(Intent.ACTION_SEND).setType("text/plain"),
        () -> select(pager, menu, R.id.menu_item_share));
    assertEquals(app.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    // The shared text opens with the quoted title, a blank line and the summary, and closes with
    // the app's store line.
    assertTrue(text, text.startsWith("\"Corner Cafe\"\n\nBreakfast and lunch, local produce."));
    assertTrue(text, text.endsWith("Found with the guide app: https://store.example.com/apps/sample"));
    Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // The image goes out as a content URI from the app's file provider, under sharableimages in
    // the files dir, and the read-grant flag lets the receiving app open it.
    assertEquals("content://technology.grandma.margriver.fileprovider/sharableimages/FindTheFunShare.jpg",
        image.toString());
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    BitmapFactory.Options size = new BitmapFactory.Options();
    // inJustDecodeBounds fills only outWidth and outHeight, so the written file's size is checked
    // without decoding its pixels.
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(new File(app.getFilesDir(), "sharableimages/FindTheFunShare.jpg").getPath(), size);
    assertEquals(160, size.outWidth); // cafe.png is 320 x 200: shared at half size
    assertEquals(100, size.outHeight);
  }

  @Test
  public void bookmarkFromTheMenuChangesTheStoreTheIconAndTheGroup() {
    // The test's store is the same instance the activity changes, so its contents can be asserted
    // directly.
    BookmarkStore store = BookmarkStore.getInstance(app);
    EntryPagerActivity pager = open(EntryPagerActivity.createSingleIntent(app, "4", "Beaches"));
    await(() -> current(pager) != null
        && text(current(pager).getView(), R.id.entry_detail_title_textView).equals("Surf Beach"));
    Menu menu = menu(pager);
    // With nothing bookmarked, the star is empty and the show-bookmarks item is hidden.
    assertEquals(R.drawable.ic_star_empty_white_24dp, iconRes(menu));
    assertFalse(menu.findItem(R.id.menu_show_bookmarks).isVisible());

    // The first selection adds entry 4, shows a toast, turns the star yellow and reveals
    // show-bookmarks on the same Menu.
    select(pager, menu, R.id.menu_entry_detail_bookmark);
    assertTrue(store.hasBookmark("4"));
    assertEquals(R.drawable.ic_star_yellow_24dp, iconRes(menu));
    assertTrue(menu.findItem(R.id.menu_show_bookmarks).isVisible());
    assertEquals(app.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());

    // The second selection removes entry 4, and with the store empty the clear item is hidden as
    // well.
    select(pager, menu, R.id.menu_entry_detail_bookmark);
    assertFalse(store.hasBookmark("4"));
    assertEquals(R.drawable.ic_star_empty_white_24dp, iconRes(menu));
    assertFalse(menu.findItem(R.id.menu_clear_bookmarks).isVisible());

    // clearing from the menu asks first, then empties the store
    select(pager, menu, R.id.menu_entry_detail_bookmark);
    // Entry 4 was bookmarked again by the selection above, and entry 1 is added straight into the
    // store, so clearing has two bookmarks to remove.
    store.addBookmark(app, "1");
    select(pager, menu, R.id.menu_clear_bookmarks);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The positive button only starts the clear; idling runs what it posts before the count is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, store.getBookmarkCount());
    assertEquals(R.drawable.ic_star_empty_white_24dp, iconRes(menu));
    assertFalse(menu.findItem(R.id.menu_show_bookmarks).isVisible());
  }

  @Test
  public void bookmarksPagerWithNoBookmarksLeftLoadsNoPages() {
    // The intent asks for entry 4 in bookmarks mode, but the store is empty.
    EntryPagerActivity pager = open(EntryPagerActivity.createBookmarksIntent(app, "4", "Bookmarks", null));
    // The test waits until the loader has finished and reports no running loaders; only then does
    // the page count of 0 mean an empty result.
    await(() -> !LoaderManager.getInstance(pager).hasRunningLoaders()); // the query ran
    assertEquals(0, ((ViewPager) pager.findViewById(R.id.viewPager)).getAdapter().getCount());
  }

  @Test
  public void entryWithoutDetailsShowsItsCategoryGraphicAndNoMapWhenAsked() {
    // Lookout Point has no details, and the "single_no_map_button" mode also drops both map
    // buttons.
    View root = detail(EntryPagerActivity.createIntent(app, "3", "single_no_map_button", "Beaches", null, null),
        "Lookout Point");
    ImageView image = root.findViewById(R.id.entry_detail_image1_imageView);
    assertTrue(shown(root, R.id.entry_detail_image1_imageView));
    assertNotNull(image.getDrawable());
    // The category graphic is square and has no click listener, so it opens no photo viewer.
    assertEquals(image.getLayoutParams().width, image.getLayoutParams().height); // square category graphic
    assertFalse(image.hasOnClickListeners());
    assertFalse(shown(root, R.id.entry_detail_image2_imageView));
    assertFalse(shown(root, R.id.map_button_beside_title));
    assertFalse(shown(root, R.id.detail_button_row_map_button));
    // With no map button, web link, phone or email left, the whole button row is hidden.
    assertFalse(shown(root, R.id.detail_button_row));
    assertFalse(shown(root, R.id.entry_detail_linkTitle_textView));
    assertFalse(shown(root, R.id.entry_detail_rating_imageView));
  }

  @Test
  public void photoViewerShowsTheBundledOrTheDownloadedImage() throws Exception {
    // river.png is a bundled asset of 320 × 200, shown at its full size with the action bar
    // hidden.
    PhotoDetailedActivity viewer = Robolectric.buildActivity(PhotoDetailedActivity.class,
        PhotoDetailedActivity.createIntent(app, "river.png")).setup().get();
    Drawable shown = ((ImageView) viewer.findViewById(R.id.photo_detailed_imageView)).getDrawable();
    assertEquals(320, shown.getIntrinsicWidth());
    assertEquals(200, shown.getIntrinsicHeight());
    assertFalse(viewer.getSupportActionBar().isShowing());

    // a name not among the assets is read from the app's files (downloaded images)
    try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "new.png"))) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    viewer = Robolectric.buildActivity(PhotoDetailedActivity.class,
        PhotoDetailedActivity.createIntent(app, "new.png")).setup().get();
    assertEquals(40, ((ImageView) viewer.findViewById(R.id.photo_detailed_imageView)).getDrawable().getIntrinsicWidth());
    viewer = Robolectric.buildActivity(PhotoDetailedActivity.class,
        PhotoDetailedActivity.createIntent(app, "missing.png")).setup().get();
    // A name found in neither place leaves the image view empty instead of failing.
    assertNull(((ImageView) viewer.findViewById(R.id.photo_detailed_imageView)).getDrawable());
  }
}
