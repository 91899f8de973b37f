/*
 * WebViewClient for pages opened from the account panel. When enforced, it keeps the main frame on
 * the start URI until that page has finished loading once, and afterwards also admits partner
 * hosts. The same check returns 403 from shouldInterceptRequest and cancels navigation in
 * shouldOverrideUrlLoading. Any navigation that passes must still be https with a host and no user
 * info. loaded is volatile because interception runs off the UI thread while onPageFinished runs
 * on it.
 */
package cn.quasabex.mobile;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;

final class TaskPageClient extends WebViewClient {
    /** 受限时主框架只允许起始页，起始页加载完成后再允许合作方站点。 */
    final AccountPanel host;
    final boolean enforced;
    final Uri startUri;
    /**
     * Set once the start URL finishes loading and never reset.
     */
    private volatile boolean loaded;

    TaskPageClient(final Uri start, final AccountPanel host, final boolean enforced) {
        this.host = host;
        this.enforced = enforced;
        startUri = start;
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        // Exact string match, so a URL differing only by a trailing slash or fragment does not
        // count.
        if (startUri.toString().equals(url)) loaded = true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(
            final WebView view, final WebResourceRequest request) {
        if (enforced && request.isForMainFrame()) {
            final Uri target = request.getUrl();
            final boolean allowed = !enforced || startUri.equals(target) || (loaded && AccountPanel.isNodegHost(target));
            if (!allowed)
                return new WebResourceResponse(
                        "text/plain", "utf-8", HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", null, null);
        }
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri target = request.getUrl();
        if (enforced && request.isForMainFrame()) {
            final boolean allowed = !enforced || startUri.equals(target) || (loaded && AccountPanel.isNodegHost(target));
            if (!allowed) {
                // Once loaded, a refused https link opens through openPersonalLinks as a new view
                // instead of being dropped.
                if (loaded && "https".equals(target.getScheme()) && target.getHost() != null
                        && target.getUserInfo() == null)
                    AccountPanel.openPersonalLinks(target, host, false);
                return true;
            }
        }
        // Any navigation not refused above continues only for https with a host and no user info;
        // returning true cancels it.
        return !("https".equals(target.getScheme()) && target.getHost() != null && target.getUserInfo() == null);
    }
}
