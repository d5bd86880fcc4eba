/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to the rest of the app through local broadcasts. Loading and saving go through
 * Playlist.PlaylistLoader, and expanding rebuilds the current playlist with
 * Playlist.PlaylistBuilder from four string-array resources. The static currentPlaylist is the
 * shared state: load and expand set it, and expand and save read it, so expand or save needs an
 * earlier successful load. Each stage change is written to SharedPreferences so other components
 * can query progress through readStatus. A cancel request is handled in onStartCommand on the main
 * thread and reaches the worker through the volatile loader, expander and cancelled fields.
 */
package qq.abc4apps.tupac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it receives each intent in onHandleIntent on one worker thread, in arrival
 * order. onStartCommand runs on the main thread before an intent is queued, which is why
 * cancelling is done there.
 */
public class Audio423883_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus. Error and not-loaded broadcasts copy it so
	 * receivers can tell which stage ended the request.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true in this class. Once a cancel arrives, every later LOAD or EXPAND
	 * handled by the same service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives a single service instance and is shared by load, expand and
	 * save, and by callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private static final String SEPARATOR = ".";
	private static final String CLASS_NAME = "Audio423883_PlaylistManager";
    private static final String PACKAGE_NAME = "qq.abc4apps.tupac";
    /**
     * With these constants the prefix is "qq.abc4apps.tupac.Audio423883.PlaylistManager.", so
     * ACTION_LOAD becomes that prefix followed by "action.LOAD".
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio423883" + SEPARATOR + "PlaylistManager" + SEPARATOR;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast" + SEPARATOR;
    /**
     * Public so receivers can register for these actions with LocalBroadcastManager.
     */
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Differs from ACTION_PREFIX: the result is "qq.abc4apps.tupac.PlaylistManager.extra.", with
	 * no "Audio423883" part.
	 */
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager" + SEPARATOR + "extra" + SEPARATOR;
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file that stores the status. It lets readStatus answer even when no
	 * service instance is running.
	 */
	private static final String SP_PLAYLIST_MANAGER = PACKAGE_NAME + ".Audio423883.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    public Audio423883_PlaylistManager() {
        super(CLASS_NAME);
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio423883_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// When this extra is missing, onHandleIntent falls back to one day
    	// (DateUtils.DAY_IN_MILLIS).
    	long maxAgeBeforeReloading = 0;  // 0 disables the staleness check
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeBeforeReloading);
    	return intent;
    }

    public static String getActionPrefix(){
    	return ACTION_PREFIX;
    }
    
	/**
	 * Returns null when the loader is cancelled, reports FAILED, finds the data too old, or
	 * throws. Only a successful load sets FRESH and passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeBeforeReloading){
		Playlist playlist = null;
		// Stored in the field so a cancel in onStartCommand, or onDestroy, can mark this loader
		// cancelled while load() is still running.
		loader = new Playlist.PlaylistLoader();
		if(loader == null){
			return playlist;
		}
		try {
			// Captured before load() runs, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled()){
				return playlist;
			}
			if(loader.state == Playlist.PlaylistLoader.LoaderState.FAILED){
				return playlist;
			}
			// Example: a limit of 86,400,000 ms and a saved timestamp 90,000,000 ms earlier give
			// an age over the limit, so the result is STALE. A timestamp later than now gives a
			// negative age, which is also treated as stale.
			long age = now - loader.timestamp;
			if (maxAgeBeforeReloading > 0){
				if ((age < 0) || (age > maxAgeBeforeReloading)){
					// too old, don't create Playlist object and return null
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = new Playlist(loader, this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Stays NOT_LOADED unless a playlist comes back and nothing was cancelled.
			String broadcast = ACTION_BROADCAST_PLAYLIST_NOT_LOADED;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeBeforeReloading = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (filename != null) {
				if (!"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeBeforeReloading);
					// Any of three cancellation signals counts. That includes an expander left
					// over from an earlier EXPAND on this instance that was cancelled.
					if((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))){
						if(playlist != null){
							broadcast = ACTION_BROADCAST_PLAYLIST_LOADED;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Includes the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
			// After a silent loader failure the status is still LOADING.
			if(playlist == null){
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(broadcast);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentBroadcast);
			} else {
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(broadcast);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so a receiver that calls getCurrentPlaylist gets the
				// new playlist.
				setCurrentPlaylist(playlist);
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(intentBroadcast);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if(playlist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// All four IDs are read by getStringArray without any check, so each must name a
			// string-array resource.
			final int rawResFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int rawResTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int rawResDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int rawResTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is skipped for an empty filename. A missing (null) filename gets through
			// here, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			String broadcast = null;
			
			Playlist newPlaylist = null;
			if(cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				final Resources res = getResources();
				if(res != null){
					// The builder starts with only the id and title, so the metadata is copied
					// below by hand. Without that, the expanded playlist would lose it.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if(expander != null){
						final String[] files = res.getStringArray(rawResFiles);
						final String[] titles = res.getStringArray(rawResTitles);
						final String[] descriptions = res.getStringArray(rawResDescriptions);
						final String[] trackTypes = res.getStringArray(rawResTrackTypes);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageName = playlist.imageName;
						expander.category = playlist.category;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} 
				} 
			}
			// Checked after build() because onStartCommand can call expander.cancel() from the
			// main thread while tracks are being added.
			if((expander != null) && expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(newPlaylist != null){
				setStatus(PlaylistStatus.EXPANDED);
				broadcast = ACTION_BROADCAST_PLAYLIST_EXPANDED;
				AudioService.onPlaylistExpanded(newPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(newPlaylist != null){
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(broadcast);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaces the shared playlist before the broadcast, so receivers see the expanded
				// version.
				setCurrentPlaylist(newPlaylist);
				intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(intentBroadcast);
			}
			// Runs after the EXPANDED broadcast, so receivers get that broadcast before
			// PLAYLIST_SAVED or an error.
			if(saveAfter && (newPlaylist != null)){
				savePlaylist(newPlaylist, filename);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
						
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Writes the playlist through a PlaylistLoader into a private app file. MODE_PRIVATE replaces
	 * any existing file with that name. Success sends PLAYLIST_SAVED; any IOException sends an
	 * error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so a cancel can reach the save that is in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null){
			return;
		}
		try{
			loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput( filename, Context.MODE_PRIVATE)));
				loader.write(out);
				loader.state = Playlist.PlaylistLoader.LoaderState.DONE;

			} catch (IOException ioe) {
				// Marks the loader FAILED and rethrows, so the outer catch handles the status and
				// the broadcast.
				loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				throw ioe;
				
			} finally {
				if(out != null){
					// The nested finally closes the stream even if flush() throws.
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentBroadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A cancel sets the flags right away, even while the worker is busy with an earlier intent.
	 * The cancel intent is still passed on to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(loader != null){
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Leaves the loader alone while a save is in progress, so the write can finish. A load or
		// save in any other case is marked cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) || (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))){
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancels the builder only while it is READY or BUILDING.
		if((expander != null) && ((expander.buildState == Playlist.PlaylistBuilder.BuildState.READY) || (expander.buildState == Playlist.PlaylistBuilder.BuildState.BUILDING))){
			expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored names come only from setStatus, so
	 * valueOf receives a constant name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains(PREF_STATUS)){
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The filename and playlist id are added only when they are non-null. Receivers must check for
	 * their absence, for example after a missing current playlist during EXPAND.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ACTION_BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentBroadcast);
	}

}
