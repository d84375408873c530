/*
 * Owns at most one MediaPlayer at a time, along with the playlist, the current item and the
 * playback state. onStartCommand routes each command to play, pause, stop, next or previous. play
 * releases the old player, announces the new track, picks a data source and prepares it
 * asynchronously; onPrepared then starts it. onCompletion asks the playlist for the next index,
 * and onError tears the player down and reports. On creation the service binds AudioCacheService
 * to find cached copies and listens for its download broadcasts; onDestroy undoes both.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from the playlist's audio
 * folder, web tracks from the audio cache's copy when it holds one, else streamed from their
 * address. Commands come as started intents with the subclass's actions; every change goes out
 * as a broadcast in the default category.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names are sent as they are in the STATE extra.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Taken from each command's PLAYER_TYPE extra, kept when the extra is absent, and sent back
     * with every state change.
     */
    public int playerType;

    /**
     * Null whenever no track is open; play sets it and releasePlayer clears it.
     */
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True when the current web track plays from its address rather than from a file; only play
     * sets it.
     */
    private boolean streaming;

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService stays null until the bind completes, so a track played before then
            // streams even if a cached copy exists.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Plays a track of the playlist once the cache has its file, when the download asked for it.
     */
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI");
            // Only downloads marked AUTOPLAY start a track, and only when the URI belongs to this
            // playlist; the first matching index wins.
            if (intent.getBooleanExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", false) && playlist != null && uri != null) {
                for (int i = 0; i < playlist.size(); i++) {
                    if (uri.equals(playlist.getItemUri(i))) {
                        // The download's TO_PATH is passed on, so play uses the new file without
                        // asking the cache.
                        play(i, intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH"));
                        break;
                    }
                }
            }
        }
    };

    public abstract String getActionPlay();

    public abstract String getActionPause();

    public abstract String getActionStop();

    public abstract String getActionNext();

    public abstract String getActionPrevious();

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service when needed and keeps it alive while this
        // service stays bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
        filter.addAction(AudioCacheService.ALREADY_IN_CACHE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The RECEIVER_NOT_EXPORTED flag exists from API 33; with it, only this app's broadcasts
        // reach the receiver, while older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients call its public
        // methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.cyrevik.chakhssyat_3ibar.extra.PLAYER_TYPE", playerType);
        // START, and any command that comes before a playlist, only starts the service.
        if (playlist == null) {
            return START_NOT_STICKY;
        }
        if (getActionPlay().equals(action)) {
            // Without TRACK_INDEX the command plays the playlist's current track.
            int index = intent.getIntExtra("com.cyrevik.chakhssyat_3ibar.extra.TRACK_INDEX", playlist.getCurrentIndex());
            // The play button sends -1 when no row is selected: it starts at the first track.
            if (!playlist.isValidIndex(index))
                index = 0;
            // The screen moves the playlist's index before it sends PLAY, so the paused track is
            // recognised by its item.
            if (state == PlaybackState.Paused && AudioItem.isSame(playlist.getItem(index), currentItem)) {
                // Resumes from the paused position on the same player, without preparing again.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index, null);
            }
        } else if (getActionPause().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getActionStop().equals(action)) {
            stopPlayback();
        } else if (getActionNext().equals(action)) {
            // MANUAL tells the playlist that a button asked, which onCompletion's END_OF_TRACK
            // does not.
            play(playlist.next(Playlist.Trigger.MANUAL), null);
        } else if (getActionPrevious().equals(action)) {
            play(playlist.previous(), null);
        }
        return START_NOT_STICKY;
    }

    /**
     * Opens the track at index and prepares it; onPrepared starts it. path names a downloaded
     * copy to play; when null, a web track is looked up in the audio cache.
     */
    private void play(int index, String path) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released first, so its listeners cannot fire for the previous track
        // once the new one is set.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Both announcements carry the new item, because broadcast attaches currentItem, which was
        // just set.
        broadcast(new Intent("com.cyrevik.chakhssyat_3ibar.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.cyrevik.chakhssyat_3ibar.broadcast.NOW_PLAYING_TEXT_CHANGED"));

        // The cache is asked only for a web track when no path was given and the bind has
        // completed.
        if (path == null && !item.isAsset() && cacheService != null && cacheService.isCached(item.uri))
            path = cacheService.getPath(item.uri);
        // A record can be marked cached while its file is gone; that track is streamed instead.
        streaming = !item.isAsset() && (path == null || !new File(path).exists());

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks sit under the playlist's audio folder: folder audio with uri a.mp3
                // opens audio/a.mp3. The player reads the descriptor's slice of the packaged file.
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(streaming ? item.uri : path);
            }
            // prepareAsync returns at once, so the state stays Preparing until onPrepared runs.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A source that cannot be opened leaves no player, sets the state to Stopped and
            // broadcasts a message with the track's title.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on as the repeat mode says: the same track, the next one, or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // END_OF_TRACK lets the playlist apply the repeat mode; -1 means there is nothing after
        // the last track.
        int index = playlist.next(Playlist.Trigger.END_OF_TRACK);
        if (index == -1)
            stopPlayback();
        else
            play(index, null);
    }

    /**
     * Returning true keeps the player from also calling onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError();
        return true;
    }

    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Every change goes out with the state's name and playerType, so receivers need not query
        // the service.
        state = newState;
        Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.broadcast.STATE_CHANGED");
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.STATE", state.name());
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastError() {
        Intent intent = new Intent("com.cyrevik.chakhssyat_3ibar.broadcast.ERROR");
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, currentItem.title));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Adds the default category that receivers filter on, and attaches currentItem, which is
        // null until a track has been opened.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replacing the playlist neither stops nor changes the player; the next command works on
        // the new list.
        this.playlist = playlist;
    }

    /**
     * Playback starts only on a command here, so there is nothing to start on its own.
     */
    public void setAutoStart(boolean autoStart) {
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in the current track in milliseconds, -1 when no track is open.
     */
    public int getPosition() {
        // While the player is Preparing it is not asked for a position, and -1 is returned then as
        // well.
        return player != null && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        // Clamps the -1 of getPosition to 0 for callers that need a non-negative position.
        return Math.max(getPosition(), 0);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onDestroy() {
        // Releases the player, stops receiving download broadcasts and unbinds from the cache
        // before the platform's teardown.
        releasePlayer();
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }
}
