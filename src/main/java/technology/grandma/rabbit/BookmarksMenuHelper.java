package technology.grandma.rabbit;

import android.content.Context;
import android.view.Menu;

import technology.grandma.margriver.R;

/** Shared logic for showing/hiding the bookmarks menu group based on bookmark count. */
class BookmarksMenuHelper {

    /**
     * The bookmarks group is visible only when at least one bookmark exists; a count of 0 hides
     * it.
     */
    static void updateBookmarksVisibility(Menu menu, Context context) {
        int count = BookmarkStore.getInstance(context).getBookmarkCount();
        menu.setGroupVisible(R.id.group_bookmarks, count != 0);
    }
}
