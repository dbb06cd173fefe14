/*
 * Starts SetRingtoneService with the same extras the screens use, waits for the first broadcast
 * its worker thread sends, and returns that broadcast. An asset tone must become the default
 * alarm. Its MediaStore row must be flagged as an alarm and not a ringtone, sit under the alarms
 * directory, and hold the asset's exact bytes. An unreadable file must give the error broadcast
 * and leave the default alarm unset.
 */
package com.caltavex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * SetRingtoneService started as the screens start it; Robolectric's RingtoneManager (the system
 * settings) and content resolver (MediaStore) are the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** @return What SetRingtoneService broadcast once its worker thread handled the item */
    private Intent setSound(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", "Radio148084");
        intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        try {
            // The work runs on the service's own thread, so this polls in real time every 20 ms
            // rather than idling the looper, and fails with "timed out" after 20 s.
            for (long end = System.currentTimeMillis() + 20000; shadowOf(app).getBroadcastIntents().isEmpty(); Thread.sleep(20)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
            }
            // Runs whatever is queued on the main looper, so those effects are in place before the
            // caller checks settings and MediaStore.
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(app).getBroadcastIntents().get(0);
        } finally {
            // Destroying the service in finally ends it even when the wait times out.
            service.destroy();
        }
    }

    @Test
    public void assetBecomesTheDefaultAlarm() throws Exception {
        AudioItem tone = new AudioItem("tone.wav", "Tone", "", AudioSourceType.ASSET);
        Intent result = setSound(tone, RingtoneManager.TYPE_ALARM);
        // The error-message extra is used as the assertion message, so a failed run reports the
        // service's reason.
        assertEquals(result.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE"),
                "com.caltavex.roc16.SetRingtoneService.RINGTONE_SET", result.getAction());

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default alarm URI names the MediaStore row the service wrote, and the query reads
        // back that row's flags and relative path.
        Cursor row = app.getContentResolver().query(alarm, new String[] {MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals(0, row.getInt(1));
        assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_ALARMS));
        row.close();
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // The relative path resolves against the directory the tests run in, so the copy is
            // compared byte for byte with the asset source file.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Radio148084/tone.wav").toPath()), copy.readAllBytes());
        }
    }

    @Test
    public void unreadableFileBroadcastsError() throws Exception {
        AudioItem gone = new AudioItem("/nowhere/gone.wav", "Gone", "", AudioSourceType.FILE);
        assertEquals("com.caltavex.roc16.SetRingtoneService.ERROR", setSound(gone, RingtoneManager.TYPE_ALARM).getAction());
        // A null default proves that the error path sets no alarm.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
