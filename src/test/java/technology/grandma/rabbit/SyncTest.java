/*
 * Runs SyncWorker.doWork directly against a local HTTPS SyncServer on port 443, serving the sample
 * sync-data.json with its sync-images folder, then reads the content provider, the app's files and
 * the preferencesConfig store to see what the sync applied. sync() builds minimal WorkerParameters
 * with an inline executor, so the worker runs on the test thread and returns its Result. The tests
 * cover a first sync, a repeat with nothing newer, failures that yield retry, and an image cut off
 * mid-download; the last test checks SyncScheduler's staleness rule through WorkManager's unique
 * work. tearDown stops any server and resets WorkManager.
 */
package technology.grandma.rabbit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.server.SyncServer;
import technology.grandma.rabbit.catalog.AppPrefs;
import technology.grandma.rabbit.provider.DataContract;

/** SyncWorker against the sync server stand-in (stubs/server) with its data file; SyncScheduler. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final Path DATA = Paths.get("stubs/server/sync-data.json");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until serve() runs, which tearDown checks.
     */
    private SyncServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        WorkManagerImpl.setDelegate(null);
    }

    /** Started in the test, after Robolectric has put Conscrypt first (see build.md). */
    private void serve(Path dataFile) throws Exception {
        // start returns the server itself; it is kept so tearDown and the lossy-image test can
        // reach it.
        server = new SyncServer(dataFile).start(443, Paths.get("target/test-tls/server.p12"));
    }

    private Result sync() {
        // Runnable::run is the task executor, so anything handed to it runs inline; the trailing
        // arguments are null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new SyncWorker(context, params).doWork();
    }

    private String value(Uri table, String id, String column) {
        // Gives the first matching row's value, or null when no row has that _id, which is how the
        // tests assert a row is absent.
        try (Cursor c = context.getContentResolver().query(table, new String[]{column}, "_id=?", new String[]{id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void syncAppliesNewerRowsAndImages() throws Exception {
        // Entry 5's second image as an earlier sync left it: a downloaded file.
        ContentValues old = new ContentValues();
        old.put("image2", "terrace_old.png");
        context.getContentResolver().update(Uri.withAppendedPath(DataContract.EntriesColumns.contentUri, "5"), old, null, null);
        // A single byte is enough: the test only checks that this file is gone once image2 is
        // replaced.
        try (OutputStream out = context.openFileOutput("terrace_old.png", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        serve(DATA);

        // From the data file: entry 7 is added, entry 5 updated, entry 6 gone and entry 8 skipped.
        assertEquals(Result.success(), sync());

        Uri entries = DataContract.EntriesColumns.contentUri;
        assertEquals("Jetty Walk", value(entries, "7", "title"));
        assertEquals("cafe_terrace.png", value(entries, "5", "image2"));
        assertEquals("Coffee, cakes and a sunny terrace", value(entries, "5", "summary"));
        assertNull(value(entries, "6", "title"));
        assertNull(value(entries, "8", "title")); // sv 1: not above the device's sub-version
        assertEquals("Cafes and bakeries", value(DataContract.CategoriesColumns.contentUri, "3", "title"));
        assertEquals("Jetty end", value(DataContract.PointsColumns.contentUri, "6", "text"));
        assertEquals("jetty", value(DataContract.MarkersColumns.contentUri, "6", "name"));
        // The new images are downloaded into the app's files directory and the replaced
        // terrace_old.png is deleted.
        List<String> files = Arrays.asList(context.fileList());
        assertTrue(files.containsAll(Arrays.asList("jetty.png", "cafe_terrace.png", "main_winter.png")));
        assertFalse(files.contains("terrace_old.png"));
        // Compared byte for byte with the file the server sent.
        try (InputStream in = context.openFileInput("jetty.png")) {
            assertArrayEquals(Files.readAllBytes(DATA.resolveSibling("sync-images/jetty.png")), in.readAllBytes());
        }
        SharedPreferences config = context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE);
        // Config row 3 is written both to the provider and to preferencesConfig as
        // mainScreenImage.
        assertEquals("main_winter.png", config.getString("mainScreenImage", null));
        assertEquals("main_winter.png", value(DataContract.ConfigsColumns.contentUri, "3", "value"));
        // The running sub-version rises from 1, as the retry test still sees it, to 3.
        assertEquals(3, AppPrefs.getRunningDbSubVersion(context));
    }

    @Test
    public void secondSyncWithNothingNewerChangesNothing() throws Exception {
        // The first sync applies everything; the files and preferences are then snapshotted for
        // comparison after the second.
        serve(DATA);
        assertEquals(Result.success(), sync());
        List<String> files = Arrays.asList(context.fileList());
        String config = context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).getAll().toString();
        int[] changes = {0};
        // notifyForDescendants is true, so a change notified on any table URI under this authority
        // is counted.
        context.getContentResolver().registerContentObserver(Uri.parse("content://technology.grandma.margriver"),
                true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });

        assertEquals(Result.success(), sync());

        // No notification, no changed file list and identical preferences together show the second
        // sync wrote nothing.
        assertEquals(0, changes[0]);
        assertEquals(files, Arrays.asList(context.fileList()));
        assertEquals(config, context.getSharedPreferences("preferencesConfig", Context.MODE_PRIVATE).getAll().toString());
        assertEquals(3, AppPrefs.getRunningDbSubVersion(context));
    }

    @Test
    public void malformedFeedOrUnreachableServerGivesRetry() throws Exception {
        // No server is started, so the connection fails and the worker returns retry rather than
        // failure.
        assertEquals(Result.retry(), sync()); // nothing listens

        Path data = tmp.newFile("sync-data.json").toPath();
        // The feed is otherwise well formed, with entry 7 at sv 2, but prio is the string "first".
        Files.write(data, ("{\"app\": \"sample\", \"pw\": \"YOUR_SYNC_PASSWORD\","
                + " \"entries\": [{\"_id\": 7, \"sv\": 2, \"title\": \"Jetty Walk\", \"prio\": \"first\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        serve(data);
        assertEquals(Result.retry(), sync()); // prio is no number

        // Entry 7 is not written and the sub-version stays at 1.
        assertNull(value(DataContract.EntriesColumns.contentUri, "7", "title"));
        assertEquals(1, AppPrefs.getRunningDbSubVersion(context));
    }

    @Test
    public void imageCutOffMidDownloadIsFetchedWholeOnTheRetry() throws Exception {
        serve(DATA);
        // Reflection reaches SyncServer's private HttpServer to swap in a failing image handler.
        Field https = SyncServer.class.getDeclaredField("server");
        https.setAccessible(true);
        HttpServer lossy = (HttpServer) https.get(server);
        lossy.removeContext("/ImageServlet");
        // Sends 10 bytes of a chunked body and then throws, so the client sees the body cut short.
        lossy.createContext("/ImageServlet", ex -> {
            ex.sendResponseHeaders(200, 0); // chunked
            ex.getResponseBody().write(new byte[10]);
            ex.getResponseBody().flush();
            throw new IOException("connection lost"); // the server drops the connection mid-body
        });
        // The retry must leave no partial file behind; after the restart every image is compared
        // in full with the server's copy.
        assertEquals(Result.retry(), sync());
        // Restarting restores the normal image handler.
        server.stop();
        serve(DATA);

        assertEquals(Result.success(), sync());
        for (String image : new String[]{"jetty.png", "cafe_terrace.png", "main_winter.png"}) {
            try (InputStream in = context.openFileInput(image)) {
                assertArrayEquals(Files.readAllBytes(DATA.resolveSibling("sync-images/" + image)), in.readAllBytes());
            }
        }
    }

    @Test
    public void syncIfStaleSchedulesOnlyAfterSixDays() throws Exception {
        // An executor that runs nothing: the scheduled worker must not reach for the network here.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(command -> { }).build());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One day in milliseconds, 86,400,000.
        long day = 24 * 60 * 60 * 1000L;

        // WorkManager's instance outlives a test: compare with the work queued before
        List<WorkInfo> before = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CLOUD_SYNC_WORK_NAME").get();
        // Five days since the last sync is under the six-day limit, so the unique work must be
        // unchanged.
        prefs.edit().putLong("lastSyncTime", System.currentTimeMillis() - 5 * day).commit();
        SyncScheduler.syncIfStale(context);
        assertEquals(before, WorkManager.getInstance(context).getWorkInfosForUniqueWork("CLOUD_SYNC_WORK_NAME").get());

        // Seven days is over the limit: afterwards exactly one work item exists under the name,
        // with an id not seen before and carrying the sync tag.
        prefs.edit().putLong("lastSyncTime", System.currentTimeMillis() - 7 * day).commit();
        SyncScheduler.syncIfStale(context);
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CLOUD_SYNC_WORK_NAME").get();
        assertEquals(1, work.size());
        assertTrue(before.stream().noneMatch(w -> w.getId().equals(work.get(0).getId())));
        assertTrue(work.get(0).getTags().contains("CLOUD_SYNC_WORK_REQUEST_TAG"));
    }
}
