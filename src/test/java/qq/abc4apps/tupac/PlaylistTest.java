/*
 * Exercises the playlist manager, the list adapter and Playlist's stepping rules. setUp registers
 * one receiver on the process-wide LocalBroadcastManager for the manager's five result actions,
 * and every broadcast it gets is recorded. handle runs one manager intent synchronously in a new
 * IntentService and idles the looper so those broadcasts land in the list; takeBroadcast then
 * consumes exactly one. setUp also clears the manager's static current playlist, since the tests
 * rely on it being empty at start. walk renders Playlist stepping as the new index, or x for a
 * refused step.
 */
package qq.abc4apps.tupac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FILE = "Audio423883_playlist.json";
    private static final String ACTION = "qq.abc4apps.tupac.Audio423883.PlaylistManager.action.";
    private static final String BROADCAST = "qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.";
    private static final String EXTRA = "qq.abc4apps.tupac.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms, one day.
     */
    private static final long DAY = 86400000L;

    private Application app;
    /**
     * The receiver fills this list on the main looper; handle idles that looper, so the list is
     * complete when handle returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An IntentFilter with no categories rejects any intent that carries one, so
        // CATEGORY_DEFAULT is added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The manager's current playlist is static and outlives a test, so it is cleared here.
        Audio423883_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs one intent through a new manager and delivers its broadcasts. */
    private void handle(final Intent intent) {
        // onHandleIntent is called directly, so the work runs on the test thread and finishes
        // before the idle delivers its broadcasts.
        Robolectric.buildIntentService(Audio423883_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent job(final String action) {
        // Every job names the same FILE, so saves and loads within one test meet on it.
        return new Intent(ACTION + action, null, app, Audio423883_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(final long maxAge) {
        // The max age limits how old the file's timestamp may be; 0 turns the check off, as
        // managerRejectsStaleAndUnreadableFiles shows.
        return job("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The only broadcast since the last call: action suffix and status. */
    private String takeBroadcast() {
        // Fails on none or on more than one broadcast, so each check also shows no extra result
        // was sent. For example, PLAYLIST_NOT_LOADED with status NOT_FOUND gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND".
        assertEquals(1, broadcasts.size());
        final Intent intent = broadcasts.remove(0);
        final String status = intent.getStringExtra(EXTRA + "STATUS");
        return intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : "");
    }

    private static List<String> rowTexts(final RecyclerView list, final int id) {
        // A 2000 px tall layout holds all four rows, so child i is row i and the list covers the
        // whole playlist.
        Host.layOut(list, 2000);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void screenShowsTheBundledTracksAndForwardsRowEvents() throws Exception {
        // The services are made before the screen is built, because the screen binds them during
        // setup.
        Host.start();
        final ActivityController<Audio423883> screen = Robolectric.buildActivity(Audio423883.class).setup();
        // No saved file: the screen's LOAD fails, so it asks for an EXPAND.
        Host.runStartedServices();

        final RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio423883_track_titles)), rowTexts(list, R.id.row_title));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio423883_track_descriptions)), rowTexts(list, R.id.row_description));

        // A tap moves the cursor; the row of the current track shows the playback state.
        list.getChildAt(1).performClick();
        final Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals(1, playlist.getCurrentIndex());
        // The state is set directly on the adapter's playlist, and the notify makes the rows
        // rebind.
        playlist.playbackState = AudioService.PlaybackState.Paused;
        list.getAdapter().notifyDataSetChanged();
        // rowTexts is called only for its relayout, which applies the rebinding.
        rowTexts(list, R.id.row_title);
        // Only the current row, index 1, shows its state indicator.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());

        // A long press opens the row's menu, and its Share item reaches the screen.
        list.getChildAt(0).performLongClick();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final Adapter items = shadowOf(menu).getAdapter();
        int share = 0;
        // Share is found by its title rather than by a fixed position in the menu.
        while (!app.getString(R.string.audio_context_menu_share).equals(((MenuItem) items.getItem(share)).getTitle().toString())) {
            share++;
        }
        shadowOf(menu).clickOnItem(share);
        final Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Row 0 was long-pressed, so the shared text names its track, Low Tone.
        assertEquals(app.getString(R.string.listening_to, "Low Tone"), sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.pause().stop().destroy();
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylistFile() {
        // No file has been saved yet, so the load reports NOT_FOUND.
        handle(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", takeBroadcast());

        // A player waiting to play track 2 of a playlist it doesn't hold takes the expanded one.
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.onStartCommand(new Intent("qq.abc4apps.tupac.audio.action.PLAY").putExtra("qq.abc4apps.tupac.extra.TRACK_INDEX", 2)
                .putExtra("qq.abc4apps.tupac.extra.PLAYLIST_ID", "Owner"), 0, 1);
        // An empty playlist with id "pl" becomes current; EXPAND fills it with the four bundled
        // tracks and then saves it.
        Audio423883_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("pl", "Songs").build());
        handle(job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio423883_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio423883_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio423883_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio423883_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // EXPANDED arrives first and is removed without a status check, leaving SAVED as the only
        // one for takeBroadcast.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.remove(0).getAction().substring(BROADCAST.length()));
        assertEquals("PLAYLIST_SAVED", takeBroadcast());
        final Playlist expanded = Audio423883_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(AudioItem.ItemType.LIVE_STREAM, expanded.getItemAt(3).type);
        // The waiting player took the very instance the manager holds and set it to the requested
        // track 2.
        assertSame(expanded, player.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        // No controller owns this player, so it is destroyed by hand.
        player.onDestroy();

        // Changes go to the file through SAVE and come back with LOAD.
        expanded.ownerClass = "Owner";
        expanded.setCurrentIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.items.get(0).album = "Album";
        handle(job("SAVE"));
        assertEquals("PLAYLIST_SAVED", takeBroadcast());
        assertEquals(PlaylistStatus.SAVED, Audio423883_PlaylistManager.readStatus(app));

        Audio423883_PlaylistManager.setCurrentPlaylist(null);
        handle(load(DAY));
        // The broadcast is kept before takeBroadcast removes it, so its PLAYLIST_ID extra can be
        // read.
        final Intent loadedBroadcast = broadcasts.get(0);
        assertEquals("PLAYLIST_LOADED", takeBroadcast());
        assertEquals("pl", loadedBroadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load within the max age leaves the status FRESH, replacing the SAVED read just before.
        assertEquals(PlaylistStatus.FRESH, Audio423883_PlaylistManager.readStatus(app));
        final Playlist loaded = Audio423883_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object, so it is compared by identity check, items, shuffle
        // order, cursor and repeat mode.
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffledItems, loaded.shuffledItems);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void managerRejectsStaleAndUnreadableFiles() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pl", "Songs");
        // A one-track playlist is saved so the file exists for the age and parse checks.
        Audio423883_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).build());
        handle(job("SAVE"));
        assertEquals("PLAYLIST_SAVED", takeBroadcast());

        // Saved 25 hours ago: older than a day, so stale; a max age of 0 skips the check.
        final File file = new File(app.getFilesDir(), FILE);
        // Only the timestamp of the saved JSON is rewritten, so the rest still parses: now −
        // 86,400,000 − 3,600,000 ms is 25 hours old, past DAY.
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - DAY - 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio423883_PlaylistManager.setCurrentPlaylist(null);
        handle(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", takeBroadcast());
        // A stale file is not used, and the current playlist stays null.
        assertNull(Audio423883_PlaylistManager.getCurrentPlaylist());
        handle(load(0));
        assertEquals("PLAYLIST_LOADED", takeBroadcast());
        assertEquals("A", Audio423883_PlaylistManager.getCurrentPlaylist().getItemAt(0).title);

        // A truncated JSON array makes parsing fail, reported as ERROR_LOADING; the max age of 0
        // means the failure comes from reading, not from age.
        Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        handle(load(0));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", takeBroadcast());
    }

    /**
     * Tracks named 0, 1 and 2 serve as file, title and description, so a title matches its index.
     */
    private static Playlist threeTracks(final Playlist.ShuffleMode shuffle, final Playlist.RepeatMode repeat) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("pl", "Songs");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        final String[] names = {"0", "1", "2"};
        return builder.addTracks(names, names, names, new String[] {"ASSET", "ASSET", "ASSET"}).build();
    }

    /** The index after each step forward (advance) or back (previousTrack), "x" when refused. */
    private static String walk(final Playlist playlist, final Playlist.AdvanceReason reason, final boolean forward, final int steps) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            final boolean moved = forward ? playlist.advance(reason) : playlist.previousTrack();
            out.append(moved ? String.valueOf(playlist.getCurrentIndex()) : "x");
        }
        return out.toString();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        final Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        final Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;

        // Sequential, repeat off: stops at both ends; with no current track, starts at the first.
        Playlist p = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // TRACK_ENDED steps give 0, 1, 2 and then a refusal; stepping back from 2 gives 1, 0 and a
        // refusal at the start, leaving the index at 0.
        assertEquals("012x", walk(p, ended, true, 4));
        assertEquals("10x", walk(p, null, false, 3));
        assertEquals(0, p.getCurrentIndex());

        // One track repeats when it ends; a manual step moves on and wraps.
        p = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(2);
        // From 2, ended steps stay on 2; manual steps wrap 2→0→1; back from 1 goes to 0 and then
        // wraps to 2.
        assertEquals("22", walk(p, ended, true, 2));
        assertEquals("01", walk(p, manual, true, 2));
        assertEquals("02", walk(p, null, false, 2));

        // All tracks wraps both ways.
        p = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(1);
        assertEquals("201", walk(p, ended, true, 3));
        assertEquals("021", walk(p, null, false, 3));

        // Shuffling follows shuffledItems, from the first entry when nothing is current.
        p = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The order is set by hand so play follows indexes 2, 0, 1.
        p.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Forward visits 2, 0, 1 and is refused at the tail; back from 1 passes 0, then 2, and is
        // refused at the head.
        assertEquals("201x", walk(p, ended, true, 4));
        assertEquals("02x", walk(p, null, false, 3));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, back from 2, the head of the order, wraps to its tail, 1; forward from
        // 1 wraps to 2.
        assertEquals("1", walk(p, null, false, 1));
        assertEquals("2", walk(p, manual, true, 1));

        // A shuffle order is a permutation of all items.
        p.shuffleItems();
        final List<Integer> order = new ArrayList<>(p.shuffledItems);
        order.sort(null);
        // The sorted copy equals 0, 1, 2 only if each index appears exactly once.
        assertEquals(Arrays.asList(0, 1, 2), order);
    }
}
