/*
 * Shows one drawer record, selected by the id passed to newInstance, as a scrollable page of HTML
 * text, up to two images and up to four links. onCreateView binds the views, works out the width
 * images may use and starts a PageLoadTask. That task queries the content provider off the main
 * thread and then fills the views and the action bar title on the main thread. Because the
 * instance is retained, mScrollPosition recorded in onPause carries over to the next onCreateView,
 * which scrolls back to it once layout allows. onDestroyView cancels the task, and the cursor is
 * closed on every path that receives one.
 */
package technology.grandma.rabbit;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import technology.grandma.margriver.R;
import technology.grandma.rabbit.catalog.ImageDisplayer;
import technology.grandma.rabbit.provider.DataContract;

public class DrawerPageFragment extends Fragment {

    // Constants
    private static final String FRAGMENT_ARG_ID = "technology.grandma.rabbit.id";

    // Loader
    private PageLoadTask mLoadTask;

    // Data items (drawers)
    private String mId;
    private TextView mText1Field;
    private TextView mText2Field;
    private ImageView mImage1Field;
    private ImageView mImage2Field;
    /**
     * Pixel width given to ImageDisplayer for both images. It is set from computeContentWidth each
     * time the view is created.
     */
    private int mTextWidth;

    // Link items (links)
    private TextView mLinkTitle;
    private TextView mLink1Field;
    private TextView mLink2Field;
    private TextView mLink3Field;
    private TextView mLink4Field;
    private LinearLayout mLink1Layout;
    private LinearLayout mLink2Layout;
    private LinearLayout mLink3Layout;
    private LinearLayout mLink4Layout;

    // Screen settings
    private ScrollView mScrollView;
    /**
     * -1 means no position has been recorded yet. onPause sets it, and onCreateView only restores
     * it when it is 0 or more.
     */
    private int mScrollPosition = -1;

    /**
     * API 24 and later take the two-argument form with legacy mode; older releases only have the
     * one-argument form, so both branches return the same kind of Spanned.
     */
    private static Spanned formatHtml(String htmlText)
    {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        else
            // noinspection deprecation
            result = Html.fromHtml(htmlText);
        return result;
    }

    /**
     * Display width minus the page layout's left and right margins. For example, a 1080 px display
     * with margins of 32 and 32 gives 1016. The page layout's params must be MarginLayoutParams,
     * or the cast throws.
     */
    private int computeContentWidth(View view)
    {
        WindowManager wm = requireActivity().getWindowManager();

        // Find display width
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        int displayWidth = p.x;

        // Find padding
        View pageLayout = view.findViewById(R.id.drawer_page);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) pageLayout.getLayoutParams();
        int padding = mlp.leftMargin + mlp.rightMargin;

