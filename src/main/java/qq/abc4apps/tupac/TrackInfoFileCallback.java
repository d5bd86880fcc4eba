/*
 * Receives the title loaded for an item and passes the item, or a titled copy of it, to
 * showTrackInfo with the empty stream status.
 */
package qq.abc4apps.tupac;

/**
 * Shows an asset's or remote file's info. The file's embedded title stands in when the item has
 * no title of its own.
 */
class TrackInfoFileCallback implements BaseLoadTask.Callback<String> {

    private final Audio423883 activity;
    private final AudioItem item;

    TrackInfoFileCallback(final Audio423883 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(final String title) {
        AudioItem shown = this.item;
        // The copy is made only when the item's title is null or empty and the loaded title is not
        // empty. Otherwise the item is shown unchanged.
        if ((this.item.title == null || this.item.title.length() == 0) && title != null && title.length() > 0) {
            // A copy, so the playlist's own item keeps its empty title.
            final AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = this.item.uri;
            builder.title = title;
            builder.description = this.item.description;
            builder.type = this.item.type;
            shown = builder.build();
        }
        this.activity.showTrackInfo(shown, ShoutcastInfo.empty());
    }
}
