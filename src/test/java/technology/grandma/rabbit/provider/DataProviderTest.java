/*
 * Checks DataProvider through the application's ContentResolver against the bundled sample
 * database. It covers inserts, queries, updates and deletes on list and item URIs, the
 * entry-to-point join with its count, and the URIs the provider rejects. It also checks when
 * creating the provider replaces the database and the downloaded files, and how MainApplication
 * copies config rows into the preferencesConfig SharedPreferences. Within a test the assertions
 * build on one another: each count reflects the rows that earlier steps inserted, renamed or
 * deleted.
 */
package technology.grandma.rabbit.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import technology.grandma.rabbit.MainApplication;
import technology.grandma.rabbit.catalog.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * The application Robolectric makes for each test; its resolver reaches the provider through
     * the DataContract URIs.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Takes ownership of the cursor and closes it in every case, even when the row assertion
     * fails; an empty result fails with "no row", otherwise the given column of the first row is
     * returned.
     */
    private static String one(Cursor c, int column) {
        try {
            assertTrue("no row", c.moveToFirst());
            return c.getString(column);
        } finally {
            c.close();
        }
    }

    /**
     * Only the row count is wanted, so the query projects just _id, and try-with-resources closes
     * the cursor.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDeleteOnListAndItemUris() {
        Uri points = DataContract.PointsColumns.contentUri;
        ContentValues values = new ContentValues();
        values.put("entry_id", "2");
        values.put("tapShowAction", "text");
        values.put("text", "Car park");
        // Inserting on the list URI returns the new row's item URI, with its id appended; here
        // that id is 6.
        Uri item = resolver.insert(points, values);
        assertEquals(points + "/6", item.toString());

        assertEquals("Car park", one(resolver.query(item, new String[]{"text"}, null, null, null), 0));
        // the item id and the caller's selection are ANDed, each in parentheses
        assertEquals(0, count(Uri.parse(points + "/1"), "tapShowAction = ? OR text = ?", "audio", "Car park"));
        // The new row has entry_id 2, so it is one of the two rows counted.
        assertEquals(2, count(points, "entry_id = ? OR entry_id = ?", "2", "4"));

        values.clear();
        values.put("text", "Parking");
        // Through the item URI the update touches only that row, so it returns 1 even with no
        // selection.
        assertEquals(1, resolver.update(item, values, null, null));
        // The values still hold text = Parking, so the list update below writes both columns.
        values.put("markerSizeOffset", "sc");
        // Three rows match: every row whose tapShowAction is text, except the one titled Toilets,
        // with the renamed item among them.
        assertEquals(3, resolver.update(points, values, "tapShowAction = ? AND text <> ?", new String[]{"text", "Toilets"}));
        // Row 1 is the Toilets row that the selection excluded, so its text is unchanged.
        assertEquals("Toilets", one(resolver.query(Uri.parse(points + "/1"), new String[]{"text"}, null, null, null), 0));

        // The item's id is ANDed with the selection, and the item's text is now Parking, so
        // nothing is deleted.
        assertEquals(0, resolver.delete(item, "text = ?", new String[]{"Car park"}));
        assertEquals(1, resolver.delete(item, null, null));
        // The item is already gone, so these three are other rows whose tapShowAction is text, the
        // Toilets row among them.
        assertEquals(3, resolver.delete(points, "tapShowAction = ?", new String[]{"text"}));
        assertEquals(2, count(points, null));

        // the sample data as the list screens read it
        try (Cursor c = resolver.query(DataContract.CategoriesColumns.contentUri, new String[]{"_id", "title", "type"},
                "type != ?", new String[]{"hidden"}, "prio")) {
            // Rows of type hidden are left out; sorted by prio, the last of the four has type
            // stream.
            assertEquals(4, c.getCount());
            c.moveToLast();
            assertEquals("stream", c.getString(2));
        }
        // An entry belongs to category 2 when any of its three category columns holds 2; four
        // entries do.
        assertEquals(4, count(DataContract.EntriesColumns.contentUri, "cidA=? OR cidB=? OR cidC=?", "2", "2", "2"));
        // Inserts are served only on list URIs, so the item URI throws.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(Uri.parse(DataContract.EntriesColumns.contentUri + "/1"), new ContentValues()));
    }

    @Test
    public void entriesWithPointsCountsTheEntrysPoints() {
        // Columns are qualified by table because this URI joins entries with points; COUNT covers
        // the points of the one selected entry.
        String[] columns = {"entry.title", "entry.data", "COUNT(point.entry_id)"};
        Uri uri = DataContract.EntriesWithPointsColumns.contentUri;
        try (Cursor c = resolver.query(uri, columns, "entry._id = ?", new String[]{"1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("River Walk", c.getString(0));
            assertEquals(96, c.getBlob(1).length);
            assertEquals(4, c.getInt(2));
        }
        // Entry 3 has no points yet still comes back, so the join keeps entries that have no
        // points; its data is null, and COUNT of the null point.entry_id gives 0, not 1.
        try (Cursor c = resolver.query(uri, columns, "entry._id = ?", new String[]{"3"}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.isNull(1));
            assertEquals(0, c.getInt(2));
        }
    }

    @Test
    public void unknownUriThrows() {
        // This URI has the provider's authority but a path it does not match, so every operation
        // throws.
        Uri unknown = Uri.parse("content://technology.grandma.margriver/tracks");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, null, null));
        // matched, but served by no operation
        Uri withPoints = Uri.parse(DataContract.EntriesWithPointsColumns.contentUri + "/1");
        // The item form of this URI is recognised, yet query serves nothing for it and throws as
        // well.
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(withPoints, null, null, null, null));
    }

    /** Starts a new provider instance for the authority, as a new process would. */
    private void restartProvider() {
        // Creating the controller runs onCreate, where the database check happens, and registers
        // the instance under the authority so later resolver calls reach it.
        Robolectric.buildContentProvider(DataProvider.class).create("technology.grandma.margriver");
    }

    /** Whether the database and the downloads were replaced since the last call; then changes both again. */
    private boolean replacedSinceLastCheck(File download) throws Exception {
        // Thirteen config rows mark a freshly installed database: each check deletes the
        // privacyUrl row, so a database kept since the last check has twelve.
        Uri configs = DataContract.ConfigsColumns.contentUri;
        boolean replaced = count(configs, null) == 13;
        resolver.delete(configs, "key = ?", new String[]{"privacyUrl"});
        // Replacing the database must also have removed the downloaded file, and the assertion
        // ties the two together.
        boolean wiped = !download.exists();
        assertEquals(replaced, wiped);
        // The file is recreated so that the next replacement shows up as its removal.
        download.createNewFile();
        return replaced;
    }

    @Test
    public void onCreateReplacesTheDatabaseOnNewSchemaOrHigherSubVersion() throws Exception {
        assertEquals("1", AppPrefs.getRunningDbSchema(context));
        assertEquals(1, AppPrefs.getRunningDbSubVersion(context));
        assertEquals("sample.db", AppPrefs.getDbName(context));
        File download = new File(context.getFilesDir(), "downloaded.png");
        // The first start leaves 13 rows and no download, so it reads as a replacement.
        assertTrue(replacedSinceLastCheck(download)); // the first start installed it

        // a sync raised the running sub-version above the bundled one: kept
        AppPrefs.setRunningDbSubVersion(context, 5);
        // Same schema, with the running sub-version 5 above the bundled 1: the database and the
        // download stay, and the preference keeps 5.
        restartProvider();
        assertFalse(replacedSinceLastCheck(download));
        assertEquals(5, AppPrefs.getRunningDbSubVersion(context));

        // the bundled sub-version is higher: replaced
        AppPrefs.setRunningDbSubVersion(context, 0);
        // The running sub-version 0 is below the bundled 1, so the database is replaced and the
        // preference is set back to 1.
        restartProvider();
        assertTrue(replacedSinceLastCheck(download));
        assertEquals(1, AppPrefs.getRunningDbSubVersion(context));

        // another schema, whatever the sub-version: replaced
        AppPrefs.setRunningDbSchema(context, "0");
        AppPrefs.setRunningDbSubVersion(context, 9);
        // Schema 0 differs from the bundled 1, so the database is replaced even though sub-version
        // 9 is above the bundled one, and both preferences take the bundled values.
        restartProvider();
        assertTrue(replacedSinceLastCheck(download));
        assertEquals("1", AppPrefs.getRunningDbSchema(context));
        assertEquals(1, AppPrefs.getRunningDbSubVersion(context));
    }

    @Test
    public void mainApplicationCopiesConfigRowsToPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
        try (Cursor c = resolver.query(DataContract.ConfigsColumns.contentUri, new String[]{"key", "value"}, null, null, null)) {
            // Every config row appears in the preferences under its key with the same value; the
            // key doubles as the assertion message.
            assertEquals(13, c.getCount());
            while (c.moveToNext()) {
                assertEquals(c.getString(0), c.getString(1), prefs.getString(c.getString(0), null));
            }
        }
        ContentValues values = new ContentValues();
        values.put("value", "Harbour");
        // Only the database row changes; the preference keeps its old value until the application
        // copies the rows again.
        resolver.update(DataContract.ConfigsColumns.contentUri, values, "key = ?", new String[]{"locationReferenceName"});
        ((MainApplication) context).onCreate();
        // Running onCreate again copies the updated value, and keys that were not updated keep
        // their values.
        assertEquals("Harbour", prefs.getString("locationReferenceName", null));
        assertEquals("-33.955", prefs.getString("locationReferenceLat", null));
    }
}
