/*
 * Runs on IntentService's worker thread, handling one intent at a time, so the network read and
 * the file copy stay off the UI thread. Each intent ends in exactly one broadcast: RINGTONE_SET on
 * success, or the same intent switched to ERROR with the exception message.
 */
package com.caltavex.player;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The screens start it with the
 * AudioItem (never a live stream), the playlist's folder (an asset item is the asset
 * "folder/uri") and the RingtoneManager type (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM
 * 4). The track is copied to the external storage's Ringtones, Notifications or Alarms folder and
 * added to MediaStore.Audio as a sound of that type (from API 29 the media store makes the file
 * there; before, the file is written by path), then set as the default. RINGTONE_SET is then
 * broadcast, or ERROR with ERROR_MESSAGE if any step fails.
 */
public final class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item fails at item.getUri() with a NullPointerException, which is caught below
        // and reported as ERROR.
        AudioItem item = intent.getParcelableExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
        // Receivers must list CATEGORY_DEFAULT in their filter to match, because every category on
        // the intent has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any type other than alarm or notification, an unknown value included, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file takes the track's last path segment as its name; for example, a uri ending
            // in songs/a.mp3 gives a.mp3.
            String name = Uri.parse(item.getUri()).getLastPathSegment();
            // Opened first, so a track that cannot be read leaves nothing behind.
            InputStream in = open(item, folder);
            Uri uri;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
                // The MIME type is guessed from the name's extension; an unknown extension gives
                // null.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // For a known type, only its matching flag is true; any other type value leaves
                // all three flags false.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the folder and opens it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri skips the copy and is reported as an error below.
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // If the folder still cannot be made, the FileOutputStream below throws and
                    // the error broadcast is sent.
                    dir.mkdirs();
                    File dest = new File(dir, name);
                    // The file is written before the insert, so the DATA path points at a complete
                    // file.
                    copy(in, new FileOutputStream(dest));
                    values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath()), values);
                }
            } finally {
                // in is closed here whichever branch ran; copy closes only the output.
                in.close();
            }
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused WRITE_SETTINGS (SecurityException).
            broadcast.setAction("com.caltavex.roc16.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into the text null, so this extra is never null.
            broadcast.putExtra("com.caltavex.roc16.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(broadcast);
    }

    /**
     * An asset is read from the playlist's folder, an http or https URL over the network, and any
     * other URI as a file path ("/sdcard/a.mp3" or "file:///sdcard/a.mp3").
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Example: folder music and uri a.mp3 open the asset music/a.mp3.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.getUri());
        } else if (URLUtil.isNetworkUrl(item.getUri())) {
            return HttpUtils.openConnection(item.getUri(), "audio/*", null, 30000, 60000).getInputStream();
        }
        return new FileInputStream(Uri.parse(item.getUri()).getPath());
    }

    /**
     * Closes out, not in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks until read returns -1. A read can return fewer bytes than
            // the buffer holds, so only n bytes are written each time.
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is closed even when a read or a write throws.
            out.close();
        }
    }
}
