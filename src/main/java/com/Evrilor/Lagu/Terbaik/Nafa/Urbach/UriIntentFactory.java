package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns a clicked link into the uri that is handed to another app.
 */
public final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /** The uri to launch, its scheme normalised; the caller's code does not change it. */
    public static Uri prepare(Uri uri, int requestCode) {
        return uri.normalizeScheme();
    }

    /**
     * An intent: uri becomes its data uri (or its browser fallback url); any other uri is
     * returned as it is.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        if (intent.getData() != null) {
            return intent.getData();
        }
        String fallback = intent.getStringExtra("browser_fallback_url");
        return fallback != null ? Uri.parse(fallback) : uri;
    }
}
