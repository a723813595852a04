/*
 * Base activity that hosts one fragment from createFragment and adds a navigation drawer and a
 * shared options menu around it. Drawer rows come from the drawers content provider through a
 * CursorLoader; onLoadFinished hands the cursor to drawerAdapter, and the click listener reads the
 * type and id of the tapped row from that cursor. optionsMenu is captured in onPrepareOptionsMenu
 * and then used by the clear-bookmarks dialog, onResume and a local broadcast receiver that shows
 * or hides the streaming item. The receiver is registered in onResume and unregistered in onPause.
 * onCreate must run first, because onConfigurationChanged, onPostCreate and onOptionsItemSelected
 * all use drawerToggle, which it creates.
 */
package technology.grandma.rabbit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.List;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.provider.DataContract.DrawersColumns;
import technology.grandma.rabbit.streaming.RadioStreamingActivity;

/**
 * This is the base class of all activities that have a drawer.
 */
public abstract class DrawerActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column order matters: bindView reads index 2 as the title, and the click listener reads
     * index 1 as the type and index 0 as the id. Reordering these entries changes what those calls
     * return.
     */
    private static final String[] projection = new String[]{
            "_id",
            "type",
            "title"
    };

    /**
     * Created with no cursor; the loader callbacks swap its cursor in and out, so getCursor can be
     * null before the first load finishes.
     */
    private ResourceCursorAdapter drawerAdapter;

    /**
     * True indicates the drawer is used
     */
    protected boolean isDrawerEnabled() {
        // Subclasses return true to use the drawer; onCreate passes the result to drawerToggle.setDrawerIndicatorEnabled.
        return false;
    }

    /**
     * The layout of the activity
     *
     * @return the resource id of the layout file
     */
    private int getLayoutResId() {
        // The layout must contain fragmentContainer, drawer_layout and left_drawer, because
        // onCreate looks up all three.
        return R.layout.activity_fragment;
    }

    /**
     * Holds this same instance; onOptionsItemSelected uses it to read the preferences file and to
     * open links.
     */
    private Activity activity;

    private ListView drawerList;
    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Called only when the container is empty, so after recreation the fragment that the
     * FragmentManager restored is kept instead.
     */
    protected abstract Fragment createFragment();

    /**
     * Non-null only between onResume and onPause.
     */
    private BroadcastReceiver streamingReceiver;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards the new configuration so the toggle can update its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        activity = this;

        FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the FragmentManager has already re-added the old fragment;
        // without this check a second copy would be stacked in the container.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            Fragment fragment = createFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        //code for the drawer implementation
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.cd_open_drawer, R.string.cd_close_drawer);
        // The toggle listens to drawer open and close events to animate its indicator.
        drawerLayout.addDrawerListener(drawerToggle);

        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies a support action bar, since the result is used without a null
        // check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // When false, the home button shows the up arrow instead of the drawer icon, and
        // drawerToggle.onOptionsItemSelected does not consume the home press.
        drawerToggle.setDrawerIndicatorEnabled(isDrawerEnabled());

        // Starts with a null cursor and flags 0; rows appear only once onLoadFinished supplies the
        // loader's cursor.
        drawerAdapter = new ResourceCursorAdapter(this, R.layout.drawer_list_item, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                TextView titleView = view.findViewById(R.id.drawer_list_item_titleTextView);
                // Index 2 is the "title" column of projection.
                titleView.setText(cursor.getString(2));
            }
        };
        drawerList.setAdapter(drawerAdapter);

        //start the drawer loader
        LoaderManager.getInstance(this).initLoader(0, null, this);

        //set click listener
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Null until the first onPrepareOptionsMenu call; the dialog, onResume and the receiver all
     * read it after that.
     */
    private Menu optionsMenu;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            // The toggle consumed the home button press, so no other branch runs.
            return true;
        }

        // A separate private file named "preferencesConfig" that holds privacyUrl and
        // disclaimerUrl. It is not the default preferences file that is checked for
        // entriesMapCreated below.
        SharedPreferences preferences = activity.getSharedPreferences("preferencesConfig",
                Context.MODE_PRIVATE);

        int itemId = item.getItemId();

        if (itemId == R.id.menu_clear_bookmarks) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.clear_bm_msg)
                    .setTitle(R.string.clear_bm_title)
                    .setIcon(R.drawable.ic_warning_48dp);
            builder.setPositiveButton(R.string.clear_bm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears first and then recounts, so the bookmarks group hides once the count
                    // reaches zero.
                    BookmarkStore.getInstance(getApplicationContext()).clearBookmarks(getApplicationContext());
                    BookmarksMenuHelper.updateBookmarksVisibility(optionsMenu, getApplicationContext());
                }
            });
            // The empty listener only lets the button dismiss the dialog.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else if (itemId == R.id.menu_show_bookmarks) {
            Intent intent;
            // The entriesMapCreated flag in the default preferences picks the map screen over the
            // list screen for bookmarks.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("entriesMapCreated", false)) {
                intent = EntriesMapActivity.createBookmarksIntent(this, getString(R.string.Bookmarks));
            } else {
                intent = EntriesListActivity.createBookmarksIntent(this, getString(R.string.Bookmarks));
            }
            // If the target activity is already in the back stack, the activities above it are
            // finished instead of a new copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("technology.grandma.margriver.SHOWBOOKMARKS");

            startActivity(intent);

        } else if (itemId == R.id.menu_item_streaming) {
            // No extra data is passed; the second argument is null.
            startActivity(RadioStreamingActivity.createIntent(this, null));

        } else if (itemId == R.id.settings) {
            startActivity(SettingsActivity.createIntent(this));

        } else if (itemId == R.id.review_app) {
            openPlayStoreListing(this);

        } else if (itemId == R.id.contact_us) {
            sendEmail("info@company.example", this);

        } else if (itemId == R.id.privacy) {
            LinkOpener.openLink(preferences.getString("privacyUrl", ""), activity);

        } else if (itemId == R.id.disclaimer) {
            LinkOpener.openLink(preferences.getString("disclaimerUrl", ""), activity);

        } else if (itemId == R.id.sync_now) {
            // Only schedules the sync through SyncScheduler; no work is done on this thread.
            SyncScheduler.scheduleSync(getApplicationContext());

        } else {
            // Ids not handled here go to the superclass, which decides the return value.
            return super.onOptionsItemSelected(item);
        }
        // Every handled branch reports the item as consumed.
        return true;
    }

    /**
     * Lists the apps that accept a mailto ACTION_SENDTO intent in a dialog, then sends an
     * ACTION_SEND intent with the recipient in EXTRA_EMAIL directly to the chosen app.
     */
    static void sendEmail(final String to, final AppCompatActivity appCompatActivity) {

        Intent feedback = new Intent(android.content.Intent.ACTION_SENDTO);
        Uri uri = Uri.fromParts("mailto", to, null);
        feedback.setData(uri);

        PackageManager packageManager = appCompatActivity.getPackageManager();

        List<ResolveInfo> emailApps = packageManager.queryIntentActivities(feedback, 0);
        // With zero matching apps the method returns without any dialog or message.
        if (emailApps.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);
            builder.setTitle(appCompatActivity.getString(R.string.send_to));
            final ShareTargetAdapter adapter = new ShareTargetAdapter(
                    appCompatActivity, emailApps.toArray());
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the position tapped in the dialog list, which matches the index
                    // into emailApps.
                    ResolveInfo resInfo = (ResolveInfo) adapter.getItem(which);
                    if (resInfo != null) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        // Naming the package and class sends the intent straight to the picked
                        // activity, so no system chooser appears.
                        intent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                        // message/rfc822 is the MIME type for email messages, which lets email
                        // apps accept the ACTION_SEND.
                        intent.setDataAndType(Uri.parse("mailto:"), "message/rfc822");

                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});

                        appCompatActivity.startActivity(intent);
                    }
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //unregister broadcast receiver
        if (streamingReceiver != null) {
            // Matches the registration in onResume. Setting the field to null means a later
            // onPause with no onResume in between skips unregistering.
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(streamingReceiver);
            streamingReceiver = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the state restore so the indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to be shown or is invalidated, so the bookmark count is
        // read fresh every time.
        BookmarksMenuHelper.updateBookmarksVisibility(menu, getApplicationContext());
        // Must be stored before updateStreamingMenuItem, which reads optionsMenu instead of taking
        // the menu as a parameter.
        optionsMenu = menu;
        updateStreamingMenuItem();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the menu has usually not been prepared yet, so this refresh is
        // skipped and onPrepareOptionsMenu does it later.
        if (optionsMenu != null) {
            updateStreamingMenuItem();
        }

        // A new receiver is created on each resume, because onPause discards the old one.
        streamingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive before the menu exists are dropped; onPrepareOptionsMenu
                // later sets the item from the actual service state.
                if (optionsMenu == null) {
                    return;
                }

                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                // The filter admits only these two actions, so any other action string falls
                // through both branches.
                if (action.equals("streamingStopped")) {
                    optionsMenu.findItem(R.id.menu_item_streaming).setVisible(false);

                } else if (action.equals("streamingStarted")) {
                    optionsMenu.findItem(R.id.menu_item_streaming).setVisible(true);

                }
            }
        };

        //register broadcast receiver
        IntentFilter filter = new IntentFilter("streamingStopped");
        filter.addAction("streamingStarted");

        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(streamingReceiver,
                filter);
    }

    private void updateStreamingMenuItem() {
        // The streaming item is visible only while the streaming service is running.
        boolean isStreamingAvailable =
                technology.grandma.rabbit.streaming.ServiceUtils.isServiceRunning(getApplicationContext());

        // Requires optionsMenu to be non-null; both callers ensure that first.
        optionsMenu.findItem(R.id.menu_item_streaming).setVisible(isStreamingAvailable);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every row, with no selection, ordered by the prio column; the row order is the
        // drawer order.
        return new CursorLoader(this,
                DrawersColumns.contentUri,
                projection,
                null,
                null,
                "prio");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor as well as swapping in the new one.
        drawerAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader's data is no longer referenced.
        drawerAdapter.changeCursor(null);
    }

    /**
     * Each item is a ResolveInfo stored as Object; getView casts it back to show the app's label
     * and icon.
     */
    private static class ShareTargetAdapter extends ArrayAdapter<Object> {

        final Object[] items;
        final Activity activity;
        final int layoutResId;

        ShareTargetAdapter(Activity activity, Object[] objects) {

            super(activity, R.layout.list_item_share, objects);

            this.items = objects;
            this.activity = activity;
            layoutResId = R.layout.list_item_share;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated only when there is no recycled row; otherwise the row is reused and
                // only its label and icon are rebound.
                convertView = activity.getLayoutInflater().inflate(layoutResId, null);
            }
            TextView labelView = convertView.findViewById(R.id.list_item_share_label);
            // Uses the application label and icon, so the app name is shown rather than the
            // activity name.
            labelView.setText(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadLabel(
                    activity.getPackageManager()).toString());

            ImageView imageView = convertView.findViewById(R.id.list_item_share_image);
            imageView.setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(
                    activity.getPackageManager()));

            return convertView;
        }
    }

    /**
     * Opens the store listing, limited to the com.android.vending package. If that package cannot
     * handle the intent, startActivity throws and the catch ends the method with no other action.
     */
    static void openPlayStoreListing(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String uri = "http://play.google.com/store/apps/details?id=technology.grandma.rabbit";
            intent.setData(Uri.parse(uri));
            intent.setPackage("com.android.vending");

            //Go to playstore. If no app is available for that an error is thrown
            activity.startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // List position equals cursor row because the adapter shows the cursor unfiltered.
            // Types other than "restart" and "page" do nothing beyond drawerLayout.closeDrawer.
            Cursor cursor = drawerAdapter.getCursor();
            drawerLayout.closeDrawer(drawerList);
            cursor.moveToPosition(position);

            // Index 1 is the "type" column of projection.
            switch (cursor.getString(1)) {
                case "restart":
                    Intent intent = CategoryListActivity.createIntent(getApplicationContext());
                    // Returns to an existing category list in the back stack instead of stacking a
                    // new one on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case "page":
                    // Passes the row's _id from index 0 as a string.
                    startActivity(DrawerPageActivity.createIntent(getApplicationContext(), cursor.getString(0)));
                    break;
                default:
                    break;
            }
        }
    }
}
