/*
 * Shows a grid of non-hidden categories, ordered by their prio column from the categories content
 * provider, over a background image sized to the screen. onCreateView builds the adapter and waits
 * for the background view's first layout. There it decodes the image, sets the grid width and
 * starts loader 0. Each cursor the loader delivers goes to CategoryAdapter, which swaps it in and
 * rebuilds the row-spacing decoration for the new item count. Taps, long presses and submitted
 * searches collapse the search view and are reported to the host activity, which must implement
 * CategorySelectionListener. startTime survives recreation, so the icon fade-in window is measured
 * from the first creation.
 */
package technology.grandma.rabbit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.catalog.ImageDisplayer;
import technology.grandma.rabbit.catalog.SvgLoader;
import technology.grandma.rabbit.provider.DataContract;

public class CategoryListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column order matters: handlers read index 0 as the id, 1 as the title and 2 as the type.
     */
    private static final String[] CATEGORY_PROJECTION = {
            "_id",
            "title",
            "type"
    };

    /**
     * Implemented by the host activity. attachContext casts the context to this type, so a host
     * that lacks it fails on attach.
     */
    public interface CategorySelectionListener {
        void onSearchSubmitted(String filter);

        void onPlaceSelected(String id, String title);

        void onCategorySelected(String id, String title, String viewMode);
    }

    private CategoryListFragment.CategorySelectionListener listener;

    private SearchView searchView;

    private CategoryAdapter adapter;
    private AutoGridRecylerView recyclerView;
    /**
     * Holds this fragment from onCreate until onDestroy and is handed to initLoader once the first
     * layout has run.
     */
    private CategoryListFragment loaderCallbacks;
    private GridSpacingItemDecoration spacingDecoration;

    /**
     * Parsed from the stored preference string. It becomes 0 when the value is missing or not a
     * number, and 0 is the only value that enables the icon fade-in.
     */
    private int splashDisplayTimeMsec;
    /**
     * Wall-clock milliseconds, restored from the "time" key so a recreated fragment keeps the
     * original fade-in window.
     */
    private long startTime;
    private Bitmap backgroundBitmap;
    private Context appContext;

    private class CategoryViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final TextView titleView;
        private final ImageView imageView;

        private ImageView getImageView() {
            return imageView;
        }

        private TextView getTitleView() {
            return titleView;
        }

        private CategoryViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            titleView = view.findViewById(R.id.list_item_category_titleTextView);
            imageView = view.findViewById(R.id.list_item_category_imageImageView);
        }

        /**
         * getBindingAdapterPosition returns -1 for a detached holder, and moveToPosition then
         * returns false, so the tap is ignored. A tap always reports onCategorySelected, even for
         * rows of type "place".
         */
        @Override
        public void onClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                if (cursor.moveToPosition(getBindingAdapterPosition())) {
                    searchView.clearFocus();
                    searchView.onActionViewCollapsed();
                    listener.onCategorySelected(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2));
                }
            }
        }

        /**
         * Unlike a tap, a long press sends "place" rows to onPlaceSelected and every other type to
         * onCategorySelected. It returns true so the press is consumed.
         */
        @Override
        public boolean onLongClick(View view) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                if (cursor.moveToPosition(getBindingAdapterPosition())) {
                    searchView.clearFocus();
                    searchView.onActionViewCollapsed();
                    if (cursor.getString(2).equals("place")) {
                        listener.onPlaceSelected(
                                cursor.getString(0),
                                cursor.getString(1));
                    } else {
                        listener.onCategorySelected(
                                cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2));
                    }
                }
            }
            return true;
        }
    }

    /**
     * Owns the current cursor. Every cursor it gives up through changeCursor is closed.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder>
    {
        Cursor cursor;

        private void changeCursor(Cursor newCursor)
        {
            Cursor oldCursor = swapCursor(newCursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        // fade-in animation for icons shown right after start
        private void fadeIn(View view) {
            final AlphaAnimation alpha = new AlphaAnimation(0.f, 1.f);
            alpha.setDuration(1200);

            view.startAnimation(alpha);
        }

        /**
         * Passing the current cursor again returns null, so changeCursor never closes the cursor
         * still in use. Only a non-null cursor triggers a refresh and a new decoration built from
         * its row count.
         */
        private Cursor swapCursor(Cursor newCursor) {
            if (cursor == newCursor) {
                return null;
            }

            final Cursor oldCursor = cursor;
            cursor = newCursor;

            if (newCursor != null) {
                notifyDataSetChanged();
                // The previous decoration is removed first so its offsets do not add to those of
                // the new one.
                removeSpacingDecoration();
                spacingDecoration = new GridSpacingItemDecoration(cursor.getCount());
                recyclerView.addItemDecoration(spacingDecoration);
            }

            return oldCursor;
        }

        Cursor getCursor() {
            return cursor;
        }
        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            if (cursor.moveToPosition(position)) {
                String id = cursor.getString(0);
                // The row id also names the icon that SvgLoader loads into the holder.
                SvgLoader.loadSvgInto(appContext, holder.getImageView(), id);
                String title = cursor.getString(1);
                holder.getTitleView().setText(title);
                // Fade-in happens only when no splash time is configured and the bind falls within
                // 1200 ms of startTime. With startTime 10000, a bind at 10800 fades and one at
                // 11300 does not.
                if (splashDisplayTimeMsec == 0) {
                    long currTime = System.currentTimeMillis();
                    if (currTime < startTime + 1200) {
                        fadeIn(holder.itemView);
                    }
                }
            }
        }

        @Override
        @NonNull
        public CategoryListFragment.CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            //Create new views
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_category, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return (cursor == null) ? 0 : cursor.getCount();
        }
    }

    /**
     * Gives every item the same top offset. It is computed from the first measured child and
     * cached in splitHeight, and each cursor swap builds a fresh instance, so the cache resets
     * then.
     */
    private static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int itemCount;
        private int splitHeight = -1;

        /**
         * rows is the rounded-up quotient, so 7 items in 3 columns make 3 rows. With height 900
         * and child 200, blankSpace is 300, and the offset steps down from 200 by 3 until
         * 3*(o+200)+o fits in 900, which gives 74.
         */
        private int computeRowOffset(GridLayoutManager gridLayoutManager, int childHeight) {
            int itemsInRow = gridLayoutManager.getSpanCount();
            int rows = (itemCount + itemsInRow - 1) / itemsInRow;
            int totalHeight = gridLayoutManager.getHeight();
            int childHeightAndBottomMargin = childHeight + 0;
            int blankSpace = totalHeight - rows * childHeightAndBottomMargin;
            int offset = 0;
            // With almost no spare height, offsets 0, 3, 6 and so on are tried until the height
            // left over, modulo the row pitch, is between 20% and 70% of a child. Example: height
            // 1000, child 300 gives remainder 100, inside 60..210, so 0 is returned. It gives 0 if
            // nothing up to childHeight/3 fits.
            if (blankSpace < 10) {
                int initialOffset = 0;
                int remainder = totalHeight % (childHeightAndBottomMargin) - initialOffset;
                do {
                    if (!(remainder < childHeight * 0.2)
                            && !(remainder > childHeight * 0.7)) {
                        return initialOffset;
                    }
                    initialOffset += 3;
                    remainder = totalHeight % (initialOffset + childHeightAndBottomMargin)
                            - initialOffset;
                } while (initialOffset <= childHeight / 3);
                return offset;
            }
            offset = childHeight;
            // Ends, because this branch runs only when blankSpace is at least 10, and an offset of
            // 0 then always fits.
            while (rows * (offset + childHeight) + offset > totalHeight) {
                offset = Math.max(offset - 3, 0);
            }
            return offset;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            GridLayoutManager lm = (GridLayoutManager) parent.getLayoutManager();
            if (splitHeight < 0) {
                // measure(0,0) measures with an unspecified size, so the child reports its natural
                // height before layout.
                view.measure(0,0);
                splitHeight = computeRowOffset(lm, view.getMeasuredHeight());
            }
            outRect.top = splitHeight;
            // Spacing is applied only above each item. The bottom is always 0.
            outRect.bottom = 0;
        }


        private GridSpacingItemDecoration(int _itemCount) {
            itemCount = _itemCount;
        }
    }
    @SuppressWarnings("deprecation")
    private void attachContext(Context context) {
        if (context instanceof Activity) {
            listener = (CategoryListFragment.CategorySelectionListener) context;
            appContext = context.getApplicationContext();
        } else {
            throw new RuntimeException("Context is not an Activity");
        }
    }

    private void removeSpacingDecoration() {
        if (recyclerView != null && spacingDecoration != null) {
            recyclerView.removeItemDecoration(spacingDecoration);
        }
        // Cleared even when there is no grid, so swapCursor never removes a stale decoration
        // later.
        spacingDecoration = null;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if(savedState != null) {
            startTime = savedState.getLong("time");
        } else {
            startTime = System.currentTimeMillis();
        }
        try {
            Context context = getActivity().getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
            // The empty default fails parseInt. The catch turns that, and any other failure, into
            // 0.
            splashDisplayTimeMsec = Integer.parseInt(sharedPref.getString("splashDisplayTimeMsec", ""));
        } catch (Exception e) {
            splashDisplayTimeMsec = 0;
        }
        loaderCallbacks = this;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_categories, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_categories_item_search);
        searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        ComponentName cn = getActivity().getComponentName();
        SearchableInfo searchInfo = null;
        if (searchManager != null) {
            searchInfo = searchManager.getSearchableInfo(cn);
        }
        searchView.setSearchableInfo(searchInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_category_list, container, false);

        final ImageView backgroundImageView = rootView.findViewById(
                R.id.categoryBackgrndImageView);
        recyclerView = rootView.findViewById(R.id.categoryRecyclerView);
        adapter = new CategoryAdapter();
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);
        final Fragment fragment = this;

        ViewTreeObserver viewTreeObserver = backgroundImageView.getViewTreeObserver();
        // Runs after layout, so the background view's width and height are known. It decodes
        // twice: once for bounds only, then with a sample size that fits the view.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int reqWidth = backgroundImageView.getWidth();
                int reqHeight = backgroundImageView.getHeight();

                Context context = getActivity().getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
                String mainScreenImagePath = sharedPref.getString("mainScreenImage", "");
                InputStream stream = null;
                try {
                    AssetManager assetManager = getActivity().getAssets();
                    // The image is looked up under the assets "images/" folder first. An
                    // IOException falls back to a file of the same name in app-private storage.
                    stream = assetManager.open("images/" + mainScreenImagePath);
                    // First decode with inJustDecodeBounds=true to check dimensions
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);

                    // Calculate inSampleSize
                    options.inSampleSize = ImageDisplayer.computeCropSampleSize(options, reqWidth, reqHeight);

                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    // The bounds pass consumed the stream, so the asset is reopened before the
                    // real decode.
                    stream.close();
                    stream = assetManager.open("images/" + mainScreenImagePath);
                    backgroundBitmap = BitmapFactory.decodeStream(stream, null, options);
                    backgroundImageView.setImageBitmap(backgroundBitmap);
                } catch (IOException e) {
                    context = getActivity().getApplicationContext();
                    try (FileInputStream fis = context.openFileInput(mainScreenImagePath)) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(fis, null, options);
                        options.inSampleSize = ImageDisplayer.computeCropSampleSize(options, reqWidth, reqHeight);
                        options.inJustDecodeBounds = false;
                        // Bounds come from the openFileInput stream, but the pixels are decoded
                        // from the full path under getFilesDir.
                        backgroundBitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + mainScreenImagePath, options);
                        backgroundImageView.setImageBitmap(backgroundBitmap);
                    } catch (IOException fileException) {
                        // Fine, this file may not exist --> ok to display just plain background
                    }
                } catch(OutOfMemoryError ex) {
                    // An image too large for memory is only logged, and the view keeps its plain
                    // background.
                    Log.e("CategoryListFragment", "OutOfMemoryError: " + ex.getMessage());
                } finally {
                    if(stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // don't crash on io exception.
                        }
                    }
                }
                // The listener removes itself so the decode and the loader start happen once. The
                // loader starts after setTotalWidth, so the grid width is set before any cursor
                // arrives.
                backgroundImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                recyclerView.setTotalWidth(reqWidth);
                LoaderManager.getInstance(fragment).initLoader(0, null, loaderCallbacks);
            }
        });

        // Without this, onCreateOptionsMenu would not be called and searchView would stay null.
        setHasOptionsMenu(true);
        AppCompatActivity activity =
                (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(
                    getString(R.string.main_menu));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        loaderCallbacks = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (backgroundBitmap != null) {
            // Releases the decoded background's pixels when the view goes away. The field keeps
            // the recycled bitmap.
            backgroundBitmap.recycle();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Cleared so callbacks arriving after detach cannot reach the old activity. Click handlers
        // and submitQuery would then fail on null.
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_categories_item_search) {
            getActivity().onSearchRequested();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the original start time.
        outState.putLong("time", startTime);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader,
                               Cursor data) {
        // changeCursor closes the previously held cursor.
        adapter.changeCursor(data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads all rows whose type is not "hidden", sorted by the prio column.
        return new CursorLoader(getActivity(),
                DataContract.CategoriesColumns.contentUri,
                CATEGORY_PROJECTION,
                "type != ?", new String[]{"hidden"},
                "prio");
    }

    /**
     * Needs onCreateOptionsMenu to have set searchView. Leading and trailing spaces are trimmed
     * before the text is reported.
     */
    public void submitQuery(String queryText) {
        searchView.clearFocus();
        searchView.onActionViewCollapsed();
        queryText = queryText.trim();
        listener.onSearchSubmitted(queryText);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Passing null closes the held cursor without triggering a refresh.
        adapter.changeCursor(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On API 23 and later, attachContext runs from the Context overload instead. This check
        // keeps the Activity overload from repeating it there.
        if (Build.VERSION.SDK_INT < 23) {
            attachContext(activity);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);

        attachContext(context);
    }
}
