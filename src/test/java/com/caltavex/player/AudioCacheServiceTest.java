/*
 * Exercises AudioCacheService end to end through start intents. The tests cover downloads from a
 * local RadioServer, saving and reloading the cache index, deleting one entry, a failed download
 * and cancelling a live stream. Each test queues intents with startService and then calls waitFor.
 * waitFor delivers them to one service instance per class, idles the main looper and polls a
 * condition, failing after twenty seconds. Results are read back from the broadcasts the app
 * recorded and from the AudioCacheService instance itself. The server runs once per class on a
 * free port, and the services are destroyed after each test.
 */
package com.caltavex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.os.Parcel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * The cache jobs, started by intent as the screens start them. The test does the system's part:
 * it runs each started service (one instance per class, the intent passed through a Parcel) and
 * the main looper, while FileDownloader and the loader and saver work on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The directory the server serves from, read again to compare the downloaded bytes.
     */
    private static final File FILES = new File("stubs/radio-server/files");
    /**
     * Set in startServer once the port is known. tone and chime are built on it.
     */
    private static String base;
    private static String tone;
    private static String chime;
    /**
     * Prefix of the broadcast actions, to which the tests append STATUS_CHANGE, DOWNLOADED and so
     * on.
     */
    private static final String SENT = "com.caltavex.roc16.AudioCache.broadcast.";
    private static final String FROM_URI = "com.caltavex.roc16.extra.FROM_URI";
    private static final String FILENAME = "com.caltavex.roc16.extra.FILENAME";
    private static RadioServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created by waitFor on the first intent for that
     * class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // Any free port: these tests name no shipped track URL, and other test runs hold 8000.
        int port;
        // A socket on port 0 gets a free port from the OS. It is closed at once so RadioServer can
        // bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new RadioServer(port, FILES);
        server.start();
        base = "http://localhost:" + port + "/";
        tone = base + "tone.wav";
        chime = base + "chime.wav";
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs after each test, so no service instance or its downloader carries over into the next
     * test.
     */
    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /** @return The start intent the screens send AudioCacheService */
    private Intent action(String action) {
        // An explicit component intent, where the action suffix picks the job, such as DOWNLOAD or
        // SAVE_CACHE.
        return new Intent("com.caltavex.roc16.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private AudioCacheService cache() {
        // Valid only after waitFor has delivered an intent to AudioCacheService. Before that, the
        // map has no entry for it.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Runs the started services and the main looper until done holds. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 20 ms up to a 20-second deadline, and the assertion at the bottom fails the
        // test once that passes.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Round-trips the intent through a Parcel, so the service reads only the extras
                // that survive marshalling.
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent delivered = Intent.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                // The unparcelled extras need a class loader that knows the app's classes before
                // any Parcelable extra is read.
                delivered.setExtrasClassLoader(getClass().getClassLoader());
                String name = delivered.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // Built only on the first intent for its class, so later intents reach the
                    // same instance. Services the cache service starts in turn, such as
                    // FileDownloader, are picked up here too.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                // Each delivery gets the next id, which lets the cancel test predict the id a
                // service stops itself with.
                services.get(name).withIntent(delivered).startCommand(0, ++startId);
            }
            // Checked before the looper runs, so what was posted before done held has run too.
            boolean held = done.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (held) {
                return;
            }
            // Reached only while done does not hold. Past the deadline, the test fails with "timed
            // out".
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** @return The first broadcast of the action whose extra has the value, or null */
    private Intent broadcast(String action, String extra, String value) {
        // Scans a copy of the recorded broadcasts and returns the earliest match, so any repeat is
        // ignored.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // Collects the STATUS extra of every status-change broadcast for the uri, in the order
            // sent, giving a trace such as QUEUED, DOWNLOADING, DOWNLOADED.
            if ((SENT + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra("com.caltavex.roc16.extra.FILE"))) {
                statuses.add(intent.getStringExtra("com.caltavex.roc16.extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadPutsBothFilesInTheCache() throws Exception {
        app.startService(action("DOWNLOAD").putExtra(FROM_URI, tone));
        app.startService(action("DOWNLOAD").putExtra(FROM_URI, chime));
        // The wait ends on chime's DOWNLOADED broadcast, and the loop below then requires tone's
        // full status trace as well.
        waitFor(() -> broadcast(SENT + "DOWNLOADED", FROM_URI, chime) != null);

        for (String uri : new String[] {tone, chime}) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertTrue(cache().isCached(uri));
            // Compares the cached copy byte for byte with the file the server sent, found by the
            // URL's last path segment.
            assertArrayEquals(Files.readAllBytes(new File(FILES, Uri.parse(uri).getLastPathSegment()).toPath()),
                    Files.readAllBytes(new File(cache().getFilePath(uri)).toPath()));
        }
    }

    @Test
    public void indexSurvivesSaveThenLoad() throws Exception {
        app.startService(action("START"));
        // START only brings the service up, giving the test an instance whose index it fills
        // directly.
        waitFor(() -> services.containsKey(AudioCacheService.class.getName()));
        cache().setItemPath(tone, "/cache/tone.wav");
        cache().setItemFlag(tone, true);
        // A non-default value and the PAUSED status make the reloaded entry distinguishable from a
        // fresh one.
        cache().setItemValueWithStatus(tone, 1500, CacheState.PAUSED);
        app.startService(action("SAVE_CACHE").putExtra(FILENAME, "Radio148091_cache.dat"));
        waitFor(() -> broadcast(SENT + "SAVED", FILENAME, "Radio148091_cache.dat") != null);
        // Destroying the instance drops its in-memory index, so the next start builds a fresh
        // service that can learn the entry only from the saved file.
        services.remove(AudioCacheService.class.getName()).destroy();

        app.startService(action("LOAD_CACHE").putExtra(FILENAME, "Radio148091_cache.dat"));
        waitFor(() -> broadcast(SENT + "LOADED", FILENAME, "Radio148091_cache.dat") != null);
        assertTrue(cache().isCached(tone));
        assertEquals("/cache/tone.wav", cache().getFilePath(tone));
        assertEquals(CacheState.PAUSED, cache().getStatus(tone));
        assertEquals(1500, cache().getItem(tone).value);
    }

    @Test
    public void deleteRemovesOneFileAndItsEntry() throws Exception {
        app.startService(action("START"));
        waitFor(() -> services.containsKey(AudioCacheService.class.getName()));
        // Creates the cache directory, then writes files straight into it as if they had been
        // downloaded.
        new File(cache().getCacheDirectory()).mkdirs();
        for (String uri : new String[] {tone, chime}) {
            // Three bytes are enough, since the test checks only that the file exists.
            Files.write(new File(cache().getTempPath(uri)).toPath(), new byte[] {1, 2, 3});
            cache().setItemPath(uri, cache().getTempPath(uri));
            cache().setItemFlag(uri, true);
        }
        app.startService(action("DELETE").putExtra(FROM_URI, tone));
        waitFor(() -> broadcast(SENT + "DELETED", FROM_URI, tone) != null);

        assertFalse(new File(cache().getTempPath(tone)).exists());
        assertFalse(cache().isCached(tone));
        // chime's file and entry must survive, showing that DELETE removed only the named uri.
        assertTrue(new File(cache().getFilePath(chime)).exists());
        assertTrue(cache().isCached(chime));
    }

    @Test
    public void downloadOfMissingUrlBroadcastsErrorNamingIt() throws Exception {
        // The server has no such file, so the download fails and the service is expected to
        // broadcast ERROR naming this URL.
        String missing = base + "missing.wav";
        app.startService(action("DOWNLOAD").putExtra(FROM_URI, missing));
        waitFor(() -> broadcast(SENT + "ERROR", "com.caltavex.roc16.extra.FILE", missing) != null);

        Intent error = broadcast(SENT + "ERROR", "com.caltavex.roc16.extra.FILE", missing);
        // Only the presence of a message is checked, not its wording.
        assertNotNull(error.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE"));
        assertEquals(CacheState.ERROR, cache().getStatus(missing));
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        // The live stream never ends, so its download is always in progress when cancelled.
        String stream = base;
        app.startService(action("DOWNLOAD").putExtra(FROM_URI, stream));
        // Waits until the service exists, the download is running and some bytes are on disk, so
        // the cancel meets a partial file.
        waitFor(() -> services.containsKey(AudioCacheService.class.getName())
                && cache().getStatus(stream) == CacheState.DOWNLOADING && new File(cache().getFilePath(stream)).length() > 0);
        // The path is taken before cancelling, so the file can be checked afterwards.
        File partial = new File(cache().getFilePath(stream));

        cache().cancelDownload(stream);
        // The next start to be delivered is the cancel, so its id will be the current startId plus
        // one.
        int cancelId = startId + 1;
        // FileDownloader's worker stops itself with the CANCEL's id once it has handled all before.
        waitFor(() -> shadowOf(services.get(FileDownloader.class.getName()).get()).getStopSelfId() == cancelId);
        // Checked only once the worker has stopped itself, so the removal of the partial file has
        // finished by then.
        assertFalse(partial.exists());
        assertEquals(CacheState.CANCELLED, cache().getStatus(stream));
    }
}
