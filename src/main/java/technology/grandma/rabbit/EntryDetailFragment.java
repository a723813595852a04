/*
 * Shows one catalog entry in a fragment. It starts a cursor load for the entry id passed in its
 * arguments, copies the returned row into fields in onLoadFinished, and then populateViews binds
 * those fields to images, text, buttons, links, categories, a rating image and difficulty icons.
 * The options menu toggles a bookmark through BookmarkStore, clears all bookmarks after a
 * confirmation dialog, or opens a share picker built from the activities that accept plain-text
 * sends. The email and share pickers are AlertDialogs filled by ShareTargetAdapter, and sharing
 * attaches a downscaled JPEG copy of the first image through a FileProvider URI. rootView ties the
 * lifecycle steps together: it is set in onCreateView before the loader starts and cleared in
 * onDestroyView, and a load that finishes while it is null is ignored.
 */
package technology.grandma.rabbit;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.catalog.CatalogCache;
import technology.grandma.rabbit.catalog.ImageDisplayer;
import technology.grandma.rabbit.catalog.SvgLoader;
import technology.grandma.rabbit.provider.DataContract;

public class EntryDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument keys. ENTRY_ID is also the extra key used when launching EntryMapActivity in
     * setupMapButton.
     */
    private static final String BANNER_TITLE = "banner";
    private static final String ENTRY_ID = "id";
    private static final String HIDE_MAP = "map";
    /**
     * Order matters: onLoadFinished reads each column by its position in this array, and the last element is
     * an aggregate over point rows, not an entry column.
     */
    private static final String[] entryColumns = {
            "entry.title",
            "entry.cidA",
            "entry.cidB",
            "entry.cidC",
            "entry.tag",
            "entry.detail1",
            "entry.detail2",
            "entry.detail3",
            "entry.web",
            "entry.image1",
            "entry.image1Xrefid",
            "entry.image2",
            "entry.image2Xrefid",
            "entry.image3",
            "entry.image3Xrefid",
            "entry.image4",
            "entry.image4Xrefid",
            "entry.lat",
            "entry.rating",
            "entry.danger",
            "entry.easiest",
            "entry.easy",
            "entry.intermediate",
            "entry.advanced",
            "entry.extreme",
            "entry.trailtype",
            "entry.distance",
            "entry.time",
            "entry.hours",
            "entry.phone",
            "entry.email",
            "entry.linktext1",
            "entry.link1",
            "entry.linktext2",
            "entry.link2",
            "entry.linktext3",
            "entry.link3",
            "entry.linktext4",
            "entry.link4",
            "entry.data",
            "COUNT(point.entry_id)"
    };

    /**
     * Copied from the arguments in onCreate. entryId is the only selection argument of the loader
     * query and the key for every bookmark operation.
     */
    private String bannerTitle;
    private String entryId;
    private boolean hideMap;

    /**
     * The row fields below are filled only by onLoadFinished and read by populateViews and the
     * share handler, so they are null until a load finishes. populateViews calls equals on most of
     * them, so it expects non-null strings from the query.
     */
    private String title;
    private String categoryA;
    private String categoryB;
    private String categoryC;
    private String tag;
    private String detail1;
    private String detail2;
    private String detail3;
    private String webUrl;

    /**
     * Each image name is a file name passed to ImageDisplayer. A non-empty cross-reference id
     * makes that image open another entry by that id.
     */
    private String image1Name;
    private String image1XrefId;
    private String image2Name;
    private String image2XrefId;
    private String image3Name;
    private String image3XrefId;
    private String image4Name;
    private String image4XrefId;
    /**
     * Only checked for emptiness: a non-empty latitude is one of the conditions that offers a map
     * button.
     */
    private String latitude;

    /**
     * Matched as a string against the half-step values "0" to "5" in populateViews.
     */
    private String rating;

    /**
     * Each flag shows its difficulty icon only when it equals "y".
     */
    private String easiestFlag;
    private String easyFlag;
    private String intermediateFlag;
    private String advancedFlag;
    private String extremeFlag;

    private String trailType;
    private String distance;
    private String duration;
    private String hours;
    private String phone;
    private String email;
    private String linkText1;
    private String link1Url;
    private String linkText2;
    private String link2Url;
    private String linkText3;
    private String link3Url;
    private String linkText4;
    private String link4Url;

    /**
     * Comes from the aggregate last query column. A positive count is one of the conditions that
     * offers a map button.
     */
    private int pointCount;

    /**
     * Root of the inflated layout. It is null outside the view's lifetime, and onLoadFinished
     * checks this before binding.
     */
    private View rootView;
    private ImageView image1View;
    private ImageView image2View;
    private ImageView image3View;
    private ImageView image4View;

    /**
     * Counts the buttons shown in the button row during populateViews. setupMapButton reads it to
     * choose where the map button goes, and adds one when it uses the row.
     */
    private int visibleButtonCount;
    /**
     * Menu saved in onPrepareOptionsMenu, so the bookmark toggle and the clear dialog can refresh
     * the visibility of bookmark items later.
     */
    private Menu mMenu;

    /**
     * Cached bookmark state for entryId. The toggle in onOptionsItemSelected flips it without
     * re-reading the store.
     */
    private boolean bookmarked;

    /**
     * Uses the flagged fromHtml overload on API 24 and later and the single-argument form below
     * that. FROM_HTML_MODE_LEGACY keeps the older block spacing.
     */
    private static Spanned htmlToSpanned(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(source);
        }
    }

    // Writes a scaled JPEG copy of the image for sharing and returns its content URI.
    private Uri createShareImageUri(String fileName, int scaleFactor) {
        // The image is decoded first from assets, then from the files directory. It is compressed
        // into bos and written to one fixed file inside the sharableimages folder, so each share
        // overwrites the previous image. Returns null when neither source decodes or when the
        // write or URI lookup fails.
        InputStream inputStream = null;
        Uri uri = null;
        Bitmap image = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        Context appContext = getActivity().getApplicationContext();

        // First try to get image from assets
        try {
            // inSampleSize divides each dimension. With scaleFactor 2, a 2000x1500 image decodes
            // as 1000x750, which is a quarter of the pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scaleFactor;
            options.inJustDecodeBounds = false;
            inputStream = getActivity().getAssets().open("images/" + fileName);
            // BitmapFactory returns null rather than throwing when the data can't be decoded. In
            // that case image stays null and no share file is written.
            image = BitmapFactory.decodeResourceStream(appContext.getResources(),
                    null, inputStream, null, options);
        } catch (IOException ex) {
            // If not in assets, try the app's files directory
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reached only when opening the asset throws IOException. decodeFile returns null if
            // the file is missing here too.
            options.inSampleSize = scaleFactor;
            options.inJustDecodeBounds = false;
            image = BitmapFactory.decodeFile(
                    appContext.getFilesDir() + "/" + fileName, options);
        } finally {
            // Closed in finally, so the asset stream is released whether decoding succeeded or the
            // fallback path ran.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.wtf("EntryDetailFragment", "getImage1:" + ex.getMessage());
                }
            }
        }

        // Create the directory if it does not exist
        String imageFileFolder = appContext.getFilesDir().getAbsolutePath() + File.separator + "sharableimages";
        // The mkdirs result is ignored. If the folder still doesn't exist, the FileOutputStream
        // below throws, the exception is caught and uri stays null.
        File imagePath = new File(imageFileFolder);
        if (!imagePath.exists()) {
            //noinspection ResultOfMethodCallIgnored
            imagePath.mkdirs();
        }

        FileOutputStream fileOutputStream = null;
        if (image != null) {
            // Quality 70 on the 0 to 100 scale. The JPEG goes into the in-memory buffer first, so
            // the file is opened only when there is data to write.
            image.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            try {
                File shareFile = new File(imagePath, "FindTheFunShare.jpg");
                fileOutputStream = new FileOutputStream(shareFile);
                bos.writeTo(fileOutputStream);
                // FileProvider throws if the authority has no matching provider or the file lies
                // outside the provider's configured paths. That exception is caught and logged
                // below, and null is returned.
                uri = FileProvider.getUriForFile(
                        appContext,
                        "technology.grandma.margriver.fileprovider",
                        shareFile);
            } catch (Exception ex) {
                Log.wtf("EntryDetailFragment", "getImage2:" + ex.getMessage());
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ex) {
                        Log.wtf("EntryDetailFragment", "getImage3:" + ex.getMessage());
                    }
                }
            }
        }

        // Closing a ByteArrayOutputStream has no effect, so ignoring its exception loses nothing.
        try {
            bos.close();
        } catch (IOException ex) {
            // Do nothing
        }

        return uri;
    }

    /**
     * Returns the display width in pixels minus the left and right margins of the entry_detail
     * view. For a 1080-pixel display with 16-pixel margins on each side it returns 1048. The cast
     * requires that view's layout params to be MarginLayoutParams.
     */
    private int getDetailWidth(View rootView) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int mediaMaxWidth;

        View entryDetailLayoutView = rootView
                .findViewById(R.id.entry_detail);

        // Allow for margins
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                entryDetailLayoutView.getLayoutParams();
        screenWidth -= params.leftMargin + params.rightMargin;

        mediaMaxWidth = screenWidth;
        return mediaMaxWidth;
    }

    /**
     * Arguments are stored under the key constants and read back in onCreate.
     */
    public static EntryDetailFragment newInstance(String bannerTitle, String id, boolean hideMap) {
        // Values kept in the arguments bundle survive the system re-creating the fragment, unlike
        // constructor parameters.
        Bundle args = new Bundle();
        args.putString(BANNER_TITLE, bannerTitle);
        args.putString(ENTRY_ID, id);
        args.putBoolean(HIDE_MAP, hideMap);

        EntryDetailFragment entryDetailFragment = new EntryDetailFragment();
        entryDetailFragment.setArguments(args);
        return entryDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments set by newInstance. A fragment created any other way has null
        // args, and these reads throw.
        Bundle args = getArguments();
        bannerTitle = args.getString(BANNER_TITLE);
        entryId = args.getString(ENTRY_ID);
        hideMap = args.getBoolean(HIDE_MAP);

        // setHasOptionsMenu makes the framework call the menu callbacks below. setRetainInstance
        // keeps this instance and its loaded fields across configuration changes while the view is
        // rebuilt.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Sets bookmarkItem, which onResume and the clear-bookmarks dialog use; until this runs, onResume
        // skips the icon refresh.
        inflater.inflate(R.menu.menu_entry_detail, menu);
        bookmarkItem = menu.findItem(R.id.menu_entry_detail_bookmark);
        int imageId;
        // At menu creation the store is the source of truth, and bookmarked is seeded from it
        // here.
        BookmarkStore bookmarkStore = BookmarkStore.getInstance(getActivity().getApplicationContext());
        if (bookmarkStore.hasBookmark(entryId)) {
            imageId = R.drawable.ic_star_yellow_24dp;
            bookmarked = true;
        } else {
            imageId = R.drawable.ic_star_empty_white_24dp;
            bookmarked = false;
        }
        bookmarkItem.setIcon(imageId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_entry_detail, container, false);
        // These four references are kept only so onDestroyView can clear their drawables.
        // bindImage looks each view up again by id.
        image1View = rootView.findViewById(R.id.entry_detail_image1_imageView);
        image2View = rootView.findViewById(R.id.entry_detail_image2_imageView);
        image3View = rootView.findViewById(R.id.entry_detail_image3_imageView);
        image4View = rootView.findViewById(R.id.entry_detail_image4_imageView);

        // rootView is assigned before the load starts because onLoadFinished ignores a finished load while
        // rootView is null.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // By this point initLoader has either started the query or reconnected to an existing
        // loader. An existing loader that already holds a cursor delivers it again to
        // onLoadFinished for the new view.
        androidx.appcompat.app.AppCompatActivity parent = (androidx.appcompat.app.AppCompatActivity) getActivity();

        if (parent != null) {
            // Shows the up arrow and uses the banner title from the arguments as the action bar
            // title.
            parent.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            parent.getSupportActionBar().setTitle(bannerTitle);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the drawables before the references so detached views no longer point at the
        // bitmaps. rootView is nulled last, and after that onLoadFinished ignores any late load result.
        if (image1View != null) {
            image1View.setImageDrawable(null);
        }
        image1View = null;

        if (image2View != null) {
            image2View.setImageDrawable(null);
        }
        image2View = null;

        if (image3View != null) {
            image3View.setImageDrawable(null);
        }
        image3View = null;

        if (image4View != null) {
            image4View.setImageDrawable(null);
        }
        image4View = null;

        rootView = null;

        super.onDestroyView();
    }

    /**
     * Lets resource ids be used as switch case labels.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity activity = getActivity();

        // Without an activity there is no context for the store or the dialog, so the item gets
        // the default handling.
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.menu_entry_detail_bookmark:
                Context context = activity.getApplicationContext();
                int imageId;
                // Toggles on the cached bookmarked flag, then refreshes menu visibility through
                // mMenu, which is stored in onPrepareOptionsMenu.
                if (bookmarked) {
                    BookmarkStore bookmarkStore = BookmarkStore.getInstance(context);
                    bookmarkStore.removeBookmark(context, entryId);
                    imageId = R.drawable.ic_star_empty_white_24dp;
                    bookmarked = false;
                    showToast(R.string.unbookmarked);
                } else {
                    BookmarkStore bookmarkStore = BookmarkStore.getInstance(context);
                    bookmarkStore.addBookmark(context, entryId);
                    imageId = R.drawable.ic_star_yellow_24dp;
                    bookmarked = true;
                    showToast(R.string.bookmarked);
                }
                // The icon is set on the clicked item itself. The clear dialog uses the saved
                // bookmarkItem instead.
                item.setIcon(imageId);
                BookmarksMenuHelper.updateBookmarksVisibility(mMenu, context);
                return true;
            case R.id.menu_item_share:
                shareEntry();
                return true;
            case R.id.menu_clear_bookmarks:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setMessage(R.string.clear_bm_msg)
                        .setTitle(R.string.clear_bm_title)
                        .setIcon(R.drawable.ic_warning_48dp);
                // The positive action clears every stored bookmark, not only this entry's. It then
                // resets this entry's flag and star to match.
                dialogBuilder.setPositiveButton(R.string.clear_bm, (dialog, which) -> {
                    Context clearContext = activity.getApplicationContext();
                    BookmarkStore bookmarkStore = BookmarkStore.getInstance(clearContext);
                    bookmarkStore.clearBookmarks(activity);
                    bookmarked = false;
                    bookmarkItem.setIcon(R.drawable.ic_star_empty_white_24dp);
                    BookmarksMenuHelper.updateBookmarksVisibility(mMenu, clearContext);
                });
                dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // Just close the dialog
                });
                // The dialog does not block. The item is reported as handled at once, and the
                // lambda runs only if the user confirms.
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                return true;
        }

        // Other items, such as the up button, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showToast(int textRes) {
        // Shown at the top of the screen with no offset.
        Toast toast = Toast.makeText(getActivity(), textRes, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Recomputes the visibility of the bookmark menu items whenever the menu is prepared. The
        // menu is then kept for later refreshes from the click handlers.
        BookmarksMenuHelper.updateBookmarksVisibility(menu, getActivity().getApplicationContext());
        super.onPrepareOptionsMenu(menu);
        mMenu = menu;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the store instead of trusting bookmarked, so the star follows the stored state
        // each time onResume runs.
        if (bookmarkItem != null) {
            int imageId;
            BookmarkStore bookmarkStore = BookmarkStore.getInstance(getActivity().getApplicationContext());
            if (bookmarkStore.hasBookmark(entryId)) {
                imageId = R.drawable.ic_star_yellow_24dp;
                bookmarked = true;
            } else {
                imageId = R.drawable.ic_star_empty_white_24dp;
                bookmarked = false;
            }
            bookmarkItem.setIcon(imageId);
        }
    }

    /**
     * Shows the application label and icon of one resolved activity per row. Every element must be
     * a ResolveInfo because getView casts it. Rows are reused through convertView when the list
     * supplies one.
     */
    private static class ShareTargetAdapter extends ArrayAdapter<Object> {
        final int layoutResId;
        final Activity activity;
        final Object[] targets;

        ShareTargetAdapter(Activity activity, Object[] targets) {
            super(activity, R.layout.list_item_share, targets);
            this.activity = activity;
            this.targets = targets;
            layoutResId = R.layout.list_item_share;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with a null parent because the list attaches the returned row itself.
                convertView = activity.getLayoutInflater().inflate(layoutResId, null);
            }

            TextView tv = convertView.findViewById(R.id.list_item_share_label);
            // Label and icon come from the application, not the activity, so two activities of one
            // app show the same row.
            tv.setText(((ResolveInfo) targets[position]).activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());
            ImageView iv = convertView.findViewById(R.id.list_item_share_image);
            iv.setImageDrawable(((ResolveInfo) targets[position]).activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));
            return convertView;
        }
    }

    /**
     * Lists the activities that handle a mailto SENDTO, then sends an explicit ACTION_SEND to the
     * chosen one with the address in EXTRA_EMAIL. When no activity matches, nothing is shown.
     */
    private void sendEmail(final String email) {
        Activity activity = getActivity();

        if (activity != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));

            final PackageManager packageManager = activity.getPackageManager();
            // Flags of 0 ask for every matching activity. From API 30, package visibility rules
            // can narrow what this query returns.
            List<ResolveInfo> answers = packageManager.queryIntentActivities(emailIntent, 0);

            if (answers.size() > 0) {
                // send it to one of the following applications (found by queryIntentActivities)
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.send_to));


                // toArray gives an Object[] of ResolveInfo elements, which matches the adapter's
                // cast.
                final ShareTargetAdapter adapter = new ShareTargetAdapter(activity, answers.toArray());
                builder.setAdapter(adapter, (dialog, which) -> {
                    // which is the tapped row's position, so getItem returns the matching
                    // ResolveInfo.
                    final ResolveInfo targetInfo = (ResolveInfo) adapter.getItem(which);
                    if (targetInfo != null) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setClassName(targetInfo.activityInfo.packageName, targetInfo.activityInfo.name);
                        // The mailto data and the message/rfc822 type mark the send as email.
                        // setClassName sends the intent straight to the chosen activity.
                        send.setDataAndType(Uri.parse("mailto:"), "message/rfc822");
                        send.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        startActivity(send);
                    }});

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Builds the share text from the title in quotes followed by detail1 with its HTML stripped,
     * then lets the user pick a plain-text target. The image and the store link are added only
     * once a target is chosen.
     */
    private void shareEntry() {
        Activity activity = getActivity();

        if (activity != null) {
            String textToShare = title;
            String fileName = image1Name;

            // For title Beach and detail1 <b>Sand</b>, the text is Beach in quotes, then a blank
            // line, then Sand.
            textToShare = "\"" + textToShare + "\"\n\n" +
                    htmlToSpanned(detail1).toString();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            final PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> answers = packageManager.queryIntentActivities(shareIntent, 0);

            List<ResolveInfo> filteredAnswers = new ArrayList<>();
            // Targets whose package name contains either excluded substring are dropped, and the
            // rest fill the dialog.
            for (ResolveInfo resolveInfo : answers) {
                String name = resolveInfo.activityInfo.packageName;
                if (!name.contains("facebook") && !name.contains("twitter")) {
                    filteredAnswers.add(resolveInfo);
                }
            }

            if (filteredAnswers.size() > 0) {
                // send it to one of the following applications (found by queryIntentActivities)
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.send_to));

                // Copied into a final local so the lambda can capture it, because textToShare is
                // reassigned above.
                final String detailText = textToShare;

                final ShareTargetAdapter adapter = new ShareTargetAdapter(activity, filteredAnswers.toArray());
                builder.setAdapter(adapter, (dialog, which) -> {
                    final ResolveInfo targetInfo = (ResolveInfo) adapter.getItem(which);
                    if (targetInfo != null) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setClassName(targetInfo.activityInfo.packageName, targetInfo.activityInfo.name);
                        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                        send.setType("text/plain");
                        // The image is produced only after a target is picked, at half its width
                        // and height. A null URI means the share goes out with text only.
                        Uri imageUri = createShareImageUri(fileName, 2);
                        if (imageUri != null) {
                            send.putExtra(Intent.EXTRA_STREAM, imageUri);
                            // Grants the receiving activity read access to the content URI. It
                            // needs this because the file lives in the app's private storage.
                            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // The text ends with a share line and a URL read from preferences; a
                        // missing preference adds an empty string. requireActivity throws if the
                        // fragment is detached when the row is tapped.
                        send.putExtra(Intent.EXTRA_TEXT, detailText + "\n\n" +
                                getString(R.string.share_text) + requireActivity()
                                .getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE)
                                .getString("playStoreUrl", ""));
                        // The chosen activity can disappear between the query and the tap. That
                        // case is ignored.
                        try {
                            startActivity(send);
                        } catch (ActivityNotFoundException e) {
                            // Do nothing
                        }
                    }});

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Hides the view for an empty string and otherwise renders the HTML. detail must not be null.
     */
    private void setDetailText(int resId, String detail) {
        TextView textView = rootView.findViewById(resId);
        if (detail.equals("")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(htmlToSpanned(detail));
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * maximize is true only for the first slot. That slot uses cropped display, and when no image
     * is shown it gets the category A SVG as a centred square at half the width. The other slots
     * are simply hidden when they have no image.
     */
    private void bindImage(int resId, final String fileName, int mediaMaxWidth,
                           final String xrefId, boolean maximize) {
        ImageView imageView = rootView.findViewById(resId);

        boolean success;
        if (maximize) {
            success = ImageDisplayer.displayCroppedImage(getActivity(), fileName, imageView, mediaMaxWidth);
        } else {
            success = ImageDisplayer.displayImage(getActivity(), fileName, imageView, mediaMaxWidth);
        }

        // A shown image becomes clickable. A cross-reference id opens that entry in
        // EntryPagerActivity; otherwise the image opens in full view, but only when its layout
        // content description equals the clickable marker string.
        if (success) {
            if (!xrefId.equals("")) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(EntryPagerActivity.createSingleIntent(getActivity(), xrefId, bannerTitle));
                    }
                });
            } else {
                CharSequence description = imageView.getContentDescription();
                if (description.equals(getString(R.string.cd_image_clickable))) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getActivity(), PhotoDetailedActivity.class);
                            i.putExtra("name", fileName);
                            startActivity(i);
                        }
                    });
                }
            }
        } else {
            // No image: the first image slot shows the category A graphic instead
            if (maximize) {
                // For a width of 1048 the fallback icon is 524 by 524 pixels. These params are
                // LinearLayout params, so they apply only if the view's parent is a LinearLayout.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mediaMaxWidth/2, mediaMaxWidth/2);
                layoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layoutParams);
                SvgLoader.loadSvgInto(getActivity().getApplicationContext(), imageView, categoryA);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides a value view and its heading together, so a heading never appears without its
     * value.
     */
    private void bindTextAndTitle(String detail, int titleId, int textId) {
        TextView textView = rootView.findViewById(textId);
        if (!detail.equals("")) {
            textView.setText(htmlToSpanned(detail));
            textView.setVisibility(View.VISIBLE);
            rootView.findViewById(titleId).setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
            rootView.findViewById(titleId).setVisibility(View.GONE);
        }
    }

    /**
     * Binds every loaded field to the view. It runs once per delivered cursor and resets
     * visibleButtonCount, so a repeated load counts from zero.
     */
    private void populateViews() {
        int mediaMaxWidth = getDetailWidth(rootView);

        bindImage(R.id.entry_detail_image1_imageView, image1Name, mediaMaxWidth, image1XrefId, true);
        bindImage(R.id.entry_detail_image2_imageView, image2Name, mediaMaxWidth, image2XrefId, false);
        bindImage(R.id.entry_detail_image3_imageView, image3Name, mediaMaxWidth, image3XrefId, false);
        bindImage(R.id.entry_detail_image4_imageView, image4Name, mediaMaxWidth, image4XrefId, false);

        // Set description text & title
        TextView textView;
        textView = rootView.findViewById(R.id.entry_detail_title_textView);
        textView.setText(title);

        // Detail text
        setDetailText(R.id.entry_detail_detail1_textView, detail1);
        setDetailText(R.id.entry_detail_detail2_textView, detail2);
        setDetailText(R.id.entry_detail_detail3_textView, detail3);

        // Setup button rows
        visibleButtonCount = 0;

        // One scale animation instance is shared by the web, email and phone buttons.
        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);

        final ImageButton webButton = rootView.findViewById(R.id.detail_button_row_weblink_button);
        // Buttons are counted as they are shown. The count later decides where the map button goes
        // and whether the whole row is visible.
        if (!webUrl.equals("")) {
            webButton.setVisibility(View.VISIBLE);
            webButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.startAnimation(anim);
                    LinkOpener.openLink(webUrl, getActivity());
                }
            });
            visibleButtonCount++;
        } else {
            webButton.setVisibility(View.GONE);
        }



        ImageButton emailButton = rootView.findViewById(R.id.detail_button_row_email_button);
        if (!email.equals("")) {
            emailButton.setVisibility(View.VISIBLE);
            visibleButtonCount++;
            emailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.startAnimation(anim);
                    sendEmail(email);
                }
            });
        } else {
            emailButton.setVisibility(View.GONE);
        }

        ImageButton phoneButton = rootView.findViewById(R.id.detail_button_row_phone_button);
        if (!phone.equals("")) {
            phoneButton.setVisibility(View.VISIBLE);
            visibleButtonCount++;
            phoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.startAnimation(anim);
                    // Removes parentheses, whitespace and hyphens: "(08) 9757-1234" becomes
                    // "0897571234". ACTION_DIAL opens the dialer with the number filled in but
                    // does not place the call.
                    String telNo = phone.replaceAll("[()\\s-]+", "").trim();
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts("tel",telNo, null));
                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        // Shown when no activity handles ACTION_DIAL, for example on devices
                        // without telephony.
                        Toast toast = Toast.makeText(getActivity(), R.string.no_phone_calls, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
        } else {
            phoneButton.setVisibility(View.GONE);
        }

        // When hideMap is set, both map buttons stay hidden. Otherwise the map is offered if the
        // entry has a latitude, a data value or at least one point.
        if (hideMap) {
            rootView.findViewById(R.id.detail_button_row_map_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.map_button_beside_title).setVisibility(View.GONE);
        } else if (!latitude.equals("") ||  hasDataFlag || (pointCount > 0)) {
            // Must run after the web, email and phone buttons are counted and before the row check
            // below, because it reads visibleButtonCount and may increment it.
            setupMapButton();
        }

        // When the map is the only button, the count is 0 and the map sits beside the title, so
        // the row stays hidden.
        if (visibleButtonCount > 0) {
            rootView.findViewById(R.id.detail_button_row).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.detail_button_row).setVisibility(View.GONE);
        }

        // Hours
        bindTextAndTitle(hours, R.id.entry_detail_title_hours_textView,
                R.id.entry_detail_hours_textView);

        // Distance
        bindTextAndTitle(distance, R.id.entry_detail_title_distance_textView,
                R.id.entry_detail_distance_textView);

        // Duration
        bindTextAndTitle(duration, R.id.entry_detail_title_duration_textView,
                R.id.entry_detail_duration_textView);

        // Links
        int visibleLinkCount = 0;
        // Each link shows only when both its text and its URL are non-empty. The count decides
        // whether the links heading appears.
        if (bindLink(linkText1, link1Url,
                rootView.findViewById(R.id.entry_detail_link1_textView),
                rootView.findViewById(R.id.entry_detail_link1_layout))) {
            visibleLinkCount++;
        }

        if (bindLink(linkText2, link2Url,
                rootView.findViewById(R.id.entry_detail_link2_textView),
                rootView.findViewById(R.id.entry_detail_link2_layout))) {
            visibleLinkCount++;
        }

        if (bindLink(linkText3, link3Url,
                rootView.findViewById(R.id.entry_detail_link3_textView),
                rootView.findViewById(R.id.entry_detail_link3_layout))) {
            visibleLinkCount++;
        }

        if (bindLink(linkText4, link4Url,
                rootView.findViewById(R.id.entry_detail_link4_textView),
                rootView.findViewById(R.id.entry_detail_link4_layout))) {
            visibleLinkCount++;
        }

        TextView textTv = rootView.findViewById(R.id.entry_detail_linkTitle_textView);

        if (visibleLinkCount != 0) {
            textTv.setVisibility(View.VISIBLE);
        } else {
            textTv.setVisibility(View.GONE);
        }

        // Category text
        final Context appContext = getActivity().getApplicationContext();
        // Each category is shown by the title CatalogCache gives for it. The view is hidden when
        // the id is empty or its title is empty.
        bindCategory(appContext, rootView.findViewById(R.id.entry_detail_catA_textView), categoryA);
        bindCategory(appContext, rootView.findViewById(R.id.entry_detail_catB_textView), categoryB);
        bindCategory(appContext, rootView.findViewById(R.id.entry_detail_catC_textView), categoryC);

        textTv = rootView.findViewById(R.id.entry_detail_tag_textView);
        setTagText(textTv, tag);

        // Rating widget
        ImageView ratingImageView = rootView.findViewById(R.id.entry_detail_rating_imageView);
        int resourceId = 0;
        // Any value other than the eleven half steps from 0 to 5 is logged. In that case
        // resourceId stays 0 and the rating image keeps the visibility the layout gives it.
        switch (rating) {
            case "0":
                resourceId = R.drawable.stars0_48dp;
                break;
            case "0.5":
                resourceId = R.drawable.stars0_5_48dp;
                break;
            case "1":
                resourceId = R.drawable.stars1_48dp;
                break;
            case "1.5":
                resourceId = R.drawable.stars1_5_48dp;
                break;
            case "2":
                resourceId = R.drawable.stars2_48dp;
                break;
            case "2.5":
                resourceId = R.drawable.stars2_5_48dp;
                break;
            case "3":
                resourceId = R.drawable.stars3_48dp;
                break;
            case "3.5":
                resourceId = R.drawable.stars3_5_48dp;
                break;
            case "4":
                resourceId = R.drawable.stars4_48dp;
                break;
            case "4.5":
                resourceId = R.drawable.stars4_5_48dp;
                break;
            case "5":
                resourceId = R.drawable.stars5_48dp;
                break;
            default:
                Log.e("EntryDetailFragment", "Error mRating=" + rating);
                break;
        }

        if (resourceId != 0) {
            ratingImageView.setImageResource(resourceId);
            ratingImageView.setVisibility(View.VISIBLE);
        }

        // Only the exact lowercase string "y" shows an icon; "Y" or "yes" hide it.
        if (easiestFlag.equals("y")) {
            rootView.findViewById(R.id.entry_detail_easiest_imageView).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.entry_detail_easiest_imageView).setVisibility(View.GONE);

        if (easyFlag.equals("y")) {
            rootView.findViewById(R.id.entry_detail_easy_imageView).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.entry_detail_easy_imageView).setVisibility(View.GONE);

        if (intermediateFlag.equals("y")) {
            rootView.findViewById(R.id.entry_detail_intermediate_imageView).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.entry_detail_intermediate_imageView).setVisibility(View.GONE);

        if (advancedFlag.equals("y")) {
            rootView.findViewById(R.id.entry_detail_advanced_imageView).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.entry_detail_advanced_imageView).setVisibility(View.GONE);

        if (extremeFlag.equals("y")) {
            rootView.findViewById(R.id.entry_detail_extreme_imageView).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.entry_detail_extreme_imageView).setVisibility(View.GONE);

        textTv = rootView.findViewById(R.id.entry_detail_trail_type_textView);
        // Shown as plain text, unlike the detail fields, which are HTML.
        if (!trailType.equals("")) {
            textTv.setText(trailType);
            textTv.setVisibility(View.VISIBLE);
        } else {
            textTv.setVisibility(View.GONE);
        }
    }

    private void bindCategory(Context appContext, TextView textView, String category) {
        if (category.equals("")) {
            textView.setVisibility(View.GONE);
        } else {
            // An id whose title is empty hides the view, as an empty id does.
            String atitle = CatalogCache.lookupTitle(appContext, category);
            if (atitle.equals("")) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(atitle);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns whether the link row is visible so the caller can count visible links. The text is
     * rendered as HTML, but a click opens url through LinkOpener rather than any link inside the
     * text.
     */
    private boolean bindLink(String linkText, final String url, TextView textView, LinearLayout layout) {
        boolean visible;
        if (!linkText.equals("") && !url.equals("")) {
            layout.setVisibility(View.VISIBLE);
            visible = true;
            textView.setText(htmlToSpanned(linkText));
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LinkOpener.openLink(url, getActivity());
                }
            });
        } else {
            layout.setVisibility(View.GONE);
            visible = false;
        }

        return visible;
    }

    /**
     * Same empty-hides rule as setDetailText, but the tag is shown as plain text.
     */
    private void setTagText(TextView textView, String text) {
        if (text.equals("")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the map button in the button row when the row already shows another button, and counts
     * it there. Otherwise it uses the button beside the title. Either way the other copy is
     * hidden, so at most one map button shows. With only email present, the count is 1, the map
     * goes in the row, and the count becomes 2.
     */
    private void setupMapButton() {
        final ImageButton mapButton;
        if (visibleButtonCount > 0) {
            mapButton = rootView.findViewById(R.id.detail_button_row_map_button);
            mapButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.map_button_beside_title).setVisibility(View.GONE);
            visibleButtonCount++;
        } else {
            mapButton = rootView.findViewById(R.id.map_button_beside_title);
            mapButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.detail_button_row_map_button).setVisibility(View.GONE);
        }

        final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);

        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(anim);
                Intent intent = new Intent(getActivity(), EntryMapActivity.class);
                // EntryMapActivity receives the entry id under the same key used for the fragment
                // arguments.
                intent.putExtra(ENTRY_ID, entryId);
                startActivity(intent);
            }
        });
    }

    // Selects the single entry with the given id
    private static final String SELECTION = "entry._id = ?";
    /**
     * Set in onLoadFinished when the data column is not SQL NULL. populateViews reads it for the
     * map condition.
     */
    private boolean hasDataFlag = false;

    /**
     * Stays null until onCreateOptionsMenu runs, which onResume checks.
     */
    private MenuItem bookmarkItem = null;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The entry id is bound to the single placeholder in SELECTION rather than concatenated
        // into the SQL.
        String[] _args = new String[1];
        _args[0] = entryId;

        // Queries the entries-with-points content URI for entryColumns, including the point COUNT,
        // with no sort order.
        return new androidx.loader.content.CursorLoader(getActivity(),
                DataContract.EntriesWithPointsColumns.contentUri,
                entryColumns, SELECTION, _args, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is used. A null cursor, an empty cursor or a destroyed view skips
        // binding and leaves the previous fields unchanged.
        if (cursor != null && rootView != null && cursor.moveToFirst()) {
            // Indexes follow entryColumns: 0 is title, 1 to 3 are categories, 4 is tag, 5 to 7 are
            // details, 8 is web, and 9 to 16 alternate image name and cross-reference id.
            title = cursor.getString(0);
            categoryA = cursor.getString(1);
            categoryB = cursor.getString(2);
            categoryC = cursor.getString(3);
            tag = cursor.getString(4);
            detail1 = cursor.getString(5);
            detail2 = cursor.getString(6);
            detail3 = cursor.getString(7);
            webUrl = cursor.getString(8);
            image1Name = cursor.getString(9);
            image2Name = cursor.getString(11);
            image3Name = cursor.getString(13);
            image4Name = cursor.getString(15);
            image1XrefId = cursor.getString(10);
            image2XrefId = cursor.getString(12);
            image3XrefId = cursor.getString(14);
            image4XrefId = cursor.getString(16);
            latitude = cursor.getString(17);
            rating = cursor.getString(18);
            easiestFlag = cursor.getString(20);
            easyFlag = cursor.getString(21);
            intermediateFlag = cursor.getString(22);
            advancedFlag = cursor.getString(23);
            extremeFlag = cursor.getString(24);
            trailType = cursor.getString(25);
            distance = cursor.getString(26);
            duration = cursor.getString(27);
            hours = cursor.getString(28);
            phone = cursor.getString(29);
            email = cursor.getString(30);

            // Link text and URL alternate, so text N is at 29 plus 2N and its URL is at the next
            // index. Text 1 is at 31 and its URL at 32.
            linkText1 = cursor.getString(31);
            linkText2 = cursor.getString(33);
            linkText3 = cursor.getString(35);
            linkText4 = cursor.getString(37);
            link1Url = cursor.getString(32);
            link2Url = cursor.getString(34);
            link3Url = cursor.getString(36);
            link4Url = cursor.getString(38);

            // isNull tests for SQL NULL only, so an empty string in the data column still sets the
            // flag.
            hasDataFlag = !cursor.isNull(39);

            // COUNT returns 0 for an entry with no matching point rows, so no map button is
            // offered on that condition.
            pointCount = cursor.getInt(40);

            // Binding runs for each delivered cursor, including one delivered again after the view
            // is re-created.
            populateViews();
        }
    }

    /**
     * Nothing to release: the fields hold strings copied out of the cursor, not the cursor itself.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
