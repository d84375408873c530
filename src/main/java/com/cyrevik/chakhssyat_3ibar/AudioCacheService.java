/*
 * Runs an Android service that keeps a per-URL audio cache store and drives helper services that
 * download, save and load it. Most AudioCacheStore calls are passed on to the current store, with
 * fallback values when there is none. A download request either reports an existing file with an
 * ALREADY_IN_CACHE broadcast or marks the item QUEUED and starts FileDownloader. Three inner
 * receivers turn the helpers' broadcasts into store updates and this service's own broadcasts.
 * Save and load jobs are tracked by flag and file name, so a load asked for during a save waits
 * for the saver's reply, and a finished load swaps in the map it carries.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Non-null while registered; onCreate and onDestroy reset isSaving and savingFileName together
     * with it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private boolean isSaving;
    /**
     * Name of the save in flight, or empty. Saver replies for any other name are ignored, and
     * saveCache skips a second request for this name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean isLoading;
    /**
     * Name of the load in flight, or empty; loader replies are matched against it the same way.
     */
    private String loadingFileName;

    /**
     * Last file whose load succeeded. onDestroy saves the cache back under this name; while it is
     * empty, saveCache ignores the call and nothing is saved.
     */
    String loadedFileName = "";
    /**
     * Holds one load asked for while a save runs; a later request overwrites an earlier one.
     */
    String pendingLoadFileName = "";

    /**
     * Backing map for all delegated calls. It is null after onDestroy and is replaced whole when a
     * load completes, so other code should not keep a reference to it.
     */
    AudioCacheStore store;

    /**
     * @param key Url of the item
     */
    @Override
    public final CacheItem getItem(String key) {
        // With no store the caller gets CacheItem.empty() instead of null.
        return store != null ? store.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return store != null ? store.getCacheDirectory() : "";
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the service.
     */
    private final Handler handler;

    /**
     * Kept here rather than only in the store, so it survives the store being replaced by a load;
     * the store's own listener forwards to it.
     */
    private StatusListener statusListener;

    @Override
    public final void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Each setter forwards to the store and does nothing when the store is null.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (store != null) store.setProgress(key, progress);
    }

    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (store != null) store.setProgressStatus(key, progress, status);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (store != null) store.setStatus(key, status);
    }

    @Override
    public final void setPath(String key, String path) {
        if (store != null) store.setPath(key, path);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (store != null) store.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when an existing file is reported or a download is started. Returns false for a
     * null or empty URL, a missing store, or no network. Example: overwrite false, cached, file
     * present gives READY plus ALREADY_IN_CACHE with AUTOPLAY set to isMaster, without touching
     * the network. If the cached file has vanished, the code falls through and downloads again.
     */
    public final boolean downloadAudio(final String url, boolean overwrite, boolean isMaster) {
        if (store != null && url != null && url.length() > 0) {
            boolean cached = false;
            if (!overwrite) {
                cached = store.isCached(url);
                if (cached) {
                    final String path = store.getPath(url);
                    final File file = new File(path);
                    if (file.exists()) {
                        store.setStatus(url, CacheItem.Status.READY);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ALREADY_IN_CACHE);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", url);
                        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH", path);
                        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", isMaster);
                        sendBroadcast(broadcast);
                        return true;
                    }
                }
            }

            // The network check comes after the cache check, so files already on disk are served
            // offline.
            if (NetworkUtils.isAvailable()) {
                store.setStatus(url, CacheItem.Status.QUEUED);
                // mkdirs makes sure the cache directory exists before a path inside it is
                // generated; its boolean result is not checked.
                final File pathAsFile = new File(store.getCacheDirectory());
                pathAsFile.mkdirs();
                final String path = store.generatePath(url);
                // The generated path is stored first and then read back for the TO_PATH extra, so
                // the downloader writes where the store expects the file.
                store.setPath(url, path);
                final Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", url);
                service.putExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH", store.getPath(url));
                service.putExtra("com.cyrevik.chakhssyat_3ibar.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", isMaster);
                // The downloader always gets false here; the overwrite argument only decides
                // whether the cache check above is skipped.
                service.putExtra("com.cyrevik.chakhssyat_3ibar.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.cyrevik.chakhssyat_3ibar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(service);
                return true;
            }
        }
        return false;
    }

    /**
     * Used when no specific message is known; the FILE extra is left empty.
     */
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum name, so receivers can turn it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatus(final String key, final CacheItem.Status status) {
        final Intent broadcast = new Intent();
        broadcast.setAction(STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.STATUS", status.name());
        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILE", key);
        sendBroadcast(broadcast);
    }

    /**
     * The read methods fall back to false, NONE or an empty string when the store is null.
     */
    @Override
    public final boolean hasItem(String key) {
        return store != null ? store.hasItem(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return store != null ? store.isCached(key) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        return store != null ? store.getStatus(key) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String key) {
        return store != null ? store.getPath(key) : "";
    }

    @Override
    public final String getKey(String key) {
        return store != null ? store.getKey(key) : "";
    }

    @Override
    public final String generatePath(String key) {
        return store != null ? store.generatePath(key) : "";
    }

    /**
     * Intent actions understood by onStartCommand.
     */
    public static final String ACTION_START = "com.cyrevik.chakhssyat_3ibar.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.cyrevik.chakhssyat_3ibar.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.cyrevik.chakhssyat_3ibar.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.cyrevik.chakhssyat_3ibar.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.cyrevik.chakhssyat_3ibar.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.cyrevik.chakhssyat_3ibar.AudioCache.action.DELETE";

    /**
     * Outgoing action names are the prefix plus a suffix, for example ERROR ends in ".ERROR".
     */
    public static final String BROADCAST_PREFIX = "com.cyrevik.chakhssyat_3ibar.AudioCache.broadcast";

    public static final String STATUS_CHANGE = BROADCAST_PREFIX + ".STATUS_CHANGE";
    public static final String DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    public static final String CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    public static final String DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    public static final String DELETED = BROADCAST_PREFIX + ".DELETED";
    public static final String SAVED = BROADCAST_PREFIX + ".SAVED";
    public static final String LOADED = BROADCAST_PREFIX + ".LOADED";
    public static final String ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String ALREADY_IN_CACHE = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    private FileDownloaderReceiver downloaderReceiver;

    {
        handler = new Handler();
    }

    /**
     * A store exists from construction, so delegated calls work even before onCreate.
     */
    public AudioCacheService() {
        store = new AudioCacheMap();
    }

    @Override
    public void onCreate() {
        // NetworkUtils must be initialised before downloadAudio or deleteAudio call
        // NetworkUtils.isAvailable.
        NetworkUtils.init(this);
        // Replaces a missing store or the shared EMPTY map with a fresh map that can be modified.
        if (store == null || store == AudioCacheMap.EMPTY) {
            store = new AudioCacheMap();
        }
        // Every status change in the store is sent as a STATUS_CHANGE broadcast and then passed to
        // the external listener. The loader receiver installs the same kind of listener on each
        // map it loads.
        store.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                broadcastStatus(key, status);
                if (statusListener != null) statusListener.onStatusChanged(key, status);
            }
        });
        // The null checks register each receiver only once, even if onCreate runs again before
        // onDestroy.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * from other apps do not reach it; older versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START only gets the service running, and ACTION_SET_ITEM and unknown actions do
        // nothing.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to this default name; the load
                // branch uses the same name.
                filename = "com.cyrevik.chakhssyat_3ibar_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.cyrevik.chakhssyat_3ibar_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.cyrevik.chakhssyat_3ibar.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", false);
            downloadAudio(uri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI");
            deleteAudio(uri);
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Ignores an empty name, a missing store, or a repeat of the save in flight. The store is sent
     * as a Parcelable extra through a cast, so it must be an AudioCacheMap.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && store != null) {
            if (fileName.equals(savingFileName)) return;
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.AUDIO_CACHE", (AudioCacheMap) store);
            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME", fileName);
            // The flags are set before the saver starts, so its reply finds savingFileName already
            // matching.
            isSaving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * A request for the file already being loaded is ignored. While a save is under way the load
     * waits as the pending name, which the saver's result starts. If a started load matches the
     * pending name, that pending entry is cleared.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && store != null) {
            if (fileName.equals(loadingFileName)) return;
            if (isSaving) {
                pendingLoadFileName = fileName;
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME", fileName);
            // From here on, loader replies are accepted only for this name, and repeat requests
            // for it return early.
            isLoading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so the save started below gets no reply here.
        // Clearing savingFileName also keeps that save from being skipped as a repeat.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Must run before the store is set to null, because saveCache requires a store.
        saveCache(loadedFileName);
        if (store != null) store.setStatusListener(null);
        store = null;
    }

    /**
     * Turns FileDownloader broadcasts into store updates. URLs the store does not already hold are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI");
                if (url != null && url.length() > 0 && store.hasItem(url)) {
                    final String path = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH");
                    // Marks the item DOWNLOADING and relays the URL and target path under this
                    // service's DOWNLOADING action.
                    store.setStatus(url, CacheItem.Status.DOWNLOADING);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", url);
                    broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }
            if ("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI");
                if (url != null && url.length() > 0 && store.hasItem(url)) {
                    final String path = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH");
                    // The downloaded flag is set before the status; deleteAudio clears them in the
                    // same order.
                    store.setDownloaded(url, true);
                    store.setStatus(url, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY is passed through from the download request, where it came from
                    // isMaster.
                    final boolean autoPlay = intent.getBooleanExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", false);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", url);
                    broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH", path);
                    broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI");
                if (url != null && url.length() > 0 && store.hasItem(url)) {
                    store.setStatus(url, CacheItem.Status.CANCELLED);
                }
            } else if ("com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI");
                if (url != null && url.length() > 0 && store.hasItem(url)) {
                    store.setStatus(url, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.ERROR_MESSAGE");
                    // A non-empty downloader message goes out in the FILE extra of ERROR;
                    // otherwise the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILE", errorMessage);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends a save in the same way for SAVED, CANCELLED and ERROR: broadcast the outcome, clear the
     * save state, then start any pending load. isSaving must be false before loadCache runs, or
     * the load would just be queued again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    isSaving = false;
                    savingFileName = "";
                    // Example: loadCache("b.dat") while "a.dat" is saving stores "b.dat" as
                    // pending. The SAVED reply for "a.dat" clears isSaving, starts the loader for
                    // "b.dat", and empties the pending name.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.cyrevik.chakhssyat_3ibar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Shared by the saver and loader receivers; the file name travels in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * Returns false for a missing store, an empty URL, no network, or an item that is not cached.
     * Otherwise it returns true, even when the path is empty and nothing is done, and also while
     * deletion is still running in the background.
     */
    public final boolean deleteAudio(final String url) {
        boolean started = true;
        if (store != null && url != null && url.length() > 0 && NetworkUtils.isAvailable() && store.isCached(url)) {
            final String path = store.getPath(url);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // FileDeleteTask deletes the path and reports through onResult. Success clears
                    // the downloaded flag, sets READY and broadcasts DELETED with URL and path.
                    // Failure broadcasts ERROR with the formatted message in ERROR_MESSAGE and the
                    // URL in FILE, unlike the downloader error, which puts its message in FILE.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // onDestroy may have dropped the store meanwhile.
                                if (store != null) {
                                    store.setDownloaded(url, false);
                                    store.setStatus(url, CacheItem.Status.READY);
                                }
                                final Intent broadcast = new Intent();
                                broadcast.setAction(DELETED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FROM_URI", url);
                                broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.TO_PATH", path);
                                sendBroadcast(broadcast);
                            } else {
                                final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                final Intent error = new Intent();
                                error.setAction(AudioCacheService.ERROR);
                                error.addCategory(Intent.CATEGORY_DEFAULT);
                                error.putExtra("com.cyrevik.chakhssyat_3ibar.extra.ERROR_MESSAGE", errorMessage);
                                error.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILE", url);
                                sendBroadcast(error);
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the store is updated at once and no DELETED
                    // broadcast is sent.
                    store.setDownloaded(url, false);
                    store.setStatus(url, CacheItem.Status.READY);
                }
            }
        } else {
            started = false;
        }
        return started;
    }

    /**
     * Ends a load for LOADED, CANCELLED or ERROR. Only LOADED changes the store and
     * loadedFileName; the other two only broadcast and clear the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The loaded map replaces the current store whole, so items held before the
                    // load are no longer reachable through this service.
                    store = (AudioCacheMap) intent.getParcelableExtra("com.cyrevik.chakhssyat_3ibar.extra.AUDIO_CACHE");
                    // Clears a pending request for the same file, so the saver receiver does not
                    // load it a second time.
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // Gives the new map the same forwarding listener that onCreate installs, so
                    // status broadcasts and the external listener keep working after the swap.
                    store.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String key, CacheItem.Status status) {
                            broadcastStatus(key, status);
                            if (statusListener != null) statusListener.onStatusChanged(key, status);
                        }
                    });
                    final Intent broadcast = new Intent();
                    broadcast.setAction(LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // A cancelled load leaves the current store and loadedFileName unchanged.
                    broadcastCancelled(filename);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.cyrevik.chakhssyat_3ibar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cyrevik.chakhssyat_3ibar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // A failed load also keeps the current store; only the load state is cleared.
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
