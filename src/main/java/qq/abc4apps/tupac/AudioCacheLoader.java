/*
 * Each start intent is handled on IntentService's single worker thread, one at a time. The handler
 * reads the cache file named in the intent with AudioCacheMap.readFile, registers the resulting
 * map with AudioCacheService.putCache, and reports the outcome as a local broadcast whose action
 * ends in the result word. MERGE_AND_DELETE is not acted on here; it is echoed back so the
 * receiver can decide what to do with the loaded map.
 */
package qq.abc4apps.tupac;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "qq.abc4apps.tupac.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "qq.abc4apps.tupac.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent sends no broadcast, since there is no filename to report.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                // readFile runs before putCache, so only a successful read replaces the registered
                // map. On any exception the registered map stays as it was.
                AudioCacheService.putCache(filename, AudioCacheMap.readFile(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // For example, a successful read sends the action
        // qq.abc4apps.tupac.AudioCacheLoader.broadcast.LOADED, so a receiver registers for each
        // result's full action.
        final Intent broadcast = new Intent("qq.abc4apps.tupac.AudioCacheLoader.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT, because an IntentFilter matches only if
        // it contains every category the intent carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
