package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage checks for the audio cache. init(Context) must be called once (the cache
 * service does it when it starts); until then every check answers false.
 */
public final class ConnectivityCheck {

    private static Context appContext;

    private ConnectivityCheck() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isCacheAccessible() {
        File root = storageRoot();
        return root != null && (root.isDirectory() || root.mkdirs()) && root.canWrite();
    }

    public static boolean isDownloadAllowed() {
        return isConnected();
    }

    /**
     * The app's external files dir when external storage is mounted, otherwise its files dir;
     * null before init.
     */
    static File storageRoot() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(null);
        }
        return dir != null ? dir : context.getFilesDir();
    }
}
