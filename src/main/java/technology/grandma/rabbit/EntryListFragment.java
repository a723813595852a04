/*
 * Shows a list of entries from the entries content provider in one of three modes: category, text
 * search, or bookmarks. The mode comes from the factory arguments or from saved state, and
 * onCreate turns it into the selection and selectionArgs fields. onActivityCreated builds the
 * adapter and starts loader 0, whose CursorLoader reads selection, selectionArgs and mSortOrder at
 * creation time. onLoadFinished shuffles rows within each priority when the sort is recommended,
 * then swaps the cursor into the adapter. Sort radios, performSearch, location fixes and bookmark
 * changes rewrite those shared fields and then restart the loader. EntryViewHolder binds each
 * row's image, rating, difficulty icons and distance from mCurrentLocation, and passes clicks and
 * map requests to the host through EntryListListener.
 */
package technology.grandma.rabbit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.mapsforge.core.model.LatLong;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.catalog.CatalogCache;
import technology.grandma.rabbit.catalog.ImageDisplayer;
import technology.grandma.rabbit.catalog.SvgLoader;
import technology.grandma.rabbit.provider.DataContract;

/**
 * Serves as both the loader callbacks and its own location listener, since onCreate calls
 * setListener(this). Query results and location fixes therefore both arrive on this fragment and
 * update the same fields.
 */
public class EntryListFragment extends LocationFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>, LocationFragment.LocationListener
{
    /**
     * bind(), onClick, shuffleRows and onLoadFinished read these columns by position: 0 _id, 1 cidA, 5 title,
     * 7 detail1, 10 image1, 11 lat, 12 long, 13 rating, 14 to 18 difficulty flags, 19 prio.
     * Inserting or reordering a name shifts every index.
     */
    private static final String[] PROJECTION = new String[]{
            "_id", "cidA", "cidB", "cidC", "tag", "title", "summary", "detail1", "detail2", "detail3", "image1", "lat", "long", "rating", "easiest", "easy",
            "intermediate", "advanced", "extreme", "prio"
    };


    /**
     * Implemented by the activity hosting the EntryListFragment; notified when the user selects
     * an entry, requests the map or navigates up.
     */
    interface EntryListListener
    {
        /**
         * Receives the list's current mode, category, banner, search and sort so the host can
         * rebuild the same list. argHasDetails is true when detail1 is non-empty and false for a
         * located entry without details, and argId is the row's _id text.
         */
        void onEntrySelected(
                String argMode, String argCatId, String argBanner, String argSearch, String argSort, boolean argHasDetails, String argId);

        /**
         * Called from the footer map button with the current list arguments, but without the sort
         * order.
         */
        void onMapRequested(String argMode, String argCatId, String argBanner, String argSearch);

        /**
         * Called when the action bar home button is pressed.
         */
        void onFinishRequested();
    }


    /**
     * The adapter holding the query results.
     */
    private EntryAdapter mAdapter;

    /**
     * Receives broadcast intent in case bookmarks list is cleared.
     */
    private BroadcastReceiver mBookmarksBroadcastReceiver;

    /**
     * Area covered by the map, used to check whether a location lies within it.
     */
    private org.mapsforge.core.model.BoundingBox mCurrentArea;

    /**
     * Image sizes for entries with and without details.
     */
    private int mImageHeight;

    /**
     * The small sizes apply to rows whose detail1 is empty. All four sizes are read from dimension
     * resources in onActivityCreated, before any row is bound.
     */
    private int mImageHeightSmall;
    private int mImageWidth;
    private int mImageWidthSmall;

    /**
     * How to sort the results; the recommended order is shuffled within each priority.
     */
    private String mSortOrder;

    /**
     * 0 = A-Z, 1 = distance, 2 = recommended.
     */
    private int mSortType;

    /**
     * Set to this in onCreate. The sort radio listeners pass it to restartLoader as the callbacks.
     */
    private EntryListFragment self;


    /**
     * Where and what to query
     */
    private volatile String selection;
    /**
     * A placeholder until onCreate or loadBookmarkIds sets the real arguments.
     */
    private volatile String[] selectionArgs = {""};

    /**
     * Arguments of this fragment.
     */
    private String mMode;
    /**
     * mCatId is matched against all three category columns in catId mode. mSearch holds the bare
     * term, and the percent wildcards are added only to selectionArgs.
     */
    private String mCatId, mSearch;


    /**
     * The banner that identifies the list
     */
    private String mBanner;

    /**
     * Location modes: distances measured from the reference location or from the current one.
     */
    private final String LOCATION_REFERENCE_KEY = "rl";
    /**
     * Passed to updateDistanceLabel to show the "from current location" text; any other key shows
     * the reference name.
     */
    private final String LOCATION_CURRENT_KEY = "cl";

    /**
     * Starts in reference mode until a fix inside the map area arrives.
     */
    private String mLocationMode = LOCATION_REFERENCE_KEY;

    /**
     * Origin for every distance label and for the distance sort expression. onCreateView sets it
     * to the reference location when no fix has been received yet, and onLocationChanged replaces
     * it.
     */
    private Location mCurrentLocation;

    /**
     * Read from preferences in restoreReferenceLocation and inserted into the footer text.
     */
    private String mReferenceName;


    /**
     * Draws the line_divider drawable below each visible child, across the padded width of the
     * list.
     */
    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        private final Drawable drawable;


