/*
 * Runs one background sync as a WorkManager job. It pulls a JSON feed of row changes, downloads
 * any images the changes newly name, and writes all rows into the app's content provider in one
 * batch. It then deletes image files that no stored row or image setting still names. doWork
 * drives the steps in a fixed order. parseFeed fills six lists, and the collect methods compare
 * each incoming row with its stored row to build a download list and a purge list. applyChanges
 * turns the lists into provider operations, and only after that batch succeeds are settings,
 * purges and the stored sub-version updated.
 */
package technology.grandma.rabbit;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import technology.grandma.rabbit.provider.DataContract.CategoriesColumns;
import technology.grandma.rabbit.provider.DataContract.ConfigsColumns;
import technology.grandma.rabbit.provider.DataContract.DrawersColumns;
import technology.grandma.rabbit.provider.DataContract.EntriesColumns;
import technology.grandma.rabbit.provider.DataContract.MarkersColumns;
import technology.grandma.rabbit.provider.DataContract.PointsColumns;
import technology.grandma.rabbit.catalog.CatalogCache;
import technology.grandma.rabbit.catalog.AppPrefs;
import technology.grandma.rabbit.catalog.MarkerNameCache;

/**
 * Holds the context and its resolver for one run. WorkManager creates a new worker for each run,
 * so only preferences, private files and provider rows carry over between runs.
 */
public class SyncWorker extends Worker {

    /**
     * Each existence check in applyChanges only needs the row count for an id, so these
     * projections fetch just the _id column.
     */
    private static final String[] entryProjection = { "_id" };
    private static final String[] categoryProjection = { "_id" };
    private static final String[] pointProjection = { "_id" };
    private static final String[] drawerProjection = { "_id" };
    private static final String[] markerProjection = { "_id" };

    private final Context context;
    /**
     * Used by applyChanges for its existence queries and the batch. The collect methods and the
     * purge step call context.getContentResolver() instead and query the same content URIs.
     */
    private final ContentResolver resolver;

    /**
     * One entries row as sent in the feed, with short JSON keys mapped onto named fields. Gson
     * leaves any field missing from a row as null or 0, and applyChanges writes those defaults
     * into the provider as they are.
     */
    private static class Entry {
        @SerializedName("a")  private String id;
        @SerializedName("b")  private String cidA;
        @SerializedName("c")  private String cidB;
        @SerializedName("d")  private String cidC;
        @SerializedName("e")  private String tag;
        @SerializedName("f")  private String title;
        @SerializedName("g")  private String summary;
        @SerializedName("h")  private String detail1;
        @SerializedName("i")  private String detail2;
        @SerializedName("j")  private String detail3;
        @SerializedName("k")  private String web;
        /**
         * Sub-version of this change; the largest sv among applied rows becomes the stored
         * sub-version sent with the next feed request.
         */
        @SerializedName("m")  private int sv;
        /**
         * Deletion flag compared case-insensitively: "y" removes the row, and "n" lets its images
         * be downloaded. It is dereferenced without a null check, so every row must carry it.
         */
        @SerializedName("n")  private String del;
        @SerializedName("p")  private String image1;
        @SerializedName("q")  private String image1Xrefid;
        @SerializedName("r")  private String image2;
        @SerializedName("s")  private String image2Xrefid;
        @SerializedName("t")  private String image3;
        @SerializedName("u")  private String image3Xrefid;
        @SerializedName("v")  private String image4;
        @SerializedName("w")  private String image4Xrefid;
        @SerializedName("x")  private String lat;
        @SerializedName("y")  private String lng;
        @SerializedName("z")  private String rating;
        @SerializedName("aa") private String danger;
        @SerializedName("bb") private String easiest;
        @SerializedName("cc") private String easy;
        @SerializedName("dd") private String intermediate;
        @SerializedName("ee") private String advanced;
        @SerializedName("ff") private String extreme;
        @SerializedName("gg") private String trailType;
        @SerializedName("hh") private String distance;
        @SerializedName("ii") private String time;
        @SerializedName("jj") private String hours;
        @SerializedName("kk") private String phone;
        @SerializedName("ll") private String email;
        @SerializedName("mm") private String linkText1;
        @SerializedName("nn") private String link1;
        @SerializedName("pp") private String linkText2;
        @SerializedName("qq") private String link2;
        @SerializedName("rr") private String linkText3;
        @SerializedName("ss") private String link3;
        @SerializedName("tt") private String linkText4;
        @SerializedName("uu") private String link4;
        @SerializedName("vv") private int prio;
        /**
         * Gson reads a byte array from a JSON array of numbers; applyChanges stores it in the data
         * column as a blob.
         */
        @SerializedName("ww") private byte[] data;
        @SerializedName("xx") private String webUrl;

        /**
         * The getters cover only what the image and version logic reads; applyChanges reads the
         * other fields directly, which the enclosing class may do with a private nested class.
         */
        String getId() { return id; }
        String getImage1() { return image1; }
        String getImage2() { return image2; }
        String getImage3() { return image3; }
        String getImage4() { return image4; }
        String getDel() { return del; }
        int getSv() { return sv; }
    }

    /**
     * A categories row from the feed. No collect method handles categories, so its image field is
     * stored but never downloaded or purged here.
     */
    private static class Category {
        @SerializedName("a") private String id;
        @SerializedName("b") private String title;
        @SerializedName("c") private String type;
        @SerializedName("d") private int sv;
        @SerializedName("e") private String del;
        @SerializedName("f") private int prio;
        @SerializedName("g") private String description;
        @SerializedName("h") private String image;
        @SerializedName("i") private String mapMarkerName;

        String getId() { return id; }
        String getDel() { return del; }
        int getSv() { return sv; }
    }

