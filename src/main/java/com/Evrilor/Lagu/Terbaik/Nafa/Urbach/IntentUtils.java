package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that hand links to other apps or to another screen of this app.
 */
public final class IntentUtils {
    static final String EXTRA_NAVIGATION_PAGE = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /** Views the url in another app; ActivityNotFoundException reaches the caller. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equalsIgnoreCase(scheme) || "smsto".equalsIgnoreCase(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen an app link names (host = activity's simple name in this package, path =
     * the page it shows). Returns false when there is no such screen or it cannot be started.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0 || name.indexOf('.') >= 0) {
            return false;
        }
        String own = IntentUtils.class.getName();
        try {
            Class<?> target = Class.forName(own.substring(0, own.lastIndexOf('.') + 1) + name);
            if (!Activity.class.isAssignableFrom(target)) {
                return false;
            }
            Intent intent = new Intent(activity, target);
            String page = uri.getPath();
            if (page != null && page.length() > 0) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
