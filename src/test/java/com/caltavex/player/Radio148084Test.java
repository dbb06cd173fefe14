/*
 * Tests the asset entry of the Radio148084 screen. The first test registers tags for the asset's
 * data source with Robolectric's retriever shadow, opens Track info on the "Test tone" row, and
 * checks that the dialog lists the title and the three tags. The second test blocks AsyncTask's
 * serial executor with a latch, so the screen turns while the tag read is still queued. It then
 * checks that the recreated dialog still shows the title. Each test makes its own AppHost, which
 * is closed after it, and the server is stopped once the class ends.
 */
package com.caltavex.player;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What only station 148084 has: an asset entry, whose Track info reads the tags of the audio file
 * in the app's assets (the host gives Robolectric's retriever the tags a real one would read).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio148084Test {
    /**
     * Assigned at the start of each test, since close() after each test calls host.close()
     * unconditionally.
     */
    private AppHost host;

    @After
    public void close() {
        host.close();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AppHost.stopServer();
    }

    @Test
    public void trackInfoOfTheAssetShowsTheTagsOfItsFile() throws Exception {
        host = new AppHost();
        // Each opening of the asset gives a new descriptor: the retriever knows the file by its place.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd("Radio148084/tone.wav");
        DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The descriptor only serves to build the key, and the tags are registered against the
        // DataSource built from it.
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Station 84");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Assets");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2023");
        // The tags are registered before launch, because the dialog's fetch reads them once Track
        // info is picked.
        host.launch(Radio148084.class);
        host.longPress(host.row("Test tone"), host.app.getString(R.string.audio_context_menu_track_info));
        List<String> info = AppHost.texts(host.dialog().getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(info.toString(), info.containsAll(List.of("Test tone", "Station 84", "Assets", "2023")));
    }

    @Test
    public void turningTheScreenWhileTheAssetsTagsAreReadShowsItsTrackInfo() throws Exception {
        host = new AppHost();
        host.launch(Radio148084.class);
        ListView list = host.list();
        // row() gives an adapter position, but ListView children are only the visible rows. For
        // example, position 5 with first visible position 3 is child 2.
        list.getChildAt(host.row("Test tone") - list.getFirstVisiblePosition()).performLongClick();
        host.settle();
        // The tags are read on AsyncTask's serial executor: held until the screen has turned, so the
        // new screen restores the fetch while its playlist still loads.
        CountDownLatch turned = new CountDownLatch(1);
        // This runnable takes the serial executor's single lane ahead of the tag task that pick()
        // queues, so that task cannot start until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                turned.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            host.pick(host.app.getString(R.string.audio_context_menu_track_info));
            // "+land" adds a landscape qualifier to the current configuration, which
            // configurationChange then applies to the running activity.
            RuntimeEnvironment.setQualifiers("+land");
            host.controller.configurationChange(host.app.getResources().getConfiguration()).visible();
        } finally {
            // In finally, so the shared serial executor is released even if the rotation throws;
            // otherwise its thread would stay blocked on await().
            turned.countDown();
        }
        host.settle();
        List<String> info = AppHost.texts(host.dialog().getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(info.toString(), info.contains("Test tone"));
    }
}
