/*
 * Runnable that shows the track info dialog for one item with the shared empty stream status, so
 * the dialog still appears without loaded info.
 */
package qq.abc4apps.tupac;

/**
 * Posted when the asset can't be opened: shows the item without loaded info.
 */
class TrackInfoFallback implements Runnable {

    private final Audio423883 activity;
    private final AudioItem item;

    TrackInfoFallback(final Audio423883 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.showTrackInfo(this.item, ShoutcastInfo.empty());
    }
}
