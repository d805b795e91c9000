/*
 * Downloads files on the IntentService's single worker thread, while onStartCommand records each
 * request on the main thread in a shared map keyed by source URI. That map decides cancellation:
 * cancel() removes the entry, and the worker checks isActive() before starting, before every
 * buffer read and in finish(). A removed request therefore stops and loses its part file. Each
 * request goes through onHandleIntent, then copy, then finish. Every outcome is a local broadcast
 * built by result(), which copies the request's extras.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, into TO_PATH + ".part" which is
 * renamed when complete. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR,
 * each carrying the request's extras. action.CANCEL, handled at once on the main thread, stops
 * the queued or running download of FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.FileDownloader.broadcast.";
    private static final String EXTRA = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.extra.";

    /**
     * Requests queued or running, by source URI. A request that is no longer here was cancelled.
     */
    private final Map<String, Intent> requests = new HashMap<String, Intent>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (fromUri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(fromUri);
            } else {
                synchronized (requests) {
                    // A second request for a URI that is already queued or running is not stored.
                    // Its intent is still queued, but isActive fails for it because the map holds
                    // the first intent, so the worker skips it.
                    if (!requests.containsKey(fromUri)) {
                        requests.put(fromUri, intent);
                    }
                }
            }
        }
        // Every intent is queued so the service stops only after its last one; onHandleIntent
        // skips cancellations and cancelled requests.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String fromUri) {
        Intent request;
        synchronized (requests) {
            // The worker sees this removal through isActive. A URI not in the map yields null, so
            // nothing is deleted or broadcast.
            request = requests.remove(fromUri);
        }
        if (request != null) {
            partFile(request).delete();
            broadcast(request, "CANCELLED");
        }
    }

    private boolean isActive(Intent request) {
        synchronized (requests) {
            // Uses identity rather than equals, so only the exact intent stored in the map counts.
            // A duplicate intent for the same URI does not count, and neither does a cancel
            // intent.
            return requests.get(request.getStringExtra(EXTRA + "FROM_URI")) == request;
        }
    }

    private static File partFile(Intent request) {
        return new File(request.getStringExtra(EXTRA + "TO_PATH") + ".part");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents also end here, because the map never holds them.
        if (request == null || request.getStringExtra(EXTRA + "FROM_URI") == null || !isActive(request)) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target without OVERWRITE ends as DOWNLOADED without opening a connection. If
        // no part file exists, finish renames nothing.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            finish(request, null);
            return;
        }
        broadcast(request, "DOWNLOADING");
        String error;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Any status outside 2xx becomes an error message built from the code and reason, and
            // the body is never read.
            if (code < 200 || code > 299) {
                error = getString(R.string.download_http_error, code, connection.getResponseMessage());
            } else if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error = getString(R.string.download_unacceptable_type, type);
            } else {
                error = copy(request, connection);
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        finish(request, error);
    }

    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // Only the media type before any parameters is compared, ignoring case. For example,
        // "Audio/MPEG; charset=x" matches a rejected "audio/mpeg".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String rejected : unacceptable) {
            if (type.equalsIgnoreCase(rejected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into the part file, broadcasting PROGRESS at most twice a second and once
     * at the end. Stops early when the request is cancelled. Returns an error message (also for a
     * body shorter than its Content-Length) or null.
     */
    private String copy(Intent request, HttpURLConnection connection) throws IOException {
        File part = partFile(request);
        File dir = part.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // A missing length (-1) becomes 0. That turns off the shortfall check and makes the final
        // progress report use the byte count as the total.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        long lastReport = System.nanoTime();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[16384];
            int count;
            // The cancellation check runs before each read, so a cancel takes effect once the
            // current read of up to 16 KB returns.
            while (isActive(request) && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // 500000000 ns is 500 ms, so a fast download still reports at most twice a second.
                if (System.nanoTime() - lastReport > 500000000L) {
                    lastReport = System.nanoTime();
                    broadcastProgress(request, done, total);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // A cancelled copy returns no error. finish then sees the request inactive and deletes the
        // part file again, because the open stream may have kept writing after cancel() deleted
        // it.
        if (!isActive(request)) {
            return null;
        }
        // For example, 1,000 of 5,000 announced bytes yields the incomplete-download message, and
        // finish deletes the part file.
        if (total > 0 && done < total) {
            return getString(R.string.download_incomplete, done, total);
        }
        // Without a Content-Length the total is reported as the bytes received, for example 4096
        // of 4096, so listeners still see completion.
        broadcastProgress(request, done, total > 0 ? total : done);
        return null;
    }

    /**
     * A cancelled request ends silently (CANCELLED was sent by cancel); any other ends with
     * DOWNLOADED or ERROR.
     */
    private void finish(Intent request, String error) {
        File part = partFile(request);
        // The check and the removal share one lock, so a cancel cannot fall between them. After
        // this point cancel() finds nothing and sends no CANCELLED.
        synchronized (requests) {
            if (!isActive(request)) {
                part.delete();
                return;
            }
            requests.remove(request.getStringExtra(EXTRA + "FROM_URI"));
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // The rename runs only after the request has left the map, so a late cancel cannot delete
        // a finished file. A failed rename turns success into an error.
        if (error == null && part.exists() && !part.renameTo(new File(toPath))) {
            error = getString(R.string.download_not_saved, toPath);
        }
        if (error != null) {
            part.delete();
            Intent intent = result(request, "ERROR");
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            broadcast(request, "DOWNLOADED");
        }
    }

    private Intent result(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, event));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
