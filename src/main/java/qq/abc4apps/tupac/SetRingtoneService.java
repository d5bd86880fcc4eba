/*
 * Turns one track into a system default sound on an IntentService worker thread, one request at a
 * time. onHandleIntent reads the track, its assets folder and the sound type from the intent,
 * copyTrack writes the audio to the type's public folder, and setDefaultSound registers that file
 * in the MediaStore and points the default at the new entry. Each request carrying an intent sends
 * exactly one result broadcast, and every failure path ends as ERROR.
 */
package qq.abc4apps.tupac;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied to the
 * matching public folder of external storage, added to the MediaStore and set with
 * RingtoneManager. The outcome is reported as a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Also names the worker thread, through super(TAG).
     */
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("qq.abc4apps.tupac.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("qq.abc4apps.tupac.SetRingtoneService.AUDIO_FOLDER");
        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        final int type = intent.getIntExtra("qq.abc4apps.tupac.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // ERROR by default, so a missing item, any caught exception or a refused MediaStore insert
        // all report ERROR.
        String action = "qq.abc4apps.tupac.SetRingtoneService.ERROR";
        if (item != null) {
            try {
                final File file = this.copyTrack(item, folder != null ? folder : "", type);
                if (this.setDefaultSound(file, item, type)) {
                    action = "qq.abc4apps.tupac.SetRingtoneService.RINGTONE_SET";
                }
            }
            catch (final IOException | RuntimeException e) {
                // A SecurityException here means the write-settings access was taken back.
                Log.w(TAG, "Unable to set sound type " + type + " from " + item.uri, e);
            }
        }
        final Intent result = new Intent(action);
        // The category is set on the result intent, so a local receiver that filters on
        // CATEGORY_DEFAULT matches it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The public folder that the system sound pickers list for the type.
     */
    private static String getDirectoryName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return Environment.DIRECTORY_RINGTONES;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }
            default: {
                // Any other number is rejected before anything is written.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * The name of the copy is the last part of the track's uri.
     */
    private static String getFileName(final AudioItem item) {
        // An asset uri such as songs/a.mp3 gives a.mp3; for any other uri the last path segment is
        // taken, so a path ending in /b.mp3 gives b.mp3.
        final String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        // With no usable segment the copy is named sound, which has no extension, so
        // setDefaultSound falls back to audio/mpeg.
        return (name != null && name.length() > 0) ? name : "sound";
    }

    /**
     * Copies the track into the type's public folder, replacing an earlier copy of the same name.
     * A failed copy leaves no file behind.
     */
    private File copyTrack(final AudioItem item, final String folder, final int type) throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // mkdirs runs only when the folder is missing, and a failure there ends the request before
        // any copy is made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // Two different tracks with the same last segment share a file and replace each other.
        final File file = new File(directory, getFileName(item));
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isAsset()) {
                in = this.getAssets().open(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            }
            else {
                // A downloaded track is copied from the cache; anything else is fetched once.
                final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // getCache may give null, and then the track is fetched as if it were not cached.
                if (cache != null && cache.isInCache(item.uri)) {
                    in = new FileInputStream(cache.getFilePath(item.uri));
                }
                else {
                    // Plain HTTP or HTTPS only; HttpsURLConnection is a subclass, so the cast
                    // holds for both.
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    in = connection.getInputStream();
                }
            }
            // FileOutputStream truncates an existing file of that name before writing.
            try (final OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        }
        catch (final IOException e) {
            // Deletes the partly written file so that no half copy remains in the public folder.
            file.delete();
            throw e;
        }
        finally {
            // Runs on success as well, so the input stream and the connection are always released.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Adds the copy to the MediaStore, flagged for the type, and makes that entry the default
     * sound. Returns false when the MediaStore takes no entry.
     */
    private boolean setDefaultSound(final File file, final AudioItem item, final int type) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        // The extension is lowercased before lookup, so Song.MP3 looks up mp3; a name without a
        // dot skips MimeTypeMap.
        String mimeType = (dot >= 0) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Falls back to the file name when the track has no title.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // There is no default branch because an unknown type already threw in copyTrack, before
        // this method is called.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                break;
            }
        }
        // Inserts a new row on every call, even for a file that was registered before.
        final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        // Needs the write-settings access; a SecurityException from here reaches the catch in
        // onHandleIntent and reports ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
