package qq.abc4apps.tupac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi on top of the map held in cache; the query and setter methods fall back
 * to no action, false, "" or CacheItem.empty() when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Built lazily by getNotificationBuilder and reused, so the progress updates in
     * FileDownloaderReceiver change the same builder that download() used for the foreground
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver field is null until onCreate registers it and is set back to null by onDestroy
     * after unregistering, so null doubles as "not registered".
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    /**
     * Filename of the save in flight, or "" when none; startSaver refuses to start a second save
     * under this name, and AudioCacheSaverReceiver ignores outcomes whose FILENAME differs from
     * it.
     */
    private String savingFile;
    /**
     * Filename of the load in flight, or "" when none; loadCache will not start the same name
     * twice, and the loader receiver reports cancel and error outcomes only for this name.
     */
    private String loadingFile;
    /**
     * When non-empty, the saver receiver loads this file after any save outcome, and loadCache
     * clears it when it starts a load of the same name.
     */
    private String queuedFile = "";

    /**
     * Name of the cache file the map in cache belongs to, or "" when none; downloads carry it as
     * AUDIO_CACHE_FILENAME, and the receivers compare it to decide whether a broadcast concerns
     * the current map.
     */
    String currentFile = "";
    /**
     * When set, it is told of every status change that statusListener relays, in addition to the
     * STATUS_CHANGE broadcast.
     */
    private StatusListener clientListener;


    /**
     * URIs with a download started by download() or reported by a DOWNLOADING broadcast; it is
     * null while empty and recreated by addPendingDownload, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() and not yet ended; end handlers decrement it, clamp it at
     * zero, and at zero save the map if changed and leave the foreground.
     */
    private int activeDownloads;

    /**
     * Times from System.currentTimeMillis() that isChanged compares; lastSaveTime is only advanced
     * by a confirmed SAVED, and then to the time that save started.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * When the save in flight started. Its SAVED makes this the last save time, so a change made
     * while it ran still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * Relays deletions reported by the map: success becomes a DELETED broadcast, failure an ERROR
     * broadcast whose ERROR_MESSAGE names the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onCacheDeleted(String uriFrom, String pathTo, boolean result) {
            if (result) {
                broadcastDeleted(uriFrom, pathTo);
            } else {
                broadcastErrorMessage(uriFrom, getString(R.string.unable_to_delete_file,   pathTo));
            }
        }
    };

    /**
     * Map of the current cache file; setCurrentFile, unloadCache and a merge load replace it, and
     * onDestroy sets it to null. This initial map gets statusListener only in onCreate, because
     * that field is declared below and is still unassigned when this initializer runs.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    // Broadcaster for communications
    LocalBroadcastManager broadcaster;

    // StatusListener implementation: relays status changes to the clients

    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uriFrom, CacheItem.CacheState status) {
            // Every status change stamps lastChangeTime, including ones the service makes itself,
            // so the next ONLY_IF_CHANGED save or saveIfChanged writes the map out.
            lastChangeTime = System.currentTimeMillis();// mark cache as changed
            // ======== Relay status to the service clients  ============
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant's name string under STATUS, together with the
            // URI under FILE.
            broadcastIntent.putExtra("qq.abc4apps.tupac.extra.STATUS", status.name());
            broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FILE", uriFrom);
            broadcaster.sendBroadcast(broadcastIntent);
            if (clientListener != null) {
                clientListener.onStatusChanged(uriFrom, status);
            }
        }
    };

    /**
     * Static registry from cache filename to map, created on first putCache and kept across
     * service instances; startSaver registers a map here before passing only its filename to the
     * saver.
     */
    private static Map<String, AudioCacheMap> sCaches = null;
    private static final String PREFS_ID = "AudioCacheService";
    /**
     * Preference keys are this prefix plus the filename, so marking "a.cache" stores true under
     * "notfound_a.cache".
     */
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Returns null for a null or empty name, before the first putCache, and for a name not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || sCaches == null) {
            return null;
        } else {
            return sCaches.get(filename);
        }
    }

    /**
     * A null map removes the entry instead of storing it, which also matters because
     * ConcurrentHashMap rejects null values; an empty name is ignored, so nothing is ever
     * registered under "".
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) { return; }
        if (sCaches == null) { sCaches = new ConcurrentHashMap<String, AudioCacheMap>(); }
        if (sCaches != null) {
            if (cacheMap != null) {
                sCaches.put(filename, cacheMap);
            } else {
                sCaches.remove(filename);
            }
        }
    }

    // -------------- marking filenames not-found on disk or server  -------------

    static boolean wasNotFound(Context context, String filename) {
        // Reads the flag markNotFound writes and returns false for an empty name or a name never
        // marked; the name must not be null, because its length is read first.
        boolean result = false;
        final int length = filename.length();
        if (length > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Stores true under the prefixed key with apply(), which writes to disk in the background but
     * updates the in-memory preferences at once, so a following wasNotFound in this process
     * already sees it; null or empty names are ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(PREFS_NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts a save of the current map under currentFile only when isChanged holds; with
     * currentFile "" startSaver drops the request.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Ignores empty names, a null map and a name already being saved. The map is registered in
     * sCaches before the intent goes out, since the intent carries only the filename, and
     * saveStartTime is stamped here so a confirmed SAVED can set lastSaveTime to the moment the
     * save began.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cacheMap);
        intent.putExtra("qq.abc4apps.tupac.extra.FILENAME", filename );
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * This is true when a status change or load happened after the start of the last save that
     * SAVED confirmed. Two zero timestamps read as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    // ========= Download service helper functions =================================================

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id "audio_cache" must match the channel onCreate creates on Android O and
        // later; alert-once keeps the repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Recreates the set after the end handlers dropped it to null; adding a URI already present
     * changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The broadcast helpers below all add CATEGORY_DEFAULT and go through the local broadcaster,
     * so only receivers in this process see them, and they need onCreate to have set broadcaster.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE, for failures where no detail is
     * known.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The second argument is sent as ERROR_MESSAGE; cacheListener and deleteCached pass a
     * formatted message there, not a path.
     */
    final void broadcastErrorMessage(String uriFrom, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.ERROR_MESSAGE", toPath);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FILE", uriFrom);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Also used by AudioCacheUpdaterReceiver, so clients get the same DOWNLOADED broadcast whether
     * the download landed in the current map or in another cache file.
     */
    final void broadcastDownloaded(String uriFrom, String toPath) {
        // =========== Relay download complete ============
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uriFrom);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uriFrom, String toPath) {
        // =========== Relay deletion complete ============
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uriFrom);
        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * When the registry already has a map for filename, that map takes this service's listeners,
     * absorbs the entries of the current map if allowMerge is set and the two differ, and becomes
     * current. Otherwise a fresh empty map is registered and becomes current while a load is
     * started; the loader's later LOADED for this name calls back here with allowMerge true and
     * then finds the registered map.
     */
    final void setCurrentFile(String filename, boolean allowMerge) {
        final AudioCacheMap foundCache = getCache(filename);
        if (foundCache == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            foundCache.cacheListener = cacheListener;
            foundCache.statusListener = statusListener;
            if (allowMerge && cache != null) {
                if (foundCache != cache) {
                    foundCache.merge(cache);
                }
            }
            cache = foundCache;
        }
        currentFile = filename;
    }

    /**
     * The file stops being current, and a new empty map takes the place of its map. That map stays
     * registered, so a saver started for it still finds it.
     */
    final void unloadCache(String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
            if (cache != null) {
                // Detaching the listener means later changes to the old map no longer stamp
                // lastChangeTime or reach clients.
                cache.statusListener = null;
            }
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            currentFile = "";
        }
    }

    final boolean isPendingDownload(String uri) {
        // False when the set is null, meaning nothing is pending, or when uri is null.
        boolean result = ((pendingDownloads != null)  && (uri != null) && pendingDownloads.contains(uri));
        return result;
    }

    // ==================== AudioCacheApi interface implementation ===============================

    @Override
    public final void setCacheable(final String uriFrom, final boolean value) {
        // Each delegation here does nothing or returns a neutral value when cache is null.
        if (cache != null) {
            cache.setCacheable(uriFrom, value);
        }
    }

    @Override
    public final void setStatus(final String uriFrom, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uriFrom, status);
        }
    }

    @Override
    public final void setProgress(final String uriFrom, final int progress) {
        if (cache != null) { cache.setProgress(uriFrom, progress); }
    }

    @Override
    public final CacheItem getCacheItem(String uriFrom) {
        if (cache != null) {
            return cache.getItem(uriFrom);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String uriFrom) {
        if (cache != null) {
            return cache.hasItem(uriFrom);
        }
        return false;
    }

    @Override
    public final boolean isInCache(final String uriFrom) {
        if (cache != null) {
            return cache.isInCache(uriFrom);
        }
        return false;
    }

    @Override
    public final String getFilePath(final String uriFrom) {
        if (cache != null) {
            return cache.getFilePath(uriFrom);
        }
        return "";
    }

    /**
     * Saves the current map under whatever name is given, whether or not anything changed;
     * startSaver's guards still apply.
     */
    final void saveCache(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * Started with startService rather than as a foreground service, unlike the saver; loadingFile
     * is set before the start so a repeated request for the same name is dropped until an outcome
     * clears it.
     */
    final void loadCache(final String filename) {
        // mark current operation as busy
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("qq.abc4apps.tupac.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) { queuedFile = ""; } // an expected item arrived; no longer queued
        }
    }

    @Override
    public final boolean downloadUri(final String uriFrom) {
        // Equivalent to download with no overwrite, no autoplay and no autoplay intent.
        return download(uriFrom, false, false, null);
    }

    @Override
    public final boolean download(final String uriFrom, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked before the null test, but a null URI is never pending, so it still reaches the
        // false return below. A download already in progress is reported as started, even when
        // overwrite is set.
        if (isPendingDownload(uriFrom)) { return true; } // We are already downloading this

        if (cache == null || uriFrom == null || uriFrom.length() <= 0) {
            return false;
        }
        // Without overwrite, an item the map lists as cached is answered from disk: if its file
        // exists the status becomes READY and ALREADY_IN_CACHE carries the path, with no download
        // and no foreground. If the file has gone missing, the code falls through and downloads it
        // again.
        if (!overwrite && cache.isInCache(uriFrom)) {
            String filePath = cache.getFilePath(uriFrom);
            final File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(uriFrom, CacheItem.CacheState.READY);
                // ======= add messages about cached content ======
                final Intent alreadyCachedIntent = new Intent();
                alreadyCachedIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyCachedIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uriFrom);
                alreadyCachedIntent.putExtra("qq.abc4apps.tupac.extra.TO_PATH", filePath);
                broadcaster.sendBroadcast(alreadyCachedIntent);
                return true; //success; (already done)
            }
        }

        // When ConnectivityChecker disallows network use, nothing changes: no status, no pending
        // entry, no counter change.
        if (!ConnectivityChecker.isAllowed()) {
            return false; // FAIL: no connection allowed
        }

        // ----------- set status to "queued", as we are starting download ----------
        cache.setStatus(uriFrom, CacheItem.CacheState.QUEUED);

        // use our stored key/files directory
        File devDir = new File(cache.getDirectory());
        // The result of mkdirs is not checked; it returns false also when the directory already
        // exists.
        devDir.mkdirs();

        // The file name is stored in the map before getFilePath is called, so the path sent to the
        // downloader is the one the map will later report for this URI.
        String fname = cache.makeFileName(uriFrom);
        cache.setFileName(uriFrom, fname);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uriFrom);

        // Use unique file path name
        String path = cache.getFilePath(uriFrom);
        // AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT are read back from the downloader's
        // broadcasts by FileDownloaderReceiver, which is how a finished download finds its cache
        // file and its autoplay target.
        downloadIntent.putExtra("qq.abc4apps.tupac.extra.TO_PATH", path);
        downloadIntent.putExtra("qq.abc4apps.tupac.extra.ACCEPT_HEADER", "audio/*");

        // Add autoplay directive
        downloadIntent.putExtra("qq.abc4apps.tupac.extra.AUTOPLAY", autoplay);
        // Add parent filename, to broadcast downloaded filename when done
        downloadIntent.putExtra("qq.abc4apps.tupac.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("qq.abc4apps.tupac.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            downloadIntent.putExtra("qq.abc4apps.tupac.extra.AUTOPLAY_INTENT", pendingIntent);
        }

        // The downloader is sent false here whatever overwrite was; overwrite only decides whether
        // the cached-file shortcut above is taken.
        downloadIntent.putExtra("qq.abc4apps.tupac.extra.OVERWRITE", false);

        // Exclude these MIME types
        ArrayList<String> blackList = new ArrayList<String>();
        blackList.add("text/html");
        downloadIntent.putStringArrayListExtra("qq.abc4apps.tupac.extra.UNACCEPTABLE_MIME_TYPES", blackList);

        // The counter goes up before the service enters the foreground, and each increment must be
        // matched by one decrement in a DOWNLOADED, CANCELLED or ERROR handler, or the service
        // stays in the foreground. Progress updates later replace this notification through the
        // same id.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);

        // Added only after the start, so it is absent whenever an earlier check returned.
        addPendingDownload(uriFrom);
        return true; // success: started download
    }

    @Override
    public final boolean deleteCached(final String uriFrom) {
        // Returns false for no map, an empty URI, disallowed connectivity or a URI the map does
        // not list as cached; otherwise true, including when the stored path is empty, in which
        // case nothing changes.
        if (cache == null || uriFrom == null || uriFrom.length() <= 0) {
            return false;
        }
        if (!ConnectivityChecker.isAllowed()) {
            return false; // FAIL: no connection allowed
        }

        if (cache.isInCache(uriFrom)) {
            final String path = cache.getFilePath(uriFrom);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // Runs when the background delete finishes: success clears the cacheable flag,
                    // sets READY and broadcasts DELETED with the path; failure broadcasts an ERROR
                    // with a formatted message and leaves the item as it was.
                    final FileDeleteTask.DeleteListener listener = new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleteFinished(boolean result) {
                            if (result) {
                                cache.setCacheable(uriFrom, false);
                                cache.setStatus(uriFrom, CacheItem.CacheState.READY);
                                broadcastDeleted(uriFrom, path);
                            } else {
                                broadcastErrorMessage(uriFrom, getString(R.string.unable_to_delete_file,   path));
                            }
                        }
                    };
                    final FileDeleteTask task = new FileDeleteTask(listener);
                    task.execute(path);
                    return true;
                } else {
                    // The file is already gone, so the map is corrected at once and no DELETED
                    // broadcast is sent.
                    cache.setCacheable(uriFrom, false);
                    cache.setStatus(uriFrom, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false; // fail attempt to delete non-found item
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, since every broadcast helper and each receiver registration below goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance makes the channel silent; the id "audio_cache" is the one
            // getNotificationBuilder uses, and channels exist only from Android O, so older
            // versions skip this.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // keep the current cache, if any
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Only a null map or the shared AudioCacheMap.EMPTY is replaced, so onCreate does not
            // attach this service's status listener to EMPTY, while a map from field
            // initialization is kept.
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered once per instance; registering the saver and
        // loader receivers also clears savingFile and loadingFile, so no stale name blocks the
        // first save or load.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter  = new IntentFilter("qq.abc4apps.tupac.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("qq.abc4apps.tupac.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("qq.abc4apps.tupac.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("qq.abc4apps.tupac.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.tupac.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter  = new IntentFilter("qq.abc4apps.tupac.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("qq.abc4apps.tupac.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.tupac.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter  = new IntentFilter("qq.abc4apps.tupac.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("qq.abc4apps.tupac.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("qq.abc4apps.tupac.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.tupac.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter  = new IntentFilter("qq.abc4apps.tupac.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("qq.abc4apps.tupac.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.tupac.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so that save's SAVED, CANCELLED or
        // ERROR is not handled by this instance; savingFile is cleared first so startSaver's
        // duplicate guard cannot skip it.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes out unsaved changes, provided currentFile is not empty, before the listeners are
        // cut and cache becomes null.
        saveIfChanged();

        // Cutting both listeners stops the map, which may stay in the static registry, from
        // calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null; // break link
            cache.cacheListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks, so callers must start this
        // service with an explicit action; every branch returns START_NOT_STICKY, so the system
        // does not recreate the service after killing it.
        final String action  = intent.getAction();
        if (action.equals("qq.abc4apps.tupac.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        else if (action.equals("qq.abc4apps.tupac.AudioCache.action.SAVE_CACHE")) {
            // Example: with no FILENAME extra and currentFile "a.cache", the save goes to
            // "a.cache"; with both empty, filename stays null or empty and startSaver drops it.
            String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Defaults to false, so a plain SAVE_CACHE saves unconditionally; with the flag set it
            // saves only if isChanged holds.
            final boolean onlyIfChanged = intent.getBooleanExtra("qq.abc4apps.tupac.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("qq.abc4apps.tupac.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFile as SAVE_CACHE; loadCache ignores a name that is still
            // empty or already loading.
            String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("qq.abc4apps.tupac.AudioCache.action.SET_ITEM")) {
            // no-op
        }
        else if (action.equals("qq.abc4apps.tupac.AudioCache.action.DOWNLOAD")) {
            String uriFrom = intent.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("qq.abc4apps.tupac.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("qq.abc4apps.tupac.extra.AUTOPLAY", false);
            // When present, it travels with the download and is sent once the download finishes
            // with AUTOPLAY set.
            PendingIntent pendingIntent = intent.getParcelableExtra("qq.abc4apps.tupac.extra.AUTOPLAY_INTENT");
            download(uriFrom, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("qq.abc4apps.tupac.AudioCache.action.DELETE")) {
            String uriFrom = intent.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI");
            // The result is ignored; a refused delete shows up only as the absence of a DELETED
            // broadcast.
            deleteCached(uriFrom);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true; // onRebind() will be called if clients bind again
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this instance is returned on each bind.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /// ============= BROADCAST RECEIVERS (for service to react on other service broadcasts) ===========================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from FileDownloader. Each
         * is acted on for the current map only when the broadcast's AUDIO_CACHE_FILENAME equals
         * currentFile or the current map already has the URI; the actions are tested in separate
         * if statements, but an intent carries one action, so one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no cache filename, so such downloads are handled
            // only for URIs the current map already holds.
            final boolean currentFilesOnly = ((filename != null) && (filename.equals(currentFile)));
            if ("qq.abc4apps.tupac.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriFrom = intent.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (currentFilesOnly || cache.hasItem(uriFrom)) {
                        String toPath = intent.getStringExtra("qq.abc4apps.tupac.extra.TO_PATH");
                        cache.setStatus(uriFrom, CacheItem.CacheState.DOWNLOADING);
                        // Added again here so the end handlers find the URI pending even if this
                        // instance did not start the download; the counter is not raised.
                        addPendingDownload(uriFrom);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uriFrom);
                        broadcastIntent.putExtra("qq.abc4apps.tupac.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("qq.abc4apps.tupac.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriFrom = intent.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (currentFilesOnly || cache.hasItem(uriFrom)) {
                        String toPath = intent.getStringExtra("qq.abc4apps.tupac.extra.TO_PATH");
                        // Cacheable and DOWNLOADED are set before autoplay and the client
                        // broadcast, so anything reacting to them sees the item as cached.
                        cache.setCacheable(uriFrom, true);
                        cache.setStatus(uriFrom, CacheItem.CacheState.DOWNLOADED);
                        // ========= Perform autoplay, if any =========

                        final boolean autoplay = intent.getBooleanExtra("qq.abc4apps.tupac.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("qq.abc4apps.tupac.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled autoplay intent is ignored; the download still
                                    // counts as done.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Read before the removal below, which would otherwise make it false.
                        final boolean pendingCurrent = isPendingDownload(uriFrom);
                        final boolean stopForeground = currentFilesOnly || pendingCurrent;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriFrom);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        // ======== Send 'Downloaded' to the clients -- even if client already unbound ===============
                        broadcastDownloaded(uriFrom, toPath);
                        // Example: two downloads raise the counter to 2; the first DOWNLOADED
                        // leaves 1 and the notification stays; the second leaves 0, the map is
                        // saved if changed and stopForeground(true) removes the notification.
                        if (stopForeground) {
                            activeDownloads --;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also recorded there by
                    // AudioCacheUpdater, whose outcome reaches AudioCacheUpdaterReceiver. When the
                    // block above already removed the URI from pendingDownloads, that receiver
                    // finds it not pending and does not decrement the counter a second time.
                    // Nothing is started when the cache filename, URI or path is missing.
                    if (!currentFilesOnly) {
                        // the download belongs to another cache file: let the updater record it there
                        final String toPath = intent.getStringExtra("qq.abc4apps.tupac.extra.TO_PATH");
                        final Context ctx = AudioCacheService.this;
                        if (filename != null && filename.length() > 0 && uriFrom != null && uriFrom.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updaterIntent = new Intent("qq.abc4apps.tupac.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // AudioCacheUpdaterReceiver reads AUTOPLAY and AUTOPLAY_INTENT
                                // from the updater's SAVED broadcast, so the original extras go
                                // along with the request.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("qq.abc4apps.tupac.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("qq.abc4apps.tupac.extra.KEY", uriFrom);
                            updaterIntent.putExtra("qq.abc4apps.tupac.extra.PATH", toPath);
                            ContextCompat.startForegroundService(ctx, updaterIntent);
                        }
                    }
                }
            }
            if ("qq.abc4apps.tupac.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriFrom = intent.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (currentFilesOnly || cache.hasItem(uriFrom)) {
                        // Both default to 0 when missing; setProgress(0, 0, false) then shows no
                        // progress bar.
                        long progress = intent.getLongExtra("qq.abc4apps.tupac.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("qq.abc4apps.tupac.extra.TOTAL_BYTES", 0);
                        String downloadPath = intent.getStringExtra("qq.abc4apps.tupac.extra.TO_PATH");
                        // =========== Display to progress to user in Android notification ===========
                        String name = "";

                        // Get name from filepath
                        if (downloadPath != null) {
                            String fileSeparator = "/";
                            // The name is the text after the last "/" or, failing that, the last
                            // "\": "dir/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3",
                            // and "b.mp3" stays as it is.
                            int i = downloadPath.lastIndexOf(fileSeparator);
                            if (i < 0) {
                                fileSeparator = "\\";
                                i = downloadPath.lastIndexOf(fileSeparator);
                            }
                            if (i >= 0) {
                                name = downloadPath.substring(i + 1);
                            }
                            else {
                                name = downloadPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Same id as the notification passed to startForeground, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("qq.abc4apps.tupac.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriFrom = intent.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (currentFilesOnly || cache.hasItem(uriFrom)) {
                        // Clients learn of the cancel only through the status change relayed by
                        // statusListener; no separate broadcast is sent.
                        cache.setStatus(uriFrom, CacheItem.CacheState.CANCELLED);
                        // Unlike DOWNLOADED, a current-file broadcast counts as pending here even
                        // when the URI is not in the set, so the counter drops anyway.
                        final boolean pendingCurrent = (currentFilesOnly || isPendingDownload(uriFrom));
                        if (pendingCurrent) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uriFrom);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }
                            activeDownloads --;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("qq.abc4apps.tupac.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriFrom = intent.getStringExtra("qq.abc4apps.tupac.extra.FROM_URI");
                if (uriFrom != null && uriFrom.length() > 0) {
                    if (currentFilesOnly || cache.hasItem(uriFrom)) {
                        cache.setStatus(uriFrom, CacheItem.CacheState.ERROR);
                        final String errorText = intent.getStringExtra("qq.abc4apps.tupac.extra.ERROR_MESSAGE");
                        if (errorText != null && errorText.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The message is put under FILE, not ERROR_MESSAGE, in the relayed
                            // ERROR; without a message the generic empty ERROR is sent.
                            broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FILE", errorText);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        final boolean pendingCurrent = (currentFilesOnly || isPendingDownload(uriFrom));
                        if (pendingCurrent) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uriFrom);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }
                            activeDownloads --;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the saver's outcome for savingFile only; outcomes for any other name are ignored.
     * Every accepted outcome clears savingFile and starts the queued load, if any, but only SAVED
     * advances lastSaveTime, so after a cancel or error the map still counts as changed and the
     * next saveIfChanged writes it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("qq.abc4apps.tupac.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
                // Example: a save starts at 1000, a status change at 1500 sets lastChangeTime, and
                // SAVED arrives at 2000; lastSaveTime becomes 1000, and isChanged stays true
                // because 1500 is greater than 1000.
                if (filename != null && filename.equals(savingFile)) {
                    // The file has been saved successfully
                    lastSaveTime = saveStartTime;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("qq.abc4apps.tupac.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("qq.abc4apps.tupac.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    savingFile = "";

                    // load the queued file, if any
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadCache already clears queuedFile for the same name; the reset
                        // afterwards also covers a queued name that loadCache skipped because it
                        // was already loading.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("qq.abc4apps.tupac.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("qq.abc4apps.tupac.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes in two modes chosen by MERGE_AND_DELETE: a plain load concerns
     * currentFile and loadingFile, while a merge-and-delete load folds another registered cache
     * file into the current map, deletes that file and flags it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("qq.abc4apps.tupac.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
                if (intent.getBooleanExtra("qq.abc4apps.tupac.extra.MERGE_AND_DELETE", false)) {
                    boolean result = false;
                    // Example: with currentFile "main" and a merge of "old", the map registered as
                    // "old" absorbs the current map, becomes current and is registered as "main";
                    // the file "old" is deleted, flagged in preferences, and its registry entry is
                    // removed.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        final AudioCacheMap foundCache = getCache(filename);
                        if (foundCache == null) {
                            result = false;
                        } else {
                            if (foundCache != null) {
                                foundCache.cacheListener = cacheListener;
                                foundCache.statusListener = statusListener;
                                if (foundCache != cache && cache != null) {
                                    foundCache.merge(cache);
                                }
                                cache = foundCache;
                                // With currentFile "" putCache ignores the name, so the merged map
                                // becomes current without being registered.
                                putCache(currentFile, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            final File cacheFile = getFileStreamPath(filename);
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                final FileDeleteTask.DeleteListener listener = new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public final void onDeleteFinished(boolean deleted) {/* nothing to do */}
                                };
                                final FileDeleteTask deleteTask = new FileDeleteTask(listener);
                                deleteTask.execute(cacheFilePath);
                            }
                            markNotFound(AudioCacheService.this, filename); // mark the item as 'checked' even if the file does not exist
                            if (sCaches != null) {
                                sCaches.remove(filename); // this cache is merged and no longer needed
                            }
                            result = true;
                        }
                    } else {
                        result = false;
                    }
                    // Stamping lastChangeTime marks the merged map unsaved, so the next
                    // saveIfChanged writes the combined entries under currentFile.
                    if (result) {
                        // The file has been loaded successfully
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is accepted only for the current file. Results for a file that
                    // stopped being current during the load are dropped, and loadingFile is
                    // cleared either way.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                        // The file has been loaded successfully
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) { queuedFile = ""; }// the expected file has arrived, no longer queued
                        // Plain loads also stamp lastChangeTime, so a map just read from disk is
                        // written back on the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename != null && filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            // Reported only for the load being tracked; the map is left as it is.
            if ("qq.abc4apps.tupac.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("qq.abc4apps.tupac.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
                // In merge mode a missing file is flagged so wasNotFound returns true for it
                // later; nothing is broadcast and loadingFile is left as it is.
                if (intent.getBooleanExtra("qq.abc4apps.tupac.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename); // mark the item as 'checked' (not found)
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("qq.abc4apps.tupac.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("qq.abc4apps.tupac.extra.FILENAME");
                // Errors in merge mode are ignored; in plain mode only the tracked load reports
                // one.
                if (!intent.getBooleanExtra("qq.abc4apps.tupac.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's outcome for downloads recorded in a cache file other than the
     * current one. It does the same pending and counter bookkeeping as the downloader receiver,
     * but only while the key is still pending, and only SAVED sends DOWNLOADED to clients and
     * fires autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("qq.abc4apps.tupac.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("qq.abc4apps.tupac.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String downloadedPath = intent.getStringExtra("qq.abc4apps.tupac.extra.PATH");
                    // Perform autoplay, if any
                    final boolean autoplay = intent.getBooleanExtra("qq.abc4apps.tupac.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("qq.abc4apps.tupac.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // False when the DOWNLOADED handler already removed the key, which keeps one
                    // download from lowering the counter twice.
                    final boolean totalRemoval = isPendingDownload(key);
                    if (totalRemoval) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                    }
                    // ======== Send 'Downloaded' to the clients -- even if client already unbound ===============
                    broadcastDownloaded(key, downloadedPath);
                    if (totalRemoval) {
                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                     }
                }
            }
            // Cancel and error outcomes from the updater send nothing to clients; they only
            // release the download if it is still pending.
            if ("qq.abc4apps.tupac.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("qq.abc4apps.tupac.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean totalRemoval = isPendingDownload(key);
                    if (totalRemoval) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // no broadcast
            }
            if ("qq.abc4apps.tupac.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("qq.abc4apps.tupac.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean totalRemoval = isPendingDownload(key);
                    if (totalRemoval) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // no broadcast
                }
            }
        }
    }

}
