/*
 * Robolectric tests that drive PortalActivity through its WebView, WebViewClient, download
 * listener, retry panel and lifecycle callbacks. start() builds a fully set up activity before
 * each test and caches the WebView, its shadow, its client and the panel, which the helpers and
 * tests then share. The helpers feed the client synthetic requests and errors, fire the download
 * listener and advance the main looper's clock so that delayed retries run.
 */
package com.velsato.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    /**
     * An allowed https address that differs from PortalConfig.START, so a retry that loads it can
     * be told apart from the start page that setup() loads.
     */
    private static final String PAGE = "https://go.portal.example/lottery/2";
    private ActivityController<PortalActivity> controller;
    private ViewGroup root;
    private WebView web;
    private ShadowWebView shadowWeb;
    private WebViewClient client;
    private ViewGroup panel;

    /**
     * setup() runs create, start and resume. The root layout must keep the WebView at index 0 and
     * the panel at index 1, or these casts throw ClassCastException.
     */
    @Before public void start() {
        controller = Robolectric.buildActivity(PortalActivity.class).setup();
        root = rootOf(controller.get());
        web = (WebView) root.getChildAt(0);
        panel = (ViewGroup) root.getChildAt(1);
        shadowWeb = shadowOf(web);
        client = shadowWeb.getWebViewClient();
    }

    /**
     * The first child of the content frame is the view the activity set as its own root.
     */
    private static ViewGroup rootOf(PortalActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Minimal request stub: a GET with no gesture and no redirect, whose headers are null.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Reports a main-frame failure with a null WebResourceError.
     */
    private void fail(String url) { client.onReceivedError(web, request(url, true), null); }

    /**
     * Reports an HTTP status for a main-frame request, with null headers and a null body.
     */
    private void status(String url, int code) {
        client.onReceivedHttpError(web, request(url, true), new WebResourceResponse("text/html", "utf-8", code, "status", null, null));
    }

    /**
     * idleFor moves the main looper's clock forward and runs posts due within that span. For
     * example, wait(9) and then wait(1) reach a post delayed by ten seconds only on the second
     * call.
     */
    private static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    private String loaded() { return shadowWeb.getLastLoadedUrl(); }

    @Test public void launchesTitledOnTheStartPage() {
        assertEquals(PortalConfig.NAME, controller.get().getTitle());
        assertEquals(PortalConfig.START, loaded());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(settings.getUserAgentString().endsWith(" ExamplePortal"));
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Only index 0, an https URL with a host, is expected to return false and load in place. Plain
     * http, javascript:, intent:, user info and an empty host each return true. Both overloads are
     * checked, and the URL serves as the assertion message.
     */
    @Test public void browsesOnlyHttpsWithAHostAndNoUserInfo() {
        String[] urls = {PAGE, "http://go.portal.example/", "javascript:alert(1)", "intent://scan#Intent;end",
                "https://user@go.portal.example/", "https:///lottery"};
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], i > 0, client.shouldOverrideUrlLoading(web, request(urls[i], true)));
            assertEquals(urls[i], i > 0, client.shouldOverrideUrlLoading(web, urls[i]));
        }
    }

    /**
     * Fires the listener with a disposition name of "..report.pdf" and a length of 9. The return
     * value is the newest dialog, or null if none has been shown.
     */
    private AlertDialog offer(String url) {
        shadowWeb.getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"..report.pdf\"", "application/pdf", 9);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * idle() runs the work the click posts, such as the enqueue and the toast, before the download
     * manager shadow is read.
     */
    private ShadowDownloadManager click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get().getSystemService(DownloadManager.class));
    }

    /**
     * The name "..report.pdf" in the disposition comes through as "_report.pdf" in the dialog
     * message (name, newline, host), the request title and the destination under Download.
     */
    @Test public void downloadsAfterConfirmation() {
        AlertDialog dialog = offer("https://files.portal.example/get?id=7");
        assertEquals("下载文件", shadowOf(dialog).getTitle());
        assertEquals("_report.pdf\nfiles.portal.example", shadowOf(dialog).getMessage());
        DownloadManager.Request request = click(dialog, AlertDialog.BUTTON_POSITIVE).getRequest(0);
        assertEquals("_report.pdf", shadowOf(request).getTitle());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/_report.pdf"));
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers three paths. The negative button enqueues nothing. An http URL shows no dialog, so
     * reset() is needed to keep the first dialog from being returned. With external storage in an
     * unknown state, the positive button enqueues nothing and shows the failure toast.
     */
    @Test public void cancelledRejectedAndRefusedDownloadsEnqueueNothing() {
        assertEquals(0, click(offer(PAGE), AlertDialog.BUTTON_NEGATIVE).getRequestCount());
        ShadowAlertDialog.reset();
        assertNull(offer("http://files.portal.example/a.pdf"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals(0, click(offer(PAGE), AlertDialog.BUTTON_POSITIVE).getRequestCount());
        assertEquals("下载未开始，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The retry is posted ten seconds after the failure. At nine seconds START, loaded by setup,
     * is still the last URL; at ten seconds PAGE is loaded again.
     */
    @Test public void mainFrameFailureShowsPanelAndRetriesAfterTenSeconds() {
        fail(PAGE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        wait(9);
        assertEquals(PortalConfig.START, loaded());
        wait(1);
        assertEquals(PAGE, loaded());
    }

    /**
     * A subframe error and a 204 status leave the panel hidden. A 400 on an http address shows it,
     * but the retry after ten seconds loads START rather than that address.
     */
    @Test public void onlyMainFrameFailuresAndErrorStatusesCountAndRejectedAddressesRetryStart() {
        client.onReceivedError(web, request(PAGE, false), null);
        status(PAGE, 204);
        assertEquals(View.GONE, panel.getVisibility());
        web.loadUrl(PAGE);
        status("http://go.portal.example/", 400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        wait(10);
        assertEquals(PortalConfig.START, loaded());
    }

    /**
     * Finishing the same failed URL keeps the panel shown. Finishing a different URL hides it and
     * cancels the retry, so START, not PAGE, is still the last URL ten seconds later.
     */
    @Test public void anotherPageCancelsTheRetryAndFinishingHidesThePanel() {
        fail(PAGE);
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        client.onPageStarted(web, PortalConfig.START, null);
        client.onPageFinished(web, PortalConfig.START);
        assertEquals(View.GONE, panel.getVisibility());
        wait(10);
        assertEquals(PortalConfig.START, loaded());
    }

    /**
     * The first click retries the failed URL at once. A second click has no pending failure to
     * retry, so it reloads the page instead.
     */
    @Test public void buttonRetriesAtOnceOrReloads() {
        fail(PAGE);
        panel.getChildAt(1).performClick();
        assertEquals(PAGE, loaded());
        panel.getChildAt(1).performClick();
        assertEquals(1, shadowWeb.getReloadInvocations());
    }

    /**
     * While paused, the WebView is paused and a new failure's retry does not fire, even after ten
     * seconds. resume() resumes the WebView and runs the held retry immediately.
     */
    @Test public void pauseHoldsTheRetryAndResumeRunsIt() {
        fail(PAGE);
        controller.pause();
        assertTrue(shadowWeb.wasOnPauseCalled());
        fail(PAGE);
        wait(10);
        assertEquals(PortalConfig.START, loaded());
        controller.resume();
        assertTrue(shadowWeb.wasOnResumeCalled());
        assertEquals(PAGE, loaded());
    }

    /**
     * Back with history steps back once, hides the panel and drops the retry. Once history can go
     * back no further, back finishes the activity.
     */
    @Test public void backDropsTheRetryThenStepsBackOrLeaves() {
        shadowWeb.pushEntryToHistory(PortalConfig.START);
        shadowWeb.pushEntryToHistory(PAGE);
        fail(PAGE);
        controller.get().onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, shadowWeb.getGoBackInvocations());
        wait(10);
        assertEquals(PortalConfig.START, loaded());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * System window insets become root padding in left, top, right, bottom order. The rotation
     * returns the same instance, so the activity is not recreated. After saving with PAGE in
     * history and destroying, an activity set up from the bundle loads PAGE, not START.
     */
    @Test public void windowInsetsRotationAndSavedState() {
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[] {1, 2, 3, 4},
                new int[] {root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
        PortalActivity activity = controller.get();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertSame(activity, controller.configurationChange(rotated).get());

        shadowWeb.pushEntryToHistory(PAGE);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        assertTrue(shadowWeb.wasDestroyCalled());
        PortalActivity restored = Robolectric.buildActivity(PortalActivity.class).setup(saved).get();
        assertEquals(PAGE, shadowOf((WebView) rootOf(restored).getChildAt(0)).getLastLoadedUrl());
    }
}
