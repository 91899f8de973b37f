/*
 * Chrome client for the account panel's WebView that turns user-triggered new-window requests into
 * views opened through AccountPanel.openPersonalLinks. It refuses every other window request.
 */
package cn.quasabex.mobile;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class PopupChromeClient extends WebChromeClient {
    /** 令由用户点击唤起的新窗口落入原有导航管理器。 */
    final AccountPanel host;

    PopupChromeClient(final AccountPanel host) {
        this.host = host;
    }

    @Override
    public final boolean onCreateWindow(
            final WebView view, final boolean dialog, final boolean userGesture,
            final Message result) {
        // Refused unless the user tapped, the panel is not destroyed, and its current page passes
        // isAppPage.
        if (!userGesture || host.destroyed || !AccountPanel.isAppPage(host.pendingUri)) return false;

        final WebView.HitTestResult hit = view.getHitTestResult();
        // The address comes from the hit test, so a popup without a tapped link is refused.
        if (hit == null || hit.getExtra() == null) return false;
        final Uri next = Uri.parse(hit.getExtra());
        if (!AccountPanel.isPersonalPath(next)) return false;

        final WebView popupView = AccountPanel.openPersonalLinks(next, host, true);

        ((WebView.WebViewTransport) result.obj).setWebView(popupView);
        result.sendToTarget();
        return true;
    }
}
