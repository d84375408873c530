/*
 * Runs downloads queued as intents on the IntentService's single worker thread, streaming each
 * HTTP response body into a local file and announcing each stage through broadcasts that carry the
 * source URI and target path. Cancel intents are caught in onStartCommand on the main thread,
 * where they set a volatile flag that the worker's copy loop polls. The cancel intents themselves
 * still pass through the queue and are dropped there. Each download resets the flag, records its
 * URI and clears it when done, so a cancel only reaches the download that is running when it
 * arrives.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through broadcasts:
 * DOWNLOADING once the response is accepted, then DOWNLOADED, CANCELLED or ERROR. The file is
 * always written anew (OVERWRITE is not read): a file left at the path may be a broken one.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.cyrevik.chakhssyat_3ibar.FileDownloader.action.CANCEL";

    /**
     * Every broadcast action has this prefix, and newBroadcast adds CATEGORY_DEFAULT to each one.
     */
    static final String BROADCAST_PREFIX = "com.cyrevik.chakhssyat_3ibar.FileDownloader.broadcast";
    static final String DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    static final String DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    static final String CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    static final String ERROR = BROADCAST_PREFIX + ".ERROR";

    static final String EXTRA_FROM_URI = "com.cyrevik.chakhssyat_3ibar.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.cyrevik.chakhssyat_3ibar.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.cyrevik.chakhssyat_3ibar.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.cyrevik.chakhssyat_3ibar.extra.AUTOPLAY";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyrevik.chakhssyat_3ibar.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.chakhssyat_3ibar.extra.ERROR_MESSAGE";

    /**
     * The URI of the download under way, written on the worker thread; a cancel for it, taken on
     * the main thread, sets cancelled, which the worker checks between buffer reads.
     */
    private volatile String downloadingUri;
    /**
     * Reset at the start of each download, so a cancel left over from an earlier download never
     * stops the next one.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still inside a download instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for another URI, or one that arrives while nothing runs (downloadingUri is
            // null), changes nothing.
            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String path = intent.getStringExtra(EXTRA_TO_PATH);
        // The flag is cleared before the URI is published, so a cancel that matches this URI can
        // only set the flag after the reset.
        cancelled = false;
        downloadingUri = uri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any status outside 200 to 299 is reported as
            // ERROR with text such as "HTTP 404", and nothing is written.
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(uri, path, "HTTP " + code);
                return;
            }
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            String mimeType = connection.getContentType();
            // The type check runs only when the response names a type and the request gave a
            // reject list; the lookup is an exact, case-sensitive match on the bare type.
            if (mimeType != null && unacceptable != null) {
                // Drops parameters such as "; charset=utf-8".
                mimeType = mimeType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    broadcastError(uri, path, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // DOWNLOADING is sent only after status and type are accepted, and before the file is
            // opened.
            broadcast(DOWNLOADING, uri, path);
            final File file = new File(path);
            final InputStream in = connection.getInputStream();
            // FileOutputStream truncates an existing file, so an earlier copy at the path is lost
            // as soon as writing starts.
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel is noticed within one
                // 8192-byte buffer, though a read that is blocked still waits for data.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams close even when a read or write throws; the IOException then
                // reaches the outer catch, which deletes the partial file.
                out.close();
                in.close();
            }
            // A cancelled copy leaves a truncated file, so it is deleted before CANCELLED is sent.
            if (cancelled) {
                file.delete();
                broadcast(CANCELLED, uri, path);
            } else {
                final Intent broadcast = newBroadcast(DOWNLOADED, uri, path);
                // The request's AUTOPLAY flag is passed through unchanged, and is false when the
                // request did not set it.
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                sendBroadcast(broadcast);
            }
        } catch (IOException e) {
            // A partial file is not kept.
            new File(path).delete();
            // The message is the exception's toString, which gives its class name and detail.
            broadcastError(uri, path, e.toString());
        } finally {
            // Runs on every exit, including the early returns, so a later cancel for this URI no
            // longer matches anything.
            if (connection != null) connection.disconnect();
            downloadingUri = null;
        }
    }

    /**
     * Every outcome carries the source URI and target path, so a receiver can tell which request
     * it belongs to.
     */
    private Intent newBroadcast(String action, String uri, String path) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        return broadcast;
    }

    private void broadcast(String action, String uri, String path) {
        sendBroadcast(newBroadcast(action, uri, path));
    }

    private void broadcastError(String uri, String path, String message) {
        final Intent broadcast = newBroadcast(ERROR, uri, path);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }
}
