/*
 * Every method takes the track's source uri, uriFrom, as the key of the record it reads or
 * changes. The setters mirror AudioCacheMap's setStatus, setCacheable and setProgress.
 */
package qq.abc4apps.tupac;

import android.app.PendingIntent;

/**
 * What a bound client asks of the download cache: the records of the current cache file and the
 * downloads and deletions of their files.
 */
public interface AudioCacheApi {
    void setCacheable(String uriFrom, boolean value);

    void setStatus(String uriFrom, CacheItem.CacheState status);

    void setProgress(String uriFrom, int progress);

    CacheItem getCacheItem(String uriFrom);

    boolean hasItem(String uriFrom);

    boolean isInCache(String uriFrom);

    String getFilePath(String uriFrom);

    boolean downloadUri(String uriFrom);

    boolean download(String uriFrom, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteCached(String uriFrom);
}
