/*
 * Drives a soundboard screen that lists a playlist of audio tracks, plays them through a bound
 * audio service and manages per-track downloads through a bound cache service. The playlist is
 * either built at once from resource arrays or loaded and expanded by a separate playlist manager
 * service, whose broadcasts PlaylistManagerReceiver turns into a new playlist for the list adapter
 * and the audio service. onStart binds both services and registers the receivers, and onStop saves
 * the playlist, cancels the cache sync and undoes the binds and registrations, so the two must
 * stay paired. A per-track context menu offers playback, sharing, track info, download actions and
 * setting a track as ringtone, notification or alarm sound after a chain of permission steps.
 * Playback that is running is stopped when the user leaves, when the activity pauses without a
 * rotation, and when it is destroyed outside a configuration change.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio24943 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.MenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These flags only gate what is offered: the first four decide which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them, and
     * showShareAction decides whether the share action stays in the options menu. All start true
     * and nothing in this class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Background pass that reconciles each playlist item's cache record with the file on external
     * storage and, when the audio service is bound, with what that service is playing.
     * doInBackground returns whether any record was changed, and onPostExecute uses that to
     * refresh the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, as startCacheSync does; doInBackground dereferences it
         * without a null check.
         */
        Audio24943 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean something_changed = false;

            // With either the playlist or the cache service missing, nothing is checked and false
            // is returned, so no refresh follows.
            if (owner.playlist != null && owner.cacheService != null) {

                boolean has_external;
                // Mounted and mounted read-only both count as storage being present, since reading
                // is enough to test whether a cached file exists. In any other state every record
                // still marked cached is reset below, because its file cannot be reached.
                String mount_state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(mount_state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mount_state))
                    has_external = true;
                else
                    has_external = false;

                // Read once per pass, so changing the setting during a pass takes effect on the
                // next one.
                boolean auto_download = AutoDownloadSettings.isEnabled();

                if (owner.audioService != null) {
                    AudioItem playing_track;
                    boolean playing_playlist = false;
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track, so the match test below compares every item against that
                    // empty item.
                    playing_playlist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (playing_playlist)
                        playing_track = owner.audioService.getCurrentItem();
                    else
                        playing_track = AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {

                        // Cancellation is polled once per item, so cancel(true) from onStop ends
                        // the walk early; changes already made in the cache service remain.
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;
                            boolean same_audio_item_id = false;
                            // Tracks are matched by AudioItem.getId of both URIs, ignoring case,
                            // and only when neither URI is null.
                            if (playing_track != null
                                    && item.uri != null
                                    && playing_track.uri != null
                                    && AudioItem.getId(item.uri).equalsIgnoreCase(AudioItem.getId(playing_track.uri)))
                                same_audio_item_id = true;

                            // Only items with a cache record get the stale-file and auto-download
                            // checks; the playback block further down runs for every non-null
                            // item, record or not.
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem citem = owner.cacheService.getItem(uri);

                                // A record marked cached is reset to not downloaded when storage
                                // is absent or cachedFileExists finds no file at the cache
                                // service's path for that URI.
                                if (citem.cached && (!has_external || !cachedFileExists(owner, uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    something_changed = true;
                                }

                                CacheItem.Status status = citem.status;
                                // With auto download on, a queued item is downloaded now unless it
                                // is not downloadable or is a live stream, using the same flags as
                                // the plain download entry of the context menu. Because the
                                // branches are exclusive, a queued item never reaches the
                                // playing-status reset that follows.
                                if (auto_download && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playing_playlist || !same_audio_item_id)) {
                                    // A record left at PLAYING or STREAMING is set to STOPPED when
                                    // this list is not the one playing or the item is not its
                                    // current track, clearing the indicator of a track that no
                                    // longer plays.
                                    owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    something_changed = true;
                                }
                            }

                            // The current track of the playing playlist takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // unchanged otherwise. Each such write counts as a change even when
                            // the status was already the same, so every pass during playback or
                            // pause refreshes the list.
                            if (playing_playlist && same_audio_item_id) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        something_changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        something_changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    something_changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the audio service there is no playback state to mirror, so only the
                    // stale-file check runs.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {

                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem citem = owner.cacheService.getItem(uri);

                                if (citem.cached && (!has_external || !cachedFileExists(owner, uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    something_changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return something_changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast never meets null because doInBackground always returns a boxed boolean. A
            // cancelled task skips the refresh, since cancellation comes from onStop.
            Boolean update_needed = (Boolean) result;
            if (!isCancelled()) {
                if (update_needed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Holds the latest task only; each startCacheSync call overwrites it, and onStop cancels
     * whatever it refers to.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Called when the cache service connects and on each onResume while it is bound, so a pass
     * runs after every return to the screen.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Wraps the text from buildTrackTitleText in the listening_to string; with a null item the
     * title part is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        return getString(R.string.listening_to, buildTrackTitleText(item));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * blinkVisible is the state the next run applies: each run shows the time view if it is set,
     * hides it otherwise, then flips it, so successive runs alternate. Runs made while there is no
     * time view leave the flag unchanged.
     */
    private boolean blinkVisible = false;
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; dialog changes requested from lookup callbacks go through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True only with the audio service bound, a playlist present and the service's playlist judged
     * the same by isSamePlaylist; it decides whether transport buttons and service broadcasts
     * apply to this list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Moves the seek bar and time text to the service's position and reposts itself on the seek
     * bar every 1000 ms for as long as the service reports playing, so it stops rescheduling once
     * playback halts. A position of -1 sets the bar to -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek_position = audioService.getPosition();
                    if (seek_position != -1) {
                        seekBar.setProgress(seek_position);
                        updateTimeText(TimeFormatter.formatTime(seek_position));
                    }
                    else {
                        seekBar.setProgress(seek_position);
                        updateTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

        // Looks the time view up on first use and keeps it; when the layout has no such view the
        // text is skipped.
        private void updateTimeText(String time_text) {
            if (currentTimeView == null) {
                currentTimeView = findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(time_text);
            }
        }
    };

    /**
     * serviceBound follows the connection callbacks, while serviceStartRequested marks that a bind
     * was issued even if it has not connected yet. onStart binds only when both are false and
     * onStop unbinds when either is true, which keeps one bind per start.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read from the binder's service field; get() may yield null, which the
            // check below handles.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();

                // A service with no playlist or an empty one receives this list with auto start
                // off. A service holding the same playlist keeps its instance and this activity
                // adopts it, so the current index and state are shared; a service holding a
                // different playlist is left as it is.
                if (service_playlist == null || service_playlist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else {

                    if (playlist.isSamePlaylist(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        // Pointing the adapter at the adopted instance keeps the list's
                        // highlighting in step with the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }

                // Starts the first track once the service is available, and clears the flag so
                // this happens only once.
                if (refreshOnResume) {

                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // A sync pass starts as soon as the service connects, before the cache file load below
            // is requested.
            startCacheSync();

            AudioCacheService cache_service = cacheService;
            // Three cases by the file the service has loaded: none, so this activity's file is
            // loaded; another file, so this one is recorded as pendingLoadFileName and the loaded
            // file is saved; the same file, so the pending name is set to empty.
            String cache_filename = "Audio24943_cache.dat";
            if (cache_filename.length() > 0) {
                if (cache_service.loadedFileName == null || cache_service.loadedFileName.length() == 0) {

                    cache_service.loadCache(cache_filename);
                } else if (!cache_filename.equals(cache_service.loadedFileName)) {

                    cache_service.pendingLoadFileName = cache_filename;
                    cache_service.saveCache(cache_service.loadedFileName);
                } else {

                    cache_service.pendingLoadFileName = "";
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingCacheTask is cleared together with the flag when the cache service goes away.
            pendingCacheTask = null;
        }
    };
    private AudioCacheStore pendingCacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Ignores every broadcast unless this activity's playlist is the one the service plays, so
     * events from another list never touch this screen. Position updates read the SEEK_POSITION
     * extra, defaulting to 0, and error broadcasts replace the status text only when they carry a
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.cyrevik.chakhssyat_3ibar.broadcast.STATE_CHANGED".equals(action)) {
                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.cyrevik.chakhssyat_3ibar.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seek_position = intent.getIntExtra("com.cyrevik.chakhssyat_3ibar.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seek_position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String time_text = TimeFormatter.formatTime(seek_position);
                            currentTimeView.setText(time_text);
                        }
                    }
                } else if ("com.cyrevik.chakhssyat_3ibar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.cyrevik.chakhssyat_3ibar.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.cyrevik.chakhssyat_3ibar.broadcast.ERROR".equals(action)) {
                    String error_msg = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.ERROR_MESSAGE");
                    if (error_msg != null) {
                        setStatusText(error_msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * after onPause, and cleared again in onPause; while set, onDestroy and onUserLeaveHint leave
     * playback running.
     */
    private boolean retainingConfig;
    /**
     * progressPending records a refresh spinner asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows it once the item is found. needRefreshAction decides whether that
     * item stays in the menu at all.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * When set, updateAdapter or the audio service connection starts the first track and clears
     * it; onCreate sets it false.
     */
    private boolean refreshOnResume;
    private MenuItem refreshMenuItem;

    /**
     * Set from Playlist.isExpandable in onCreate or restored from saved state; when true, onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * False when the cache service is not bound or the URI is null or empty, so a cached record
     * for such an item counts as missing and is reset by the sync.
     */
    private static boolean cachedFileExists(Audio24943 audio, String item_uri) {
        return (audio.cacheService != null && item_uri != null && item_uri.length() > 0)
                && (new File(audio.cacheService.getPath(item_uri))).exists();
    }

    /**
     * The playlist travels through the manager's static current playlist rather than the intent,
     * so it has to be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.action.SAVE", null, this, Audio24943_PlaylistManager.class);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.FILENAME", "Audio24943_playlist.json");
        Audio24943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Passes the same JSON file name that savePlaylist uses plus the age limit.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the manager's current playlist
     * and PLAYLIST_NOT_LOADED by expanding from resources.
     */
    private void loadPlaylist(long max_age_millisecs) {
        Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.action.LOAD", null, this, Audio24943_PlaylistManager.class);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.FILENAME", "Audio24943_playlist.json");
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * Without the menu item yet, for example during onCreate, the request is remembered in
     * progressPending and honoured by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a spinner requested earlier
     * never appears after it was meant to stop.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Builds a playlist with the asset path, manual order, current repeat and shuffle modes and
     * this class name, passes it through the manager's static current playlist, and asks the
     * manager to expand it from the four resource arrays and save the result. The spinner stays on
     * until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio24943_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio24943/playlist_242086_62321_24943";
        expander.order = Playlist.Order.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio24943_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24943_track_files);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24943_track_titles);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24943_track_descriptions);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24943_track_types);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.FILENAME", "Audio24943_playlist.json");
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The list shown and handed to the audio service; it is replaced when the service holds the
     * same playlist or when the playlist manager delivers a new one.
     */
    private Playlist playlist;
    /**
     * Saved under "StatusText" and reapplied through setStatusText in onCreate.
     */
    private String statusText;

    /**
     * Content of the track info dialog, filled by the lookup callbacks and showTrackInfo and saved
     * in onSaveInstanceState so the dialog can be rebuilt after recreation; trackInfoScrollY is
     * the scroll offset of its description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * metadataTask is the running info lookup, cancelled from the progress dialog or onDestroy;
     * pendingItem is the item being looked up and is saved under "GettingTrackInfo", so onCreate
     * knows a lookup was under way.
     */
    TrackInfoTask metadataTask;
    AudioItem pendingItem;
    /**
     * The last description recorded by a failed stream metadata lookup; hasNewHtml skips a new
     * lookup when an item's URI equals it. Being volatile, a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

    private TextView trackTitleView;
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio24943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences,
     * for updateAdapter to scroll back to. When no row is fully visible the position is -1 and 0
     * is stored instead. commit writes synchronously, so the value is stored before a refresh
     * starts.
     */
    private void saveListIndex() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor editor = listPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the mode name from the shared preference file, defaulting to OFF, so a stored
     * "ONE_TRACK" yields ONE_TRACK. valueOf throws IllegalArgumentException for a string that
     * names no constant. The fallbacks to the playlist, the service and OFF apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences repeatPrefs = getSharedPreferences("com.cyrevik.chakhssyat_3ibar.SoundBoardActivity", Context.MODE_PRIVATE);
        if (repeatPrefs != null) {
            String mode = repeatPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat_mode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeat_mode == null) {

            if (playlist != null)
                repeat_mode = playlist.repeatMode;
            else if (audioService != null)
                repeat_mode = audioService.getRepeatMode();
            else
                repeat_mode = Playlist.RepeatMode.OFF;
        }
        return repeat_mode;
    }
    /**
     * Applies the mode to the service and the playlist and stores its name for getRepeatMode. The
     * toast is created once and reused, so quick repeated taps replace its text instead of
     * queueing several toasts. A null or empty message, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences repeatPrefs = getSharedPreferences("com.cyrevik.chakhssyat_3ibar.SoundBoardActivity", Context.MODE_PRIVATE);
        if (repeatPrefs != null) {
            SharedPreferences.Editor editor = repeatPrefs.edit();
            if (editor != null) {
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Returns SEQUENTIAL on every call, so both new and reloaded playlists receive SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle_mode == null) {
            if (playlist != null)
                shuffle_mode = playlist.shuffleMode;
            else if (audioService != null)
                shuffle_mode = audioService.getShuffleMode();
            else
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle_mode;
    }

    /**
     * Group ids for the sound and share entries; the remaining context menu actions use literal
     * group ids 6 and 11 to 19, and every entry's item id is the list position.
     */
    private static final int CONTEXT_MENU_RINGTONE_SET = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_SET = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_SET = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * The runtime permission request codes double as the pending action type, so
     * onRequestPermissionsResult maps a code straight back to a sound type. 50 marks the return
     * from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * -1 means no action is waiting. Together they carry the chosen sound action and list position
     * across the permission dialog and the settings screen; each path through that flow ends by
     * resetting both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    private Toast toast = null;

    /**
     * Position of this class in activity_000_classes, or -1 when not found; onCreate resolves it
     * and the share actions use it to look up a fallback title.
     */
    int activityIndex = -1;

    private int pendingSeekValue = -536870913;
    private int pendingSeekSecondary = -536870913;

    /**
     * Display rotation at creation; onPause compares the current rotation with it to tell a
     * rotation from the user leaving.
     */
    private int lastRotation = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The text is kept in statusText for onSaveInstanceState and shown in the track title view,
     * which is looked up again after playTrackAt or onStop clear the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {

            playTrackAt(position);
        }
    }

    /**
     * Marks the position current in the playlist, then reads the item from the adapter's playlist.
     * Only with an item and a service reference does it hand the playlist to the service and send
     * the play action with the index. If serviceBound was cleared by a disconnect while the
     * reference remained, it also binds again with the same intent. Without a service only the
     * index changes.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null)
            item = adapter.playlist.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the position, which
     * onContextItemSelected reads back. Pause and stop are offered only for the current track of
     * the playlist the service plays, and download entries only for downloadable items; queueing
     * also needs both services, an uncached item and a status that is neither queued nor
     * downloading.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is left out on devices without a phone radio, the same test
            // setAsSound applies.
            if (showRingtoneOption && hasPhoneService())
                menu.add(CONTEXT_MENU_RINGTONE_SET, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_SET, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(CONTEXT_MENU_ALARM_SOUND_SET, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // Play is always offered; pause appears only while the current track plays, stop while
            // the service is active.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (current && audioService.isPlaying())
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (current && audioService.isActive())
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (item != null && item.isDownloadable()) {
                String uri = item.uri;
                boolean cached = cacheService != null && cacheService.isCached(uri);
                CacheItem.Status status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.Status.NONE;
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                if (!cached)
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (status == CacheItem.Status.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                if (!cached && audioService != null && cacheService != null
                        && status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
                    menu.add(18, position, 0, R.string.audio_context_menu_queue_download);
                if (cached)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Reads the position from the item id and dispatches on the group id; an id of -1 or an
     * unknown group goes to the superclass. Every group handled here returns true even when its
     * action could not run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            if (item.getGroupId() == CONTEXT_MENU_RINGTONE_SET) {
                // When settings can already be written the flow goes straight to the storage step;
                // otherwise the user is sent to the write-settings screen first, and
                // onActivityResult resumes with the storage step.
                if (showRingtoneOption) {

                    if (canWriteSettings())
                        requestSavePermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                }
                handled = true;
            } else if (item.getGroupId() == CONTEXT_MENU_NOTIFICATION_SOUND_SET) {
                if (showNotificationOption) {

                    if (canWriteSettings())
                        requestSavePermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION, position);
                }
                handled = true;
            } else if (item.getGroupId() == CONTEXT_MENU_ALARM_SOUND_SET) {
                if (showAlarmOption) {

                    if (canWriteSettings())
                        requestSavePermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
                }
                handled = true;
            } else if (item.getGroupId() == CONTEXT_MENU_SHARE) {
                if (showShareOption) {
                    // Shares the item's now-playing text as plain text; a missing item or playlist
                    // shows an error toast and sends nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);

                            // Falls back to this activity's title when the item produced no text.
                            if (text.length() == 0) {
                                String title = ActivityTitles.getTitle(this, activityIndex);
                                text = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                handled = true;
            } else if (item.getGroupId() == 18) {
                // Queues the item for download at progress 0. When it is the current track of the
                // playing playlist, playback is stopped first with auto start off; otherwise the
                // item is queued only if the cache service is bound. The list is refreshed only
                // when something was queued.
                if (audioService != null && playlist != null) {
                    boolean playlist_updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                            cacheService.setProgressStatus(playlist.getItemUri(position), 0, CacheItem.Status.QUEUED);
                        playlist_updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgressStatus(playlist.getItemUri(position), 0, CacheItem.Status.QUEUED);
                            playlist_updated = true;
                        }
                    }

                    if (playlist_updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
            } else if (item.getGroupId() == 15) {
                playTrackAt(position);
                handled = true;
            } else if (item.getGroupId() == 14) {
                playTrackAt(position);
                handled = true;
            } else if (item.getGroupId() == 17) {
                // Sends the stop action only when the item is the service's current track of this
                // playlist.
                if (audioService != null && playlist != null) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
            } else if (item.getGroupId() == 6) {
                // Both branches only record the item and open the progress dialog; onPrepareDialog
                // chooses between the stream and the file lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();

                        if (isStream) {
                            pendingItem = audioItem;
                            showDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                        } else {

                            pendingItem = audioItem;
                            showDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                }
                handled = true;
            } else if (item.getGroupId() == 11) {
                // Downloads with autoplay through the bound cache service or, when it is not
                // bound, by starting AudioCacheService with a DOWNLOAD intent carrying AUTOPLAY
                // true. Live streams and items that are not downloadable are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                handled = true;
            } else if (item.getGroupId() == 12) {
                // Same as the entry above but with autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
            } else if (item.getGroupId() == 13) {
                // Sends a CANCEL intent to FileDownloader through the cache service's own context,
                // and only when the store reports the item as downloading.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cache_service = cacheService;
                        String uri = audioItem.uri;
                        // Cancel the download if this item is currently being downloaded
                        if (cache_service.store != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cache_service.store.getStatus(uri);
                            if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.FileDownloader.action.CANCEL",
                                        null, cache_service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", uri);
                                cache_service.startService(intent);
                            }
                        }
                    }
                }
                handled = true;
            } else if (item.getGroupId() == 19) {
                // Deletes the download through the bound cache service or, when it is not bound,
                // with a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
            } else if (item.getGroupId() == 16) {
                // Pause is sent only for the service's current track of this playlist.
                if (audioService != null && playlist != null) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
            } else
                handled = super.onContextItemSelected(item);
        } else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                // Negative "Cancel" button sharing the same click listener
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the action and position, then on OK opens the system screen for this package's
     * write-settings permission with request code 50. The negative button, any other button and
     * cancelling all clear the pending values.
     */
    private void requestWriteSettingsPermission(int perm_type, int position) {
        pendingPermissionType = perm_type;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyrevik.chakhssyat_3ibar"));
                                startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Runs the sound action once storage write permission is held, asking for the permission first
     * if needed. From Android 10 the copy goes through MediaStore, which needs no such permission.
     */
    private void requestSavePermission(int perm_type, int position) {
        pendingPermissionType = perm_type;
        pendingItemIndex = position;

        // Storage permission is asked for only below Android 10 and only when not yet granted.
        // When a rationale is due, a dialog explains first and OK issues the request; otherwise
        // the request is made at once. The request code is the action type, which
        // onRequestPermissionsResult maps back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio24943.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, perm_type);
            }
        } else {

            // Permission held or not needed, so the action runs now. A type outside the three
            // codes does nothing, and the pending values are cleared either way.
            switch (perm_type) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Needs storage mounted read-write; a read-only mount counts as absent here, unlike in the
     * cache sync. Live streams are refused, and so is a ringtone on a device without a phone
     * radio. Otherwise the item, its playlist's audio folder and the ringtone type are passed to
     * SetRingtoneService.
     */
    private void setAsSound(int position, int ringer_type) {
        String mount_state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mount_state)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {

                    // soundTypeName is only reached with one of the three RingtoneManager types,
                    // so it does not throw here.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringer_type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringer_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.RINGTONE_TYPE", ringer_type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringer_type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names the sound type for messages; any value other than the three RingtoneManager types
     * throws IllegalArgumentException, and every caller here passes one of those three.
     */
    private String soundTypeName(int ringer_type) {
        String type = null;
        switch (ringer_type) {
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringer_type);
        }
        return type;
    }

    /**
     * Builds the title, then any artist, album and year in parentheses separated by commas, then,
     * for a shareable item, a space and the URI. For example title "Song", no artist, album "Live"
     * and year "1999" give "Song (Live, 1999)". Without a title the URI alone is used with nothing
     * appended, and a null item gives an empty string.
     */
    private String buildTrackTitleText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return title;
    }

    /**
     * The first call creates the adapter, passing this activity three times plus the playlist;
     * later calls only swap in the current playlist. The list then scrolls to the index saved by
     * saveListIndex, or 0 if none was saved.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                int index = listPrefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // With refreshOnResume set, playback starts at the first track when the service is
            // stopped, or paused on another playlist; the flag is cleared whether or not playback
            // started.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist))
                    playTrackAt(0);
                refreshOnResume = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio24943_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among activity_000_classes by comparing the full class name with the
        // package name, a dot and each entry; the first match wins and no match leaves -1.
        if (activityIndex == -1) {
            Resources res = getResources();
            String[] classNames = res.getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String pkgName = getPackageName() + ".";
            int activityIndex = -1;
            for (int i = 0, length = classNames.length; i < length; i++) {
                if (className.equals(pkgName + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
            this.activityIndex = activityIndex;
        }

        boolean restore_track_info = false;

        // restore_track_info is true when the info dialog was showing or a lookup was under way;
        // below it only chooses the playlist age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            restore_track_info = showingTrackInfo;
            if (pendingItem != null)
                restore_track_info = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always false after creation; only updateAdapter and the service connection read it.
        refreshOnResume = false;

        // When the playlist manager is idle, an expandable playlist is requested from the saved
        // file and arrives through PlaylistManagerReceiver, while a plain one is built from the
        // resource arrays and shown at once. When the manager is busy no new request is made; on a
        // fresh start the expandable flags are worked out again, and the spinner is shown if an
        // expansion is running.
        if (!Audio24943_PlaylistManager.isBusy(this)) {

            // The chained assignment also stores the result in playlistExpandable, which onStop
            // and onRestart act on.
            boolean use_url = playlistExpandable = Playlist.isExpandable(this);

            if (use_url) {
                needRefreshAction = true;

                long max_age_ms = 0;
                if (!showingTrackInfo && !restore_track_info) {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, well within int range;
                    // restoring track info passes 0 instead.
                    max_age_ms = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(max_age_ms);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio24943/playlist_242086_62321_24943";
                expander.state = Playlist.PlaylistExpander.ExpanderState.LOCAL;
                Resources res = this.getResources();
                String[] files = res.getStringArray(R.array.Audio24943_track_files);
                String[] titles = res.getStringArray(R.array.Audio24943_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio24943_track_descriptions);
                String[] track_types = res.getStringArray(R.array.Audio24943_track_types);
                expander.setTracks(files, titles, descriptions, track_types);
                expander.order = Playlist.Order.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                // Built synchronously from the four resource arrays with state LOCAL, so the list
                // fills without waiting for the manager.
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // Only a fresh creation recomputes these flags; a recreated activity keeps the values
            // restored from saved state.
            if (savedInstanceState == null) {

                boolean use_url = Playlist.isExpandable(this);
                playlistExpandable = use_url;
                needRefreshAction = use_url;
            }
            if (Audio24943_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAdManager.show(this, findViewById(R.id.contentAdLayout));

        // Recorded once per instance; a rotation that recreates the activity records the new value
        // in the new instance.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a preference changed elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 1; setting serviceStartRequested first
        // keeps a later onStart from binding a second time before this bind connects.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent serviceIntent = new Intent("com.cyrevik.chakhssyat_3ibar.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each start binds the cache service once and onStop unbinds it, connected or not.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.chakhssyat_3ibar.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistExpandable && !Audio24943_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) lets the task stop at its next per-item check; the field is cleared so a
        // later start creates a new task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so that the next onStart binds again. A bind still on its way is
        // undone too.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the view references makes the next use look them up again in the current
        // layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Playback stops with the activity unless a configuration change is keeping it alive.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
            startService(intent);
        }

        // Any running info lookup is cancelled and the pending item forgotten along with the
        // service reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: the ad is refreshed and the manager's last
        // status picks the next step, EXPANDED re-expanding from resources and SAVED reloading
        // with a one-day limit of 86,400,000 ms. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            ContentAdManager.refresh();
            PlaylistStatus status = Audio24943_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable playlist; a spinner requested before the
        // menu was built is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // The share text comes from the service's now-playing title while it is active, unless
            // that title is empty or equals the no_track string, plus the current item's URI if
            // shareable; otherwise from the playlist's current item; the activity title is the
            // last fallback.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.isActive()) {

                    String trackTitle = audioService.getNowPlayingTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {

                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + item2.uri;
                    }
                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1)
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    String title = ActivityTitles.getTitle(this, activityIndex);
                    nowPlaying = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
            }
            break;

            // The repeat entries act only with a playlist present and show no toast, since
            // setRepeatMode gets a null message.
            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track: {

                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saving the index first lets updateAdapter scroll back to the same row once the
            // expanded playlist arrives.
            case R.id.refresh:

                saveListIndex();
                refreshPlaylistFromResources();
                handled = true;
                break;

            default:
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
        // The user is leaving the activity; stop playback
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            // Reached only when no configuration change is being retained, so a rotation does not
            // stop playback here.
            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playback unless this pause comes from a screen rotation
        if (audioService != null && audioService.isPlaying()) {
            // Equal rotations mean this pause is not part of a rotation, so the stop action is
            // sent; a changed rotation leaves playback running. For example, created at ROTATION_0
            // and paused at ROTATION_90, nothing is stopped.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The list position is saved on every pause, whether or not playback was stopped.
        saveListIndex();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first pass after connecting comes from the connection callback; this covers later
        // resumes while the service stays bound.
        if (cacheBound)
            startCacheSync();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset. OK and cancel both clear
            // showingTrackInfo.
            case ID_TRACK_INFO_DIALOG: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);

                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            // Cancelling has an effect only while a lookup is running: it cancels the task,
            // forgets the item and removes the dialog so the next showDialog builds it anew.
            case ID_TRACK_INFO_PROGRESS_DIALOG: {
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {

                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;

            default:

                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, separator and text are shown only when its value is non-empty
        // and set to GONE otherwise; a missing title shows the track_has_no_title text. The
        // description's scroll offset is applied in a runnable posted to the scroll view, so it
        // runs after the text has been set.
        if (id == ID_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String msg = getString(R.string.track_has_no_title);
                        titleText.setText(msg);
                    }
                }

                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistSep = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null)
                        artistTitle.setVisibility(View.VISIBLE);
                    if (artistSep != null)
                        artistSep.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null)
                        artistTitle.setVisibility(View.GONE);
                    if (artistSep != null)
                        artistSep.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumSep = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null)
                        albumTitle.setVisibility(View.VISIBLE);
                    if (albumSep != null)
                        albumSep.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null)
                        albumTitle.setVisibility(View.GONE);
                    if (albumSep != null)
                        albumSep.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearSep = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null)
                        yearTitle.setVisibility(View.VISIBLE);
                    if (yearSep != null)
                        yearSep.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null)
                        yearTitle.setVisibility(View.GONE);
                    if (yearSep != null)
                        yearSep.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View scTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scSep = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scTitle != null)
                        scTitle.setVisibility(View.VISIBLE);
                    if (scSep != null)
                        scSep.setVisibility(View.VISIBLE);
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scTitle != null)
                        scTitle.setVisibility(View.GONE);
                    if (scSep != null)
                        scSep.setVisibility(View.GONE);
                    if (scText != null)
                        scText.setVisibility(View.GONE);
                }

                View descTitle = trackInfoView.findViewById(R.id.description_heading);
                View descSep = trackInfoView.findViewById(R.id.description_line);
                TextView descText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descTitle != null)
                        descTitle.setVisibility(View.VISIBLE);
                    if (descSep != null)
                        descSep.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descTitle != null) {
                        descTitle.setVisibility(View.GONE);
                    }
                    if (descSep != null) {
                        descSep.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ID_TRACK_INFO_PROGRESS_DIALOG) {

            // Starts the lookup for pendingItem each time the progress dialog is prepared. A live
            // stream gets a MetadataTask unless hasNewHtml rejects its URI, in which case empty
            // info is shown at once; any other item gets an asset or a remote tag lookup. With no
            // pending item the dialog is removed and a toast shown, posted through uiHandler.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {

                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            public final void onMetadata(TrackInfo info) {
                                showTrackInfo(item, info);
                            }

                            public final void onError(String description, int error) {

                                switch (error) {
                                    case MetadataTask.ERROR_NOT_7_HTML:
                                    case MetadataTask.ERROR_NO_RESPONSE:

                                        // These two errors record the description in lastBadHtml;
                                        // other codes leave it unchanged.
                                        lastBadHtml = description;
                                        break;
                                }
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }

                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(TrackMetadata track) {

                            // The tag callback closes the progress dialog, clears the lookup state
                            // and fills the dialog fields; a null result leaves artist, album and
                            // year empty, and the stream status is always empty for files.
                            removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                            pendingItem = null;

                            trackInfoTitle = item.title;
                            if (track != null) {
                                trackInfoArtist = track.artist;
                                trackInfoAlbum = track.album;
                                trackInfoYear = track.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            metadataTask = null;

                            showDialog(ID_TRACK_INFO_DIALOG);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;
                        AssetFileDescriptor af = null;
                        try {
                            String audio_folder = playlist.audioFolder;
                            String url = item.uri;
                            // Asset paths are relative to the playlist's audio folder, so folder
                            // "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null or empty folder
                            // leaves the URI as it is.
                            if (audio_folder != null && !"".equals(audio_folder))
                                url = audio_folder + "/" + url;
                            af = getAssets().openFd(url);
                            task.execute(af);
                        } catch (IOException e) {
                            // When the asset cannot be opened the info dialog still appears,
                            // holding only the title and description, posted through uiHandler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            public final void run() {
                                                removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                                                pendingItem = null;
                                                metadataTask = null;

                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(ID_TRACK_INFO_DIALOG);
                                            }
                                        });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(
                            new Runnable() {
                                public final void run() {
                                    removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                                    Toast.makeText(Audio24943.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        }
    }

    /**
     * False for a null value or one equal to lastBadHtml, so that item is not looked up again and
     * gets empty info.
     */
    private boolean hasNewHtml(String description) {
        return (description != null && !description.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then fills and opens the info dialog from a runnable on
     * uiHandler, so it can be called from a lookup callback. Info that is null or is
     * TrackInfo.empty() by reference leaves only the title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        public final void run() {
                            removeDialog(ID_TRACK_INFO_PROGRESS_DIALOG);
                            String separator = System.getProperty("line.separator");
                            if (info != null && info != TrackInfo.empty()) {

                                if (info.getTitle().length() > 0) {
                                    // A stream titled "Radio" whose info title is "Song" shows
                                    // "Radio", two line separators, then "Song".
                                    trackInfoTitle = item.title + separator + separator + info.getTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // A nonzero streamStatus reads as online and zero as offline; the
                                // current and unique listeners, peak, maximum and bitrate follow,
                                // one per line.
                                String shoutcastStatus =
                                        (info.streamStatus != 0) ?
                                                getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline);

                                trackInfoShoutcast = shoutcastStatus
                                        + separator
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {

                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(ID_TRACK_INFO_DIALOG);
                        }
                    });
        }
    }

    /**
     * Keys match those read in onCreate. The scroll offset is saved only while the info dialog is
     * showing, taken from its live scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        // -1 means no title colour was supplied, and the stored colour is kept.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts at its current index,
     * or 0 without a playlist. Previous and next go through the service when it plays this
     * playlist; otherwise they only move this playlist's index and refresh the list, and without a
     * playlist a toast says so.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.TRACK_INDEX", position);
                    intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.PLAYER_TYPE", 1);
                    startService(intent);
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);

                }
            } else if (itemId == R.id.prev) {
                if (isPlayingPlaylist()) {

                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {

                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                String message = null;
                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving the new mode
                // and toasting its message; for example ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs text.
                Playlist.RepeatMode repeat_mode = getRepeatMode();

                String message = null;
                switch (repeat_mode) {
                    case OFF:
                        repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeat_mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }

                if (message != null)
                    setRepeatMode(repeat_mode, message);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry for the stored repeat mode, with OFF as the default for any
        // mode not listed.
        int resId = R.id.repeat_mode_off;
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                switch (repeat_mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change will recreate the activity, so onDestroy does not stop
        // playback.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }

    /**
     * The request code is the action type set by requestSavePermission. A grant runs setAsSound
     * for the stored position; a denial or an empty result array, which comes when the request is
     * interrupted, does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the write-settings screen the grant is checked directly, not the result code.
     * If granted and an action waits, the storage step continues with the stored type and
     * position; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1)
                        requestSavePermission(pendingPermissionType, pendingItemIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * A device with no telephony manager counts as having a phone; PHONE_TYPE_NONE, as on devices
     * without a cellular radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace this activity's
     * playlist, keep the modes from getRepeatMode and getShuffleMode, take over the service's
     * current track and refresh the list, and a loaded one is also saved again. A failed load
     * falls back to expanding from resources, and an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old playlist, before it is replaced: the service counts as
                // playing this list when it has none or holds the same playlist.
                boolean playing_this_playlist = false;
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    if (service_playlist == null || service_playlist.isSamePlaylist(playlist)) {
                        playing_this_playlist = true;
                    }
                }

                Playlist.RepeatMode saved_repeat_mode = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle_mode = getShuffleMode();

                Playlist new_playlist = Audio24943_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = saved_repeat_mode;
                    playlist.shuffleMode = saved_shuffle_mode;
                    updateTrackPlayback(playlist);
                    updateAdapter();

                    // Saving right after a load writes the playlist, with its synced current track
                    // and modes, back to the same JSON file.
                    savePlaylist();

                    if (playing_this_playlist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                refreshPlaylistFromResources();
            } else if ("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playing_this_playlist = false;
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    if (service_playlist == null || service_playlist.isSamePlaylist(playlist)) {
                        playing_this_playlist = true;
                    }
                }

                Playlist.RepeatMode saved_repeat_mode = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle_mode = getShuffleMode();

                Playlist new_playlist = Audio24943_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;

                    playlist.repeatMode = saved_repeat_mode;
                    playlist.shuffleMode = saved_shuffle_mode;
                    updateTrackPlayback(playlist);
                    updateAdapter();

                    if (playing_this_playlist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();
            } else if ("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cyrevik.chakhssyat_3ibar.Audio24943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error_code = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.PlaylistManager.extra.STATUS");
                if (error_code != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error_code);
                    switch (status) {
                        case ERROR_EXPANDING:

                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

        /**
         * Called after the new playlist has been assigned to the field, so current and the
         * parameter are the same object and the comparison is between the service's playlist and
         * the new one. A different playlist in the service causes an early return and is kept.
         * Otherwise the service's current track is selected in the new playlist, its playback
         * position copied and the playlist handed to the service; with no service playlist it is
         * handed over directly.
         */
        private void updateTrackPlayback(Playlist playlist) {

            if (audioService != null && playlist != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null) {
                    Playlist current = Audio24943.this.playlist;
                    boolean same_playlist;
                    // Same instance, or equal field by field with the same current track. Then there
                    // is no index to carry over.
                    if (current == service_playlist) {
                        same_playlist = true;
                    } else if (current != null) {
                        same_playlist = EqualsUtil.areEqual(service_playlist.title, current.title)
                                && EqualsUtil.areEqual(service_playlist.id, current.id)
                                && EqualsUtil.areEqual(service_playlist.url, current.url)
                                && EqualsUtil.areEqual(service_playlist.audioFolder, current.audioFolder)
                                && EqualsUtil.areEqual(service_playlist.shuffleMode, current.shuffleMode)
                                && EqualsUtil.areEqual(service_playlist.listType, current.listType)
                                && EqualsUtil.areEqual(service_playlist.repeatMode, current.repeatMode)
                                && EqualsUtil.areEqual(service_playlist.ownerClassName, current.ownerClassName)
                                && EqualsUtil.areEqual(service_playlist.items, current.items)
                                && EqualsUtil.areEqual(service_playlist.path, current.path)
                                && service_playlist.getCurrentIndex() == current.getCurrentIndex();
                    } else {
                        same_playlist = false;
                    }

                    if (!same_playlist) {
                        if (!service_playlist.isSamePlaylist(playlist)) {
                            return;
                        }

                        // Keep the track that the service is playing selected in the new playlist
                        int index = service_playlist.getCurrentIndex();
                        // The service's index is kept when it points at the item the service is
                        // playing; otherwise the new list is searched with equals, then by URI
                        // ignoring case. For example, if index 2 holds another item and the
                        // playing item sits at 5 in the new list, 5 is selected; with no match the
                        // index stays -1.
                        if (index == -1 || !AudioItem.isSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem current_item = audioService.getCurrentItem();
                            index = -1;
                            if (current_item != null) {
                                if (playlist.items != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (current_item.equals(playlist.items.get(i))) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                if (index == -1) {
                                    String uri = current_item.uri;
                                    if (playlist.items != null && uri != null) {
                                        int size = playlist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                                index = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The index may come from the service's playlist, so it is applied only if
                        // it exists in the new one.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The playback position is copied whether or not the index was carried over.
                    playlist.playbackPosition = audioService.getPlaybackPosition();
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
            }
        }
    }

}
