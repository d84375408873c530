/*
 * Fetches the Shoutcast 7.html statistics page from the same host and port as a stream URI, parses
 * its comma-separated body into a TrackInfo, and hands that or an error code to the callback on
 * the UI thread. doInBackground stores the stream URI and the error code in fields that
 * onPostExecute reads afterwards. Any failure to fetch becomes ERROR_NO_RESPONSE, and a page that
 * arrives but does not parse becomes ERROR_NOT_7_HTML.
 */
package com.cyrevik.chakhssyat_3ibar;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast stats page, scheme://host:port/7.html, whose body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Without figures it reports onError(stream URI, code) instead of onMetadata.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {

    /** Error codes: the page could not be fetched (no connection, not HTTP 200), or it is not in 7.html format. */
    static final int ERROR_NO_RESPONSE = -1;
    static final int ERROR_NOT_7_HTML = -3;

    private static final int TIMEOUT_MS = 5000;
    // A server that answers with the stream itself is not read beyond this.
    private static final int MAX_PAGE_CHARS = 8192;

    public interface Callback {
        void onMetadata(TrackInfo info);

        void onError(String description, int error);
    }

    private final Callback callback;
    private String streamUri;
    private int error;

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        streamUri = params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(streamUri);
            URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the stats page only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, including a redirect, counts as no response.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_RESPONSE;
                return null;
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                // The cap is checked before each read, so the text can exceed 8192 characters by
                // up to one 1024-character buffer.
                while (text.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1)
                    text.append(buffer, 0, n);
            } finally {
                reader.close();
            }
            page = text.toString();
        } catch (IOException | RuntimeException e) {
            error = ERROR_NO_RESPONSE;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        TrackInfo info = parse(page);
        if (info == null)
            error = ERROR_NOT_7_HTML;
        return info;
    }

    /**
     * The body text between the tags, split into the six figures and the title (which may hold
     * commas); null when it does not have that form.
     */
    private static TrackInfo parse(String page) {
        // For example "<html><body>12,1,30,100,25,128,Artist - Song, Live</body></html>" loses its
        // tags, and the split limit of 7 keeps "Artist - Song, Live" whole as the title.
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] parts = body.split(",", 7);
        if (parts.length < 7)
            return null;
        try {
            // One figure that is not a plain integer, even an empty one, discards the whole
            // result.
            TrackInfo info = new TrackInfo(parts[6].trim());
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.streamStatus = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // error is always set here when info is null, because every null return above sets it
        // first.
        if (info == null)
            callback.onError(streamUri, error);
        else
            callback.onMetadata(info);
    }
}
