/*
 * Handles each intent on the IntentService worker thread. It reads the audio item, folder and
 * ringtone type from the extras, refuses a missing item, a live stream or unmounted external
 * storage, and otherwise calls setSound. setSound copies the sound into the public directory for
 * that type, replaces any MediaStore row for that path, and makes the new row the default for the
 * type. Success is reported with a RINGTONE_SET local broadcast, and each refusal or caught
 * failure with an ERROR broadcast whose message names the kind of sound.
 */
package com.ixlerel.dev14638.app171839;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its sound into the
 * external storage folder for that kind of sound, adds it to the MediaStore and makes it the
 * default. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev14638.app171839.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE, and any value other than notification
        // or alarm is named and stored as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String soundName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        // The checks run in order; a missing item, a live stream with no file to copy, and
        // unmounted storage each stop before anything is written.
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        } else if (item.source.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, soundName));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, soundName));
        } else {
            try {
                setSound(item, folder, type);
                Intent done = new Intent(BROADCAST_RINGTONE_SET);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(this).sendBroadcast(done);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                broadcastError(getString(R.string.unable_to_set_sound, soundName));
            }
        }
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The copy is named after the last path segment of the item's uri, so tracks whose names
        // match overwrite the same file in this folder.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the extension: bell.mp3 gives audio/mp3. A name without a dot
        // gives lastIndexOf -1, so the whole name follows "audio/".
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + file.getName().substring(file.getName().lastIndexOf('.') + 1));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Deleting any row with the same DATA path first keeps a repeated set from adding a second
        // row for the file it overwrote.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        Uri sound = getContentResolver().insert(table, values);
        // A null insert leaves no uri to make the default, so it is raised as an I/O failure and
        // becomes the error broadcast.
        if (sound == null) {
            throw new IOException("The media store did not take " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset uris are relative to the folder extra, so "audio" and "bell.mp3" open
            // audio/bell.mp3; an empty or missing folder reads from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isStream()) {
            // Stream items are read from the network by URL; any other item is opened as a local
            // file path.
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private void broadcastError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
