/*
 * Plays a Playlist through one MediaPlayer at a time. Control arrives as started intents carrying
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, or as direct calls from a client bound through
 * LocalBinder. Each track goes startAt, setSource, prepareAsync, then onPrepared, and ends in
 * onCompletion or onError. Every state change is copied into the playlist and broadcast. Playlists
 * loaded on the playlist manager's thread reach the running instance through the static
 * onPlaylistLoaded and onPlaylistExpanded, which post to the main thread.
 */
package qq.abc4apps.tupac;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service that plays the tracks of one playlist through
 * MediaPlayer and reports every change to the screen by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel in broadcasts and preferences, so they must stay as written.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "qq.abc4apps.tupac.audio.action.PLAY";
    private static final String ACTION_PAUSE = "qq.abc4apps.tupac.audio.action.PAUSE";
    private static final String ACTION_STOP = "qq.abc4apps.tupac.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "qq.abc4apps.tupac.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "qq.abc4apps.tupac.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "qq.abc4apps.tupac.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "qq.abc4apps.tupac.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "qq.abc4apps.tupac.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "qq.abc4apps.tupac.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "qq.abc4apps.tupac.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "qq.abc4apps.tupac.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "qq.abc4apps.tupac.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "qq.abc4apps.tupac.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "qq.abc4apps.tupac.broadcast.ERROR";

    private static final String EXTRA_STATE = "qq.abc4apps.tupac.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "qq.abc4apps.tupac.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "qq.abc4apps.tupac.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "qq.abc4apps.tupac.extra.ERROR_MESSAGE";

    /**
     * The running instance, set in onCreate and cleared in onDestroy, so the playlist manager's
     * static calls can reach it.
     */
    private static volatile AudioService instance;

    /**
     * The track to play once a playlist arrives while autoplay is set.
     */
    int startIndex;
    /**
     * Set while a PLAY waits for its playlist to load. playlistArrived starts the track only while
     * it is true.
     */
    private boolean autoPlay;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Non-null exactly while a track is loaded: Preparing, Playing or Paused.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set by setSource when the track plays from its uri over the network, and cleared at each
     * startAt.
     */
    private boolean streaming;
    /**
     * The last player type a PLAY carried, sent with every state broadcast. A PLAY without the
     * extra keeps the previous value.
     */
    private int playerType;

    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // A handler on the main looper, used to move playlist deliveries off the manager's thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Published last, after handler and broadcaster are set, so deliver never finds an
        // instance without its handler.
        instance = this;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, through which clients call the
        // public methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                this.handlePlay(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                this.pause();
            }
            else if (ACTION_STOP.equals(action)) {
                this.stopPlayback();
            }
            else if (ACTION_PREVIOUS.equals(action)) {
                // When previousTrack or advance returns false, the player is left as it is.
                if (this.playlist != null && this.playlist.previousTrack()) {
                    this.startAt(this.playlist.getCurrentIndex());
                }
            }
            else if (ACTION_NEXT.equals(action)) {
                if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    this.startAt(this.playlist.getCurrentIndex());
                }
            }
        }
        // If the process is killed, the service is not restarted, so playback does not resume by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending playlist deliveries are dropped, so none can start a player on a destroyed
        // service.
        this.handler.removeCallbacksAndMessages(null);
        this.releasePlayer();
        this.state = PlaybackState.Stopped;
        if (this.playlist != null) {
            // The playlist can outlive the service, so its state is reset for the list rows.
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        // Cleared only if the field still holds this instance, so a newer service created
        // meanwhile keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY naming a playlist the service does not hold comes from a finished download while the
     * screen is gone: the playlist manager is asked to load it, and the track plays once it
     * arrives through onPlaylistLoaded or onPlaylistExpanded.
     */
    private void handlePlay(final Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds the playlist of ownerClass "A", and a PLAY names "B" at index
        // 3. startIndex becomes 3, autoplay is set and the load intent is sent; nothing plays
        // until a playlist arrives with an item at index 3. A PLAY naming "A", or carrying no
        // playlist extra, plays at once.
        if (intent.hasExtra(EXTRA_PLAYLIST_ID) && (this.playlist == null || !ObjectUtils.equal(playlistId, this.playlist.ownerClass))) {
            this.startIndex = index;
            this.setAutoPlay(true);
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    load.send();
                }
                catch (PendingIntent.CanceledException ex) {
                    // If the load intent cannot be sent, the wait is cancelled, so a playlist that
                    // arrives later does not start playback unasked.
                    this.setAutoPlay(false);
                }
            }
            return;
        }
        this.play(index);
    }

    /**
     * Plays the track at the index, or at the playlist's current index when it is negative, or
     * else at startIndex. The track already loaded resumes if paused and otherwise goes on.
     */
    private void play(final int index) {
        if (this.playlist == null) {
            return;
        }
        // Example: with index -1 and the playlist at index 2, track 2 plays. If the playlist has
        // no current index either, the fallback is startIndex.
        int target = index >= 0 ? index : this.playlist.getCurrentIndex();
        if (target < 0) {
            target = this.startIndex;
        }
        final AudioItem item = this.playlist.getItemAt(target);
        if (item == null) {
            return;
        }
        // When the same track is already loaded, only the index is updated. A Playing or Preparing
        // track is left running rather than restarted.
        if (this.player != null && AudioItem.isSameTrack(item, this.currentItem)) {
            this.playlist.setCurrentIndex(target);
            if (this.state == PlaybackState.Paused) {
                this.player.start();
                this.setState(PlaybackState.Playing);
            }
            return;
        }
        this.startAt(target);
    }

    /**
     * Loads the track at the index into a new player and prepares it; onPrepared starts it.
     */
    private void startAt(final int index) {
        final AudioItem item = (this.playlist != null) ? this.playlist.getItemAt(index) : null;
        if (item == null) {
            this.stopPlayback();
            return;
        }
        this.playlist.setCurrentIndex(index);
        // Only the new player is held in the field, and the callbacks compare against it, so
        // events from a replaced player are ignored.
        this.releasePlayer();
        this.currentItem = item;
        this.streaming = false;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        this.player = mediaPlayer;
        // The broadcasts go out in this order: state Preparing, then TRACK_CHANGED, then the new
        // title.
        this.setState(PlaybackState.Preparing);
        this.send(new Intent(BROADCAST_TRACK_CHANGED));
        final Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, this.getTitle());
        this.send(text);
        try {
            this.setSource(mediaPlayer, item);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException ex) {
            // A source that cannot be set or prepared fails synchronously, without an onError
            // call, so playback is stopped and the error reported here.
            this.fail();
        }
    }

    /**
     * Assets play from the playlist's assets folder, downloaded remote files from the download
     * cache, and everything else from its uri over the network.
     */
    private void setSource(final MediaPlayer mediaPlayer, final AudioItem item) throws IOException {
        if (item.isAsset()) {
            final String folder = this.playlist.folder;
            // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3". With no
            // folder, the uri is itself the asset path.
            final String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            final AssetFileDescriptor fd = this.getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally {
                // MediaPlayer holds its own reference once setDataSource returns, so the
                // descriptor is closed right away.
                fd.close();
            }
            return;
        }
        // The cache is used only if AudioCacheService currently holds the map registered under
        // this name. Without it, cacheable tracks stream.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Only cacheable items whose record counts as in cache play from the file. A queued or
        // downloading one still streams.
        if (item.isCacheable() && cache != null && cache.isInCache(item.uri)) {
            mediaPlayer.setDataSource(cache.getFilePath(item.uri));
            return;
        }
        this.streaming = true;
        mediaPlayer.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // A player replaced while it was preparing can still report; only the current one is
        // started.
        if (mediaPlayer != this.player) {
            return;
        }
        mediaPlayer.start();
        this.setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != this.player) {
            return;
        }
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            this.startAt(this.playlist.getCurrentIndex());
        }
        else {
            // stopPlayback also calls stopSelf, so the started service ends after the last track.
            this.stopPlayback();
        }
    }

    /**
     * Returning true keeps MediaPlayer from calling onCompletion after the error.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (mediaPlayer == this.player) {
            this.fail();
        }
        return true;
    }

    /**
     * Stopped goes out before ERROR, because the screen blanks the title on Stopped and then shows
     * the message.
     */
    private void fail() {
        // Example: a track titled "Intro" gives the audio_error_playing text formatted with
        // "Intro"; an untitled track uses its uri instead.
        final String message = this.getString(R.string.audio_error_playing, this.getTitle());
        this.stopPlayback();
        final Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.send(error);
    }

    private void pause() {
        // Only a Playing track pauses. A pause during Preparing is ignored, and the track still
        // starts once it is prepared.
        if (this.player != null && this.state == PlaybackState.Playing) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
        }
    }

    /**
     * Keeps the playlist and the last item; the service goes away once nothing is bound.
     */
    private void stopPlayback() {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            // Nulled so that no call reaches a released player, and so that the current-player
            // checks in the callbacks fail for it.
            this.player = null;
        }
    }

    /**
     * The playlist's own state follows, so the list rows show what the player does.
     */
    private void setState(final PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Every state broadcast carries the state name and the current playerType.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.send(intent);
    }

    private void send(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        deliver(playlist);
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        deliver(playlist);
    }

    /**
     * The manager calls from its worker thread, so the playlist is handed over on the main thread.
     */
    private static void deliver(final Playlist playlist) {
        // The instance is read once into a local, so a concurrent onDestroy cannot cause a null
        // call. A playlist that arrives with no service running is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /**
     * Only a waiting download-and-play takes the playlist, and only once it holds the track.
     */
    private void playlistArrived(final Playlist playlist) {
        // Example: while waiting for index 5, a playlist whose getItemAt(5) is null is ignored,
        // and autoplay stays set for a later delivery that holds the track.
        if (this.autoPlay && playlist.getItemAt(this.startIndex) != null) {
            // Autoplay is cleared before startAt, so a second delivery of the same playlist does
            // not restart the track.
            this.setAutoPlay(false);
            this.setPlaylist(playlist);
            this.startAt(this.startIndex);
            // Reset after the start, so a later play with no current index begins at track 0.
            this.startIndex = 0;
        }
    }

    /**
     * The action strings are private; clients use these getters to build intents for
     * onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes on the current state, so its rows match the player at once.
            playlist.playbackState = this.state;
        }
    }

    /**
     * Clearing autoplay also drops a waiting download-and-play.
     */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatModeSetting then reports OFF.
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatModeSetting() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleModeSetting() {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    /**
     * False only while a paused track is held, which the screen's autoplay leaves alone.
     */
    public boolean isActive() {
        return this.state != PlaybackState.Paused;
    }

    public boolean hasCurrentTrack() {
        // Both must be set. After stopPlayback the last item is kept but the player is gone, so
        // this is false.
        return this.player != null && this.currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The current item's title, its uri when it has none, or "no track".
     */
    public String getTitle() {
        final AudioItem item = this.currentItem;
        if (item == null) {
            return this.getString(R.string.no_track);
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        // Null when the item has neither a title nor a uri.
        return item.uri;
    }

    /**
     * Milliseconds into the track, or -1 before it is prepared.
     */
    public int getPosition() {
        // During Preparing the player exists but position and duration are not yet valid, hence
        // -1.
        if (this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused)) {
            return this.player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The track's length in milliseconds, or -1 before it is prepared.
     */
    public int getDuration() {
        if (this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused)) {
            return this.player.getDuration();
        }
        return -1;
    }

    public void seekTo(final int position) {
        if (this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused)) {
            this.player.seekTo(position);
            // POSITION_CHANGED goes out as soon as the seek is requested, carrying the requested
            // position rather than where MediaPlayer ends up.
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            this.send(intent);
        }
    }

    /**
     * True when the current track plays from the network rather than the assets or the download
     * cache.
     */
    public boolean isStreamingTrack() {
        // The player check makes this false after a stop, even though streaming keeps its last
        // value until the next startAt.
        return this.player != null && this.streaming;
    }
}
