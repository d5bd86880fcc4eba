/*
 * Holds a mutable per-uri cache record that callers read and update, while copy gives a snapshot
 * that later field changes do not affect.
 */
package qq.abc4apps.tupac;

/**
 * One record of the download cache: whether the uri's file is cached, its download or playback
 * state, the absolute path of its file ("" when none) and the stored playback progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cacheable;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; the filePath String is shared, which is harmless because Strings are
     * immutable.
     */
    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.cacheable = this.cacheable;
        item.state = this.state;
        item.filePath = this.filePath;
        item.progress = this.progress;
        return item;
    }
}
