/*
 * A plain data object for one track, with public fields, a Builder and Parcel support. The
 * ItemType enum answers what can be done with a track: play from assets, cache, share or stream
 * live. The instance helpers forward to it and treat a null type as none of those. Playback
 * identity uses isSameTrack on normalized uris, while equals and hashCode compare every field, so
 * two items can be the same track without being equal.
 */
package qq.abc4apps.tupac;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable because it travels in intents and in the saved
 * instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the bundled arrays hold. The names are read with valueOf from
     * Audio423883_track_types and stored in the playlist file, so they stay as written.
     */
    public enum ItemType {
        /** A file in the app's assets. */
        ASSET,
        /** A file on the web: it can be downloaded to the cache, and its uri is worth sharing. */
        REMOTE_FILE,
        /** A live stream. */
        LIVE_STREAM;

        public boolean isAsset() {
            return this == ASSET;
        }

        public boolean isCacheable() {
            return this == REMOTE_FILE;
        }

        public boolean hasLink() {
            return this == REMOTE_FILE;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public ItemType type;

    public AudioItem() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. Changing one order without the other
     * misreads every later field.
     */
    protected AudioItem(final Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.album = in.readString();
        this.artist = in.readString();
        this.year = in.readString();
        final String typeName = in.readString();
        // valueOf throws for an unknown name, so a parcel holding a renamed type cannot be read
        // back.
        this.type = (typeName != null) ? ItemType.valueOf(typeName) : null;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.year);
        // The type is written by name, or null when unset, matching the constructor's read.
        dest.writeString((this.type != null) ? this.type.name() : null);
    }

    /**
     * An item with no uri and no type, standing for "no track".
     */
    public static AudioItem empty() {
        // Every field is null. isAsset, isCacheable and hasLink are false on it, and isSameTrack
        // with a different empty item is false because the uri is null.
        return new AudioItem();
    }

    public boolean isAsset() {
        return this.type != null && this.type.isAsset();
    }

    public boolean isCacheable() {
        return this.type != null && this.type.isCacheable();
    }

    public boolean hasLink() {
        return this.type != null && this.type.hasLink();
    }

    /**
     * Whether two items stand for the same track: their normalized uris match, ignoring case,
     * whatever their titles say.
     */
    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        // The same instance, or two nulls, count as the same track.
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        // Example: "Music/My%20Song.MP3" and " music/my song.mp3" both normalize to the same text
        // apart from case, so they match.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * One spelling for a uri: trimmed and percent-decoded, so "My%20Song.mp3" and " My Song.mp3"
     * give the same string. A null uri gives "".
     */
    public static String normalizeUri(final String uri) {
        if (uri == null) {
            return "";
        }
        return Uri.decode(uri.trim());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Compares every field, unlike isSameTrack: the same uri with a different title is not
        // equal.
        return ObjectUtils.equal(this.uri, other.uri)
                && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.description, other.description)
                && ObjectUtils.equal(this.album, other.album)
                && ObjectUtils.equal(this.artist, other.artist)
                && ObjectUtils.equal(this.year, other.year)
                && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items hash alike.
        return Objects.hash(this.uri, this.title, this.description, this.album, this.artist, this.year, this.type);
    }

    /**
     * Makes items the way the bundled build loop does: set the public fields, then build().
     */
    public static class Builder {
        /**
         * album, artist and year have no builder field and stay null on built items.
         */
        public String uri;
        public String title;
        public String description;
        public ItemType type;

        public AudioItem build() {
            final AudioItem item = new AudioItem();
            item.uri = this.uri;
            item.title = this.title;
            item.description = this.description;
            item.type = this.type;
            return item;
        }
    }
}
