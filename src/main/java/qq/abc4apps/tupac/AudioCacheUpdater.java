/*
 * Handles one SET_DOWNLOADED request at a time on IntentService's worker thread. It picks the map
 * AudioCacheService has registered for the file, or else reads the file from disk. It then records
 * the downloaded file, marks the record cacheable and DOWNLOADED, and writes the whole map back. A
 * registered map is changed in place, so the player and other readers see the download before the
 * save finishes.
 */
package qq.abc4apps.tupac;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or else the file read from disk) and saves that file. Broadcasts SAVED,
 * CANCELLED (the file is gone, merged or deleted) or ERROR with the request's extras, KEY and
 * PATH among them. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "qq.abc4apps.tupac.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 0x7ac5a2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Other actions send no broadcast, but the notification raised in onStartCommand still has
        // to come down.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("qq.abc4apps.tupac.extra.KEY");
        final String path = intent.getStringExtra("qq.abc4apps.tupac.extra.PATH");
        String result;
        // All three extras are required. A missing or empty one gives ERROR without touching the
        // cache.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // readFile throws FileNotFoundException when the file is gone, which is
                    // reported as CANCELLED. A map read here is not registered, so only the file
                    // on disk changes.
                    map = AudioCacheMap.readFile(this, filename);
                }
                // Only the last name in PATH is kept. setFileName places it under getDirectory()
                // and deletes a previous file of another name.
                map.setFileName(key, new File(path).getName());
                map.setCacheable(key, true);
                // The status is set last, after the path and the cacheable flag. A status listener
                // reacting to DOWNLOADED therefore already finds isInCache true and the new path.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeFile(this, filename);
                result = "SAVED";
            } catch (FileNotFoundException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("qq.abc4apps.tupac.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets a receiver match the broadcast to its download by
        // KEY and PATH.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
