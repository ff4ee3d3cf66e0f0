/*
 * Wraps a single WebView that opens a fixed https start page and accepts navigations and downloads
 * only when they pass canBrowse. When a main-frame load fails, the WebViewClient calls showRetry.
 * showRetry stores the address in retryUrl, shows a white panel over the browser and, while the
 * activity is resumed, posts one reload ten seconds later. Starting another page, pressing back or
 * running the retry clears that state. The one retry Runnable is used by the delayed post, the
 * panel button and onResume, so onPause removes it and onResume runs it at once.
 */
package com.velsato.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class PortalActivity extends Activity {
    private WebView browser;
    private LinearLayout retryPanel;
    /**
     * Address to reload after a main-frame failure, or null when no retry is pending.
     */
    private String retryUrl;
    /**
     * True only between onResume and onPause; showRetry posts the delayed retry only while it is
     * set.
     */
    private boolean resumed;
    /**
     * A single instance, so removeCallbacks cancels exactly the Runnable posted earlier.
     */
    private final Runnable retry = this::retryPage;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(PortalConfig.NAME);
        FrameLayout root = new FrameLayout(this);
        // Pads the root by the system window insets so the browser and panel stay clear of the
        // system bars, then consumes the insets.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);
        browser = new WebView(this);
        browser.getSettings().setUserAgentString(browser.getSettings().getUserAgentString() + " ExamplePortal");
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setAllowContentAccess(false);
        browser.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A start for any URL other than the pending retry address cancels the retry; a
                // start for that same address leaves it pending.
                if (!url.equals(retryUrl)) clearRetry();
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Hides the panel only when no retry is pending, so a page that failed keeps the
                // panel showing after it finishes.
                if (retryUrl == null) retryPanel.setVisibility(View.GONE);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks any URL that canBrowse rejects; allowed URLs load in this
                // WebView.
                return !canBrowse(request.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older platforms call this String overload, which applies the same canBrowse
                // rule.
                return !canBrowse(Uri.parse(url));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources such as images or scripts are ignored; only the main
                // document shows the panel.
                if (request.isForMainFrame()) showRetry(request.getUrl());
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // A main-frame status of 400 or more, for example 404 or 503, counts as a failed
                // load.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) showRetry(request.getUrl());
            }
        });
        browser.setDownloadListener((url, agent, disposition, type, length) -> {
            Uri uri = Uri.parse(url);
            if (!canBrowse(uri)) return;
            // Strip leading dots and path separators from the suggested file name.
            String name = URLUtil.guessFileName(url, disposition, type).replaceAll("^\\.+|[/\\\\]", "_");
            // Nothing is downloaded until the user confirms; the dialog shows the file name and
            // host.
            new AlertDialog.Builder(this).setTitle("下载文件").setMessage(name + "\n" + uri.getHost())
                    .setNegativeButton(android.R.string.cancel, null).setPositiveButton("下载", (d, w) -> download(uri, name, type)).show();
        });
        root.addView(browser);
        retryPanel = new LinearLayout(this);
        retryPanel.setOrientation(LinearLayout.VERTICAL);
        retryPanel.setGravity(Gravity.CENTER);
        retryPanel.setBackgroundColor(Color.WHITE);
        TextView text = new TextView(this);
        text.setText("新加坡彩暂时无法打开，请检查网络后重试。");
        retryPanel.addView(text);
        Button button = new Button(this);
        button.setText("重新连接");
        button.setOnClickListener(v -> {
            // With no stored address this reloads the current page; otherwise retry loads the
            // stored address and clears it.
            if (retryUrl == null) browser.reload();
            else retry.run();
        });
        retryPanel.addView(button);
        root.addView(retryPanel);
        retryPanel.setVisibility(View.GONE);
        // restoreState returns null when the bundle holds nothing restorable, so the start page
        // loads on a fresh launch or a failed restore.
        if (state == null || browser.restoreState(state) == null) browser.loadUrl(PortalConfig.START);
    }

    private static boolean canBrowse(Uri uri) {
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null && !host.isEmpty() && uri.getUserInfo() == null;
    }

    private void download(Uri uri, String name, String type) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri).setTitle(name).setMimeType(type)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the public Downloads directory under the URI-encoded name on
            // Android 10 and later only; older versions keep DownloadManager's default
            // destination.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, Uri.encode(name));
            getSystemService(DownloadManager.class).enqueue(request);
            Toast.makeText(this, "已开始下载", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException exception) {
            Toast.makeText(this, "下载未开始，请稍后重试", Toast.LENGTH_LONG).show();
        }
    }

    private void showRetry(Uri uri) {
        // Falls back to the start page, so a retry never loads an address that canBrowse rejects.
        retryUrl = canBrowse(uri) ? uri.toString() : PortalConfig.START;
        retryPanel.setVisibility(View.VISIBLE);
        // Cancelling first leaves at most one retry pending when several errors arrive.
        browser.removeCallbacks(retry);
        if (resumed) browser.postDelayed(retry, 10_000);
    }

    private void clearRetry() {
        retryUrl = null;
        browser.removeCallbacks(retry);
    }

    private void retryPage() {
        String url = retryUrl;
        if (url == null) return;
        // Clearing before loading makes onPageStarted treat the reload as a normal load, so a new
        // failure can store fresh state.
        clearRetry();
        browser.loadUrl(url);
    }

    @Override protected void onResume() {
        super.onResume();
        browser.onResume();
        resumed = true;
        // Runs any retry that was pending while paused; it returns at once when retryUrl is null.
        retry.run();
    }

    @Override protected void onPause() {
        resumed = false;
        browser.removeCallbacks(retry);
        browser.onPause();
        super.onPause();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        browser.invalidate();
    }

    @Override public void onBackPressed() {
        // Back discards any pending retry and hides the panel before it steps through history or
        // leaves the activity.
        clearRetry();
        retryPanel.setVisibility(View.GONE);
        if (browser.canGoBack()) browser.goBack();
        else super.onBackPressed();
    }

    /**
     * The saved WebView history is what onCreate later passes to restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); browser.saveState(state); }
    @Override protected void onDestroy() { browser.destroy(); super.onDestroy(); }
}
