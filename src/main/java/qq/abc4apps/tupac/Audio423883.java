/*
 * Shows one playlist of audio tracks with transport controls, a seek bar and shuffle and repeat
 * indicators, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built here from four string-array resources or loaded
 * and expanded by Audio423883_PlaylistManager, whose broadcasts swap in the new playlist and
 * reconcile it with the service's copy. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so the service fields are only live between the two.
 * Shuffle and repeat modes persist in a named preferences file and are mirrored into both the
 * activity's playlist and the service's.
 */
package qq.abc4apps.tupac;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements all three listener interfaces so control buttons, row taps and row context menus all
 * call back into this one instance; refreshPlaylistView passes this for both adapter listeners.
 */
public class Audio423883 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance; its only use here is isParentReachable, which asks it about the
     * "material" parent with this activity.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

    private static boolean enabled;

    /**
     * Scroll offset of the track info dialog's scroll view. It is captured in onSaveInstanceState
     * while that dialog is showing, reset to 0 for each newly shown info, and reapplied by a post
     * in onPrepareDialog once the view has laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text shown by dialog 2. fillTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set when Track info is chosen and cleared by
     * showTrackInfo, by cancelling or by a failed asset open. It is saved as "GettingTrackInfo",
     * and onCreate treats a restored non-null value as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Loader currently fetching track info, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it with interruption.
     */
    BaseLoadTask currentLoader;
    /**
     * Declared volatile so a write from another thread is seen by the UI thread. isNewBadHtml
     * compares a URI against it, and a live stream whose URI equals it is shown with empty station
     * info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager, loaded from or saved to the JSON
     * file, rather than being built from resources here; onRestart and onStop use it to decide
     * whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played as soon as both the
     * service and the playlist are present; the service connection and refreshPlaylistView clear
     * it once used.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, non-null only while the menu keeps it (needsRefresh); its action view
     * is swapped for a progress layout while an expansion runs.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it; saved as "StartProgressWhenActionReady" so a recreation keeps it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; in onCreate it also
     * switches the playlist load to a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The activity's working playlist. It can be replaced by the service's own instance when both
     * are the same playlist, or by the manager's when a load or expansion broadcast arrives, so
     * other code should not hold on to an earlier reference.
     */
    private Playlist playlist;

    /**
     * -1 means not resolved yet; onCreate fills it from ColorUtils only in that case.
     */
    int accentColor;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-sound request (codes 1, 2, 3) across
     * the write-settings screen, the rationale dialog and the permission result; -1 in either
     * means nothing is pending, and every path that ends the request resets both.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private StreamType streamType;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * defaultIconColor tints active controls and on-states; indicatorColor tints the shuffle and
     * repeat indicators when they are off. applyThemeColor recomputes both from the toolbar theme
     * or from a given icon color.
     */
    private int defaultIconColor;
    private int indicatorColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * against the no_track string to decide whether a service title or a blank may overwrite it,
     * and saved as "StatusText".
     */
    private String statusText;
    private AudioCacheApi serviceHolder;
    /**
     * serviceBound becomes true on connection; serviceBindRequested becomes true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is also undone.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches for the context menu entries; a ringtone entry also needs telephony, and
     * shareVisible decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    /**
     * Alternates on each blink tick; the tick shows the current time when it is true and hides it
     * when false.
     */
    private boolean blinkOn;
    /**
     * Created on the constructing thread, the main thread for an activity, so runnables posted to
     * it from loader work run where views may be touched.
     */
    private final Handler uiHandler;
    private int toolbarColor;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once, by whichever comes first of the player connection and refreshPlaylistView with a
     * service present, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation;

    /**
     * Set from the binder in the player connection and set to null in onDestroy; nearly every use
     * checks it for null first because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * The same bound and requested pair as for the player, applied to the cache service
     * connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation started on each cache connection and cancelled in onStop.
     */
    private Audio423883.CacheSyncTask syncTask;
    /**
     * Each receiver field is null while unregistered; onStart registers only the null ones and
     * onStop unregisters and nulls them, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate; all three receivers listen through it, so they get only broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Views looked up lazily on first use; onStop drops titleView and seekBar so the next use
     * looks them up afresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Drives the paused-state blink of the current time; startBlinking and stopBlinking work its
     * handler, task and running flag directly.
     */
    private BlinkTimer blinkTimer;
    /**
     * Moves the seek bar and time text to the service's position once a second and reposts itself
     * only while the service is playing, so it stops on pause or stop; refreshControls starts it
     * again.
     */
    private Runnable progressUpdater;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Fields get their sentinels here (-1 for no request, track, rotation or resolved color), and
     * the two service connections are created once, because unbindService must receive the same
     * ServiceConnection object that was bound.
     */
    public Audio423883() {
        this.syncTask = null;
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamType = StreamType.STREAM;
        this.toast = null;
        this.defaultIconColor = -536870913;
        this.indicatorColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkOn = false;
        this.uiHandler = new Handler();
        this.autoPlayTrack = -1;
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is the app's LocalBinder, and serviceRef.get() yields the service
                // instance; the null checks that follow cover a null result.
                Audio423883.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                Audio423883.this.serviceBound = true;
                // Controls are refreshed first so the seek bar and buttons match the service
                // before the playlists are reconciled.
                Audio423883.this.refreshControls();
                if (Audio423883.this.audioService != null && Audio423883.this.isPlayingCurrentPlaylist() && Audio423883.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio423883.this.startBlinking();
                }
                // If the service already holds a non-empty playlist that is the same playlist, the
                // activity adopts the service's instance so both share one current index and
                // state. A different non-empty playlist is left alone, and only an empty or
                // missing one receives the activity's playlist.
                if (Audio423883.this.playlist != null && Audio423883.this.audioService != null) {
                    final Playlist playlist = Audio423883.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio423883.this.playlist.isSamePlaylist(playlist)) {
                            Audio423883.this.playlist = playlist;
                            // Handing over or adopting a playlist pairs startIndex = 0 with auto
                            // play turned off, the same pair used at every hand-over in this
                            // class.
                            Audio423883.this.audioService.startIndex = 0;
                            Audio423883.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio423883.this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio423883.this.audioService.setPlaylist(Audio423883.this.playlist);
                        Audio423883.this.audioService.startIndex = 0;
                        Audio423883.this.audioService.setAutoPlay(false);
                    }
                    // An explicit launch track takes priority over autoPlayPending, and both are
                    // cleared so a later reconnect does not start playback again. For example a
                    // launch with AutoPlayTrack 2 plays track 2 here and resets the field to -1.
                    if (Audio423883.this.autoPlayTrack >= 0) {
                        Audio423883.this.playTrack(Audio423883.this.autoPlayTrack);
                        Audio423883.this.autoPlayTrack = -1;
                        Audio423883.this.autoPlayPending = false;
                    }
                    else if (Audio423883.this.autoPlayPending) {
                        Audio423883.this.playTrack(0);
                        Audio423883.this.autoPlayPending = false;
                    }
                }
                // Icons are set from the stored modes once the service is known.
                Audio423883.this.updateShuffleIcon(Audio423883.this.getShuffleMode());
                Audio423883.this.updateRepeatIcon(Audio423883.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                Audio423883.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Points the cache service at the main cache file before reconciling records. With
                // no cache loaded it just sets the file; with a different named file loaded, that
                // file is saved and unloaded first, so for a current "other.dat" the calls are
                // saveCache("other.dat"), unloadCache("other.dat"), then setCurrentFile with the
                // main name and false; with a cache loaded but no file name, the second argument
                // is true.
                Audio423883.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                Audio423883.this.cacheServiceBound = true;
                final AudioCacheService cacheService = Audio423883.this.audioCacheService;
                final String mainCacheFile = "audio_cache.dat";
                if (mainCacheFile.length() > 0) {
                    if (cacheService.cache != null) {
                        if (!mainCacheFile.equals(cacheService.currentFile)) {
                            if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                                cacheService.setCurrentFile(mainCacheFile, true);
                            }
                            else {
                                cacheService.saveCache(cacheService.currentFile);
                                cacheService.unloadCache(cacheService.currentFile);
                                cacheService.setCurrentFile(mainCacheFile, false);
                            }
                        }
                    }
                    else {
                        cacheService.setCurrentFile(mainCacheFile, false);
                    }
                }
                // The activity's own cache file gets merged into the main one and deleted
                final String activityCacheFile = "Audio423883_cache.dat";
                // The merge runs in AudioCacheLoader, started from the cache service's context,
                // and is skipped when the cache service has recorded the file as not found or
                // already uses it as its current file.
                if (activityCacheFile.length() > 0 && !AudioCacheService.wasNotFound(cacheService, activityCacheFile)
                        && !activityCacheFile.equals(cacheService.currentFile)) {
                    final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("qq.abc4apps.tupac.extra.FILENAME", activityCacheFile);
                    intent.putExtra("qq.abc4apps.tupac.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
                // The cache records are checked against the files and the player once connected.
                Audio423883.this.syncTask = new CacheSyncTask();
                // A new task per connection; its activity field is set before execute because
                // doInBackground reads it on a worker thread.
                Audio423883.this.syncTask.activity = Audio423883.this;
                Audio423883.this.syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio423883.this.cacheServiceBound = false;
                Audio423883.this.serviceHolder = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The tick needs the current time view. With blinkOn starting false, the first
                // tick after construction hides the text and the next one shows it.
                if (Audio423883.this.currentTimeView != null) {
                    Audio423883.this.currentTimeView.setVisibility(Audio423883.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio423883.this.blinkOn = !Audio423883.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio423883.this.audioService != null) {
                    if (Audio423883.this.seekBar != null) {
                        final int position = Audio423883.this.audioService.getPosition();
                        // A position of -1 means the service has none; it is shown as 0:00, and
                        // the bar gets the same -1, which the bar's range limits.
                        if (position != -1) {
                            Audio423883.this.seekBar.setProgress(position);
                            Audio423883.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio423883.this.seekBar.setProgress(position);
                            Audio423883.this.setCurrentTime("0:00");
                        }
                        // Reposting only while playing ends the loop on its own once playback
                        // pauses or stops.
                        if (Audio423883.this.audioService.isPlaying()) {
                            Audio423883.this.seekBar.postDelayed(Audio423883.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        enabled = true;
    }

    @Override
    public void onItemClick(final int n) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (n >= 0) {
            this.playTrack(n);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and item ids carry the track index, which onContextItemSelected
     * reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12
     * download, 13 cancel download, 19 delete download, 14 and 15 play, 16 pause, 17 stop, 18 play
     * from start.
     */
    @Override
    public void onItemContextMenu(final ContextMenu contextMenu, final int n) {
        // An index outside the playlist, or no playlist at all, leaves the menu empty; a null item
        // still gets a generic header and the sound and share entries.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItemAt(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry needs both the switch and telephony, matching the check
            // setSystemSound makes again later.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Downloads are offered for a cacheable item that is not live, by its cache state.
                if (item.isCacheable() && !item.type.isLive()) {
                    // The state defaults to NONE when the cache service or its cache is not
                    // available, which leads to the two download entries.
                    final CacheItem.CacheState state = (this.audioCacheService != null && this.audioCacheService.cache != null) ? this.audioCacheService.cache.getState(item.uri) : CacheItem.CacheState.NONE;
                    // A cached copy takes precedence over the state, so a cached item offers only
                    // delete.
                    if (this.audioCacheService != null && this.audioCacheService.isInCache(item.uri)) {
                        contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else {
                        contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                    }
                }
                // Pause (or play when paused), stop and play from the start are for the track this
                // playlist is playing. Any other track can be played.
                if (this.isPlayingCurrentPlaylist() && this.playlist.getCurrentIndex() == n && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    if (this.audioService.isPlaying()) {
                        contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                    }
                    else {
                        contextMenu.add(15, n, 0, R.string.audio_context_menu_play);
                    }
                    contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, n, 0, R.string.audio_context_menu_restart);
                }
                else {
                    contextMenu.add(14, n, 0, R.string.audio_context_menu_play);
                }
            }
        }
    }

    /**
     * Builds the share text for an item. With a title, any present album, artist and year follow
     * in that order inside parentheses, and a linked item gets its uri after a space; for example
     * title "Song", artist "Art", year "1999" and no album give "Song (Art, 1999)". Without a
     * title the uri alone is used, or "" when it is null or empty. The result always goes through
     * the listening_to format string.
     */
    private String describeTrack(final AudioItem item) {
        String string = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                string = title;
                if (hasAlbum || hasArtist || hasYear) {
                    string = title + " (";
                    if (hasAlbum) {
                        string += album;
                        if (hasArtist) {
                            string += ", " + artist;
                        }
                        if (hasYear) {
                            string += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        string += artist;
                        if (hasYear) {
                            string += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        string += year;
                    }
                    string += ")";
                }
                String string2 = string;
                if (item.hasLink()) {
                    if (string.length() > 0) {
                        string += " ";
                    }
                    string2 = string + item.uri;
                }
                string = string2;
            }
            else {
                string = "";
                final String uri = item.uri;
                if (uri != null) {
                    string = "";
                    if (uri.length() > 0) {
                        string = item.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, string);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and become the
     * RingtoneManager sound types. The pending pair is stored first because the rationale dialog and the permission
     * result both finish the request later.
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without the permission it is asked for, using the request code as the permission request
        // code, so onRequestPermissionsResult switches on the same 1, 2 and 3.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale path defers the request until the user confirms; the confirmation then
            // asks using the stored pendingRequestCode, which holds the same value as the
            // parameter at that point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // Any other button, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio423883.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio423883.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio423883.this.pendingRequestCode = -1;
                                Audio423883.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio423883.this.pendingRequestCode = -1;
                        Audio423883.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system dialog is asked for directly; the result arrives in
            // onRequestPermissionsResult with the pending pair still set.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        else {
            // With the permission already granted the sound is set at once; a code other than 1, 2
            // or 3 sets nothing, and the pending pair is cleared either way.
            switch (pendingRequestCode) {
                case 1: {
                    this.setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing the given value as the
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("qq.abc4apps.tupac.Audio423883.PlaylistManager.action.LOAD", null, this, Audio423883_PlaylistManager.class);
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.FILENAME", "Audio423883_playlist.json");
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio423883_activity_title);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; the cancel listener covers back presses and touches outside, so every way of
     * closing the dialog reaches one of the two.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return Audio423883.helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fills the dialog fields for an item. A null info, or the exact instance returned by
     * ShoutcastInfo.empty() (compared by identity), gives just the item title and no station text.
     * Otherwise a non-empty song title is appended after two line separators, so "Radio" with song
     * "Tune" shows Radio, a blank line, then Tune, and the station text lists status, listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always blanked, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.songTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.songTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // Any non-zero status counts as online.
            shoutcast = this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSeparator
                    + this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Callable from any thread: it clears the loader and pending item at once, then posts the
     * dialog work to the UI thread, which replaces the progress dialog (id 3) with the info dialog
     * (id 2). Removing dialog 3 rather than dismissing it makes the next Track info request build
     * a fresh progress dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.currentLoader = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio423883.this.removeDialog(3);
                    Audio423883.this.fillTrackInfo(audioItem, shoutcastInfo);
                    // Newly shown info always opens scrolled to the top.
                    Audio423883.this.trackInfoScrollY = 0;
                    Audio423883.this.showingTrackInfo = true;
                    Audio423883.this.showDialog(2);
                    Audio423883.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps the current drawable and uses the active color,
     * while SEQUENTIAL and any other mode set the shuffle drawable with the inactive indicator
     * color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, reshuffling both on
     * SHUFFLE, then updates the icon, stores the mode name under "PLAYLIST_MODE" and shows the
     * optional message; the menu callers pass null, so they get no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffleItems();
            }
        }
        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy takes the activity's shuffled order when the activity has one
                // and the sizes agree, or when the service copy has no items, so both walk the
                // same order; for example 10 and 10 items copy, while 10 against 12 makes the
                // service shuffle on its own.
                boolean copied = false;
                if (this.playlist != null) {
                    if (this.playlist.shuffledItems != null) {
                        if (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && this.playlist.shuffledItems.size() != servicePlaylist.items.size()) {
                            copied = false;
                        }
                        else {
                            servicePlaylist.shuffledItems = new ArrayList<>(this.playlist.shuffledItems);
                            copied = true;
                        }
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffleItems();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences file before returning, on the calling thread.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Tints the repeat indicator: ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS keeps
     * the plain drawable, both in the active color, while OFF and any other mode use the inactive
     * indicator color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, and stores its name
     * under "REPEAT_MODE" so getRepeatMode returns it later; the toast shows only for a non-empty
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Pause is shown only while playing this playlist, and play otherwise, so exactly one of the
     * two is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; with lastBadHtml null any
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Null or empty text is ignored; the Toast is created once with empty text and then given each
     * new message.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * First step when system settings cannot be written: stores the pending pair, explains why,
     * and on OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then resumes with the storage permission step; any other answer drops the
     * request.
     */
    private void setWriteSettingsWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:qq.abc4apps.tupac"));
                        Audio423883.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio423883.this.pendingRequestCode = -1;
                        Audio423883.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio423883.this.pendingRequestCode = -1;
                Audio423883.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * -1 means derive the icon color from the toolbar theme's background; if that theme attribute
     * resolves to 0 the previous color stays. indicatorColor equals the icon color unless a
     * toolbar theme exists, in which case it is a blend of the toolbar background and the icon
     * color. Every control found is then tinted, each lookup tolerating a missing view.
     */
    private void applyThemeColor(final int iconColor) {
        int toolbarTheme;
        if (iconColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultIconColor = ThemeUtils.toIconColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
            }
        }
        else {
            this.defaultIconColor = iconColor;
        }
        this.indicatorColor = this.defaultIconColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.blend(ThemeUtils.getBackgroundColor(this, toolbarTheme), this.defaultIconColor);
        }
        final ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.defaultIconColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.defaultIconColor);
        }
        final ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, item valid, item not live, and
     * ringtones only with telephony. Each failure shows a long toast and returns.
     */
    private void setSystemSound(final int n, final int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem itemAt;
        if (this.playlist.isValidIndex(n)) {
            itemAt = this.playlist.getItemAt(n);
        }
        else {
            itemAt = null;
        }
        if (itemAt == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (itemAt.type.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Setting the sound is handed to SetRingtoneService with the item, the playlist's folder
        // and the RingtoneManager type; its outcome is broadcast as RINGTONE_SET or ERROR to the
        // ringtone receiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("qq.abc4apps.tupac.SetRingtoneService.AUDIO_ITEM", itemAt);
        intent.putExtra("qq.abc4apps.tupac.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("qq.abc4apps.tupac.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the write-settings screen opened by setWriteSettingsWithPermission. If writing is
        // now allowed and both pending values are set, the request goes on to the storage
        // permission step; if not, it is dropped. super runs afterwards for every request code.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; nothing happens until the service is bound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("qq.abc4apps.tupac.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("qq.abc4apps.tupac.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist the step goes to the service; otherwise
                // only the local current index moves and the list is redrawn, so the next Play
                // starts from there.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previousTrack();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.playlistView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item ids are track indexes set in onItemContextMenu, so -1 goes to super. Groups not
        // handled here go to super as well, but a handled group that breaks out, because its
        // action is switched off or its input is missing, still returns true and consumes the
        // selection.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Sound groups 1 to 3 share one chain: writable settings go straight to the
                // storage step, otherwise the write-settings dialog runs first and
                // onActivityResult continues it; the group number is the code carried through.
                case 1: {
                    if (!this.ringtoneEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        return true;
                    }
                    this.setWriteSettingsWithPermission(1, itemId);
                    return true;
                }
                case 2: {
                    if (!this.notificationEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        return true;
                    }
                    this.setWriteSettingsWithPermission(2, itemId);
                    return true;
                }
                case 3: {
                    if (!this.alarmEnabled) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        return true;
                    }
                    this.setWriteSettingsWithPermission(3, itemId);
                    return true;
                }
                case 4: {
                    if (!this.shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItemAt(itemId);
                        if (item != null) {
                            String string;
                            // An empty description falls back to the app name in the same format;
                            // without a playlist or item an error toast shows and the selection is
                            // still consumed.
                            if ((string = this.describeTrack(item)).length() == 0) {
                                string = this.getString(R.string.listening_to, this.getString(R.string.app_name));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                    break;
                }
                // Download and play builds a PLAY intent for the track, tagged with the playlist's
                // owner class, the manager's action prefix, the title when present and a nested
                // PendingIntent for loading the playlist file, and gives it to the cache service
                // as the action to run once the download is ready.
                case 11: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItemAt(itemId);
                    if (item == null || !item.isCacheable() || item.type.isLive()) {
                        break;
                    }
                    // Each PendingIntent gets a fresh request code, because with flags 0 a
                    // matching existing PendingIntent would be returned with its old extras
                    // instead of these.
                    final int nextId = IdGenerator.nextId();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("qq.abc4apps.tupac.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("qq.abc4apps.tupac.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("qq.abc4apps.tupac.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("qq.abc4apps.tupac.extra.PLAYLIST_ID", playlist.ownerClass);
                    }
                    playIntent.putExtra("qq.abc4apps.tupac.extra.PLAYLIST_MANAGER_PREFIX", Audio423883_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("qq.abc4apps.tupac.extra.TITLE", title);
                    }
                    final Intent load = Audio423883_PlaylistManager.createLoadIntent(this, "Audio423883_playlist.json");
                    playIntent.putExtra("qq.abc4apps.tupac.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
                    final PendingIntent playPendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                    // A bound cache service is called directly; otherwise the same request travels
                    // as a DOWNLOAD intent with the autoplay extras, which also starts the
                    // service.
                    if (playPendingIntent != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("qq.abc4apps.tupac.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("qq.abc4apps.tupac.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("qq.abc4apps.tupac.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Download only: the same checks as download and play, without a play action, and
                // AUTOPLAY false on the intent route.
                case 12: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItemAt(itemId);
                    if (item == null || !item.isCacheable() || item.type.isLive()) {
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadUri(item.uri);
                        return true;
                    }
                    final Intent downloadIntent = new Intent("qq.abc4apps.tupac.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("qq.abc4apps.tupac.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    return true;
                }
                // Cancelling sends CANCEL to FileDownloader with the uri, the current time and the
                // cache service's current file name, and only while the record is QUEUED or
                // DOWNLOADING; any other state falls through as a consumed no-op.
                case 13: {
                    if (this.playlist == null) {
                        break;
                    }
                    if (this.audioCacheService == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItemAt(itemId);
                    if (item == null) {
                        break;
                    }
                    final AudioCacheService audioCacheService = this.audioCacheService;
                    final String uri = item.uri;
                    if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                        final CacheItem.CacheState state = audioCacheService.cache.getState(uri);
                        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                            final Intent cancelIntent = new Intent("qq.abc4apps.tupac.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", uri);
                            cancelIntent.putExtra("qq.abc4apps.tupac.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("qq.abc4apps.tupac.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                            audioCacheService.startService(cancelIntent);
                            return true;
                        }
                        break;
                    }
                    break;
                }
                // Deleting uses the bound cache service when present and otherwise a DELETE intent
                // to it.
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItemAt(itemId);
                    if (item == null) {
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(item.uri);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("qq.abc4apps.tupac.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("qq.abc4apps.tupac.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    return true;
                }
                // Track info only records the item and shows dialog 3; onPrepareDialog for that id
                // picks the loader and starts it.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItemAt(itemId);
                        if (item != null) {
                            item.type.isLive();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the service holds this playlist and the index is
                // playable in it; the intent sent carries no index.
                case 16: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    final boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(itemId);
                    if (!onThisPlaylist) {
                        break;
                    }
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                case 17: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    final boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(itemId);
                    if (!onThisPlaylist) {
                        break;
                    }
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                // Play from start seeks the service to 0 and resets the stored progress for the
                // track's uri when the service is on this playlist; on another playlist only the
                // stored progress is reset, which needs the cache service. The list is then
                // redrawn.
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUriAt(itemId), 0);
                        reset = true;
                    }
                    if (!reset) {
                        break;
                    }
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the view before anything reads it: inflates the controls stub, wires click
     * listeners, prepares the list, restores saved state, reads the launch track, then either
     * starts a playlist load or builds the playlist, and finally applies ads, volume stream,
     * rotation and colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio423883_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; a null result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = this.findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.playlistView = this.findViewById(R.id.recycler);
        // The list's own size does not change with its contents, so adapter changes need no
        // relayout of the list itself.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.resolveColor(this);
        }

        boolean fetchingTrackInfo = false;
        // Keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html". fetchingTrackInfo records whether a track info fetch was running.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = (this.pendingItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();

        if (intent != null) {
            // -1 means no track was requested in the launch intent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from the file and any other is built right here from four parallel resource
        // arrays. When the manager is busy its broadcast will deliver the playlist, so only the
        // refresh flags are set on a fresh launch and the spinner is shown if it is expanding.
        if (!Audio423883_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A day's age is allowed. While track info is being shown or fetched, 0 is passed
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !fetchingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio423883/playlist_853952_532760_423883";
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
                final Resources resources = this.getResources();
                final String[] files = resources.getStringArray(R.array.Audio423883_track_files);
                final String[] titles = resources.getStringArray(R.array.Audio423883_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Audio423883_track_descriptions);
                final String[] trackTypes = resources.getStringArray(R.array.Audio423883_track_types);
                playlistBuilder.items = null;
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
                build: {
                    // All four arrays must have the same length; for example 5 files with 4 titles
                    // leave items null while the builder is still marked BUILT.
                    if (files != null && titles != null && descriptions != null && trackTypes != null && files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                        playlistBuilder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; ++i) {
                            // A cancelled build leaves the builder unfinished
                            if (playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break build;
                            }
                            // valueOf throws IllegalArgumentException if a type string names no
                            // ItemType constant.
                            final AudioItem.ItemType itemType = AudioItem.ItemType.valueOf(trackTypes[i]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = itemType;
                            final AudioItem audioItem = itemBuilder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    playlistBuilder.lastModified = System.currentTimeMillis();
                    playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.BUILT;
                }
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                // The owner class name identifies this playlist elsewhere, for example as
                // PLAYLIST_ID in the download-and-play intent.
                playlistBuilder.ownerClass = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                // Building inline ends with the adapter created or updated and any pending
                // autoplay attempted.
                this.refreshPlaylistView();
            }
        }
        else {
            // Only a fresh launch recomputes the flags; a recreation keeps the ones restored from
            // the bundle.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this);
                this.playlistExpandable = playlistExpandable;
                this.needsRefresh = playlistExpandable;
            }
            if (Audio423883_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);

        // "window" is the window service name; the rotation is read once here.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColor(-1);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The builder published first carries the id, owner and modes but no items. The
     * spinner starts at once and stops on PLAYLIST_EXPANDED or on an ERROR with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("qq.abc4apps.tupac.Audio423883.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio423883_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio423883/playlist_853952_532760_423883";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClass = this.getClass().getName();
        Audio423883_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio423883_track_files);
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio423883_track_titles);
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio423883_track_descriptions);
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio423883_track_types);
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.FILENAME", "Audio423883_playlist.json");
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this for both listeners, or hands the current playlist
     * to the existing one, then restores the saved scroll position from this activity's own
     * preferences. With both a playlist and a service, a launch track, or track 0 when
     * autoPlayPending, is played if the service is active or paused on another playlist; for
     * example a service paused on another playlist with autoPlayTrack 3 plays track 3.
     * autoPlayTrack is reset whether or not it played.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    // With no request pending nothing is played and nothing is reset.
                    return;
                }
                final boolean samePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isActive() || (this.audioService.isPaused() && !samePlaylist2)) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from this activity's getPreferences file that holds the
     * list position; both mode getters and setters use it.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("qq.abc4apps.tupac.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to "OFF"; for example a stored "ONE_TRACK" gives
     * ONE_TRACK. valueOf throws on a name that is no constant and never returns null, so the
     * fallbacks to the playlist, then the service, then OFF apply only when no preferences are
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatModeSetting();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (appPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleModeSetting();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes to this activity's own preferences, not the shared app file. NO_POSITION, meaning no
     * item is fully visible, is saved as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // Playback state and current index are saved alongside the scroll position
                        // when a playlist exists.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds this same playlist, whether it is playing, paused or
     * stopped; many controls and the service receiver act only when it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API level M write-settings access is granted at install, so the runtime check applies
     * only from M on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the telephony service name; PHONE_TYPE_NONE marks a device without a phone
        // radio.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view becomes a progress layout; otherwise
     * progressPending records the request so onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation() {
        boolean b = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            b = false;
        }
        this.progressPending = b;
    }

    /**
     * Clears both the spinner and any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * each time, and a missing one skips everything. When the service holds this playlist, the bar
     * is enabled and sized to the duration, the title is taken from the service if none is shown
     * yet or it shows no_track, and the updater is scheduled while playing; a duration of -1 shows
     * 0:00. Otherwise everything resets to a disabled idle state and the list is redrawn.
     */
    private void refreshControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }
                    String formattedText;
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        formattedText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        formattedText = "0:00";
                    }
                    this.setCurrentTime(formattedText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags seek, since setProgress calls made in code report
                        // fromUser false. The time text follows the drag even when the service is
                        // on another playlist.
                        if (b && Audio423883.this.audioService != null) {
                            if (Audio423883.this.isPlayingCurrentPlaylist()) {
                                Audio423883.this.audioService.seekTo(n);
                            }
                            Audio423883.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, then SAVE writes
     * it to the JSON file; the receiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("qq.abc4apps.tupac.Audio423883.PlaylistManager.action.SAVE", null, this, Audio423883_PlaylistManager.class);
        intent.putExtra("qq.abc4apps.tupac.PlaylistManager.extra.FILENAME", "Audio423883_playlist.json");
        Audio423883_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * and playback state when the service already holds a different copy of it.
     */
    private void syncWithService(final Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over without copying any state;
        // with one, the steps below align the new copy's current index and playback state first.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetLoader();
                final Playlist current = this.playlist;
                boolean equal = true;
                // The copies count as equal when they are one object or agree in every listed
                // field; only then is the current index left untouched.
                if (current != servicePlaylist) {
                    if (current == null
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                            || !ObjectUtils.equal(servicePlaylist.source, current.source)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.advanceReason, current.advanceReason)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                        equal = false;
                    }
                }
                if (!equal) {
                    // A different playlist in the service keeps playing: nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused as it stands when it still points at the
                    // service's current item. Otherwise the current item is searched for in the
                    // new copy, first by equals, then by case-insensitive uri; for example a
                    // current uri "a.mp3" matching item 2's "A.MP3" gives index 2. An index not
                    // valid in the new copy leaves that copy's current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItemAt(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy always takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Posts the first tick only when the timer is not running, so repeated Paused events do not
     * stack ticks.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            final BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Needs the current time view to have been looked up already; it removes the pending tick and
     * leaves the time visible whatever the blink phase was.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            final BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache records with the files on storage and with the player on a worker
     * thread, returning true when anything changed so onPostExecute redraws the list. Cacheable
     * records whose file is missing, or whose storage is unreadable, stop being cacheable;
     * non-cacheable DOWNLOADED records become cacheable or reset to NONE. With a service present,
     * queued items are downloaded when allowed and PLAYING or STREAMING marks are corrected. The
     * loops check isCancelled, so onStop can end the task early.
     */
    final class CacheSyncTask extends AsyncTask< Void, Integer, Boolean >
    {
        Audio423883 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Cancellation or no change skips the redraw.
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts as readable, since only the existence of cached
                // files is checked.
                final boolean storageReadable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                final boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service holds another playlist, current is AudioItem.empty(), and
                    // samePlaylist being false decides the checks below.
                    if (samePlaylist) {
                        current = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItemAt(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrent;
                            if (current != null && item.uri != null && current.uri != null) {
                                // Uris are compared after normalizeUri and without regard to case.
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            }
                            else {
                                isCurrent = false;
                            }
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cacheable) {
                                    if (!(storageReadable && this.isInCacheFile(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setCacheable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && this.isInCacheFile(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setCacheable(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued record starts downloading only when downloads are
                                // allowed and the item is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.downloadUri(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as it is when neither, through the
                            // continue.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreamingTrack()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; a cacheable record with its file
                    // present, or a non-cacheable one that is not DOWNLOADED, is skipped without
                    // counting as a change.
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItemAt(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cacheable) {
                                    if (storageReadable && this.isInCacheFile(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCacheable(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.isInCacheFile(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setCacheable(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * True only with a cache service, a non-empty path and an existing file at that path.
         */
        final boolean isInCacheFile(final String path) {
            return this.activity.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the stored modes, sync it with the service and redraw; LOADED also saves it
     * and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED starts an expansion,
     * SAVED is ignored, and among errors only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares against the old one; a
                // service with no playlist counts as being on this one.
                final boolean serviceOnThisPlaylist = Audio423883.this.audioService != null && (Audio423883.this.audioService.getPlaylist() == null || Audio423883.this.audioService.getPlaylist().isSamePlaylist(Audio423883.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio423883.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio423883.this.getShuffleMode();
                final Playlist currentPlaylist = Audio423883_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio423883.this.playlist = currentPlaylist;
                    Audio423883.this.playlist.repeatMode = repeatMode;
                    Audio423883.this.playlist.shuffleMode = shuffleMode;
                    Audio423883.this.syncWithService(Audio423883.this.playlist);
                    Audio423883.this.refreshPlaylistView();
                    Audio423883.this.updateShuffleIcon(Audio423883.this.getShuffleMode());
                    Audio423883.this.updateRepeatIcon(Audio423883.this.getRepeatMode());
                    Audio423883.this.savePlaylist();
                    if (serviceOnThisPlaylist) {
                        Audio423883.this.audioService.setPlaylist(Audio423883.this.playlist);
                        Audio423883.this.audioService.startIndex = 0;
                    }
                    Audio423883.this.refreshControls();
                    if (Audio423883.this.audioService != null && Audio423883.this.isPlayingCurrentPlaylist() && Audio423883.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio423883.this.startBlinking();
                    }
                }
            }
            else if ("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio423883.this.expandPlaylist();
            }
            else if ("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceOnThisPlaylist = Audio423883.this.audioService != null && (Audio423883.this.audioService.getPlaylist() == null || Audio423883.this.audioService.getPlaylist().isSamePlaylist(Audio423883.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio423883.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio423883.this.getShuffleMode();
                final Playlist currentPlaylist = Audio423883_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio423883.this.playlist = currentPlaylist;
                    Audio423883.this.playlist.repeatMode = repeatMode;
                    Audio423883.this.playlist.shuffleMode = shuffleMode;
                    Audio423883.this.syncWithService(Audio423883.this.playlist);
                    Audio423883.this.refreshPlaylistView();
                    Audio423883.this.updateShuffleIcon(Audio423883.this.getShuffleMode());
                    Audio423883.this.updateRepeatIcon(Audio423883.this.getRepeatMode());
                    if (serviceOnThisPlaylist) {
                        Audio423883.this.audioService.setPlaylist(Audio423883.this.playlist);
                        Audio423883.this.audioService.startIndex = 0;
                    }
                }
                Audio423883.this.stopRefreshAnimation();
            }
            else if (!"qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("qq.abc4apps.tupac.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws if the status names no PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Audio423883.this.stopRefreshAnimation();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * playlist; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio423883.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("qq.abc4apps.tupac.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name a PlaybackState constant, or valueOf
                // throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("qq.abc4apps.tupac.extra.STATE"));
                intent.getIntExtra("qq.abc4apps.tupac.extra.PLAYER_TYPE", 0);
                // Playing refreshes everything and shows pause; Preparing shows the service title
                // and resets the position; Stopped resets and blanks the title unless it shows
                // no_track; Paused shows play and starts the blink. The list is redrawn after
                // every state.
                switch (state) {
                    case Playing: {
                        Audio423883.this.refreshControls();
                        Audio423883.this.updatePlayPauseButtons(true);
                        Audio423883.this.stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (Audio423883.this.audioService != null) {
                            Audio423883.this.setTrackTitle(Audio423883.this.audioService.getTitle());
                        }
                        Audio423883.this.updatePlayPauseButtons(true);
                        Audio423883.this.stopBlinking();
                        if (Audio423883.this.seekBar != null) {
                            Audio423883.this.seekBar.setProgress(0);
                        }
                        Audio423883.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio423883.this.seekBar == null) {
                            Audio423883.this.seekBar = Audio423883.this.findViewById(R.id.seekbar);
                        }
                        if (Audio423883.this.seekBar != null) {
                            Audio423883.this.seekBar.setProgress(0);
                        }
                        Audio423883.this.setCurrentTime("0:00");
                        Audio423883.this.updatePlayPauseButtons(false);
                        Audio423883.this.stopBlinking();
                        if (Audio423883.this.statusText != null && !Audio423883.this.statusText.equals(Audio423883.this.getString(R.string.no_track))) {
                            Audio423883.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Audio423883.this.updatePlayPauseButtons(false);
                        Audio423883.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio423883.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("qq.abc4apps.tupac.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio423883.this.seekBar != null) {
                    // The position is shown as sent, defaulting to 0 when the extra is absent.
                    final int position = intent.getIntExtra("qq.abc4apps.tupac.extra.SEEK_POSITION", 0);
                    Audio423883.this.seekBar.setProgress(position);
                    Audio423883.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("qq.abc4apps.tupac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("qq.abc4apps.tupac.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a title that is not no_track is
                // replaced by a blank instead of the new text.
                if (text == null || text.length() == 0) {
                    text = Audio423883.this.getString(R.string.no_track);
                }
                else if (Audio423883.this.audioService != null && Audio423883.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio423883.this.statusText != null && !Audio423883.this.statusText.equals(Audio423883.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio423883.this.setTrackTitle(text);
            }
            else if (!"qq.abc4apps.tupac.broadcast.TRACK_CHANGED".equals(action) && "qq.abc4apps.tupac.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("qq.abc4apps.tupac.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio423883.this.setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("qq.abc4apps.tupac.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("qq.abc4apps.tupac.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types, and throws on anything else.
     */
    private String getSoundLabel(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, then reads the item through the adapter's playlist; only
     * with an item and a known service does it hand the playlist over and send PLAY with the
     * index. titleView is dropped so the next title update looks the view up again.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItemAt(currentIndex) : null;
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("qq.abc4apps.tupac.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // Binding happens here only if no connection exists yet; otherwise the controls
                // refresh at once.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshControls();
            }
        }
    }

    /**
     * Records the text even when the view is missing, so statusText still drives later decisions
     * and is saved.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs on every showDialog. Id 3 is a progress dialog whose cancel stops the loader and
     * removes it; id 2 is the info dialog, whose inflated view is kept for onPrepareDialog and
     * onSaveInstanceState, and whose OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling with no loader running leaves the dialog dismissed but not
                        // removed.
                        if (Audio423883.this.currentLoader != null) {
                            Audio423883.this.currentLoader.cancel(true);
                            Audio423883.this.currentLoader = null;
                            Audio423883.this.pendingItem = null;
                            Audio423883.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio423883.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio423883.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * Builds the options menu from the saved flags: share is kept and pinned to the toolbar only
     * when shareVisible, and the refresh item is kept only for a refreshable playlist, with a
     * spinner requested earlier started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * Cancels any track info loader and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.currentLoader != null) {
            this.currentLoader.cancel(true);
            this.currentLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Go to current track scrolls to it or toasts, refresh saves the list position then expands,
     * the repeat items need a playlist, share builds text from the service's current track or the
     * playlist's playable item, and stop sends STOP when the service is known.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.getCurrentIndex() >= 0) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a current track in the service, the text is the title, unless empty or
                // no_track, plus the uri of a linked item; for example a linked item with no
                // usable title yields just its uri. Otherwise the playlist's playable item is
                // described when the playlist has a current index.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getPlayableItem());
                }
                String s;
                if ((s = text).length() == 0) {
                    s = this.getString(R.string.listening_to, this.getString(R.string.app_name));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The list position and playback summary are saved each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog each time it is shown, showing each section only for non-empty
     * text and restoring the saved scroll after layout. Id 3 starts the loader for pendingItem:
     * stream info for a live item whose uri is not lastBadHtml, asset info for an asset, url info
     * otherwise. Without a pending item, for example a dialog restored after recreation, a posted
     * task removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = this.getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Scrolling is posted so it runs after the new text has been
                                    // laid out.
                                    scrollView.scrollTo(0, Audio423883.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final TrackInfoStreamCallback callback = new TrackInfoStreamCallback(this, item);
                        final StreamInfoLoader streamInfoLoader = new StreamInfoLoader(callback);
                        this.currentLoader = streamInfoLoader;
                        streamInfoLoader.execute(new String[] { item.uri });
                    }
                    else {
                        // A live URI equal to lastBadHtml skips the fetch and shows the info with
                        // an empty ShoutcastInfo.
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final TrackInfoFileCallback callback = new TrackInfoFileCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoLoader assetInfoLoader = new AssetInfoLoader(callback);
                        this.currentLoader = assetInfoLoader;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist.folder;
                            // An asset path is prefixed with the playlist folder when one is set;
                            // for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        }
                        catch (IOException ex) {
                            // openFd throws for a missing or compressed asset; the request is then
                            // dropped and TrackInfoFallback is posted with the item.
                            ex.printStackTrace();
                            this.currentLoader = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        final UrlInfoLoader urlInfoLoader = new UrlInfoLoader(callback);
                        this.currentLoader = urlInfoLoader;
                        urlInfoLoader.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.uiHandler != null) {
                this.uiHandler.post(new TrackInfoProgressRemover(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the stored modes; any repeat mode
     * other than ALL_TRACKS and ONE_TRACK checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(itemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int itemId2 = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    default: {
                        itemId2 = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId2 = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId2 = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(itemId2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty results array, as from an interrupted request, sets nothing. The pending pair is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the sound types requested by setSoundWithPermission; the pending index
        // is read before the pair is cleared.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For a manager playlist the saved status decides: EXPANDED expands again, SAVED reloads with
     * a day's maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio423883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is saved only while the info
     * dialog is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player unless already bound or requested, starts and then binds the cache service
     * so it keeps running after the unbind, registers the three local receivers when not already
     * registered, and refreshes the controls, which the player connection refreshes again once it
     * completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("qq.abc4apps.tupac.audio.action.START", null, this, AudioService.class);
            intent.putExtra("qq.abc4apps.tupac.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            final Intent cacheIntent = new Intent("qq.abc4apps.tupac.AudioCache.action.START", null, this, AudioCacheService.class);
            this.startService(cacheIntent);
            this.cacheBindRequested = true;
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("qq.abc4apps.tupac.broadcast.STATE_CHANGED");
            intentFilter.addAction("qq.abc4apps.tupac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("qq.abc4apps.tupac.broadcast.POSITION_CHANGED");
            intentFilter.addAction("qq.abc4apps.tupac.broadcast.TRACK_CHANGED");
            intentFilter.addAction("qq.abc4apps.tupac.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("qq.abc4apps.tupac.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("qq.abc4apps.tupac.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("qq.abc4apps.tupac.Audio423883.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshControls();
    }

    /**
     * Saves a manager playlist unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services including any bind still in progress, unregisters the receivers,
     * drops cached views and stops the spinner; onStart redoes all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio423883_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar color was found. iconColor is passed on to applyThemeColor, where -1
     * means the color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor) {
        // Only a found toolbar color recolors the controls' background; the icon colors are
        // recomputed in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
