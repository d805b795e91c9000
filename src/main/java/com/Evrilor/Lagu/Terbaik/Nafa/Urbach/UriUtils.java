package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Classifies links and turns them into short texts for messages.
 */
public final class UriUtils {
    static final String APP_LINK_SCHEME = "andromo";
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    public static boolean isAppLink(Uri uri) {
        return uri != null && APP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Host and path of a hierarchical uri, else its scheme-specific part. */
    public static String getDisplayText(Uri uri) {
        String text;
        if (uri.isHierarchical()) {
            String host = uri.getHost();
            String path = uri.getPath();
            text = (host == null ? "" : host) + (path == null ? "" : path);
        } else {
            text = uri.getSchemeSpecificPart();
        }
        return (text == null || text.length() == 0) ? uri.toString() : text;
    }

    public static String formatForDisplay(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.length() <= MAX_DISPLAY_LENGTH) {
            return trimmed;
        }
        return trimmed.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: uri keeping only the dialable characters (digits, + * #) of the number. */
    public static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (uri.getFragment() != null) {
            // An unescaped '#' (as in *100#) splits the number into a fragment.
            number = number + "#" + uri.getFragment();
        }
        StringBuilder dialable = new StringBuilder();
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                char c = number.charAt(i);
                if (PhoneNumberUtils.isReallyDialable(c)) {
                    dialable.append(c);
                }
            }
        }
        return Uri.parse("tel:" + Uri.encode(dialable.toString(), "+"));
    }
}
