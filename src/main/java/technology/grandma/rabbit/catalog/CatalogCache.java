/*
 * Copies per-category data from the content provider into three private SharedPreferences files,
 * so values can be looked up by category id without a query. Constructing a CatalogCache runs one
 * query and fills the title, marker name and image tables from the same cursor. The static lookups
 * read those files and return an empty string for unknown ids. Entries for ids that are no longer
 * returned by the query are left in place.
 */
package technology.grandma.rabbit.catalog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import technology.grandma.rabbit.provider.DataContract;

/**
 * Cache the title, image, and marker name per category
 *
 */

public class CatalogCache {

    /**
     * The cache methods read columns by index, so this order matters: 0 is _id, 1 title, 2 image,
     * 3 mapMarkerName.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "title",
            "image",
            "mapMarkerName",
    };

    public static String lookupSvgName(Context context, String id) {
        SharedPreferences svgLookupTable = context.getSharedPreferences("catSvgLookup", Context.MODE_PRIVATE);
        return svgLookupTable.getString(id, "");
    }

    public static String lookupMarkerName(Context context, String id) {
        SharedPreferences markerNameLookupTable = context.getSharedPreferences("catMarkerNameLookup", Context.MODE_PRIVATE);
        return markerNameLookupTable.getString(id, "");
    }

    public static String lookupTitle(Context context, String id) {
        SharedPreferences titleLookupTable = context.getSharedPreferences("catTitleLookup", Context.MODE_PRIVATE);
        String title = titleLookupTable.getString(id, "");
        return title;
    }

    /**
     * A null cursor leaves all three tables untouched; each cache method rewinds with moveToFirst,
     * so one cursor serves all three passes.
     */
    public CatalogCache(Context context) {
        Cursor cursor = queryCatalog(context);
        if (cursor != null) {
            cacheTitles(context, cursor);
            cacheMarkerNames(context, cursor);
            cacheSvgNames(context, cursor);
            cursor.close();
        }
    }

    /**
     * Fetches every category row, with no selection or sort order.
     */
    private Cursor queryCatalog(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = DataContract.CategoriesColumns.contentUri;
        return resolver.query(uri, PROJECTION, null, null, null);
    }

    private void cacheSvgNames(Context context, Cursor cursor) {
        SharedPreferences lookupTable = context.getSharedPreferences("catSvgLookup", Context.MODE_PRIVATE);
        SharedPreferences.Editor lookupTableEditor = lookupTable.edit();
        if (cursor.moveToFirst()) {
            do {
                // Empty image values are skipped, so lookups for those ids fall back to the
                // empty-string default.
                String svgName = cursor.getString(2); // image column
                if (!svgName.equals(""))
                    lookupTableEditor.putString(cursor.getString(0), svgName);
            } while (cursor.moveToNext());
        }
        // apply queues the write in the background, unlike the commit used in AppPrefs.
        lookupTableEditor.apply();
    }

    private void cacheMarkerNames(Context context, Cursor cursor) {
        SharedPreferences lookupTable = context.getSharedPreferences("catMarkerNameLookup", Context.MODE_PRIVATE);
        SharedPreferences.Editor lookupTableEditor = lookupTable.edit();
        if (cursor.moveToFirst()) {
            do {
                String markerName = cursor.getString(3); // mapMarkerName column
                if (!markerName.equals(""))
                    lookupTableEditor.putString(cursor.getString(0), markerName);
            } while (cursor.moveToNext());
        }
        lookupTableEditor.apply();
    }

    private void cacheTitles(Context context, Cursor cursor) {
        SharedPreferences lookupTable = context.getSharedPreferences("catTitleLookup", Context.MODE_PRIVATE);
        SharedPreferences.Editor lookupTableEditor = lookupTable.edit();
        if (cursor.moveToFirst()) {
            do {
                // Titles are stored even when empty, unlike image and marker names.
                lookupTableEditor.putString(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
            // apply is reached only when the cursor has rows; with no rows nothing was put.
            lookupTableEditor.apply();
        }
    }


}
