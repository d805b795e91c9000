/*
 * Robolectric tests drive the Html153649 web screen through the WebViewClient, WebChromeClient and
 * DownloadListener it installs on its WebView, then check the intents it starts, its toasts,
 * dialogs, loaded URLs and finishing state. setUp builds a fresh activity for each test and
 * captures its client, and small helpers build requests and simulate clicks and load failures by
 * calling the client's callbacks directly. Assertions read the shadow's last loaded URL or pop its
 * queue of started activities, so the order of calls inside a test matters.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screen's link handling, error dialog, refresh, back, downloads and location. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String PAGE = "https://example.com/news";
    private Html153649 activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        // setup() takes the activity through creation to a visible, resumed state, and idling the
        // main looper lets posted work finish before the WebView's client is read.
        activity = Robolectric.buildActivity(Html153649.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        web = shadowOf(activity.webView);
        // The client is captured once, and every test feeds it callbacks directly instead of
        // loading real pages.
        client = web.getWebViewClient();
    }

    /**
     * Every request reports a main-frame GET with a gesture, so only the URL varies between calls.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * True means the screen handled the URL itself, by starting an intent or showing a toast;
     * false means the WebView should load it.
     */
    private boolean click(String url) {
        return client.shouldOverrideUrlLoading(activity.webView, request(url));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one started
     * activity and gives null when none is queued.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Since every request reports main frame, the dialog test can tell a page failure from a
     * sub-resource failure only by whether the URL matches the started page.
     */
    private void fail(String url) {
        client.onReceivedError(activity.webView, request(url), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    @Test
    public void linksGoToTheirApps() {
        // Each row holds a URL, the expected action and the expected data, where null means the
        // data equals the URL. In the first row, the spaces, parentheses and hyphen are removed
        // while "%23" is kept, giving "tel:+155501099%23".
        String[][] cases = {
                {"tel:+1 (555) 010-99%23", Intent.ACTION_DIAL, "tel:+155501099%23"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, null},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, null},
                {"market://details?id=x.y", Intent.ACTION_VIEW, null},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, null},
                {"sms:5550100", Intent.ACTION_SENDTO, null},
                {"smsto:5550100", Intent.ACTION_SENDTO, null}};
        for (String[] c : cases) {
            assertTrue(c[0], click(c[0]));
            Intent intent = started();
            assertEquals(c[0], c[1], intent.getAction());
            assertEquals(c[0], c[2] != null ? c[2] : c[0], intent.getDataString());
        }
        // A plain https link stays in the WebView, so nothing is started.
        assertFalse(click(PAGE));
        assertNull(started());
    }

    @Test
    public void appLinkOpensThatScreenOfThisApp() {
        // The host names the screen class and the path "/about.html" travels as an extra; a second
        // activity built from that intent loads it from the asset folder named after the screen.
        assertTrue(click("andromo://Html153649/about.html"));
        Intent intent = started();
        assertEquals(Html153649.class.getName(), intent.getComponent().getClassName());
        assertEquals("/about.html", intent.getStringExtra(IntentUtils.EXTRA_NAVIGATION_PAGE));
        Html153649 second = Robolectric.buildActivity(Html153649.class, intent).setup().get();
        assertEquals("file:///android_asset/Html153649/about.html",
                shadowOf(second.webView).getLastLoadedUrl());
    }

    @Test
    public void linkWithoutAppShowsItsOwnToast() {
        // With activity checking on, starting an intent that nothing resolves throws, so each
        // scheme reaches its fallback toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:5550100", activity.getString(R.string.dialer_not_available)},
                {"mailto:a@example.com", activity.getString(R.string.no_email_clients_configured)},
                {"geo:52.5,13.4", activity.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x.y", activity.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc123", activity.getString(R.string.no_app_found_to_open_url)},
                {"sms:5550100", activity.getString(R.string.no_app_found_to_open_url)},
                {"andromo://NoSuchScreen", activity.getString(R.string.failed_to_open_url, "NoSuchScreen")}};
        for (String[] c : cases) {
            // Clearing the toasts first makes the latest toast belong to this case only.
            ShadowToast.reset();
            assertTrue(c[0], click(c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failingPageShowsRetryDialogAndSubResourceDoesNot() {
        // The started page is recorded, so the later failure for the logo URL is ignored and the
        // blank page is not loaded.
        client.onPageStarted(activity.webView, PAGE, null);
        fail("https://example.com/logo.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse("about:blank".equals(web.getLastLoadedUrl()));

        // A failure for the page itself blanks the view and shows the retry dialog; its positive
        // button reloads the original URL after the looper drains.
        fail(PAGE);
        assertEquals("about:blank", web.getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsCurrentPageAndShowsLoading() {
        // The menu item exists only because setup() created the options menu.
        assertTrue(activity.refreshMenuItem != null);
        client.onPageStarted(activity.webView, PAGE, null);
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());
        client.onPageFinished(activity.webView, PAGE);
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());
        // PAGE was only reported through onPageStarted and never loaded, so the refresh assertion
        // shows the screen reloads the URL it was last told about, not the WebView's last load.
        activity.webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void backWalksHistoryBeforeLeaving() {
        // With two history entries, the first back press goes back once; the second finds no
        // earlier entry, so the activity finishes and the goBack count stays at 1.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory(PAGE + "/2");
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndSavingStillWorkAfterRenderProcessGone() {
        // Returning true reports the renderer loss as handled; the screen then drops its WebView
        // reference, and saving state and back must still work without it.
        assertTrue(client.onRenderProcessGone(activity.webView, null));
        assertNull(activity.webView);
        activity.onSaveInstanceState(new Bundle());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Both the down and the up events are sent, so back is handled whichever of them the screen
     * acts on.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void downloadOpensTypedViewThenBareUrl() throws Exception {
        String url = "https://example.com/file.pdf";
        // By default Robolectric resolves any intent, so the first attempt with the MIME type
        // succeeds.
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        Intent typed = started();
        assertEquals(Intent.ACTION_VIEW, typed.getAction());
        assertEquals(url, typed.getDataString());
        assertEquals("application/pdf", typed.getType());

        // Once checking is on, only the registered browser matches, and only an https VIEW without
        // a type, so the typed intent fails and the screen retries with the bare URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        Intent bare = started();
        assertEquals(Intent.ACTION_VIEW, bare.getAction());
        assertEquals(url, bare.getDataString());
        assertNull(bare.getType());
    }

    @Test
    public void geolocationOffDeniesAtOnce() {
        // The array carries the callback's arguments out of the anonymous class, which can only
        // capture effectively final locals.
        final Object[] answer = new Object[3];
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://example.com", new GeolocationPermissions.Callback() {
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        assertEquals("https://example.com", answer[0]);
        assertEquals(Boolean.FALSE, answer[1]);
        assertEquals(Boolean.FALSE, answer[2]);
        // The prompt is answered with allow and retain both false, without any runtime permission
        // request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
