/*
 * Callback that reports a cache record's new state together with its source uri.
 */
package qq.abc4apps.tupac;

/**
 * Told of every status change of a cache record.
 */
public interface StatusListener {
    void onStatusChanged(String uriFrom, CacheItem.CacheState status);
}