    /**
     * A points row. Its JSON keys start at "j" instead of "a", so its key letters do not line up
     * with those of the other row classes; entryId is written to the entry_id column.
     */
    private static class Point2 {
        @SerializedName("j") private String id;
        @SerializedName("k") private String entryId;
        @SerializedName("m") private String mapMarkerName;
        @SerializedName("n") private String markerSizeOffset;
        @SerializedName("p") private String tapShowAction;
        @SerializedName("q") private String entryActionEntryId;
        @SerializedName("r") private String audioActionFileName;
        @SerializedName("s") private String text;
        @SerializedName("t") private String lat;
        @SerializedName("u") private String lng;
        @SerializedName("v") private int sv;
        @SerializedName("w") private String del;

        String getId() { return id; }
        String getDel() { return del; }
        int getSv() { return sv; }
    }

    /**
     * A drawers row. Its two image fields are compared with the stored row in collectDrawerImages
     * and are searched again in the purge step of doWork.
     */
    private static class Drawer {
        @SerializedName("a") private String id;
        @SerializedName("b") private String type;
        @SerializedName("c") private String title;
        @SerializedName("d") private String text1;
        @SerializedName("e") private String text2;
        @SerializedName("f") private String image1;
        @SerializedName("g") private String image2;
        @SerializedName("h") private int sv;
        @SerializedName("i") private String linkText1;
        @SerializedName("j") private String link1;
        @SerializedName("k") private String linkText2;
        @SerializedName("l") private String link2;
        @SerializedName("m") private String linkText3;
        @SerializedName("n") private String link3;
        @SerializedName("p") private String linkText4;
        @SerializedName("q") private String link4;
        @SerializedName("r") private int prio;
        @SerializedName("s") private String del;

        String getDel() { return del; }
        String getId() { return id; }
        String getImage1() { return image1; }
        String getImage2() { return image2; }
        int getSv() { return sv; }
    }

    /**
     * A key-value setting with no deletion flag. applyChanges always queues an update for it.
     * After a successful batch, doWork also copies the key and value into the preferencesConfig
     * preferences, where isConfigChanged reads them back.
     */
    private static class ConfigEntry {
        @SerializedName("a") private String id;
        @SerializedName("b") private String key;
        @SerializedName("c") private String value;
        @SerializedName("d") private int sv;

        String getId() { return id; }
        String getKey() { return key; }
        int getSv() { return sv; }
        String getValue() { return value; }
    }

    /**
     * A map marker row. When any marker changes, applyChanges builds a MarkerNameCache and
     * notifies both the markers and entries URIs.
     */
    private static class Marker {
        @SerializedName("a") private String id;
        @SerializedName("b") private String name;
        @SerializedName("c") private String data;
        @SerializedName("d") private String del;
        @SerializedName("e") private int sv;

        String getDel() { return del; }
        String getId() { return id; }
        int getSv() { return sv; }
    }