        DividerDecoration(
                Context context) {
            // Loaded once and reused for every child on every draw pass.
            drawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.line_divider);
        }


        /**
         * onDrawOver runs after the children are drawn, so each divider is painted on top of row
         * content.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Each divider starts at the child's bottom plus its bottom margin and is as tall
                // as the drawable. For example, a child bottom of 200, a margin of 0 and an
                // intrinsic height of 2 give bounds from 200 to 202.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + drawable.getIntrinsicHeight();

                // Inset 10 pixels from both padded edges, so dividers never touch the list sides.
                drawable.setBounds(left + 10, top, right - 10, bottom);
                drawable.draw(c);

            }
        }

    }


    /**
     * Holds the views of one list_item_entry row. bind fills them from the cursor's current row,
     * and onClick reads the row again by position from the adapter's cursor.
     */
    private class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Every view is looked up once in the constructor and reused each time the holder is
         * rebound.
         */
        private final ImageView easiestImage;
        private final TextView catAText;
        private final TextView catBText;
        private final TextView catCText;
        private final ImageView extremeImage;


        private final ImageView goImage;


        private final ImageView advancedImage;
        private final ImageView ratingImage;
        private final ImageView image;


        private final TextView distanceLabel;

        private final TextView tagText;

        private final TextView titleText;

        private final TextView summaryText;


        private final ImageView easyImage;
        private final ImageView intermediateImage;

        EntryViewHolder(View i_view) {
            super(i_view);
            // The whole row is clickable. onClick decides from the row's columns whether to report
            // the click.
            i_view.setOnClickListener(this);
            titleText =
                    i_view.findViewById(R.id.list_item_entry_titleTextView);
            summaryText = i_view.findViewById(
                    R.id.list_item_entry_summaryDescriptionTextView);
            image = i_view.findViewById(R.id.list_item_entry_imageImageView);
            ratingImage =
                    i_view.findViewById(R.id.list_item_entry_rating_imageView);
            easiestImage =
                    i_view.findViewById(R.id.list_item_entry_easiest_imageView);


            easyImage = i_view.findViewById(R.id.list_item_entry_easy_imageView);


            intermediateImage =
                    i_view.findViewById(R.id.list_item_entry_intermediate_imageView);


            advancedImage =
                    i_view.findViewById(R.id.list_item_entry_advanced_imageView);


            extremeImage =
                    i_view.findViewById(R.id.list_item_entry_extreme_imageView);

            catAText = i_view.findViewById(R.id.list_item_entry_catA_textView);
            catBText = i_view.findViewById(R.id.list_item_entry_catB_textView);
            catCText = i_view.findViewById(R.id.list_item_entry_catC_textView);

            tagText = i_view.findViewById(R.id.list_item_entry_tag_textView);


            distanceLabel = i_view.findViewById(R.id.list_item_entry_distance);
            goImage = i_view.findViewById(R.id.list_item_entry_goImageView);

        }

        /**
         * Coordinates arrive as text. Double.parseDouble throws on empty or non-numeric text,
         * which is why bind calls this only when the latitude is non-empty. The result is the
         * distance in meters from Location.distanceTo.
         */
        private double makeDistance(String argLatitude, String argLongitude, Location argLocation) {
            Location entryLocation = new Location("");
            entryLocation.setLatitude(Double.parseDouble(argLatitude));
            entryLocation.setLongitude(Double.parseDouble(argLongitude));
            return entryLocation.distanceTo(argLocation);

        }

        /**
         * Below 1000 m the distance is rounded to the nearest 10 m, so 347.6 becomes round(34.76)
         * * 10 = 350. At or above 1000 m it shows kilometres with at most one decimal, rounded
         * half-even: 1250 gives "1.2", 1750 gives "1.8", and 2000 gives "2". Because the test uses
         * the unrounded value, 995.0 m becomes 1000 and still carries the meters string.
         */
        private String makeDistanceLabel(
                Context i_context, String argLatitude, String argLongitude, Location argLocation) {
            String label;
            double distanceInMeters = makeDistance(argLatitude, argLongitude, argLocation);
            if (distanceInMeters < 1000.0) {
                int rounded = (((int) Math.round(distanceInMeters / 10.0)) * 10);
                label = rounded + i_context.getResources().getString(R.string.meters_away);
            } else {
                DecimalFormat formatID = new DecimalFormat("#.#");
                formatID.setRoundingMode(RoundingMode.HALF_EVEN);
                label = formatID.format(distanceInMeters / 1000.0) +
                        i_context.getResources().getString(R.string.kilometers_away);
            }
            return label;

        }

        /**
         * Hides the view when the category id is empty or when CatalogCache has no title for it,
         * so unknown categories take no space.
         */
        private void setCatTextView(Context i_context, TextView i_textView, String argCat) {
            if (argCat.equals("")) {
                i_textView.setVisibility(View.GONE);
            } else {
                String title = CatalogCache.lookupTitle(i_context, argCat);
                if (title.equals("")) {
                    i_textView.setVisibility(View.GONE);
                } else {
                    i_textView.setText(title);
                    i_textView.setVisibility(View.VISIBLE);
                }
            }

        }

        /**
         * Empty text collapses the view with GONE instead of showing a blank line.
         */
        private void setTextField(TextView i_textView, String argText) {
            if (argText.equals("")) {
                i_textView.setVisibility(View.GONE);
            } else {
                i_textView.setText(argText);
                i_textView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Reads columns by position in PROJECTION order. A row without detail1 gets the small
         * image size, a hidden summary and a hidden go arrow.
         */
        void bind(Cursor i_cursor, Context i_context, Location argLocation) {

            ViewGroup.LayoutParams params = image.getLayoutParams();
            if (i_cursor.getString(7).equals("")) {
                params.width = mImageWidthSmall;
                params.height = mImageHeightSmall;
            } else {
                params.width = mImageWidth;
                params.height = mImageHeight;
            }

            // The layout params also serve as the target size when computing the bitmap sample
            // size below.
            image.setLayoutParams(params);
            // The image name is looked up first under assets/images, then as an app-private file
            // of the same name. If both fail, the SVG for the row's first category (cidA) is
            // shown.
            String imageIdString = i_cursor.getString(10);
            InputStream ims = null;
            try {
                // First pass decodes only the bounds, which gives the source size for
                // computeCropSampleSize without allocating pixels.
                ims = i_context.getAssets().open("images/" + imageIdString);
                BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                imageOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(ims, null, imageOptions);
                imageOptions.inSampleSize = ImageDisplayer.computeCropSampleSize(imageOptions, params.width, params.height);
                imageOptions.inJustDecodeBounds = false;
                // The bounds pass consumed the stream, so it is closed and the asset is opened
                // again for the real decode.
                ims.close();
                ims = i_context.getAssets().open("images/" + imageIdString);
                // Decodes with the sample size from the bounds pass, so large assets load at a
                // size close to the view instead of at full resolution.
                Drawable d = Drawable.createFromResourceStream(i_context.getResources(), null, ims, imageIdString, imageOptions);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageDrawable(d);
            } catch (IOException e) {
                // Not among the assets: try the app's files, else show the category image
                try (FileInputStream fis = i_context.openFileInput(imageIdString)) {
                    // This stream serves only the bounds pass. The full decode below opens the
                    // same file again through its path under getFilesDir.
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(fis, null, imageOptions);
                    imageOptions.inSampleSize = ImageDisplayer.computeCropSampleSize(imageOptions, params.width, params.height);
                    imageOptions.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(i_context.getFilesDir() + "/" + imageIdString, imageOptions);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageBitmap(bitmap);
                } catch (IOException f) {
                    // FIT_CENTER keeps the whole category graphic visible, unlike the CENTER_CROP
                    // used for photos.
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    SvgLoader.loadSvgInto(i_context, image, i_cursor.getString(1));
                }
            } finally {
                // Closes the asset stream if one is still open after a success or a failure.
                if (ims != null) {
                    try {
                        ims.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Title is column 5. Summary (column 6) and the go arrow appear only when detail1
            // (column 7) has text, which is also when a click opens details.
            titleText.setText(i_cursor.getString(5));
            if (i_cursor.getString(7).equals("")) {
                summaryText.setVisibility(View.GONE);
                goImage.setVisibility(View.GONE);
            } else {
                summaryText.setText(i_cursor.getString(6));
                summaryText.setVisibility(View.VISIBLE);
                goImage.setVisibility(View.VISIBLE);
            }

            // Category columns 1 to 3 and the tag in column 4 each hide their view when empty.
            setCatTextView(i_context, catAText, i_cursor.getString(1));
            setCatTextView(i_context, catBText, i_cursor.getString(2));
            setCatTextView(i_context, catCText, i_cursor.getString(3));
            setTextField(tagText, i_cursor.getString(4));


            // Stays 0 when the rating text matches no case, which hides the star image below.
            int resId = 0;
            // An empty rating hides the stars and all five difficulty icons, so difficulty flags
            // show only on rated rows.
            String mRating = i_cursor.getString(13);
            if (mRating.equals("")) {
                ratingImage.setVisibility(View.GONE);
                easiestImage.setVisibility(View.GONE);
                easyImage.setVisibility(View.GONE);
                intermediateImage.setVisibility(View.GONE);
                advancedImage.setVisibility(View.GONE);
                extremeImage.setVisibility(View.GONE);
            } else {

                // Ratings match as exact strings in half steps from "0" to "5". A value such as
                // "3.0" or "3,5" falls to the default, is logged, and hides the star image.
                switch (mRating) {
                    case "0":
                        resId = R.drawable.stars0_48dp;
                        break;
                    case "0.5":
                        resId = R.drawable.stars0_5_48dp;
                        break;
                    case "1":
                        resId = R.drawable.stars1_48dp;
                        break;
                    case "1.5":
                        resId = R.drawable.stars1_5_48dp;
                        break;
                    case "2":
                        resId = R.drawable.stars2_48dp;
                        break;
                    case "2.5":
                        resId = R.drawable.stars2_5_48dp;
                        break;
                    case "3":
                        resId = R.drawable.stars3_48dp;
                        break;
                    case "3.5":
                        resId = R.drawable.stars3_5_48dp;
                        break;
                    case "4":
                        resId = R.drawable.stars4_48dp;
                        break;
                    case "4.5":
                        resId = R.drawable.stars4_5_48dp;
                        break;
                    case "5":
                        resId = R.drawable.stars5_48dp;
                        break;
                    default:
                        Log.e("EntriesListFragment", "Error mRating=" + mRating);
                        break;
                }
                // A known rating sets the drawable; an unmatched one leaves the image hidden
                // rather than showing a stale drawable from a recycled row.
                if (resId != 0) {
                    ratingImage.setImageResource(resId);
                    ratingImage.setVisibility(View.VISIBLE);
                } else {
                    ratingImage.setVisibility(View.GONE);
                }
                // Each difficulty flag shows its icon only for the exact text "y"; any other value
                // hides it.
                if (i_cursor.getString(14).equals("y")) {
                    easiestImage.setVisibility(View.VISIBLE);
                } else {
                    easiestImage.setVisibility(View.GONE);
                }

                if (i_cursor.getString(15).equals("y")) {
                    easyImage.setVisibility(View.VISIBLE);
                } else {
                    easyImage.setVisibility(View.GONE);
                }


                if (i_cursor.getString(16).equals("y")) {
                    intermediateImage.setVisibility(View.VISIBLE);
                } else {
                    intermediateImage.setVisibility(View.GONE);
                }


                if (i_cursor.getString(17).equals("y")) {
                    advancedImage.setVisibility(View.VISIBLE);
                } else {
                    advancedImage.setVisibility(View.GONE);
                }


                if (i_cursor.getString(18).equals("y")) {
                    extremeImage.setVisibility(View.VISIBLE);
                } else {
                    extremeImage.setVisibility(View.GONE);
                }

            }

            // The distance uses the location passed from onBindViewHolder, which is
            // mCurrentLocation at bind time. Rows without a latitude show no distance.
            if (i_cursor.getString(11).equals("")) {
                distanceLabel.setVisibility(View.GONE);
            } else {
                String distanceText =
                        makeDistanceLabel(i_context, i_cursor.getString(11), i_cursor.getString(12), argLocation);
                distanceLabel.setText(distanceText);
                distanceLabel.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Reads the row again from the adapter's cursor at the binding position. moveToPosition
         * returns false for NO_POSITION (-1), so a click while the adapter is updating does
         * nothing.
         */
        @Override
        public void onClick(View v) {

            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && cursor.moveToPosition(getBindingAdapterPosition())) {
                String mId = cursor.getString(0);
                String mDetail1 = cursor.getString(7);
                // A row with detail1 opens with hasDetails true. A row without details but with a
                // latitude opens with false. A row with neither ignores the click.
                if (mDetail1 != null && !mDetail1.equals("")) {
                    listener.onEntrySelected(mMode, mCatId, mBanner, mSearch, mSortOrder, true, mId);
                } else {
                    if (!cursor.getString(11).equals("")) {
                        listener.onEntrySelected(mMode, mCatId, mBanner, mSearch, mSortOrder, false, mId);
                    }
                }
            }

        }
    }


    /**
     * Entry list adapter
     */
    private class EntryAdapter extends RecyclerView.Adapter<EntryViewHolder> {

        /**
         * Cursor with the listed entries
         */
        Cursor cursor;

        /**
         * The replaced cursor is closed here, so the adapter owns whatever cursor it holds until
         * the next swap.
         */
        void swapCursor(Cursor i_cursor) {

            Cursor oldCursor = exchangeCursor(i_cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }

        }

        /**
         * onClick uses this to read the clicked row's columns.
         */
        Cursor getCursor() {
            return cursor;
        }

        @Override
        public void onBindViewHolder(EntryViewHolder holder, int position) {
            // Moves the shared cursor before binding. Code elsewhere that moves the cursor, such
            // as the scan in onLoadFinished, therefore does not affect binding.
            if (cursor.moveToPosition(position)) {
                // The location is read at every bind, so notifyDataSetChanged after a location
                // change is enough to refresh all distance labels.
                holder.bind(cursor, EntryListFragment.this.getActivity().getApplicationContext(), mCurrentLocation);
            }
        }


        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup i_parent, int viewType) {
            // Inflated without attaching to the parent, because RecyclerView adds the view itself.
            View retView = LayoutInflater.from(i_parent.getContext()).inflate(R.layout.list_item_entry, i_parent, false);
            return new EntryViewHolder(retView);
        }


        Cursor exchangeCursor(Cursor i_cursor) {
            // Returns null for the same cursor so swapCursor never closes a cursor that is still
            // displayed.
            if (cursor == i_cursor) return null;
            Cursor oldCursor = cursor;
            cursor = i_cursor;
            // notifyDataSetChanged() is called only when the new cursor is non-null; clearing the cursor does not
            // call it.
            if (i_cursor != null) notifyDataSetChanged();
            return oldCursor;
        }

        @Override
        public int getItemCount() {
            // A null cursor shows as an empty list rather than failing.
            return (cursor == null) ? 0 : cursor.getCount();
        }
    }


    /**
     * The recycler view listing the entries.
     */
    private RecyclerView mRecyclerView;
    /**
     * Set in attachListener from the host activity and cleared in onDetach.
     */
    private EntryListListener listener;

    /**
     * The footer containing distance label and map button
     */
    private View footerView;

    /**
     * The text telling from where distances are measured
     */
    private TextView distanceText;

    /**
     * The map button
     */
    private ImageButton mapButton;

    /**
     * Sort radio buttons
     */
    private AppCompatRadioButton azRadio;
    private AppCompatRadioButton recommendedRadio;
    private AppCompatRadioButton distanceRadio;


    /**
     * Set in onCreateOptionsMenu; performSearch clears its focus and collapses it.
     */
    private SearchView searchView;

    /**
     * The reference location from the preferences
     */
    private Location referenceLocation;


    /**
     * Rebuilds selection and selectionArgs from the current bookmark ids. It only sets the fields;
     * a loader created or restarted afterwards picks them up.
     */
    private void loadBookmarkIds() {

        ArrayList<?> bookmarkIds =
                BookmarkStore.getInstance(getActivity().getApplicationContext()).getBookmarks();
        int numBookmarks = bookmarkIds.size();

        // toArray fills an array of exactly the bookmark count. Any element that is not a String
        // would raise ArrayStoreException.
        selectionArgs = new String[numBookmarks];
        bookmarkIds.toArray(selectionArgs);
        // Builds one placeholder per bookmark id. With 3 ids, "_id in (?, ?, ?, " becomes "_id in
        // (?, ?, ?)" after the trailing ", " is cut off. The callers in onCreate and onResume check that the
        // bookmark count is above zero first.
        StringBuilder sb = new StringBuilder("_id in (");
        for (int i = 0; i < numBookmarks; i++) {
            sb.append("?, ");
        }
        String tmpSelection = sb.toString();

        // Drops the final ", " and closes the parenthesis.
        selection = tmpSelection.substring(0, tmpSelection.length() - 2) + ")";

    }


    /**
     * The mode strings set by the factories must match the cases in onCreate's switch.
     */
    public static EntryListFragment newBookmarksInstance(String argBanner) {

        // Bookmarks mode carries no ids; onCreate and onResume read them from BookmarkStore.
        Bundle args = new Bundle();
        args.putString("technology.grandma.rabbit.mode", "bookmarks");
        args.putString("technology.grandma.rabbit.banner", argBanner);
        EntryListFragment fragment = new EntryListFragment();
        fragment.setArguments(args);
        return fragment;

    }


    /**
     * In category mode onCreate matches this id against cidA, cidB and cidC.
     */
    public static EntryListFragment newCategoryInstance(String argCat, String argBanner) {
        Bundle args = new Bundle();
        args.putString("technology.grandma.rabbit.mode", "catId");
        args.putString("technology.grandma.rabbit.cat_id", argCat);
        args.putString("technology.grandma.rabbit.banner", argBanner);
        EntryListFragment fragment = new EntryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The term is stored untrimmed; onCreate wraps it in percent signs for each of the five
     * columns.
     */
    public static EntryListFragment newSearchInstance(
            String argSearchTerm, String argBanner) {
        Bundle args = new Bundle();
        args.putString("technology.grandma.rabbit.mode", "search");
        args.putString("technology.grandma.rabbit.banner", argBanner);
        args.putString("technology.grandma.rabbit.search", argSearchTerm);
        EntryListFragment entryListFragment = new EntryListFragment();
        entryListFragment.setArguments(args);
        return entryListFragment;
    }


    /**
     * Fragments are recreated through this empty constructor, so all inputs travel in the
     * arguments bundle set by the factories.
     */
    public EntryListFragment() {

    }


    /**
     * A non-Activity context throws a RuntimeException. An Activity that does not implement
     * EntryListListener fails the cast with ClassCastException.
     */
    private void attachListener(Context argContext) {
        if (!(argContext instanceof Activity)) {
            throw new RuntimeException("Context is not an Activity");
        }
        listener = (EntryListListener) argContext;

    }

    /**
     * Saved state takes precedence over the arguments, which keeps the sort choice across
     * recreation, including a computed distance expression. A fresh fragment starts with the
     * recommended sort, "prio" with type 2.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;

        if (savedInstanceState != null) {
            mMode = savedInstanceState.getString("technology.grandma.rabbit.mode");
            mBanner = savedInstanceState.getString("technology.grandma.rabbit.banner");
            mCatId = savedInstanceState.getString("technology.grandma.rabbit.cat_id");
            mSearch = savedInstanceState.getString("technology.grandma.rabbit.search");
            mSortOrder = savedInstanceState.getString("sort");
            mSortType = savedInstanceState.getInt("sort_type", 2);
        } else {
            mMode = getArguments().getString("technology.grandma.rabbit.mode");
            mBanner = getArguments().getString("technology.grandma.rabbit.banner");
            mCatId = getArguments().getString("technology.grandma.rabbit.cat_id");
            mSearch = getArguments().getString("technology.grandma.rabbit.search");
            mSortOrder = "prio";
            mSortType = 2;
        }

        // Registers this fragment for LocationFragment callbacks, which arrive in
        // onLocationChanged.
        setListener(this);

        // A mode matching no case leaves selection null and selectionArgs at its placeholder.
        switch (mMode) {

            case "search":
                // Case-insensitive substring match over the title, summary and three detail
                // columns. For example, the term "tea" gives "%tea%" for each of the five
                // placeholders.
                selection = "title LIKE ? COLLATE NOCASE OR summary LIKE ? COLLATE NOCASE OR detail1 LIKE ? COLLATE NOCASE OR detail2 LIKE ? COLLATE NOCASE OR detail3 LIKE ? COLLATE NOCASE";
                selectionArgs = new String[]{
                        "%" + mSearch + "%", "%" + mSearch + "%", "%" + mSearch + "%", "%" + mSearch + "%", "%" + mSearch + "%"
                };
                break;
            case "catId":


                selection = "cidA=? OR cidB=? OR cidC=?";
                selectionArgs = new String[]{mCatId, mCatId, mCatId};

                break;
            case "bookmarks":
                // With no bookmarks the host activity is finished instead of running a query.
                if (BookmarkStore.getInstance(getActivity().getApplicationContext()).getBookmarkCount() > 0) {
                    loadBookmarkIds();
                } else {
                    getActivity().finish();
                }
                break;
        }

        // The map area is read once here; onLocationChanged tests each fix against it.
        mCurrentArea = MapHelper.getInstance(requireActivity().getApplicationContext()).getMapArea();

    }


    /**
     * Links the SearchView to the searchable configuration of the host activity's component. If no
     * SearchManager is available, it gets null info.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_entries_list, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_entries_list_item_search);


        searchView = (SearchView) menuItem.getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        ComponentName componentName = getActivity().getComponentName();
        SearchableInfo searchableInfo = (searchManager != null) ? searchManager.getSearchableInfo(componentName) : null;
        searchView.setSearchableInfo(searchableInfo);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry_list, container, false);


        footerView = view.findViewById(R.id.entry_list_footer);
        distanceText = view.findViewById(R.id.entry_list_footer_textView);
        mapButton = view.findViewById(R.id.entry_list_footer_map_button);


        // The reference location must be loaded before the footer label and the default current
        // location, since both use it.
        restoreReferenceLocation();
        updateDistanceLabel(mLocationMode);
        // The reference location is used only when no fix is already held, so a location received
        // earlier by this instance is kept.
        if (mCurrentLocation == null) mCurrentLocation = referenceLocation;

        mRecyclerView = view.findViewById(R.id.entryRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Captured so the anonymous listeners can pass the fragment to LoaderManager.getInstance.
        final EntryListFragment fragment = this;
        azRadio = view.findViewById(R.id.entry_list_AZ);
        azRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSortOrder = "title";
                mSortType = 0;
                updateSortRadios();
                // onCreateLoader reads mSortOrder, so the sort fields must be set before the loader call.
                androidx.loader.app.LoaderManager.getInstance(fragment).restartLoader(0, null, EntryListFragment.this.self);
            }
        });

        recommendedRadio = view.findViewById(R.id.entry_list_recommended);
        recommendedRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSortOrder = "prio";
                mSortType = 2;
                updateSortRadios();
                androidx.loader.app.LoaderManager.getInstance(fragment).restartLoader(0, null, EntryListFragment.this.self);
            }
        });

        distanceRadio = view.findViewById(R.id.entry_list_distance);
        distanceRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orders rows by the sum of the absolute latitude and longitude differences in
                // degrees, not by the meters shown. For example, from 48.0, 11.0 an entry at 48.1,
                // 11.3 scores about 0.4 and sorts after one at 48.2, 11.0, which scores about 0.2.
                mSortOrder =
                        "abs(lat - " + mCurrentLocation.getLatitude() + ") + abs(long - " + mCurrentLocation.getLongitude() +
                                ")";
                mSortType = 1;
                updateSortRadios();
                androidx.loader.app.LoaderManager.getInstance(fragment).restartLoader(0, null, EntryListFragment.this.self);
            }
        });
        // Checks the radio that matches mSortType, including a type restored from saved state.
        updateSortRadios();


        // Requests onCreateOptionsMenu, which adds the search item.
        setHasOptionsMenu(true);


        // Assumes the host is an AppCompatActivity with a support action bar. The up arrow is
        // handled in onOptionsItemSelected.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setTitle(mBanner);
        }


        return view;
    }


    /**
     * Switches the list to bookmarks mode with the recommended sort order.
     */
    public void showBookmarks() {
        // Only the fields, radios and title change here. The list changes when the loader is next
        // created or restarted, for example by onResume while in bookmarks mode.
        mMode = "bookmarks";
        mBanner = getString(R.string.Bookmarks);
        mSortOrder = "prio";
        mSortType = 2;

        updateSortRadios();
        loadBookmarkIds();

        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(mBanner);
        }

    }

    /**
     * If search is requested within list, don't tear down and restart the current fragment.
     * Just reuse the list.
     *
     * @param argSearch term
     */
    @SuppressLint("RestrictedApi")
    public void performSearch(String argSearch) {
        // Runs the search query directly on the calling thread as a probe. With no match, the
        // current list, mode and title stay unchanged and only a toast appears.
        searchView.clearFocus();
        String trimmedSearch = argSearch.trim();
        String[] searchArgs =
                new String[]{"%" + trimmedSearch + "%", "%" + trimmedSearch + "%",
                        "%" + trimmedSearch + "%", "%" + trimmedSearch + "%", "%" + trimmedSearch + "%"};

        // The sort resets to recommended before the probe, so the probe and the restarted loader
        // use the same "prio" order.
        mSortOrder = "prio";
        mSortType = 2;
        updateSortRadios();
        Cursor rowCursor = getActivity().getContentResolver()
                .query(DataContract.EntriesColumns.contentUri, PROJECTION,
                       "title LIKE ? COLLATE NOCASE OR summary LIKE ? COLLATE NOCASE OR detail1 LIKE ? COLLATE NOCASE OR detail2 LIKE ? COLLATE NOCASE OR detail3 LIKE ? COLLATE NOCASE", searchArgs, mSortOrder
                );


        if (rowCursor == null || rowCursor.getCount() == 0) {
            showNoMatchToast(getActivity());
        } else {
            // Only when rows match do the mode, term, banner and selection switch to the search,
            // and the loader then runs its own query with them.
            mMode = "search";
            mSearch = trimmedSearch;

            mBanner = mSearch;
            selection = "title LIKE ? COLLATE NOCASE OR summary LIKE ? COLLATE NOCASE OR detail1 LIKE ? COLLATE NOCASE OR detail2 LIKE ? COLLATE NOCASE OR detail3 LIKE ? COLLATE NOCASE";
            selectionArgs = searchArgs;
            androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);

            androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
            if (activity != null) {
                activity.getSupportActionBar().setTitle(mBanner);
            }

        }
        // The probe cursor was used only for counting, so it is closed on every path.
        if (rowCursor != null) rowCursor.close();
        // Collapses the expanded search field in the action bar after each search.
        searchView.onActionViewCollapsed();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached here; onActivityCreated attaches a new one.
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void onDetach() {

        // Cleared so the detached fragment keeps no reference to its former activity.
        listener = null;
        super.onDetach();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item hands off to the activity's search request; the home button asks the
        // host to finish.
        switch (item.getItemId()) {
            case R.id.menu_entries_list_item_search:
                getActivity().onSearchRequested();
                return true;

            case android.R.id.home:
                listener.onFinishRequested();
                return true;


            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume. Nulling the field lets onResume create a fresh
        // receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mBookmarksBroadcastReceiver);
        mBookmarksBroadcastReceiver = null;

    }

    @Override
    public void onResume() {
        // Receiver registration and the bookmark reload run on every resume, so bookmarks removed
        // elsewhere disappear when the user returns.
        super.onResume();

        // Captured for use inside the anonymous receiver.
        EntryListFragment instance = this;

        // The receiver closes the host only while in bookmarks mode. It is registered here and
        // unregistered in onPause, so the two must stay paired.
        mBookmarksBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context i_context, Intent i_intent) {
                if (mMode.equals("bookmarks")) {
                    instance.requireActivity().finish();
                }
            }
        };

        // Listens for the local "bookmarksCleared" broadcast.
        IntentFilter intentFilter = new IntentFilter("bookmarksCleared");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mBookmarksBroadcastReceiver, intentFilter);

        if (mMode.equals("bookmarks")) {

            // If every bookmark was removed while the fragment was away, the host is finished
            // instead of showing an empty query.
            if (BookmarkStore.getInstance(getActivity().getApplicationContext()).getBookmarkCount() <= 0) {
                getActivity().finish();
            } else {
                loadBookmarkIds();
                androidx.loader.app.LoaderManager.getInstance(instance).restartLoader(0, null, instance);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads back; the sort defaults to type 2 when
        // absent.
        super.onSaveInstanceState(outState);
        outState.putString("technology.grandma.rabbit.mode", mMode);
        outState.putString("technology.grandma.rabbit.cat_id", mCatId);
        outState.putString("technology.grandma.rabbit.banner", mBanner);
        outState.putString("technology.grandma.rabbit.search", mSearch);
        outState.putString("sort", mSortOrder);
        outState.putInt("sort_type", mSortType);

    }

    /**
     * A fix outside the map area is replaced by the reference location. A new origin is adopted
     * only when there is none yet or it lies more than 20 m from the current one. For example, a
     * fix 15 m from the current location inside the area changes nothing, while one 30 m away
     * switches the footer to "current" and updates the distances.
     */
    @Override
    public void onLocationChanged(Location i_location) {


        if (i_location != null) {
            boolean isLocationChanged = false;
            boolean isInArea = mCurrentArea.contains(new LatLong(i_location.getLatitude(), i_location.getLongitude()));

            // Outside the map area distances are measured from the reference location
            if (!isInArea) {
                updateDistanceLabel(LOCATION_REFERENCE_KEY);
                i_location = referenceLocation;
            }

            // The footer switches to the current-location text only for an in-area fix that
            // actually moves the origin.
            if (mCurrentLocation == null || i_location.distanceTo(mCurrentLocation) > 20) {
                isLocationChanged = true;
                if (isInArea) {
                    updateDistanceLabel(LOCATION_CURRENT_KEY);
                }
            }

            if (isLocationChanged) {
                mCurrentLocation = i_location;
                // Under the distance sort, the ORDER BY expression is rebuilt from the new origin
                // and the query runs again. Under the other sorts, only the rows are rebound to
                // refresh their distance labels.
                if (mSortType == 1) {
                    mSortOrder =
                            "abs(lat - " + mCurrentLocation.getLatitude() + ") + abs(long - " + mCurrentLocation.getLongitude() + ")";
                    androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Invoked by the LoaderManager. This instantiates a Cursor Loader.
     *
     * @param id   with which the loader was initialized
     * @param args with which the loader is to be created
     * @return Loader which was created
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads selection, selectionArgs and mSortOrder at creation time, so callers set those
        // fields before initLoader or restartLoader. The id and args parameters are not used.
        return new androidx.loader.content.CursorLoader(
                getActivity(), DataContract.EntriesColumns.contentUri, PROJECTION, selection, selectionArgs,
                mSortOrder);
    }


    /**
     * Invoked as part of the reset state of the LoaderManager. In this fragment, this callback
     * sets the adapter's Cursor to null, leaving an empty adapter.
     *
     * @param loader whose state has been reset
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        // Clearing the adapter here means it no longer holds the loader's data once that data is
        // released.
        mAdapter.swapCursor(null);
    }

    /**
     * Relies on mRecyclerView already being set by onCreateView. The image sizes are read before the adapter
     * exists, because bind() uses them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dimensions are returned in pixels as floats and truncated to int for the layout params.
        mImageWidth = (int) getActivity().getResources().getDimension(R.dimen.image_width);
        mImageHeight = (int) getActivity().getResources().getDimension(R.dimen.image_heigth);
        mImageWidthSmall = (int) getActivity().getResources().getDimension(R.dimen.image_width_small);
        mImageHeightSmall = (int) getActivity().getResources().getDimension(R.dimen.image_heigth_small);

        // A new adapter is created here each time; onDestroyView detaches the old one.
        mAdapter = new EntryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // The divider decoration is added together with the new adapter.
        mRecyclerView.addItemDecoration(new DividerDecoration(getActivity()));

        // initLoader reuses an existing loader with id 0 if there is one and delivers its last
        // result, so the list reappears without a new query after recreation.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
    }


    /**
     * Invoked by the LoaderManager when the query is done. Hands the rows to the adapter,
     * shuffled within each priority for the recommended order, and shows the distance sort
     * and the map footer only if some entry has a location.
     *
     * @param loader         which completed its load
     * @param cursor         with the loaded data
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {


        // Becomes true as soon as one row has a latitude; it decides whether the map footer shows.
        boolean hasLocatedEntry = false;


        // The query sorts by "prio" in recommended mode, so equal priorities arrive next to each
        // other, and shuffleRows depends on that grouping.
        if (mSortType == 2) {
            cursor = shuffleRows(cursor);
        }
        // The previously held cursor is closed by swapCursor.
        mAdapter.swapCursor(cursor);


        if (cursor != null) {

            // An empty result finishes the host activity and shows the no-match toast.
            if (cursor.getCount() == 0) {
                getActivity().finish();
                showNoMatchToast(getActivity());
            }


            // Looks for any row with a latitude. Moving the cursor here is harmless because onBindViewHolder
            // moves to each position before binding.
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.getString(11).equals("")) {
                        hasLocatedEntry = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }

            // Without any located entry, both the distance sort and the map footer are hidden,
            // since neither would have anything to work with.
            if (!hasLocatedEntry) {
                distanceRadio.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);

            } else {
                distanceRadio.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                final Animation animation =
                        AnimationUtils.loadAnimation(getActivity(), R.anim.anim_scale);
                // The click listener is set again on each load, and it reads the mode and
                // arguments current at the time of the click.
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(animation);
                        listener.onMapRequested(mMode, mCatId, mBanner, mSearch);
                    }
                });
            }

        }


    }


    /**
     * Updates the distance footer text and stores the location mode
     */
    private void updateDistanceLabel(String argMode) {
        // Any value other than LOCATION_CURRENT_KEY shows the reference name.
        if (argMode.equals(LOCATION_CURRENT_KEY)) {
            distanceText.setText(R.string.dist_from_current);
        } else {
            // Inserts mReferenceName into the dist_from format string.
            distanceText.setText(String.format(getString(R.string.dist_from), mReferenceName));
        }

        // Records which origin the footer text describes.
        mLocationMode = argMode;
    }


    private void restoreReferenceLocation() {

        // Reads from the private "preferencesConfig" file. The reference name defaults to empty
        // when not set.
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);

        mReferenceName = sharedPreferences.getString("locationReferenceName", "");
        referenceLocation = new Location("");
        // The coordinates are stored as text. Double.parseDouble throws if a key is missing,
        // because the default is an empty string.
        referenceLocation.setLatitude(Double.parseDouble(Objects.requireNonNull(sharedPreferences.getString("locationReferenceLat", ""))));
        referenceLocation.setLongitude(Double.parseDouble(Objects.requireNonNull(sharedPreferences.getString("locationReferenceLong", ""))));
    }

    private void updateSortRadios() {

        // A sort type other than 0, 1 or 2 leaves the radios unchanged.
        switch (mSortType) {
            case 0:
                azRadio.setChecked(true);
                break;
            case 1:
                distanceRadio.setChecked(true);
                break;
            case 2:
                recommendedRadio.setChecked(true);
                break;
        }
    }

    private void showNoMatchToast(Activity argActivity) {
        // A long toast centred on screen, shown for both an empty list and a failed search probe.
        Toast toastNoMatch = Toast.makeText(argActivity, R.string.search_no_match, Toast.LENGTH_LONG);
        toastNoMatch.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toastNoMatch.show();

    }

    /**
     * Copies every row into an EntryRow and groups consecutive rows with equal priority. Each
     * group is shuffled and written, in the original group order, into a new MatrixCursor with the
     * same columns. For example, priorities 1, 1, 2, 2, 2, 3 keep the 1s first and the 3 last, and
     * only the order inside each group changes.
     */
    private Cursor shuffleRows(Cursor i_cursor) {

        if (i_cursor == null) return null;
        // An empty cursor is returned unchanged. Null is returned as null, and onLoadFinished then
        // swaps in null.
        if (i_cursor.getCount() == 0) return i_cursor;
        ArrayList<EntryRow> oldController = new ArrayList<>();
        ArrayList<EntryRow> newController = new ArrayList<>();


        if (i_cursor.moveToFirst()) {
            MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);

            do {


                // Every column except prio is copied as a string. prio is read as an int so it can
                // be compared when grouping.
                EntryRow currentRow =
                        new EntryRow(i_cursor.getString(0), i_cursor.getString(1), i_cursor.getString(2), i_cursor.getString(3),
                                     i_cursor.getString(4), i_cursor.getString(5), i_cursor.getString(6), i_cursor.getString(7),
                                     i_cursor.getString(8), i_cursor.getString(9), i_cursor.getString(10), i_cursor.getString(11),
                                     i_cursor.getString(12), i_cursor.getString(13), i_cursor.getString(14), i_cursor.getString(15),
                                     i_cursor.getString(16), i_cursor.getString(17), i_cursor.getString(18), i_cursor.getInt(19));

                if (oldController.isEmpty()) {
                    oldController.add(currentRow);
                } else if (oldController.get(oldController.size() - 1).priority == i_cursor.getInt(19)) {
                    oldController.add(currentRow);
                } else {
                    Collections.shuffle(oldController);
                    newController.addAll(oldController);
                    oldController.clear();
                    oldController.add(currentRow);
                }

            } while (i_cursor.moveToNext());
            // The last group never meets a differing priority, so it is shuffled and appended
            // after the loop.
            if (!oldController.isEmpty()) {
                Collections.shuffle(oldController);
                newController.addAll(oldController);
            }

            for (EntryRow row : newController) {

                // Values go in PROJECTION order, so bind and onClick read the same positions from
                // the shuffled cursor as from the original.
                matrixCursor.addRow(new Object[]{
                        row.id, row.catA, row.catB, row.catC, row.tag, row.title, row.summary, row.detail1, row.detail2, row.detail3, row.image,
                        row.latitude, row.longitude, row.rating, row.easiest, row.easy, row.intermediate, row.advanced, row.extreme, row.priority
                });
            }

            // The caller hands this new cursor to the adapter in place of the loader's cursor.
            return matrixCursor;
        } else {
            // Returned unchanged when the cursor cannot move to its first row.
            return i_cursor;
        }

    }

    @Override
    public void onAttach(Activity argActivity) {
        super.onAttach(argActivity);

        // Below API 23 the listener is attached here; from 23 on, onAttach(Context) attaches it, so it is not
        // attached in both places.
        if (Build.VERSION.SDK_INT < 23) {
            attachListener(argActivity);
        }
    }

    @Override
    @TargetApi(23)
    public void onAttach(Context argContext) {
        super.onAttach(argContext);
        // From API 23 on, this overload receives the host; it throws if the context is not an
        // Activity.
        attachListener(argContext);
    }

    /**
     * Immutable holder for one row's 20 columns while shuffleRows reorders them; the fields follow
     * PROJECTION order.
     */
    private class EntryRow {


        private final String catA;
        private final String catB;
        private final String catC;


        private final String detail1;
        private final String detail2;
        private final String detail3;


        private final String easiest;
        private final String easy;
        private final String intermediate;
        private final String advanced;


        private final String extreme;

        private final String id;

        private final String image;

        private final String latitude;
        private final String longitude;

        /**
         * Kept as an int because shuffleRows compares it with == when grouping rows.
         */
        private final int priority;


        private final String rating;

        private final String summary;

        private final String tag;

        private final String title;

        EntryRow(
                String i_id, String argCatA, String argCatB, String argCatC, String argTag, String argTitle, String argSummary,
                String argDetail1, String argDetail2, String argDetail3, String argImage, String argLatitude, String argLongitude,
                String argRating, String argEasiest, String argEasy, String argIntermediate, String argAdvanced, String argExtreme,
                int priority) {
            this.id = i_id;
            this.catA = argCatA;
            this.catB = argCatB;
            this.catC = argCatC;
            this.tag = argTag;
            this.title = argTitle;
            this.summary = argSummary;
            this.detail1 = argDetail1;
            this.detail2 = argDetail2;
            this.detail3 = argDetail3;
            this.image = argImage;
            this.latitude = argLatitude;
            this.longitude = argLongitude;
            this.rating = argRating;
            this.easiest = argEasiest;
            this.easy = argEasy;
            this.intermediate = argIntermediate;
            this.advanced = argAdvanced;
            this.extreme = argExtreme;
            this.priority = priority;
        }
    }
}
