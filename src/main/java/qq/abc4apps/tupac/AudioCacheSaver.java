/*
 * Requests are saved one at a time on IntentService's worker thread. Each looks up the map
 * AudioCacheService has registered for the filename, writes it with AudioCacheMap.writeFile, and
 * broadcasts the result locally. onStartCommand raises the foreground notification before the
 * request is queued, and the handler removes it once the broadcast is out. AudioCacheUpdater
 * builds its notification with makeNotification as well.
 */
package qq.abc4apps.tupac;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. Broadcasts
 * SAVED, CANCELLED (no map is registered any more, so nothing is left to save) or ERROR, with
 * FILENAME. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "qq.abc4apps.tupac.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x7ac5a1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification makeNotification(final Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls for queued requests from alerting
        // again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on every start, on the main thread, before the request is queued. A service
        // started with startForegroundService must call startForeground promptly, or the system
        // stops the app.
        startForeground(NOTIFICATION_ID, makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            // A null map means nothing is registered under that name, so no in-memory records are
            // newer than the file.
            final AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                result = "CANCELLED";
            } else {
                try {
                    map.writeFile(this, filename);
                    result = "SAVED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        final Intent broadcast = new Intent("qq.abc4apps.tupac.AudioCacheSaver.broadcast." + result);
        // Receivers must list CATEGORY_DEFAULT in their filters to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // stopForeground(true) also removes the notification. IntentService stops the service by
        // itself once its queue is empty.
        stopForeground(true);
    }
}
