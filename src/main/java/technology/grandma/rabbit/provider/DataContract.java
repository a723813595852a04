/*
 * Defines the content URIs the app uses to reach each table behind one provider authority. Each
 * nested class pairs a table's URI with the standard _id and _count column names it inherits from
 * BaseColumns, so callers can build item URIs and id selections from one place.
 */
package technology.grandma.rabbit.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/*
    Content URIs of the tables stored in the database
 */
public final class DataContract {

    /**
     * All table URIs below are built from this authority, so it must equal the authority
     * DataProvider registers in its UriMatcher, or none of these URIs will resolve there.
     */
    private static final Uri baseUri = Uri.parse("content://technology.grandma.margriver");

    public static class EntriesColumns implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("entries").build();
    }

    public static class CategoriesColumns implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("categories").build();
    }

    public static class PointsColumns implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("points").build();
    }

    public static class DrawersColumns implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("drawers").build();
    }

    public static class ConfigsColumns implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("configs").build();
    }

    public static class MarkersColumns implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("markers").build();
    }

    /**
     * Addresses the joined entry and point rows; the provider answers it only in query.
     */
    public static class EntriesWithPointsColumns implements BaseColumns {
        public static final Uri contentUri = baseUri.buildUpon().appendPath("entriesWithPoints").build();
    }
}
