/*
 * Tests the "Track info" dialog of the Audio423883 screen for asset, remote-file and live-stream
 * tracks. Each test starts the screen through Host, adds a track to its private playlist by
 * reflection if needed, then picks context-menu group 6 and waits for the screen's loader and the
 * main looper before reading the dialog's views. For live streams a local HttpServer plays the
 * status page "/7.html" beside the stream uri, counting requests and keeping the User-Agent
 * header, so the tests can check the parsed listener data and that a failed page is not fetched
 * twice.
 */
package qq.abc4apps.tupac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog joins its lines with the platform separator, so expected text uses it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String userAgent;

    @After
    public void stopServer() {
        // Null in tests that never called serve.
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    /** Serves page as the status page "/7.html" on 127.0.0.1; returns the stream uri. */
    private String serve(final String page) throws Exception {
        // Port 0 picks a free port, so tests cannot clash.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            this.fetches.incrementAndGet();
            this.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        // The returned stream uri shares host and port with the status page, so the screen must
        // derive "/7.html" from it.
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";
    }

    /** Starts the screen with its services and lets the playlist manager build the playlist. */
    private static Audio423883 startScreen() throws Exception {
        // Host.start must come before the screen is built, as in SetRingtoneServiceTest.
        Host.start();
        final Audio423883 activity = Robolectric.buildActivity(Audio423883.class).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static Playlist playlistOf(final Audio423883 activity) throws Exception {
        // Reads the private field by name; renaming it breaks every test here.
        final Field field = Audio423883.class.getDeclaredField("playlist");
        field.setAccessible(true);
        final Playlist playlist = (Playlist) field.get(activity);
        assertNotNull(playlist);
        return playlist;
    }

    /** Appends an item to the screen's playlist and returns its index. */
    private static int addItem(final Audio423883 activity, final String uri, final String title, final AudioItem.ItemType type) throws Exception {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = "About it";
        builder.type = type;
        final Playlist playlist = playlistOf(activity);
        playlist.items.add(builder.build());
        // The new item is last, so its index is size minus one.
        return playlist.size() - 1;
    }

    /** Picks "Track info" in the track's context menu and returns the info dialog once loaded. */
    private static Dialog trackInfo(final Audio423883 activity, final int index) throws Exception {
        // The item id is the playlist index and group 6 selects track info.
        final RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        assertTrue(activity.onContextItemSelected(menuItem));
        final BaseLoadTask loader = activity.currentLoader;
        if (loader != null) {
            // No loader is set when nothing needs fetching; otherwise this waits up to 10 seconds
            // and throws on timeout.
            loader.get(10, TimeUnit.SECONDS);
        }
        // Runs the posted results so the dialog is built and shown.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The pending item is cleared once the dialog is up.
        assertNull(activity.pendingItem);
        return dialog;
    }

    private static String text(final Dialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(final Dialog dialog, final int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetTrackShowsTitleAndDescriptionOnly() throws Exception {
        final Audio423883 activity = startScreen();
        final Playlist playlist = playlistOf(activity);
        int index = 0;
        // Scans forward to the first asset track in the built playlist.
        while (!playlist.getItemAt(index).isAsset()) {
            ++index;
        }
        final AudioItem item = playlist.getItemAt(index);
        final Dialog dialog = trackInfo(activity, index);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        // An asset track has none of the metadata or status views.
        for (final int id : new int[] { R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_text, R.id.shoutcast_text }) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void remoteFileWithoutTitleShowsEmbeddedTitle() throws Exception {
        final Audio423883 activity = startScreen();
        // Port 9 is never contacted; the shadow retriever answers by uri with the title registered
        // below.
        final String uri = "http://127.0.0.1:9/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded title");
        final int index = addItem(activity, uri, "", AudioItem.ItemType.REMOTE_FILE);
        assertEquals("Embedded title", text(trackInfo(activity, index), R.id.title_text));
        // The playlist's own item keeps its empty title.
        assertEquals("", playlistOf(activity).getItemAt(index).title);
    }

    @Test
    public void liveStreamShowsStatusAndListeners() throws Exception {
        // Fields split on commas: 12 current, 1 status (online), 30 peak, 100 max, 20 unique, 128
        // kbps, and everything after the sixth comma is the song, so its own comma is kept.
        final String uri = this.serve("<html><head></head><body>12,1,30,100,20,128,Song, with a comma</body></html>");
        final Audio423883 activity = startScreen();
        final int index = addItem(activity, uri, "Radio", AudioItem.ItemType.LIVE_STREAM);
        final Dialog dialog = trackInfo(activity, index);
        // The status page is requested with a browser-style User-Agent.
        assertTrue(this.userAgent.startsWith("Mozilla/"));
        // The item title, a blank line, then the current song.
        assertEquals("Radio" + NL + NL + "Song, with a comma", text(dialog, R.id.title_text));
        // Current 12 of 20 unique listeners, peak 30, max 100, 128 kbps.
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
                + activity.getString(R.string.metadata_current_listeners, 12, 20) + NL
                + activity.getString(R.string.metadata_peak_listeners, 30) + NL
                + activity.getString(R.string.metadata_max_listeners, 100) + NL
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        // The status heading shows only when the page parsed.
        assertTrue(shown(dialog, R.id.shoutcast_heading));
    }

    @Test
    public void badStatusPageShowsPlainInfoAndIsNotFetchedAgain() throws Exception {
        // A page without the comma fields counts as failed.
        final String uri = this.serve("<html><body>Not a status page</body></html>");
        final Audio423883 activity = startScreen();
        final int index = addItem(activity, uri, "Radio", AudioItem.ItemType.LIVE_STREAM);
        Dialog dialog = trackInfo(activity, index);
        // Failure falls back to the plain title and hides the status text.
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, this.fetches.get());

        dialog.dismiss();
        dialog = trackInfo(activity, index);
        assertEquals("Radio", text(dialog, R.id.title_text));
        // Reopening the dialog does not refetch: the failed lookup is remembered for this item.
        assertEquals(1, this.fetches.get());
    }
}
