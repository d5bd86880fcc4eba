/*
 * Models a screen's track list with a cursor, and moves that cursor through either list order or a
 * stored shuffle permutation. advance and previousTrack turn the cursor into a position in the
 * play order with orderPosition, step that position under the repeat mode, and turn it back into
 * an item index with indexAtPosition; both helpers remake the permutation whenever its size no
 * longer matches the items. PlaylistBuilder makes a playlist from four aligned arrays and can be
 * cancelled from another thread. PlaylistLoader saves a playlist as JSON or reads one back, and
 * the loader constructor turns a completed load into a Playlist.
 */
package qq.abc4apps.tupac;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of an audio screen, with the cursor, the shuffle order and the repeat mode that the
 * player moves through them with.
 */
public class Playlist {

    /** The names are stored in preferences and in the playlist file, so they stay as written. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Stored by name through nameOf and read back with valueOf, so renaming a constant makes older
     * playlist files fail to load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor last moved: the user asked for it, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The only constant; it is also written to the file by name, so it keeps its name.
     */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageName;
    public String category;
    /** The class name of the screen that owns this playlist. */
    public String ownerClass;
    /** The assets folder of the ASSET tracks, "" for the root. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AdvanceReason advanceReason;
    public long lastModified;
    public ArrayList<AudioItem> items;
    /** A permutation of the item indices: the play order while shuffling. */
    public ArrayList<Integer> shuffledItems;
    /**
     * Never written to the playlist file, and the loader constructor does not copy it, so a loaded
     * playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState;

    /**
     * Either -1 or a valid index into items; setCurrentIndex clamps anything else to -1, and
     * advance and previousTrack only store values that indexAtPosition returns.
     */
    private int currentIndex;

    /**
     * Defaults shared by every creation path; items stays null, which size() counts as zero
     * tracks.
     */
    private Playlist() {
        this.folder = "";
        this.source = PlaylistSource.AUTOMATIC;
        this.shuffleMode = ShuffleMode.SEQUENTIAL;
        this.repeatMode = RepeatMode.OFF;
        this.playbackState = AudioService.PlaybackState.Stopped;
        this.currentIndex = -1;
    }

