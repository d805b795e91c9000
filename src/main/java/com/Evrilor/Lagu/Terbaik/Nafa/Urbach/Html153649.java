/*
 * Shows one web page in a WebView inside an activity that also has a toolbar, an options menu and
 * a content ad slot. onCreate sets up the WebView and attaches WebPageClient and GeoChromeClient.
 * It then loads a bundled asset page named by the NAVIGATION_PAGE intent extra, restores saved
 * state, or loads the URL from a string resource. WebPageClient sends each navigation through
 * handleUrl, which hands special schemes to other apps and records the last link in lastUrl so a
 * blank page can replay it. GeoChromeClient keeps a pending location callback in geoCallback and
 * geoOrigin until a dialog or onRequestPermissionsResult answers it.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;

public class Html153649 extends AndromoActivity {
    /**
     * True between onResume and onPause; showRetryDialog only builds a dialog while this is set,
     * so nothing is shown for a backgrounded activity.
     */
    private boolean resumed;
    /**
     * Last non-blank URL whose load started, or null before the first page; both the retry dialog
     * and the refresh menu item reload it.
     */
    private String currentUrl;
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fills it from StationLookup only in that case.
     */
    int themeId = -1;
    /**
     * Fine and coarse location are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing this activity and the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this activity uses the same checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html153649_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = StationLookup.getThemeId(this);
        }
        setToolbarTitle(R.string.Html153649_activity_title);
        String url = "";
        // Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
        // fetch with getInstance().
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoChromeClient());
        // geolocationEnabled starts false; while it is false GeoChromeClient also denies every
        // location prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, e.g. "/data/data/" + package + "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On LOLLIPOP and later, compatibility mode lets a secure page load some insecure
            // subresources as the platform decides, and this WebView accepts third-party cookies.
            @SuppressLint("InlinedApi") int mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
            webView.getSettings().setMixedContentMode(mixedContentMode);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is only set on versions above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all five zoom and viewport settings together; on-screen zoom buttons
        // stay hidden while pinch zoom follows the flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to any app that can view the URL with its MIME type; if no app matches,
        // IntentUtils.openUrl is tried instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.NAVIGATION_PAGE");
        }
        // Three start cases: a non-empty extra loads an asset page, no extra with saved state
        // restores the WebView history, and otherwise the resource URL loads.
        if ((navigationPage == null) || (navigationPage.equals(""))) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                url = getString(R.string.Html153649_webview_content);
                webView.loadUrl(url);
            }
        } else {
            url = "file:///android_asset/" + "Html153649" + navigationPage;
            webView.loadUrl(url);
        }
        // onDelayedAdLoad repeats this same ad load into the same layout.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdPlacement.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // webView is null after onRenderProcessGone destroys it, so saving state is skipped then.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only a pending geolocation prompt with request code 1 is answered here; anything else
        // goes to the superclass unchanged.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if there is at least one result and every result is granted; an
        // empty array counts as a denial, and [GRANTED, DENIED] gives false.
        boolean permissionsGranted = false;
        if (grantResults.length > 0) {
            permissionsGranted = true;
            for (int value : grantResults) {
                if (value != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }
        // The false third argument tells the WebView not to retain the decision. Both fields are
        // cleared so a later result cannot answer the same prompt twice.
        geoCallback.invoke(geoOrigin, permissionsGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Receives page events for the WebView. lastUrl, which starts as "", records the last link
     * handleUrl saw so a blank page can replay it.
     */
    private final class WebPageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Destroys and drops the WebView after its renderer dies; returning true reports the crash
         * as handled, which is why other methods null-check webView.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Only a failure of the main page acts, meaning one whose URL equals currentUrl; failed
         * subresources with other URLs are ignored. The view is blanked first, and onPageFinished
         * then clears its history.
         */
        private void showRetryDialog(final WebView view, String url) {
            if ((currentUrl != null) && (currentUrl.equals(url))) {
                view.loadUrl("about:blank");
                // The page is blanked even when no dialog can be shown, because the activity is
                // paused or finishing.
                if (!Html153649.this.resumed || isFinishing()) {
                    return;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html153649.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Retry reads currentUrl at click time, so it reloads whatever page last
                        // started.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors, including untrusted certificates, are never bypassed
            super.onReceivedSslError(view, handler, error);
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so retry and refresh still target the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // Expands the refresh item's action view if the menu already exists;
            // onCreateOptionsMenu covers a menu created later.
            animateRefresh();
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page empties the back list, so the Back key then falls
            // through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Pre-N overload. It and the request-based overload both route to showRetryDialog with the
         * failing URL.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI as lastUrl before launching. Any exception shows the given toast unless
         * its id is 0. The boolean result says whether an activity started, though handleUrl
         * ignores it.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    android.widget.Toast.makeText(getApplicationContext(), errorMessageId, android.widget.Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchIntentWithFallback, but the intent comes from IntentUtils.createIntent using
         * the URI and the scheme string, and failure always shows the same toast.
         */
        private boolean launchIntentFromUri(Uri uri, String uriString) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, uriString);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, false to
         * let the WebView load it. The checks run in order and the first match wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // App links are always consumed, whether or not IntentUtils could open them; a failure
            // only adds a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html153649.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri));
                    android.widget.Toast.makeText(getApplicationContext(), message, android.widget.Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the URI converted by UriUtils.toTelUri.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriIntentFactory.prepare(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html153649.this.externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentFromUri(UriIntentFactory.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html153649.this.externalSchemesEnabled) {
                String extUriString = null;
                Uri extUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // extUri is set before toString, so the catch block can tell whether
                    // conversion succeeded.
                    extUri = UriIntentFactory.toExternalUri(uri);
                    extUriString = extUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), extUriString);
                    } catch (ActivityNotFoundException ignored) {
                        android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = extUriString;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(uri)) {
                        android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))), android.widget.Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (extUri != null) {
                        android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(extUri)), android.widget.Toast.LENGTH_SHORT).show();
                        lastUrl = extUriString;
                    } else {
                        android.widget.Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), android.widget.Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                    return true;
                }
            } else {
                // The webkit asset folder URL is left to the WebView without being recorded in
                // lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    // A blank page after an external link: replay the last link, or reload the last page
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean loadLastUri = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // These schemes match the special cases above plus "andromo"; for example,
                        // a lastUrl of "mailto:..." goes through handleUrl again and relaunches
                        // the mail intent.
                        if (("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
                            loadLastUri = true;
                        }
                    }
                    if (loadLastUri) {
                        handleUrl(view, lastUri);
                        return true;
                    }
                    // Any other last URL, such as a plain web page, is loaded back into the
                    // WebView in place of the blank page.
                    view.loadUrl(lastUrl);
                    return true;
                } else {
                    // Every other URL is recorded as the last link and then loaded by the WebView.
                    lastUrl = uriString;
                }
            }
            return false;
        }

        /**
         * Pre-N overload: a null or empty URL is blocked by returning true, and stored in lastUrl.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url != null) && (!url.equals(""))) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * On N and later the request's URI goes straight to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
    }

    /**
     * Answers the WebView's geolocation prompts and raises its database quota.
     */
    private final class GeoChromeClient extends WebChromeClient {
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // While geolocation is off, every origin is denied at once and the answer is not
            // retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions must already be held for the prompt to be allowed at once.
            if (ContextCompat.checkSelfPermission(Html153649.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html153649.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // The callback is stored before any dialog or permission request, so whichever
                // path finishes can answer it through these fields.
                geoCallback = callback;
                geoOrigin = origin;
                // A rationale dialog is shown first if the system asks for one for either
                // permission; otherwise permission is requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html153649.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html153649.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    // OK starts the request, and its outcome reaches
                                    // onRequestPermissionsResult with code 1.
                                    ActivityCompat.requestPermissions(Html153649.this, locationPermissions, 1);
                                    break;

                                case AlertDialog.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button also denies, so the WebView always
                    // gets an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    Dialog dialog = new AlertDialog.Builder(Html153649.this)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener)
                            .create();
                    dialog.show();
                } else {
                    ActivityCompat.requestPermissions(Html153649.this, locationPermissions, 1);
                }
            }
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the estimated size, e.g. an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    /**
     * Null until onCreateOptionsMenu runs; its action view stays expanded while a page loads.
     */
    MenuItem refreshMenuItem;

    protected final void animateRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Back goes through WebView history first; only when there is none, or the WebView was
     * destroyed, does the key reach the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, the refresh animation starts now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of calling reload means refresh after an error
                    // returns to the failed page rather than the blank one; reload is used only
                    // before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing, then clears resumed so no retry dialog appears
        // while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause in the same order: resume the WebView, restart cookie syncing, then
        // allow retry dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Chooses between the two routing modes in handleUrl: the generic external branch when true,
     * the about:blank replay logic when false.
     */
    private boolean externalSchemesEnabled = false;

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String name) {
        // getMethod finds only public methods with no parameters; a missing method or a null
        // webView makes the call do nothing.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout used in onCreate, after the superclass handles
        // the delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdPlacement.AdPosition.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
