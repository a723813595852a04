/*
 * Copies every row of the markers content provider into the private SharedPreferences file
 * "markerNameLookup", mapping the name column to the SVG text in the data column. getMarkerSvg
 * reads entries back by name and returns "" for any name not yet stored.
 */
package technology.grandma.rabbit.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import technology.grandma.rabbit.provider.DataContract;

public class MarkerNameCache {

    public MarkerNameCache(Context context) {
        // cache each marker's svg data in shared preferences, keyed by marker name
        String[] projection = {"name", "data"};

        // A null cursor skips caching. The cursor is closed only after storeMarkerNames has read
        // it.
        Cursor cursor = context.getContentResolver().query(DataContract.MarkersColumns.contentUri,
                projection, null, null, null);
        if (cursor != null) {
            storeMarkerNames(context, cursor);
            cursor.close();
        }
    }

    public static String getMarkerSvg(Context context, String markerName) {
        SharedPreferences sp = context.getSharedPreferences("markerNameLookup", Context.MODE_PRIVATE);
        return sp.getString(markerName, "");
    }

    private void storeMarkerNames(Context context, Cursor cursor) {
        SharedPreferences.Editor spEditor = context.getSharedPreferences("markerNameLookup", Context.MODE_PRIVATE).edit();

        // Index 0 is name and index 1 is data, following the projection order. A repeated name
        // keeps the last row's value, and an empty cursor writes nothing.
        if (cursor.moveToFirst()) {
            do {
                spEditor.putString(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());

            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            spEditor.apply();
        }
    }
}
