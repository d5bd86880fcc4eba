/*
 * Holds one CacheItem per uri in memory and converts the set to and from a versioned binary file
 * in app-private storage. Mutators hold the map's own monitor only while updating the map, and
 * call listeners after releasing it, so a listener can call back into the map. File reads and
 * writes are serialized on one static lock, separate from the per-map monitors. writeFile and
 * merge copy records under a map lock first, so slow disk work never holds a map lock.
 */
package qq.abc4apps.tupac;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of one cache file, keyed by uri. The methods are synchronized, so the loader, saver
 * and updater threads may use a map that the service holds. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    interface CacheListener {
        void onCacheDeleted(String uriFrom, String pathTo, boolean result);
    }

    /**
     * Created with no cacheListener. Being static, it is one instance shared by all its users.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in every file. readFile rejects any other value with an IOException, so a
     * change to the record layout needs a new number.
     */
    private static final int FILE_VERSION = 1;
    /** Reads and writes of cache files take turns, whichever service does them. */
    private static final Object FILE_LOCK = new Object();

    /**
     * Volatile, so a listener set on one thread is seen by the thread that fires it. Each firing
     * reads the field once into a local, so a concurrent change to null cannot cause a null call.
     */
    volatile CacheListener cacheListener;
    volatile StatusListener statusListener;

    /**
     * A plain HashMap, so every access must hold this map's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(final CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * The caller must hold the monitor. A fresh CacheItem is created, so the setters also work for
     * uris never seen before.
     */
    private CacheItem obtain(final String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    /** A copy of the record, or an empty one for an unknown uri. */
    synchronized CacheItem getItem(final String uri) {
        final CacheItem item = this.items.get(uri);
        // Returning a copy keeps callers from changing a record outside the lock.
        return item == null ? CacheItem.empty() : item.copy();
    }

    synchronized boolean hasItem(final String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * Cacheable and downloaded: the file was recorded as cached and no download of it is queued
     * or running.
     */
    synchronized boolean isInCache(final String uri) {
        final CacheItem item = this.items.get(uri);
        // For example, a record with cacheable true and state QUEUED gives false. The same record
        // in any other state, NONE included, gives true.
        return item != null && item.cacheable
                && item.state != CacheItem.CacheState.QUEUED && item.state != CacheItem.CacheState.DOWNLOADING;
    }

    synchronized CacheItem.CacheState getState(final String uri) {
        final CacheItem item = this.items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /**
     * Not synchronized as a whole: the state changes under the lock, then statusListener runs
     * outside it.
     */
    void setStatus(final String uri, final CacheItem.CacheState status) {
        synchronized (this) {
            obtain(uri).state = status;
        }
        final StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setCacheable(final String uri, final boolean value) {
        obtain(uri).cacheable = value;
    }

    synchronized void setProgress(final String uri, final int progress) {
        obtain(uri).progress = progress;
    }

    /** The absolute path of the uri's file, "" when none. */
    synchronized String getFilePath(final String uri) {
        final CacheItem item = this.items.get(uri);
        return item == null || item.filePath == null ? "" : item.filePath;
    }

    /** The app's own folder on external storage, so no Context is needed. */
    String getDirectory() {
        // Built from the external storage root by string, so it gives this path whether or not the
        // folder exists yet.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/qq.abc4apps.tupac/files/audio_cache";
    }

    /** The SHA-1 of the uri in hex, keeping a short extension of its last path segment. */
    String makeFileName(final String uri) {
        // Example: "a/song.mp3?x=1" is cut at '?' to "a/song.mp3". The last segment is "song.mp3",
        // whose ".mp3" passes the checks, so the name is 40 hex digits followed by ".mp3".
        String segment = uri;
        final int end = indexOfAny(segment, "?#");
        if (end >= 0) {
            segment = segment.substring(0, end);
        }
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        String extension = "";
        final int dot = segment.lastIndexOf('.');
        // The extension may be at most five letters or digits after the dot. So "track.flac" keeps
        // ".flac", while "x.backup" (seven characters from the dot) gets no extension.
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot);
        }
        try {
            // The whole uri, query included, is hashed, so the same path with different queries
            // gets different names. Java requires SHA-1 and UTF-8 on every platform, so the catch
            // only wraps checked exceptions.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"));
            final StringBuilder name = new StringBuilder();
            for (final byte b : digest) {
                // Masking with 0xff maps negative bytes to 0..255, so each byte becomes exactly
                // two hex digits: 40 characters for the 20-byte digest.
                name.append(String.format("%02x", b & 0xff));
            }
            return name.append(extension).toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the index of the first character of s that appears in chars, or -1 if none does.
     */
    private static int indexOfAny(final String s, final String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records the uri's file as name inside getDirectory(). An existing file of another name that
     * it replaces is deleted, and cacheListener is told.
     */
    void setFileName(final String uri, final String name) {
        // The stored path is always built under getDirectory(), with name taken relative to it.
        final String path = new File(getDirectory(), name).getAbsolutePath();
        final String oldPath;
        synchronized (this) {
            final CacheItem item = obtain(uri);
            oldPath = item.filePath;
            item.filePath = path;
        }
        // Nothing is deleted when the path is unchanged, as when the same uri is recorded again
        // under its same hashed name.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)) {
            final File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                // The deletion runs outside the lock. The listener receives the result, which is
                // false when the file could not be removed.
                final boolean result = oldFile.delete();
                final CacheListener listener = this.cacheListener;
                if (listener != null) {
                    listener.onCacheDeleted(uri, oldPath, result);
                }
            }
        }
    }

    /**
     * The other map's entries join this one. For a uri in both, the other's record wins, except
     * that this one's downloaded file is kept when the other records no file.
     */
    void merge(final AudioCacheMap other) {
        // The other map is copied under its own lock, then merged under this one. The two monitors
        // are never held together, so two maps merging into each other cannot deadlock.
        final Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                final CacheItem theirs = entry.getValue();
                final CacheItem mine = this.items.get(entry.getKey());
                // Example: this map has uri U with path /x/a.mp3 and cacheable true, and the other
                // has U with an empty path and state QUEUED. The result takes state and progress
                // from the other, but keeps /x/a.mp3 and cacheable from this map.
                if (mine != null && (theirs.filePath == null || theirs.filePath.length() == 0)) {
                    theirs.filePath = mine.filePath;
                    theirs.cacheable = mine.cacheable;
                }
                // Entries only in this map are left as they are; merge never removes any.
                this.items.put(entry.getKey(), theirs);
            }
        }
    }

    // ---- the cache file: version, count, then uri, cacheable, state, path, progress per record ----

    /** Reads the app's private file; FileNotFoundException when there is none. */
    static AudioCacheMap readFile(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILE_LOCK) {
            // openFileInput throws FileNotFoundException when the file is absent. It propagates,
            // so callers can tell a missing file from an unreadable one.
            final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version");
                }
                // A count larger than the records present ends in EOFException, which is an
                // IOException. A truncated file therefore fails as a whole, and no partial map is
                // returned.
                final int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    final String uri = in.readUTF();
                    final CacheItem item = new CacheItem();
                    item.cacheable = in.readBoolean();
                    try {
                        // valueOf throws for a name not in CacheState, so renaming a state makes
                        // files written earlier unreadable.
                        item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        throw new IOException("Unknown cache state", e);
                    }
                    // A record written with no path comes back as an empty string, never null.
                    item.filePath = in.readUTF();
                    item.progress = in.readInt();
                    map.items.put(uri, item);
                }
            } finally {
                in.close();
            }
        }
        return map;
    }

    /** Writes this map as the app's private file, replacing it. */
    void writeFile(final Context context, final String filename) throws IOException {
        // Records are copied under this map's lock and written under FILE_LOCK, so the map lock is
        // not held during disk I/O.
        final Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (FILE_LOCK) {
            // MODE_PRIVATE replaces the file's content rather than appending to it.
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeInt(FILE_VERSION);
                out.writeInt(copies.size());
                for (final Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                    final CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.cacheable);
                    // States are stored by name, matching readFile's valueOf.
                    out.writeUTF(item.state.name());
                    out.writeUTF(item.filePath == null ? "" : item.filePath);
                    out.writeInt(item.progress);
                }
            } finally {
                // Closing flushes the buffered stream, so the file is complete only after this
                // runs.
                out.close();
            }
        }
    }
}
