/*
 * Serves rows from an SQLite database that is shipped as an app asset and exposes them through
 * content URIs: a path names a table, and an optional last segment names one row by _id. onCreate
 * reads config.properties from the assets and compares the bundled schema and subversion with
 * those recorded in AppPrefs. When they differ, it raises a version number kept in its own
 * SharedPreferences and deletes the app's files. That number becomes the database version given to
 * DatabaseHelper, which makes the helper copy the bundled database over the old one. Every other
 * method maps the URI to a match code, builds SQL through QueryBuilder on that code's table, and
 * notifies observers of the URI after each write.
 */
package technology.grandma.rabbit.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import technology.grandma.rabbit.catalog.AppPrefs;
import technology.grandma.rabbit.catalog.QueryBuilder;
import technology.grandma.rabbit.provider.DataContract.CategoriesColumns;
import technology.grandma.rabbit.provider.DataContract.ConfigsColumns;
import technology.grandma.rabbit.provider.DataContract.DrawersColumns;
import technology.grandma.rabbit.provider.DataContract.EntriesColumns;
import technology.grandma.rabbit.provider.DataContract.MarkersColumns;
import technology.grandma.rabbit.provider.DataContract.PointsColumns;

// content://technology.grandma.margriver/entries

/*
 * We have two paths for every table in the DB. The first one (ex. entries) is for multiple entries
 * match code is odd. The second one (ex. entries/7) is for single entry with id 7 (closed by a slash)
 * match code is even.
 */
public class DataProvider extends ContentProvider {

    /**
     * Maps each path to an integer code that every method switches on. Unmatched URIs yield
     * NO_MATCH, which lands in each switch's default branch and throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Item patterns use "*" rather than "#", so any single non-slash segment matches. For
        // example "entries/abc" gets code 2, and "abc" is later bound as the _id value.
        uriMatcher.addURI("technology.grandma.margriver", "entries", 1);
        uriMatcher.addURI("technology.grandma.margriver", "entries/*", 2);
        uriMatcher.addURI("technology.grandma.margriver", "categories", 3);
        uriMatcher.addURI("technology.grandma.margriver", "categories/*", 4);
        uriMatcher.addURI("technology.grandma.margriver", "points", 5);
        uriMatcher.addURI("technology.grandma.margriver", "points/*", 6);
        uriMatcher.addURI("technology.grandma.margriver", "drawers", 7);
        uriMatcher.addURI("technology.grandma.margriver", "drawers/*", 8);
        uriMatcher.addURI("technology.grandma.margriver", "configs", 9);
        uriMatcher.addURI("technology.grandma.margriver", "configs/*", 10);
        uriMatcher.addURI("technology.grandma.margriver", "markers", 11);
        uriMatcher.addURI("technology.grandma.margriver", "markers/*", 12);

        // The joined view is handled only by query. insert, update, delete and getType have no
        // case for codes 13 or 14, so these URIs reach their default branch and throw.
        uriMatcher.addURI("technology.grandma.margriver", "entriesWithPoints", 13);
        uriMatcher.addURI("technology.grandma.margriver", "entriesWithPoints/*", 14);
    }

    /**
     * Created once in onCreate and shared by every later operation, so no query, insert, update or
     * delete may run before onCreate has returned.
     */
    private DatabaseHelper dbHelper;

    /**
     * Deletes every entry directly inside the app's internal files directory. It does not recurse,
     * and File.delete removes a directory only if it is already empty.
     */
    private void deleteFiles(Context context) {
        File[] entries = context.getFilesDir().listFiles();
        for (File file: entries) {
            file.delete();
        }
    }

