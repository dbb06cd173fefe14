/*
 * Runs MetadataFetchTask, TagTask and AssetTagTask directly, with listeners that store the result
 * and set done. await() sleeps and idles the main looper until done. The stream cases use the
 * radio server, a port with nothing listening, and a JDK HttpServer that serves an HTML page.
 * Errors are recorded as "url code". The tag cases register tags with Robolectric's
 * ShadowMediaMetadataRetriever, keyed by URL or by an asset's DataSource.
 */
package com.caltavex.player;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radioserver.RadioServer;

/**
 * The track-info tasks run as the screens' onPrepareDialog(3) runs them, results on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private RadioServer server;
    private final List<String> errors = new ArrayList<>();
    private StreamMetadata metadata;
    private TrackInfo info;
    private boolean done;

    /**
     * onError only records the failure and never sets done. The failing cases still finish because
     * onLoaded then arrives with StreamMetadata.empty(), as the down-server test asserts.
     */
    private final LoadListener streamCallback = new LoadListener() {
        @Override
        public void onLoaded(StreamMetadata result) {
            metadata = result;
            done = true;
        }

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }
    };

    private final TrackInfoListener tagCallback = result -> {
        info = result;
        done = true;
    };

    @After
    public void stopServer() {
        // Only streamUrlGivesTheStatusTheServerCounted starts a server, so the field stays null in
        // the other tests.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void streamUrlGivesTheStatusTheServerCounted() throws Exception {
        server = StubRadio.start();
        server.setSongTitle("Artist, Song");
        server.setBitrate(96);
        server.setMaxListeners(16);
        // Reading one byte makes this stream a connected listener, and it stays open during the
        // fetch. That is why the server counts 1 current, 1 peak and 1 unique listener.
        try (InputStream listener = new URL("http://localhost:8000/").openStream()) {
            listener.read();
            new MetadataFetchTask(streamCallback).execute("http://localhost:8000/");
            await();
        }
        // The order is current, status, peak, max, unique, bitrate. Max 16 and bitrate 96 come
        // from the setters above.
        assertEquals(asList(1, 1, 1, 16, 1, 96), asList(metadata.getCurrentListeners(), metadata.getStatus(),
                metadata.getPeakListeners(), metadata.getMaxListeners(), metadata.getUniqueListeners(),
                metadata.getBitrate()));
        assertEquals("Artist, Song", metadata.getSongTitle());
        assertEquals(asList(), errors);
    }

    @Test
    public void serverDownGivesUnreachableThenEmptyMetadata() throws Exception {
        int port;
        // Binding port 0 takes a free port, and the try closes it again, so nothing listens there
        // and the fetch gets code -1.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://localhost:" + port + "/";
        new MetadataFetchTask(streamCallback).execute(url);
        await();
        assertEquals(asList(url + " -1"), errors);
        // assertSame requires the shared empty() instance itself, not just an equal object.
        assertSame(StreamMetadata.empty(), metadata);
    }

    @Test
    public void pageNotInSevenFieldFormGivesContentError() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Server offline</body></html>".getBytes(StandardCharsets.UTF_8);
            // Content length is the body's byte count. The body is an HTML line rather than the
            // seven-field page, so the code is -3.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String url = "http://localhost:" + page.getAddress().getPort() + "/";
        try {
            new MetadataFetchTask(streamCallback).execute(url);
            await();
        } finally {
            // stop(0) closes the page server without waiting for exchanges to finish.
            page.stop(0);
        }
        assertEquals(asList(url + " -3"), errors);
        assertSame(StreamMetadata.empty(), metadata);
    }

    @Test
    public void fileTagsComeThroughTagTask() throws Exception {
        String url = "http://localhost:8000/tone.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Stub Radio");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2024");
        new TagTask(tagCallback).execute(url);
        await();
        assertEquals(asList("Stub Radio", "Test Tones", "2024"), asList(info.getArtist(), info.getAlbum(), info.getYear()));
    }

    @Test
    public void assetTagsComeThroughAssetTagTask() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio148084/tone.wav");
        // The key is built from the same descriptor that is then handed to the task, so its offset
        // and length match the lookup.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Station 84");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Assets");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2023");
        new AssetTagTask(tagCallback).execute(fd);
        await();
        assertEquals(asList("Station 84", "Assets", "2023"), asList(info.getArtist(), info.getAlbum(), info.getYear()));
    }

    @Test
    public void fileWithoutTagsGivesEmptyFields() throws Exception {
        // No tags are registered for this path, so every field comes back as an empty string, not
        // null.
        new TagTask(tagCallback).execute("/sdcard/Music/untagged.wav");
        await();
        assertEquals(asList("", "", ""), asList(info.getArtist(), info.getAlbum(), info.getYear()));
    }

    /** Lets the task's background work finish and its result reach the UI thread. */
    private void await() throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 s. Each round idles the main looper so the task's
        // result is delivered there.
        for (int i = 0; i < 3000 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done);
    }
}