    /**
     * The playlist that the loader read from its file. The file holds everything, so the context
     * adds nothing to it.
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        // The loader must have finished a load first: on a new or cancelled loader,
        // loader.playlist is null and this line throws NullPointerException.
        this();
        final Playlist read = loader.playlist;
        this.id = read.id;
        this.title = read.title;
        this.description = read.description;
        this.author = read.author;
        this.imageName = read.imageName;
        this.category = read.category;
        this.ownerClass = read.ownerClass;
        this.folder = read.folder;
        this.source = read.source;
        this.shuffleMode = read.shuffleMode;
        this.repeatMode = read.repeatMode;
        this.advanceReason = read.advanceReason;
        this.lastModified = read.lastModified;
        // The lists are taken over by reference, so this playlist and the loader's copy share the
        // same items and shuffle order.
        this.items = read.items;
        this.shuffledItems = read.shuffledItems;
        this.currentIndex = read.currentIndex;
    }

    /**
     * Whether the audio screen's playlist goes through the playlist manager (loaded from its file,
     * else expanded from the arrays and saved) instead of being built in onCreate.
     */
    public static boolean isExpandable(final Context context) {
        // A boolean resource, so it can change with the resource configuration rather than at run
        // time.
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * Clears the loader state shared between Playlist instances. A playlist here holds all its
     * items once built or loaded, and no loader is shared, so there is nothing to clear.
     */
    public static void resetLoader() {
    }

    /**
     * A null items list counts as empty, so every index is invalid and advance and previousTrack
     * return false.
     */
    public int size() {
        return (this.items != null) ? this.items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.size();
    }

    public AudioItem getItemAt(final int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUriAt(final int index) {
        final AudioItem item = this.getItemAt(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * A valid index whose item has a uri to play.
     */
    public boolean isPlayableIndex(final int index) {
        // A valid item whose uri is null or "" is not playable.
        final String uri = this.getUriAt(index);
        return uri != null && uri.length() > 0;
    }

    /**
     * The item at the cursor, or null when there is none.
     */
    public AudioItem getPlayableItem() {
        return this.getItemAt(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * Moves the cursor to the index; an index out of range leaves no current track (-1).
     */
    public void setCurrentIndex(final int index) {
        // With three items, setCurrentIndex(3) and setCurrentIndex(-5) both leave -1.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    /**
     * Puts all items in a new random order.
     */
    public void shuffleItems() {
        // Starts from the identity order 0..size-1 so that the result is a permutation with each
        // index exactly once; for three items the result might be [2, 0, 1].
        final int size = this.size();
        final ArrayList<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        // With zero items the order is an empty list, not null.
        Collections.shuffle(order);
        this.shuffledItems = order;
    }

    /**
     * Moves the cursor to the next track: in the shuffle order while shuffling, else in list order.
     * When a track ends under ONE_TRACK it plays again. After the last track ALL_TRACKS and
     * ONE_TRACK go back to the first, while OFF has nowhere to go: false, cursor unchanged. With no
     * current track the first one is taken.
     */
    public boolean advance(final AdvanceReason reason) {
        // An empty list returns false before advanceReason is recorded; otherwise the reason is
        // kept even when the move then fails.
        final int size = this.size();
        if (size == 0) {
            return false;
        }
        this.advanceReason = reason;
        final int position = this.orderPosition();
        if (position == -1) {
            // With no current track, the first position in the play order is taken whatever the
            // repeat mode: index 0 when sequential, shuffledItems.get(0) when shuffling.
            this.currentIndex = this.indexAtPosition(0);
            return true;
        }
        // Only an ended track repeats under ONE_TRACK; a MANUAL advance still moves on, and it
        // wraps at the end.
        if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Sequential with three items and cursor 2: next is 3, so OFF returns false and the other
        // modes wrap to index 0; shuffling with order [2, 0, 1] and cursor 0: position 1, next 2,
        // new index 1.
        int next = position + 1;
        if (next >= size) {
            if (this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        this.currentIndex = this.indexAtPosition(next);
        return true;
    }

    /**
     * The mirror of advance(MANUAL): moves the cursor back one track in the play order. Before the
     * first track OFF returns false and the other modes wrap to the last. With no current track
     * the last one is taken.
     */
    public boolean previousTrack() {
        final int size = this.size();
        if (size == 0) {
            return false;
        }
        // Always MANUAL, so the ONE_TRACK hold in advance has no counterpart here.
        this.advanceReason = AdvanceReason.MANUAL;
        final int position = this.orderPosition();
        if (position == -1) {
            // The last position in the play order: index size-1 when sequential, the last entry of
            // shuffledItems when shuffling.
            this.currentIndex = this.indexAtPosition(size - 1);
            return true;
        }
        int previous = position - 1;
        if (previous < 0) {
            if (this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Sequential with three items and cursor 0 under ALL_TRACKS or ONE_TRACK: previous is
            // -1, so it wraps to position 2.
            previous = size - 1;
        }
        this.currentIndex = this.indexAtPosition(previous);
        return true;
    }

    /**
     * The position of the cursor in the play order, -1 when there is no current track. A shuffle
     * order that no longer fits the items is made anew.
     */
    private int orderPosition() {
        // Checked before the shuffle order, so an invalid cursor never regenerates the permutation
        // here.
        if (!this.isValidIndex(this.currentIndex)) {
            return -1;
        }
        // Anything but SHUFFLE, including a null mode read from a file without that key, plays in
        // list order, where position and index are the same number.
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return this.currentIndex;
        }
        // Only the size is compared, so a permutation of the right size is reused even after the
        // items changed.
        if (this.shuffledItems == null || this.shuffledItems.size() != this.size()) {
            this.shuffleItems();
        }
        // indexOf gives -1 if the order lacks the current index, and callers then treat it as if
        // there were no current track.
        return this.shuffledItems.indexOf(this.currentIndex);
    }

    /**
     * The inverse of orderPosition: it maps a play-order position to an item index; callers pass
     * only positions in 0..size-1.
     */
    private int indexAtPosition(final int position) {
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // Regenerating here covers the no-current-track path, where orderPosition returned before
        // checking the shuffle order.
        if (this.shuffledItems == null || this.shuffledItems.size() != this.size()) {
            this.shuffleItems();
        }
        return this.shuffledItems.get(position);
    }

    /**
     * The same playlist by identity, id and owner, whatever the items.
     */
    public boolean isSamePlaylist(final Playlist other) {
        // Items are not compared; two playlists with null ids and the same owner count as the
        // same.
        return other != null && ObjectUtils.equal(this.id, other.id) && ObjectUtils.equal(this.ownerClass, other.ownerClass);
    }

    /**
     * Collects a playlist's fields and tracks, then makes the Playlist with build().
     */
    public static class PlaylistBuilder {

        /**
         * READY after construction, BUILDING while addTracks runs, BUILT when it finishes,
         * CANCELLED once cancel() has been called.
         */
        public enum BuildState { READY, BUILDING, BUILT, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageName;
        public String category;
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public long lastModified;
        public ArrayList<AudioItem> items;
        /** Written by the manager's thread on cancel, read by the building one. */
        public volatile BuildState buildState;

        /**
         * A builder for the playlist of the given screen, which becomes its owner.
         */
        public PlaylistBuilder(final Context context) {
            // id and title stay null; the owner is the runtime class name of the context, in the
            // same form as Playlist.ownerClass.
            this(null, null);
            this.ownerClass = context.getClass().getName();
        }

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
            // The same defaults as Playlist's private constructor; the builder has no folder, so a
            // built playlist keeps its "" folder.
            this.source = PlaylistSource.AUTOMATIC;
            this.shuffleMode = ShuffleMode.SEQUENTIAL;
            this.repeatMode = RepeatMode.OFF;
            this.buildState = BuildState.READY;
        }

        /**
         * Adds one item per index of the four aligned arrays; each type is an ItemType name. If an
         * array is missing or the lengths differ, items stays null but the build is still BUILT. A
         * cancel stops the loop and leaves the build unfinished.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // Cleared first, so a repeated call never keeps tracks from an earlier one.
            this.items = null;
            this.buildState = BuildState.BUILDING;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                this.items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked before each item; on cancel the state stays CANCELLED, items holds
                    // the tracks added so far and lastModified is not updated.
                    if (this.isCancelled()) {
                        return this;
                    }
                    final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an ItemType
                    // and NullPointerException for null, which leaves the state BUILDING.
                    itemBuilder.type = AudioItem.ItemType.valueOf(trackTypes[i]);
                    this.items.add(itemBuilder.build());
                }
            }
            // Stamped even when the arrays were rejected and items is null.
            this.lastModified = System.currentTimeMillis();
            this.buildState = BuildState.BUILT;
            return this;
        }

        /**
         * Takes effect only through the isCancelled check inside the addTracks loop; build() does
         * not look at the state.
         */
        public void cancel() {
            this.buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.buildState == BuildState.CANCELLED;
        }

        /**
         * The playlist as collected so far, with no current track and a fresh shuffle order.
         */
        public Playlist build() {
            // Built from whatever has been collected so far, whatever the build state, so a
            // cancelled build yields a partial or empty playlist.
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.imageName = this.imageName;
            playlist.category = this.category;
            playlist.ownerClass = this.ownerClass;
            playlist.source = this.source;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.lastModified = this.lastModified;
            // The builder's list is shared by reference, not copied.
            playlist.items = this.items;
            // With no items the shuffle order stays null; orderPosition and indexAtPosition make
            // it once it is needed.
            if (playlist.items != null) {
                playlist.shuffleItems();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file: JSON with the playlist's fields, its items, its shuffle
     * order, the cursor and the time of saving.
     */
    public static class PlaylistLoader {

        /**
         * LOADING and SAVING come from the constructors; load sets DONE or FAILED; CANCELLED is
         * written from outside; write() never changes the state.
         */
        public enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * These key strings are the file format: a renamed key reads as missing in files already
         * saved.
         */
        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_ID = "id";
        private static final String KEY_TITLE = "title";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_AUTHOR = "author";
        private static final String KEY_IMAGE_NAME = "imageName";
        private static final String KEY_CATEGORY = "category";
        private static final String KEY_OWNER_CLASS = "ownerClass";
        private static final String KEY_FOLDER = "folder";
        private static final String KEY_SOURCE = "source";
        private static final String KEY_SHUFFLE_MODE = "shuffleMode";
        private static final String KEY_REPEAT_MODE = "repeatMode";
        private static final String KEY_ADVANCE_REASON = "advanceReason";
        private static final String KEY_LAST_MODIFIED = "lastModified";
        private static final String KEY_CURRENT_INDEX = "currentIndex";
        private static final String KEY_ITEMS = "items";
        private static final String KEY_SHUFFLED_ITEMS = "shuffledItems";
        private static final String KEY_URI = "uri";
        private static final String KEY_ALBUM = "album";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_YEAR = "year";
        private static final String KEY_TYPE = "type";

        /** Set from the manager's main thread on cancel, read by its worker. */
        public volatile LoaderState state;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /** The playlist to write, or the one read. */
        Playlist playlist;

        /**
         * For reading: load() fills playlist and timestamp.
         */
        public PlaylistLoader() {
            this.state = LoaderState.LOADING;
        }

        /**
         * For writing: the given playlist is what write() serialises.
         */
        public PlaylistLoader(final Playlist playlist) {
            this.state = LoaderState.SAVING;
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app's private file. Throws FileNotFoundException when there is none, and
         * IOException when it can't be read or holds no valid playlist. A cancel during the read
         * leaves the state CANCELLED and nothing read.
         */
        public void load(final Context context, final String filename) throws IOException {
            try {
                final byte[] bytes;
                // openFileInput throws FileNotFoundException for a missing file; the IOException
                // branch below marks that as FAILED too and rethrows it unchanged.
                try (FileInputStream in = context.openFileInput(filename)) {
                    // The whole file is read into memory in 8192-byte chunks before any parsing.
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    final byte[] chunk = new byte[8192];
                    int count;
                    while ((count = in.read(chunk)) != -1) {
                        buffer.write(chunk, 0, count);
                    }
                    bytes = buffer.toByteArray();
                }
                // Checked only once the file has been read in full, so a cancel does not cut the
                // read short and only skips the parsing.
                if (this.isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, the same charset write() uses.
                final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // getLong throws JSONException when the timestamp is missing or not a number, so a
                // file without one is rejected.
                this.timestamp = json.getLong(KEY_TIMESTAMP);
                this.playlist = readPlaylist(json);
            } catch (JSONException | IllegalArgumentException e) {
                this.fail();
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                this.fail();
                throw e;
            }
            // A cancel that comes during parsing keeps CANCELLED even though playlist and
            // timestamp have already been set.
            if (!this.isCancelled()) {
                this.state = LoaderState.DONE;
            }
        }

        /**
         * Never overwrites CANCELLED, so a cancelled load reports its cancel rather than a
         * failure.
         */
        private void fail() {
            if (!this.isCancelled()) {
                this.state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON, stamped with the current time.
         */
        public void write(final DataOutputStream out) throws IOException {
            // Stamped before serialising, so the field holds the new time even if the write then
            // fails.
            this.timestamp = System.currentTimeMillis();
            try {
                final JSONObject json = writePlaylist(this.playlist);
                json.put(KEY_TIMESTAMP, this.timestamp);
                // Raw UTF-8 bytes with no length prefix; the caller owns the stream and closes and
                // flushes it.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Could not write the playlist", e);
            }
        }

        private static JSONObject writePlaylist(final Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            // put() drops null values, and readString() reads a missing key back as null.
            json.put(KEY_ID, p.id);
            json.put(KEY_TITLE, p.title);
            json.put(KEY_DESCRIPTION, p.description);
            json.put(KEY_AUTHOR, p.author);
            json.put(KEY_IMAGE_NAME, p.imageName);
            json.put(KEY_CATEGORY, p.category);
            json.put(KEY_OWNER_CLASS, p.ownerClass);
            json.put(KEY_FOLDER, p.folder);
            // Enums go in by name, and a null enum becomes null and so drops the key.
            json.put(KEY_SOURCE, nameOf(p.source));
            json.put(KEY_SHUFFLE_MODE, nameOf(p.shuffleMode));
            json.put(KEY_REPEAT_MODE, nameOf(p.repeatMode));
            json.put(KEY_ADVANCE_REASON, nameOf(p.advanceReason));
            json.put(KEY_LAST_MODIFIED, p.lastModified);
            // Saved as it is, -1 when there is no current track.
            json.put(KEY_CURRENT_INDEX, p.currentIndex);
            if (p.items != null) {
                final JSONArray items = new JSONArray();
                for (final AudioItem item : p.items) {
                    final JSONObject jsonItem = new JSONObject();
                    jsonItem.put(KEY_URI, item.uri);
                    jsonItem.put(KEY_TITLE, item.title);
                    jsonItem.put(KEY_DESCRIPTION, item.description);
                    jsonItem.put(KEY_ALBUM, item.album);
                    jsonItem.put(KEY_ARTIST, item.artist);
                    jsonItem.put(KEY_YEAR, item.year);
                    jsonItem.put(KEY_TYPE, nameOf(item.type));
                    items.put(jsonItem);
                }
                json.put(KEY_ITEMS, items);
            }
            if (p.shuffledItems != null) {
                // Saved as given, so on reading the cursor keeps its place in the same shuffle
                // order.
                json.put(KEY_SHUFFLED_ITEMS, new JSONArray(p.shuffledItems));
            }
            return json;
        }

        /**
         * Missing keys give null fields rather than the constructor's defaults: a file without
         * shuffleMode loads with a null mode, which orderPosition then treats as sequential order.
         */
        private static Playlist readPlaylist(final JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = readString(json, KEY_ID);
            p.title = readString(json, KEY_TITLE);
            p.description = readString(json, KEY_DESCRIPTION);
            p.author = readString(json, KEY_AUTHOR);
            p.imageName = readString(json, KEY_IMAGE_NAME);
            p.category = readString(json, KEY_CATEGORY);
            p.ownerClass = readString(json, KEY_OWNER_CLASS);
            // A missing folder overwrites the constructor's "" with null.
            p.folder = readString(json, KEY_FOLDER);
            final String source = readString(json, KEY_SOURCE);
            p.source = (source != null) ? PlaylistSource.valueOf(source) : null;
            final String shuffleMode = readString(json, KEY_SHUFFLE_MODE);
            p.shuffleMode = (shuffleMode != null) ? ShuffleMode.valueOf(shuffleMode) : null;
            final String repeatMode = readString(json, KEY_REPEAT_MODE);
            p.repeatMode = (repeatMode != null) ? RepeatMode.valueOf(repeatMode) : null;
            final String advanceReason = readString(json, KEY_ADVANCE_REASON);
            p.advanceReason = (advanceReason != null) ? AdvanceReason.valueOf(advanceReason) : null;
            // Required; a file without lastModified fails with JSONException.
            p.lastModified = json.getLong(KEY_LAST_MODIFIED);
            // A missing items array leaves items null, so the loaded playlist has size zero.
            final JSONArray items = json.optJSONArray(KEY_ITEMS);
            if (items != null) {
                p.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    // getJSONObject throws JSONException for an entry that is not an object, which
                    // fails the whole load.
                    final JSONObject jsonItem = items.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    item.uri = readString(jsonItem, KEY_URI);
                    item.title = readString(jsonItem, KEY_TITLE);
                    item.description = readString(jsonItem, KEY_DESCRIPTION);
                    item.album = readString(jsonItem, KEY_ALBUM);
                    item.artist = readString(jsonItem, KEY_ARTIST);
                    item.year = readString(jsonItem, KEY_YEAR);
                    final String type = readString(jsonItem, KEY_TYPE);
                    item.type = (type != null) ? AudioItem.ItemType.valueOf(type) : null;
                    p.items.add(item);
                }
            }
            // Read as stored and not checked against the items; a size mismatch is caught later,
            // when orderPosition remakes the order.
            final JSONArray shuffled = json.optJSONArray(KEY_SHUFFLED_ITEMS);
            if (shuffled != null) {
                p.shuffledItems = new ArrayList<>(shuffled.length());
                for (int i = 0; i < shuffled.length(); i++) {
                    p.shuffledItems.add(shuffled.getInt(i));
                }
            }
            // Must come after the items are set, because setCurrentIndex clamps against size():
            // with items still null any stored index would become -1.
            p.setCurrentIndex(json.getInt(KEY_CURRENT_INDEX));
            return p;
        }

        private static String readString(final JSONObject json, final String key) throws JSONException {
            // A missing key and an explicit JSON null both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(final Enum<?> value) {
            // Gives null for a null enum, which lets put() drop the key.
            return (value != null) ? value.name() : null;
        }
    }
}
