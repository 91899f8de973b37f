/*
 * Dialog key listener that routes the back key into a WebView's own history.
 */
package cn.quasabex.mobile;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final WebView webView;

    public BackKeyListener(final WebView webView) {
        this.webView = webView;
    }

    @Override
    public final boolean onKey(
            final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // WebView 可后退时消费返回键，抬起时后退。
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) return false;
        // Both the down and up events are consumed while history exists, but only up navigates, so
        // one press goes back exactly one page; with no history, the dialog handles back.
        if (event.getAction() == KeyEvent.ACTION_UP) webView.goBack();
        return true;
    }
}
