/*
 * Holds one snapshot of a stream server's status as immutable values. StreamInfoLoader builds it
 * from the parsed status page, and a single shared all-zero instance with an empty title stands
 * for no data.
 */
package qq.abc4apps.tupac;

/**
 * A stream server's status, as read from its "7.html" page.
 */
public class ShoutcastInfo {

    /**
     * Returned by empty() for every failed or missing load, so callers get this one object rather
     * than null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 when the stream is offline.
     */
    public final int status;
    public final int currentListeners;
    /**
     * The unique listeners.
     */
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(final int status, final int currentListeners, final int totalListeners, final int peakListeners, final int maxListeners, final int bitrate, final String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one shared instance that stands for no stream data.
     */
    public static ShoutcastInfo empty() {
        return ShoutcastInfo.EMPTY;
    }

    /**
     * The song title now playing.
     */
    public String songTitle() {
        return this.songTitle;
    }
}
