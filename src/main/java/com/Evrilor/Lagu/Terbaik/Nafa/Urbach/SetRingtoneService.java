/*
 * Handles each intent on the IntentService worker thread: it reads the track, asset folder and
 * ringtone type from the extras, copies the audio into the matching public directory, inserts a
 * MediaStore row, makes it the system default for that type and then reads the default back to
 * confirm it. Each exception on that path ends in one local ERROR broadcast with its message;
 * success sends one RINGTONE_SET broadcast with the new content uri. copy and register are the two
 * steps with side effects, and the remaining helpers pick the MIME type and directory.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (from the playlist's assets or over HTTP) to public storage, registers it with
 * MediaStore and makes it the default ringtone, notification or alarm sound. Broadcasts
 * RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Both timeouts apply only to HTTP downloads in copy.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras to read, so there is nothing to do and no broadcast is sent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to TYPE_RINGTONE; any value other than notification or alarm is stored in the
        // ringtones directory.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // An empty title is treated like a missing one and replaced by the file name further down.
        String title = (item != null && item.title != null && item.title.length() > 0) ? item.title : null;
        try {
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException("No track");
            }
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            if (fileName == null || fileName.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }
            if (title == null) {
                title = fileName;
            }
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            // mkdirs is tried only when the directory does not already exist.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // A file already there under the same name is replaced by copy's rename.
            File file = new File(directory, fileName);
            copy(item, folder, file);

            Uri uri = register(file, title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The default is read back and compared by path, so a null or different uri is
            // reported as an error instead of success.
            Uri actual = RingtoneManager.getActualDefaultRingtoneUri(this, type);
            if (actual == null || !uri.getPath().equals(actual.getPath())) {
                throw new IOException("The system did not accept " + uri);
            }

            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast.putExtra(EXTRA_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (Exception e) {
            // Falls back to toString when the exception has no message.
            String message = (e.getMessage() != null ? e.getMessage() : e.toString());
            Intent broadcast = new Intent(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * Writes the track beside the file first, so a failed copy leaves an older file as it was.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Writes to a .part file beside the target first, so a failed copy leaves an older file as
        // it was.
        File part = new File(file.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Closed before the rename so every byte is written and the handle released; setting
            // out to null stops the finally block from closing it again.
            out.close();
            out = null;
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
            // Removes a leftover .part after a failure; after a successful rename no .part file
            // remains.
            part.delete();
        }
    }

    /**
     * Inserts the file into MediaStore, replacing an older row for the same path.
     */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Only the flag for the chosen type is true, and the file is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // getContentUriForPath chooses the internal or external audio table from the path; the
        // external table is used when it returns null.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    /**
     * Uses the lowercased extension; an unknown or non-audio type such as text/plain for clip.txt
     * falls back to audio/mpeg.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return (mimeType != null && mimeType.startsWith("audio/")) ? mimeType : "audio/mpeg";
    }

    /**
     * Notification and alarm types get their own public directories; every other value uses the
     * ringtones directory.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Null-tolerant close that ignores IOException, so cleanup in copy's finally block cannot hide
     * the original error.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
