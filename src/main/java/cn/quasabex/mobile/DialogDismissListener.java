/*
 * Dismiss listener that releases the WebView shown inside a dialog.
 */
package cn.quasabex.mobile;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final WebView webView;
    public final LinearLayout container;

    public DialogDismissListener(final WebView webView, final LinearLayout container) {
        this.webView = webView;
        this.container = container;
    }

    @Override
    public final void onDismiss(final DialogInterface dialog) {
        // 弹窗关闭时释放该 WebView。
        webView.stopLoading();
        // Loading is stopped and the view detached from its container before destroy, so no
        // destroyed view stays in the hierarchy.
        container.removeView(webView);
        webView.destroy();
    }
}