    /**
     * WorkManager calls this constructor; the resolver is taken from the context once and reused
     * by applyChanges.
     */
    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.resolver = context.getContentResolver();
        this.context = context;
    }

    /**
     * Performs one sync and tells WorkManager how it went. It returns retry on a network, HTTP or
     * feed error and failure on a malformed URL or a file that cannot be opened. Otherwise it
     * returns success, also when the feed carried no rows or the batch threw. Images are
     * downloaded before the batch so files named by new rows exist when those rows appear. Old
     * files are deleted only after the batch has removed or changed the rows that named them.
     */
    @NonNull
    @Override
    public Result doWork() {
        // The stored schema and sub-version describe the data now on the device and are sent as
        // the schema and sv query parameters.
        String dbSchema = AppPrefs.getRunningDbSchema(context);
        int subVersion = AppPrefs.getRunningDbSubVersion(context);
        String db = AppPrefs.getDbName(context);
        String app = AppPrefs.getApp(context);
        String logPrefix = db + ": dbSchema=" + dbSchema + ", subVersion=" + subVersion + ", context=" + context.toString();

        // Filled by parseFeed; a list stays empty when the feed had no section of that kind or an
        // empty array for it.
        List<Category> categories = new ArrayList<>();
        List<Entry> entries = new ArrayList<>();
        List<Point2> points = new ArrayList<>();
        List<Drawer> drawers = new ArrayList<>();
        List<ConfigEntry> configs = new ArrayList<>();
        List<Marker> markers = new ArrayList<>();
        // Uri.Builder percent-encodes each query value, so names with spaces or symbols still form
        // a valid request.
        String feedUrl = Uri.parse("https://sync-server.example/DatabaseServlet").buildUpon()
                .appendQueryParameter("app", app)
                .appendQueryParameter("db", db)
                .appendQueryParameter("schema", dbSchema)
                .appendQueryParameter("sv", String.valueOf(subVersion))
                .appendQueryParameter("pw", "YOUR_SYNC_PASSWORD")
                .build().toString();
        // Declared outside the inner try so the finally block can close it even when openStream or
        // parseFeed throws.
        InputStream stream = null;
        try {
            URL url = new URL(feedUrl);
            // The inner try handles I/O and the outer one only the URL constructor. Any
            // IOException, including those parseFeed raises for bad JSON or an unknown section,
            // makes WorkManager retry later with nothing written.
            try {
                stream = openStream(url);
                parseFeed(stream, categories, entries, points, drawers, configs, markers);
            } catch (IOException ioe) {
                return Result.retry();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // A failed close is only logged; by then the feed has been parsed, or the
                        // run is already returning retry.
                        Log.wtf("SyncWorker", "Error closing stream: " + e.getMessage());
                    }
                }
            }
        } catch (MalformedURLException e) {
            // A malformed URL will be just as malformed on a retry, so the job ends as failed.
            Log.wtf("SyncWorker", "Feed URL is malformed", e);
            return Result.failure();
        }

        // newImgList holds names to download before the batch. purgeImageList holds names whose
        // rows are being deleted or pointed at another image, and these are checked again after
        // the batch. Each list holds a name at most once.
        List<String> newImgList = new ArrayList<>();
        List<String> purgeImageList = new ArrayList<>();

        // Each collect call reads the stored row by id before any change is applied, so the lists
        // compare incoming values against what is stored now.
        if (!entries.isEmpty())
            for (Entry entry : entries)
                collectEntryImages(entry, newImgList, purgeImageList);
        if (!drawers.isEmpty())
            for (Drawer drawer : drawers)
                collectDrawerImages(drawer, newImgList, purgeImageList);
        if (!points.isEmpty())
            for (Point2 point : points)
                collectPointImages(point, newImgList, purgeImageList);
        if (!configs.isEmpty())
            for (ConfigEntry conf : configs)
                collectConfigImage(conf, newImgList, purgeImageList);

        if (!newImgList.isEmpty()) {
            // The device's smallest screen width in dp is passed as the sw parameter with each
            // image request of this run.
            String swdp = Integer.toString(context.getResources().getConfiguration().smallestScreenWidthDp);
            // One 1 KB buffer is reused for every download.
            byte[] buffer = new byte[1024];
            // Images download one at a time in list order. The first failure ends the run before
            // any row is changed. Files already saved in this run stay on disk, and imageExists
            // skips them on the next run.
            for (String img : newImgList) {
                String imageUrl = Uri.parse("https://sync-server.example/ImageServlet").buildUpon()
                        .appendQueryParameter("app", app)
                        .appendQueryParameter("name", img)
                        .appendQueryParameter("pw", "YOUR_SYNC_PASSWORD")
                        .appendQueryParameter("sw", swdp)
                        .build().toString();
                stream = null;
                OutputStream outputStream = null;
                try {
                    URL url = new URL(imageUrl);
                    try {
                        stream = openStream(url);
                        // The file is named after the image and placed in the app's private files
                        // directory, where imageExists and deleteCachedFile look for it.
                        // MODE_PRIVATE overwrites any earlier file of that name.
                        outputStream = context.openFileOutput(img, Context.MODE_PRIVATE);

                        int bytesRead;
                        // read returns -1 only at the end of the response body; a short read
                        // writes just the bytes received.
                        while ((bytesRead = stream.read(buffer)) != -1)
                            outputStream.write(buffer, 0, bytesRead);
                    } catch (FileNotFoundException fnfe) {
                        // Caught before IOException because it is a subclass. Besides
                        // openFileOutput failing, HttpURLConnection raises it for a 404 response,
                        // so an image missing on the server ends the run as failed rather than
                        // retried.
                        Log.e("SyncWorker", "Error opening file: " + fnfe.getMessage());
                        return Result.failure();
                    } catch (IOException ioe) {
                        String msg = "Error reading from network: " + ioe.getMessage();
                        // A partly written image would pass imageExists on the retry.
                        context.deleteFile(img);
                        return Result.retry();
                    } finally {
                        try {
                            if (stream != null) stream.close();
                            if (outputStream != null) outputStream.close();
                        } catch (IOException e) {
                            Log.wtf("SyncWorker", "Error closing stream: " + e.toString());
                        }
                    }
                } catch (MalformedURLException e) {
                    // As with the feed, a malformed image URL fails the job instead of retrying.
                    Log.wtf("SyncWorker", "Feed URL is malformed:" + e.getMessage());
                    return Result.failure();
                }
            }
        }

        // Settings, purges and the sub-version change only when applyChanges reports that a
        // non-empty batch went through. Otherwise the run still counts as a success and only the
        // sync time is saved.
        if (applyChanges(categories, entries, points, drawers, configs, markers)) {
            // The new sub-version is the largest sv among all parsed rows of every kind, configs
            // included. Example: stored 40 and rows with sv 41, 43 and 42 give 43. A feed whose
            // highest sv is 38 gives 38, which the check before saving raises back to 40.
            int newSubVersion = 0;
            for (Category category : categories) {
                int tmp = category.getSv();
                if (tmp > newSubVersion) newSubVersion = tmp;
            }
            for (Entry entry : entries) {
                int tmp = entry.getSv();
                if (tmp > newSubVersion) newSubVersion = tmp;
            }
            for (Point2 point : points) {
                int tmp = point.getSv();
                if (tmp > newSubVersion) newSubVersion = tmp;
            }
            for (Drawer drawer : drawers) {
                int tmp = drawer.getSv();
                if (tmp > newSubVersion) newSubVersion = tmp;
            }
            for (Marker marker : markers) {
                int tmp = marker.getSv();
                if (tmp > newSubVersion) newSubVersion = tmp;
            }
            // Each config pair is mirrored into preferencesConfig so the purge check below
            // compares image names with the new settings. apply writes to disk in the background
            // but updates the in-memory values at once, so isConfigChanged already sees them.
            SharedPreferences.Editor editor = context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).edit();
            boolean editorUpdated = false;
            for (ConfigEntry conf : configs) {
                int tmp = conf.getSv();
                if (tmp > newSubVersion) newSubVersion = tmp;
                editor.putString(conf.getKey(), conf.getValue());
                editorUpdated = true;
            }
            if (editorUpdated)
                editor.apply();

            // An image on the purge list is deleted only if, after the batch, no entry names it in
            // any of its four image columns, no drawer names it in either image column, and none
            // of the four image settings holds it. Example: entry 7 changes image1 from a.jpg to
            // b.jpg while entry 9 still uses a.jpg; the entries query counts 1 and a.jpg is kept.
            String[] projection = { "image1", "image2", "image3", "image4" };
            String[] projection2 = { "image1", "image2" };
            String selection = "image1=? OR image2=? OR image3=? OR image4=?";
            String selection2 = "image1=? OR image2=?";
            int counter;
            Cursor cursor;
            for (String image : purgeImageList) {
                String[] selectionArgs = { image, image, image, image };
                // Only the row count matters here; the projected columns are never read.
                cursor = context.getContentResolver().query(EntriesColumns.contentUri, projection, selection, selectionArgs, null);
                // A null cursor from either query leaves the image on disk, so a failed lookup
                // keeps the file.
                if (cursor != null) {
                    counter = cursor.getCount();
                    cursor.close();
                    if (counter != 0) continue;
                    String[] selectionArgs2 = { image, image };
                    cursor = context.getContentResolver().query(DrawersColumns.contentUri, projection2, selection2, selectionArgs2, null);
                    if (cursor != null) {
                        counter = cursor.getCount();
                        cursor.close();
                        if (counter != 0) continue;
                        // isConfigChanged is true when the setting differs from the name, so the
                        // file is deleted only if all four settings differ; one match keeps it.
                        if (isConfigChanged(image, "mainScreenImage") && isConfigChanged(image, "splashScreenImage")
                                && isConfigChanged(image, "radioStreamingImage1") && isConfigChanged(image, "radioStreamingImage2"))
                            deleteCachedFile(image);
                    }
                }
            }

            // Keeps the stored sub-version from going down when the feed carried only rows with
            // lower sv values.
            if (newSubVersion <= subVersion) newSubVersion = subVersion;
            AppPrefs.setRunningDbSubVersion(context, newSubVersion);
            String msg = "DB changed. newSubVersion=" + newSubVersion;
        }

        // Reached on every path that did not already return retry or failure, including runs where
        // nothing changed.
        SyncScheduler.saveSyncTime(context);
        return Result.success();
    }

    /**
     * Reads the stored entry's four image columns by id and pairs each with the incoming value in
     * the same slot. If no row exists yet, every old name stays null, so collectImage only
     * considers downloads. Slots are compared one to one. Example: an image that moves from image1
     * to image2 is queued for purge from slot one, but the purge check after the batch finds it in
     * image2 and keeps the file.
     */
    private void collectEntryImages(Entry entry, List<String> newImgList, List<String> purgeImgList) {
        String entryId = entry.getId();
        String[] projection = { "image1", "image2", "image3", "image4" };
        String selection = "_id=?";
        String[] selectionArgs = { entryId };
        Cursor cursor = context.getContentResolver().query(EntriesColumns.contentUri, projection, selection, selectionArgs, null);
        String image1 = null;
        String image2 = null;
        String image3 = null;
        String image4 = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                image1 = cursor.getString(0);
                image2 = cursor.getString(1);
                image3 = cursor.getString(2);
                image4 = cursor.getString(3);
            }
            cursor.close();
        }
        collectImage(image1, entry.getImage1(), entry.getDel(), newImgList, purgeImgList);
        collectImage(image2, entry.getImage2(), entry.getDel(), newImgList, purgeImgList);
        collectImage(image3, entry.getImage3(), entry.getDel(), newImgList, purgeImgList);
        collectImage(image4, entry.getImage4(), entry.getDel(), newImgList, purgeImgList);
    }

    /**
     * Same slot-by-slot pairing as collectEntryImages, over the two drawer image columns.
     */
    private void collectDrawerImages(Drawer drawer, List<String> newImgList, List<String> purgeImgList) {
        String drawerId = drawer.getId();
        String[] projection = { "image1", "image2" };
        String selection = "_id=?";
        String[] selectionArgs = { drawerId };
        Cursor cursor = context.getContentResolver().query(DrawersColumns.contentUri, projection, selection, selectionArgs, null);
        String image1 = null;
        String image2 = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                image1 = cursor.getString(0);
                image2 = cursor.getString(1);
            }
            cursor.close();
        }
        collectImage(image1, drawer.getImage1(), drawer.getDel(), newImgList, purgeImgList);
        collectImage(image2, drawer.getImage2(), drawer.getDel(), newImgList, purgeImgList);
    }

    private void collectPointImages(Point2 point, List<String> newImgList, List<String> purgeImgList) {}

    /**
     * Only the four settings that hold image names take part; any other key is skipped. The old
     * name comes from the stored configs row with the same id. The flag is passed as "n" because
     * config rows are never deleted, so a new image name is always eligible for download. The key
     * must be present, since equals is called on it.
     */
    private void collectConfigImage(ConfigEntry conf, List<String> newImgList, List<String> purgeImgList) {
        String configId = conf.getId();
        if (conf.getKey().equals("mainScreenImage") || conf.getKey().equals("splashScreenImage")
                || conf.getKey().equals("radioStreamingImage1") || conf.getKey().equals("radioStreamingImage2")) {
            String[] projection = { "value" };
            String selection = "_id=?";
            String[] selectionArgs = { configId };
            Cursor cursor = context.getContentResolver().query(technology.grandma.rabbit.provider.DataContract.ConfigsColumns.contentUri, projection, selection, selectionArgs, null);
            String image = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    image = cursor.getString(0);
                    String msg = "config " + conf.getKey() + " old=" + image + " replaced by new=" + conf.getValue();
                }
                cursor.close();
            }
            collectImage(image, conf.getValue(), "n", newImgList, purgeImgList);
        }
    }

    /**
     * Decides for one image slot whether the old file may need purging and the new one
     * downloading. The old name is queued for purge when the row is being deleted or the slot now
     * names another image. Example: old "a.jpg", new "b.jpg", del "n" queues a.jpg for purge and,
     * if b.jpg is on neither storage, b.jpg for download; old "a.jpg", new "a.jpg", del "y" only
     * queues a purge.
     */
    private void collectImage(String oldImage, String newImage, String delFlag, List<String> newImgList, List<String> purgeImgList) {
        if (isValidImageName(oldImage)) {
            // Setting a slot to "-" or an empty string counts as a different name, so the old
            // image is queued for purge.
            if (delFlag.equalsIgnoreCase("y") || !newImage.equals(oldImage)) {
                if (!purgeImgList.contains(oldImage))
                    purgeImgList.add(oldImage);
            }
        }
        // A del value other than y or n downloads nothing and queues a purge only when the name
        // changed.
        if (isValidImageName(newImage) && delFlag.equalsIgnoreCase("n")) {
            // The unchanged-name test skips slots that already use this image, and the contains
            // test keeps one download per name even when several rows name it.
            if (!newImage.equals(oldImage) && !imageExists(newImage) && !newImgList.contains(newImage))
                newImgList.add(newImage);
        }
    }

    /**
     * Null, "-" and the empty string all mean the slot holds no image.
     */
    private boolean isValidImageName(String name) {
        return ((name != null) && !name.equals("-") && !name.equals(""));
    }

    /**
     * Returns true as soon as either open succeeds, checking bundled assets under images/ before
     * private storage. The streams only test that the file exists and are closed without being
     * read.
     */
    private boolean imageExists(String fName) {
		/* there are two possible storage locations for images used in a rabbit app (some are delivered in
		 * the run folder with the app, and some are downloaded and saved in the local storage area of the app
		 * space; we need to account for both instances when testing for image existence */
        boolean retVal = true;
        InputStream is = null;
        FileInputStream fis = null;

        try {
            is = context.getAssets().open("images/" + fName);
        } catch (IOException e1) { // failure means no asset file exists
            try {
                fis = context.openFileInput(fName);  // find local download file, if it exists
            } catch (IOException e2) {
                retVal = false; // image not found
            }
        }

        if (fis != null) {
            try {fis.close();} catch (IOException ioe) {}
        }
        if (is != null) {
            try {is.close();} catch (IOException ioe) {}
        }

        return retVal;
    }

    /**
     * Parses the feed InputStream into the given lists
     * @param in Feed InputStream to parse
     * @throws IOException On input stream or JSON error
     */
    private void parseFeed(InputStream in, List<Category> categories, List<Entry> entries, List<Point2> points, List<Drawer> drawers, List<ConfigEntry> configs, List<Marker> markers) throws IOException {
        // The feed is one JSON object whose members are arrays of rows. Each member name picks the
        // target list and class, and Gson reads one array element at a time from the shared
        // reader, so the whole feed is never held as a tree.
        JsonReader reader = null;
        try {
            Gson gson = new Gson();
            // The body is decoded as UTF-8 whatever charset the response declares.
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Two-step dispatch: the first switch maps a known name to an index and leaves -1
                // for any other. The default branch of the second switch turns -1 into an
                // IOException, so an unexpected section makes the whole run retry. Known sections
                // may come in any order, and one that appears twice adds to the same list.
                int sectionIndex1 = -1;
                switch (name) {
                    case "categories":
                        sectionIndex1 = 0;
                        break;
                    case "entries":
                        sectionIndex1 = 1;
                        break;
                    case "points":
                        sectionIndex1 = 2;
                        break;
                    case "drawers":
                        sectionIndex1 = 3;
                        break;
                    case "configs":
                        sectionIndex1 = 4;
                        break;
                    case "markers":
                        sectionIndex1 = 5;
                        break;
                }
                switch (sectionIndex1) {
                    case 0: // categories
                        reader.beginArray();
                        while (reader.hasNext())
                            categories.add(gson.fromJson(reader, Category.class));
                        reader.endArray();
                        break;
                    case 1: // entries
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Entry entry = gson.fromJson(reader, Entry.class);
                            entries.add(entry);
                        }
                        reader.endArray();
                        break;
                    case 2: // points
                        reader.beginArray();
                        while (reader.hasNext())
                            points.add(gson.fromJson(reader, Point2.class));
                        reader.endArray();
                        break;
                    case 3: // drawers
                        reader.beginArray();
                        while (reader.hasNext())
                            drawers.add(gson.fromJson(reader, Drawer.class));
                        reader.endArray();
                        break;
                    case 4: // configs
                        reader.beginArray();
                        while (reader.hasNext())
                            configs.add(gson.fromJson(reader, ConfigEntry.class));
                        reader.endArray();
                        break;
                    case 5: // markers
                        reader.beginArray();
                        while (reader.hasNext())
                            markers.add(gson.fromJson(reader, Marker.class));
                        reader.endArray();
                        break;
                    default:
                        String msg = "json parse error: " + name;
                        throw new IOException("json parse error: " + name);
                }
            }
        } catch (JsonSyntaxException jse) {
            // JsonSyntaxException is unchecked; wrapping it as an IOException makes doWork treat a
            // malformed row like a network error and retry.
            throw new IOException("JsonSyntaxException: " + jse.getMessage());
        } finally {
            // Closing the JsonReader also closes the InputStreamReader and the stream beneath it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e("SyncWorker", "reader.close error, " + ioe.getMessage());
                }
            }
        }
    }

    /**
     * Opens an HTTPS GET and returns the response body. The cast requires an https URL. A connect
     * longer than 30 seconds or a read that waits longer than 10 seconds throws
     * SocketTimeoutException. An HTTP error status makes getInputStream throw. Both are
     * IOExceptions, which doWork turns into a retry.
     */
    private InputStream openStream(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(30000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
        return connection.getInputStream();
    }

    /**
     * Turns every parsed row into one provider operation, runs them all in a single applyBatch,
     * then rebuilds caches and notifies observers. For the first five row kinds it first queries
     * by id. del "y" gives a delete only when the row exists; otherwise it gives an insert when
     * the row is absent and an update when it is present. A null cursor produces no operation.
     * Returns true only if at least one operation was queued and the batch did not throw.
     */
    private boolean applyChanges(List<Category> categories, List<Entry> entries, List<Point2> points, List<Drawer> drawers, List<ConfigEntry> configs, List<Marker> markers) {

        // Operations are queued by kind in this order: categories, entries, points, markers,
        // drawers, configs.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        for (Category category : categories) {
            String id = category.getId();
            Uri uri = CategoriesColumns.contentUri;
            Uri rowUri = uri.buildUpon().appendPath(id).build();
            String selection = "_id=?";
            String[] selectionArgs = { id };
            Cursor cursor = resolver.query(uri, categoryProjection, selection, selectionArgs, null);
            if (cursor != null) {
                // A deletion for an id that is not stored adds nothing, so a deletion repeated in
                // a later feed has no effect.
                if (category.getDel().equalsIgnoreCase("y")) {
                    if (cursor.getCount() != 0)
                        operationList.add(ContentProviderOperation.newDelete(rowUri).build());
                } else if (cursor.getCount() == 0) {
                    // The insert carries the feed's _id, so a later feed can find and update or
                    // delete this row by the same id.
                    operationList.add(
                        ContentProviderOperation.newInsert(uri.buildUpon().build())
                            .withValue("_id", category.id)
                            .withValue("title", category.title)
                            .withValue("type", category.type)
                            .withValue("sv", category.sv)
                            .withValue("del", category.del)
                            .withValue("prio", category.prio)
                            .withValue("description", category.description)
                            .withValue("image", category.image)
                            .withValue("mapMarkerName", category.mapMarkerName)
                            .build());
                } else {
                    // Updates target the row URI with the id appended and rewrite every column,
                    // _id included with its same value. Fields missing from the feed are written
                    // as null or 0.
                    operationList.add(ContentProviderOperation.newUpdate(rowUri)
                        .withValue("_id", category.id)
                        .withValue("title", category.title)
                        .withValue("type", category.type)
                        .withValue("sv", category.sv)
                        .withValue("del", category.del)
                        .withValue("prio", category.prio)
                        .withValue("description", category.description)
                        .withValue("image", category.image)
                        .withValue("mapMarkerName", category.mapMarkerName)
                        .build());
                }
                cursor.close();
            }
        }

        for (Entry entry : entries) {
            String id = entry.getId();
            Uri uri = EntriesColumns.contentUri;
            Uri rowUri = uri.buildUpon().appendPath(id).build();
            String selection = "_id=?";
            String[] selectionArgs = { id };
            Cursor cursor = resolver.query(uri, entryProjection, selection, selectionArgs, null);
            if (cursor != null) {
                if (entry.getDel().equalsIgnoreCase("y")) {
                    if (cursor.getCount() != 0) {
                        operationList.add(ContentProviderOperation.newDelete(rowUri).build());
                        // The bookmark is removed here, when the delete is queued and before
                        // applyBatch runs, and only for entries stored locally.
                        BookmarkStore.getInstance(context).removeBookmark(context, id);
                    }
                } else {
                    if (cursor.getCount() == 0) {
                        operationList.add(
                            ContentProviderOperation.newInsert(uri.buildUpon().build())
                                .withValue("_id", entry.id)
                                .withValue("cidA", entry.cidA)
                                .withValue("cidB", entry.cidB)
                                .withValue("cidC", entry.cidC)
                                .withValue("tag", entry.tag)
                                .withValue("title", entry.title)
                                .withValue("summary", entry.summary)
                                .withValue("detail1", entry.detail1)
                                .withValue("detail2", entry.detail2)
                                .withValue("detail3", entry.detail3)
                                .withValue("web", entry.web)
                                .withValue("sv", entry.sv)
                                .withValue("del", entry.del)
                                .withValue("image1", entry.image1)
                                .withValue("image1Xrefid", entry.image1Xrefid)
                                .withValue("image2", entry.image2)
                                .withValue("image2Xrefid", entry.image2Xrefid)
                                .withValue("image3", entry.image3)
                                .withValue("image3Xrefid", entry.image3Xrefid)
                                .withValue("image4", entry.image4)
                                .withValue("image4Xrefid", entry.image4Xrefid)
                                .withValue("lat", entry.lat)
                                .withValue("long", entry.lng)
                                .withValue("rating", entry.rating)
                                .withValue("danger", entry.danger)
                                .withValue("easiest", entry.easiest)
                                .withValue("easy", entry.easy)
                                .withValue("intermediate", entry.intermediate)
                                .withValue("advanced", entry.advanced)
                                .withValue("extreme", entry.extreme)
                                .withValue("trailtype", entry.trailType)
                                .withValue("distance", entry.distance)
                                .withValue("time", entry.time)
                                .withValue("hours", entry.hours)
                                .withValue("phone", entry.phone)
                                .withValue("email", entry.email)
                                .withValue("linktext1", entry.linkText1)
                                .withValue("link1", entry.link1)
                                .withValue("linktext2", entry.linkText2)
                                .withValue("link2", entry.link2)
                                .withValue("linktext3", entry.linkText3)
                                .withValue("link3", entry.link3)
                                .withValue("linktext4", entry.linkText4)
                                .withValue("link4", entry.link4)
                                .withValue("prio", entry.prio)
                                .withValue("data", entry.data)
                                .withValue("webUrl", entry.webUrl)
                                .build());
                    } else {
                        operationList.add(ContentProviderOperation.newUpdate(rowUri)
                            .withValue("_id", entry.id)
                            .withValue("cidA", entry.cidA)
                            .withValue("cidB", entry.cidB)
                            .withValue("cidC", entry.cidC)
                            .withValue("tag", entry.tag)
                            .withValue("title", entry.title)
                            .withValue("summary", entry.summary)
                            .withValue("detail1", entry.detail1)
                            .withValue("detail2", entry.detail2)
                            .withValue("detail3", entry.detail3)
                            .withValue("web", entry.web)
                            .withValue("sv", entry.sv)
                            .withValue("del", entry.del)
                            .withValue("image1", entry.image1)
                            .withValue("image1Xrefid", entry.image1Xrefid)
                            .withValue("image2", entry.image2)
                            .withValue("image2Xrefid", entry.image2Xrefid)
                            .withValue("image3", entry.image3)
                            .withValue("image3Xrefid", entry.image3Xrefid)
                            .withValue("image4", entry.image4)
                            .withValue("image4Xrefid", entry.image4Xrefid)
                            .withValue("lat", entry.lat)
                            .withValue("long", entry.lng)
                            .withValue("rating", entry.rating)
                            .withValue("danger", entry.danger)
                            .withValue("easiest", entry.easiest)
                            .withValue("easy", entry.easy)
                            .withValue("intermediate", entry.intermediate)
                            .withValue("advanced", entry.advanced)
                            .withValue("extreme", entry.extreme)
                            .withValue("trailtype", entry.trailType)
                            .withValue("distance", entry.distance)
                            .withValue("time", entry.time)
                            .withValue("hours", entry.hours)
                            .withValue("phone", entry.phone)
                            .withValue("email", entry.email)
                            .withValue("linktext1", entry.linkText1)
                            .withValue("link1", entry.link1)
                            .withValue("linktext2", entry.linkText2)
                            .withValue("link2", entry.link2)
                            .withValue("linktext3", entry.linkText3)
                            .withValue("link3", entry.link3)
                            .withValue("linktext4", entry.linkText4)
                            .withValue("link4", entry.link4)
                            .withValue("prio", entry.prio)
                            .withValue("data", entry.data)
                            .withValue("webUrl", entry.webUrl)
                            .build());
                    }
                }
                cursor.close();
            }
        }

        // Points follow the same delete, insert or update rule; the feed's lng goes into the long
        // column.
        for (Point2 point : points) {
            String id = point.getId();
            Uri uri = PointsColumns.contentUri;
            Uri rowUri = uri.buildUpon().appendPath(id).build();
            String selection = "_id=?";
            String[] selectionArgs = { id };
            Cursor cursor = resolver.query(uri, pointProjection, selection, selectionArgs, null);
            if (cursor != null) {
                if (point.getDel().equalsIgnoreCase("y")) {
                    if (cursor.getCount() != 0)
                        operationList.add(ContentProviderOperation.newDelete(rowUri).build());
                } else {
                    if (cursor.getCount() == 0) {
                        operationList.add(
                            ContentProviderOperation.newInsert(uri.buildUpon().build())
                                .withValue("_id", point.id)
                                .withValue("entry_id", point.entryId)
                                .withValue("mapMarkerName", point.mapMarkerName)
                                .withValue("markerSizeOffset", point.markerSizeOffset)
                                .withValue("tapShowAction", point.tapShowAction)
                                .withValue("entryActionEntryId", point.entryActionEntryId)
                                .withValue("audioActionFileName", point.audioActionFileName)
                                .withValue("text", point.text)
                                .withValue("lat", point.lat)
                                .withValue("long", point.lng)
                                .withValue("sv", point.sv)
                                .withValue("del", point.del)
                                .build());
                    } else {
                        operationList.add(ContentProviderOperation.newUpdate(rowUri)
                            .withValue("_id", point.id)
                            .withValue("entry_id", point.entryId)
                            .withValue("mapMarkerName", point.mapMarkerName)
                            .withValue("markerSizeOffset", point.markerSizeOffset)
                            .withValue("tapShowAction", point.tapShowAction)
                            .withValue("entryActionEntryId", point.entryActionEntryId)
                            .withValue("audioActionFileName", point.audioActionFileName)
                            .withValue("text", point.text)
                            .withValue("lat", point.lat)
                            .withValue("long", point.lng)
                            .withValue("sv", point.sv)
                            .withValue("del", point.del)
                            .build());
                    }
                }
                cursor.close();
            }
        }

        // Markers follow the same delete, insert or update rule.
        for (Marker marker : markers) {
            String id = marker.getId();
            Uri uri = MarkersColumns.contentUri;
            Uri rowUri = uri.buildUpon().appendPath(id).build();
            String selection = "_id=?";
            String[] selectionArgs = { id };
            Cursor cursor = resolver.query(uri, markerProjection, selection, selectionArgs, null);
            if (cursor != null) {
                if (marker.getDel().equalsIgnoreCase("y")) {
                    if (cursor.getCount() != 0)
                        operationList.add(ContentProviderOperation.newDelete(rowUri).build());
                } else {
                    if (cursor.getCount() == 0) {
                        operationList.add(
                            ContentProviderOperation.newInsert(uri.buildUpon().build())
                                .withValue("_id", marker.id)
                                .withValue("name", marker.name)
                                .withValue("data", marker.data)
                                .withValue("sv", marker.sv)
                                .withValue("del", marker.del)
                                .build());
                    } else {
                        operationList.add(ContentProviderOperation.newUpdate(rowUri)
                            .withValue("_id", marker.id)
                            .withValue("name", marker.name)
                            .withValue("data", marker.data)
                            .withValue("sv", marker.sv)
                            .withValue("del", marker.del)
                            .build());
                    }
                }
                cursor.close();
            }
        }

        // Drawers follow the same rule; the linkText fields go into lowercase linktext columns, as
        // for entries.
        for (Drawer drawer : drawers) {
            String id = drawer.getId();
            Uri uri = DrawersColumns.contentUri;
            Uri rowUri = uri.buildUpon().appendPath(id).build();
            String selection = "_id=?";
            String[] selectionArgs = { id };
            Cursor cursor = resolver.query(uri, drawerProjection, selection, selectionArgs, null);
            if (cursor != null) {
                if (drawer.getDel().equalsIgnoreCase("y")) {
                    if (cursor.getCount() != 0)
                        operationList.add(ContentProviderOperation.newDelete(rowUri).build());
                } else {
                    if (cursor.getCount() == 0) {
                        operationList.add(
                            ContentProviderOperation.newInsert(uri.buildUpon().build())
                                .withValue("_id", drawer.id)
                                .withValue("type", drawer.type)
                                .withValue("title", drawer.title)
                                .withValue("text1", drawer.text1)
                                .withValue("text2", drawer.text2)
                                .withValue("image1", drawer.image1)
                                .withValue("image2", drawer.image2)
                                .withValue("sv", drawer.sv)
                                .withValue("linktext1", drawer.linkText1)
                                .withValue("link1", drawer.link1)
                                .withValue("linktext2", drawer.linkText2)
                                .withValue("link2", drawer.link2)
                                .withValue("linktext3", drawer.linkText3)
                                .withValue("link3", drawer.link3)
                                .withValue("linktext4", drawer.linkText4)
                                .withValue("link4", drawer.link4)
                                .withValue("prio", drawer.prio)
                                .withValue("del", drawer.del)
                                .build());
                    } else {
                        operationList.add(ContentProviderOperation.newUpdate(rowUri)
                            .withValue("_id", drawer.id)
                            .withValue("type", drawer.type)
                            .withValue("title", drawer.title)
                            .withValue("text1", drawer.text1)
                            .withValue("text2", drawer.text2)
                            .withValue("image1", drawer.image1)
                            .withValue("image2", drawer.image2)
                            .withValue("sv", drawer.sv)
                            .withValue("linktext1", drawer.linkText1)
                            .withValue("link1", drawer.link1)
                            .withValue("linktext2", drawer.linkText2)
                            .withValue("link2", drawer.link2)
                            .withValue("linktext3", drawer.linkText3)
                            .withValue("link3", drawer.link3)
                            .withValue("linktext4", drawer.linkText4)
                            .withValue("link4", drawer.link4)
                            .withValue("prio", drawer.prio)
                            .withValue("del", drawer.del)
                            .build());
                    }
                }
                cursor.close();
            }
        }

        // Config rows are always queued as updates by id, with no existence query; they are never
        // inserted or deleted here, so an id the provider does not hold is not created.
        for (ConfigEntry conf : configs) {
            String id = conf.getId();
            Uri uri = ConfigsColumns.contentUri;
            Uri rowUri = uri.buildUpon().appendPath(id).build();
            operationList.add(ContentProviderOperation.newUpdate(rowUri)
                .withValue("_id", conf.id)
                .withValue("key", conf.key)
                .withValue("value", conf.value)
                .withValue("sv", conf.sv)
                .build());
        }

        // An empty list means no row produced an operation, for instance every deletion named an
        // id not stored. doWork then skips settings, purging and the sub-version.
        if (operationList.isEmpty())
            return false;

        try {
            // All queued operations run in this one call, addressed to the provider by this
            // authority string.
            resolver.applyBatch("technology.grandma.margriver", operationList);
            if (!markers.isEmpty()) {
                // Each cache is built only when its source table changed in this batch; the new
                // instances are not kept here.
                new MarkerNameCache(context);
            }
            if (!categories.isEmpty()) {
                new CatalogCache(context);
            }
            // Observers of the entries URI are notified at most once, even when entries,
            // categories and markers, which each trigger an entries notification, all changed.
            boolean entriesUpdated = false;
            if (!entries.isEmpty()) {
                // With no observer to skip and syncToNetwork false, this only tells registered
                // content observers to reload.
                resolver.notifyChange(EntriesColumns.contentUri, null, false);
                entriesUpdated = true;
            }
            if (!categories.isEmpty()) {
                resolver.notifyChange(technology.grandma.rabbit.provider.DataContract.CategoriesColumns.contentUri, null, false);
                if (!entriesUpdated) {
                    resolver.notifyChange(EntriesColumns.contentUri, null, false);
                    entriesUpdated = true;
                }
            }
            if (!points.isEmpty()) {
                resolver.notifyChange(PointsColumns.contentUri, null, false);
            }
            if (!drawers.isEmpty()) {
                resolver.notifyChange(DrawersColumns.contentUri, null, false);
            }
            if (!configs.isEmpty()) {
                resolver.notifyChange(ConfigsColumns.contentUri, null, false);
            }
            if (!markers.isEmpty()) {
                resolver.notifyChange(MarkersColumns.contentUri, null, false);
                if (!entriesUpdated) resolver.notifyChange(EntriesColumns.contentUri, null, false);
            }

            return true;
        } catch (RemoteException | OperationApplicationException e) {
            // A failed batch is logged and reported as no change, so doWork keeps the old
            // sub-version and purges nothing.
            Log.e("SyncWorker", "Error updating DB: " + e.getMessage());
        }

        return false;
    }

    /**
     * Reads the setting fresh from preferencesConfig. If the key is absent, the default never
     * equals a valid image name, so the name counts as changed.
     */
    private boolean isConfigChanged(String fileName, String configKey) {
        SharedPreferences preferences = context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
        return !fileName.equals(preferences.getString(configKey, ""));
    }

    /**
     * Removes the file from the app's private files directory only; assets bundled under images/
     * are never touched.
     */
    private void deleteCachedFile(String fileName) {
        context.deleteFile(fileName);
    }
}
