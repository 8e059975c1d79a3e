/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * the asset folder and the ringtone type from PREFIX-keyed extras. It then calls copy, register
 * and RingtoneManager in that order, each step needing the previous step's result. The first
 * failing step ends the request with an ERROR broadcast whose message names the track, and only a
 * full run sends RINGTONE_SET. A remote track can be copied only when AudioCacheService's player
 * cache holds its download.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

// Sets a track as ringtone, notification or alarm sound: copies it into the shared folder of that
// type, adds the copy to the media store and makes it the type's default. Reports RINGTONE_SET,
// or ERROR with a message.
public class SetRingtoneService extends IntentService {
    /**
     * PREFIX builds both the extra keys and the broadcast actions; for example, PREFIX + "ERROR"
     * is the failure action.
     */
    private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.SetRingtoneService.";
    private static final String EXTRA_ERROR_MESSAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without the type extra sets the ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        File file;
        try {
            file = copy(audioItem, folder, ringtoneType);
        } catch (IOException e) {
            e.printStackTrace();
            // The FileNotFoundException thrown for a remote track that is not downloaded is an
            // IOException too, so it also lands here as a copy failure.
            broadcast("ERROR", getString(R.string.unable_to_copy_sound, audioItem.title));
            return;
        }
        Uri uri = register(file, audioItem.title, ringtoneType);
        if (uri == null) {
            broadcast("ERROR", getString(R.string.unable_to_add_sound_to_media_store, audioItem.title));
            return;
        }
        // Reached only when the insert gave a uri; the new media-store entry becomes the type's
        // system default.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        broadcast("RINGTONE_SET", null);
    }

    // Copies the bundled asset, or the downloaded file of a remote track, into the shared folder
    // of the type, under the source's file name.
    private File copy(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        InputStream in;
        String name;
        if (audioItem.isAsset()) {
            String path = audioItem.assetPath(folder);
            in = getAssets().open(path);
            name = new File(path).getName();
        } else {
            AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.PLAYER_CACHE);
            if (cache == null || !cache.isCached(audioItem.uri)) {
                // Only a completed download counts, so a queued or partial one fails the copy.
                throw new FileNotFoundException("not downloaded: " + audioItem.uri);
            }
            File source = new File(cache.getFilePath(audioItem.uri));
            in = new FileInputStream(source);
            name = source.getName();
        }
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
            // If the folder cannot be made, opening the output file below throws instead.
            directory.mkdirs();
            // A file of the same name left by an earlier call is overwritten.
            File file = new File(directory, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // read gives -1 at the end and may fill less than the whole buffer, so each pass
                // writes only count bytes.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            // The outer finally closes the source even when the output file cannot be opened.
            in.close();
        }
    }

    /**
     * Any type other than notification or alarm goes to the ringtones folder.
     */
    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // Adds the file to the media store, flagged for its type only. Gives the new entry's uri, or
    // null when it was not added.
    private Uri register(File file, String title, int ringtoneType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one flag is true; any other type leaves all three
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void broadcast(String name, String errorMessage) {
        Intent broadcast = new Intent(PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // RINGTONE_SET passes null, so only ERROR broadcasts carry the message extra.
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