    @Override
    public boolean onCreate() {
        Properties properties;
        properties = new Properties();
        Context context = getContext().getApplicationContext();
        String runningDbIdentifier = "running_db_schema=" + AppPrefs.getRunningDbSchema(context) + ", running_db_subversion= ";
        runningDbIdentifier += AppPrefs.getRunningDbSubVersion(context);
        try {
            // The assets file is required: if it cannot be read, the AssertionError makes provider
            // creation fail instead of running without a configured database.
            properties.load(getContext().getAssets().open("config.properties"));
        } catch (IOException e) {
            throw new AssertionError(e.getMessage());
        }
        // Missing keys fall back to an empty app name, an empty database name, an empty schema and
        // subversion 0.
        AppPrefs.setApp(context, properties.getProperty("app", ""));
        String assetsDbName = properties.getProperty("assets_db_name", "");
        AppPrefs.setDbName(context, assetsDbName);
        String assetsDbSchema = properties.getProperty("assets_db_schema", "");
        // parseInt throws NumberFormatException if the property holds anything other than an
        // integer.
        int assetsDbSubVersion = Integer.parseInt(properties.getProperty("assets_db_subversion", "0"));
        String runningDbSchema = AppPrefs.getRunningDbSchema(context);
        int runningDbSubVersion = AppPrefs.getRunningDbSubVersion(context);
        // The database counts as changed on any schema mismatch, or on a higher asset subversion
        // under the same schema. Example: running "3"/2 with assets "3"/4 is changed, and assets
        // "3"/1 is not. Running "2"/9 with assets "3"/0 is changed, because a schema mismatch
        // ignores the subversions.
        boolean isChanged = !assetsDbSchema.equals(runningDbSchema) || (runningDbSubVersion < assetsDbSubVersion);

        // This preference file is named after the class's simple name and is separate from
        // AppPrefs. Its "code" is the database version and starts at 1 when it has never been
        // stored.
        SharedPreferences preferences = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        int code = preferences.getInt("code", 1);
        if (isChanged) {
            String assetsDbIdentifier = "creating new DB. running_db_schema=" + assetsDbSchema + ", running_db_subversion= ";
            assetsDbIdentifier += assetsDbSubVersion;
            // The new schema and subversion are recorded first, so the next start compares against
            // them and does not count the same assets as changed again.
            AppPrefs.setRunningDbSchema(context, assetsDbSchema);
            AppPrefs.setRunningDbSubVersion(context, assetsDbSubVersion);
            // Each detected change raises the version by one, for example 1 to 2, and the version
            // is stored so that the raised value persists across restarts.
            code = code + 1;
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putInt("code", code);
            prefsEditor.apply();

            // Removing the stored files happens only on a change and before the helper is created
            // with the raised version.
            deleteFiles(context);
        }
        // The asset-backed helper is given the raised version, so its next database open can
        // replace the old copy, as set up in DatabaseHelper.
        dbHelper = new DatabaseHelper(context, assetsDbName, code);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1: return "vnd.android.cursor.dir/vnd.technology.grandma.margriver.entries";
            case 2: return "vnd.android.cursor.item/vnd.technology.grandma.margriver.entry";
            case 3: return "vnd.android.cursor.dir/vnd.technology.grandma.margriver.categories";
            case 4: return "vnd.android.cursor.item/vnd.technology.grandma.margriver.category";
            case 5: return "vnd.android.cursor.dir/vnd.technology.grandma.margriver.points";
            case 6: return "vnd.android.cursor.item/vnd.technology.grandma.margriver.point";
            case 7: return "vnd.android.cursor.dir/vnd.technology.grandma.margriver.drawers";
            case 8: return "vnd.android.cursor.item/vnd.technology.grandma.margriver.drawer";
            case 9: return "vnd.android.cursor.dir/vnd.technology.grandma.margriver.configs";
            case 10: return "vnd.android.cursor.item/vnd.technology.grandma.margriver.config";
            case 11: return "vnd.android.cursor.dir/vnd.technology.grandma.margriver.markers";
            case 12: return "vnd.android.cursor.item/vnd.technology.grandma.margriver.marker";
            default: throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A readable handle is enough because query never writes.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        QueryBuilder builder = new QueryBuilder();
        switch (uriMatcher.match(uri)) {
            // Every item case has no break: it adds the _id condition taken from the last path
            // segment and then falls into the table case below. That case sets the table and adds
            // the caller's selection, so each item query carries both conditions.
            case 2:     // entry
                builder.where(EntriesColumns._ID + "=?", uri.getLastPathSegment()); // add entry id to selection
            case 1:     //entries
                builder.table("entry")
                        .where(selection, selectionArgs);
                break;
            case 4:
                builder.where(CategoriesColumns._ID + "=?", uri.getLastPathSegment()); // add category id to selection
            case 3:     //categories
                builder.table("category")
                        .where(selection, selectionArgs);
                break;
            case 6:
                builder.where(PointsColumns._ID + "=?", uri.getLastPathSegment()); // add point id to selection
            case 5:     //points
                builder.table("point")
                        .where(selection, selectionArgs);
                break;
            case 8: //drawer
                builder.where(DrawersColumns._ID + "=?", uri.getLastPathSegment()); // add drawer id to selection
            case 7:     //drawers
                builder.table("drawer")
                        .where(selection, selectionArgs);
                break;
            case 10: //config
                builder.where(ConfigsColumns._ID + "=?", uri.getLastPathSegment()); // add config id to selection
            case 9:     //configs
                builder.table("config")
                        .where(selection, selectionArgs);
                break;
            case 12: //marker
                builder.where(MarkersColumns._ID + "=?", uri.getLastPathSegment()); // add marker id to selection
            case 11:     //markers
                builder.table("marker")
                        .where(selection, selectionArgs);
                break;
            case 13: // entry and point
                // A LEFT JOIN keeps every entry that has no point, with null point columns, and
                // returns one row for each matching point. The id form, code 14, has no case here
                // and throws.
                builder.table("entry LEFT JOIN point ON entry._id = point.entry_id").where(selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }
        // The projection and sort order are passed through to QueryBuilder unchanged.
        Cursor cursor = builder.query(db, projection, sortOrder);
        // we need to register a listener to the URI (and optionally also a descendant URI) so we will get notified on updates to that URI
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each insert targets a collection URI. The row id returned by SQLite becomes the last
        // segment of the URI this method returns.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri result;
        switch (uriMatcher.match(uri)) {
            case 1: {   // entries
                // insertOrThrow throws SQLException when the insert fails instead of returning -1,
                // so a bad row never produces a URI ending in "/-1".
                long id = db.insertOrThrow("entry", null, values);
                result = Uri.parse(DataContract.EntriesColumns.contentUri + "/" + id);// create a URI with appended id
                break;
            }
            case 2: {   // entry
                // An item URI already names an id, and SQLite assigns the id, so inserting through
                // it is refused.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);   // in this case we cannot specify an id

            }
            case 3: {   // categories
                long id = db.insertOrThrow("category", null, values);
                result = Uri.parse(DataContract.CategoriesColumns.contentUri + "/" + id);// create a URI with appended id
                break;
            }
            case 4: {   // category
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);   // in this case we cannot specify an id

            }
            case 5: {   // points
                long id = db.insertOrThrow("point", null, values);
                result = Uri.parse(DataContract.PointsColumns.contentUri + "/" + id);// create a URI with appended id
                break;
            }
            case 6: {   // point
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);   // in this case we cannot specify an id
            }
            case 7: {   // drawers
                long id = db.insertOrThrow("drawer", null, values);
                result = Uri.parse(DataContract.DrawersColumns.contentUri + "/" + id);// create a URI with appended id
                break;
            }
            case 8: {   // drawer
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);   // in this case we cannot specify an id

            }
            case 9: {   // configs
                long id = db.insertOrThrow("config", null, values);
                result = Uri.parse(DataContract.ConfigsColumns.contentUri + "/" + id);// create a URI with appended id
                break;
            }
            case 10: {   // config
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);   // in this case we cannot specify an id

            }
            case 11: {   // markers
                long id = db.insertOrThrow("marker", null, values);
                result = Uri.parse(DataContract.MarkersColumns.contentUri + "/" + id);// create a URI with appended id
                break;
            }
            case 12: {   // marker
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);   // in this case we cannot specify an id

            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // This is reached only after a successful insert, because every failing case throws before
        // it. Observers are notified on the collection URI passed in, not on the new item URI.
        getContext().getContentResolver().notifyChange(uri, null, false);    // notify all listeners of changes and do no sync to network
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryBuilder builder = new QueryBuilder();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;

        switch (uriMatcher.match(uri)) {
            case 2:
                // The id stays a string taken straight from the path, for example "12" from
                // entries/12, and is bound as a selection argument rather than spliced into the
                // SQL.
                String entryId = uri.getLastPathSegment();
                count = builder
                        .table("entry")
                        .where(EntriesColumns._ID + "=?", entryId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 1:
                count = builder
                        .table("entry")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 4:
                String categoryId = uri.getLastPathSegment();
                count = builder
                        .table("category")
                        .where(CategoriesColumns._ID + "=?", categoryId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 3:
                count = builder
                        .table("category")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 6:
                String pointId = uri.getLastPathSegment();
                count = builder
                        .table("point")
                        .where(PointsColumns._ID + "=?", pointId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 5:
                count = builder
                        .table("point")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 8:
                String drawerId = uri.getLastPathSegment();
                count = builder
                        .table("drawer")
                        .where(DrawersColumns._ID + "=?", drawerId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 7:
                count = builder
                        .table("drawer")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 10:
                String configId = uri.getLastPathSegment();
                count = builder
                        .table("config")
                        .where(ConfigsColumns._ID + "=?", configId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 9:
                count = builder
                        .table("config")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 12:
                String markerId = uri.getLastPathSegment();
                count = builder
                        .table("marker")
                        .where(MarkersColumns._ID + "=?", markerId)
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            case 11:
                count = builder
                        .table("marker")
                        .where(selection, selectionArgs)
                        .update(db, values);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are notified even when no row matched, for example when count is 0.
        getContext().getContentResolver().notifyChange(uri, null, false);    // notify all listeners of changes and do no sync to network
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryBuilder builder = new QueryBuilder();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case 2:    //entry
                // The last segment is taken as the row id. With entries/5, only rows whose _id
                // equals "5" and that match the caller's selection are deleted.
                String entryId = uri.getLastPathSegment();
                count = builder
                            .table("entry")
                            .where(EntriesColumns._ID + "=?", entryId)
                            .where(selection, selectionArgs)
                            .delete(db);
                break;
            case 1:   //entries
                count = builder
                        .table("entry")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 4:    //category
                String categoryId = uri.getLastPathSegment();
                count = builder
                        .table("category")
                        .where(CategoriesColumns._ID + "=?", categoryId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case 3:   //categories
                count = builder
                        .table("category")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 6:    //point
                String pointId = uri.getLastPathSegment();
                count = builder
                        .table("point")
                        .where(PointsColumns._ID + "=?", pointId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;
            case 5:   //points
                count = builder
                        .table("point")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 8:    //drawer
                String drawerId = uri.getLastPathSegment();
                count = builder
                        .table("drawer")
                        .where(DrawersColumns._ID + "=?", drawerId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 7:   //drawers
                count = builder
                        .table("drawer")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 10:    //config
                String configId = uri.getLastPathSegment();
                count = builder
                        .table("config")
                        .where(ConfigsColumns._ID + "=?", configId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 9:   //configs
                count = builder
                        .table("config")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 12:    //marker
                String markerId = uri.getLastPathSegment();
                count = builder
                        .table("marker")
                        .where(MarkersColumns._ID + "=?", markerId)
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            case 11:   //markers
                count = builder
                        .table("marker")
                        .where(selection, selectionArgs)
                        .delete(db);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // As in update, the notification goes out whether or not any row was deleted.
        getContext().getContentResolver().notifyChange(uri, null, false);    // notify all listeners of changes and do no sync to network
        return count;
    }

    /**
     * Opens the named database that ships in the app's assets and passes no cursor factory.
     */
    private static class DatabaseHelper extends SQLiteAssetHelper {

        DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
            // With forced upgrade set, the library replaces the stored database with the asset
            // copy whenever the requested version is higher than the stored one, instead of
            // running upgrade scripts. This is how the raised code from onCreate takes effect.
            setForcedUpgrade();
        }
    }
}
