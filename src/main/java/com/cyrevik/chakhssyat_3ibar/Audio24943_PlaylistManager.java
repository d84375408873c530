package com.cyrevik.chakhssyat_3ibar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cyrevik.chakhssyat_3ibar.Playlist.PlaylistExpander;
import com.cyrevik.chakhssyat_3ibar.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio24943_PlaylistManager extends IntentService {

	// actions this IntentService can perform
	public static final String ACTION_LOAD = 
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.action.LOAD";	
	public static final String ACTION_SAVE = 
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = 
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = 
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED =	
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_ERROR =	
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.ERROR";	
	
	public static final String EXTRA_FILENAME =
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = 
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = 
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.STATUS"; 
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	private final static String PLAYLIST_MANAGER_PREFS_NAME =
			"com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";

	/**
	 * Currently <code>loaded</code> playlist. 
	 * <p>
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the loaded playlist outlives each service instance and is shared within the
	 * process. In this class it changes only after a successful load or expansion.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Sets the currently <code>loaded</code> playlist.
	 * 
	 * @param newCurrent the current playlist
	 */
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion replaces
	 * the loaded playlist and may save it.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Busy while a load, an expansion or a save is under way.
	 */
	static boolean isBusy(ContextWrapper context) {
		return isLoading(context) || isSaving(context);
	}

	/**
	 * The status is kept in shared preferences so other components can query it without a
	 * reference to the service. A stored name that matches no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
				context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME
						, MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREFS_STATUS))
			stat = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS
					, PlaylistStatus.UNKNOWN.name()));
		return stat;
	}

	public Audio24943_PlaylistManager() {
		super("Audio24943_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A file being written during SAVING is left alone so the save can finish. Only reads, writes
	 * outside a save, and a pending or running expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel any file load or save in progress
		if ((status != PlaylistStatus.SAVING)
				&& (playlistFile != null)
				&& (playlistFile.state == 
						PlaylistFile.FileState.READING || 
						playlistFile.state == 
						PlaylistFile.FileState.WRITING))
			playlistFile.state = 
			PlaylistFile.FileState.CANCELLED;
		// cancel any playlist expansion
		if ((playlistExpander != null) && 
				(playlistExpander.state == 
						PlaylistExpander.ExpanderState.PENDING || 
						playlistExpander.state == 
						PlaylistExpander.ExpanderState.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Expands the current <code>loaded</code> playlist and returns
	 * the expanded playlist.
	 * <p>Requires an existing (loaded) playlist. Expands it, makes the
	 * expanded playlist the <code>loaded</code> one and maybe saves it.
	 * Sets manager status through states, broadcasts messages for failure
	 * and success.
	 * 
	 * @param title_resid		Resource ID for tracks' titles
	 * @param files_resid		Resource ID for tracks' files
	 * @param desc_resid		Resource ID for tracks' descriptions
	 * @param track_types_resid	Resource ID for tracks' types
	 * @param filename			Filename for the expanded <code>playlist</code>
	 * @param save				'true'/'false' flag for saving the expanded 
	 * 							<code>playlist</code>
	 * @return
	 * <code>null</code> if no <code>loaded</code> playlist is found
	 * or expanding the playlist fails or is cancelled.
	 */
	private Playlist expandPlaylist(int title_resid, 
			int files_resid, int desc_resid, int track_types_resid, 
			String filename, boolean save) {
		Playlist expandedPlaylist = null;
		// requires an existing (loaded) playlist
		Playlist playlist = Audio24943_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			// Kept so the error broadcasts after expansion still name the source playlist.
			String currentPlaylistID = playlist.id;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return null;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						String[] files_string_array = resources.getStringArray(files_resid);
						String[] titles_string_array = resources.getStringArray(title_resid);
						String[] desc_string_array = resources.getStringArray(desc_resid);
						String[] types_string_array = resources.getStringArray(track_types_resid);
						playlistExpander.basePath = playlist.basePath;
						playlistExpander.imagePath = playlist.imagePath;
						playlistExpander.audioPath = playlist.audioPath;
						playlistExpander.textPath = playlist.textPath;
						expandedPlaylist = playlistExpander.expand(files_string_array, titles_string_array, 
								desc_string_array, types_string_array).build();
					}
				}
			}
			// A cancel during expand takes precedence over any playlist it returned.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistID);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Made current before sending so receivers calling getCurrentPlaylist see the
					// expanded playlist.
					Audio24943_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(intent);
				}
				// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING, and sends its own broadcast.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistID);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
		return expandedPlaylist;
	}

	/**
	 * Loads a playlist from file and returns it. 
	 * <p>
	 * Restores the playlist from file by creating a new 
	 * {@link PlaylistFile} object from which it in turn creates a new 
	 * {@link Playlist} object.  
	 * <p>
	 * Computes the age of the file from its timestamp. If the age is 
	 * negative or greater than a positive <code>maxAgeMilliSecs</code> 
	 * argument, returns a <em>null</em> <code>Playlist</code> object and sets 
	 * the <code>status</code> to <code>STALE</code>. 
	 * 
	 * @param filename			the playlist file name
	 * @param maxAgeMilliSecs	the maximum age of the playlist (in milliseconds) 
	 * @return
	 * <code>null</code> if the playlist was not loaded, otherwise, 
	 * the loaded <code>Playlist</code> object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before reading so the time spent reading does not add to the age.
				long currentTimestamp = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled or failed read returns null without changing the status.
				// onHandleIntent then reports the cancel or sends a NOT_LOADED broadcast.
				if (!(playlistFile.isCancelled() 
						|| (playlistFile.state == 
						PlaylistFile.FileState.FAILED))) {
					long ageMilliSecs = 
							currentTimestamp - playlistFile.timestamp;
					// A non-positive maxAgeMilliSecs disables the age check. A negative age means
					// the file is stamped in the future, and it is treated as stale. With the
					// default of 86,400,000 ms, a file written 25 hours earlier has an age of
					// 90,000,000 ms and is rejected.
					if (maxAgeMilliSecs > 0 
							&& (ageMilliSecs < 0 
									|| ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);	
					} else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to file. 
	 * <p>
	 * </p>
	 * Saves the playlist by creating a new {@link PlaylistFile} object from 
	 * the playlist and writing it to the filename argument. The file object 
	 * saves the playlist to file by using 
	 * {@link PlaylistFile#write(DataOutputStream) write(DataOutputStream)}.
	 * <p>
	 * Sets the <code>status</code> flag and sends a broadcast for the 
	 * <i>saved</i> event.
	 * </p>
	 * 
	 * @param playlist	the playlist to be saved
	 * @param filename	the filename 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) 
				&& !"".equals(filename)) {
			// Set before the file field changes so onDestroy leaves this write running.
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = 
					new PlaylistFile(playlist);
			PlaylistFile file = this.playlistFile;
			DataOutputStream playlistOutput = null;
			try {
				if (file != null) {
					file.state = PlaylistFile.FileState.WRITING;
					try {
						playlistOutput = 
								new DataOutputStream(
										new BufferedOutputStream(
												openFileOutput(filename, 
														MODE_PRIVATE)));
						file.write(playlistOutput);
						file.state = PlaylistFile.FileState.WRITTEN;
					} catch (IOException e) {
						// Rethrown to the outer catch, which sets ERROR_SAVING and broadcasts. The
						// finally block still flushes and closes the stream first.
						file.state = 
								PlaylistFile.FileState.FAILED;
						throw e;
					} finally {
						if (playlistOutput != null) {
							try {
								playlistOutput.flush();
							} finally {
								playlistOutput.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			// invalid playlist or filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the <code>status</code> flag and commits to shared preferences. 
	 * <p>
	 * @param newStatus 	the new status flag
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so readStatus sees the new value before any broadcast that
		// follows.
		this.status = newStatus;
		SharedPreferences settings = 
				getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor  settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PREFS_STATUS, newStatus.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours, which is 86,400,000 ms. The product is computed in int and
				// fits.
				final long maxAgeMilliSecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 /* hours */ * 
								60 /* min */ * 
								60 /* sec */ * 
								1000 /* millisec */));
				if (filename != null 
						&& !"".equals(filename)) {
					final Playlist loadedPlaylist = 
							loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading so a cancel that arrives during the read is reported
					// as CANCELLED_LOADING instead of as a load result.
					if ( cancelled || 
							(playlistFile != null 
									&& playlistFile.isCancelled()) || 
									(playlistExpander != null 
											&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before sending so receivers calling getCurrentPlaylist
							// see the loaded playlist.
							Audio24943_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the read failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Each resource ID must name a string array. The default 0 names none, and
				// getStringArray then throws Resources.NotFoundException.
				final int titles_resid = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int files_resid = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int descriptions_resid = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_resid = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test. savePlaylist then rejects it with
				// ERROR_SAVING after the expansion succeeds.
				final boolean save = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename);
				// the expanded playlist is announced by broadcast
				expandPlaylist(titles_resid, files_resid, 
						descriptions_resid, track_types_resid, filename, save);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio24943_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles the cancel action right away, before the intent reaches
	 * the handler thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, while onHandleIntent works
		// through earlier intents one at a time on the worker thread. Handling cancel here means
		// it does not wait behind a long load or expansion.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The worker thread checks this flag, and the cancelled states of playlistFile and
				// playlistExpander, after its current step. This is why those fields are volatile.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;				
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Ends the service once queued work returns. The flag is never cleared, so a later
				// start request is served by a new instance.
				stopSelf();
			}
	
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
