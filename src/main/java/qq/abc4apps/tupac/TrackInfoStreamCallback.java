/*
 * StreamInfoLoader callback that forwards the loaded stream status to the activity's track info
 * dialog. On a bad page it forwards the empty status instead.
 */
package qq.abc4apps.tupac;

/**
 * Reports a live stream's status to the track info dialog. A status page that does not parse is
 * remembered in lastBadHtml, so it is not fetched again, and the item is shown without it.
 */
class TrackInfoStreamCallback implements StreamInfoLoader.InfoCallback {

    private final Audio423883 activity;
    private final AudioItem item;

    TrackInfoStreamCallback(final Audio423883 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(final ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public void onBadHtml() {
        // This is recorded before the dialog is shown, so the activity already has this uri marked
        // when showTrackInfo runs.
        this.activity.lastBadHtml = this.item.uri;
        this.activity.showTrackInfo(this.item, ShoutcastInfo.empty());
    }
}
