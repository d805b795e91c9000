/*
 * Fetches a stream host's stats page on an AsyncTask worker and returns the parsed listener stats,
 * or null on any failure. doInBackground first stores the stream uri in the inherited field, then
 * builds the page address from that uri's host and port and reads a bounded amount of the body. It
 * passes the text to ListenerStats.parse. The base class then calls onCompleted or onFailed on the
 * UI thread, depending on whether the result is non-null.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream host's Shoutcast page http://host:port/7.html and completes with the
 * listener statistics. A failed request, a status other than 200 or an unreadable body fails.
 */
class UrlMetadataTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_BODY = 16 * 1024;

    /** Receiver of a stats look-up's outcome. */
    interface ResultListener {
        void onStatsLoaded(ListenerStats stats);

        void onError(String html, int errorCode);
    }

    UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        uri = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 yields null, which the base class reports as onFailed with
            // the stored uri.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ListenerStats.parse(readBody(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size check comes before each read, so the body can pass 16 KB by up to one
            // buffer: at 16383 bytes, a full 4096-byte read gives 20479.
            while (out.size() < MAX_BODY && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 after the cut, so a multi-byte character split at the limit decodes
            // as a replacement character.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
