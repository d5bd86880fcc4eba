/*
 * Drives the audio screen and the player service it binds, end to end under Robolectric. Each test
 * taps rows or buttons, then pumps the started-service queue through Host so the service acts on
 * the intents and the screen's receivers update the controls. setUp must create the services with
 * Host.start before the activity is built, because the screen binds to them during setup. The fake
 * media player gives every source the same length, so time and track-end checks can be worked out
 * from LENGTH. closeScreen tears the activity down and is also called mid-test to simulate a
 * restart.
 */
package qq.abc4apps.tupac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player bound into the audio screen: taps and transport buttons go to the service as the
 * screen sends them, and the controls show what it broadcasts back.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /** Every data source is a 65 s track that prepares at once. */
    private static final int LENGTH = 65000;

    private ActivityController<Audio423883> controller;
    private Audio423883 screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // Each MediaInfo carries LENGTH as the duration and 0 as the preparation delay. It is set
        // before any player exists, so every prepare in the test sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Host.start must come before buildActivity: the screen's bindService calls are answered
        // with the binders Host registered. That makes player the very instance the screen talks
        // to.
        Host.start();
        this.player = Host.service(AudioService.class);
        this.controller = Robolectric.buildActivity(Audio423883.class).setup();
        this.screen = this.controller.get();
        // The manager finds no playlist file, expands the bundled tracks and saves them.
        Host.runStartedServices();
    }

    /** The screen's receivers stay in the process-wide LocalBroadcastManager until it stops. */
    @After
    public void closeScreen() throws Exception {
        // The null check lets a test call closeScreen itself without the @After call tearing the
        // screen down twice. Running started services afterwards carries out whatever the teardown
        // sent.
        if (this.controller != null) {
            this.controller.pause().stop().destroy();
            this.controller = null;
            Host.runStartedServices();
        }
    }

    @Test
    public void tappedTrackPlaysAndPauseBlinksTheTime() throws Exception {
        this.tap(0);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, this.player.getPlaylist().playbackState);
        assertEquals("Low Tone", this.text(R.id.track_title));
        assertEquals(TimeFormatter.format(LENGTH), this.text(R.id.time_total));
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        assertFalse(this.player.isStreamingTrack());

        // One second of playback is let pass so the resumed position can later be checked against
        // 1000 ms.
        this.idleFor(1000);
        this.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.player.getPlaybackState());
        final View time = this.screen.findViewById(R.id.time_current);
        boolean hidden = false;
        // The paused time label blinks, so it is polled in 500 ms steps, up to 2 s, until one poll
        // catches it INVISIBLE; a single fixed wait could land on a visible phase.
        for (int i = 0; i < 4 && !hidden; i++) {
            this.idleFor(500);
            hidden = time.getVisibility() == View.INVISIBLE;
        }
        assertTrue(hidden);

        // Play on the paused track resumes it where it was.
        this.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        // At least the second played before the pause is kept, showing that play did not restart
        // the track from 0.
        assertTrue(this.player.getPosition() >= 1000);
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRow() throws Exception {
        // With nothing played yet, the menu item can only show the no-current-track toast.
        assertTrue(shadowOf(this.screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(this.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        this.tap(3);
        final RecyclerView list = this.screen.playlistView;
        // Scrolling to the top and laying the list out only 40 px tall leaves row 3 outside the
        // rendered rows, so it has no view.
        list.scrollToPosition(0);
        Host.layOut(list, 40);
        assertNull(list.getLayoutManager().findViewByPosition(3));
        assertTrue(shadowOf(this.screen).clickMenuItem(R.id.goto_current_track));
        Host.layOut(list, 40);
        // The same 40 px layout now holds row 3, showing the menu item scrolled to the playing
        // row.
        assertNotNull(list.getLayoutManager().findViewByPosition(3));
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() throws Exception {
        // Repeat is off: nothing follows the last track, and it stops when it ends.
        this.tap(3);
        // Row 3 is the last of the four bundled tracks and the streaming one, so next is refused
        // and the title stays on it.
        this.click(R.id.next);
        assertEquals("Groove Salad Radio", this.text(R.id.track_title));
        assertTrue(this.player.isStreamingTrack());
        // Idling past the 65 s length plus 100 ms lets the fake player complete the track; with no
        // next track the player ends Stopped.
        this.idleFor(LENGTH + 100);
        assertEquals(AudioService.PlaybackState.Stopped, this.player.getPlaybackState());

        // Off, one track, all tracks: now the ends wrap around.
        this.click(R.id.indicator_repeat);
        this.click(R.id.indicator_repeat);
        // The last track is tapped again because the earlier run left it stopped.
        this.tap(3);
        this.click(R.id.next);
        assertEquals("Low Tone", this.text(R.id.track_title));
        assertEquals(0, this.player.getPlaylist().getCurrentIndex());
        // Next from the last row wrapped to index 0; prev from 0 wraps back to the last row.
        this.click(R.id.prev);
        assertEquals("Groove Salad Radio", this.text(R.id.track_title));
        // With all tracks repeating, the end of the last track wraps to track 0 and playback goes
        // on.
        this.idleFor(LENGTH + 100);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getPlaybackState());
        assertEquals("Low Tone", this.text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistNotHeldPlaysOnceTheManagerLoadsIt() throws Exception {
        // The owner id is read before the screen goes, so the new player can be asked for the same
        // playlist.
        final String owner = this.player.getPlaylist().ownerClass;
        this.closeScreen();
        // The player comes up anew, holding nothing, when the download finishes.
        Host.start();
        // Host.start built a new AudioService, so fresh holds no playlist and the earlier player
        // is no longer in Host.bound.
        final AudioService fresh = Host.service(AudioService.class);
        final Application app = RuntimeEnvironment.getApplication();
        final Intent play = new Intent("qq.abc4apps.tupac.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("qq.abc4apps.tupac.extra.TRACK_INDEX", 2);
        play.putExtra("qq.abc4apps.tupac.extra.PLAYLIST_ID", owner);
        play.putExtra("qq.abc4apps.tupac.extra.PLAYLIST_MANAGER_PREFIX", Audio423883_PlaylistManager.getActionPrefix());
        final Intent load = Audio423883_PlaylistManager.createLoadIntent(app, "Audio423883_playlist.json");
        play.putExtra("qq.abc4apps.tupac.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        // Calling onStartCommand directly hands over the play request at once; right after it the
        // player still holds no playlist, so the play has to wait.
        fresh.onStartCommand(play, 0, 1);
        assertNull(fresh.getPlaylist());

        // Running started services lets the load go through; once the manager holds the playlist,
        // the waiting play resumes at track 2.
        Host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, fresh.getPlaybackState());
        assertEquals("SoundHelix Song 1", fresh.getTitle());
        assertEquals(2, fresh.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackThatCannotBePreparedShowsTheErrorAsTitle() throws Exception {
        // The fake player is made to throw on preparing track 3's URI, so tapping that row fails
        // at the prepare step.
        ShadowMediaPlayer.addException(DataSource.toDataSource(this.player.getPlaylist().getUriAt(3)), new IOException("refused"));
        this.tap(3);
        assertEquals(AudioService.PlaybackState.Stopped, this.player.getPlaybackState());
        // The title field shows the error string formatted with the track's name instead of the
        // bare name.
        assertEquals(this.screen.getString(R.string.audio_error_playing, "Groove Salad Radio"), this.text(R.id.track_title));
    }

    /**
     * Scrolls the row into view and idles so its view holder is bound, since
     * findViewHolderForAdapterPosition returns null for an unbound row. Then it clicks the row and
     * runs the intents the click started.
     */
    private void tap(final int position) throws Exception {
        this.screen.playlistView.scrollToPosition(position);
        Host.idle();
        this.screen.playlistView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.runStartedServices();
    }

    /**
     * Runs the service intents the click started, so the player has acted before the caller
     * asserts.
     */
    private void click(final int id) throws Exception {
        this.screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private String text(final int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by millis, running the handlers and the fake player's
     * events that fall due in that span.
     */
    private void idleFor(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