        return displayWidth - padding;
    }

    /**
     * The id goes into the arguments Bundle so a framework-recreated fragment still finds it in
     * onCreate.
     */
    public static DrawerPageFragment newInstance(String id)
    {
        Bundle args = new Bundle();
        args.putString(FRAGMENT_ARG_ID, id);

        DrawerPageFragment fragment = new DrawerPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns true only when the link is shown. Text and url must be non-null, because equals is
     * called on both. An empty value in either hides the whole row, so its listener is never
     * reachable.
     */
    private boolean bindLink(final String text, final String url, TextView tv, LinearLayout layout)
    {
        if ((text.equals("")) || (url.equals("")))
        {
            // Hide empty links
            layout.setVisibility(View.GONE);
            return false;
        }

        layout.setVisibility(View.VISIBLE);
        tv.setText(text);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The host activity is looked up at click time, not when the link is bound.
                LinkOpener.openLink(url, getActivity());
            }
        });
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Process args
        Bundle args = getArguments();
        // Assumes the fragment was built by newInstance; without arguments getArguments returns
        // null and this line throws.
        mId = args.getString(FRAGMENT_ARG_ID);

        // Survive configuration change
        setHasOptionsMenu(true);
        // Retaining the instance keeps mId and mScrollPosition across configuration changes, while
        // onCreateView still runs again to build a fresh view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_drawer_page, container, false);
        mScrollView = view.findViewById(R.id.drawer_page_scrollView);

        // Initialize drawer text and image fields
        mText1Field = view.findViewById(R.id.page_text1_textView);
        mText2Field = view.findViewById(R.id.page_text2_textView);
        mImage1Field = view.findViewById(R.id.page_image1_imageView);
        mImage2Field = view.findViewById(R.id.page_image2_imageView);

        // Initialize link fields
        mLinkTitle = view.findViewById(R.id.page_linkTitle_textView);
        mLink1Field = view.findViewById(R.id.page_link1_textView);
        mLink2Field = view.findViewById(R.id.page_link2_textView);
        mLink3Field = view.findViewById(R.id.page_link3_textView);
        mLink4Field = view.findViewById(R.id.page_link4_textView);
        mLink1Layout = view.findViewById(R.id.page_link1_layout);
        mLink2Layout = view.findViewById(R.id.page_link2_layout);
        mLink3Layout = view.findViewById(R.id.page_link3_layout);
        mLink4Layout = view.findViewById(R.id.page_link4_layout);

        // Prepare image constraints
        mTextWidth = computeContentWidth(view);

        // Load the page from the database
        mLoadTask = new PageLoadTask(this);
        mLoadTask.execute();

        // Managing this activity's title and back button
        androidx.appcompat.app.AppCompatActivity appCompatActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (appCompatActivity != null)
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Content arrives asynchronously, so early layout passes may be too short to reach the
        // saved offset. The listener therefore retries scrollTo on each pass until getScrollY
        // matches.
        if (mScrollPosition >= 0)
        {
            mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    mScrollView.scrollTo(0, mScrollPosition);
                    // Once the position is reached, later layout passes leave the scroll alone.
                    if (mScrollView.getScrollY() == mScrollPosition)
                        mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // cancel(false) lets a query already running finish, but its cursor then goes to
        // onCancelled and is closed there, so onPostExecute never touches the destroyed views.
        mLoadTask.cancel(false);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:

                // The Up button ends the host activity rather than navigating within it.
                requireActivity().finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Preserve the scroll position
        mScrollPosition = mScrollView.getScrollY();
    }

    /**
     * Static, and holding the fragment only weakly, so a pending query does not keep a discarded
     * fragment alive; each callback re-checks the reference.
     */
    private static class PageLoadTask extends AsyncTask<Void, Void, Cursor> {

        private final WeakReference<DrawerPageFragment> fragmentRef;

        /**
         * Column order must stay in step with the index constants below, which are positions in
         * this array.
         */
        private final String[] columns = {
                "title",
                "text1",
                "text2",
                "image1",
                "image2",
                "linktext1",
                "link1",
                "linktext2",
                "link2",
                "linktext3",
                "link3",
                "linktext4",
                "link4"
        };

        final int titleIndex = 0;
        final int text1Index = 1;
        final int text2Index = 2;
        final int image1Index = 3;
        final int image2Index = 4;
        final int linkText1Index = 5;
        final int link1Index = 6;
        final int linkText2Index = 7;
        final int link2Index = 8;
        final int linkText3Index = 9;
        final int link3Index = 10;
        final int linkText4Index = 11;
        final int link4Index = 12;

        PageLoadTask(DrawerPageFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(Void... unused)
        {
            DrawerPageFragment act = fragmentRef.get();
            if (act == null)
                return null;

            ContentResolver resolver = act.requireActivity().getContentResolver();
            Uri uri = DataContract.DrawersColumns.contentUri;
            // Selects the single drawer row whose _id equals the fragment's id; no selection
            // arguments are used.
            final String whereSpec = "_id=" + act.mId;
            return resolver.query(uri, columns, whereSpec, null, null);
        }

        /**
         * Also called directly from onPostExecute when the fragment is gone, so every received
         * cursor is closed exactly here or at the end of onPostExecute.
         */
        @Override
        protected void onCancelled(Cursor cursor)
        {
            if (cursor != null)
                cursor.close();
        }

        @Override
        protected void onPostExecute(final Cursor cursor)
        {
            DrawerPageFragment act = fragmentRef.get();
            if (act == null)
            {
                onCancelled(cursor);
                return;
            }

            if (cursor != null)
            {
                // An empty result leaves the views as inflated; the cursor is still closed below.
                if (cursor.moveToFirst())
                {
                    String title = cursor.getString(titleIndex);
                    String text1 = cursor.getString(text1Index);
                    String text2 = cursor.getString(text2Index);

                    String image1 = cursor.getString(image1Index);
                    String image2 = cursor.getString(image2Index);

                    String linkTitle1 = cursor.getString(linkText1Index);
                    String linkUrl1 = cursor.getString(link1Index);
                    String linkTitle2 = cursor.getString(linkText2Index);
                    String linkUrl2 = cursor.getString(link2Index);
                    String linkTitle3 = cursor.getString(linkText3Index);
                    String linkUrl3 = cursor.getString(link3Index);
                    String linkTitle4 = cursor.getString(linkText4Index);
                    String linkUrl4 = cursor.getString(link4Index);

                    // Captured once so the image click listeners below can start
                    // PhotoDetailedActivity from it.
                    androidx.fragment.app.FragmentActivity activity = act.getActivity();
                    if (activity != null) {

                        // The image is shown only when displayCroppedImage reports success. It
                        // becomes clickable only if its layout content description equals the
                        // cd_image_clickable string. A click opens PhotoDetailedActivity with the
                        // image value under the "name" extra.
                        if (ImageDisplayer.displayCroppedImage(activity, image1,
                                act.mImage1Field, act.mTextWidth)) {
                            act.mImage1Field.setVisibility(View.VISIBLE);

                            if (act.mImage1Field.getContentDescription().equals(act.getString(R.string.cd_image_clickable))) {
                                act.mImage1Field.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(activity, PhotoDetailedActivity.class);
                                        intent.putExtra("name", image1);
                                        activity.startActivity(intent);
                                    }
                                });
                            }
                        } else
                            act.mImage1Field.setVisibility(View.GONE);

                        // text1 is always set, even when empty, while text2 is hidden when empty.
                        act.mText1Field.setText(formatHtml(text1));

                        // Same steps as the first image, with image2 and its own view.
                        if (ImageDisplayer.displayCroppedImage(act.getActivity(), image2,
                                act.mImage2Field, act.mTextWidth)) {
                            act.mImage2Field.setVisibility(View.VISIBLE);

                            if (act.mImage2Field.getContentDescription().equals(act.getString(R.string.cd_image_clickable))) {
                                act.mImage2Field.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(activity, PhotoDetailedActivity.class);
                                        intent.putExtra("name", image2);
                                        activity.startActivity(intent);
                                    }
                                });
                            }
                        } else
                            act.mImage2Field.setVisibility(View.GONE);

                        // text2 must be non-null, because equals is called on it.
                        if (text2.equals("")) {
                            // Hide the field
                            act.mText2Field.setVisibility(View.GONE);
                        } else {
                            act.mText2Field.setText(formatHtml(text2));
                            act.mText2Field.setVisibility(View.VISIBLE);
                        }

                        // Show/hide links
                        int linkCount = 0;
                        if (act.bindLink(linkTitle1, linkUrl1, act.mLink1Field, act.mLink1Layout))
                            linkCount++;
                        if (act.bindLink(linkTitle2, linkUrl2, act.mLink2Field, act.mLink2Layout))
                            linkCount++;
                        if (act.bindLink(linkTitle3, linkUrl3, act.mLink3Field, act.mLink3Layout))
                            linkCount++;
                        if (act.bindLink(linkTitle4, linkUrl4, act.mLink4Field, act.mLink4Layout))
                            linkCount++;
                        if (linkCount != 0)
                            act.mLinkTitle.setVisibility(View.VISIBLE);
                        else
                            act.mLinkTitle.setVisibility(View.GONE);

                        // Update the page title
                        androidx.appcompat.app.AppCompatActivity titleActivity = (androidx.appcompat.app.AppCompatActivity) act.getActivity();
                        if (titleActivity != null) {
                            // The action bar title comes from the row's title column once the data
                            // is in.
                            titleActivity.getSupportActionBar().setTitle(title);
                        }
                    }
                }

                // Closed whether or not a row was found or the activity was still present.
                cursor.close();
            }
        }
    }
}
